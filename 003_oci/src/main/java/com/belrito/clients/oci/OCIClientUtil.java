package com.belrito.clients.oci;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Helpers shared by the OCI, OSS and CAP clients: time stamps, the password digests of the
 * secure login, and the formatting of the responses.
 */
public class OCIClientUtil
{
    /**
     * @return the current local date and time, to the millisecond.
     */
    public static String getCurrentDataTime()
    {
        // Local time zone. SimpleDateFormat is not thread-safe, so each call makes a new one.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * @return the SHA-1 digest of the text in lowercase hex, or null on failure.
     */
    public static String shaMessageDigest(String text)
    {
        return messageDigest("SHA-1", text);
    }

    /**
     * @return the MD5 digest of the text in lowercase hex, or null on failure.
     */
    public static String md5MessageDigest(String text)
    {
        return messageDigest("MD5", text);
    }

    private static String messageDigest(String algorithm, String text)
    {
        try
        {
            // The text is hashed as UTF-8, so non-ASCII input gives the same digest on every
            // platform.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zeros, so the output is padded to two hex digits per byte:
            // SHA-1's 20 bytes give %040x.
            return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
        }
        catch (Exception e)
        {
            // An unknown algorithm or null text gives null instead of an exception.
            return null;
        }
    }

    /**
     * Indents an XML document. Null stays null; text that is not XML comes back unchanged.
     */
    public static String formatOutput(String xml)
    {
        if (xml == null)
            return null;
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent width to two spaces for the JDK's built-in transformer, which reads
            // this key.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            // Any failure, parse errors included, returns the input unchanged.
            return xml;
        }
    }
}
