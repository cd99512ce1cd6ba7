/*
 * Command-line client that sends XML provisioning requests to a SOAP web service through Apache
 * Axis, after a nonce-based login handshake. main takes settings from either a key=value config
 * file or command-line arguments, then opens the optional result log and configures the Axis call.
 * It authenticates and then runs one of three modes: a single request file, a replayed list of
 * request files, or an interactive prompt. It sends a logout before exiting. All settings, the
 * Axis Call and the per-run timing statistics live in instance fields shared by the methods.
 * makeServerCall is the single point that sends a request and updates those statistics.
 * writeToOutput echoes every message to stdout and, once openOutput has run, to the result file.
 */
package com.belrito.clients.oss;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import com.belrito.clients.oci.OCIClientUtil;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.omg.CORBA.ORB;

// @formatter:off
/*
 * Usage:
 * 1) startossclient configFile
 *
 * 2) startossclient loginId password [-i inputXMLFile] [-o outputXMLFile] [-h host] [-p port]
 *
 */
// @formatter:on

public class OSSClient
{
	/**
	 * Axis service that creates the Call; session maintenance is switched on for it in
	 * connectToServer.
	 */
	private Service service = new Service();
	/**
	 * Remains null until connectToServer runs, so every request path needs connectToServer to have
	 * succeeded first.
	 */
	private Call    call = null;
	/**
	 * Run-mode codes kept in runMode. UNKNOWN_RUN, the default, makes Login fall through to the
	 * interactive prompt.
	 */
	private static int UNKNOWN_RUN        = 0;
    private static int SINGLE_FILE_RUN    = 1;
    private static int MULTIPLE_FILE_RUN  = 2;

    private ORB orb = null;

    private org.omg.CORBA.Object nameService = null;

    // Standard input for prompting the user for CLI
    private BufferedReader stdinIO = null;

    // Host given by -h or the hostname config key
	private String orbInitHost = "localhost";

    // Port given by -p or the port config key
	private String orbInitPort = "80";
	
	// encoding declared in the XML header
	private String encoding = "ISO-8859-1";
	
	// protocol version declared in the XML header
	private String dtdVersion = "13.0";

    // User ID used for authentication
    private String loginId = null;

    // User password used for authentication
    private String password = null;

    /**
     * Set once a nonce has been obtained, so Login sends a logout even when the login step itself
     * then fails; Login clears it before sending.
     */
    private boolean logout = false;

    // 0 - unknown, 1 - single file run, 2 multiple file run
    private int runMode = UNKNOWN_RUN;

    /**
     * Request file for the next makeFileServerCall. The multiple-file loop and the interactive
     * prompt overwrite it before each call.
     */
    private String inputXMLFile = null;

    // One-to-One mapping between inputXMLFile filenames and outputXMLFile filenames
    private String outputXMLFile = null;

    // - list containing names of inputXMLFiles to send to server, a unique output file name will be created
    //   for each inputXMLFile
    // - the configFile will contain all parameters related to running in the multipleFile mode
    private String multipleInputXMLFile = null;

    // pause before starting each loop of the runs on the multipleFile
    private long pauseTimeBefRunStart = 0;

    // pause before sending each request in the multipleFile
    private long pauseTimeBtwnReq = 0;

    // # of loops iterating thru the multipleInputFile, 1 = single run
    private int numRuns = 1;

    /**
     * When true, makeServerCall logs only the send and receive banners, not the full request and
     * response XML.
     */
    private boolean quietMode = false;

    /**
     * Timing statistics fed by makeServerCall on every request, login calls included.
     * useMultipleFileInput resets them at the start of each run and prints them at its end.
     */
    private int numReq = 0;
    private long cumilativeTime = 0;
    private long minReqTime = Integer.MAX_VALUE;
    private long maxReqTime = 0;
    private String maxReqTimeDate = "";
    private String maxReqTimeFile = "";

    // - reduntant messages can be written to file while interacting with the user at console
    // - helpful if many run(s) times are done thru multipleFileRuns
    private String resultOutputFile = null;
    /**
     * Result-file stream opened by openOutput; while it is null, writeToOutput writes to stdout
     * only.
     */
    private FileOutputStream outputFd = null;

	/**
	 * Sent as the clientData element of the clientInfo block in every login-phase request.
	 */
	private static String clientData = "This is the OSS Client";

	//
	// Main program, instantiates an OSSClient object.
	//
	public static OSSClient ossClient;
	/**
	 * Exactly one argument means a config file, or a help request if it is "help" or "?". Two or
	 * more arguments are parsed as loginId, password and option pairs. No arguments prints help
	 * and exits with status 1. After that the order is fixed: open the log, connect, log in and
	 * run, disconnect, close the log.
	 */
	public static void main(final String[] args) throws Exception
	{
		ossClient = new OSSClient();
		// Printed before openOutput has run, so this banner reaches stdout only and never the
		// result file.
		ossClient.writeToOutput("**** OSSClient version: "+ ossClient.dtdVersion);

        // check if there is config file specified
        if (args.length == 1)
        {
            // This help check has to come first, because otherwise "help" would be treated as a
            // config file name.
            if (args[0].equalsIgnoreCase("help") || args[0].equals("?")) {
                ossClient.printHelp();
                System.exit(1);
            }
        	if (!ossClient.readConfigFile(args[0])) {
        		System.exit(1);
        	}
        } else if (args.length > 1) {
            // check if there are Cmd Line args
    		if (!ossClient.parseArgs(args)) {
    		    System.out.println("startossclient loginId password [-i inputXMLFile] [-o outputXMLFile] [-h host] [-p port]");
    		    System.exit(1);
    		}
        } else {
            // no args to parse
	        ossClient.printHelp();
	        System.exit(1);
        }

        // Opened only after parsing, because resultOutputFile is set to "ossclient.result" by
        // readConfigFile or cleared by parseArgs.
        ossClient.openOutput();
		ossClient.writeToOutput("**** Start ossclient initialization --> "+ 
				OCIClientUtil.getCurrentDataTime());
        // connectToServer either returns true or exits the process, so Login runs whenever control
        // gets past this call.
        if (ossClient.connectToServer(args))
        {
            Login();
        }
        ossClient.disconnectFromServer();
        ossClient.closeOutput();
		// Written after closeOutput has nulled the stream, so this closing banner also goes to
		// stdout only.
		ossClient.writeToOutput("**** Terminating OSSClient version: "+ ossClient.dtdVersion +" --> "+
				OCIClientUtil.getCurrentDataTime());
	}

	/**
	 * Authenticates, then dispatches on runMode. It ends with a logout whenever a nonce was
	 * obtained, even if the login or the run did not succeed.
	 */
	public static void Login()
    {
        // authenticate login
        if (ossClient.authenticateLogin())
        {
            // make test calls to the server
            if (ossClient.runMode == SINGLE_FILE_RUN)
            {
                // Run and request numbers of 0 leave the output file name without a run suffix and
                // the send log without a request number.
                ossClient.makeFileServerCall(0,0);
            }
            else if (ossClient.runMode == MULTIPLE_FILE_RUN)
            {
                // Multiple-file mode is reachable only through the config file, because parseArgs
                // never sets MULTIPLE_FILE_RUN.
                ossClient.useMultipleFileInput();
            }
            else
            {
                // Without -i, or without a runMode key in the config file, requests are entered
                // interactively.
                ossClient.promptForInput();
            }
        }
        // The flag is cleared before requestLogout so that a second logout is not sent for the
        // same session.
        if (ossClient.logout)
        {
            ossClient.logout = false;
            // send logout message
            ossClient.requestLogout();
        }
    }

    /**
     * Fills the settings from "loginId password" plus optional "-flag value" pairs, with flags
     * matched case-insensitively. It returns false on any non-flag token, a flag without a value
     * or an unknown flag. For example, "bob pw -i req.xml -h srv" gives single-file mode with host
     * srv and the default port 80.
     */
    private boolean parseArgs(String[] args)
    {
        if ((args.length < 2) || args[0].equalsIgnoreCase("-help") || args[0].equals("?") || args[0].equals("-?"))
        {
            return false;
        }
        loginId = args[0];
        password = args[1];
        // On the command line there is no result file by default, so output goes to stdout alone.
        resultOutputFile = null;

        if (args.length >= 3)
        {
            for (int indx=2; indx < args.length; indx++)
            {
                if (!args[indx].startsWith("-"))
                {
                    return false;
                }
                // A flag in the last position has no value to consume, so the arguments are
                // rejected rather than read past the end of the array.
                if ((indx+1) >= args.length)
                {
                    return false;
                }
                if (args[indx].equalsIgnoreCase("-i"))
                {
                    // Giving -i is what selects single-file mode; -o alone leaves the interactive
                    // prompt in charge.
                    runMode = SINGLE_FILE_RUN;
                    inputXMLFile = args[++indx];
                }
                else if (args[indx].equalsIgnoreCase("-o"))
                {
                    outputXMLFile = args[++indx];
                }
                else if (args[indx].equalsIgnoreCase("-h"))
                {
                    orbInitHost = args[++indx];
                }
                else if (args[indx].equalsIgnoreCase("-p"))
                {
                    orbInitPort = args[++indx];
                }
                else return false;
            }
        }
        return true;
    }

	/**
	 * Builds a fresh Axis Call aimed at the configured host and port. It is called again by
	 * promptForInput to reconnect, and each call replaces the previous Call. Any failure logs the
	 * message and exits with status 0, so a false result is never actually returned.
	 */
	private boolean connectToServer(final String [] args)
	{
		try
		{
			// Session maintenance on both the service and the call lets the session set up by
			// login carry over to later requests on the same Call.
			this.service.setMaintainSession(true);
			this.call = (Call) this.service.createCall();
			this.call.setMaintainSession(true);
			// Axis takes this timeout in milliseconds, so each invoke waits at most 35 seconds.
			this.call.setTimeout(35000);

	        // test end point
			String endpoint = "http://" + orbInitHost + ":" + orbInitPort + "/webservice/services/ProvisioningService";
			
	        this.writeToOutput("**** Target -> " + endpoint);
	        this.call.setTargetEndpointAddress(new URL(endpoint));
	
	        return true;
		}
		catch (final Exception e) {
			writeToOutput(e.getMessage());
			System.exit(0);
		}

		return false;
	}

	private void disconnectFromServer()
	{
	}

    /**
     * Reads a list file where each non-blank line that does not start with "#" reads "inputXMLFile
     * [outputXMLFile]". It builds parallel input and output lists once, then replays the whole
     * list numRuns times. Each run pauses, resets the statistics, sends every file in order and
     * prints totals. If the list file is missing or cannot be read, nothing is sent.
     */
    private void useMultipleFileInput()
    {
        ArrayList inputFiles = new ArrayList();
        ArrayList outputFiles = new ArrayList();
        LineNumberReader lnr = null;

        try
        {
            lnr = new LineNumberReader(new FileReader(multipleInputXMLFile));
        }
        catch (FileNotFoundException excep)
        {
            writeToOutput("multipleInputFile: " + multipleInputXMLFile + " not found");
            return;
        }

        String input = null;
        int indx = 0;
        int lineNum = 0;

        try
        {
            while((input = lnr.readLine()) != null)
            {
                lineNum++;
                input = input.trim();
                // Lines are trimmed first, so an indented "#" line still counts as a comment.
                if ((input.length() > 0) && !input.startsWith("#"))
                {
                    StringTokenizer strTok = new StringTokenizer(input);
                    int numTok = strTok.countTokens();
                    // Three or more tokens only produce this message. The line is still queued
                    // with its first two tokens, and any further tokens are ignored.
                    if ((numTok < 1) || (numTok > 2))
                    {
                        writeToOutput("**** multipleInputFile: " + multipleInputXMLFile + ", Line #: " + lineNum + ", Invalid format, must be: inputXMLFile [outputXMLFile]");
                    }
                    String inputFile = strTok.nextToken();
                    String outputFile = null;
                    if (strTok.hasMoreTokens())
                    {
                        outputFile = strTok.nextToken();
                    }
                    // A null output entry means makeFileServerCall later derives the name from the
                    // input file.
                    inputFiles.add(indx, inputFile);
                    outputFiles.add(indx, outputFile);
                    indx++;
                }
            }
        }
        catch (IOException e)
        {
            writeToOutput("IOException reading: " + multipleInputXMLFile + ", Exception: " + e.getMessage());
            return;
        }
        finally
        {
            try { lnr.close(); } catch (IOException e) {}
        }

        // runs are numbered from 1, which makes makeFileServerCall add a ".run" suffix to each
        // output name. For example, run 2 of "a.xml" with no output name writes
        // "a.xml.response.xml.2".
        for (int thisRun = 1; thisRun <= numRuns; thisRun ++)
        {
            if (pauseTimeBefRunStart > 0)
            {
                writeToOutput("********* Starting Run #: " + thisRun + " in: " + pauseTimeBefRunStart + " ms *********");
            }
            else
            {
                writeToOutput("********* Starting Run #: " + thisRun + " *********");
            }
            // Sleeps even when the pause is 0; a zero sleep returns at once, and an interrupt only
            // cuts the pause short.
            try { Thread.sleep(pauseTimeBefRunStart); } catch (InterruptedException e) {}

            // The statistics are reset per run, so the figures printed below exclude the login
            // requests and earlier runs.
            indx = 0;
            numReq = 0;
            cumilativeTime = 0;
            minReqTime=Integer.MAX_VALUE;
            maxReqTime=0;
            maxReqTimeFile = "";
            maxReqTimeDate = "";
            while (indx < inputFiles.size())
            {
                inputXMLFile = (String) inputFiles.get(indx);
                outputXMLFile = (String) outputFiles.get(indx);
                if (pauseTimeBtwnReq > 0)
                {
                    writeToOutput("**** Pausing for: " + pauseTimeBtwnReq + " ms before sending request ***");
                    try { Thread.sleep(pauseTimeBtwnReq); } catch (InterruptedException e) {}
                }
                // numReq counts from 1 within each run and is used both in the send log and as the
                // divisor for the average.
                makeFileServerCall(thisRun, ++numReq);
                indx++;
            }
            writeToOutput("\nRun #: " + thisRun + " -- Statistics ========================>");
            writeToOutput("Total Requests: " + numReq);
            writeToOutput("Total Time for all requests: " + cumilativeTime + " ms");
            // The average uses integer division, and a run with no requests reports 0 instead of
            // dividing by zero. For example, 3 requests totalling 1000 ms report 333 ms.
            writeToOutput("Average Time per request: " + (numReq > 0 ? cumilativeTime/numReq : 0) + " ms");
            writeToOutput("Smallest request time: " + minReqTime + " ms");
            writeToOutput("Longest request time: " + maxReqTime + " ms, FileName: " + maxReqTimeFile + ", Time: " + maxReqTimeDate);
            writeToOutput("<========================\n");
        }
    }

    /**
     * Interactive loop reading stdin. "q" or "quit", end of input, or a read error leave the loop.
     * "r" or "read" with one or two file names sends that file, and anything else prints the usage
     * text.
     */
    private void promptForInput()
    {
        String helpStr = "r[ead] inputXMLFile [outputXMLFile]\nq[uit]";

        while (true)
        {
            String input = "";
            System.out.print(">>> ");
            try
            {
                input = stdinIO.readLine();
            }
            catch (IOException e)
            {
                writeToOutput("Reading input IOException: " + e.getMessage());
                return;
            }
            // end of standard input
            if (input == null) return;
            input = input.trim();
            // Blank lines just prompt again, so countTokens below is always at least 1 and
            // nextToken cannot fail.
            if (input.length() <= 0) continue;
            if (input.equalsIgnoreCase("q") || input.equalsIgnoreCase("quit")) return;
            StringTokenizer strTok = new StringTokenizer(input);
            int numTok = strTok.countTokens();
            String command = strTok.nextToken();
            if (command.equalsIgnoreCase("r") || command.equalsIgnoreCase("read"))
            {
                // numTok includes the command word, so 2 or 3 tokens mean an input file plus an
                // optional output file.
                if ((numTok < 2) || (numTok > 3))
                {
                    writeToOutput(helpStr);
                    continue;
                }
                // Clearing the output file name makes each read derive its own name unless one is
                // typed. Without this, the name derived by the previous call would be reused.
                outputXMLFile = null;
                int indx = 0;
                while (strTok.hasMoreTokens())
                {
                    String token = strTok.nextToken();
                    if (indx == 0)
                    {
                        inputXMLFile = token;
                    }
                    else if (indx == 1)
                    {
                        outputXMLFile = token;
                    }
                    indx ++;
                }

                // This loop runs exactly once with i = 0, so every interactive request is sent
                // with request number 0.
                for (int i=0;i<1;i++)
                {
                String ret = makeFileServerCall(0, i);
                if (ret==null)
                {
					// A null result comes from an unreadable input file or the fault path. The
					// client then reconnects and logs in again, and the prompt resumes in a nested
					// call of this method.
					if (!connectToServer(new String[0])) return;
					if (!authenticateLogin()) return;
					// loop back for prompt again
					promptForInput();
                }
                // Waits one second after each read before prompting again.
                try { Thread.sleep(1000); } catch (InterruptedException e) {}
                }
            }
            else
            {
                writeToOutput(helpStr);
                continue;
            }
        }
    }

    /**
     * Two-step login: requestAuthentication fetches a nonce, and requestLogin proves the password
     * against it. It returns true only when both steps report result 0.
     */
    private boolean authenticateLogin()
    {
        // send requestAuthetication message
        String nonceValue = requestAuthentication();
        if (nonceValue == null)
        {
            return false;
        }
        // The flag is set before the login step, so Login still sends a logout if the password is
        // rejected after a nonce was issued.
        logout = true;
        // send requestLogin message
        if (!requestLogin(nonceValue))
        {
            return false;
        }
        return true;
    }

    /**
     * Sends a requestAuthentication command carrying only the loginId. It returns the text between
     * nonce tags that follows a result of "0", or null on a malformed or failed response.
     */
    private String requestAuthentication()
    {
        String xmlRequest = new String();
		xmlRequest = xmlRequest + xml_header() + newLine();
		xmlRequest = xmlRequest + xml_client_info(loginId, clientData) + newLine();
		xmlRequest = xmlRequest + tab(1) + write_xml_tag_n_attribute("command", "commandType", "requestAuthentication") + newLine();
        xmlRequest = xmlRequest + tab(2) + write_xml_start_tag("commandData") + newLine();
        xmlRequest = xmlRequest + tab(3) + write_xml_start_tag("loginInfo") + newLine();
        xmlRequest = xmlRequest + tab(4) + write_xml_element("loginId", loginId) + newLine();
        xmlRequest = xmlRequest + tab(3) + write_xml_end_tag("loginInfo") + newLine();
        xmlRequest = xmlRequest + tab(2) + write_xml_end_tag("commandData") + newLine();
        xmlRequest = xmlRequest + tab(1) + write_xml_end_tag("command") + newLine();
		xmlRequest = xmlRequest + xml_footer() + newLine();

        String xmlResponse = null;
        try
        {
            // Request number 0 and a null file name mean this call is logged without a number or
            // file.
            xmlResponse = makeServerCall(xmlRequest, 0, null);
        }
        catch (AxisFault af)
        {
            System.out.println("AxisFault: ");
            System.out.println("Reason: " + af.getFaultReason());
            System.out.println("Description: " + af.getFaultString());
            System.out.println("Code: " + af.getFaultCode());
            System.exit(0);
            return null;
        }

		if (xmlResponse != null)
		{
		    int indx1, indx2;
            String startResultStr = "<result>";
            indx1 = xmlResponse.indexOf(startResultStr);
            String endResultStr = "</result>";
            // The closing tag is searched only after the opening tag. For example, in
            // "<result>0</result>" indx1 is 0 and indx2 is 9, so the value is the substring from 8
            // to 9, which is "0".
            indx2 = xmlResponse.indexOf(endResultStr, indx1 + startResultStr.length());
            // If the closing tag is missing, indexOf gives -1, which is at most indx1, so the
            // response is rejected as invalid.
            if (indx2 <= indx1)
            {
                writeToOutput("requestAuthentication Invalid: " + startResultStr);
                return null;
            }
            indx1 += startResultStr.length();
            String resultValue = xmlResponse.substring(indx1, indx2);
            // Any result other than the exact string "0", including surrounding whitespace, counts
            // as a failed command.
            if (!resultValue.equals("0"))
            {
                writeToOutput("requestAuthentication Result: " + resultValue + ", command failed");
                return null;
            }
            String startNonceStr = "<nonce>";
            // The nonce is searched only after the result element, so a nonce tag placed before
            // the result is not accepted.
            indx1 = xmlResponse.indexOf(startNonceStr, indx2 + endResultStr.length());
            String endNonceStr = "</nonce>";
            indx2 = xmlResponse.indexOf(endNonceStr, indx1 + startNonceStr.length());
            if (indx2 <= indx1)
            {
                writeToOutput("requestAuthentication Invalid: " + startNonceStr);
                return null;
            }
            indx1 += startNonceStr.length();
            String nonceValue = xmlResponse.substring(indx1, indx2);
		    writeToOutput("requestAuthentication command successful\n");
            return nonceValue;
		}
        writeToOutput("requestAuthentication command unsuccessful\n");
		return null;
    }

	/**
	 * Proves the password without sending it: the SHA digest of the password is joined to the
	 * nonce as "nonce:hash" and MD5-digested, and the result goes in the password element. Either
	 * digest returning null stops the login before anything is sent. It returns true only for a
	 * result of "0".
	 */
	public boolean requestLogin(String nonce)
	{
        // calculate SHA Msg digest to get Hashed Password
        String hashPassword = OCIClientUtil.shaMessageDigest(password);
        if (hashPassword == null)
        {
            return false;
        }
        // calculate MD5 Msg digest of Hashed Password and Nonce value to get the new password
        String passwordDigest = OCIClientUtil.md5MessageDigest(nonce + ":" + hashPassword);
        if (passwordDigest == null)
        {
            return false;
        }

        String xmlRequest = new String();
		xmlRequest = xmlRequest + xml_header() + newLine();
		xmlRequest = xmlRequest + xml_client_info(loginId, clientData) + newLine();
		xmlRequest = xmlRequest + tab(1) + write_xml_tag_n_attribute("command", "commandType", "requestLogin") + newLine();
        xmlRequest = xmlRequest + tab(2) + write_xml_start_tag("commandData") + newLine();
        xmlRequest = xmlRequest + tab(3) + write_xml_start_tag("loginInfo") + newLine();
        xmlRequest = xmlRequest + tab(4) + write_xml_element("loginId", loginId) + newLine();
        // This element carries the nonce-bound digest, so the value is different for every nonce
        // the server issues.
        xmlRequest = xmlRequest + tab(4) + write_xml_element("password", passwordDigest) + newLine();
        xmlRequest = xmlRequest + tab(3) + write_xml_end_tag("loginInfo") + newLine();
        xmlRequest = xmlRequest + tab(2) + write_xml_end_tag("commandData") + newLine();
        xmlRequest = xmlRequest + tab(1) + write_xml_end_tag("command") + newLine();
		xmlRequest = xmlRequest + xml_footer() + newLine();

        String xmlResponse = null;
        try
        {
            xmlResponse = makeServerCall(xmlRequest, 0, null);
        }
        catch (AxisFault af)
        {
            System.out.println("AxisFault: ");
            System.out.println("Reason: " + af.getFaultReason());
            System.out.println("Description: " + af.getFaultString());
            System.out.println("Code: " + af.getFaultCode());
            System.exit(0);
            return false;
        }

        if (xmlResponse != null)
        {
            int indx1, indx2;
            String startResultStr = "<result>";
            indx1 = xmlResponse.indexOf(startResultStr);
            String endResultStr = "</result>";
            indx2 = xmlResponse.indexOf(endResultStr, indx1 + startResultStr.length());
            if (indx2 <= indx1)
            {
                writeToOutput("requestLogin Invalid: " + startResultStr);
                return false;
            }
            indx1 += startResultStr.length();
            String resultValue = xmlResponse.substring(indx1, indx2);
            if (!resultValue.equals("0"))
            {
                writeToOutput("requestLogin Result: " + resultValue + ", command failed");
                return false;
            }
            writeToOutput("requestLogin command successful\n");
            return true;
        }
        writeToOutput("requestLogin command unsuccessful\n");
        return false;
	}

	/**
	 * Sends requestLogout with a fixed reason text. Any non-null response counts as completed,
	 * because the result element is not inspected here, unlike login.
	 */
	public boolean requestLogout()
	{
        String xmlRequest = new String();
		xmlRequest = xmlRequest + xml_header() + newLine();
		xmlRequest = xmlRequest + xml_client_info(loginId, clientData) + newLine();
		xmlRequest = xmlRequest + tab(1) + write_xml_tag_n_attribute("command", "commandType", "requestLogout") + newLine();
        xmlRequest = xmlRequest + tab(2) + write_xml_start_tag("commandData") + newLine();
        xmlRequest = xmlRequest + tab(3) + write_xml_start_tag("loginInfo") + newLine();
        xmlRequest = xmlRequest + tab(4) + write_xml_element("loginId", loginId) + newLine();
        xmlRequest = xmlRequest + tab(4) + write_xml_element("reason", "Logout requested by user") + newLine();
        xmlRequest = xmlRequest + tab(3) + write_xml_end_tag("loginInfo") + newLine();
        xmlRequest = xmlRequest + tab(2) + write_xml_end_tag("commandData") + newLine();
        xmlRequest = xmlRequest + tab(1) + write_xml_end_tag("command") + newLine();
		xmlRequest = xmlRequest + xml_footer() + newLine();

        String xmlResponse = null;
        try
        {
            xmlResponse = makeServerCall(xmlRequest, 0, null);
        }
        catch (AxisFault af)
        {
            System.out.println("AxisFault: ");
            System.out.println("Reason: " + af.getFaultReason());
            System.out.println("Description: " + af.getFaultString());
            System.out.println("Code: " + af.getFaultCode());
            return false;
        }

        if (xmlResponse != null)
        {
            writeToOutput("requestLogout command completed\n");
            return true;
        }
        writeToOutput("requestLogout command unsuccessful\n");
        return false;
    }

    /**
     * Reads inputXMLFile completely and sends it with a trailing newline. It writes the formatted
     * response to outputXMLFile, deriving that name when none is set, and returns the response. It
     * returns null when the input cannot be read. A failure to write the output is only logged,
     * and the response is still returned.
     */
    private String makeFileServerCall(int runNum, int reqNum)
    {
        String xmlResponse = null;
        FileReader fr = null;
        FileOutputStream outputStream = null;
        int charsRead;
        char[] chArray = new char[256];
        StringBuffer sb = new StringBuffer(5000);

        // Read request from file
        try
        {
            writeToOutput("**** Reading request from file: " + inputXMLFile);
            fr = new FileReader(inputXMLFile);
            // Reads at most 255 characters per call, one fewer than the buffer size, appending
            // exactly the count returned until read reports -1 at end of file.
            while ((charsRead = fr.read(chArray, 0, (chArray.length)-1)) != -1 )
            {
                sb.append(chArray, 0, charsRead);
            }
            fr.close();
        }
        catch (FileNotFoundException e)
        {
            writeToOutput("Input File: " + inputXMLFile + " not found, Exception: " + e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            writeToOutput("Input File: " + inputXMLFile + ", IOException: " + e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            writeToOutput("Input File: " + inputXMLFile + ", Exception: " + e.getMessage());
            return null;
        }
        finally
        {
            if (fr != null)
            {
                try { fr.close(); } catch (IOException e) { }
            }
        }

        try
        {
            // Send request to server
            xmlResponse = makeServerCall(sb.toString()+"\n", reqNum, inputXMLFile);
        }
        catch (AxisFault af)
        {
            // A fault while sending yields null, which the interactive prompt treats as a reason
            // to reconnect.
            System.out.println("AxisFault: ");
            System.out.println("Reason: " + af.getFaultReason());
            System.out.println("Description: " + af.getFaultString());
            System.out.println("Code: " + af.getFaultCode());
            return null;
        }

        // Define outputFile if not already specified
        if (outputXMLFile == null)
        {
            // The derived name is stored back in the field. In single-file mode it stays there
            // after the call.
            outputXMLFile = inputXMLFile + ".response.xml";
        }
        try
        {
            // Only the multiple-file runs pass a positive runNum, so only they get the ".run"
            // suffix that keeps each run's responses apart.
            if (runNum > 0)
            {
                outputXMLFile += ("." + runNum);
            }
            // Write response from server to file
            writeToOutput("**** Writing response to file: " + outputXMLFile);
            outputStream = new FileOutputStream(outputXMLFile);
            // getBytes uses the platform default charset, which may differ from the encoding
            // declared in the XML header.
            outputStream.write(xmlResponse.getBytes());
        }
        catch (FileNotFoundException e)
        {
            writeToOutput("Output File: " + outputXMLFile + " not found, Exception: " + e.getMessage());
        }
        catch (IOException e)
        {
            writeToOutput("Output File: " + outputXMLFile + ", IOException: " + e.getMessage());
        }
        catch (Exception e)
        {
            writeToOutput("Output File: " + outputXMLFile + ", Exception: " + e.getMessage());
        }
        finally
        {
            if (outputStream != null)
            {
                try { outputStream.close(); } catch (IOException e) { }
            }
        }
        return xmlResponse;
    }

	/**
	 * Sends one XML string through the Axis "processMessage" operation and logs it. It times only
	 * the invoke and updates the shared statistics, then returns the response after
	 * OCIClientUtil.formatOutput. reqNum and inputFile affect only the log line and the
	 * statistics. Any fault or other exception logs a message and ends the process with status 0.
	 */
	private String makeServerCall(String xmlRequest, int reqNum, String inputFile) throws AxisFault
	{
		try
		{
			// strip the DOCTYPE declaration from the request
			String doctype = null;
			// The declaration is removed only when it starts after position 0, cutting up to the
			// first ">". For example, "<?xml ...?>\n<!DOCTYPE X SYSTEM \"x.dtd\">\n<X/>" becomes
			// "<?xml ...?>\n\n<X/>".
			int indexBegin = xmlRequest.indexOf("<!DOCTYPE");
			if (indexBegin > 0)
			{
				int indexEnd = xmlRequest.indexOf(">",indexBegin);
				doctype = xmlRequest.substring(indexBegin, indexEnd+1);
				xmlRequest = xmlRequest.substring(0,indexBegin) + xmlRequest.substring(indexEnd+1);
			}
        	
        	String mesg = "**** Sending request";
        	// A number is logged only for positive request numbers, so login and interactive
        	// requests show just the file and time.
        	if (reqNum > 0) {
        		mesg += " #: "+ reqNum;
        	}
        	if (inputFile != null) {
        		mesg += " from file: "+ inputFile;
        	}
        	mesg += " at: "+ OCIClientUtil.getCurrentDataTime();
			writeToOutput(mesg);

        	// The full request is logged before the timer starts, so time spent writing the log is
        	// not counted in the request time.
        	if (!quietMode) {
				writeToOutput("==========>\n"+ xmlRequest+ "<==========================\n");
			}

        	long reqStartTime = System.currentTimeMillis();
			this.call.setOperationName(new QName("processMessage"));

			String xmlResponse = "";
			try
			{
		        // The call has a single argument, the request text, and its result is cast to
		        // String.
		        xmlResponse = (String) this.call.invoke(new Object[] { xmlRequest });
	
				if (xmlResponse != null && xmlResponse.length() > 0) {
					writeToOutput("Message Received - "+ xmlResponse);
				}
				else {
					if (xmlResponse == null) {
						writeToOutput("NULL response");
					} else {
						writeToOutput("Zero length response");
					}
				}
			} catch (AxisFault af) {
				// catch exception later below
				throw af;
			}
        	long reqEndTime = System.currentTimeMillis();
        	
        	long timeTaken = reqEndTime - reqStartTime;
        	// minReqTime starts at Integer.MAX_VALUE, so the first timed request always sets it.
        	if (timeTaken < minReqTime) {
        		minReqTime = timeTaken;
        	}
        	// Only a strictly longer time replaces the maximum, so the first of several equal
        	// maxima keeps its file name and time stamp. For login calls the file name is null.
        	if (timeTaken > maxReqTime) {
        		maxReqTime = timeTaken;
        		maxReqTimeFile = inputFile;
        		maxReqTimeDate = OCIClientUtil.getCurrentDataTime();
        	}
        	writeToOutput("\n**** Received response (Request process time: "+ timeTaken +" ms)");
            // cumilativeTime adds up every request since the last reset and is the numerator of
            // the per-run average.
            cumilativeTime += timeTaken;
            // The response is formatted before being returned, so the file written by
            // makeFileServerCall holds this formatted text.
            xmlResponse = OCIClientUtil.formatOutput(xmlResponse);
        	if (!quietMode) {
				writeToOutput(" ==========>\n"+ xmlResponse + "<==========================\n");
			}
			return xmlResponse;
		}
		catch (AxisFault af)
		{
   			// Every Axis fault is logged and then ends the process, whatever its fault string.
   			writeToOutput("OSSSynchronousSession.process Exception: " + af.getMessage() + "  Fault String: " +
   					af.getFaultString());
   			if ((af.getFaultString().compareTo("NO_OCS_CONNECTION") == 0) || (af.getFaultString().compareTo("LOGGED_OFF") == 0))
   			{
        		System.exit(0);
   			}
			else
			{
        		System.exit(0);
   			}
		}
		catch (final Exception e)
		{
   			writeToOutput("OSSSynchronousSession.process Exception: " + e.getMessage());
   			System.exit(0);
		}
		return "";
	}

	/**
	 * Builds the clientInfo element holding the loginId and, if given, the clientData.
	 */
	protected String xml_client_info(String loginId, String clientData) {
		// Produces a clientInfo block indented by one level, with its children indented by two
		// levels.
		String rv = new String();
		rv = rv + tab(1) + write_xml_start_tag("clientInfo") + newLine();
		rv = rv + tab(2) + write_xml_element("loginId", loginId) + newLine();
		if (clientData!=null) {
			rv = rv + tab(2) + write_xml_element("clientData", clientData) + newLine();
		}
		rv = rv + tab(1) + write_xml_end_tag("clientInfo");
		return rv;
	}

	/**
	 * This produces the XML declaration with the configured encoding, a newline, then the opening
	 * BelritoDocument tag carrying protocol "OSSP" and the configured version.
	 */
	private String xml_header()
	{
		String rv = new String();
		rv = rv + "<";
		rv = rv + "?xml version = \"1.0\" encoding = \"";
		// The encoding and version come from fields that are never changed in this code, so every
		// request declares ISO-8859-1 and version 13.0.
		rv = rv + encoding;
		rv = rv + "\"?";
		rv = rv + ">";
		rv = rv + "\n";
		rv = rv + "<";
		rv = rv + "BelritoDocument";
		rv = rv + " protocol = \"OSSP\"  version = \"";
		rv = rv + dtdVersion;
		rv = rv + "\"";
		rv = rv + ">";
		return rv;
	}

	/**
	 * Closing tag matching the BelritoDocument root opened by xml_header; every built request ends
	 * with it.
	 */
	private String xml_footer()
	{
		String rv = new String();
		rv = rv + "<";
		rv = rv + "/";
		rv = rv + "BelritoDocument";
		rv = rv + ">";
		return rv;
	}

	/**
	 * Builds an opening tag with one attribute, written with spaces around "=". For example,
	 * ("command", "commandType", "requestLogin") gives <command commandType = "requestLogin">.
	 */
	private String write_xml_tag_n_attribute(String tag, String attName, String attValue)
	{
		String element = new String();
		element = element + "<";
		element = element + tag;
		element = element + " ";
		element = element + attName;
		element = element + " = \"";
		element = element + attValue;
		element = element + "\"";
		element = element + ">";
		return element;
	}

	private String write_xml_start_tag(String str)
	{
		String rv = new String();
		rv = rv + "<";
		rv = rv + str;
		rv = rv + ">";
		return rv;
	}

	private String write_xml_end_tag(String str)
	{
		String rv = new String();
		rv = rv + "<";
		rv = rv + "/";
		rv = rv + str;
		rv = rv + ">";
		return rv;
	}

	/**
	 * Wraps value between matching start and end tags as given. For example, ("loginId", "bob")
	 * gives <loginId>bob</loginId>.
	 */
	private String write_xml_element(String elementTag, String value)
	{
		String element = new String();
		element = element + write_xml_start_tag(elementTag);
		element = element + value;
		element = element + write_xml_end_tag(elementTag);
		return element;
	}

	private String newLine()
	{
		return "\n";
	}
	
	/**
	 * Each level adds four spaces, so tab(3) gives 12 spaces and zero or a negative count gives an
	 * empty string.
	 */
	private String tab(int num)
	{
		String rv = "";
		while(num-- > 0) {
			rv = rv + "    ";
		}
		return rv;
	}

	/**
	 * Opens the stdin reader once, so every interactive prompt reads from the same buffered
	 * stream.
	 */
	OSSClient()
	{
		stdinIO = new BufferedReader(new InputStreamReader(System.in));
	}

    /**
     * Reads key=value lines, skipping blanks and "#" comments. Keys match case-insensitively, and
     * empty values are ignored. It then checks that the chosen run mode has what it needs. It
     * returns false on an unreadable file, a line without a key, an unknown key, a bad quietMode,
     * a non-numeric number or a failed mode check. In most of these cases reading stops at the
     * offending line.
     */
    private boolean readConfigFile(String configFile)
    {
        int lineNum = 0;
        LineNumberReader lnr = null;
        boolean retVal = true;
        String configLine;
        int equalIndx;
        String key = null;
        String value = null;
        int singleFileRunLine = 0;
        int multipleFileRunLine = 0;
        int pauseTimeRunLine = 0;
        int pauseTimeReqLine = 0;
        int numRunsLine = 0;

        // set default
        resultOutputFile = "ossclient.result";

        // resultOutputFile was already set to "ossclient.result" above, so config-file runs log to
        // that file unless the resultOutputFile key overrides it.
        try
        {
            lnr = new LineNumberReader(new FileReader(configFile));
        }
        catch (FileNotFoundException excep)
        {
            writeToOutput("Config File: " + configFile + " not found");
            return false;
        }
        writeToOutput("**** Reading config file: " + configFile);
        try
        {
			while ((configLine = lnr.readLine()) != null)
			{
				configLine = configLine.trim();
				lineNum++;
				if (configLine.startsWith("#") || (configLine.length() <= 0))
				{
					continue;
				}
				value = null;
				key = null;
				// For "port = 8080", "=" is at index 5, so the key is "port" and the value after
				// index 5, trimmed, is "8080".
				equalIndx = configLine.indexOf("=", 0);
				if (equalIndx > 0)
				{
					key = configLine.substring(0,equalIndx);
					key = key.trim();
				}
				// Without "=", indexOf gives -1 and this step makes it 0, so the value becomes the
				// whole line. The key stays null and the check below rejects the line.
				equalIndx ++;
				if (equalIndx < configLine.length())
				{
					value = configLine.substring(equalIndx);
					value = value.trim();
				}
				// A missing key, as in "=x" or a line without "=", stops reading with false and
				// prints no message.
				if ((key == null) || (key.length() == 0))
				{
					retVal = false;
					break;
				}
				//
				// 15 Keywords:
				//
				// Login Information
				// userId
				// password
				//
				// Communication Information
				// hostname
				// port
				//
				// Test Mode
				// runMode
				// singleInputFile
				// singleOutputFile
				// multipleInputFile
				// pauseTimeBeforeRunStart
				// pauseTimeBetweenRequests
				// numberOfRuns
				//
				// Debugging/Output
				// quietMode
				// resultOutputFile
				//
				if (value != null && value.length() != 0)
				{
					// Reached only with a non-empty value, so a line such as "port=" keeps the
					// earlier or default setting without any error.
					if (key.equalsIgnoreCase("userId"))
					{
						loginId = value;
					}
					else if (key.equalsIgnoreCase("password"))
					{
						password = value;
					}
					else if (key.equalsIgnoreCase("hostname"))
					{
						orbInitHost = value;
					}
					else if (key.equalsIgnoreCase("port"))
					{
						orbInitPort = value;
					}
					else if (key.equalsIgnoreCase("runMode"))
					{
						// Only Single and Multiple are accepted. Leaving runMode out keeps the
						// interactive mode.
						if (value.equalsIgnoreCase("Single"))
						{
							runMode = SINGLE_FILE_RUN;
						}
						else if (value.equalsIgnoreCase("Multiple"))
						{
							runMode = MULTIPLE_FILE_RUN;
						}
						else
						{
							// A bad runMode marks the file as invalid but, unlike the other
							// errors, reading continues to the end.
							writeToOutput("OSSClient Config File: " + configFile + ", Line #: " + lineNum + ", runMode must be one of: Single, Multiple");
							retVal = false;
						}
					}
					else if (key.equalsIgnoreCase("singleInputFile"))
					{
						inputXMLFile = value;
						singleFileRunLine = lineNum;
					}
					else if (key.equalsIgnoreCase("singleOutputFile"))
					{
						outputXMLFile = value;
					}
					else if (key.equalsIgnoreCase("multipleInputFile"))
					{
						multipleInputXMLFile = value;
						multipleFileRunLine = lineNum;
					}
					else if (key.equalsIgnoreCase("pauseTimeBeforeRunStart"))
					{
						// A value that does not parse as a number ends reading at this line with
						// an error message, and the config file is refused.
						pauseTimeBefRunStart = Long.parseLong(value);
						pauseTimeRunLine = lineNum;
					}
					else if (key.equalsIgnoreCase("pauseTimeBetweenRequests"))
					{
						pauseTimeBtwnReq = Long.parseLong(value);
						pauseTimeReqLine = lineNum;
					}
					else if (key.equalsIgnoreCase("numberOfRuns"))
					{
						numRuns = Integer.parseInt(value);
						numRunsLine = lineNum;
					}
					else if (key.equalsIgnoreCase("quietMode"))
					{
						if (value.equalsIgnoreCase("true"))
						{
							quietMode = true;
						}
						else if (value.equalsIgnoreCase("false"))
						{
							quietMode = false;
						}
						else
						{
							writeToOutput("Config File: " + configFile + ", Line #: " + lineNum + ", quietMode must be one of: true, false");
							retVal = false;
							break;
						}
					}
					else if (key.equalsIgnoreCase("resultOutputFile"))
					{
						resultOutputFile = value;
					}
					else
					{
						// Unknown keys, and so misspelled keys, reject the whole file.
						writeToOutput("Config File: " + configFile + ", Line #: " + lineNum + ", Unknown key: " + key);
						retVal = false;
						break;
					}
				}
			}
		}
        catch (IOException e)
        {
            writeToOutput("IOException reading: " + configFile + ", Exception: " + e.getMessage());
            retVal = false;
        }
        catch (NumberFormatException e)
        {
            // key still holds the key of the line that failed to parse, so the message names the
            // right setting.
            writeToOutput("Config File: " + configFile + ", Line #: " + lineNum + ", " + key + " must be a number");
            retVal = false;
        }
        // The file is closed on every path after it was opened, whether reading ended normally, by
        // break or by an exception.
        try { lnr.close(); } catch (IOException e) {}

        if (retVal)
        {
            // The line numbers reported are those of the last matching key, or 0 when the key
            // never appeared.
            if ((runMode == SINGLE_FILE_RUN) && (inputXMLFile == null))
            {
                writeToOutput("Config File: " + configFile + ", Line #: " + singleFileRunLine + "singleInputFile needs to be specified for runMode: Single");
                retVal = false;
            }
            else if (runMode == MULTIPLE_FILE_RUN)
            {
                // The numeric settings are range-checked only in Multiple mode, the only mode that
                // uses them.
                if (multipleInputXMLFile == null)
                {
                    writeToOutput("Config File: " + configFile + ", Line #: " + multipleFileRunLine + " multipleInputFile needs to be specified for runMode: Multiple");
                    retVal = false;
                }
                else if (numRuns <= 0)
                {
                    writeToOutput("Config File: " + configFile + ", Line #: " + numRunsLine + " numberOfRuns must be >= 1");
                    retVal = false;
                }
                else if (pauseTimeBefRunStart < 0)
                {
                    writeToOutput("Config File: " + configFile + ", Line #: " + pauseTimeRunLine + " pauseTimeBeforeRunStart must be >= 0");
                    retVal = false;
                }
                else if (pauseTimeBtwnReq < 0)
                {
                    writeToOutput("Config File: " + configFile + ", Line #: " + pauseTimeReqLine + " pauseTimeBetweenRequests must be >= 0");
                    retVal = false;
                }
            }
        }
        return retVal;
    }

    /**
     * Opening the file replaces any existing file of that name. If it cannot be opened, outputFd
     * stays null and logging continues on stdout only.
     */
    private void openOutput()
    {
        if (resultOutputFile != null)
        {
            try
            {
                outputFd = new FileOutputStream(resultOutputFile);
            }
            catch (FileNotFoundException e)
            {
                System.out.println("FileNotFoundException opening file: " + resultOutputFile + ", exception: " + e.getMessage() + " -- WARNING: MESSAGES WILL BE WRITTEN ONLY TO STDOUT");
            }
        }
    }

    /**
     * Each message always goes to stdout. A newline is added only to the copy written to the
     * result file, because println already ends the console line. A write error is reported and
     * the message stays on stdout.
     */
    private void writeToOutput(String mesg)
    {
        System.out.println(mesg);
        try
        {
            if (outputFd != null)
            {
                mesg += "\n";
                outputFd.write(mesg.getBytes());
            }
        }
        catch (IOException e)
        {
            System.out.println("IOException writing to file: " + resultOutputFile + ", exception: " + e.getMessage() + " -- WARNING: JUST WRITING TO STDOUT");
        }
    }

    private void closeOutput()
    {
        try
        {
            if (outputFd != null)
            {
                outputFd.close();
                // Nulling the stream sends any later writeToOutput calls to stdout only instead of
                // to a closed stream.
                outputFd = null;
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Shows both usage forms; main exits with status 1 after printing it.
     */
    private void printHelp()
    {
        writeToOutput("startossclient configFile");
        writeToOutput("startossclient loginId password [-i inputXMLFile] [-o outputXMLFile] [-h host] [-p port]");
    }
}
