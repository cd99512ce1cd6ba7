/*
 * Checks MessageParser on one CAP document. A single parse must fill every getter from the user
 * attributes, the id and loginId elements, the commandType attribute and the error element.
 * addReponseId must insert a responseId element at the end of clientInfo, which getText then
 * shows. A later parse of a different document must reset those values, and text that is not well
 * formed must raise SAXException.
 */
package com.belrito.clients.cap;

import static org.junit.Assert.*;

import org.junit.Test;
import org.xml.sax.SAXException;

public class MessageParserTest {

	/**
	 * DOC carries each name the parser looks for: userUid and failureCause as attributes of user,
	 * loginId inside clientInfo, and an error element, so both hasClientInfo and hasErrors hold.
	 */
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"CAP\">"
			+ "<clientInfo><loginId>alice</loginId></clientInfo>"
			+ "<command commandType=\"registerResponse\"><commandData>"
			+ "<user userUid=\"U7\" failureCause=\"UnknownID\"><id>alice@example</id></user><error>bad</error>"
			+ "</commandData></command></BelritoDocument>";

	@Test
	public void readsTheValuesAndEditsTheResponseId() throws Exception {
		MessageParser parser = new MessageParser();
		assertTrue(parser.parse(DOC));
		assertEquals("U7", parser.getUserUID());
		assertEquals("alice@example", parser.getUserId());
		assertEquals("registerResponse", parser.getCommandType());
		assertEquals("UnknownID", parser.getFailureCause());
		assertEquals("alice", parser.getLoginId());
		assertTrue(parser.hasClientInfo());
		assertTrue(parser.hasErrors());

		assertTrue(parser.addReponseId("R42"));
		assertTrue(parser.getText().contains("<clientInfo><loginId>alice</loginId><responseId>R42</responseId></clientInfo>"));

		parser.parse(parser.getText());
		assertEquals("R42", parser.getResponseId());
		assertTrue(parser.removeResponseId());
		assertFalse(parser.getText().contains("responseId"));
	}

	// The user, failure cause and response id node of the earlier message were kept
	@Test
	public void aSecondMessageKeepsNothingOfTheFirst() throws Exception {
		MessageParser parser = new MessageParser();
		parser.parse(DOC);
		parser.addReponseId("R42");
		parser.parse(parser.getText());
		// This document has an empty clientInfo and a bare command, so the getters must come back
		// as empty strings and there is no responseId to remove.
		parser.parse("<BelritoDocument protocol=\"CAP\"><clientInfo/><command commandType=\"acknowledgementResponse\"/></BelritoDocument>");
		assertEquals("", parser.getUserUID());
		assertEquals("", parser.getUserId());
		assertEquals("", parser.getFailureCause());
		assertFalse(parser.removeResponseId());
	}

	@Test(expected = SAXException.class)
	public void aDocumentThatIsNotWellFormedThrows() throws Exception {
		new MessageParser().parse("<BelritoDocument><command></BelritoDocument>");
	}
}
