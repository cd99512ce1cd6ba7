/*
 * Parses one XML message string at a time into a DOM tree and records a fixed set of values found
 * in it. parse clears all earlier results through initialize and builds the tree with a Xerces
 * DOMParser. It then walks the tree with extractInfo, which passes each element and attribute name
 * to setRequiredNodeValue to be matched against named constants. The tree stays inside the parser,
 * so the getters, removeResponseId, addReponseId and getText all work on the most recent parse and
 * are meant to be called after it.
 */
package com.belrito.clients.cap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/*
 * Class to parse XML messages and pick out the client info, login id, response id,
 * command type, error, user UID, failure cause and user id values.
 */ 

public class MessageParser {

	/**
	 * Character count of the last string given to parse; getText uses it to size its output buffer
	 * up front.
	 */
	private int messageLength;
	/**
	 * Reused across parses; its getDocument() is the tree of the latest successful parse, which
	 * getText and the two response id methods read and change.
	 */
	private DOMParser domp;
	private Parser xmlWriter;
	/**
	 * The volatile fields are written during the walk and read by the getters, so a thread reading
	 * a getter sees the latest written value.
	 */
	private volatile boolean hasClientInfo;
	private volatile boolean hasErrors;
	private volatile String commandType;
	private volatile String loginId;
	private volatile String responseId;
	private volatile String userUID;
	private volatile String userId;
	private volatile String failureCause;
	/**
	 * The element matched as client info, kept so a response id element can be removed from it or
	 * appended to it.
	 */
	private Node clientInfoNode;
	/**
	 * The last node, element or attribute, whose name matched RESPONSE_ID in document order.
	 */
	private Node responseIdNode;
	
	/**
	 * Strings start as "" rather than null, so the getters return "" before any parse.
	 */
	public MessageParser() {
	 hasClientInfo = false;
	 
	 hasErrors=false;commandType="";
	 loginId="";
	 responseId="";
	 userUID="";
	 userId="";
	 failureCause="";
	 
	 try {
		 domp = new DOMParser();
		 // Do not resolve external entities or external DTDs
		 domp.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 domp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 domp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		 
	 } catch(Exception ex) {
		 
	 }
	}
	
	/**
	 * Returns true once the tree is built and walked; otherwise the parser's exception reaches the
	 * caller. messageLength is set before parsing, so it changes even when parsing fails.
	 */
	public boolean parse(String msgStr) throws SAXException, IOException, Exception {
		// Every field and saved node is reset, so nothing of an earlier message is kept.
		initialize();
		messageLength = msgStr.length();
		
		try {
			StringReader inReader = new StringReader(msgStr);	 
			InputSource messageSource = new InputSource(inReader);
			messageSource.setEncoding(OpenClientServerConstants.XML_ENCODING);
		
			domp.parse(messageSource);
			Document doc = domp.getDocument();
			// The walk starts at the Document node, so the root element is reached as its first
			// child.
			extractInfo(doc);
			return true;
		} catch (IOException ex) {
			throw ex;
		} catch (SAXException ex) {
			throw ex;
		} catch (Exception ex) {
			throw ex;
		}
	}
 
	public boolean isOCI() {
		return false;	
	}
	
	public String getLoginId() {
		return loginId;
	}

	public String getCommandType() {
		return commandType;
	}
	
	public String getResponseId() {
		return responseId;
	}
	
	public boolean hasErrors() {
		return hasErrors;
	}
	
	public boolean hasClientInfo() {
		return hasClientInfo;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserUID() {
		return userUID;
	}

	public String getFailureCause() {
		return failureCause;
	}

	/**
	 * Writes out the current tree, including any response id added or removed since the parse. The
	 * buffer starts at the message length plus 128 bytes and grows if needed. Returns null when
	 * serializing fails.
	 */
	public String getText() {
		try {
			Document	thisDoc = domp.getDocument();
			final XMLSerializer	ser	= new XMLSerializer();	

			ByteArrayOutputStream byteOS = new ByteArrayOutputStream(messageLength + 128);
			ser.setOutputByteStream(byteOS);
			ser.serialize(thisDoc); 
			// The serializer writes UTF-8.
			return byteOS.toString("UTF-8");

		} catch (IOException ex) {
			return null;
		} catch (DOMException ex) {
			return null;
		} catch (NullPointerException nex) {
			return null;
		}
	}

	/**
	 * Depth-first, parent before children. An exception in one call ends only that subtree: it is
	 * caught there, and the parent's loop moves on to the next sibling.
	 */
	private void extractInfo(Node node) {
		Node child = null;
		try {
	
			if (node == null) {
				return;	
			}

			if(node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				
				// Special Code to get the client info node
				
				if ( (hasClientInfo() == false) && (nodeName.compareTo(BWServiceConstants.OSS_MSG_TAG_CLIENTINFO) == 0)) {
						setRequiredNodeValue(node, nodeName, "");
				}

				if (node.hasAttributes()) {
					NamedNodeMap attributes = node.getAttributes();
					int nSize = attributes.getLength();
					for (int i = 0; i < nSize; i++) {
						Attr attributeNode = (Attr) attributes.item(i);

						// Extract the attribute
						String tempName = attributeNode.getName();
						String tempValue = attributeNode.getValue();
						setRequiredNodeValue(attributeNode, tempName, tempValue);
					}
				}
				if( node.hasChildNodes()) {
					Node tempNode = node.getFirstChild();
					// An element's text is read only when its first child is text. For example,
					// <loginId>abc</loginId> sets loginId to "abc", but
					// <loginId><!--x-->abc</loginId> leaves it unset.
					if (tempNode.getNodeType() == Node.TEXT_NODE) {
						String tempName = node.getNodeName();
						String tempValue = tempNode.getNodeValue();
						setRequiredNodeValue(node, tempName, tempValue);
					}
				}
			}
		
			// Later matches overwrite earlier ones, so for a repeated name the last one in
			// document order is the value kept.
			child = node.getFirstChild();
			while(child != null) {
				extractInfo(child);
				child = child.getNextSibling();
			}
		} catch(Exception ex) {
			return;
		}
	}
	
	/*
	 * Function to remove responseId from a document
	 */
	public boolean removeResponseId() {
		// Returns false if no client info or response id was found in the last parse. removeChild
		// throws a DOMException unless the saved response id node is a direct child of the client
		// info node. The stored responseId string is not cleared.
		if (domp == null || clientInfoNode == null || responseIdNode == null) return false;
		clientInfoNode.removeChild(responseIdNode);
		return true;
	}
	
	/*
	 * Function to add responseId to a document
	 */
	public boolean addReponseId(String responseIdVal) {

		// Appends a new response id element after the client info node's other children, without
		// removing an existing one; the parsed fields are not updated.
		if (domp == null || clientInfoNode == null) return false;

		Document doc = domp.getDocument();

		if (doc == null) return false;
		Element responseNode = doc.createElement(BWServiceConstants.RESPONSE_ID);

		if (responseNode == null) return false;
		Text txtNode = doc.createTextNode(responseIdVal);

		if (txtNode == null) return true;

		// Add the Text node to the response node and add the new response node to the clientInfoNode
		responseNode.appendChild(txtNode);
		clientInfoNode.appendChild(responseNode);
		return true;
	}

	/**
	 * Names are compared in a fixed order and the first match wins; names that match nothing are
	 * ignored. The result is true in every case and callers do not use it.
	 */
	private boolean setRequiredNodeValue(Node node, String nodeName, String nodeValue) {
		if (nodeName.compareTo(BWServiceConstants.OSS_MSG_TAG_CLIENTINFO) == 0) {
			hasClientInfo = true;
			clientInfoNode = node;
			return true;
		} else if (nodeName.compareTo(BWServiceConstants.OSS_MSG_TAG_LOGIN_ID) == 0) {
			loginId = nodeValue;
			return true;
		} else if (nodeName.compareTo(BWServiceConstants.RESPONSE_ID) == 0) {
			responseId = nodeValue;
			responseIdNode = node;
			return true;
		} else if (nodeName.compareTo(BWServiceConstants.OSS_MSG_ATTR_COMMAND_TYPE) == 0) {
			commandType = nodeValue;
			return true;
		} else if (nodeName.compareTo(BWServiceConstants.ERROR) == 0) {
			// Set regardless of the contents
			hasErrors = true;
			return true;
		} else if (nodeName.compareTo(BWServiceConstants.MSG_ATTR_USER_UID) == 0) {
			userUID = nodeValue;
			return true;
		} else if (nodeName.compareTo(BWServiceConstants.MSG_ATTR_FAILURE_CAUSE) == 0) {
			failureCause = nodeValue;
			return true;
		} else if (nodeName.compareTo(BWServiceConstants.MSG_TAG_ID) == 0) {
			userId = nodeValue;
			return true;
		}

		return true;

	}

	/**
	 * Clears every parsed value and saved node so a new parse starts from the same state the
	 * constructor sets up.
	 */
	private void initialize() {
		hasClientInfo = false;
		hasErrors = false;
		commandType = "";
		loginId = "";
		responseId = "";
		userUID = "";
		userId = "";
		failureCause = "";
		clientInfoNode = null;
		responseIdNode = null;
	}
}
