/*
 * Keeps one control connection to a remote peer. connect opens and handshakes a GTSocket and
 * starts a daemon worker thread. The send methods reset the status flag they concern and queue a
 * ControlMessage. The worker sends queued messages one at a time, blocks for each reply and
 * records the outcome in volatile fields that the getters expose to polling callers. Because a
 * Thread can be started only once, each instance is connected once, and reconnecting takes a new
 * ExpPeer.
 */
package priraVel.client;

import jalveRia.network.GTSocket;
import jalveRia.network.GTSocketFactory;

import priraVel.messages.ControlMessage;
import priraVel.messages.ControlResult;
import priraVel.messages.MessageCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ExpPeer
{
	private static Logger					logger			= Logger.getLogger(ExpPeer.class);

	private GTSocket							_sck;
	private InetSocketAddress				_sockAddr		= null;
	private String							_ip;
	private int									_port;
	boolean										authentication;
	boolean										integrity;
	boolean										encryption;

	/**
	 * Carries all socket traffic after connect; it is created in the constructor, so messages can
	 * be queued before it starts.
	 */
	private ConnectionThread				workerThread;																// sending to the
																																// network
	volatile boolean										downloadstarted	= false;
	/**
	 * These status fields are written by the worker thread and read by polling callers on other
	 * threads, hence volatile.
	 */
	volatile boolean										filedelete			= false;
	volatile int												percent				= 0;
	volatile boolean										isalive				= false;

	public ExpPeer(boolean authentication, boolean integrity, boolean encryption)
	{
		this.authentication = authentication;
		this.integrity = integrity;
		this.encryption = encryption;
		workerThread = new ConnectionThread();
		workerThread.setPriority(Thread.MAX_PRIORITY);
		workerThread.setDaemon(true);
	}

	/**
	 * Stores the address, opens the socket with a 30 second connect timeout and performs the
	 * handshake. A failed handshake closes the socket and throws, leaving the worker unstarted.
	 * Returns true whenever it does not throw.
	 */
	public boolean connect(InetSocketAddress url) throws IOException
	{
		_ip = url.getAddress().getHostAddress();
		_port = url.getPort();
		_sockAddr = url;

		logger.info("Creating a connection to " + url.getAddress().getHostAddress() + ":" + url.getPort());

		_sck = GTSocketFactory.getGTSocket(authentication, integrity, encryption);
		_sck.initialize();
		_sck.connect(url, 30000);
		if (!_sck.handshake(true))
		{
			_sck.close();
			throw new IOException("Handshake failed");
		}
		if (workerThread != null)
		{
			workerThread.start();
		}

		return true;
	}

	public int getPort()
	{
		return _port;
	}

	public GTSocket getSocket()
	{
		return _sck;
	}

	public String getIp()
	{
		return _ip;
	}

	private class ConnectionThread extends Thread
	{
		private boolean											bContinue	= true;
		private Vector<ControlMessage>	sendQueue;

		public ConnectionThread()
		{
			sendQueue = new Vector<ControlMessage>();
		}

		/**
		 * Handles one request-reply pair per iteration, so replies match requests by order alone.
		 * STARTDOWNLOAD and DELETEPFN set their flag only on OK, PERCENT stores any value except
		 * -1, and LIST marks the peer alive whatever the result. Exceptions are logged and the
		 * loop goes on until stopIt clears bContinue.
		 */
		public void run()
		{
			logger.debug("ConnectionThread started");
			while (bContinue)
			{
				try
				{
					ControlMessage msg = getMessage();
					if (msg == null)
					{
						logger.error("ConnectionThread caught a null message");
						continue;
					}
					_sck.send(msg.getBuffer());
					ControlResult res = new ControlResult(_ip, _port, _sck.recv());

					if (msg.getType() == MessageCode.STARTDOWNLOAD)
					{
						if (res.getResultCode() == MessageCode.OK)
						{
							downloadstarted = true;
						}
					}
					else if (msg.getType() == MessageCode.PERCENT)
					{
						if (res.getResultInteger() != -1)
						{
							percent = res.getResultInteger();
						}
					}
					else if (msg.getType() == MessageCode.DELETEPFN)
					{
						if (res.getResultCode() == MessageCode.OK)
						{
							filedelete = true;
						}
					}
					else if (msg.getType() == MessageCode.LIST)
					{
						isalive = true;
					}

					if (res == null)
					{
						logger.error("ConnectionThread caught a null result");
					}

				}
				catch (InterruptedException e)
				{
					logger.warn("ConnectionThread caught an interrupt");
				}
				catch (Exception e)
				{
					logger.warn(e);
					e.printStackTrace();
				}
			}
			logger.debug("ConnectionThread stopped");
		}

		/**
		 * Waits in a loop so that spurious wakeups recheck the queue. Once stopped, it throws
		 * InterruptedException, which run catches before its loop condition ends the thread.
		 */
		private synchronized ControlMessage getMessage() throws InterruptedException
		{
			while (sendQueue.size() == 0 && bContinue)
			{
				wait();
			}
			if (!bContinue)
			{
				throw new InterruptedException("stop the thread");
			}
			return sendQueue.remove(0);
		}

		public synchronized void addMessage(ControlMessage msg)
		{
			sendQueue.add(msg);
			notify();
		}

		public synchronized void stopIt()
		{
			bContinue = false;
			notify();
		}
	}

	public void addMessage(ControlMessage msg)
	{
		if (workerThread != null)
		{
			workerThread.addMessage(msg);
		}
	}

	public boolean isDeleted()
	{
		return filedelete;
	}

	public boolean isStarted()
	{
		return downloadstarted;
	}

	public int getPercent()
	{
		return percent;
	}

	public boolean isAlive()
	{
		return isalive;
	}

	/**
	 * Each send method clears its flag before queueing, so a later poll cannot mistake the answer
	 * to an earlier request for the new one.
	 */
	public void sendDeleteFile(String lfn)
	{
		filedelete = false;
		ControlMessage msg = new ControlMessage();
		msg.delete(lfn);
		this.addMessage(msg);
	}

	public void sendStartDownload(String lfn, String rlsurl)
	{
		downloadstarted = false;
		ControlMessage msg = new ControlMessage();
		msg.start(lfn, rlsurl);
		this.addMessage(msg);
	}

	public void sendPercent(String uid)
	{
		percent = 0;
		ControlMessage msg = new ControlMessage();
		msg.percent(uid);
		this.addMessage(msg);
	}

	public void sendList()
	{
		isalive = false;
		ControlMessage msg = new ControlMessage();
		msg.list();
		this.addMessage(msg);
	}

	public InetSocketAddress getSockAddr()
	{
		return _sockAddr;
	}

	/**
	 * Stops the worker, then closes the socket; a failed close is logged, not thrown.
	 */
	public void stopThread()
	{
		if (workerThread != null)
		{
			workerThread.stopIt();
		}
		try
		{
			if (_sck != null)
			{
				_sck.close();
			}
		}
		catch (IOException e)
		{
			logger.error(e);
		}
	}

}
