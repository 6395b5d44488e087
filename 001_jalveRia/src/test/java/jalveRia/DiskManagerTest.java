/*
 * Tests DiskManager while its init thread is still at work and on a file above 2 GiB. The first
 * two tests use GTAttributes subclasses whose getters wait on a CountDownLatch, which holds the
 * init thread at a known point while the test calls the manager, then releases it. waitFor polls
 * getState every 20 ms for up to 20 seconds, and the private writeThread is read through
 * reflection to check that it ends.
 */
package jalveRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import jalveRia.properties.GTParameters;
import jalveRia.rls.GTAttributes;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

/** The disk manager while its init thread is still at work, and on a file above 2 GiB */
public class DiskManagerTest {

	@BeforeClass
	public static void settings() throws Exception {
		GTParameters.parse(null);
	}

	/**
	 * An interrupt is ignored and the getter simply goes on.
	 */
	private static void await(CountDownLatch go) {
		try {
			go.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns quietly after 20 seconds; the assertions that follow catch a state never reached.
	 */
	private static void waitFor(DiskManager disk, int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (disk.getState() != state && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	/** A piece asked, and a stop, before the init thread made the pieces and the write thread */
	@Test
	public void aPieceAskedOrAStopBeforeTheInitThreadMadeThem() throws Exception {
		final CountDownLatch go = new CountDownLatch(1);
		String dir = Files.createTempDirectory("disk").toString();
		// A size of 1000 with pieces of 100 gives ten pieces.
		GTAttributes attr = new GTAttributes(dir, "f.bin", 1000, null, null, 100, null, null, null) {
			// Holds the init thread before it can learn the piece size, so no pieces and no write
			// thread exist yet.
			public int getPiecesize() {
				await(go);
				return super.getPiecesize();
			}
		};
		DiskManager disk = new DiskManager(attr, false, new DownloadManager(null, null), dir);
		// Must answer false rather than fail while the pieces are not made.
		assertFalse(disk.isPieceChecked(0));
		disk.stopThread();
		go.countDown();
		// After the stop, init still runs to READY once released.
		waitFor(disk, DiskManager.READY);
		Thread writeThread = (Thread) writeThreadField().get(disk);
		writeThread.join(2000);
		// The write thread, started after the stop was asked, must still end.
		assertFalse(writeThread.isAlive());
	}

	private static Field writeThreadField() throws Exception {
		Field field = DiskManager.class.getDeclaredField("writeThread");
		field.setAccessible(true);
		return field;
	}

	@Test
	public void stoppingWhileAnExistingFileIsCheckedEndsTheWriteThread() throws Exception {
		final CountDownLatch go = new CountDownLatch(1);
		File dir = Files.createTempDirectory("disk").toFile();
		// A file already on disk makes the manager check it, and the held getPiecehashtype keeps
		// it in CHECKING.
		Files.write(new File(dir, "f.bin").toPath(), new byte[1000]);
		String[] hashes = new String[10];
		Arrays.fill(hashes, "");
		GTAttributes attr = new GTAttributes(dir.getPath(), "f.bin", 1000, null, null, 100, null,
				hashes, null) {
			public String getPiecehashtype() {
				await(go);
				return super.getPiecehashtype();
			}
		};
		DiskManager disk = new DiskManager(attr, true, new DownloadManager(null, null), dir.getPath());
		waitFor(disk, DiskManager.CHECKING);
		Thread writeThread = (Thread) writeThreadField().get(disk);
		disk.stopThread();
		// Checked right after stopThread returns, without a join, so stopThread itself must wait
		// for the write thread to end.
		assertFalse(writeThread.isAlive());
		// Released afterwards so the init thread is not left blocked.
		go.countDown();
	}

	@Test
	public void theLastPieceOfAFileAbove2GiBIsReadFromItsPlace() throws Exception {
		File dir = Files.createTempDirectory("disk").toFile();
		File file = new File(dir, "big.bin");
		// 2^31 + 1000 = 2147484648 bytes, just above the largest int.
		long size = (1L << 31) + 1000;
		byte[] marker = { 1, 2, 3, 4 };
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(size);
		// With pieces of 2^20 bytes, byte 2^31 is the first byte of piece 2048 (2048 * 1048576 =
		// 2147483648), the last piece, which holds 1000 bytes.
		raf.seek(1L << 31);
		raf.write(marker);
		raf.close();
		try {
			GTAttributes attr = new GTAttributes(dir.getPath(), "big.bin", size, null, null, 1 << 20,
					null, null, null);
			DiskManager disk = new DiskManager(attr, false, new DownloadManager(null, null), dir.getPath());
			waitFor(disk, DiskManager.READY);
			ByteBuffer block = disk.readBlock(new Request(2048, 0, 4, false));
			disk.stopThread();
			// The returned buffer puts 13 bytes ahead of the block data, so the four bytes read
			// from piece 2048 sit at indices 13 to 16.
			assertArrayEquals(marker, Arrays.copyOfRange(block.array(), 13, 17));
		} finally {
			file.delete();
		}
	}
}
