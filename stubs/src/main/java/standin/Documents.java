// Stand-in for the server the clients talk to, for the tests and for trying the clients here; not the real server.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in server, not the real one: answers the OCI, OSSP and CAP documents that the clients
 * send, computing each answer from the request and the session state kept here.
 */
public class Documents
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern COMMAND_BODY = Pattern.compile("<command[^>]*>(.*)</command>", Pattern.DOTALL);
    private static final Pattern COMMAND_DATA = Pattern.compile("<commandData>(.*)</commandData>", Pattern.DOTALL);

    private static Properties users;
    /** OCI sessions by sessionId, OSSP sessions by loginId: user, nonce, logged in. */
    private static final Map<String, String[]> ociSessions = new HashMap<String, String[]>();
    private static final Map<String, String[]> osspSessions = new HashMap<String, String[]>();
    /** CAP nonces by user id, and registered userUids with their user id. */
    private static final Map<String, String> capNonces = new HashMap<String, String>();
    private static final Map<String, String> capUsers = new HashMap<String, String>();

    /**
     * Answers a document of the given protocol (OCI, OSSP or CAP). An OSSP request that is empty
     * or not XML gets a non-zero result.
     *
     * @throws Exception when the text is not an XML document of that protocol.
     */
    public static synchronized String handle(String text, String protocol) throws Exception
    {
        Document doc;
        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text.trim())));
        }
        catch (Exception e)
        {
            if (protocol.equals("OSSP"))
                return osspReply("", 4, "<reason>Not an XML document: " + e.getMessage() + "</reason>");
            throw e;
        }
        String declared = doc.getDocumentElement().getAttribute("protocol");
        if (!declared.equals(protocol))
            throw new IllegalArgumentException("Expected a " + protocol + " document, got protocol \"" + declared + "\"");
        if (protocol.equals("OCI"))
            return oci(doc, text);
        if (protocol.equals("OSSP"))
            return ossp(doc, text);
        return cap(doc);
    }

    private static String oci(Document doc, String text)
    {
        String sessionId = value(doc, "sessionId");
        Element command = (Element) doc.getElementsByTagName("command").item(0);
        String type = command == null ? "" : command.getAttribute("xsi:type");
        String[] session = ociSessions.get(sessionId);
        String userId = value(doc, "userId");

        if (type.equals("AuthenticationRequest"))
        {
            String nonce = nonce();
            ociSessions.put(sessionId, new String[] {userId, nonce, null});
            return ociReply(sessionId, "AuthenticationResponse", "<userId>" + userId + "</userId><nonce>" + nonce + "</nonce>");
        }
        if (type.startsWith("LoginRequest"))
        {
            if (session == null || !session[0].equals(userId))
                return ociError(sessionId, "No AuthenticationRequest for " + userId + " in this session");
            if (!signed(session[1], userId).equals(value(doc, "signedPassword")))
                return ociError(sessionId, "Invalid password for " + userId);
            session[2] = "in";
            return ociReply(sessionId, type.replace("Request", "Response"), "");
        }
        if (type.equals("SessionStartRequest"))
        {
            if (!value(doc, "password").equals(password(userId)))
                return ociError(sessionId, "Invalid user id or password");
            ociSessions.put(sessionId, new String[] {userId, null, "in"});
            return ociReply(sessionId, "SessionStartResponse", "");
        }
        if (type.equals("SessionStopRequest") || type.equals("LogoutRequest"))
        {
            ociSessions.remove(sessionId);
            return ociReply(sessionId, type.equals("LogoutRequest") ? "c:SuccessResponse" : "SessionStopResponse", "");
        }
        if (session == null || session[2] == null)
            return ociError(sessionId, "Not logged in");
        Matcher body = COMMAND_BODY.matcher(text);
        return ociReply(sessionId, type.replace("Request", "Response"), body.find() ? body.group(1).trim() : "");
    }

    private static String ociReply(String sessionId, String type, String content)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<BelritoDocument protocol=\"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<sessionId xmlns=\"\">" + sessionId + "</sessionId>"
                + "<command xsi:type=\"" + type + "\" xmlns=\"\">" + content + "</command></BelritoDocument>\n";
    }

    /** An OCI c:ErrorResponse with the reason in its summary. */
    public static String ociError(String sessionId, String summary)
    {
        return ociReply(sessionId, "c:ErrorResponse", "<summary>" + summary + "</summary>");
    }

    private static String ossp(Document doc, String text)
    {
        String commandType = ((Element) doc.getElementsByTagName("command").item(0)).getAttribute("commandType");
        String loginId = value(doc, "loginId");
        String[] session = osspSessions.get(loginId);

        if (commandType.equals("requestAuthentication"))
        {
            String nonce = nonce();
            osspSessions.put(loginId, new String[] {loginId, nonce, null});
            return osspReply(commandType, 0, "<nonce>" + nonce + "</nonce>");
        }
        if (commandType.equals("requestLogin"))
        {
            if (session == null)
                return osspReply(commandType, 2, "<reason>No requestAuthentication for " + loginId + "</reason>");
            if (!signed(session[1], loginId).equals(value(doc, "password")))
                return osspReply(commandType, 1, "<reason>Invalid password for " + loginId + "</reason>");
            session[2] = "in";
            return osspReply(commandType, 0, "");
        }
        if (commandType.equals("requestLogout"))
        {
            osspSessions.remove(loginId);
            return osspReply(commandType, 0, "");
        }
        if (session == null || session[2] == null)
            return osspReply(commandType, 3, "<reason>Not logged in</reason>");
        Matcher data = COMMAND_DATA.matcher(text);
        return osspReply(commandType, 0, data.find() ? data.group(1).trim() : "");
    }

    private static String osspReply(String commandType, int result, String content)
    {
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><BelritoDocument protocol=\"OSSP\" version=\"13.0\">"
                + "<command commandType=\"" + commandType + "\"><commandData><result>" + result + "</result>"
                + content + "</commandData></command></BelritoDocument>\n";
    }

    private static String cap(Document doc) throws Exception
    {
        String commandType = ((Element) doc.getElementsByTagName("command").item(0)).getAttribute("commandType");
        Element user = (Element) doc.getElementsByTagName("user").item(0);
        String id = value(doc, "id");
        String userUid = user.getAttribute("userUid");

        if (commandType.equals("registerAuthentication"))
        {
            if (password(id) == null)
                return capReply("registerAuthenticationResponse", "<user id=\"" + id + "\" failureCause=\"UnknownID\"/>");
            String nonce = nonce();
            capNonces.put(id, nonce);
            return capReply("registerAuthenticationResponse", "<user><id>" + id + "</id><nonce>" + nonce + "</nonce></user>");
        }
        if (commandType.equals("registerRequest"))
        {
            String nonce = capNonces.remove(id);
            if (password(id) == null || nonce == null)
                return capReply("registerResponse", "<user id=\"" + id + "\" failureCause=\"UnknownID\"/>");
            if (!signed(nonce, id).equals(value(doc, "securePassword")))
                return capReply("registerResponse", "<user id=\"" + id + "\" failureCause=\"ExternalAuthenticationError\"/>");
            String uid = nonce();
            capUsers.put(uid, id);
            return capReply("registerResponse", "<user id=\"" + id + "\" userUid=\"" + uid + "\"/>");
        }
        if (commandType.equals("acknowledgement"))
            return capReply("acknowledgementResponse", "");
        if (!capUsers.containsKey(userUid))
            throw new Exception("Unknown userUid: " + userUid);
        if (commandType.equals("unRegister"))
        {
            capUsers.remove(userUid);
            return capReply("unRegisterResponse", "<user userUid=\"" + userUid + "\"/>");
        }
        return capReply(commandType + "Response", "<user userUid=\"" + userUid + "\"><dialed>" + value(doc, "actionParam") + "</dialed></user>");
    }

    private static String capReply(String commandType, String content)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"CAP\" version=\"13.0\">"
                + "<command commandType=\"" + commandType + "\"><commandData>" + content + "</commandData></command></BelritoDocument>";
    }

    /** The text of the first element of that name, or "". */
    private static String value(Document doc, String tag)
    {
        org.w3c.dom.Node node = doc.getElementsByTagName(tag).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String nonce()
    {
        return String.valueOf(Math.abs(RANDOM.nextLong()));
    }

    /** MD5-hex of nonce + ":" + SHA1-hex(password), or "" for an unknown user. */
    private static String signed(String nonce, String userId)
    {
        String password = password(userId);
        return password == null ? "" : hex("MD5", nonce + ":" + hex("SHA-1", password));
    }

    private static String hex(String algorithm, String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The user's password from users.properties, or from the file that -Dstandin.users names. */
    private static String password(String userId)
    {
        if (users == null)
        {
            users = new Properties();
            String file = System.getProperty("standin.users");
            try
            {
                InputStream in = file == null ? Documents.class.getResourceAsStream("/users.properties") : new FileInputStream(file);
                users.load(in);
                in.close();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot read the users: " + e.getMessage(), e);
            }
        }
        return users.getProperty(userId);
    }
}
