/*
 * Runs TestWebService as a separate JVM through ClientRun and checks what it prints with regular
 * expressions. The -e run must show a login refused without a nonce, a login granting a userUid, a
 * dial refused for a wrong id, a successful dial, a logoff, and a dial refused after logoff. The
 * -p run is read line by line and cut short.
 */
package com.belrito.clients.cap;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrito.clients.ClientRun;

/** Runs TestWebService with -e and -p against the stand-in server. */
public class TestWebServiceTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// An unknown user's authentication reply has no nonce, which ended the run at once
	@Test
	public void executionServiceLoginDialAndLogoff() throws Exception {
		String output = new ClientRun(dir.getRoot()).run("", "java", "-cp", ClientRun.CLASSPATH,
				"com.belrito.clients.cap.TestWebService", "-e", "alice", "alicepw", "5551234");
		// The group (\d+) captures the userUid granted at login, and the backreference \1 requires
		// that the dial after logoff is refused for that same id.
		assertTrue(output, output.matches("(?s).*with wrong user name.*\nDid not receive nonce.*failureCause=\"UnknownID\".*\nSUCCEEDED\n.*with correct user name and password"
				+ ".*userUid=\"(\\d+)\".*\nSUCCEEDED\n.*Dial with WRONG UserUID.*Unknown userUid: 123456.*Dial with RIGHT UserUID"
				+ "\n\nDialing number: 5551234\nSuccessfully dialed the number\n.*Test logoff\n\nLogging off\n.*"
				+ "Test dial after logoff.*Unknown userUid: \\1.*"));
	}

	@Test(timeout = 60000)
	public void provisioningServiceLoginThenPolling() throws Exception {
		Process process = new ClientRun(dir.getRoot()).start("java", "-cp", ClientRun.CLASSPATH,
				"com.belrito.clients.cap.TestWebService", "-p", "alice", "alicepw", "5551234");
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder printed = new StringBuilder();
		String line;
		// Reading stops at the first line starting with Sending 2 and the process is then
		// destroyed, so only the login and the first poll are checked; the 60 second timeout
		// bounds a run that never prints that line.
		while ((line = output.readLine()) != null && !line.startsWith("Sending 2"))
			printed.append(line).append('\n');
		process.destroy();
		assertTrue(printed.toString(), printed.toString().matches("(?s).*commandType=\"requestLogin\"><commandData><result>0</result>"
				+ ".*\nSending 1\nGot result : .*<result>[1-9]\\d*</result>.*"));
	}
}
