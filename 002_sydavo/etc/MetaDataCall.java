// Calls sydavo's MetaDataService through MetaDataClient and MetaDataPortType (the container
// stand-in runs the service in this process). Run from the project folder:
//   java -cp "$CP" -Djdk.net.hosts.file=002_sydavo/etc/hosts -DGLOBUS_LOCATION=002_sydavo \
//        002_sydavo/etc/MetaDataCall.java save|search FILE.xml
// save validates FILE against the schema and stores it; search prints the document stored under
// the author, date and keyword of the query FILE.
import java.io.File;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.globus.wsrf.utils.XmlUtils;
import org.w3c.dom.Document;

import sydavo.client.MetaDataClient;
import sydavo.metaDataService.stubs.MetaDataPortType;
import sydavo.metaDataService.stubs.SaveMetaData;
import sydavo.metaDataService.stubs.Search;

public class MetaDataCall {

	public static void main(String[] args) throws Exception {
		String uri = "https://127.0.0.1:8443/wsrf/services/MetaDataService";
		MetaDataPortType port = new MetaDataClient(uri, false).getPort(uri, false);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new File(args[1]));
		try {
			if (args[0].equals("save")) {
				port.saveMetaData(new SaveMetaData(doc));
				System.out.println("saved");
			} else
				System.out.println(XmlUtils.toString(port.search(new Search(doc)).getSearchReturn()));
		} catch (RemoteException e) {
			System.out.println("refused: " + e.getMessage());
			System.exit(1);
		}
	}
}
