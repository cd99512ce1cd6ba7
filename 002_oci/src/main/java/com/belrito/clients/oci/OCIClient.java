/*
 * Command-line client that sends XML request documents over a BCCT or OCS connection, logs each
 * exchange and records request times. main takes the login id and password from system properties
 * and then does one of two things: it parses switches, or, when no password is given, treats the
 * login id as a config file path. It then opens the result and timing files, connects, logs in and
 * runs one of three modes: single file, a list of files repeated over several runs, or an
 * interactive prompt. Every request, including login and logout, passes through makeServerCall.
 * That method rewrites the sessionId element, sends the request, times it and updates statistics
 * fields shared with useMultipleFileInput. Logout is sent at the end only when a login step has
 * set the logout flag.
 */
package com.belrito.clients.oci;

import com.belrito.clients.oci.bcct.BcctClient;
import com.belrito.clients.oci.ocs.OCSClient;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Holds all settings and run state in instance fields, so the parsing, login and request methods
 * communicate through them rather than through parameters.
 */
public class OCIClient {
	/**
	 * Chosen by the -c switch or the connectionMode key; it decides which of the two connector
	 * fields is created and used.
	 */
	private static final int BCCT_CONNECTION = 1;
	private static final int OCS_CONNECTION = 2;
	
	/**
	 * When no mode is set by the switches or the config file, main falls through to
	 * promptForInput.
	 */
	private static final int UNKNOWN_RUN = 0;
	private static final int SINGLE_FILE_RUN = 1;
	private static final int MULTIPLE_FILE_RUN = 2;
	
	/**
	 * The unsecure mode uses SessionStart and SessionStop; the secure mode uses authenticateLogin
	 * and requestLogout.
	 */
	private static final int UNSECURE_LOGIN = 1;
	private static final int SECURE_LOGIN = 2;
	
	/**
	 * Only the connector that matches connectionMode is created; the other stays null.
	 */
	private BcctClient bcctConnector;
	private OCSClient ocsConnector;

	/**
	 * Read only by promptForInput.
	 */
	private BufferedReader stdinIO = null;
	
	private String initHost = "localhost";
	private String initPort = "2220";
	private String buildVersion = "1.1.1";
	/**
	 * Set by -s or the sessionId key, or generated in main. Every outgoing request has its
	 * sessionId element replaced with this value.
	 */
	private String sessionId = null;
	private String loginId = null;
	private String password = null;
		
	/**
	 * Secure login is the default when neither -m nor loginMode is given.
	 */
	private int loginMode = SECURE_LOGIN;
	private int connectionMode = BCCT_CONNECTION;
	
	/**
	 * Set once a login step has reached the server; main checks and clears it before sending the
	 * matching logout.
	 */
	private boolean logout = false;
	
	private int runMode = UNKNOWN_RUN;
	
	private String inputXMLFile = null;
	private String outputXMLFile = null;
	/**
	 * The output path actually used, derived in openOutputFile and kept for error messages while
	 * writing.
	 */
	private String outputXMLFileCooked = null;
	private String multipleInputXMLFile = null;
	/**
	 * Both pauses are in milliseconds and apply only to multiple-file runs.
	 */
	private long pauseTimeBefRunStart = 0;
	private long pauseTimeBtwnReq = 0;
	/**
	 * thisRun is 1-based and also feeds the run-number substitution in replaceParameter, so it
	 * stays 1 outside multiple-file runs.
	 */
	private int numRuns = 1;
	private int thisRun = 1;
	private boolean quietMode = false;
	private boolean quietTimingMode = false;
	private boolean parameterizeRun = true;
	
	/**
	 * Per-run statistics. minReqTime starts at Integer.MAX_VALUE so the first timed request always
	 * replaces it. useMultipleFileInput resets all of these at the start of each run.
	 */
	private int numReq = 0;
	private long cumilativeTime = 0;
	private long minReqTime = Integer.MAX_VALUE;
	private long maxReqTime = 0;
	private String maxReqTimeDate = "";
	private String maxReqTimeFile = "";
	
	/**
	 * When null, messages go only to stdout. readConfigFile sets a default name, and parseArgs
	 * clears it.
	 */
	private String resultOutputFile =  null;
	private FileOutputStream outputFd = null;
	
	private String timingOutputFile =  null;
	private FileOutputStream timingOutputFd = null;
	
	/**
	 * Passed to the connector on every send; requestLogout lowers it to 1 for OCS.
	 */
	private int timeOutSeconds = 30;
	
	/**
	 * The expected response type is derived from this by replacing "Request" with "Response".
	 */
	private String loginRequestName = "LoginRequest13mp10";
	
	private boolean prettyPrint = false;
	/**
	 * Static because the static formatOutput reads it.
	 */
	private static int prettyPrintTabSize = 2;
	
	/**
	 * Wraps standard input once so that successive prompt reads share the same buffer.
	 */
	OCIClient() {
		stdinIO = new BufferedReader(new InputStreamReader(System.in));
	}

	public String getVersion() {
		return "**** OCI Client Build Version: "+buildVersion;
	}
	
	/**
	 * Order matters: settings are gathered first, then output files are opened, then the session
	 * id is created, the connection made and the login done, then the run mode executes, and
	 * finally logout and disconnect.
	 */
	public static void main(String[] args) throws Exception {
		OCIClient client = new OCIClient();
		
		client.writeToOutput(client.getVersion());
		
		// Credentials come from system properties, not from the argument array.
		client.loginId = System.getProperty("OCI_LOGINID");
		client.password = System.getProperty("OCI_PASSWORD");

		// ARG1 and ARG2, when non-empty, are placed before the real arguments. For example, ARG1
		// "-h", ARG2 "host1" and args {"-p","2220"} give progArgs {"-h","host1","-p","2220"}.
		String arg1 = System.getProperty("ARG1");
		String arg2 = System.getProperty("ARG2");
		
		int numProgArgs = 0;
		if (arg1 != null && !arg1.equals("")) numProgArgs++;
		if (arg2 != null && !arg2.equals("")) numProgArgs++;
		
		if (args != null) numProgArgs += args.length;
		
		int progArgIndx = 0;
		String[] progArgs = new String[numProgArgs];
		if (arg1 != null && !arg1.equals("")) progArgs[progArgIndx++] = arg1;
		if (arg2 != null && !arg2.equals("")) progArgs[progArgIndx++] = arg2;
		
		int argIndx = 0;
		while (progArgIndx < numProgArgs) {
			progArgs[progArgIndx] = args[argIndx];
			progArgIndx++; argIndx++;
		}
		
		// With no login id, only usage is shown. With no password, the login id is taken as a
		// config file path. Otherwise the combined arguments are parsed as switches.
		if (client.loginId == null || client.loginId.equals("") ) {
			client.printHelp();
			System.exit(1);
		} 
		else if (client.password == null || client.password.equals("") ) {
			if (client.loginId.equalsIgnoreCase("help") || client.loginId.equals("?")) {
				client.printHelp();
				System.exit(1);
			}
			
			// In the config-file route the switches in progArgs are not parsed at all.
			if (!client.readConfigFile(client.loginId)) System.exit(1);
		}
		else if (!client.parseArgs(progArgs)) {
			client.printHelp();
			System.exit(1);
		}
		
		// Opened only after settings are known, because the file names come from the config file.
		// In the switch route resultOutputFile is always null, so messages stay on stdout.
		client.openOutput();
		client.openTimingOutput();
		
		client.writeToOutput("**** Start OCIClient initialization --> "+ OCIClientUtil.getCurrentDataTime());
		
		// A generated id joins the local IP address, this object's hash code and the current time
		// in milliseconds, separated by commas.
		if (client.sessionId == null) {
			client.sessionId = InetAddress.getLocalHost().getHostAddress() + "," +
  					  client.hashCode() + "," +
  					  System.currentTimeMillis();
		}
			
		if (client.connectToServer(args)) {
			boolean rtnVal = false;
			if (client.loginMode == UNSECURE_LOGIN) {
				rtnVal = client.SessionStart();
			}
			else if (client.loginMode == SECURE_LOGIN) {
				rtnVal = client.authenticateLogin();
			}
			
			// A failed login skips all requests, but logout can still follow, because
			// authenticateLogin sets the flag as soon as a nonce is received.
			if (rtnVal) {
				if (client.runMode == SINGLE_FILE_RUN) {
					client.makeFileServerCall(0, 0);
				}
				else if (client.runMode == MULTIPLE_FILE_RUN) {
					client.useMultipleFileInput();
				}
				else {
					client.promptForInput(); 
				}
			}

			if (client.logout) {
				client.logout = false;
				if (client.loginMode == UNSECURE_LOGIN) {
					client.SessionStop();
				}
				else if (client.loginMode == SECURE_LOGIN) {
					client.requestLogout();
				}
			}
		} 
		// These run whether or not the connection succeeded. disconnectFromServer checks its
		// connector for null, and the final message is printed after the result file is closed, so
		// it reaches stdout only.
		client.disconnectFromServer();
		client.closeOutput();
		client.writeToOutput("**** Terminating "+ client.getVersion()+ " --> "+ OCIClientUtil.getCurrentDataTime());
	}
	
	/**
	 * Returns false to make main print usage. Switches are read as flag and value pairs, matched
	 * without regard to case. For example, {"-i","req.xml","-t","10"} selects single-file mode
	 * with req.xml and a 10 second timeout. An empty array keeps every default and selects
	 * interactive mode.
	 */
	private boolean parseArgs(String[] args) {
		if (args.length == 0) {
			return true;
		}
		else if (args[0].equalsIgnoreCase("-help")
				|| args[0].equals("?")
				|| args[0].equals("-?")) {
			return false;
		}
			
		// Switch-driven runs never write the result file.
		this.resultOutputFile = null;
		if (args.length >= 1) {
			for (int indx=0; indx < args.length; indx++) {
				if (!args[indx].startsWith("-")) {
					return false;
				}
				
				// Every switch, including -f, takes a value, so a switch in last position makes
				// the whole parse fail.
				if (indx+1 >= args.length) return false;
				if (args[indx].equalsIgnoreCase("-i")) {
					this.runMode = SINGLE_FILE_RUN;
					indx++;
					inputXMLFile = args[indx];
				}
				else if (args[indx].equalsIgnoreCase("-o")) {
					indx++;
					outputXMLFile = args[indx];
				}
				else if (args[indx].equalsIgnoreCase("-h")) {
					indx++;
					initHost = args[indx];
				}
				else if (args[indx].equalsIgnoreCase("-p")) {
					indx++;
					initPort = args[indx];
				}
				else if (args[indx].equalsIgnoreCase("-s")) {
					indx++;
					sessionId = args[indx];
				}
				else if (args[indx].equalsIgnoreCase("-l")) {
					indx++;
					loginRequestName = args[indx];
				}
				else if (args[indx].equalsIgnoreCase("-t")) {
					indx++;
					try {
						timeOutSeconds = Integer.parseInt(args[indx]);
					}
					catch (NumberFormatException e) {
						return false;
					}
				}
				else if (args[indx].equalsIgnoreCase("-f")) {
					this.prettyPrint = true;
					try {
						indx++;
						prettyPrintTabSize = Integer.parseInt(args[indx]);
						// A negative tab size, a missing value or a non-numeric value all reject
						// the arguments.
						if (prettyPrintTabSize < 0) return false;
					}
					catch (Exception e) {
						return false;
					}
				}
				else if (args[indx].equalsIgnoreCase("-m")) {
					indx++;
					// The mode value may be the full word or the short form "s" or "un", in any
					// case.
					if (args[indx].equalsIgnoreCase("secure") || 
						(args[indx].length() == 1 && args[indx].equalsIgnoreCase("s"))) {
						loginMode = SECURE_LOGIN;
					}
					else if (args[indx].equalsIgnoreCase("unsecure") || 
						        (args[indx].length() == 2 && args[indx].equalsIgnoreCase("un"))) {
						loginMode = UNSECURE_LOGIN;
					}
					else {
						return false;
					}
				}
				else if (args[indx].equalsIgnoreCase("-c")) {
					indx++;
					if (args[indx].equalsIgnoreCase("BCCT")) {
						connectionMode = BCCT_CONNECTION;
					}
					else if (args[indx].equalsIgnoreCase("OCS")) {
						connectionMode = OCS_CONNECTION;
					}
					else {
						return false;
					}
				}
				else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Creates only the connector that matches connectionMode and connects it to initHost and
	 * initPort. A port that is not a number raises NumberFormatException, which the catch below
	 * reports like any other connect failure and turns into false.
	 */
	private boolean connectToServer(String[] args) {
		try {
			if (connectionMode == BCCT_CONNECTION) {
				bcctConnector = new BcctClient(BcctClient.PROTOCOL_OCI);
				bcctConnector.connect(initHost, Integer.parseInt(initPort));

				return true;
			}
			else if (connectionMode == OCS_CONNECTION) {
				ocsConnector = new OCSClient();
				ocsConnector.connect(initHost, Integer.parseInt(initPort));
				return true;
			}
			else {
				writeToOutput("Unknown connectionMode: "+connectionMode);
				return false;
			}
		}
		catch (Exception e) {
			if (connectionMode == BCCT_CONNECTION) {
				writeToOutput("Unable to connect to remote server with BCCT\n"+e.toString());
			}
			if (connectionMode == OCS_CONNECTION) {
				writeToOutput("Unable to connect to remote server with OCS\n"+e.toString());
			}
			return false;
		}
	}
	
	/**
	 * The connector is set to null only after a successful disconnect; on failure the error is
	 * written and the reference is kept.
	 */
	private void disconnectFromServer() {
		if (connectionMode == BCCT_CONNECTION) {
			if (bcctConnector != null) {
				try {
					bcctConnector.disconnect();
					bcctConnector = null;
				}
				catch (Exception e) {
					writeToOutput("Failed to disconnect from remote server with BCCT\n"+e.toString());
				}
			}
		}
		else if (connectionMode == OCS_CONNECTION) {
			if (ocsConnector != null) {
				try {
					ocsConnector.disconnect();
					ocsConnector = null;
				}
				catch (Exception e) {
					writeToOutput("Failed to disconnect from remote server with BCCT\n"+e.toString());
				}
			}
		}
	}
	
	/**
	 * Reads a list file in which each non-blank line not starting with # names an input file and
	 * an optional output file. These are kept at the same index in two parallel lists. The whole
	 * list is then sent numRuns times, with the statistics reset and reported after each run.
	 */
	private void useMultipleFileInput() {
		ArrayList inputFiles = new ArrayList();
		ArrayList outputFiles = new ArrayList();
		
		LineNumberReader lnr = null;
		try {
			lnr = new LineNumberReader(new FileReader(this.multipleInputXMLFile));
		} 
		catch (FileNotFoundException excep) {
			writeToOutput("multipleInputFile: "+this.multipleInputXMLFile+" not found");
			return;
		}
		
		String input = null;
		int indx = 0;
		int lineNum = 0;
		try{
			while ((input = lnr.readLine()) != null) {
				lineNum++;
				
				input = input.trim();
				
				if (input.length() <= 0 || input.startsWith("#")) {
					continue;
				}
				
				StringTokenizer strTok = new StringTokenizer(input);
				int numTok = strTok.countTokens() ;
				// A line with more than two tokens only produces the warning. The first token and,
				// when present, the second are still recorded.
				if (numTok < 1 || numTok > 2) {
					writeToOutput("**** multipleInputFile: "+this.multipleInputXMLFile+", Line #: "+lineNum+", Invalid format, must be: inputXMLFile [outputXMLFile]");
				}
				
				String inputFile = strTok.nextToken();
				String outputFile = null;
				if (strTok.hasMoreTokens()) {
					outputFile = strTok.nextToken();
				}
				inputFiles.add(indx,inputFile);
				outputFiles.add(indx,outputFile);
				indx++;
			}
		}
		catch (IOException e) {
			writeToOutput("IOException reading: "+this.multipleInputXMLFile+", Exception: "+e.getMessage());
			return;
		}
		finally {
			// Runs on both paths after the file was opened, so lnr is never null here.
			try { lnr.close(); } catch (IOException e) {}
		}

		while (thisRun <= numRuns) {
			if (pauseTimeBefRunStart > 0) {
				writeToOutput("********* Starting Run #: "+thisRun+" in: "+
		                      pauseTimeBefRunStart+" ms *********");
			}
			else {
				writeToOutput("********* Starting Run #: "+thisRun+" *********");
			}
			try {
				// Sleeping for 0 ms when no pause is configured returns at once. An interrupt
				// simply ends the pause early.
				Thread.sleep(pauseTimeBefRunStart);
			} catch (InterruptedException e) {}

			// Resetting here keeps login timings and earlier runs out of this run's figures.
			indx = 0;
			numReq = 0;
			cumilativeTime = 0;
			minReqTime = Integer.MAX_VALUE;
			maxReqTime = 0;
			maxReqTimeFile = "";
			maxReqTimeDate = "";
			
			while (indx < inputFiles.size()) {
				this.inputXMLFile = (String)inputFiles.get(indx);
				this.outputXMLFile = (String)outputFiles.get(indx);
				
				if (pauseTimeBtwnReq > 0) {
					writeToOutput("**** Pausing for: "+pauseTimeBtwnReq+" ms before sending request ***");
					try {
						Thread.sleep(pauseTimeBtwnReq);
					} catch (InterruptedException e) {}
				}
				
				// Request numbers restart at 1 each run. The run number makes each run write to
				// its own suffixed output file, such as ".1" or ".2".
				makeFileServerCall(thisRun, ++numReq);
				
				indx++;
			}
			
			this.writeToOutput("\nRun #: "+thisRun+" -- Statistics ========================>");
			this.writeToOutput("Total Requests: "+numReq);
			this.writeToOutput("Total Time for all requests: "+cumilativeTime+" ms");
			// Integer division, so a total of 250 ms over 3 requests reports 83 ms. The guard
			// avoids dividing by zero for an empty list.
			this.writeToOutput("Average Time per request: "+(numReq > 0 ? cumilativeTime/numReq : 0)+" ms");
			this.writeToOutput("Smallest request time: "+minReqTime+" ms");
			this.writeToOutput("Longest request time: "+maxReqTime+" ms, FileName: "+maxReqTimeFile+", Time: "+maxReqTimeDate);
			this.writeToOutput("<========================\n");
			
			thisRun++;
		}
	}
	
	/**
	 * Loops until "q", "quit" or end of input. Each valid "r[ead] inputXMLFile [outputXMLFile]"
	 * command sends that file as a single run without a run suffix.
	 */
	private void promptForInput() {
		String helpStr = "r[ead] inputXMLFile [outputXMLFile]\n"+
		                 "q[uit]";
		
		while (true) {
			String input = "";
			
			System.out.print(">>> ");
			try {
				input = stdinIO.readLine();
			}
			catch (IOException e) {
				writeToOutput("Reading input IOException: "+e.getMessage());
				return;
			}
			
			// End of standard input
			if (input == null) return;
			
			input = input.trim();
			if (input.length() <= 0) continue;
			
			if (input.equalsIgnoreCase("q")
				|| input.equalsIgnoreCase("quit")) {
				break;
			}
			
			StringTokenizer strTok = new StringTokenizer(input);
			int numTok = strTok.countTokens();
			
			String command = strTok.nextToken();
			if (!command.equalsIgnoreCase("r")
				&& !command.equalsIgnoreCase("read")) {
				this.writeToOutput(helpStr);
				continue;
			}
			
			// The token count includes the command itself, so 2 means the input file only and 3
			// means input and output files.
			if (numTok < 2 || numTok > 3) {
				this.writeToOutput(helpStr);
				continue;
			}
			
			// Cleared for every command so that a command naming no output file falls back to the
			// default name rather than reusing the previous one.
			this.outputXMLFile = null;
			int indx = 0;
			while (strTok.hasMoreTokens()) {
				String token = strTok.nextToken();
				if (indx == 0) {
					this.inputXMLFile = token;
				}
				else if (indx == 1) {
					this.outputXMLFile = token;
				}
				indx++;
			}
			
			makeFileServerCall(0, 0);
		}
	}
	
	/**
	 * Two round trips: fetch a nonce, then send the signed login.
	 */
	private boolean authenticateLogin() {
		//
		// This method authenticates a login for this user id
		// with the server.
		//
		
		String nonceValue = requestAuthentication();
		if (nonceValue == null) return false;

		logout = true;
		
		if (!requestLogin(nonceValue)) return false;
		
		return true;
	}
	
	/**
	 * Sends an AuthenticationRequest carrying only the user id. It returns the text between the
	 * first <nonce> and the following </nonce> when the response has the AuthenticationResponse
	 * type, and null otherwise. A send failure gives an empty response from makeServerCall, which
	 * lacks the marker and so ends as unsuccessful.
	 */
	private String requestAuthentication() {
		String xmlRequest = new String();
		
		xmlRequest = xml_header(sessionId) + newLine();
		xmlRequest += tab(1) + "<" + "command" + " " +
                             "xsi:type=\"AuthenticationRequest\"" + " "+
                             "xmlns=\"\"" + ">" +
                      newLine();
		xmlRequest += tab(2) + write_xml_element("userId", loginId) + newLine();
		xmlRequest += tab(1) + "<" + "/" + "command" + ">" + newLine();
		xmlRequest += xml_footer() + newLine();
		
		String xmlResponse;
		xmlResponse = makeServerCall(xmlRequest, 0, null);
		if (xmlResponse != null) {
			String startResultStr = "xsi:type=\"AuthenticationResponse\"";
			int indx1 = 0;
			int indx2 = 0;
			int cmdIdx = xmlResponse.indexOf(startResultStr);
			if (cmdIdx >= 0) {
				// Find start of nonce value.
				//
				String startNonceStr = "<nonce>";
				indx1 = xmlResponse.indexOf(startNonceStr, indx1);

				// Find location where nonce ends.
				//
				String endNonceStr = "</nonce>";
				// The end-tag search starts just past the opening tag. For example, with <nonce>
				// at index 100 it starts at 107, and the value becomes substring(107, index of
				// </nonce>).
				indx2 = xmlResponse.indexOf(endNonceStr, indx1+startNonceStr.length());

				// If no nonce found indicate error.
				//
				if (indx2 <= indx1) {
					writeToOutput("AuthenticationResponse Invalid: "+startNonceStr);
					return null;
				}

				// Retrieve nonce value.
				//
				indx1 = indx1 + startNonceStr.length();
				String nonceValue = xmlResponse.substring(indx1, indx2);

				this.writeToOutput("AuthenticationRequest command successful\n");
				return nonceValue;
			}
		}
		
		this.writeToOutput("AuthenticationRequest command unsuccessful\n");
		return null;
	}
	
	/**
	 * Builds signedPassword in two steps: first shaMessageDigest of the password, then
	 * md5MessageDigest of the nonce, a colon and that hash. It sends them under the configured
	 * login request type. Success requires the response type derived from that name, for example
	 * LoginRequest13mp10 becomes LoginResponse13mp10.
	 */
	public boolean requestLogin(String nonce) {
		String hashPassword = OCIClientUtil.shaMessageDigest(password);

		// Produce a sha based representation of the password that will be
		// combined with the nonce string.
		//
		if (hashPassword == null) {
			return false;
		}

		String passwordDigest = OCIClientUtil.md5MessageDigest(nonce+":"+hashPassword);

		// Indicate error if we failed to produce the digested password.
		//
		if (passwordDigest == null) {
			return false;
		}
		
		String xmlRequest = new String();
		
		xmlRequest = xml_header(sessionId) + newLine();
		xmlRequest += tab(1) + "<" + "command" + " " +
                             "xsi:type=\""+loginRequestName+"\"" + " "+
                             "xmlns=\"\"" + ">" + newLine();
		xmlRequest += tab(2) + write_xml_element("userId", loginId) + newLine();
		xmlRequest += tab(2) + write_xml_element("signedPassword", passwordDigest) + newLine();
		xmlRequest += tab(1) + "<" + "/" + "command" + ">" + newLine();
		xmlRequest += xml_footer() + newLine();

		String xmlResponse = null;
		
		if ((xmlResponse = makeServerCall(xmlRequest, 0, null)) != null) {
			// The request name is used as a regular expression here; "Request" contains no special
			// characters, so every occurrence is replaced literally.
			String loginResponseName = loginRequestName.replaceAll("Request", "Response");
			
			String startResultStr = "xsi:type=\""+loginResponseName+"\"";
			if (xmlResponse.indexOf(startResultStr) >= 0) {
				this.writeToOutput("LoginRequest command successful\n");
				return true;
			}
		}
		
		this.writeToOutput("LoginRequest command unsuccessful\n");
		return false;
	}
	
	/**
	 * Success is a response containing the c:SuccessResponse type.
	 */
	public boolean requestLogout() {
		String xmlRequest = new String();
		
		xmlRequest = xml_header(sessionId) + newLine();
		xmlRequest += tab(1) + "<" + "command" + " " +
                             "xsi:type=\"LogoutRequest\"" + " "+
                             "xmlns=\"\"" + ">" + newLine();
		xmlRequest += tab(2) + write_xml_element("userId", loginId) + newLine();
		xmlRequest += tab(1) + "<" + "/" + "command" + ">" + newLine();
		xmlRequest += xml_footer() + newLine();
		
		String xmlResponse = null;
		
		// When communicating with the OCS, only wait one second
		// for a response before moving on.
		//
		if (connectionMode == OCS_CONNECTION) timeOutSeconds = 1;					
		
		xmlResponse = makeServerCall(xmlRequest, 0, null); 
		if (xmlResponse != null) { 
		  String startResultStr = "xsi:type=\"c:SuccessResponse\"";
		    if (xmlResponse.indexOf(startResultStr) >= 0) { 
		       this.writeToOutput("LogoutRequest command successful\n");
			     return true;
		    } 
		  } 
		else if (connectionMode == OCS_CONNECTION) {
		  this.writeToOutput("LogoutRequest command successful (no response when OCS)\n");
		  return true;
		  }
		this.writeToOutput("LogoutRequest command unsuccessful\n");
		return false;
	}
	
	/**
	 * Sends the user id and the password as given, flagged as not hashed and not externally
	 * authenticated. logout is set only when the SessionStartResponse type comes back.
	 */
	public boolean SessionStart() {
		String xmlRequest = new String();
		
		xmlRequest = xml_header(sessionId) + newLine();
		xmlRequest += tab(1) + "<" + "command" + " " +
                             "xsi:type=\"SessionStartRequest\"" + " "+
                             "xmlns=\"\"" + ">" +
                      newLine();
		xmlRequest += tab(2) + write_xml_element("isExternalAuthenticationLogin", "false") + newLine();
		xmlRequest += tab(2) + write_xml_element("userId", loginId) + newLine();
		xmlRequest += tab(2) + write_xml_element("password", password) + newLine();
		xmlRequest += tab(2) + write_xml_element("isPasswordHashed", "false") + newLine();
		xmlRequest += tab(1) + "<" + "/" + "command" + ">" + newLine();
		xmlRequest += xml_footer() + newLine();
		
		String xmlResponse = null;
		if ((xmlResponse = makeServerCall(xmlRequest, 0, null)) != null) {
			String startResultStr = "command xsi:type=\"SessionStartResponse\""; 
			if (xmlResponse.indexOf(startResultStr) >= 0) {
				this.writeToOutput("SessionStartRequest command successful\n");
				this.logout = true;
				return true;
			}
		}
		this.writeToOutput("SessionStartRequest command unsuccessful\n");
		return false;
	}
	
	/**
	 * The stop request carries only the sessionId supplied by the header.
	 */
	public boolean SessionStop() {
		String xmlRequest = new String();
		
		xmlRequest = xml_header(sessionId) + newLine();
		xmlRequest += tab(1) + "<" + "command" + " " +
                             "xsi:type=\"SessionStopRequest\"" + " "+
                             "xmlns=\"\"" + ">" +
                      newLine();
		xmlRequest += tab(1) + "<" + "/" + "command" + ">" + newLine();
		xmlRequest += xml_footer() + newLine();
		
		String xmlResponse = null;
		if ((xmlResponse = makeServerCall(xmlRequest, 0, null)) != null) { 
			String startResultStr = "command xsi:type=\"SessionStopResponse\""; 
			if (xmlResponse.indexOf(startResultStr) >= 0) {
				this.writeToOutput("SessionStopRequest command successful\n");
				return true;
			}
		}
		this.writeToOutput("SessionStopRequest command unsuccessful\n");
		return false;
	}
	
	/**
	 * Returns null after writing the reason, and the caller then skips the file.
	 */
	private BufferedReader openInputFile() {
		BufferedReader reader = null;
		try {
			this.writeToOutput("**** Reading request(s) from file: "+this.inputXMLFile);
			reader = new BufferedReader(new FileReader(this.inputXMLFile));
		}
		catch (FileNotFoundException e) {
			this.writeToOutput("Input File: "+this.inputXMLFile+" not found, Exception: "+e.getMessage());
			return null;
		} catch (Exception e) {
			this.writeToOutput("Input File: "+this.inputXMLFile+", Exception: "+e.getMessage());
			return null;
		}
		
		return reader;
	}
	
	/**
	 * The path is the given output file or, if none, the input file name plus ".response.xml". A
	 * positive run number adds "." and that number, so input req.xml with no output file in run 2
	 * gives req.xml.response.xml.2. FileOutputStream replaces any existing file.
	 */
	private FileOutputStream openOutputFile(int runNum) {
		FileOutputStream outputStream = null;
		
		this.outputXMLFileCooked = this.outputXMLFile;
		
		if (this.outputXMLFile == null) {
			this.outputXMLFileCooked = this.inputXMLFile + ".response.xml";
		}
		
		try {
			if (runNum > 0) {
				this.outputXMLFileCooked = this.outputXMLFileCooked + "." + runNum;
			}
			this.writeToOutput("**** Writing response to file: "+this.outputXMLFileCooked);
			outputStream = new FileOutputStream(this.outputXMLFileCooked);
		}
		catch (FileNotFoundException e) {
			this.writeToOutput("Output File: "+this.outputXMLFileCooked+" not found, Exception: "+e.getMessage());
			return null;
		} catch (Exception e) {
			this.writeToOutput("Output File: "+this.outputXMLFileCooked+", Exception: "+e.getMessage());
			return null;
		}
		
		return outputStream;
	}
	
	/**
	 * Reads one character at a time and checks for the closing root tag only after each '>', then
	 * returns everything read so far, trimmed. The reader stays positioned after that tag, so the
	 * next call returns the next document. At end of file it returns the trimmed remainder, which
	 * is empty once only whitespace is left.
	 */
	private String readBelritoDocument(BufferedReader reader) {
		StringBuffer sb = new StringBuffer(5000);
		int chr;
		
		try {
			while ((chr = reader.read()) != -1) {
				sb.append((char)chr);
				if (chr == '>') {
					if (sb.indexOf("</BelritoDocument>") >= 0) {
						return sb.toString().trim();
					}
				}
			}
		}
		catch (IOException e) {
			this.writeToOutput("Input File: "+this.inputXMLFile+", IOException: "+e.getMessage());
			return null;
		} catch (Exception e) {
			this.writeToOutput("Input File: "+this.inputXMLFile+", Exception: "+e.getMessage());
			return null;
		}

		return sb.toString().trim();
	}
	
	/**
	 * Sends every document in the input file in turn, stopping at the first null or empty read.
	 * All responses are appended to one output file. In quiet timing mode no output file is
	 * opened, and both the write and the close are skipped.
	 */
	private void makeFileServerCall(int runNum, int reqNum) {
		String xmlRequest;
		
		BufferedReader reader = openInputFile();
		if (reader == null) return;
		
		FileOutputStream outputStream = null;
		if (!quietTimingMode) {
			outputStream = openOutputFile(runNum);
			if (outputStream == null) {
				try { reader.close(); } catch (IOException e) {}
				return;
			}
		}
		
		do {
			xmlRequest = readBelritoDocument(reader);
			// Substitutes the run number for "###" before sending. Non-blank text after the last
			// closing root tag is also sent, as one more request.
			if (this.parameterizeRun && xmlRequest != null) {
				xmlRequest = this.replaceParameter(xmlRequest);
			}
			
			if (xmlRequest != null && xmlRequest.length() > 0) {
				String xmlResponse = makeServerCall(xmlRequest+"\n", reqNum, this.inputXMLFile);
				try {
					if (!quietTimingMode) outputStream.write(xmlResponse.getBytes());
				}
				catch (IOException e) {
					this.writeToOutput("Output File: "+this.outputXMLFileCooked+", IOException: "+e.getMessage());
				}
			}
		} while (xmlRequest != null && xmlRequest.length() > 0);

		try {
			reader.close();
		}
		catch (IOException e) {}
		
		try {
			if (!quietTimingMode) outputStream.close();
		}
		catch (IOException e) {}
	}
	
	/**
	 * Replaces every "###" with the run number padded to four digits: run 7 gives "0007", run 42
	 * gives "0042", and run 12345 stays "12345".
	 */
	private String replaceParameter(String text) {
		String runNumStr;
		
		if (thisRun < 10) {
			runNumStr = "000"+thisRun;
		}
		else if (thisRun < 100) {
			runNumStr = "00"+thisRun;
		}
		else if (thisRun < 1000) {
			runNumStr = "0"+thisRun;
		}
		else {
			runNumStr = ""+thisRun;
		}
		
		text = text.replace("###", runNumStr);
		return text;
	}
	
	/**
	 * Removes the first DOCTYPE declaration, up to its next '>', but only when it does not start
	 * at index 0. It then replaces the content of the first sessionId element with this client's
	 * session id, after "###" substitution. If no closing sessionId tag follows, the request is
	 * left as it was.
	 */
	private String replaceSessionId(String xmlRequest) {
		int indexBegin = xmlRequest.indexOf("<!DOCTYPE");
		if (indexBegin > 0) {
			int indexEnd = xmlRequest.indexOf(">", indexBegin);
			xmlRequest = xmlRequest.substring(0, indexBegin) + xmlRequest.substring(indexEnd+1);
		}
		
		indexBegin = xmlRequest.indexOf("<sessionId");
		if (indexBegin >= 0) {
			int indexEnd = xmlRequest.indexOf(">", indexBegin+"<sessionId".length());
			String tempXmlRequest = xmlRequest.substring(0, indexEnd+1);
			// Keeps everything up to and including the '>' of the opening tag, so attributes such
			// as xmlns="" survive. The old content is dropped at the closing tag.
			tempXmlRequest = tempXmlRequest + this.replaceParameter(this.sessionId);
			
			indexEnd = xmlRequest.indexOf("</sessionId>", indexEnd+1);
			if (indexEnd >= 0) {
				tempXmlRequest = tempXmlRequest + xmlRequest.substring(indexEnd);
				xmlRequest = tempXmlRequest;
			}
		}
		
		return xmlRequest;
	}
	
	/**
	 * Every request passes through here. The session id is rewritten, the request is logged unless
	 * quietMode is on, the request is sent with the shared timeout and the elapsed wall-clock time
	 * is measured. The minimum, maximum and total statistics are updated, and the response is
	 * optionally pretty-printed before it is logged and returned. Any exception gives an empty
	 * string rather than null.
	 */
	private String makeServerCall(String xmlRequest, int reqNum, String inputFile) {
        try {
        	xmlRequest = this.replaceSessionId(xmlRequest);
        	
        	String mesg = "**** Sending request";
        	if (reqNum > 0) {
        		mesg = mesg +  " #: "+reqNum;
        	}
        	if (inputFile != null) {
        		mesg = mesg + " from file: "+inputFile;
        	}
        	mesg = mesg + " at: "+OCIClientUtil.getCurrentDataTime();
        	this.writeToOutput(mesg);
			if (!this.quietMode) {
				// Plain passwords are not written to the log.
				String loggedRequest = xmlRequest.replaceAll("<password>[^<]*</password>", "<password>*****</password>");
				this.writeToOutput("==========>\n"+loggedRequest+"<==========================\n");
			}
			
			long reqStartTime = System.currentTimeMillis();
			String xmlResponse = "";
			if (connectionMode == BCCT_CONNECTION) {
				xmlResponse = bcctConnector.sendMessage(xmlRequest, timeOutSeconds);
			}
			else if (connectionMode == OCS_CONNECTION) {
				xmlResponse = ocsConnector.sendMessage(xmlRequest, timeOutSeconds);
			}
			else {
				this.writeToOutput("Unknown connectionMode: "+connectionMode);
			}
			long reqEndTime = System.currentTimeMillis();
			long timeTaken = reqEndTime - reqStartTime;
			
			// Only file-driven requests write to the timing file, one elapsed value in
			// milliseconds per line. Login and logout are excluded there but still counted in the
			// statistics fields.
			if (inputFile != null) {
				this.writeToTimingOutput(String.valueOf(timeTaken));
			}
			
			if (timeTaken < minReqTime) minReqTime = timeTaken;
			
			if (timeTaken > maxReqTime) {
				maxReqTime = timeTaken;
				maxReqTimeFile = inputFile;
				maxReqTimeDate = OCIClientUtil.getCurrentDataTime();
			}
			
			this.writeToOutput("\n**** Received response (Request process time: "+timeTaken+" ms)");
			
			cumilativeTime = cumilativeTime + timeTaken;
			
			// Formatting happens before return, so the output files also receive the indented
			// text.
			if (this.prettyPrint) {
				xmlResponse = formatOutput(xmlResponse);
			}
			
			if (!this.quietMode && xmlResponse != null) {
				this.writeToOutput(" ==========>\n"+xmlResponse+"<==========================\n");
			}
			return xmlResponse;
        }
        catch (Exception e) {
            this.writeToOutput("Failed to send message to server, Exception: "+e.getMessage());
            return "";
        }
    }
	
	/**
	 * Starts each built request with the XML declaration, the BelritoDocument root carrying the
	 * OCI protocol attribute, and the sessionId element. xml_footer closes the root.
	 */
	private String xml_header(String sessionId) {
		String rv = new String();

		rv += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + newLine();
		rv += "<" + "BelritoDocument" + " protocol = \"OCI\"" + " xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" + ">" + newLine();
		rv += tab(1) + "<" + "sessionId xmlns=\"\"" + ">" + sessionId + "<" + "/" + "sessionId" + ">" + newLine();
		return rv;
	}

	private String xml_footer() {
		String rv = new String();

		rv += "<" + "/" + "BelritoDocument" + ">" + newLine();
		return rv;
	}

	private String write_xml_start_tag(String tagName) {
		String rv = new String();

		rv += "<" + tagName + ">";
		return rv;
	}

	private String write_xml_end_tag(String tagName) {
		String rv = new String();

		rv += "<" + "/" + tagName + ">";
		return rv;
	}

	/**
	 * Joins the start tag, the value and the end tag with the value inserted as given.
	 */
	private String write_xml_element(String elementTag, String value) {
		String element = new String();

		element += write_xml_start_tag(elementTag) + value + write_xml_end_tag(elementTag);

		return element;
	}

	/**
	 * Re-indents a response by scanning tags. Each start tag goes on a new line at the current
	 * depth and is pushed. An end tag directly after text stays inline; one directly after another
	 * tag goes on a new line at the reduced depth. Text before a start tag is dropped. With a tab
	 * size of 2, "<a><b>x</b></a>" becomes "\n<a>\n  <b>x</b>\n</a>\n".
	 */
	public static String formatOutput(String str) {
		Stack elemStack = new Stack();
		String retStr = new String();

		int fromIndx = 0;
		int numTab = 0;
		while (fromIndx < str.length()) {
			int startElemStartIndx = 0;
			int endElemStartIndx = 0;
			int endIndx = 0;
			// indexOf returns the position of '<', and the increment moves to the first character
			// of the tag name, or to the '/' of an end tag.
			if ((startElemStartIndx=str.indexOf("<", fromIndx)) >= 0) {
				startElemStartIndx++;
				if (str.charAt(startElemStartIndx) == '/') {
					int endElemEndIndx = str.indexOf(">", startElemStartIndx);
					String endElem = str.substring(startElemStartIndx+1, endElemEndIndx);
					boolean forceTab = false;
					
					// Text between the previous tag and this end tag is kept, for example the x in
					// <b>x</b>. With no text in between, a new line is started and the indent is
					// forced.
					if (fromIndx < startElemStartIndx-1) {
						retStr += str.substring(fromIndx, startElemStartIndx-1);
					}
					else {
						retStr += newLine();
						forceTab = true;
					}
					
					// The stack holds the full text of each start tag, attributes included, so
					// the end tag is matched against its name, up to the first space. When it does
					// not match, nothing is popped, the indent level still drops by one, and the
					// indent is written even after inline text.
					if (((String) elemStack.peek()).split(" ")[0].equals(endElem)) {
						elemStack.pop();
						numTab--;
						if (forceTab) {
							retStr += tab(numTab, prettyPrintTabSize);
						}
						retStr += "</"+endElem + ">";
					}
					else {
						retStr += tab(--numTab, prettyPrintTabSize);
						retStr += "</"+endElem + ">";						
					}
					fromIndx = endElemEndIndx + 1;
				}
				else {
					int startElemEndIndx = str.indexOf(">", startElemStartIndx);
					String startElem = str.substring(startElemStartIndx, startElemEndIndx);
					retStr += newLine()+tab(numTab, prettyPrintTabSize)+"<"+startElem + ">";
					numTab++;
					fromIndx = startElemEndIndx + 1;
					elemStack.push(startElem);
				}
			}
			else {
				// No more elements after the last one
				break;
			}
		}
		
		retStr += newLine();
		return(retStr);
	}
	
	private static String newLine() {
		return "\n";
	}
	
	/**
	 * Four spaces per level, used only when building requests.
	 */
	private static String tab(int num) {
		String rv = "";
		while (num-- > 0) {
			rv += "    ";
		}
		return rv;
	}

	/**
	 * tabSize spaces per level. Zero levels or a tab size of zero gives an empty string.
	 */
	private static String tab(int numTabs, int tabSize) {
		String rv = "";
		while (numTabs-- > 0) {
			int i=0;
			while (i < tabSize) {
				rv += " ";
				i++;
			}
		}
		return rv;
	}

	/**
	 * Reads key=value lines, skipping blank lines and lines starting with #. Keys are matched
	 * without regard to case. The key is the text before the first '=' and the value the trimmed
	 * text after it, so "timeout = 10" gives key "timeout" and value "10". A line without a key,
	 * an unknown key or an invalid boolean stops reading with false. The run-mode checks follow
	 * only when reading succeeded.
	 */
	private boolean readConfigFile(String configFile) {
		String configLine;
		int lineNum = 0;
		
		boolean retVal = true;
		
		String key = null;

		int singleFileRunLine = 0;
		int multipleFileRunLine = 0;
		int pauseTimeRunLine = 0;
		int pauseTimeReqLine = 0;
		int numRunsLine = 0;
		int prettyPrintTabSizeLine = 0;
		
		// Set before reading, so config-driven runs log to this file unless resultOutputFile
		// overrides it.
		this.resultOutputFile = "OCIClient.result";
		LineNumberReader lnr = null;
		
		try {
			lnr = new LineNumberReader(new FileReader(configFile));
		} 
		catch (FileNotFoundException excep) {
			this.writeToOutput("Config File: "+configFile+" not found");
			return false;
		}
		
		this.writeToOutput("**** Reading config file: "+configFile);
		
		try{
			while ((configLine = lnr.readLine()) != null) {
				configLine = configLine.trim();
				lineNum++;
				
				if (configLine.startsWith("#") || configLine.length() <= 0) {
					continue;
				}
				
				String value = null;
				key = null;
				
				int equalIndx = configLine.indexOf("=", 0);
				
				if (equalIndx > 0) {
					key = configLine.substring(0, equalIndx);
					key = key.trim();
				}
				
				// When there is no '=', the index goes from -1 to 0, so the value becomes the
				// whole line, but the key is still null and the check below fails.
				equalIndx++;
				if (equalIndx < configLine.length()) {
					value = configLine.substring(equalIndx);
					value = value.trim();
				}
				
				if (key == null || key.length() == 0) {
					retVal = false;
					break;
				}
				
				// An empty value leaves that setting at its current value.
				if (value == null || value.length() == 0) {
					continue;
				}
				
				if (key.equalsIgnoreCase("userId")) {
					loginId = value;
				}
				else if (key.equalsIgnoreCase("password")) {
					password = value;
				}
				else if (key.equalsIgnoreCase("hostname")) {
					initHost = value;
				}
				else if (key.equalsIgnoreCase("port")) {
					initPort = value;
				}
				else if (key.equalsIgnoreCase("sessionId")) {
					sessionId = value;
				}
				else if (key.equalsIgnoreCase("loginRequestName")) {
					loginRequestName = value;
				}
				else if (key.equalsIgnoreCase("timeout")) {
					// A bad number throws to the catch after the loop, which stops all further
					// reading and names the current key.
					timeOutSeconds = Integer.parseInt(value);
				}
				else if (key.equalsIgnoreCase("loginMode")) {
					if (value.equalsIgnoreCase("secure")) {
						loginMode = SECURE_LOGIN;
					}
					else if (value.equalsIgnoreCase("unsecure")) {
						loginMode = UNSECURE_LOGIN;
					}
					else {
						this.writeToOutput("OCIClient Config File: "+configFile+
								           ", Line #: "+lineNum+
								           ", loginMode must be one of: secure, unsecure");
						// Unlike the boolean keys below, an invalid loginMode, connectionMode or
						// runMode marks failure but reading continues.
						retVal = false;
					}
				}
				else if (key.equalsIgnoreCase("connectionMode")) {
					if (value.equalsIgnoreCase("BCCT")) {
						connectionMode = BCCT_CONNECTION;
					}
					else if (value.equalsIgnoreCase("OCS")) {
						connectionMode = OCS_CONNECTION;
					}
					else {
						this.writeToOutput("OCIClient Config File: "+configFile+
								           ", Line #: "+lineNum+
								           ", connectionMode must be one of: BCCT, OCS");
						retVal = false;
					}
				}
				else if (key.equalsIgnoreCase("runMode")) {
					if (value.equalsIgnoreCase("Single")) {
						runMode = SINGLE_FILE_RUN;
					}
					else if (value.equalsIgnoreCase("Multiple")) {
						runMode = MULTIPLE_FILE_RUN;
					}
					else {
						this.writeToOutput("OCIClient Config File: "+configFile+
								           ", Line #: "+lineNum+
								           ", runMode must be one of: Single, Multiple");
						retVal = false;
					}
				}
				else if (key.equalsIgnoreCase("singleInputFile")) {
					inputXMLFile = value;
					singleFileRunLine = lineNum;
				}
				else if (key.equalsIgnoreCase("singleOutputFile")) {
					outputXMLFile = value;
				}
				else if (key.equalsIgnoreCase("multipleInputFile")) {
					multipleInputXMLFile = value;					
					multipleFileRunLine = lineNum;
				}
				else if (key.equalsIgnoreCase("pauseTimeBeforeRunStart")) {
					pauseTimeBefRunStart = Long.parseLong(value);
					pauseTimeRunLine = lineNum;
				}
				else if (key.equalsIgnoreCase("pauseTimeBetweenRequests")) {
					pauseTimeBtwnReq = Long.parseLong(value);
					pauseTimeReqLine = lineNum;
				}
				else if (key.equalsIgnoreCase("numberOfRuns")) {
					numRuns = Integer.parseInt(value);
					numRunsLine = lineNum;
				}
				else if (key.equalsIgnoreCase("quietMode")) {
					if (value.equalsIgnoreCase("true")) {
						quietMode = true;
					}
					else if (value.equalsIgnoreCase("false")) {
						quietMode = false;
					}
					else {
						this.writeToOutput("Config File: "+configFile+", Line #: "+lineNum+
								           ", quietMode must be one of: true, false");
						retVal = false;
						break;
					}
				}
				else if (key.equalsIgnoreCase("quietTimingMode")) {
					if (value.equalsIgnoreCase("true")) {
						quietTimingMode = true;
					}
					else if (value.equalsIgnoreCase("false")) {
						quietTimingMode = false;
					}
					else {
						this.writeToOutput("Config File: "+configFile+", Line #: "+lineNum+
								           ", quietTimingMode must be one of: true, false");
						retVal = false;
						break;
					}
				}		
				else if (key.equalsIgnoreCase("parameterizeRun")) {
					if (value.equalsIgnoreCase("true")) {
						parameterizeRun = true;
					}
					else if (value.equalsIgnoreCase("false")) {
						parameterizeRun = false;
					}
					else {
						this.writeToOutput("Config File: "+configFile+", Line #: "+lineNum+
								           ", parameterizeRun must be one of: true, false");
						retVal = false;
						break;
					}
				} 
				else if (key.equalsIgnoreCase("prettyPrint")) {
					if (value.equalsIgnoreCase("true")) {
						prettyPrint = true;
					}
					else if (value.equalsIgnoreCase("false")) {
						prettyPrint = false;
					}
					else {
						this.writeToOutput("Config File: "+configFile+", Line #: "+lineNum+
								           ", prettyPrint must be one of: true, false");
						retVal = false;
						break;
					}
				}
				else if (key.equalsIgnoreCase("prettyPrintTabSize")) {
					prettyPrintTabSize = Integer.parseInt(value);
					prettyPrintTabSizeLine = lineNum;
				}
				else if (key.equalsIgnoreCase("resultOutputFile")) {
					resultOutputFile = value;
				}
				else if (key.equalsIgnoreCase("timingOutputFile")) {
					timingOutputFile = value;
				}
				else {
					this.writeToOutput("Config File: "+configFile+", Line #: "+lineNum+", Unknown key: "+key);
					retVal = false;
					break;
				}
			}
		}
		catch (IOException e) {
			this.writeToOutput("IOException reading: "+configFile+", Exception: "+e.getMessage());
			retVal = false;
		}
		catch (NumberFormatException e) {
			this.writeToOutput("Config File: "+configFile+", Line #: "+lineNum+", "+key+" must be a number");
			retVal = false;
		}
		// The reader is closed on every path that reaches here, because the open failure returned
		// earlier.
		try { lnr.close(); } catch (IOException e) {}
		
		if (retVal) {
			if (runMode == SINGLE_FILE_RUN) {
				if (this.inputXMLFile == null) {
					// The recorded line number is 0 when the key was never given.
					this.writeToOutput("Config File: "+configFile+", Line #: "+singleFileRunLine+
							           "singleInputFile needs to be specified for runMode: Single");
					retVal = false;
				}
			}
			else if (runMode == MULTIPLE_FILE_RUN) {
				if (this.multipleInputXMLFile == null) {
					this.writeToOutput("Config File: "+configFile+", Line #: "+multipleFileRunLine+
							           " multipleInputFile needs to be specified for runMode: Multiple");
					retVal = false;
				}
				else if (this.numRuns <= 0) {
					this.writeToOutput("Config File: "+configFile+", Line #: "+numRunsLine+
							           " numberOfRuns must be >= 1");
					retVal = false;
				}
				else if (this.prettyPrintTabSize < 0) {
					this.writeToOutput("Config File: "+configFile+", Line #: "+prettyPrintTabSizeLine+
							           " prettyPrintTabSize must be >= 0");
					retVal = false;
				}
				else if (this.pauseTimeBefRunStart < 0) {
					this.writeToOutput("Config File: "+configFile+", Line #: "+pauseTimeRunLine+
							           " pauseTimeBeforeRunStart must be >= 0");
					retVal = false;
				}
				else if (this.pauseTimeBtwnReq < 0) {
					this.writeToOutput("Config File: "+configFile+", Line #: "+pauseTimeReqLine+
							           " pauseTimeBetweenRequests must be >= 0");
					retVal = false;
				}

			}
		}
		
		return retVal;
	}
	
	/**
	 * On failure only a warning is printed; outputFd stays null and writeToOutput uses stdout
	 * alone. An existing file is replaced.
	 */
	private void openOutput() {
		if (this.resultOutputFile != null) {
			try {
				this.outputFd = new FileOutputStream(this.resultOutputFile);
			}
			catch (FileNotFoundException e) {
				System.out.println("FileNotFoundException opening file: " + this.resultOutputFile +
						           ", exception: "+ e.getMessage() + " -- WARNING: MESSAGES WILL BE WRITTEN ONLY TO STDOUT");
			}
		}
	}
	
	private void openTimingOutput() {
		if (this.timingOutputFile != null) {
			try {
				this.timingOutputFd = new FileOutputStream(this.timingOutputFile);
			}
			catch (FileNotFoundException e) {
				System.out.println("FileNotFoundException opening file: " + this.timingOutputFile +
						           ", exception: "+ e.getMessage() );
			}
		}
	}
	
	/**
	 * Messages written before openOutput, such as the version banner and config errors, reach
	 * stdout only. In quiet timing mode stdout is silent, but the result file still gets every
	 * message when it is open.
	 */
	private void writeToOutput(String mesg) {
		if (!quietTimingMode) System.out.println(mesg);
		try {
			if (this.outputFd != null) {
				mesg += "\n";
				this.outputFd.write(mesg.getBytes());
			}
		}
		catch (IOException e) {
			System.out.println("IOException writing to file: " + this.resultOutputFile +
					           ", exception: "+ e.getMessage() + " -- WARNING: JUST WRITING TO STDOUT");
		}
	}
	
	/**
	 * Writes only to the timing file and never to stdout.
	 */
	private void writeToTimingOutput(String mesg) {
		try {
			if (this.timingOutputFd != null) {
				mesg += "\n";
				this.timingOutputFd.write(mesg.getBytes());
			}
		}
		catch (IOException e) {
			System.out.println("IOException writing to file: " + this.timingOutputFile +
					           ", exception: "+ e.getMessage());
		}
	}
	
	/**
	 * Clearing the field makes any later writeToOutput call go to stdout only.
	 */
	private void closeOutput() {
		try {
			if (this.outputFd != null) {
				this.outputFd.close();
				this.outputFd = null;
			}
		} 
		catch (IOException e) {}
	}
	
	/**
	 * Printed through writeToOutput, so in quiet timing mode it is written only when a result file
	 * is open.
	 */
	private void printHelp() {
		this.writeToOutput("**** Usage:");
		this.writeToOutput("startOCIClient configFile");
		this.writeToOutput("startOCIClient loginId password [-i inputXMLFile] [-o outputXMLFile] [-h host] [-p port] [-m {un}secure/{s}ecure] [-c BCCT/OCS] [-t timeOut] [-s sessionID] [-l loginRequestName] [-f tabSize]");
		this.writeToOutput("               loginId           LoginId of the user (mandatory)");
		this.writeToOutput("               password          Password of the user (mandatory)");
		this.writeToOutput("               -i inputXMLFile   File containing the XML Request");
		this.writeToOutput("               -o outputXMLFile  File to write the XML Response. File is over-written.");
		this.writeToOutput("                                 If not provided will default to: inputXMLFile.response.xml)");
		this.writeToOutput("               -h host           HostName to connect to.  Default is localhost");
		this.writeToOutput("               -p port           Port to connect to.  Default is 31000");
		this.writeToOutput("               -m mode           Unsecure/Secure mode for login");
		this.writeToOutput("               -c connection     BCCT or OCS");
		this.writeToOutput("               -t timeOut        Timeout in seconds to pause for a response from the server.");
		this.writeToOutput("                                 (Default is 30 seconds, if set to -1 will never timeout)");
		this.writeToOutput("               -s sessionID      session ID");
		this.writeToOutput("               -l loginRequest   name of the login request, i.e. LoginRequest or LoginRequest13mp10");
		this.writeToOutput("               -f tab size       formats the response XML to make it pretty (off by default)");
	}
}
