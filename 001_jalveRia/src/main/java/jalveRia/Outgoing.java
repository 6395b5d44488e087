package jalveRia;

import jalveRia.messages.Messages;
import jalveRia.struct.ByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/***
 * @file Outgoing.java
 * The send queue of a PeerConnection: a thread that writes the queued
 * messages to the peer's socket in FIFO order, gives their buffers back
 * to the pool and counts the bytes sent. A keep-alive goes out when
 * nothing was sent for PeerConnection.KEEPALIVE_TIMEOUT.
 * With a failure rate above 0, that share of the PIECE messages is sent
 * with one byte of the block altered, so that the receiver's hash check fails.
 */
public class Outgoing extends Thread {

	private static Logger logger = Logger.getLogger(Outgoing.class);

	private PeerConnection pc;
	private float failureRate;
	private LinkedList<Messages> queue = new LinkedList<Messages>();
	private boolean running = true;

	public Outgoing(PeerConnection pc, float failureRate) {
		this.pc = pc;
		this.failureRate = failureRate;
	}

	public synchronized void send(Messages msg) {
		queue.addLast(msg);
		notify();
	}

	/**
	 * Drops the queued PIECE messages that answer the cancelled request
	 */
	public synchronized void cancel(Request req) {
		Iterator<Messages> it = queue.iterator();
		while (it.hasNext()) {
			Messages msg = it.next();
			if (Messages.matchPieceRequest(msg, req)) {
				it.remove();
				ByteBufferPool.getInstance().freeBuffer(msg.getBuffer());
			}
		}
	}

	public synchronized void stopThread() {
		running = false;
		notify();
	}

	private synchronized Messages next() throws InterruptedException {
		long idleSince = System.currentTimeMillis();
		while (running && queue.isEmpty()) {
			long left = PeerConnection.KEEPALIVE_TIMEOUT - (System.currentTimeMillis() - idleSince);
			if (left <= 0) {
				Messages keepAlive = new Messages();
				keepAlive.keepAlive();
				return keepAlive;
			}
			wait(left);
		}
		return running ? queue.removeFirst() : null;
	}

	public void run() {
		try {
			Messages msg;
			while ((msg = next()) != null) {
				ByteBuffer buffer = msg.getBuffer();
				if (msg.isPiece() && failureRate > 0 && Math.random() < failureRate
						&& buffer.limit() > Messages.Length.PIECE) {
					logger.debug("Sending an altered piece message");
					buffer.put(buffer.limit() - 1, (byte) ~buffer.get(buffer.limit() - 1));
				}
				int n = pc.getSocket().send(buffer);
				ByteBufferPool.getInstance().freeBuffer(buffer);
				pc.sent(n);
				pc.getStats().sentBytes(n);
			}
		} catch (IOException e) {
			logger.debug("Error sending to peer: " + e);
			pc.stopThread(false);
		} catch (InterruptedException e) {
			pc.stopThread(false);
		}
		synchronized (this) {
			for (Messages msg : queue)
				ByteBufferPool.getInstance().freeBuffer(msg.getBuffer());
			queue.clear();
		}
	}
}
