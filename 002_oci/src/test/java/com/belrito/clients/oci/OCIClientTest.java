/*
 * Starts a StandInServer on free ports once for the class and runs the startOCIClient script
 * against it as a separate process in a temporary folder. The tests send a two-request file over
 * BCCT and over OCS, and use the unsecure session login. They also run a config-driven file list
 * twice with ### replaced by a counter, use the prompt and pretty printing, try a wrong password,
 * and check config errors that exit with status 1.
 */
package com.belrito.clients.oci;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Runs the OCI client through startOCIClient against the stand-in server. */
public class OCIClientTest {
	private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<BelritoDocument protocol=\"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
			+ "<sessionId xmlns=\"\">x</sessionId>\n<command xsi:type=\"%s\" xmlns=\"\"><name>%s</name></command>\n</BelritoDocument>\n";

	/**
	 * The bcct and ocs listeners bind port 0, so their real ports are read back into these strings
	 * and passed with -p; the one server serves every test and is stopped after the class.
	 */
	private static StandInServer server;
	private static String bcctPort, ocsPort;
	/**
	 * Set by run from the process's exit status, for tests that check how the client ended.
	 */
	private int exitCode;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(0, 0, 0);
		bcctPort = String.valueOf(server.bcct.getLocalPort());
		ocsPort = String.valueOf(server.ocs.getLocalPort());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private String run(String input, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// The script path is made absolute because the process runs with the temporary folder as
		// its working directory.
		command.add(new File("startOCIClient").getAbsolutePath());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).start();
		// Closing standard input after the prompt lines lets a client that reads commands see end
		// of input instead of waiting.
		process.getOutputStream().write(input.getBytes());
		process.getOutputStream().close();
		// Standard error is merged into this stream, and reading it to the end before waitFor
		// keeps a full pipe from stalling the child.
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	private String write(String name, String text) throws Exception {
		Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return name;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()));
	}

	@Test
	public void sendsEveryRequestOfTheFileOverBcctAndOcs() throws Exception {
		write("two.xml", String.format(REQUEST, "UserGetRequest", "u1") + String.format(REQUEST, "GroupGetRequest", "g1"));
		// Each row holds one run's extra arguments: the first uses the BCCT port with an -o file;
		// the second picks the OCS connection with -c and a login request with -l, so its reply
		// takes the default .response.xml name.
		String[][] runs = {{"-p", bcctPort, "-o", "bcct.xml"}, {"-c", "OCS", "-p", ocsPort, "-l", "LoginRequest14sp4"}};
		String[] replies = {"bcct.xml", "two.xml.response.xml"};
		for (int i = 0; i < runs.length; i++) {
			List<String> args = new ArrayList<String>(Arrays.asList("alice", "alicepw", "-i", "two.xml"));
			args.addAll(Arrays.asList(runs[i]));
			String output = run("", args.toArray(new String[0]));
			assertTrue(output, output.contains("LoginRequest command successful"));
			assertTrue(output, output.contains("LogoutRequest command successful"));
			assertTrue(read(replies[i]).matches("(?s).*UserGetResponse.*<name>u1</name>.*GroupGetResponse.*<name>g1</name>.*"));
		}
		assertTrue(read("bcct.xml").contains("xsi:type=\"UserGetResponse\""));
	}

	@Test
	public void unsecureLoginStartsAndStopsTheSession() throws Exception {
		write("req.xml", String.format(REQUEST, "UserGetRequest", "u1"));
		String output = run("", "alice", "alicepw", "-i", "req.xml", "-m", "unsecure", "-p", bcctPort);
		assertTrue(output, output.contains("SessionStartRequest command successful"));
		assertTrue(output, output.contains("<password>*****</password>"));
		assertTrue(output, output.contains("SessionStopRequest command successful"));
		assertTrue(read("req.xml.response.xml").contains("UserGetResponse"));
	}

	@Test
	public void configFileRunsTheListOfFilesTwice() throws Exception {
		write("a.xml", String.format(REQUEST, "UserGetRequest", "a-###"));
		write("b.xml", String.format(REQUEST, "GroupGetRequest", "b"));
		// The # line is expected to be skipped, which the four timing lines below confirm: two
		// runs of a.xml and b.xml.
		write("list.txt", "a.xml\n# skipped\nb.xml\n");
		write("run.cfg", "userId = alice\npassword = alicepw\nport = " + bcctPort + "\nsessionId = s-###\nrunMode = Multiple\n"
				+ "multipleInputFile = list.txt\nnumberOfRuns = 2\ntimingOutputFile = timing.txt\nresultOutputFile = result.txt\n");
		String output = run("", "run.cfg");
		assertTrue(output, output.contains("Run #: 1 -- Statistics") && output.contains("Run #: 2 -- Statistics"));
		// ### becomes the run number padded to four digits: a-### is sent as a-0001 in run 1 and
		// a-0002 in run 2, and s-### as s-0002 in run 2.
		assertTrue(read("a.xml.response.xml.1").contains("<name>a-0001</name>"));
		assertTrue(read("b.xml.response.xml.2").contains("<sessionId xmlns=\"\">s-0002</sessionId>"));
		assertEquals(4, read("timing.txt").split("\n").length);
		assertTrue(read("result.txt").contains("<name>a-0002</name>"));
	}

	@Test
	public void promptReadsFilesUntilQuit() throws Exception {
		write("req.xml", String.format(REQUEST, "UserGetRequest", "u1"));
		String output = run("x\nr req.xml out.xml\nq\n", "alice", "alicepw", "-p", bcctPort);
		assertTrue(output, output.contains("r[ead] inputXMLFile [outputXMLFile]\nq[uit]"));
		assertTrue(read("out.xml").contains("UserGetResponse"));
		assertTrue(output, output.contains("LogoutRequest command successful"));
	}

	@Test
	public void prettyPrintsTheReplies() throws Exception {
		write("req.xml", String.format(REQUEST, "UserGetRequest", "u1"));
		run("", "alice", "alicepw", "-i", "req.xml", "-p", bcctPort, "-f", "2");
		// With -f 2 each nesting level is two spaces deeper: the children of the document are four
		// spaces in and name is six.
		assertTrue(read("req.xml.response.xml"), read("req.xml.response.xml")
				.matches("(?s).*\n    <sessionId xmlns=\"\">[^<\\s]+</sessionId>\n    <command [^>]*>\n      <name>u1</name>\n    </command>\n.*"));
	}

	@Test
	public void aWrongPasswordSendsNoRequest() throws Exception {
		write("req.xml", String.format(REQUEST, "UserGetRequest", "u1"));
		String output = run("", "alice", "wrong", "-i", "req.xml", "-p", bcctPort);
		assertTrue(output, output.contains("LoginRequest command unsuccessful"));
		assertFalse(output, output.contains("req.xml"));
	}

	@Test
	public void configFileErrorsExitWithStatus1() throws Exception {
		write("unknown.cfg", "userId = alice\ncolour = blue\n");
		// An unknown key is reported with its line number and exits with status 1; Single mode
		// without singleInputFile is refused the same way.
		assertTrue(run("", "unknown.cfg").contains("Line #: 2, Unknown key: colour"));
		assertEquals(1, exitCode);
		write("single.cfg", "userId = alice\npassword = alicepw\nrunMode = Single\n");
		assertTrue(run("", "single.cfg").contains("singleInputFile needs to be specified for runMode: Single"));
		assertEquals(1, exitCode);
	}
}
