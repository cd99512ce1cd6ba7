/*
 * Runs a client for a framed request/response protocol over one TCP socket. connect opens the
 * socket, starts a Receiver thread that reads packets, and then registers a protocol code.
 * sendMessage wraps a string in a packet, and sendWaitReply blocks on m_waitObj until
 * handleIncomingMessage, running on the receiver thread, stores a packet in m_inMsg and notifies.
 * Keep-alive packets are echoed back instead of being treated as replies, and connect must succeed
 * before any other call.
 */
package com.belrito.clients.oci.bcct;

import com.belrito.clients.oci.util.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class BcctClient {
	
	private class Receiver implements Runnable {
		
		/**
		 * Volatile so stop() called from another thread is seen by the loop, though only after the
		 * current blocking read returns.
		 */
		private volatile boolean m_run = false;
		private Thread m_thread;
		private InputStream m_inStream;
		
		public Receiver(InputStream inStream) {
			m_inStream = inStream;
		}
		
		public void start() {
			m_run = true;
			m_thread = new Thread(this, "BcctReceiver");
			m_thread.start();
		}

		public void stop() {
			m_run = false;
		}
		
		public void run() {
			
			byte[] buffer;
			int size;
			while(m_run) {
				try {
					buffer = new byte[Packet.Header.HEADER_SERIALIZED_SIZE];
					// readNBytes blocks until all 36 header bytes arrive or the stream ends, so a
					// count between 1 and 35 means the stream ended mid-header.
					size = m_inStream.readNBytes(buffer, 0, buffer.length);
					if(size > 0) { // 0 or less means end of stream
					
						ByteBuffer l_buf = ByteBuffer.allocate(size);
						l_buf.put(buffer, 0, size);
						// The buffer is left unflipped with its position at size, because
						// unserializeHeader needs a position of at least 36 and flips it itself.
						Packet l_packet = new Packet(l_buf);
						// A null header comes from a short read or a delimiter mismatch; those
						// bytes are dropped and the next read starts right after them.
						if(l_packet.header == null) continue;
						
						// If there is a payload, deserialize it as well
						if(l_packet.header.payloadSize > 0) {
							// Chunks are capped by both the payload size and the socket receive
							// buffer size, with a floor of 1, e.g. payload 100000 and buffer 65536
							// give 65536-byte chunks.
							buffer = new byte[Math.min(l_packet.header.payloadSize, Math.max(1, m_socket.getReceiveBufferSize()))];
							int tmpSize;
							// size counts header plus payload bytes gathered so far, e.g. for
							// payload 100, after one 60-byte read size is 96 and the next read
							// asks for at most 40.
							while((size - Packet.Header.HEADER_SERIALIZED_SIZE) < l_packet.header.payloadSize) {
								tmpSize = m_inStream.read(buffer, 0, Math.min(buffer.length, l_packet.header.payloadSize - (size - Packet.Header.HEADER_SERIALIZED_SIZE)));
								// End of stream in mid-payload ends the thread and discards the
								// partial packet.
								if(tmpSize <= 0) return;
								ByteBuffer l_tmpBuf = l_buf;
								// The old buffer's position sits at its end, so flip makes all its
								// bytes readable for the copy into the larger buffer.
								l_tmpBuf.flip();
								l_buf = ByteBuffer.allocate(size + tmpSize);
								l_buf.put(l_tmpBuf);
								l_buf.put(buffer, 0, tmpSize);
								size += tmpSize;
							}
							// The whole buffer is parsed again so that the payload holds every
							// byte after the header.
							l_packet = new Packet(l_buf);
						}
						
						handleIncomingMessage(l_packet);
					} else {
						m_run = false;
					}
				} catch (SocketException e) {
					// Stays silent when m_run is already false, i.e. when disconnect closed the
					// socket under a blocked read.
					if(m_run) System.out.println("Failed to read, socket exception: " + e.getMessage());
					m_run = false;
				} catch (IOException e) {
					System.out.println("Failed to read, IO exception: " + e.getMessage());
					m_run = false;
				} catch (Exception e) {
					System.out.println("Failed to read, exception: " + e.getMessage());
					m_run = false;
				}
			}
		}
	}
	
	private Socket m_socket;
	private InputStream m_inStream;
	private OutputStream m_outStream;
	/**
	 * Single reply slot, written by the receiver thread and read by the thread waiting in
	 * sendWaitReply.
	 */
	private Packet m_inMsg;
	private Receiver m_receiver;
	private short m_protocol;
	private Object m_waitObj = new Object();
	
	public static final short PROTOCOL_ASOSS = 4;
	public static final short PROTOCOL_NSOSS = 5;
	public static final short PROTOCOL_OCI = 6;
	
	public BcctClient(short protocol) {
		m_protocol = protocol;
	}
	
	public void connect(String host, int port) throws Exception {
		try {
			
			m_socket = new Socket(host, port);
			m_inStream = m_socket.getInputStream();
			m_outStream = m_socket.getOutputStream();
			m_receiver = new Receiver(m_inStream);
			// Started before the registration is sent so that its reply can be read.
			m_receiver.start();
			
			Packet regPacket = new Packet(Packet.TYPE_PROT_REG_REQUEST, m_protocol);
			Packet regReply = sendWaitReply(regPacket, 30);
			if(regReply == null) {
				throw new Exception("Timeout waiting for BCCT registration reply");
			}
			
			// Only the status is checked here, not the reply type.
			if(regReply.header.status != Packet.STATUS_SUCCESS) {
				throw new Exception("Server refused to register protocol, error code: " + regReply.header.errorCode);
			}
		} catch(NoRouteToHostException e) {
			System.out.println(e.getMessage() +"\nValidate that the address " + host + " and port " + port + " are valid and the remote host is up and running");
			m_socket = null;
			throw new Exception(e);
		} catch(ConnectException e) {
			System.out.println(e.getMessage() +"\nValidate that the address " + host + " and port " + port + " are valid and the remote host is up and running");
			m_socket = null;
			throw new Exception(e);
		} catch(Exception e) {
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
			
			if(m_receiver != null) m_receiver.stop();
			if(m_socket != null) m_socket.close();
			m_socket = null;
			
			throw new Exception(e);
		}
	}
	
	public void disconnect() throws Exception {
		Packet l_unreg = new Packet(Packet.TYPE_PROT_UNREG, m_protocol);
		send(l_unreg);
		// Stopped before the socket is closed, so the SocketException from the blocked read is not
		// printed.
		m_receiver.stop();
		m_socket.close();
	}
	
	public boolean isClosed() {
		// Needs a prior successful connect; m_socket is otherwise null.
		return m_socket.isClosed();
	}
	
	public String sendMessage(String message, int timeout) throws Exception {
		
		ByteBuffer l_buff = Serializer.serializeString(message);
		Packet l_pkt = new Packet(Packet.TYPE_MESSAGE, m_protocol, l_buff);
        l_pkt.header.type = Packet.TYPE_MESSAGE;
		l_pkt.header.replyExpected = true;
		l_pkt.header.nextKeepAlive = 0;
        // send sizes its buffer from payloadSize, so it must be set before sending; serialize then
        // rewrites it from the bytes actually copied.
        l_pkt.header.payloadSize = l_buff.limit();
		
        // timeout is in seconds; 0 or less waits without limit.
        l_pkt = sendWaitReply(l_pkt, timeout);
        
		// No reply within the timeout
		if(l_pkt == null) {
			System.out.println("Timeout waiting for a reply!!");
			return null;
		}
        
		// Validate reply
		if(l_pkt.header.type != Packet.TYPE_RESPONSE) {
			System.out.println("Received a message that is not a response!! (" + Packet.Header.typeToString(l_pkt.header.type) + ")");
			return null;
		} else {
			if(l_pkt.header.status != Packet.STATUS_SUCCESS) {	
				System.out.println("Received an unsuccessful reply!!");
				if(l_pkt.header.payloadSize > 0) {
					System.out.println("Error: " + Serializer.unserializeString(l_pkt.payload));
				}
				return null;
			} else if(l_pkt.header.payloadSize > 0) {
				return Serializer.unserializeString(l_pkt.payload);
			} else {
				System.out.println("Received a response without payload!!");
				return null;
			}
		}
	}
	
	private Packet sendWaitReply(Packet message, int timeout) throws Exception {
		// Cleared first so that an earlier packet is not returned as this reply.
		m_inMsg = null;
		
		// Sent while holding the lock, so that a reply arriving at once is not notified before the wait
		synchronized(m_waitObj) {
			send(message);
			
			// Wait for reply max. timeout seconds, again after a wake-up that brought none
			long l_end = System.currentTimeMillis() + timeout * 1000L;
			while(m_inMsg == null) {
				if(timeout <= 0) {
					m_waitObj.wait();
				} else {
					long l_left = l_end - System.currentTimeMillis();
					// Leaving with m_inMsg still null makes the caller see a timeout.
					if(l_left <= 0) break;
					m_waitObj.wait(l_left);
				}
			}
		}
		
		return m_inMsg;
	}
	
	/**
	 * Synchronized on the client so that a request and a keep-alive echo from the receiver thread
	 * never interleave on the stream.
	 */
	private synchronized void send(Packet packet) throws Exception {
		ByteBuffer l_outBuffer = ByteBuffer.allocate(Packet.Header.HEADER_SERIALIZED_SIZE + packet.header.payloadSize);
		
		try {
			packet.serialize(l_outBuffer);
		} catch(Exception e) {
			throw new Exception("Failed to serialized packet: ", e);
		}
		try {
			// The backing array is exactly header plus payload, so it is written whole.
			m_outStream.write(l_outBuffer.array());
		}catch(IOException e) {
			throw new Exception("Failed to write packet: ", e);
		}
	}

	private void handleIncomingMessage(Packet packet) {
		// If this is a keep alive reply, then send it back to the sender
		if(packet.getType() == Packet.TYPE_KEEP_ALIVE) {
			Packet.Header l_header = new Packet.Header();
			l_header.type = packet.header.type;
			l_header.protocol = packet.header.protocol;
			l_header.nextKeepAlive = packet.header.nextKeepAlive;
			l_header.payloadSize = packet.header.payloadSize;
			
			try {
				// The received packet is sent back as it is, with its own message ID and header
				// fields.
				send(packet);
			} catch(Exception e) {
				System.out.println("Failed to send Keep-Alive: " + e.getMessage());
			}
		} else {
			// Assign the packet we received as the reply
			m_inMsg = packet;
			//notify that we got the reply
			synchronized(m_waitObj) {
				// m_inMsg is set before the notify, so the woken waiter finds it non-null.
				m_waitObj.notify();
			}
		}
	}
	
	/**
	 * Connects to port 2220 on localhost under PROTOCOL_ASOSS, sends one XML request with a
	 * 30-second wait, and disconnects; the reply is discarded.
	 */
	public static void main(String[] args) {
		String l_msg = 
			"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
			"<BelritoDocument protocol=\"OSSP\"  version=\"12.0\">\n" +
			"<command commandType=\"requestAuthentication\">\n" +
			"<commandData>\n" +
			"<loginInfo>\n" +
			"<loginId>admin</loginId>\n" +
			"</loginInfo>\n" +
			"</commandData>\n" +
			"</command>\n" +
			"</BelritoDocument>";
		BcctClient l_client = new BcctClient(PROTOCOL_ASOSS);
		
			try {
				l_client.connect("localhost", 2220);

				// Send message
				l_client.sendMessage(l_msg, 30);

				l_client.disconnect();
			} catch (Exception e) {
				System.out.println("Exception: " + e.getMessage());
			}
	}
	
}
