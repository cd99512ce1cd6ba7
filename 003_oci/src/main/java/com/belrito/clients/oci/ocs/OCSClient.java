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

/**
 * Client that writes request documents to a socket and waits for the matching reply, which a
 * background thread reads.
 */
public class OCSClient {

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
        	m_socket = new Socket(host, port);
	        	
        	m_inStream = m_socket.getInputStream();
        	m_outStream = m_socket.getOutputStream();
        	
        	m_receiver = new Receiver(m_inStream);
        	m_receiver.start();
        } catch (NoRouteToHostException e){
	    	System.out.println(e.getMessage() + "\nValidate that the address " +
                    host + " and port " + port + " are valid and the remote host is up and running");
	    	m_socket = null;
        	throw new Exception(e);
		} catch (ConnectException e){
	    	System.out.println(e.getMessage() + "\nValidate that the address " +
                    host + " and port " + port + " are valid and the remote host is up and running");
	    	m_socket = null;
        	throw new Exception(e);
		} catch (Exception e) {
	    	System.out.println("Exception: " + e.getMessage());
	    	e.printStackTrace();
	    	// Releases whatever was opened before the failure, then rethrows.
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
    	// The receiver is stopped before the socket is closed, so the read failure caused by
    	// closing ends the thread without printing.
    	m_receiver.stop();
    	m_socket.close();
    }
    
    public boolean isClosed() {
    	return m_socket.isClosed();
    }
    
    public String sendMessage(String message, int timeout) throws Exception {
    	return sendWaitReply(message, timeout);
    }
    
    // Writes the message and blocks until the receiver delivers a reply or the timeout (seconds) elapses;
    // a negative timeout waits indefinitely.
    private String sendWaitReply(String message, int timeout) throws Exception {
    	// The previous reply is cleared so that a timeout with no reply returns null.
    	m_inMsg = null;
    	// Written while holding the lock, so that a reply arriving at once is not notified before the wait
    	synchronized(m_waitObj) {
    	try {
    		// The message is encoded with the platform default charset.
    		m_outStream.write(message.getBytes());
        } catch (IOException e) {
			throw new Exception("Failed to write packet: ", e);
		}
    		// Waits again after a wake-up that brought no reply, until the receiver stops. The timeout
    		// is converted from seconds to milliseconds, so 30 becomes 30000. A timeout of 0, like a
    		// negative one, waits indefinitely.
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
    
    private void handleIncomingMessage(String packet) {
    	m_inMsg = packet;

    	// The reply is stored before notify so the woken sender sees it when it returns from wait.
    	synchronized(m_waitObj) {
	    	m_waitObj.notify();
    	}
    }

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
        	m_run = false;
        }

        @Override
        public void run() {
        	// A message ends only at a line containing this tag; anything after it on that line
        	// stays in the same message.
        	String BSOFT_END_TAG = "</BelritoDocument>";
        	while (m_run) {
        		StringBuffer message = new StringBuffer();
	            try {
	            	// Accumulate lines until the closing document tag is seen
	            	String line;
	            	do {
	            		line = m_inStream.readLine();
	            		// At the end of the stream the receiver stops, and a waiting sender gets no reply.
	            		if (line == null) {
	            			m_run = false;
	            			synchronized(m_waitObj) {
	            				m_waitObj.notify();
	            			}
	            			return;
	            		}
	            		// readLine strips line terminators, so the reply is the received lines
	            		// joined without newlines.
	            		message.append(line);
	            	} while (!line.contains(BSOFT_END_TAG));
	            	handleIncomingMessage(message.toString());
	            } catch (SocketException e) {
                    // A SocketException after stop() is the normal result of disconnect() closing
                    // the socket, so it is not reported.
                    if (m_run) {
    	            	System.out.println("Failed to read, socket exception: " + e.getMessage());
                    }
	            	return;
	            } catch (IOException e) {
	            	System.out.println("Failed to read, IO exception: " + e.getMessage());
	            	return;
	            } catch (Exception e) {
	            	System.out.println("Failed to read, exception: " + e.getMessage());
	            	return;
	            }
	        }
	    }
    }
}
