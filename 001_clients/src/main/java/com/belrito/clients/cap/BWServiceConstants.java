/*
 * Holds XML element and attribute names as string constants. Interface fields are implicitly
 * static and final, so every class that implements or imports this interface shares one spelling
 * of each name.
 */
package com.belrito.clients.cap;

/*
 * Interface to expose the element and attribute names that MessageParser matches.
 */
public interface BWServiceConstants {

	public static final String OSS_MSG_TAG_CLIENTINFO = "clientInfo";
	public static final String OSS_MSG_TAG_LOGIN_ID = "loginId";
	public static final String RESPONSE_ID = "responseId";
	public static final String OSS_MSG_ATTR_COMMAND_TYPE = "commandType";
	public static final String ERROR = "error";
	public static final String MSG_ATTR_USER_UID = "userUid";
	public static final String MSG_ATTR_FAILURE_CAUSE = "failureCause";
	public static final String MSG_TAG_ID = "id";

}
