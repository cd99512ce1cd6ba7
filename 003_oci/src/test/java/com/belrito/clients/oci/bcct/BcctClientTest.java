package com.belrito.clients.oci.bcct;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class BcctClientTest
{
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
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
        assertTrue(reply, reply.matches("(?s).*<result>0</result><nonce>\\d+</nonce>.*"));

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            BcctClient.main(new String[0]);
        }
        finally
        {
            System.setOut(stdout);
        }
        assertEquals("", printed.toString());
    }

    @Test(timeout = 20000)
    public void aRejectedDocumentGivesNull() throws Exception
    {
        BcctClient client = new BcctClient(BcctClient.PROTOCOL_ASOSS);
        client.connect("localhost", 2220);
        assertNull(client.sendMessage("<BelritoDocument protocol=\"OCI\"/>", 30));
        client.disconnect();
    }
}
