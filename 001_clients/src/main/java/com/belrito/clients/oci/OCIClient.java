/*
 * A command-line client that sends XML request documents to a SOAP endpoint through Apache Axis,
 * after a two-step handshake: an authentication request that returns a nonce, then a login request
 * carrying a digest built from that nonce and the password. main takes its settings from a config
 * file or from command-line arguments, opens an optional result file, and builds the Axis Call.
 * Login then authenticates and runs one of three modes: one request file, a list of files replayed
 * over timed runs, or an interactive prompt. Every request, the handshake included, goes through
 * makeServerCall. That method puts this client's session id into the request, times the remote
 * call and updates the shared min, max and total statistics fields. writeToOutput prints each
 * message to stdout, and also to the result file while one is open.
 */
package com.belrito.clients.oci;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * Keeps all configuration, connection and statistics state in instance fields; main creates the
 * one instance kept in ociClient, and the static Login works only through that field, so main must
 * set it before Login runs.
 */
public class OCIClient
{
    /**
     * The Call stays null until connectToServer runs, so every method that sends a request relies
     * on connectToServer having succeeded first.
     */
    private Service service;
    private Call    call;

    /**
     * Login reads the run mode; UNKNOWN_RUN, the default when neither -i nor a runMode key is
     * given, sends the client to the interactive prompt.
     */
    private static final int UNKNOWN_RUN 			= 0;
    private static final int SINGLE_FILE_RUN 		= 1;
    private static final int MULTIPLE_FILE_RUN 	= 2;


    /**
     * Read only by promptForInput, one command per line.
     */
    private BufferedReader stdinIO;
    private String      encoding;
    private String      dtdVersion;
    private String      loginId;
    private String      password;
    private String      url;
    private boolean     logout;
    private int  		runMode;
    private String      inputXMLFile;
    private String      outputXMLFile;
    private String      multipleInputXMLFile;
    /**
     * Both pauses are in milliseconds and go straight to Thread.sleep; readConfigFile rejects
     * negative values only when runMode is Multiple.
     */
    private long        pauseTimeBefRunStart;
    private long        pauseTimeBtwnReq;
    /**
     * Only the multiple-file mode repeats; the other modes send each request once whatever this
     * holds.
     */
    private int 		numRuns;
    /**
     * When true, the request and response bodies and the session substitution notice are not
     * echoed, but the send and timing lines still are.
     */
    private boolean     quietMode;

    /**
     * Counts requests in the current run; useMultipleFileInput resets it and the fields below at
     * the start of each run, so its summary covers only that run.
     */
    private int 	 	numReq;	        // Running count of the number of requests executed
    private long         cumilativeTime;  // Cumalative response time
    /**
     * Starts at Integer.MAX_VALUE so the first timed request always replaces it; if no request is
     * timed in a run, the summary prints 2147483647.
     */
    private long         minReqTime;  	// Minimum request time
    private long         maxReqTime;  	// Maximum request time
    private String      maxReqTimeFile; 	// Request file that resulted in the largest request time
    private String      maxReqTimeDate; 	// Date the maximum request time was received

    /**
     * Stays null on the command-line path because parseArgs clears it, so output then goes only to
     * stdout; readConfigFile defaults it to ociClient.result.
     */
    private String      	resultOutputFile;
    private FileOutputStream     outputFd;

    private static String clientData    = "This really is the OCI Client";
    /**
     * Formed once in the constructor; makeServerCall writes it into the sessionId element of every
     * outgoing request, so every request in one process carries the same value.
     */
    private String              sessionId;
    /**
     * Sent as the xsi:type of the login command and used in its log lines; -l or the
     * loginRequestName config key can replace the default.
     */
    private  String             loginRequestName;

    /**
     * Set by main; Login and the rest of the flow reach the client only through this field.
     */
    public static OCIClient ociClient;

    /**
     * Sets defaults that the config file or the arguments may override later, and opens a reader
     * on System.in for the prompt mode.
     */
    OCIClient()
    {
        service = new Service();
        call = null;
        stdinIO = null;
        encoding = "ISO-8859-1";
        dtdVersion = "13.0";
        loginId = null;
        password = null;
        url = "http://localhost/webservice/services/ProvisioningService";
        logout = false;
        runMode = UNKNOWN_RUN;
        inputXMLFile = null;
        outputXMLFile = null;
        multipleInputXMLFile = null;
        pauseTimeBefRunStart = 0;
        pauseTimeBtwnReq = 0;
        numRuns = 1;
        quietMode = false;
        numReq = 0;
        cumilativeTime = 0;
        minReqTime = Integer.MAX_VALUE;
        maxReqTime = 0;
        maxReqTimeDate = "";
        maxReqTimeFile = "";
        resultOutputFile = null;
        outputFd = null;
        sessionId = "Uninitialized session id";
        loginRequestName = "LoginRequest14sp4";

        // The session id must be uniquely formed...
        stdinIO = new BufferedReader(new InputStreamReader(System.in));
        try
        {
            sessionId = new StringBuilder().append(InetAddress.getLocalHost()
                            .getHostAddress()).append(",").append(hashCode()).append(",")
                            .append(System.currentTimeMillis()).toString();
        }
        catch (UnknownHostException e)
        {
        }
    }

    /**
     * One argument is help or a config file path, two or more are loginId, password and options,
     * and none prints help; help and any bad setup end the process with status 1. openOutput must
     * follow parsing because the result file name is set there.
     */
    public static void main(String[] args) throws Exception
    {

        ociClient = new OCIClient();

        // outputFd is not open yet, so this line and any help text reach stdout only.
        ociClient.writeToOutput("**** ociClient version: " + ociClient.dtdVersion);

        int numArgs = args.length;
        if (numArgs == 1)
        {
            // must be config file or help
            if (args[0].equalsIgnoreCase("help") || args[0].equals("?"))
            {
                ociClient.printHelp();
                System.exit(1);
            }

            if (!ociClient.readConfigFile(args[0]))
                System.exit(1);
        }
        else if (numArgs > 1)
        {
            // must be cli args, parse them
            if (!ociClient.parseArgs(args))
            {
                ociClient.printHelp();
                System.exit(1);
            }
        }
        else
        {
            ociClient.printHelp();
            System.exit(1);
        }
        ociClient.openOutput();

        ociClient.writeToOutput("**** Start ociClient initialization --> "
                + OCIClientUtil.getCurrentDataTime());

        // connectToServer either returns true or ends the process, so Login runs whenever
        // execution gets past this call.
        if (ociClient.connectToServer(args))
            Login();

        ociClient.disconnectFromServer();
        ociClient.closeOutput();

        // closeOutput has already cleared outputFd, so this last line goes to stdout only.
        ociClient.writeToOutput("**** Terminating ociClient version: " + ociClient.dtdVersion
                + " --> " + OCIClientUtil.getCurrentDataTime());
    }

    /**
     * Runs the handshake, then the mode's requests. The logout flag is set once a nonce has been
     * received, so a logout is sent after the mode finishes and also when the login step itself
     * fails.
     */
    public static void Login()
    {
        if (ociClient.authenticateLogin())
        {
            if (ociClient.runMode == SINGLE_FILE_RUN)
                ociClient.makeFileServerCall(0, 0);
            else if (ociClient.runMode == MULTIPLE_FILE_RUN)
                ociClient.useMultipleFileInput();
            else
                ociClient.promptForInput();
        }

        if (ociClient.logout)
        {
            // The flag is cleared before the request so that a second call to Login does not log
            // out twice.
            ociClient.logout = false;
            ociClient.requestLogout();
        }

    }

    /**
     * Reads loginId and password, then option and value pairs. Any token that does not start with
     * '-', a last option with no value, or an unknown option returns false, and main then prints
     * help. For example, {"u1", "pw", "-i", "req.xml"} sets SINGLE_FILE_RUN with inputXMLFile
     * req.xml; without -i the prompt mode runs.
     */
    private boolean parseArgs(String[] args)
    {

        // Args are: loginId password [options]
        if (args.length < 2
                || args[0].equalsIgnoreCase("-help")
                || args[0].equals("?")
                || args[0].equals("-?")) { return false; }

        loginId = args[0];
        password = args[1];
        // The command-line path never writes a result file; all messages go to stdout.
        resultOutputFile = null;

        if (args.length >= 3)
        {
            for (int indx = 2; indx < args.length; indx++)
            {
                if (!args[indx].startsWith("-"))
                    return false;
                if (indx + 1 >= args.length)
                    return false;

                if (args[indx].equalsIgnoreCase("-i"))
                {
                    // Input File
                    runMode = SINGLE_FILE_RUN;
                    // The pre-increment consumes the value, so the loop's own increment lands on
                    // the next option.
                    inputXMLFile = args[++indx];
                }
                else if (args[indx].equalsIgnoreCase("-o"))
                {
                    // Output File
                    outputXMLFile = args[++indx];
                }
                else if (args[indx].equalsIgnoreCase("-l"))
                {
                    // Login request name
                    loginRequestName = args[++indx];
                }
                else if (args[indx].equalsIgnoreCase("-u"))
                {
                    url = args[++indx];
                }
                else
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Session maintenance is turned on for both the Service and the Call so that session state is
     * carried across the handshake and later requests on this one Call. A bad URL or any other
     * setup exception is logged and ends the process with status 0.
     */
    private boolean connectToServer(final String[] args)
    {
        try
        {
            service.setMaintainSession(true);
            call = (Call) service.createCall();
            call.setMaintainSession(true);

            // Axis takes this timeout in milliseconds, so each invoke waits up to 35 seconds.
            call.setTimeout(35000);

            writeToOutput("**** Target -> " + url);

            call.setTargetEndpointAddress(new URL(url));

            return true;
        }
        catch (Exception e)
        {
            writeToOutput(e.getMessage());
        }
        System.exit(0);
        return false;
    }

    private void disconnectFromServer()
    {
    }

    /**
     * Works in two phases. First it reads the list file into two parallel lists, one line per
     * entry of the form inputXMLFile [outputXMLFile], skipping blank lines and lines starting with
     * #. Then it replays the whole list numRuns times, printing per-run statistics after each
     * pass. A missing list file logs a message and sends nothing.
     */
    private void useMultipleFileInput()
    {
        ArrayList		inputFiles	= new ArrayList();
        ArrayList		outputFiles	= new ArrayList();
        int				numTok;
        String			input = null;
        String			inputFile;
        String			outputFile;
        int				indx = 0;
        int				lineNum = 0;
        LineNumberReader lnr = null;
        StringTokenizer	strTok;

        try
        {
            lnr = new LineNumberReader(new FileReader(multipleInputXMLFile));
        }
        catch (FileNotFoundException excep)
        {
            writeToOutput("multipleInputFile: " + multipleInputXMLFile + " not found");
            return;
        }

        try
        {

            while ((input = lnr.readLine()) != null)
            {
                lineNum++;
                input = input.trim();
                if (input.length() <= 0)
                    continue;
                if (input.startsWith("#"))
                    continue;

                strTok = new StringTokenizer(input);
                numTok = strTok.countTokens();
                // A line with more than two tokens is reported, but its first two tokens are still
                // used and the rest are ignored; after the blank check above, a line always has at
                // least one token.
                if ((numTok < 1) || (numTok > 2) )
                {
                    writeToOutput("**** multipleInputFile: " +
                                            multipleInputXMLFile +
                                            ", Line #: " + lineNum +
                                            ", Invalid format, must be: inputXMLFile [outputXMLFile]");
                }

                inputFile = strTok.nextToken();
                outputFile = null;
                if (strTok.hasMoreTokens())
                    outputFile = strTok.nextToken();

                // Both lists are added to at the same index, so entry i of outputFiles belongs to
                // entry i of inputFiles; a null output means makeFileServerCall picks the default
                // name.
                inputFiles.add(indx, inputFile);
                outputFiles.add(indx, outputFile);
                indx++;
            }    // while  read line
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

        // The pre-run pause happens before every run, the first included; with a pause of 0 the
        // sleep returns at once.
        for (int thisRun = 1; thisRun <= numRuns; thisRun++)
        {

            // pause before run start
            if (pauseTimeBefRunStart > 0)
                writeToOutput("********* Starting Run #: " + thisRun + " in: " + pauseTimeBefRunStart + " ms *********");
            else
                writeToOutput("********* Starting Run #: " + thisRun + " *********");
            try
            {
                Thread.sleep(pauseTimeBefRunStart);
            }
            catch (InterruptedException e)
            {
            }

            indx = 0;
            // initalize statistical variables
            numReq = 0;
            cumilativeTime = 0;
            minReqTime = Integer.MAX_VALUE;
            maxReqTime = 0;
            maxReqTimeFile = "";
            maxReqTimeDate = "";

            for (; indx < inputFiles.size(); indx++)
            {
                inputXMLFile = (String) inputFiles.get(indx);
                // The output name is set fresh for each entry because makeFileServerCall appends
                // the run number to this field; without the reset the suffixes would pile up.
                outputXMLFile = (String) outputFiles.get(indx);

                // Pause between requests
                if (pauseTimeBtwnReq > 0)
                {
                    writeToOutput("**** Pausing for: " + pauseTimeBtwnReq + " ms before sending request ***");
                    try
                    {
                        Thread.sleep(pauseTimeBtwnReq);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                // The pre-increment gives 1-based request numbers, so the send message shows #: 1,
                // #: 2 and so on within each run.
                makeFileServerCall(thisRun, ++numReq);

            }
            // display summary statistics
            writeToOutput("\nRun #: " + thisRun + " -- Statistics ========================>");
            writeToOutput("Total Requests: " + numReq);
            writeToOutput("Total Time for all requests: "
                            + cumilativeTime + " ms");
            // If the list file has no usable lines, numReq is 0 and the average is shown as 0.
            writeToOutput("Average Time per request: "
                    + (numReq > 0 ? cumilativeTime / numReq : 0) + " ms");
            // Integer division is used for the average above, for example 1005 ms over 4 requests
            // shows 251 ms.
            writeToOutput("Smallest request time: "
                    + minReqTime + " ms");
            writeToOutput("Longest request time: "
                    + maxReqTime + " ms, FileName: "
                    + maxReqTimeFile + ", Time: "
                    + maxReqTimeDate);
            writeToOutput("<========================\n");
        }    /* for numRuns */

    }

    /**
     * Loops over stdin until quit, end of input or a read error. "r file [out]" or "read file
     * [out]" sends that file, and anything else prints the usage text. When a send returns null,
     * the client rebuilds the Call, runs the handshake again and enters this method again, nested
     * inside the current call.
     */
    private void promptForInput()
    {
        String input;
        StringTokenizer strTok;
        int numTok;
        String token;

        String helpStr = "r[ead] inputXMLFile [outputXMLFile]\n" +
                         "q[uit]";

        while (true)
        {
            input = "";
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

            // end of input
            if (input == null)
                return;

            input = input.trim();
            if (input.length() <= 0)
                continue;

            if (input.equalsIgnoreCase("q") || input.equalsIgnoreCase("quit"))
                break;

            strTok = new StringTokenizer(input);
            numTok = strTok.countTokens();
            token = strTok.nextToken();
            if (!token.equalsIgnoreCase("r") && !token.equalsIgnoreCase("read"))
            {
                writeToOutput(helpStr);
                continue;
            }
            // The count includes the command word, so "r a.xml" has 2 tokens and "r a.xml b.xml"
            // has 3.
            if (numTok < 2 || numTok > 3)
            {
                writeToOutput(helpStr);
                continue;
            }

            int indx = 0;
            // Cleared for each command so that an output name from an earlier command is not
            // reused when this one gives none.
            outputXMLFile = null;
            while (strTok.hasMoreTokens())
            {
                token = strTok.nextToken();
                if (indx == 0)
                    inputXMLFile = token;
                else if (indx == 1)
                    outputXMLFile = token;
                indx++;
            }

            // The loop body runs once, with i equal to 0. A request number of 0 leaves the # part
            // out of the send message, and run 0 adds no run suffix to the output name.
            for (int i = 0; i < 1; i++)
            {
                final String ret = makeFileServerCall(0, i);
                if (ret == null)
                {
                    // The OSS probably logged us off. Log back in and then
                    // continue this request
                    if (!connectToServer(new String[0]))
                        return;

                    if (!authenticateLogin())
                        return;

                    promptForInput();
                }

                try
                {
                    // Waits one second after each request before prompting again.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

    }

    /**
     * The order matters: the nonce from the authentication step is the input to the login digest.
     * logout is set before the login attempt, so Login sends a logout even when the login fails.
     */
    private boolean authenticateLogin()
    {
        // Start the hand shake, sending a request for authenticatin
        final String nonceValue = requestAuthentication();
        if (nonceValue == null)
            return false;

        // Now loging in with the nonce value received in getting
        // authenticated
        logout = true;
        if (requestLogin(nonceValue) == false) { return false; }

        return true;
    }

    /**
     * Builds the request by string concatenation: root element, sessionId, and a command with
     * xsi:type AuthenticationRequest holding the userId. From the response it takes the text
     * between <nonce> and </nonce>; for example, ...<nonce>12345</nonce>... gives 12345.
     */
    private String requestAuthentication()
    {
        String xmlRequest = new String();

        // Forming XML document header
        xmlRequest = xml_header() + newLine();

        // Forming the session header element
        xmlRequest += tab(1) + "<sessionId xmlns=\"\">" + sessionId +
                            "</sessionId>" + newLine();

        // Forming authentication command element
        xmlRequest += tab(1) +
                            "<command xsi:type=\"AuthenticationRequest\" xmlns=\"\">" +
                            newLine();

        // filling up the user id
        xmlRequest += tab(1) + "<userId>" + loginId + "</userId>" + newLine();

        // Closing the command tag
        xmlRequest += tab(1) + "</command>" + newLine();

        // Forming XML document footer
        xmlRequest += xml_footer() + newLine();

        // sending the command to server.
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
            return null;
        }

        // A response that lacks the AuthenticationResponse text, or whose closing nonce tag does
        // not come after the opening one, counts as a failed handshake and returns null.
        if (xmlResponse != null)
        {
            // checking out to see if a valid responce is received
            int indx1 = xmlResponse.indexOf("AuthenticationResponse");
            if (indx1 < 0)
            {
                writeToOutput("RequestAuthentication Invalid: " + xmlResponse);
                return null;
            }

            // The response is valid. Taking the nonve value from thr
            // authentication
            // response and returning the string;
            indx1 = xmlResponse.indexOf("<nonce>");
            final int indx2 = xmlResponse.indexOf("</nonce>");
            if (indx2 <= indx1)
            {
                writeToOutput("requestAuthentication Invalid: " + xmlResponse);
                return null;
            }
            // Moves past the 7 characters of the opening tag so that the substring holds only the
            // nonce text.
            indx1 += "<nonce>".length();
            final String nonceValue = xmlResponse.substring(indx1, indx2);
            writeToOutput("requestAuthentication command successful\n");
            return nonceValue;
        }
        else
        {
            writeToOutput("requestAuthentication command unsuccessful\n");
            return null;
        }
    }

    /**
     * The signed password is the MD5 digest of nonce + ":" + the SHA digest of the password, both
     * computed by OCIClientUtil; if either digest is null, false is returned before anything is
     * sent. Success means only that the response contains the text LoginResponse somewhere.
     */
    public boolean requestLogin(final String nonce)
    {
        final String hashPassword = OCIClientUtil.shaMessageDigest(password);
        if (hashPassword == null)
            return false;

        final String passwordDigest = OCIClientUtil.md5MessageDigest(nonce + ":"
                        + hashPassword);
        if (passwordDigest == null)
            return false;

        String xmlRequest = new String();

        xmlRequest = xml_header() + newLine();

        xmlRequest += tab(1) + "<sessionId xmlns=\"\">" + sessionId +
                            "</sessionId>" + newLine();

        // The command type comes from loginRequestName, so the config file or -l picks which login
        // request is sent.
        xmlRequest += tab(1) + "<command xsi:type=\"" + loginRequestName + "\" xmlns=\"\">" + newLine();

        xmlRequest += tab(1) + "<userId>" + loginId + "</userId>" + newLine();

        xmlRequest += tab(1) + "<signedPassword>" + passwordDigest +
                            "</signedPassword>" + newLine();

        xmlRequest += tab(1) + "</command>" + newLine();

        xmlRequest += xml_footer() + newLine();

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
            final int indx1 = xmlResponse.indexOf("LoginResponse");
            if (indx1 < 0)
            {
                writeToOutput( loginRequestName + " command failed");
                return false;
            }
            writeToOutput( loginRequestName + " command successful\n");
            return true;
        }
        else
        {
            writeToOutput( loginRequestName + " command unsuccessful\n");
            return false;
        }
    }

    /**
     * Unlike the other two handshake requests, a fault here is printed and returns false instead
     * of ending the process; any non-null response counts as completed.
     */
    public boolean requestLogout()
    {
        String xmlRequest = new String();

        xmlRequest = xml_header() + newLine();

        xmlRequest += tab(1) + "<sessionId xmlns=\"\">" + sessionId +
                            "</sessionId>" + newLine();

        xmlRequest += tab(1) +
                            "<command xsi:type=\"LogoutRequest\" xmlns=\"\">" + newLine();

        xmlRequest += tab(1) + "<userId>" + loginId + "</userId>" + newLine();

        xmlRequest += tab(1) + "</command>" + newLine();

        xmlRequest += xml_footer() + newLine();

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
        else
        {
            writeToOutput("requestLogout command unsuccessful\n");
            return false;
        }
    }

    /**
     * Reads the whole request file, sends it with a trailing newline, and writes the response to a
     * file. Returns null if the input cannot be read or an AxisFault reaches it. Otherwise it
     * returns the response, even when writing the output file fails.
     */
    private String makeFileServerCall(int runNum, int reqNum)
    {
        char[] chArray = new char[256];
        int charsRead;
        FileReader fr = null;
        // Sized for typical requests; StringBuffer grows as needed for larger files.
        StringBuffer sb = new StringBuffer(5000);
        String xmlResponse;
        FileOutputStream outputStream = null;

        try
        {
            writeToOutput("**** Reading request from file: " + inputXMLFile);
            fr = new FileReader(inputXMLFile);
            // Reads at most 255 characters at a time, one less than the buffer size, and appends
            // only the count actually read.
            while ((charsRead = fr.read(chArray, 0, chArray.length - 1)) != -1)
                sb.append(chArray, 0, charsRead);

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
            try
            {
                if (fr != null)
                    fr.close();
            }
            catch (IOException e)
            {}
        }

        try
        {
            xmlResponse = makeServerCall(sb.toString() + "\n", reqNum, inputXMLFile);
        }
        catch (AxisFault af)
        {
            System.out.println("AxisFault: ");
            System.out.println("Reason: " + af.getFaultReason());
            System.out.println("Description: " + af.getFaultString());
            System.out.println("Code: " + af.getFaultCode());
            return null;
        }

        try
        {
            // This changes the field itself. For example, run 2 of req.xml with no output name
            // writes req.xml.response.xml.2, and single-file mode (run 0) writes
            // req.xml.response.xml.
            if (outputXMLFile == null)
                outputXMLFile = inputXMLFile + ".response.xml";

            if (runNum > 0)
                outputXMLFile += "." + runNum;

            writeToOutput("**** Writing response to file: " + outputXMLFile);

            outputStream = new FileOutputStream(outputXMLFile);
            // getBytes uses the platform default charset, and the file is truncated if it exists.
            outputStream.write(xmlResponse.getBytes());

        }
        catch (FileNotFoundException e)
        {
            writeToOutput("Output File: " + outputXMLFile + " not found, Exception: " + e.getMessage());
        }
        catch (IOException e)
        {
            writeToOutput("Output File: " + outputXMLFile + ", IOException: "
                    + e.getMessage());
        }
        catch (Exception e)
        {
            writeToOutput("Output File: " + outputXMLFile + ", Exception: " + e.getMessage());
        }
        finally
        {
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch (IOException e)
            {}
        }
        
        return xmlResponse;
    }

    /**
     * Sends one request and returns the formatted response. A DOCTYPE declaration is cut out, but
     * only when it does not start at position 0. The first sessionId element's content is replaced
     * with this client's id. The call is timed and folded into the statistics. Any AxisFault or
     * other exception is logged and ends the process with status 0, so a caller gets either a
     * response or no return at all.
     */
    private String makeServerCall(final String xmlRequest, final int reqNum, final String inputFile) throws org.apache.axis.AxisFault
    {
        try
        {
            final long reqStartTime;
            long reqEndTime;
            final String mesg;
            String xmlResponse = "";
            String xmlCommand = xmlRequest;
            int indexBegin;
            int indexEnd;
            String doctype = null;

            indexBegin = xmlCommand.indexOf("<!DOCTYPE");
            if (indexBegin > 0)
            {
                indexEnd = xmlCommand.indexOf(">", indexBegin);
                doctype = xmlCommand.substring(indexBegin, indexEnd + 1);
                xmlCommand = xmlCommand.substring(0, indexBegin) +
                            xmlCommand.substring(indexEnd + 1);
            }

            // Replace session if required
            int index1 = xmlCommand.indexOf("<sessionId");
            int index2 = 0;
            int index3 = 0;
            if (index1 >= 0)
            {
                if (!quietMode)
                    writeToOutput("**** Substituting correct session id [" +
                            sessionId + "]\n");

                // index2 points just past the first '>' after <sessionId and index3 at the next
                // '<', so for <sessionId xmlns="">old</sessionId> the text old is replaced and
                // both tags are kept.
                index2 = xmlCommand.indexOf(">", index1) + 1;
                index3 = xmlCommand.indexOf("<", index2);

                xmlCommand = xmlCommand.substring(0, index2) + sessionId
                                + xmlCommand.substring(index3);
            }

            mesg = "**** Sending request" +
                        (reqNum > 0 ? " #: " + reqNum : "") +
                        (inputFile != null ? " from file: " + inputFile : "") +
                        " at: " + OCIClientUtil.getCurrentDataTime();

            writeToOutput(mesg);
            if (!quietMode)
            {
                writeToOutput("==========>\n" + xmlCommand +
                                              "<==========================\n");
            }

            // The timer covers only the remote invoke: the network round trip and server
            // processing, not the local formatting.
            reqStartTime = System.currentTimeMillis();
            call.setOperationName(new QName("processOCIMessage"));

            try
            {
                xmlResponse = (String) call.invoke(new Object[] { xmlCommand });
                if (xmlResponse == null || xmlResponse.length() <= 0)
                {
                    if (xmlResponse == null)
                        writeToOutput("NULL response");
                    else
                        writeToOutput("Zero length response");
                }
            }
            catch (AxisFault af)
            {
                throw af;
            }
            reqEndTime = System.currentTimeMillis();
            long timeTaken = reqEndTime - reqStartTime;
            if (timeTaken < minReqTime)
                minReqTime = timeTaken;

            // The maximum's file name is null for handshake requests, which pass no input file,
            // and the date is taken when the response arrives.
            if (timeTaken > maxReqTime)
            {
                maxReqTime = timeTaken;
                maxReqTimeFile = inputFile;
                maxReqTimeDate = OCIClientUtil.getCurrentDataTime();
            }
            writeToOutput("\n**** Received response " +
                    "(Request process time: " + timeTaken + " ms)");
            // In single-file and prompt modes the handshake calls count toward the total too; the
            // multiple-file mode resets the totals at the start of each run, so its summary covers
            // only that run's file requests.
            cumilativeTime += timeTaken;

            // The formatted text, not the raw reply, is what is echoed, returned, and written to
            // the response file.
            xmlResponse = OCIClientUtil.formatOutput(xmlResponse);

            if (!quietMode)
            {
                writeToOutput(" ==========>\n" + xmlResponse +
                                              "<==========================\n");
            }

            return xmlResponse;
        }
        catch (AxisFault af)
        {
            writeToOutput("OSSSynchronousSession.process Exception: " +
                                            af.getMessage() + "  Fault String: " +
                                            af.getFaultString());
            // The fault strings NO_OCS_CONNECTION and LOGGED_OFF end the process here, and so does
            // every other fault, just below.
            if (af.getFaultString().compareTo("NO_OCS_CONNECTION") == 0 ||
                    af.getFaultString().compareTo("LOGGED_OFF") == 0)
            {
                System.exit(0);
                return "";
            }
            // End of the program
            System.exit(0);
        }
        catch (Exception e)
        {
            writeToOutput("OSSSynchronousSession.process Exception: " + e.getMessage());
            System.exit(0);
        }

        return "";

    }

    /**
     * Builds an indented clientInfo element with a loginId child and, only when clientData is not
     * null, a clientData child; values are inserted as given.
     */
    protected String xml_client_info(final String loginId, final String clientData)
    {
        String rv = new String();
        rv = tab(1) + write_xml_start_tag("clientInfo") + newLine();
        rv += tab(2) + write_xml_element("loginId", loginId) + newLine();
        if (clientData != null)
        {
            rv += tab(2) + write_xml_element("clientData", clientData) + newLine();
        }
        rv += tab(1) + write_xml_end_tag("clientInfo");
        return rv;
    }

    /**
     * Opens the root element and declares the xsi namespace that the xsi:type attributes on
     * command elements rely on; xml_footer closes the same element.
     */
    private String xml_header()
    {
        return "<BelritoDocument protocol=\"OCI\" "
                        + "xmlns=\"C\" "
                        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    }

    private String xml_footer()
    {
        return "</BelritoDocument>";
    }

    /**
     * For tag a, attName b and attValue c this returns <a b = "c">, with spaces around the equals
     * sign.
     */
    private String write_xml_tag_n_attribute(final String tag, final String attName,
            final String attValue)
    {
        String element = new String();
        element += "<";
        element += tag;
        element += " ";
        element += attName;
        element += " = \"";
        element += attValue;
        element += "\"";
        element += ">";
        return element;
    }

    private String write_xml_start_tag(final String tag)
    {
        String rv = new String();
        rv += "<";
        rv += tag;
        rv += ">";
        return rv;
    }

    private String write_xml_end_tag(final String tag)
    {
        String rv = new String();
        rv += "<";
        rv += "/";
        rv += tag;
        rv += ">";
        return rv;
    }

    /**
     * For example, elementTag loginId with value u1 gives <loginId>u1</loginId>.
     */
    private String write_xml_element(final String elementTag, final String value)
    {
        String element = new String();
        element += write_xml_start_tag(elementTag);
        element += value;
        element += write_xml_end_tag(elementTag);
        return element;
    }

    private String newLine()
    {
        return "\n";
    }

    /**
     * Four spaces per level, so tab(2) gives 8 spaces; zero or a negative count gives an empty
     * string.
     */
    private String tab(int num)
    {
        String rv = "";
        while (num-- > 0)
        {
            rv += "    ";
        }
        return rv;
    }

    /**
     * Parses key=value lines. Keys match case-insensitively, # lines and blank lines are skipped,
     * and keys with an empty value are ignored. An unknown key, a line with no key, a bad
     * quietMode or a non-numeric number stops reading and fails; a bad runMode fails but reading
     * goes on. Cross-checks between keys run only if no line failed.
     */
    private boolean readConfigFile(String configFile)
    {
        LineNumberReader lnr;
        String configLine;
        String key;
        String value;
        int lineNum = 0;
        boolean retVal = true;
        int equalIndx;
        int singleFileRunLine=0;
        int multipleFileRunLine=0;
        int pauseTimeRunLine=0;
        int pauseTimeReqLine=0;
        int numRunsLine=0;

        key = null;
        // Set before parsing so that config-file runs log to ociClient.result unless
        // resultOutputFile names another file.
        resultOutputFile = "ociClient.result";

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
                if (configLine.startsWith("#"))
                    continue;

                if (configLine.length() <= 0)
                    continue;

                value = null;
                key = null;
                equalIndx = configLine.indexOf("=", 0);
                if (equalIndx > 0)
                {
                    key = configLine.substring(0, equalIndx);
                    key = key.trim();
                }

                // When there is no '=', equalIndx is -1 and becomes 0, so the whole line is taken
                // as the value while key stays null.
                if (++equalIndx < configLine.length())
                {
                    value = configLine.substring(equalIndx);
                    value = value.trim();
                }

                // A line with no key ends parsing with failure.
                if (key == null || key.length() == 0)
                {
                    retVal = false;
                    break;
                }

                if (value == null || value.length() == 0)
                    continue;

                // Each accepted pair is echoed with System.out.println directly, so it appears on
                // stdout but never in the result file.
                System.out.println("key [" + key + "] \t" + "value [" +
                        value + "]");

                if (key.equalsIgnoreCase("url"))
                    url = value;
                else if (key.equalsIgnoreCase("userId"))
                    loginId = value;
                else if (key.equalsIgnoreCase("password"))
                    password = value;
                else if (key.equalsIgnoreCase("runMode"))
                {
                    if (value.equalsIgnoreCase("Single"))
                        runMode = SINGLE_FILE_RUN;
                    else if (value.equalsIgnoreCase("Multiple"))
                        runMode = MULTIPLE_FILE_RUN;
                    else
                    {
                        writeToOutput("ociClient Config File: " + configFile
                                + ", Line #: " + lineNum
                                + ", runMode must be one of: Single, Multiple");
                        retVal = false;
                    }
                }
                else if (key.equalsIgnoreCase("singleInputFile"))
                {
                    inputXMLFile = value;
                    singleFileRunLine = lineNum;
                }
                else if (key.equalsIgnoreCase("singleOutputFile"))
                    outputXMLFile = value;
                else if (key.equalsIgnoreCase("multipleInputFile"))
                {
                    multipleInputXMLFile = value;
                    multipleFileRunLine = lineNum;
                }
                else if (key.equalsIgnoreCase("pauseTimeBeforeRunStart"))
                {
                    // A NumberFormatException from any of these parses leaves the loop and is
                    // reported by the catch below with the current line number and key.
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
                        quietMode = true;
                    else if (value.equalsIgnoreCase("false"))
                        quietMode = false;
                    else
                    {
                        writeToOutput("Config File: " + configFile
                                + ", Line #: " + lineNum
                                + ", quietMode must be one of: true, false");
                        retVal = false;
                        break;
                    }
                }
                else if (key.equalsIgnoreCase("resultOutputFile"))
                {
                    resultOutputFile = value;
                }
                else if (key.equalsIgnoreCase("loginRequestName"))
                {
                    loginRequestName = value;
                }
                else
                {
                    writeToOutput("Config File: " + configFile +
                                ", Line #: " + lineNum +
                                ", Unknown key: " + key);
                    retVal = false;
                    break;
                }

            }

        }
        catch (IOException e)
        {
            writeToOutput("IOException reading: " + configFile + ", Exception: " +
                                        e.getMessage());
            retVal = false;
        }
        catch (NumberFormatException e)
        {
                // The exception ends the loop, so lines after the bad number are not read.
                writeToOutput("Config File: " + configFile +
                                            ", Line #: " + lineNum +
                                            ", " + key  + " must be a number");
                retVal = false;
        }
        try { lnr.close(); } catch (IOException e) {}

        if (retVal)
        {
            // Each message uses the line where the related key was seen, which stays 0 if that key
            // never appeared.
            if (runMode == SINGLE_FILE_RUN && inputXMLFile == null)
            {
                writeToOutput("Config File: " + configFile +
                                            ", Line #: " + singleFileRunLine +
                                            "singleInputFile needs to be specified for runMode: Single");
                retVal = false;
            }
            else if (runMode == MULTIPLE_FILE_RUN)
            {
                if (multipleInputXMLFile == null)
                {
                    writeToOutput("Config File: " + configFile +
                                            ", Line #: " +  multipleFileRunLine +
                                            " multipleInputFile needs to be specified for runMode: Multiple");
                    retVal = false;
                }
                else if (numRuns <= 0)
                {
                    writeToOutput("Config File: " + configFile +
                                            ", Line #: " +  numRunsLine +
                                            " numberOfRuns must be >= 1");
                    retVal = false;
                }
                else if (pauseTimeBefRunStart < 0)
                {
                    writeToOutput("Config File: " + configFile +
                                        ", Line #: " +  pauseTimeRunLine +
                                        " pauseTimeBeforeRunStart must be >= 0");
                    retVal = false;
                }
                else if (pauseTimeBtwnReq < 0)
                {
                    writeToOutput("Config File: " + configFile +
                                        ", Line #: " +  pauseTimeReqLine +
                                        " pauseTimeBetweenRequests must be >= 0");
                    retVal = false;
                }
            }
        }

        return retVal;

    }

    /**
     * A FileOutputStream truncates an existing file. If opening fails, outputFd stays null and
     * writeToOutput goes to stdout only, with a warning.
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
                System.out.println("FileNotFoundException opening file: " +
                        resultOutputFile + ", exception: " + e.getMessage() +
                        " -- WARNING: MESSAGES WILL BE WRITTEN ONLY TO STDOUT");
            }
        }
    }

    /**
     * Prints to stdout first, then, if the result file is open, writes the same text with a
     * newline added, since println supplies one only for stdout. The bytes use the platform
     * default charset.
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
            System.out.println("IOException writing to file: " +
                    resultOutputFile + ", exception: " + e.getMessage() +
                    " -- WARNING: JUST WRITING TO STDOUT");
        }
    }

    private void closeOutput()
    {
        try
        {
            if (outputFd != null)
            {
                outputFd.close();
                // Clearing the field makes later writeToOutput calls print to stdout only instead
                // of writing to a closed stream.
                outputFd = null;
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Sent through writeToOutput; because main calls it before openOutput, help text reaches
     * stdout only.
     */
    private void printHelp()
    {
        writeToOutput("startociClient configFile");
        writeToOutput("startociClient loginId password [-i inputXMLFile] " +
                "[-o outputXMLFile] [-h host] [-p port] [-l loginRequestName] [-u url]");
        writeToOutput("               loginId           LoginId of the user (mandatory)");
        writeToOutput("               password          Password of the user (mandatory)");

        writeToOutput("               -i inputXMLFile   File containing the XML Request");
        writeToOutput("               -o outputXMLFile  File to write the XML Response. File is over-written.");
        writeToOutput("                                 If not provided will default to: inputXMLFile.response.xml)");

        writeToOutput("               -u url            url of the service endpoint, i.e. http://localhost/webservice/services/ProvisioningService");
        writeToOutput("               -l loginRequest   name of the login request, i.e. LoginRequest14sp4");
    }
}
