/*
 * Runs the startossclient script through ClientRun and checks its console output and written files
 * for each way of starting it. These are login, request and logout from the command line;
 * Multiple, Single and prompt modes; a refused password; a host and port taken from -h and -p; and
 * a non-numeric config value that must stop everything with exit status 1.
 */
package com.belrito.clients.oss;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrito.clients.ClientRun;

/** Runs the OSS client through startossclient against the stand-in server. */
public class OSSClientTest {
	/**
	 * Each request names its login in clientInfo and takes its commandType from %s, so one
	 * template yields both the get and the modify files.
	 */
	private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<BelritoDocument protocol=\"OSSP\" version=\"13.0\">\n"
			+ "<clientInfo><loginId>alice</loginId></clientInfo>\n"
			+ "<command commandType=\"%s\"><commandData><userId>u1</userId></commandData></command>\n</BelritoDocument>\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ClientRun client;

	@Before
	public void writeRequests() throws Exception {
		client = new ClientRun(dir.getRoot());
		client.write("get.xml", String.format(REQUEST, "requestUserGet"));
		client.write("modify.xml", String.format(REQUEST, "requestUserModify"));
	}

	@Test
	public void commandLineSendsTheFileBetweenLoginAndLogout() throws Exception {
		String output = client.run("", "startossclient", "alice", "alicepw", "-i", "get.xml", "-o", "get.out");
		assertTrue(output, output.contains("requestLogin command successful"));
		assertTrue(output, output.contains("requestLogout command completed"));
		// The -o file must hold the reply with result 0 and echo the command type and userId of
		// the request.
		assertTrue(client.read("get.out").matches("(?s).*commandType=\"requestUserGet\".*<result>0</result>.*<userId>u1</userId>.*"));
	}

	@Test
	public void configFileRunsMultipleSingleOrThePrompt() throws Exception {
		client.write("list.txt", "get.xml\nmodify.xml\n");
		client.write("multiple.cfg", "userId = alice\npassword = alicepw\nrunMode = Multiple\nmultipleInputFile = list.txt\nnumberOfRuns = 2\n");
		String output = client.run("", "startossclient", "multiple.cfg");
		assertTrue(output, output.contains("Run #: 2 -- Statistics") && output.contains("Total Requests: 2"));
		assertTrue(client.read("get.xml.response.xml.1").contains("<result>0</result>"));
		assertTrue(client.read("modify.xml.response.xml.2").contains("requestUserModify"));
		// multiple.cfg has no resultOutputFile key, and the statistics are expected in
		// ossclient.result in the working folder.
		assertTrue(client.read("ossclient.result").contains("Run #: 1 -- Statistics"));

		client.write("single.cfg", "userId = alice\npassword = alicepw\nrunMode = Single\nsingleInputFile = modify.xml\n");
		client.run("", "startossclient", "single.cfg");
		assertTrue(client.read("modify.xml.response.xml").contains("<result>0</result>"));

		// This prompt run takes the user and password as arguments instead of a config file.
		output = client.run("x\nr get.xml out.xml\nq\n", "startossclient", "alice", "alicepw");
		assertTrue(output, output.contains("r[ead] inputXMLFile [outputXMLFile]\nq[uit]"));
		assertTrue(client.read("out.xml").contains("requestUserGet"));
		assertTrue(output, output.contains("requestLogout command completed"));
	}

	@Test
	public void aWrongPasswordSendsNoRequest() throws Exception {
		String output = client.run("", "startossclient", "alice", "wrong", "-i", "get.xml");
		assertTrue(output, output.contains("requestLogin Result: 1, command failed"));
		assertFalse(output, output.contains("get.xml"));
	}

	// The client went to port 80 whatever -p or the port key said
	@Test
	public void theHostAndPortChooseTheServer() throws Exception {
		int closed;
		// Binding port 0 and closing the socket at once yields a local port with nothing
		// listening, so a connection there is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String output = client.run("", "startossclient", "alice", "alicepw", "-i", "get.xml", "-h", "localhost", "-p", String.valueOf(closed));
		// The printed target must carry the -p port, and the refusal proves the client tried that
		// port rather than the shared server on port 80.
		assertTrue(output, output.contains("Target -> http://localhost:" + closed + "/") && output.contains("Connection refused"));
		assertFalse(output, output.contains("requestLogin command successful"));
	}

	// The error was printed, yet the client went on with the rest of the file unread
	@Test
	public void aConfigValueThatIsNotANumberIsRefused() throws Exception {
		client.write("list.txt", "get.xml\n");
		client.write("bad.cfg", "userId = alice\npassword = alicepw\nrunMode = Multiple\nmultipleInputFile = list.txt\nnumberOfRuns = x\n");
		String output = client.run("", "startossclient", "bad.cfg");
		// numberOfRuns is the fifth line of bad.cfg, counting from 1.
		assertTrue(output, output.contains("Line #: 5, numberOfRuns must be a number"));
		assertFalse(output, output.contains("Starting Run"));
		assertEquals(1, client.exitCode);
	}
}
