/*
 * Drives this package's BWXMLGenerator through init, header, tag with attribute, element, end tag,
 * footer, a log line and cleanup, then compares the written bytes exactly. The init array's fifth
 * entry names the document's folder, and the sixth also points at the temporary folder, where the
 * log appears. The second test checks ISO-8859-1 output and that a write after reinit, or a
 * document in a missing folder, raises UncheckedIOException.
 */
package com.belrito.clients.oss;

import static org.junit.Assert.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BWXMLGeneratorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesTheDocumentAndTheLog() throws Exception {
		String path = dir.getRoot().getPath();
		BWXMLGenerator generator = new BWXMLGenerator("request.xml");
		generator.init(new String[] {"", "", "", "", path, path});
		generator.generate_xml_header();
		generator.write_xml_tag_n_attribute("command", "commandType", "requestLogin");
		generator.write_xml_element("loginId", "alice");
		generator.write_xml_end_tag("command");
		generator.generate_xml_footer();
		generator.write_to_log("sent requestLogin");
		generator.cleanup();

		assertEquals(new File(path, "request.xml").getPath(), generator.get_xmlfile());
		// Attributes are written with spaces around the equals sign and no line breaks appear; the
		// header declares ISO-8859-1 encoding with protocol OSSP and version 11.0.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><BelritoDocument protocol = \"OSSP\"  version = \"11.0\" >"
				+ "<command commandType = \"requestLogin\"><loginId>alice</loginId></command></BelritoDocument>",
				new String(Files.readAllBytes(new File(generator.get_xmlfile()).toPath())));
		File[] logs = dir.getRoot().listFiles((d, name) -> name.startsWith("outputclient_"));
		assertEquals(1, logs.length);
		// One outputclient_ log must exist, holding the line followed by a carriage return.
		assertEquals("sent requestLogin\r", new String(Files.readAllBytes(logs[0].toPath())));
	}

	// The text went out in the platform's charset under an ISO-8859-1 declaration, and a stream
	// that could not be opened or written was passed over, to fail later or not at all
	@Test
	public void writesTheDeclaredEncodingAndReportsWhatFails() throws Exception {
		String path = dir.getRoot().getPath();
		BWXMLGenerator generator = new BWXMLGenerator("request.xml");
		generator.init(new String[] {"", "", "", "", path, path});
		// é takes one byte in ISO-8859-1 and two in UTF-8, so the ISO-8859-1 read-back below
		// matches only if the declared charset was used.
		generator.write_xml_element("loginId", "jos\u00e9");
		// reinit leaves the document closed, so writing afterwards must raise an exception rather
		// than be lost.
		generator.reinit();
		try {
			generator.write_xml_file("<more/>");
			fail("a write to the closed document passed");
		} catch (UncheckedIOException expected) {
		}
		generator.cleanup();
		assertEquals("<loginId>jos\u00e9</loginId>",
				new String(Files.readAllBytes(new File(path, "request.xml").toPath()), StandardCharsets.ISO_8859_1));

		try {
			new BWXMLGenerator("request.xml").init(new String[] {"", "", "", "", new File(path, "missing").getPath(), path});
			fail("a document in a missing folder was opened");
		} catch (UncheckedIOException expected) {
		}
	}
}
