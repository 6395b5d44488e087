/*
 * Exchanges length-prefixed messages with one peer over TCP. Queued outgoing Messages are sent by
 * a send thread, which opens a fresh connection to the fixed peer address for each one and writes
 * a 4-byte big-endian length followed by the bytes. A receive thread listens on a local port,
 * reads each inbound connection's header and body, parses the body as a Result and files it by
 * handle in a map. Callers block in getValue until their handle's result appears, the timeout
 * passes or the receiver stops. init must run before start so the listener is bound, and
 * stopThread ends both threads.
 */
package bribeLor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PPServer {

	/**
	 * Single worker that owns the outgoing queue; every queue access goes through its synchronized
	 * methods, which share the object's monitor for wait and notify.
	 */
	private class SendThread extends Thread {
		private Vector<Message> toBeSend = null;
		/**
		 * Cleared by stopThread and never set back; from then on putMessage rejects messages and
		 * the run loop exits.
		 */
		private boolean noProblem = true;
		private SocketChannel sckChannel = null;
		private InetSocketAddress sockaddr = null;

		public SendThread(InetSocketAddress sockaddr) {
			this.toBeSend = new Vector<Message>();
			this.sockaddr = sockaddr;
		}

		@Override
		public void run() {
			// One header buffer serves every message; the clear and position(0) before each write
			// reset it.
			ByteBuffer header = ByteBuffer.allocate(Integer.BYTES);
			header.order(ByteOrder.BIG_ENDIAN);

			while (noProblem) {
				try {

					Message msg = this.getMessage();

					logger.debug("SendThread: connecting to : "
							+ this.sockaddr.getHostName());
					// One connection per message, so the peer sees exactly one message per
					// connection, as ReceiveThread expects when it closes after each body.
					this.sckChannel = SocketChannel.open(sockaddr);

					/* Sending the header */
					logger.trace("SendThread: sending header = "
							+ msg.toByteArray().length);
					header.clear();
					// The prefix counts the serialized bytes, e.g. a 300-byte message is preceded
					// by the bytes 0, 0, 1, 44.
					header.putInt(msg.toByteArray().length);
					header.position(0);
					this.sckChannel.write(header);

					logger.trace("SendThread: sending message with size of "
							+ msg.toByteArray().length);
					ByteBuffer msgbuff = ByteBuffer.wrap(msg.toByteArray());
					msgbuff.position(0);
					this.sckChannel.write(msgbuff);
					logger.trace("SendThread: message sent [" + msg + "]");

					sckChannel.close();
				} catch (InterruptedException ie) {
					// Reached when getMessage finds the thread stopped; calling stopThread again
					// keeps noProblem false so the loop ends.
					logger.debug("SendThread: caught an interrupt");
					this.stopThread();
				} catch (Exception e) {
					// only this message is lost; the next one connects anew
					logger.error("SendThread: " + e);
				}
			}
		}

		/**
		 * Blocks until a message is queued or the thread is stopped, rechecking both after every
		 * wakeup. A stop takes precedence, so messages still queued at that point are never sent.
		 */
		private synchronized Message getMessage() throws InterruptedException {
			while ((this.toBeSend.size() == 0) && this.noProblem)
				this.wait();
			if (this.noProblem == false) {
				throw new InterruptedException(
						"SendThread: stop the SendThread");
			}
			// Messages leave from the front, in the order putMessage added them.
			return this.toBeSend.remove(0);
		}

		public synchronized void putMessage(Message msg) throws IOException {
			if (this.noProblem == false)
				throw new IOException("SendThread: terminated");
			this.toBeSend.add(msg);
			this.notify();
		}

		public synchronized void stopThread() {
			logger.debug("SendThread: stop");
			this.noProblem = false;
			this.notify();
		}
	}

	/**
	 * Owns the listening socket and a map from handle to Result; run fills the map and getResult
	 * empties it, both under this object's monitor.
	 */
	private class ReceiveThread extends Thread {
		/**
		 * One slot per handle: a second result with the same handle replaces an uncollected first
		 * one.
		 */
		private HashMap<String, Result> received = null;
		private boolean noProblem = true;
		private ServerSocketChannel serverSckChannel = null;

		public ReceiveThread() {
			this.received = new HashMap<String, Result>();
		}

		/**
		 * Tries up to 32 consecutive ports from serverPort, moving on after each bind IOException;
		 * e.g. starting at 5000 with 5000 and 5001 taken, it binds 5002. It writes the chosen port
		 * into the outer serverPort, so getPort reports it, and returns it, or 0 when binding
		 * fails.
		 */
		public int init() {
			int p;
			for (p = 0; p < 32; p++) {
				try {
					this.serverSckChannel = ServerSocketChannel.open();
					this.serverSckChannel.socket().bind(new InetSocketAddress(
							serverPort));
					if (serverSckChannel.socket().isBound())
						break;
					else
						serverPort++;
				} catch (IOException e) {
					logger.warn("ReceiveThread: Error binding in port "
							+ serverPort);
					logger.trace(e);
					// try the next port
					serverPort++;
				} catch (Exception e) {
					logger.error("ReceiveThread: Error binding " + e);
					logger.trace(e);
					this.serverSckChannel = null;
					this.noProblem = false;
					return 0;
				}
			}
			if (serverSckChannel.socket().isBound() == false) {
				logger.error("ReceiveThread: Error binding ");
				serverSckChannel = null;
				serverPort = 0;
				this.noProblem = false;
			} else {
				logger.info("ReceiveThread: Running on port " + serverPort);
			}
			return serverPort;
		}

		@Override
		public void run() {
			// If init failed, run returns without accepting anything.
			if (this.noProblem == false)
				return;
			logger.info("ReceiveThread: Ready to accept incoming connections");
			SocketChannel sckChannel;
			ByteBuffer header = ByteBuffer.allocate(Integer.BYTES);
			header.order(ByteOrder.BIG_ENDIAN);
			byte[] message_body = null;

			while (noProblem) {
				try {

					// accept blocks; when stopThread closes the listener it throws, the outer
					// catch runs and the loop ends.
					sckChannel = serverSckChannel.accept();
					try {
						if (sckChannel != null) {
							String hostname = sckChannel.socket()
									.getInetAddress().getHostAddress();

							// The timeout is in milliseconds, so the default of 120 seconds
							// becomes 120000.
							sckChannel.socket().setSoTimeout(
									PPServer.PPLATFORM_TIMEOUT * 1000);
							// the channel's own read ignores that timeout, the socket's stream keeps it
							ReadableByteChannel in = Channels.newChannel(sckChannel
									.socket().getInputStream());
							logger
									.info("ReceiveThread: Incoming connection from : "
											+ hostname);

							/* Now read the message header first */
							header.clear();
							// A read can return fewer than 4 bytes, so it loops; a negative count
							// means the peer closed.
							while (header.remaining() > 0) {
								if (in.read(header) < 0)
									break;
							}
							if (header.remaining() > 0) {
								logger
										.warn("ReceiveThread: connection closed before message header from "
												+ hostname);
								sckChannel.close();
								continue;
							}
							header.position(0);
							int message_size = header.getInt();
							// Sizes outside 0 to PPLATFORM_MAX_MESSAGE are dropped before any body
							// buffer is made.
							if (message_size < 0 || message_size > PPLATFORM_MAX_MESSAGE) {
								logger
										.warn("ReceiveThread: invalid message length "
												+ message_size + " from "
												+ hostname);
								sckChannel.close();
								continue;
							}
							logger
									.trace("ReceiveThread: new message with length: "
											+ message_size + " bytes");

							/* Now the Message body */
							ByteArrayOutputStream body = new ByteArrayOutputStream();
							// Chunks are at most 8192 bytes, and the limit stops a read at the
							// message's end; e.g. 20000 bytes arrive in reads of at most 8192,
							// 8192 and 3616. A size of 0 skips the loop and yields an empty body.
							ByteBuffer chunk = ByteBuffer.allocate(Math.min(
									message_size, 8192));
							while (body.size() < message_size) {
								chunk.clear();
								chunk.limit(Math.min(chunk.capacity(),
										message_size - body.size()));
								if (in.read(chunk) < 0)
									break;
								body.write(chunk.array(), 0, chunk.position());
							}
							if (body.size() < message_size) {
								logger
										.warn("ReceiveThread: connection closed before end of message from "
												+ hostname);
								sckChannel.close();
								continue;
							}
							message_body = body.toByteArray();
							logger
									.debug("ReceiveThread: received message size "
											+ message_body.length);
							logger.trace("ReceiveThread: received message: "
									+ (new String(message_body)));

							/* Parsing the result */
							Result res = new Result();
							// Malformed or unexpected content throws here; the generic catch below
							// closes only this connection.
							res
									.parse(new ByteArrayInputStream(message_body));
							logger.trace("ReceiveThread: received message: "
									+ res);

							putResult(res);
							logger
									.trace("ReceiveThread: end processing message");
							sckChannel.close();
							logger.trace("ReceiveThread: socket closed");
						}

					} catch (SocketTimeoutException e) {
						logger
								.warn("ReceiveThread: Socket timeout occured : "
										+ e.getMessage());
						logger.trace(e);
						sckChannel.close();
					} catch (Exception e) {
						// a bad message or a reset ends only this connection
						logger.warn("ReceiveThread: Bad message : " + e);
						logger.trace(e);
						sckChannel.close();
					}
				} catch (IOException e) {
					logger.warn("ReceiveThread: An I/O error occured : "
							+ e.getMessage());
					logger.trace(e);
					this.stopThread();
				}
			}
			logger.info("ReceiveThread: Stopped");
		}

		/**
		 * Waits while the handle is absent, the thread is running and fewer than queryTimeout
		 * seconds, counted in whole seconds from entry, have passed. Each wait is given
		 * queryTimeout as milliseconds, so the loop keeps polling the clock. Returns and removes
		 * the result, or null if it never came; a stop throws instead.
		 */
		private synchronized Result getResult(String handle, int queryTimeout)
				throws InterruptedException {
			logger
					.trace("ReceiveThread: waiting for result with handle: "
							+ handle);
			long timePassed;
			long timeStart = System.currentTimeMillis() / 1000;
			while (this.received.containsKey(handle) == false
					&& this.noProblem == true
					&& (timePassed = ((System.currentTimeMillis() / 1000) - timeStart)) < queryTimeout)
				this.wait(queryTimeout);
			
			if (this.received.containsKey(handle) == false) {
				logger.trace("ReceiveThread: Timeout (" + queryTimeout
						+ " sec)" + "waiting for result with handle: "
						+ handle);
			}

			if (this.noProblem == false)
				throw new InterruptedException(
						"ReceiveThread: stop the ReceiveThread");
			// Removing makes each result collectable only once.
			return this.received.remove(handle);
		}

		public synchronized void putResult(Result res) throws IOException {
			logger.trace("ReceiveThread: storing result for handle: "
					+ res.getHandle());
			if (this.noProblem == false)
				throw new IOException("ReceiveThread: terminated");
			this.received.put(res.getHandle(), res);
			this.notify();
		}

		/**
		 * Returns early when the listener was never bound or is already closed, so a second call
		 * does nothing; otherwise closing it breaks the blocking accept in run.
		 */
		public synchronized void stopThread() {
			if (this.serverSckChannel == null
					|| this.serverSckChannel.socket().isClosed())
				return;
			this.noProblem = false;
			try {
				logger.info("ReceiveThread: closing sockets");
				this.serverSckChannel.close();
			} catch (Exception e) {
				logger
						.info("ReceiveThread: Error catched while closing sockets: "
								+ e);
			}
		}

	}

	Logger logger = Logger.getLogger(PPServer.class);

	/** seconds a connection may stay silent while a message is read */
	public static int PPLATFORM_TIMEOUT = 120;

	/**
	 * The largest message taken. A reply carries at most one stored value, the largest being a
	 * file's XML record: 40 hex characters for each piece of a file under 2 GiB (XMLManager reads
	 * its size back as an int), 5 MiB for pieces of one 16 KiB block, plus its replica list.
	 */
	public static int PPLATFORM_MAX_MESSAGE = 8 * 1024 * 1024;

	/**
	 * Starts as the preferred listen port and is replaced by ReceiveThread.init with the port
	 * actually bound, or 0.
	 */
	int serverPort;

	private SendThread sendthread = null;
	private ReceiveThread receivethread = null;

	/**
	 * Opens no sockets; addr and port name the peer that SendThread connects to for every message.
	 */
	public PPServer(int serverport, String addr, int port) {
		this.sendthread = new SendThread(new InetSocketAddress(addr, port));
		this.receivethread = new ReceiveThread();
		this.serverPort = serverport;
	}

	public int getPort() {
		return this.serverPort;
	}

	public int init() {
		return this.receivethread.init();
	}

	public void start() {
		this.receivethread.start();
		this.sendthread.start();
	}

	public void stopThread() {
		this.receivethread.stopThread();
		this.sendthread.stopThread();
	}

	public void sendMessage(Message msg) throws IOException {

		this.sendthread.putMessage(msg);
	}

	/**
	 * Returns null both on timeout and when the receiver has stopped, since the
	 * InterruptedException is swallowed.
	 */
	public Result getValue(String handle, int timeout) {
		Result res = null;
		try {
			res = this.receivethread.getResult(handle, timeout);
		} catch (InterruptedException e) {
		}
		return res;
	}

}
