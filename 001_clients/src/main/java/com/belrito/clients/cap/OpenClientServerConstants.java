/*
 * Constants shared by the client and server code: the XML encoding that MessageParser sets on its
 * input, index values for servers, connections and message system types, connection id prefixes,
 * authentication failure cause names, the property names for the initial host and port of a CORBA
 * ORB, and the tag names of the protocol document.
 */
package com.belrito.clients.cap;

/*
 * Interface to expose constants of the client server framework.
 */ 
public interface OpenClientServerConstants {
	
	public static final String XML_ENCODING = "UTF-8";
	
    /**
     * The server indices and the connection kinds both use 0 and 1, so the two sets are told apart
     * only by where they are used.
     */
    public static final int PRIMARY_SERVER = 0;
    public static final int REDUNDANT_SERVER = 1;
    public static final int CLIENT_CONNECTION  = 0;
    public static final int SERVER_CONNECTION  = 1;
    
    public static final String CLIENT_CONN_ID_PREFIX = "ClientTCPConnection";
    public static final String PRIM_SERVER_CONN_ID_PREFIX = "PrimaryServerCAPConnection";
    public static final String REDUN_SERVER_CONN_ID_PREFIX = "RedundantServerCAPConnection";    
    
    public static final String AUTH_FAIL_UNKNOWN_ID = "UnknownID";
    public static final String AUTH_FAIL_NS_CONNECTIVITY = "NetworkServerConnectivityFailure";
	public static final String AUTH_FAIL_EXT_AUTH_ERROR = "ExternalAuthenticationError";

	public static final String OSS_HOST_ENV_NAME = "org.omg.CORBA.ORBInitialHost";
	public static final String OSS_PORT_ENV_NAME = "org.omg.CORBA.ORBInitialPort";
	
	public final static String NSOSS_PROT_NAME = "NSOSS";
	public final static String NSOSS_VERSION_NAME = "9.0";
	
	public static final String XML_TAG_BELRITO_DOCUMENT_NS = 
		"com.belrito.protocols.nsoss.BelritoDocument";
	public static final String XML_TAG_CMD_ARRAY_NS = "commandArray";
	public static final String XML_TAG_COMMAND_NS = "com.belrito.protocols.nsoss.Command";
	/**
	 * A full closing tag, matched as literal text rather than as a tag name.
	 */
	public static final String TAG_BELRITO_DOCUMENT_END_NS = "</com.belrito.protocols.nsoss.BelritoDocument>";

	public static final int ASOSS = 0;
	public static final int NSOSS = 1;
	/**
	 * Equals the count of the two type indices above, so it can serve as the length of an array
	 * indexed by them.
	 */
	public static final int NUM_OSS_TYPES = 2;

}
