package com.belrito.clients.oci.ocs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;

// The main class which implements the client. It provides connect,
// disconnect, and send APIs. 
public class OCSClient {

	/**
	 * Null after a failed connect; disconnect() and isClosed() then throw.
	 */
	private Socket m_socket;
	private InputStream m_inStream;
	private OutputStream m_outStream;
	private String m_inMsg;
	private Receiver m_receiver;
	private Object m_waitObj = new Object();

	public OCSClient() {
	}

	public void connect(String host, int port) throws Exception {
		try {
			// Create a socket connected to OCS and open its I/O streams
			m_socket = new Socket(host, port);
			m_inStream = m_socket.getInputStream();
			m_outStream = m_socket.getOutputStream();
			// Create a receiver which receives incoming message asynchronously
			m_receiver = new Receiver(m_inStream);
			m_receiver.start();
		} catch (NoRouteToHostException e) {
			System.out.println(e.getMessage()
					+ "\nValidate that the address "
					+ host
					+ " and port "
					+ port
					+ " are valid and the remote host is up and running");
			m_socket = null;
			throw new Exception(e);
		} catch (ConnectException e) {
			System.out.println(e.getMessage()
					+ "\nValidate that the address "
					+ host
					+ " and port "
					+ port
					+ " are valid and the remote host is up and running");
			m_socket = null;
			throw new Exception(e);
		} catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
			// Clean up anything opened before the failure, then rethrow it wrapped.
			if (m_receiver != null) {
				m_receiver.stop();
			}
			if (m_socket != null) {
				m_socket.close();
			}
			m_socket = null;
			throw new Exception(e);
		}

	}

	public void disconnect() throws Exception {
		m_receiver.stop();
		m_socket.close();
	}

	public boolean isClosed() {
		return m_socket.isClosed();
	}

	public String sendMessage(String message, int timeout) throws Exception {
		return sendWaitReply(message, timeout);
	}

	// It sends the given message on the socket to OCS, waits for a reply and
	// returns it to the caller. If reply doesn't arrive in timeout seconds,
	// then this method returns null. A negative timeout waits indefinitely.
	private String sendWaitReply(String message, int timeout) throws Exception {
		m_inMsg = null;
		// Written while holding the lock, so that a reply arriving at once is not notified before the wait
		synchronized (m_waitObj) {
		try {
			// m_inMsg is cleared before the write so a reply can only be one read after this call
			// began; getBytes() uses the platform default charset.
			m_outStream.write(message.getBytes());
		} catch (IOException e) {
			throw new Exception("Failed to write packet: ", e);
		}
			// Waits again after a wake-up that brought no reply, until the receiver stops. Converts
			// seconds to milliseconds; a timeout of 0, like a negative timeout, waits until notified.
			long l_end = System.currentTimeMillis() + timeout * 1000L;
			while (m_inMsg == null && m_receiver.m_run) {
				if (timeout <= 0) {
					m_waitObj.wait();
				} else {
					long l_left = l_end - System.currentTimeMillis();
					if (l_left <= 0) break;
					m_waitObj.wait(l_left);
				}
			}
		}
		return m_inMsg;
	}

	// Handles the incoming message. This is called by the Receiver whenever a
	// new message arrives on the socket from OCS.
	private void handleIncomingMessage(String packet) {
		// Stored before notify so the waiting sender sees the reply once it wakes.
		m_inMsg = packet;
		synchronized (m_waitObj) {
			m_waitObj.notify();
		}
	}

	// The receiver class runs as a separate thread. It is used for reading
	// messages from OCS asynchronously. It notifies the client when a new
	// message arrives.
	private class Receiver implements Runnable {

		private volatile boolean m_run = false;
		private Thread m_thread;
		private BufferedReader m_inStream;

		public Receiver(InputStream inStream) {
			m_inStream = new BufferedReader(new InputStreamReader(inStream));
		}

		public void start() {
			m_run = true;
			m_thread = new Thread(this, "OCSReceiver");
			m_thread.start();
		}

		public void stop() {
			// Only clears the flag; a thread blocked in readLine keeps waiting until the socket is
			// closed, as disconnect() does next.
			m_run = false;
		}

		public void run() {
			final String BSOFT_END_TAG = "</BelritoDocument>";
			while (m_run) {
				StringBuffer message = new StringBuffer();
				try {
					while (true) {
						String line = m_inStream.readLine();
						// The line is null once the peer closes the stream; the receiver then
						// stops, and a waiting sender gets no reply.
						if (line == null) {
							m_run = false;
							synchronized (m_waitObj) {
								m_waitObj.notify();
							}
							return;
						}
						message.append(line);
						// Messages are framed by this end tag only; lines are joined without their
						// line breaks.
						if (line.contains(BSOFT_END_TAG)) {
							break;
						}
					}
					handleIncomingMessage(message.toString());
				} catch(SocketException e) {
					// After stop() and closing the socket, the blocked readLine throws
					// SocketException; m_run being false marks that as an expected shutdown, so
					// nothing is printed.
					if (m_run) {
						System.out
								.println("Failed to read, socket exception: "
										+ e.getMessage());
					}
					return;
				} catch (IOException e) {
					System.out.println("Failed to read, IO exception: "
							+ e.getMessage());
					return;
				} catch (Exception e) {
					System.out.println("Failed to read, exception: "
							+ e.getMessage());
					return;
				}
			}
		}
	}
}
