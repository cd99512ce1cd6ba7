/*
 * Writes an XML document piece by piece into one file and free text into a separate log file, both
 * opened as output streams by init. The XML file name comes from the constructor, and the log file
 * name comes from a millisecond stamp taken when the object is built. Callers are expected to call
 * init, then generate_xml_header, then the tag and element writers, then generate_xml_footer, and
 * finally cleanup. Every XML write is encoded with the "BW_ENCODING" value of the default
 * BWMessageDigest, the same value that the header declares.
 */
package com.belrito.clients.oci;

import com.belrito.clients.oam.BWMessageDigest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public class BWXMLGenerator
{
	private static final String currentFileName = "inputclient.xml";
	private FileOutputStream out;
	private FileOutputStream log;
	private String filename;
	private String outputFileName;
	private String logFileName;
	private static final String logName = "outputclient_";
	/**
	 * Taken once per instance, so the default input name and the log name share this stamp, e.g.
	 * inputclient_1700.xml and outputclient_1700.xml.
	 */
	private long fileId = System.currentTimeMillis();
	private File outputFile;
	private File logFile;

	BWXMLGenerator()
	{
		filename = "inputclient_" + this.fileId + ".xml";
	}

	BWXMLGenerator(String filename_in)
	{
		filename = filename_in;
	}

	/**
	 * Each stream is closed in its own try, so a failure closing out still lets log be closed;
	 * close errors are dropped.
	 */
	public void cleanup()
	{
		try
		{
			if (out != null) out.close();
		}
		catch (IOException exception)
		{
		}
		try
		{
			if (log != null) log.close();
		}
		catch (IOException exception)
		{
		}

	}

	public void reinit() throws Exception
	{
		out.close();
	}

	public void init()
	{
		// With user.home unset, the fallback is separator+"home"+separator+"ociuser", and the file
		// name is appended after one more separator.
		outputFileName = System.getProperty("user.home", File.separatorChar + "home" + File.separatorChar + "ociuser") + File.separatorChar + filename;
		outputFile = new File(outputFileName);
		try
		{
			// FileOutputStream truncates an existing file of the same name instead of appending.
			out = new FileOutputStream(outputFile);
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException(exception);
		}
		logFileName = System.getProperty("user.home", File.separatorChar + "home" + File.separatorChar + "ociuser") + File.separatorChar + logName + fileId +".xml";
		logFile = new File(logFileName);
		try
		{
			log = new FileOutputStream(logFile);
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException(exception);
		}

	}

	/**
	 * Needs at least six arguments: args[4] is the XML directory and args[5] the log directory.
	 */
	public void init(String[] args)
	{
		outputFileName = args[4] + File.separatorChar + filename;
		outputFile = new File(outputFileName);
		try
		{
			out = new FileOutputStream(outputFile);
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException(exception);
		}

		logFileName = args[5] + File.separatorChar + logName + fileId + ".xml";
		logFile = new File(logFileName);
		try
		{
			log = new FileOutputStream(logFile);
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException(exception);
		}
	}

	public void generate_xml_header()
	{
		BWMessageDigest messages = BWMessageDigest.getDefaultDigest();
		write_xml_file("<?xml version=\"1.0\" encoding=\"" + messages.getValue("BW_ENCODING") + "\"?>");
		// No newline is written between fragments, so the whole document ends up on one line.
		write_xml_file("<BelritoDocument protocol = \"OSSP\"  version = \"11.0\" >");
	}

	public void generate_xml_footer()
	{
		write_xml_file("</BelritoDocument>");
	}

	String form_start_tag(String tagName){
		String rv = new String();
		rv += "<";
		rv += tagName;
		rv += ">";
		return rv;
	}

	String form_end_tag(String tagName){
		String rv = new String();
		rv += "<";
		rv += "/";
		rv += tagName;
		rv += ">";
		return rv;
	}

	public void write_xml_start_tag(String tagName)
	{
		write_xml_file(form_start_tag(tagName));

	}

	public void write_xml_end_tag(String tagName)
	{
		write_xml_file(form_end_tag(tagName));
	}

	/**
	 * For example, ("a", "b", "c") writes <a b = "c">, with spaces around the equals sign, and
	 * att_value is copied in without changes.
	 */
	public void write_xml_tag_n_attribute(String tag, String att_name, String att_value)
	{
		String element = new String();
		element += "<";
		element += tag;
		element += " ";
		element += att_name;
		element += " = \"";
		element += att_value;
		element += "\"";
		element += ">";
		write_xml_file(element);

	}

	/**
	 * For example, ("name", "x") writes <name>x</name> in a single write.
	 */
	public void write_xml_element(String element_tag, String value)
	{
		String element = new String();
		element += form_start_tag(element_tag);
		element += value;
		element += form_end_tag(element_tag);
		write_xml_file(element);
	}

	public void write_xml_file(String content)
	{
		// The encoding name is looked up again on every call; Charset.forName throws if the name
		// is unknown or unsupported.
		byte xml_char[] = content.getBytes(Charset.forName(BWMessageDigest.getDefaultDigest().getValue("BW_ENCODING")));
		try
		{
			out.write(xml_char);
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException(exception);
		}

	}

	public void write_to_log(String text)
	{
		text += "\r";
		// Uses the platform default charset, unlike the XML writes, and ends each entry with a
		// carriage return only.
		byte xml_char[] = text.getBytes();
		try
		{
			log.write(xml_char);
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException(exception);
		}
	}

	public String get_xmlfile()
	{
		return outputFileName;
	}
}
