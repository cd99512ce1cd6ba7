/*
 * Runs BcctClient against a StandInServer started once for the class and against small
 * hand-written socket servers. The cases cover an authentication reply, a rejected document giving
 * null, a header with a wrong delimiter, and packets that the stream splits across reads or joins
 * into one read. The shared server is stopped after all tests.
 */
package com.belrito.clients.oci.bcct;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.clients.oci.util.Serializer;

import standin.StandInServer;

public class BcctClientTest
{
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // SOAP and OCS take free ports, but BCCT is fixed at 2220 because the tests connect to
        // that port by number.
        server = new StandInServer(0, 2220, 0);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    // A reply notified before the sender waits would hold each call for its whole 30 s timeout
    @Test(timeout = 20000)
    public void sendsTheAuthenticationRequestOfItsMain() throws Exception
    {
        BcctClient client = new BcctClient(BcctClient.PROTOCOL_ASOSS);
        client.connect("localhost", 2220);
        String reply = client.sendMessage("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
                + "<BelritoDocument protocol=\"OSSP\"  version=\"12.0\">\n<command commandType=\"requestAuthentication\">\n"
                + "<commandData>\n<loginInfo>\n<loginId>admin</loginId>\n</loginInfo>\n</commandData>\n</command>\n</BelritoDocument>", 30);
        client.disconnect();
        // The (?s) flag lets .* cross the line breaks in the reply; the reply must carry result 0
        // and a numeric nonce.
        assertTrue(reply, reply.matches("(?s).*<result>0</result><nonce>\\d+</nonce>.*"));

        // System.out is swapped for a buffer while main runs with no arguments, and the test
        // expects it to print nothing.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            BcctClient.main(new String[0]);
        }
        finally
        {
            // Restored in finally so that later tests print to the real stdout even if main
            // throws.
            System.setOut(stdout);
        }
        assertEquals("", printed.toString());
    }

    @Test(timeout = 20000)
    public void aRejectedDocumentGivesNull() throws Exception
    {
        BcctClient client = new BcctClient(BcctClient.PROTOCOL_ASOSS);
        client.connect("localhost", 2220);
        // The document declares protocol OCI but goes out over the ASOSS client; the test expects
        // sendMessage to give null instead of the server's answer.
        assertNull(client.sendMessage("<BelritoDocument protocol=\"OCI\"/>", 30));
        client.disconnect();
    }

    // Without the delimiter check, and with the incoming delimiter read into the shared one, this
    // header was taken and "XXXX" went out in every later packet
    @Test
    public void aHeaderWithAnotherDelimiterIsRefused() throws Exception
    {
        // A header-sized buffer whose first four bytes are XXXX instead of BCCT, with all other
        // bytes zero, must be refused with null.
        ByteBuffer buffer = ByteBuffer.allocate(Packet.Header.HEADER_SERIALIZED_SIZE);
        buffer.put("XXXX".getBytes()).position(Packet.Header.HEADER_SERIALIZED_SIZE);
        assertNull(Packet.unserializeHeader(buffer));
        // A new Packet made after the refusal must still carry BCCT, so reading a header must not
        // change the delimiter that other packets use.
        assertArrayEquals("BCCT".getBytes(), new Packet().header.delimiter);
        // A response whose payload argument is an Exception, not a buffer, must have a payload
        // size of 0.
        assertEquals(0, new Packet(Packet.TYPE_RESPONSE, BcctClient.PROTOCOL_OCI, new Exception()).header.payloadSize);
    }

    // A header that comes in two reads, and a payload of several reads that another packet
    // follows at once, are each read as one packet
    @Test(timeout = 20000)
    public void readsPacketsThatTheStreamSplitsOrJoins() throws Exception
    {
        // About a million characters, so the payload cannot come in a single socket read.
        String text = "<BelritoDocument>" + "x".repeat(1000000) + "</BelritoDocument>";
        ServerSocket listener = new ServerSocket(0);
        Thread server = new Thread(() -> {
            try (Socket socket = listener.accept())
            {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // Only a header is read here, so this relies on the client's registration request
                // having no payload.
                in.readFully(new byte[Packet.Header.HEADER_SERIALIZED_SIZE]);
                byte[] registered = bytes(new Packet(Packet.TYPE_PROT_REG_RESPONSE, BcctClient.PROTOCOL_OCI));
                // The registration response is sent as its first 10 bytes, then the rest after a
                // 300 ms pause, so the client gets its header in two reads.
                out.write(registered, 0, 10);
                out.flush();
                Thread.sleep(300);
                out.write(registered, 10, registered.length - 10);

                byte[] header = new byte[Packet.Header.HEADER_SERIALIZED_SIZE];
                in.readFully(header);
                // The last four bytes of the header hold the payload size, read big-endian by
                // ByteBuffer; that many bytes of the client's message are skipped.
                in.readFully(new byte[ByteBuffer.wrap(header).getInt(Packet.Header.HEADER_SERIALIZED_SIZE - 4)]);
                // The response and a keep-alive are joined into one write, so the keep-alive can
                // arrive in the same read as the end of the payload.
                ByteArrayOutputStream replies = new ByteArrayOutputStream();
                replies.write(bytes(new Packet(Packet.TYPE_RESPONSE, BcctClient.PROTOCOL_OCI, Serializer.serializeString(text))));
                replies.write(bytes(new Packet(Packet.TYPE_KEEP_ALIVE, BcctClient.PROTOCOL_OCI)));
                out.write(replies.toByteArray());
                while (in.read() >= 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        server.start();
        BcctClient client = new BcctClient(BcctClient.PROTOCOL_OCI);
        client.connect("localhost", listener.getLocalPort());
        // The whole million-character text must come back as one reply within the 10-second
        // timeout.
        assertEquals(text, client.sendMessage("<BelritoDocument/>", 10));
        client.disconnect();
        listener.close();
    }

    /**
     * Gives the packet's full wire form: a buffer sized to the header plus any remaining payload
     * bytes, serialized, then returned as its whole backing array.
     */
    private static byte[] bytes(Packet packet) throws Exception
    {
        int size = packet.payload == null ? 0 : packet.payload.remaining();
        ByteBuffer buffer = ByteBuffer.allocate(Packet.Header.HEADER_SERIALIZED_SIZE + size);
        packet.serialize(buffer);
        return buffer.array();
    }
}
