/*
 * Builds an XML file through a stream that init opens, writing each tag or element as one encoded
 * fragment, and keeps a parallel log stream for text lines. The constructor fixes the XML file's
 * name, and a per-instance millisecond stamp names the log. The header must be written first and
 * the footer last, and cleanup releases both streams. Byte encoding follows the "BW_ENCODING"
 * setting of the default BWMessageDigest, which also fills the header's encoding attribute.
 */
package com.belrito.clients.oss;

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
	 * Set when the object is created, so two instances built in the same millisecond produce the
	 * same log name.
	 */
	private long fileId = System.currentTimeMillis();
	private File outputFile;
	private File logFile;

	/**
	 * The default XML name is "inputclient_" + fileId + ".xml", e.g. inputclient_1700.xml.
	 */
	BWXMLGenerator()
	{
		filename = "inputclient_" + this.fileId + ".xml";
	}

	BWXMLGenerator(String filename_in)
	{
		filename = filename_in;
	}


	public void cleanup()
	{
	  // Exceptions from close are swallowed, and out failing does not stop log from closing.
	  try
	  {
	     if (out != null) out.close();
      }
      catch(IOException e){}
	  try
	  {
	     if (log != null) log.close();
      }
      catch(IOException e){}

	}



	public void reinit() throws Exception
	{
	      // Closes only the XML stream; log stays open, and another init is needed before writing
	      // again.
	      out.close();
	}

    public void init()
    {
    	// If the user.home property is absent, a fixed path under home/ociuser is used instead.
    	outputFileName =   System.getProperty("user.home", File.separatorChar + "home" + File.separatorChar + "ociuser") + File.separatorChar  + filename ;
        outputFile  =  new File( outputFileName);

       try
       {
    	  out  = new FileOutputStream(outputFile);
       }
       catch(IOException e){ throw new UncheckedIOException(e); }

       logFileName = System.getProperty("user.home", File.separatorChar + "home" + File.separatorChar + "ociuser") + File.separatorChar  +  logName + fileId +".xml";
       logFile  =  new File( logFileName);

       try
       {
 	    log  = new FileOutputStream(logFile);
       }
       catch(IOException e){ throw new UncheckedIOException(e); }
    }

    public void init(String[] args)
    {
    	    // The XML directory comes from args[4] and the log directory from args[5]; fewer than
    	    // six entries throw ArrayIndexOutOfBoundsException.
    	    outputFileName =  args[4]  + File.separatorChar + filename ;
            outputFile  =  new File( outputFileName);

           try
           {
	        out  = new FileOutputStream(outputFile);
	       }
	       catch(IOException e){ throw new UncheckedIOException(e); }

		   logFileName =  args[5] + File.separatorChar + logName + fileId + ".xml";
		   logFile  =  new File( logFileName);
		   try
		   {
		      log  = new FileOutputStream(logFile);
		  }
		  catch(IOException e){ throw new UncheckedIOException(e); }
	}


	 public void generate_xml_header()
	{
   		 BWMessageDigest messages =  BWMessageDigest.getDefaultDigest();
		 // Header and root element go out as two separate writes with no line break between them.
		 write_xml_file("<?xml version=\"1.0\" encoding=\""+ messages.getValue("BW_ENCODING")  +"\"?>");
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
		write_xml_file(form_start_tag(  tagName));

	}

   public void write_xml_end_tag(String tagName)
	{
		write_xml_file(form_end_tag(  tagName));
	}

  /**
   * Produces <tag att_name = "att_value">, for example <x id = "7"> for ("x", "id", "7").
   */
  public void write_xml_tag_n_attribute(
    String tag,
    String att_name,
   String att_value)
	{
		String element = new String();
		element+="<";
		element+=tag;
		element+=" ";
		element+=att_name;
		element+=" = \"";
		element+=att_value;
		element+="\"";
		element+=">" ;
		write_xml_file(element);

   	}

   /**
    * Start tag, value and end tag are joined before one call to write_xml_file.
    */
   public void write_xml_element(String element_tag, String value)
	{
		String element = new String();
		element+=form_start_tag(element_tag);
		element+= value;
		element+= form_end_tag(element_tag);
		write_xml_file(element);
	}

   public void write_xml_file(String content)
	{
		// Any write before init fails, because out is still null.
		byte xml_char[] =  content.getBytes(Charset.forName(BWMessageDigest.getDefaultDigest().getValue("BW_ENCODING")));
		try
		{

			out.write(xml_char);
		}
		catch(IOException e){ throw new UncheckedIOException(e); }
	}

   public void write_to_log(String text)
	{
		// A carriage return alone is appended, and the bytes use the JVM default charset rather
		// than BW_ENCODING.
		text+="\r";
		byte xml_char[] =  text.getBytes();
		try
		{

			log.write(xml_char);
		}
		catch(IOException e){ throw new UncheckedIOException(e); }
	}


    /**
     * Null until init has run.
     */
    public String get_xmlfile()
	{
		return outputFileName;
	}

}
