package com.belrito.clients.oci.bcct;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Object representing a generic BCCT packet to send and receive
 */
public class Packet implements Comparable<Packet> {

	// ================================================================================
	//      Constants
	// ================================================================================
	
	// Packet types:
	public static final byte TYPE_PROT_REG_REQUEST		= 0;	// Protocol registration Request
	public static final byte TYPE_PROT_REG_RESPONSE		= 1;	// Protocol registration Response
	public static final byte TYPE_MESSAGE				= 2;	// Message (e.g. XML document)
	public static final byte TYPE_RESPONSE				= 3;	// Response (to a message)
	public static final byte TYPE_KEEP_ALIVE			= 4;	// Keep Alive
	public static final byte TYPE_PROT_UNREG			= 5;	// Protocol UNregistration
	
	//Status
	public static final byte STATUS_SUCCESS				= 0;	// Status SUCCESS
	public static final byte STATUS_ERROR				= 1;	// Status ERROR
	public static final byte STATUS_EXCEPTION_MESSAGE	= 2;	// Status Exception Message
	
	// ErrorCode
	public static final byte ERROR_CODE_NONE							= 0;	// success
	public static final byte ERROR_CODE_HOST_NOT_AUTHORIZED				= 1;    // host not authorized
	public static final byte ERROR_CODE_PROTOCOL_NOT_AUTHORIZED			= 2;	// protocol not authorized
	public static final byte ERROR_CODE_INTERFACE_NOT_AUTHORIZED		= 3;	// interface not authorized
	
	// ================================================================================
	//      Packet Header
	// ================================================================================
	
	public static class Header {

		// static BCCT "magic cookie", 4 characters indicating start of BCCT Packet: "BCCT" (0x42, 0x43, 0x43, 0x54)
		public static byte[] packetDelimiter = {0x42, 0x43, 0x43, 0x54};

		// value of repliesTo field indicating this is not a reply to another packet
		public static long NOT_A_REPLY = -1L;

		// Internal variable used to assign unique ID to each packet
		private static int nextMsgId = 0;
		/**
		 * Guards nextMsgId so that headers built on different threads get distinct IDs.
		 */
		private static final Object lockNextMsgId = new Object();

		/** Fixed header length in bytes (packet delimiter, version, message ID, type, size, etc. until payload begins) */
		public static final int HEADER_SERIALIZED_SIZE = 36;

		/** Packet Header */

		// Packet delimiter (static BCCT "magic cookie")
		public byte[] delimiter = packetDelimiter.clone();

		/** Protocol version major */
		public short versionMajor = 1;
		/** Protocol version minor */
		public short versionMinor = 0;

		/** Message ID */
		private long msgId;

		/** Packet type */
		public byte type;

		/** Indicates if a reply is expected */
		public boolean replyExpected = false;
		/** Indicates the status of the response */
		public byte status = STATUS_SUCCESS;
		/** Error Code, 0 = success, otherwise = error */
		public byte errorCode = ERROR_CODE_NONE;
		/** Protocol code identifying the used protocol (unused for some packet types) */
		public short protocol;
		/** Amount of time (in seconds) remaining before the next keep alive should be received, 0 = keep alive not used */
		public short nextKeepAlive; 
		/** Message ID (of previous packet) this packet corresponds to, -1 = not a reply */
		public long repliesTo = NOT_A_REPLY;
		/** Size of the following payload (in bytes), 0 = empty payload */
		public int payloadSize; 

		public long getMsgId() {
			return msgId;
		}

		// Hint: When sending a packet, do not touch/assign the Message ID. It is updated by the constructor according to the next ID to be used.
		public Header() {
			synchronized(lockNextMsgId) {
				msgId = nextMsgId++;
			}
		}
		
		/** Creates a header with the given message ID; used when unserializing a header */
		protected Header(long msgId) {
			// Does not take an ID from the shared counter; the real ID is read from the stream
			// afterwards.
			this.msgId = msgId;
		}
		
		public static String typeToString(int type) {
			switch(type) {
				case TYPE_PROT_REG_REQUEST:		return "PROTOCOL REGISTRATION REQUEST";
				case TYPE_PROT_REG_RESPONSE:	return "PROTOCOL REGISTRATION RESPONSE";
				case TYPE_MESSAGE:				return "MESSAGE";
				case TYPE_RESPONSE:				return "RESPONSE";
				case TYPE_KEEP_ALIVE:			return "KEEP_ALIVE";
				case TYPE_PROT_UNREG:            return "PROTOCOL UNREGISTRATION";
				default: 						return "UNKNOWN TYPE"; 
			}
		}
		
		public static String statusToString(int status) {
			switch(status) {
				case STATUS_SUCCESS:			return "SUCCESS";
				case STATUS_ERROR:				return "ERROR";
				case STATUS_EXCEPTION_MESSAGE:	return "EXCEPTION MESSAGE";
				default: 						return "UNKNOWN TYPE"; 
			}
		}

		/** Return the header as a string, useful for debugging purposes */
		@Override
		public String toString() {
			return new StringBuilder()
				.append("Version: ").append(versionMajor).append(".").append(versionMinor).append("\n")
				.append("Message ID: ").append(msgId).append("\n")
				.append("Type: ").append(typeToString(type)).append("\n")
				.append("Protocol: ").append(protocol).append("\n")
				.append("Status: ").append(statusToString(status)).append("\n")
				.append("Replies to: ").append(repliesTo).append("\n")
				.append("Reply expected: ").append(replyExpected).append("\n")
				.append("Payload size: ").append(payloadSize).append("\n")
				.toString();
		}
		
	}

	// ================================================================================
	//      Packet body
	// ================================================================================
	
	/** Header of the packet */
	public Header header;
	/** Body/payload of the packet */
	public ByteBuffer payload = null;
	
	// ================================================================================
	//      Class Methods
	// ================================================================================
	
	/** Used to assign priority to an outgoing packet; the packet with the highest priority is sent first. */
	private int priority;

	/** Constructor if header and payload are specified when creating a new Packet */
	protected Packet(Header header, ByteBuffer payload) {
		this.header = header;
		this.payload = payload;
	}

	/** Default constructor for a packet */
	public Packet() {
		// The header takes the next message ID; the payload stays null.
		header = new Header();
	}

	/** Constructor when creating a Packet from an incoming message */
	public Packet(ByteBuffer msg) {
		// msg must be in write mode, with its position at the end of the received bytes. The
		// header is null if fewer than 36 bytes or a wrong delimiter were given.
		this.header = unserializeHeader(msg);
		// Whatever follows the 36 header bytes becomes the payload, which may be empty.
		payload = ByteBuffer.allocate(msg.limit() - msg.position());
		payload.put(msg);
		payload.flip();
	}

	/** Constructor when creating a Packet with a NULL payload */
	public Packet(byte type, short protocol) throws Exception {
		init(type, protocol, null);
	}

	/** Constructor when creating a Packet with a Payload */
	public Packet(byte type, short protocol, ByteBuffer payload) throws Exception {
		init(type, protocol, payload);
	}
	
	/** Default initialization */
	private void init(byte type, short protocol, ByteBuffer payload) throws Exception {
		header = new Header();
		header.type = type;
		header.replyExpected = false;
		header.repliesTo = Header.NOT_A_REPLY;
		header.status = STATUS_SUCCESS;
		header.errorCode = ERROR_CODE_NONE;
		header.nextKeepAlive = 0; // 0 means keep alive packets are not used
		header.protocol = protocol;
		// Stays 0 even when a payload is given. serialize recomputes it, but a caller that sizes a
		// buffer from it beforehand must set it itself.
		header.payloadSize = 0;
		this.payload = payload;
	}

	/** Sets the new keep alive value.
	 * @param nextKeepAlive the new keep alive value to set */
	public void setNextKeepAlive(short nextKeepAlive) {
		header.nextKeepAlive = nextKeepAlive;
	}
	
	/** Constructor of a Packet instance using an exception */
	public Packet(byte type, short protocol, Exception e) throws Exception {
		header = new Header();
		header.type = type;
		header.replyExpected = false;
		header.repliesTo = Header.NOT_A_REPLY;
		header.status = STATUS_EXCEPTION_MESSAGE;
		header.errorCode = ERROR_CODE_NONE;
		header.nextKeepAlive = 0; // 0 means keep alive packets are not used
		header.protocol = protocol;
		// Uses the platform default charset. A null exception message gives an empty payload and
		// payloadSize 0.
		ByteBuffer msg = ByteBuffer.wrap(e.getMessage() == null ? new byte[0] : e.getMessage().getBytes());
		payload = msg;
		header.payloadSize = msg.remaining();
	}
	
	/** Used to assign priority to an outgoing packet; the packet with the highest priority is sent first. */
	public void assignPriority(int priority) {
		this.priority = priority;
	}

	/** Compares priority of this packet with the provided packet instance; the packet with the highest priority is sent first. */
	public int compareTo(Packet compared) {
		// Higher priority sorts first. For example, with priorities 5 and 2, comparing the first
		// to the second gives 2 - 5 = -3, so the packet with priority 5 comes first.
		return compared.priority - priority;
	}
	
	/** Returns the type of the received packet */
	public int getType() {
		return header.type;
	}

	/** Returns protocol of the received packet */
	public short getProtocol() {
		return header.protocol;
	}	
	
	/** Marks this packet as a reply to the given packet. */
	public void isReplyTo(Packet origPacket) {
		// Links the reply by the original's message ID; this is the receiver's ID when the
		// original was unserialized.
		header.repliesTo = origPacket.header.msgId; 
	}

	/** Specifies if a reply is expected for this packet it sent over the network. */
	public void setReplyExpected(boolean expected) {
		header.replyExpected = expected;
	}
	
	/** Serialize the header of the packet into a ByteBuffer instance */
	private void serializeHeader(ByteBuffer buffer) throws Exception {
		// The field order and widths must match unserializeHeader: 4+2+2+8+1+1+1+1+2+2+8+4 = 36
		// bytes. The default byte order of ByteBuffer is big-endian.
		buffer.put(header.delimiter);
		buffer.putShort(header.versionMajor);
		buffer.putShort(header.versionMinor);
		buffer.putLong(header.msgId);
		buffer.put(header.type);
		buffer.put(header.replyExpected ? (byte) 0x01 : (byte) 0x00);
		buffer.put(header.status);
		buffer.put(header.errorCode);
		buffer.putShort(header.protocol);
		buffer.putShort(header.nextKeepAlive);
		buffer.putLong(header.repliesTo);
		buffer.putInt(header.payloadSize);
	}

	/** Serialize the header + payload of the packet into a ByteBuffer instance */
	public void serialize(ByteBuffer buffer) throws Exception {
		// 1: Mark current position of the buffer (to rewrite header afterwards)
		int headerPos = buffer.position();

		// 2: Prepare new buffer indicator just after where the header should be placed
		int payloadStartPos = headerPos + Header.HEADER_SERIALIZED_SIZE;
		// The payload is written first, because payloadSize is only known once it has been put.
		// The buffer needs room for 36 bytes plus the remaining payload bytes from its current
		// position.
		buffer.position(payloadStartPos);

		// 3: Put packet payload
		if(payload != null) buffer.put(payload);
		// Putting the payload advances its position, so serializing the same packet again writes
		// an empty payload unless the payload is rewound.
		int payloadEndPos = buffer.position();

		// 4: Re-assign payload size
		header.payloadSize = payloadEndPos - payloadStartPos;

		// 5: Set buffer position at the place where the header should be placed
		buffer.position(headerPos);

		// 6: Put packet header
		serializeHeader(buffer);

		// 7: Set buffer position to end of payload
		buffer.position(payloadEndPos);
	}

	public static Header unserializeHeader(ByteBuffer buffer) {
		// Expects a buffer in write mode: position is the number of bytes written, and at least 36
		// are needed. With fewer, the buffer is left untouched.
		if(buffer.position() < Packet.Header.HEADER_SERIALIZED_SIZE) {
			return null;
		}
		// Flips the caller's buffer to read mode; afterwards, its position is just past the
		// header.
		buffer.flip();
		Packet.Header header = new Packet.Header(0L); // will contain the unserialized header
		
		// Reads into this header's own copy of the delimiter, so the shared packetDelimiter stays
		// unchanged for the comparison.
		buffer.get(header.delimiter, 0, 4);
		if(!Arrays.equals(header.delimiter, Header.packetDelimiter)) {
			return null;
		}
		header.versionMajor = buffer.getShort();
		header.versionMinor = buffer.getShort();
		header.msgId = buffer.getLong();
		header.type = buffer.get();
		header.replyExpected = (buffer.get() != 0);
		header.status = buffer.get();
		header.errorCode = buffer.get();
		header.protocol = buffer.getShort();
		header.nextKeepAlive = buffer.getShort();
		header.repliesTo = buffer.getLong();
		// payloadSize is taken from the stream as sent and is not checked against the bytes
		// present.
		header.payloadSize = buffer.getInt();
		
		// Prepare to read the payload
		return header;
	}
	
}
