/*
 * Checks OCSClient against a StandInServer on free ports and against a socket that closes at once.
 * The first case expects the authentication response for the same session and user with a numeric
 * nonce. The second expects null when the connection closes before any reply.
 */
package com.belrito.clients.oci.ocs;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import standin.StandInServer;

public class OCSClientTest
{
    @Test(timeout = 20000)
    public void getsTheAuthenticationResponse() throws Exception
    {
        // Port 0 for all three listeners takes free ports; the client then connects to the OCS
        // one.
        StandInServer server = new StandInServer(0, 0, 0);
        OCSClient client = new OCSClient();
        client.connect("localhost", server.ocs.getLocalPort());
        String reply = client.sendMessage("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
                + "<BelritoDocument protocol=\"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                + "<sessionId xmlns=\"\">s1</sessionId>\n<command xsi:type=\"AuthenticationRequest\" xmlns=\"\">\n"
                + "<userId>alice</userId>\n</command>\n</BelritoDocument>\n", 30);
        client.disconnect();
        server.stop();
        // Without a DOTALL flag "." does not match line breaks, so this passes only if the reply
        // holds no line break.
        assertTrue(reply, reply.matches(".*<sessionId xmlns=\"\">s1</sessionId><command xsi:type=\"AuthenticationResponse\""
                + " xmlns=\"\"><userId>alice</userId><nonce>\\d+</nonce></command></BelritoDocument>"));
    }

    // The receiver died on the null line, and a sender that waits without a timeout waited forever
    @Test(timeout = 20000)
    public void aClosedConnectionGivesNoReply() throws Exception
    {
        // The server thread accepts one connection, reads a single byte, then closes the socket as
        // its try block ends, without ever writing a reply.
        ServerSocket listener = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = listener.accept())
            {
                socket.getInputStream().read();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }).start();
        OCSClient client = new OCSClient();
        client.connect("localhost", listener.getLocalPort());
        // The timeout is -1; the test's 20-second limit is what catches a wait that never ends.
        assertNull(client.sendMessage("<BelritoDocument/>\n", -1));
        listener.close();
    }
}
