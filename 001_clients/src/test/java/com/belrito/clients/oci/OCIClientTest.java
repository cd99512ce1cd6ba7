/*
 * Runs the startociClient script through ClientRun in a temporary folder and checks its console
 * output and the response files it writes. Requests are built from REQUEST with a chosen xsi:type.
 * They are sent from the command line, from a config file in Multiple, Single or prompt mode, or
 * with a wrong password. A config value that is not a number must end the run with exit status 1
 * before any run starts.
 */
package com.belrito.clients.oci;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrito.clients.ClientRun;

/** Runs the SOAP OCI client through startociClient against the stand-in server. */
public class OCIClientTest {
	/**
	 * ClientRun's shared server listens on port 80, so every run targets this SOAP endpoint.
	 */
	private static final String URL = "http://localhost:80/webservice/services/ProvisioningService";
	/**
	 * The %s takes the request type; the command resets the default namespace to empty, so its
	 * children are unqualified.
	 */
	private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<BelritoDocument protocol=\"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
			+ "<sessionId xmlns=\"\">x</sessionId>\n<command xsi:type=\"%s\" xmlns=\"\"><name>n</name></command>\n</BelritoDocument>\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ClientRun client;

	@Before
	public void writeRequests() throws Exception {
		client = new ClientRun(dir.getRoot());
		client.write("user.xml", String.format(REQUEST, "UserGetRequest"));
		client.write("group.xml", String.format(REQUEST, "GroupGetRequest"));
	}

	@Test
	public void commandLineSendsTheFileBetweenLoginAndLogout() throws Exception {
		String output = client.run("", "startociClient", "alice", "alicepw", "-i", "user.xml", "-u", URL);
		assertTrue(output, output.contains("requestAuthentication command successful"));
		assertTrue(output, output.contains("LoginRequest14sp4 command successful"));
		assertTrue(output, output.contains("requestLogout command completed"));
		// With -i and no output name, the reply is written beside the input with .response.xml
		// appended.
		assertTrue(client.read("user.xml.response.xml").contains("xsi:type=\"UserGetResponse\""));
	}

	@Test
	public void configFileRunsMultipleSingleOrThePrompt() throws Exception {
		client.write("list.txt", "user.xml\ngroup.xml\n");
		client.write("multiple.cfg", "url = " + URL + "\nuserId = alice\npassword = alicepw\nrunMode = Multiple\n"
				+ "multipleInputFile = list.txt\nnumberOfRuns = 2\nresultOutputFile = result.txt\n");
		String output = client.run("", "startociClient", "multiple.cfg");
		assertTrue(output, output.contains("Run #: 2 -- Statistics") && output.contains("Total Requests: 2"));
		// In Multiple mode the reply name also ends in the run number, so two runs over the
		// two-file list give names ending .1 and .2.
		assertTrue(client.read("user.xml.response.xml.1").contains("UserGetResponse"));
		assertTrue(client.read("group.xml.response.xml.2").contains("GroupGetResponse"));
		assertTrue(client.read("result.txt").contains("Run #: 1 -- Statistics"));

		client.write("single.cfg", "userId = alice\npassword = alicepw\nrunMode = Single\nsingleInputFile = group.xml\n");
		client.run("", "startociClient", "single.cfg");
		assertTrue(client.read("group.xml.response.xml").contains("GroupGetResponse"));

		client.write("prompt.cfg", "userId = alice\npassword = alicepw\n");
		// The unrecognised x line must bring up the usage text; r sends user.xml with out.xml as
		// the reply file, and q quits, after which the logout still happens.
		output = client.run("x\nr user.xml out.xml\nq\n", "startociClient", "prompt.cfg");
		assertTrue(output, output.contains("r[ead] inputXMLFile [outputXMLFile]\nq[uit]"));
		assertTrue(client.read("out.xml").contains("UserGetResponse"));
		assertTrue(output, output.contains("requestLogout command completed"));
	}

	@Test
	public void aWrongPasswordSendsNoRequest() throws Exception {
		String output = client.run("", "startociClient", "alice", "wrong", "-i", "user.xml", "-u", URL);
		assertTrue(output, output.contains("LoginRequest14sp4 command failed"));
		// The input file's name never appears, so a failed login must stop before any request is
		// read or sent.
		assertFalse(output, output.contains("user.xml"));
	}

	// The error was printed, yet the client went on with the rest of the file unread
	@Test
	public void aConfigValueThatIsNotANumberIsRefused() throws Exception {
		client.write("list.txt", "user.xml\n");
		client.write("bad.cfg", "userId = alice\npassword = alicepw\nrunMode = Multiple\nmultipleInputFile = list.txt\n"
				+ "pauseTimeBeforeRunStart = soon\nnumberOfRuns = 1\n");
		String output = client.run("", "startociClient", "bad.cfg");
		// Line numbers count from 1: pauseTimeBeforeRunStart is the fifth line of bad.cfg.
		assertTrue(output, output.contains("Line #: 5, pauseTimeBeforeRunStart must be a number"));
		assertFalse(output, output.contains("Starting Run"));
		assertEquals(1, client.exitCode);
	}
}
