// Stand-in for org.globus.replica.rls.RLSClient, the client of the Globus Replica Location Service,
// which is not served and has no server runnable here. The catalogue that the service would hold
// is kept in files that every process on the machine sees, so that all peers of one machine share
// it.
//
// Layout: the catalogue of rls://host:port is the folder <rls.dir>/<host>_<port> (system property
// rls.dir, default ${java.io.tmpdir}/rls-stand-in). It holds catalogue.properties, a
// java.util.Properties file with the keys
//   map<TAB>lfn<TAB>pfn              an LFN-PFN mapping (empty value)
//   def<TAB>objtype<TAB>name         an attribute definition, value = valtype
//   val<TAB>objtype<TAB>name<TAB>key an attribute value of an LFN or PFN
// and lock, an empty file locked (FileChannel.lock) while one operation reads and writes the
// catalogue. A change is written to catalogue.properties.new, then renamed over the old file, so
// the catalogue stays whole at whatever moment a process ends. An LFN or PFN exists while a
// mapping names it; its attribute values go with its last mapping.
//
// Return codes of RLSException: 22 already exists (LFN, mapping, attribute definition or value);
// 1 catalogue folder unusable, bad URL or closed client; 2 LFN not found; 3 PFN not found;
// 4 mapping not found; 5 attribute not defined; 6 attribute value not set; 7 value type differs
// from the definition.
package org.globus.replica.rls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Properties;

public class RLSClient {

	public static final int RC_IO = 1;
	public static final int RC_LFN_NOT_FOUND = 2;
	public static final int RC_PFN_NOT_FOUND = 3;
	public static final int RC_MAPPING_NOT_FOUND = 4;
	public static final int RC_ATTR_NOT_FOUND = 5;
	public static final int RC_VALUE_NOT_FOUND = 6;
	public static final int RC_BAD_TYPE = 7;
	public static final int RC_EXISTS = 22;

	private File dir;

	private boolean closed;

	/** No authentication here: the catalogue is files of this machine. */
	public static void Certificate(String cert, String key) throws RLSException {
	}

	public RLSClient(String url) throws RLSException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new RLSException(RC_IO, "Bad catalogue URL " + url, e);
		}
		if (!"rls".equals(uri.getScheme()) || uri.getHost() == null)
			throw new RLSException(RC_IO, "Bad catalogue URL " + url);
		String base = System.getProperty("rls.dir",
				new File(System.getProperty("java.io.tmpdir"), "rls-stand-in").getPath());
		dir = new File(base, uri.getHost() + "_" + uri.getPort());
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new RLSException(RC_IO, "Cannot make catalogue folder " + dir);
	}

	public LRC getLRC() throws RLSException {
		return new LRC();
	}

	public void Close() throws RLSException {
		closed = true;
	}

	private interface Op<T> {
		T run(Properties cat) throws RLSException;
	}

	/** Runs op on the catalogue under the lock, saving it afterwards if write is set. */
	private <T> T access(boolean write, Op<T> op) throws RLSException {
		if (closed)
			throw new RLSException(RC_IO, "Client closed");
		File file = new File(dir, "catalogue.properties");
		synchronized (RLSClient.class) { // FileChannel.lock does not exclude threads of one JVM
			try (FileChannel ch = FileChannel.open(new File(dir, "lock").toPath(),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
					FileLock lock = ch.lock()) {
				Properties cat = new Properties();
				if (file.exists())
					try (InputStream in = new FileInputStream(file)) {
						cat.load(in);
					}
				T result = op.run(cat);
				if (write) {
					File tmp = new File(dir, "catalogue.properties.new");
					try (OutputStream out = new FileOutputStream(tmp)) {
						cat.store(out, "rls stand-in catalogue");
					}
					Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.ATOMIC_MOVE);
				}
				return result;
			} catch (IOException e) {
				throw new RLSException(RC_IO, "Catalogue " + dir + " unusable", e);
			}
		}
	}

	private static String map(String lfn, String pfn) {
		return "map\t" + lfn + "\t" + pfn;
	}

	private static String def(String name, int objtype) {
		return "def\t" + objtype + "\t" + name;
	}

	private static String val(String name, int objtype, String key) {
		return "val\t" + objtype + "\t" + name + "\t" + key;
	}

	private static ArrayList<RLSString2> mappings(Properties cat) {
		ArrayList<RLSString2> list = new ArrayList<RLSString2>();
		for (String k : cat.stringPropertyNames())
			if (k.startsWith("map\t")) {
				String[] m = k.split("\t", 3);
				list.add(new RLSString2(m[1], m[2]));
			}
		return list;
	}

	/** Whether a mapping names key as LFN (objtype 0) or PFN (objtype 1). */
	private static boolean has(Properties cat, String key, int objtype) {
		for (RLSString2 m : mappings(cat))
			if ((objtype == 0 ? m.s1 : m.s2).equals(key))
				return true;
		return false;
	}

	private static RLSException notFound(String key, int objtype) {
		return objtype == 0 ? new RLSException(RC_LFN_NOT_FOUND, "LFN " + key + " not found")
				: new RLSException(RC_PFN_NOT_FOUND, "PFN " + key + " not found");
	}

	private static void dropValues(Properties cat, String key, int objtype) {
		String prefix = "val\t" + objtype + "\t";
		for (String k : cat.stringPropertyNames())
			if (k.startsWith(prefix) && k.endsWith("\t" + key))
				cat.remove(k);
	}

	/** The local replica catalog: LFN-PFN mappings and their attributes. */
	public class LRC {

		public void create(String lfn, String pfn) throws RLSException {
			access(true, cat -> {
				if (has(cat, lfn, 0))
					throw new RLSException(RC_EXISTS, "LFN " + lfn + " exists");
				cat.setProperty(map(lfn, pfn), "");
				return null;
			});
		}

		public void add(String lfn, String pfn) throws RLSException {
			access(true, cat -> {
				if (!has(cat, lfn, 0))
					throw notFound(lfn, 0);
				if (cat.containsKey(map(lfn, pfn)))
					throw new RLSException(RC_EXISTS, "Mapping " + lfn + " " + pfn + " exists");
				cat.setProperty(map(lfn, pfn), "");
				return null;
			});
		}

		public void delete(String lfn, String pfn) throws RLSException {
			access(true, cat -> {
				if (cat.remove(map(lfn, pfn)) == null)
					throw new RLSException(RC_MAPPING_NOT_FOUND, "Mapping " + lfn + " " + pfn + " not found");
				if (!has(cat, lfn, 0))
					dropValues(cat, lfn, 0);
				if (!has(cat, pfn, 1))
					dropValues(cat, pfn, 1);
				return null;
			});
		}

		public boolean exists(String key, int objtype) throws RLSException {
			return access(false, cat -> has(cat, key, objtype));
		}

		public boolean mappingExists(String lfn, String pfn) throws RLSException {
			return access(false, cat -> cat.containsKey(map(lfn, pfn)));
		}

		public ArrayList<RLSString2> getPFN(String lfn) throws RLSException {
			return access(false, cat -> {
				ArrayList<RLSString2> list = new ArrayList<RLSString2>();
				for (RLSString2 m : mappings(cat))
					if (m.s1.equals(lfn))
						list.add(m);
				if (list.isEmpty())
					throw notFound(lfn, 0);
				return list;
			});
		}

		public void attributeCreate(String name, int objtype, int valtype) throws RLSException {
			access(true, cat -> {
				if (cat.containsKey(def(name, objtype)))
					throw new RLSException(RC_EXISTS, "Attribute " + name + " exists");
				cat.setProperty(def(name, objtype), Integer.toString(valtype));
				return null;
			});
		}

		public void attributeAdd(String key, RLSAttribute attr) throws RLSException {
			setValue(key, attr, false);
		}

		public void attributeModify(String key, RLSAttribute attr) throws RLSException {
			setValue(key, attr, true);
		}

		private void setValue(String key, RLSAttribute attr, boolean modify) throws RLSException {
			access(true, cat -> {
				String type = cat.getProperty(def(attr.name, attr.objtype));
				if (type == null)
					throw new RLSException(RC_ATTR_NOT_FOUND, "Attribute " + attr.name + " not defined");
				if (Integer.parseInt(type) != attr.valtype)
					throw new RLSException(RC_BAD_TYPE, "Attribute " + attr.name + " has type " + type);
				if (!has(cat, key, attr.objtype))
					throw notFound(key, attr.objtype);
				String k = val(attr.name, attr.objtype, key);
				if (!modify && cat.containsKey(k))
					throw new RLSException(RC_EXISTS, "Attribute " + attr.name + " of " + key + " exists");
				if (modify && !cat.containsKey(k))
					throw new RLSException(RC_VALUE_NOT_FOUND, "Attribute " + attr.name + " of " + key + " not set");
				cat.setProperty(k, attr.text());
				return null;
			});
		}

		public ArrayList<RLSAttribute> attributeValueGet(String key, String name, int objtype)
				throws RLSException {
			return access(false, cat -> {
				String type = cat.getProperty(def(name, objtype));
				if (type == null)
					throw new RLSException(RC_ATTR_NOT_FOUND, "Attribute " + name + " not defined");
				if (!has(cat, key, objtype))
					throw notFound(key, objtype);
				ArrayList<RLSAttribute> list = new ArrayList<RLSAttribute>();
				String v = cat.getProperty(val(name, objtype, key));
				if (v != null)
					list.add(Integer.parseInt(type) == RLSAttribute.DOUBLE
							? new RLSAttribute(name, objtype, Double.parseDouble(v))
							: new RLSAttribute(name, objtype, v));
				return list;
			});
		}
	}
}
