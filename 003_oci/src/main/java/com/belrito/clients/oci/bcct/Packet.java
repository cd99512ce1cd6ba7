package com.belrito.clients.oci.bcct;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Represents a BCCT packet/message.
 * 
 * Define the header and the methods to serialize and unserialize it.
 * 
 * @define packetDelimiter byte[4] - "BCCT"
 * @define versionMajor    short
 * @define versionMinor    short
 * @define msgId           long
 * @define type            byte
 * @define replyExpected   byte
 * @define status          byte
 * @define errorCode       byte
 * @define protocol        short
 * @define nextKeepAlive   short
 * @define repliesTo       long
 * @define payloadSize     int
 * 
 */

public class Packet implements Comparable<Packet>
{
    // Types
    public static final byte TYPE_PROT_REG_REQUEST   = 0; // Protocol registration request
    public static final byte TYPE_PROT_REG_RESPONSE  = 1; // Protocol registration response
    public static final byte TYPE_MESSAGE            = 2; // Protocol message
    public static final byte TYPE_RESPONSE           = 3; // Protocol response to MESSAGE
    public static final byte TYPE_KEEP_ALIVE         = 4; // Keep-alive request sent to client
    public static final byte TYPE_PROT_UNREG         = 5; // Protocol unregistration

    // Status 
    public static final byte STATUS_SUCCESS           = 0; // Success
    public static final byte STATUS_ERROR             = 1; // Generic error
    public static final byte STATUS_EXCEPTION_MESSAGE = 2; // Exception

    // Error codes
    public static final byte ERROR_CODE_NONE                     = 0; // No error specified
    public static final byte ERROR_CODE_HOST_NOT_AUTHORIZED      = 1; // Connected host not authorized
    public static final byte ERROR_CODE_PROTOCOL_NOT_AUTHORIZED  = 2; // Protocol not authorized
    public static final byte ERROR_CODE_INTERFACE_NOT_AUTHORIZED = 3; // Protocol interface not authorized
    
    // Packet header
    static public class Header
    {
        public static byte[] packetDelimiter = {'B', 'C', 'C', 'T'};
        public static long NOT_A_REPLY       = -1;

        public static String typeToString(int type)
        {
            switch(type) {
                case TYPE_PROT_REG_REQUEST: return "PROTOCOL REGISTRATION REQUEST";
                case TYPE_PROT_REG_RESPONSE: return "PROTOCOL REGISTRATION RESPONSE";
                case TYPE_MESSAGE: return "MESSAGE";
                case TYPE_RESPONSE: return "RESPONSE";
                case TYPE_KEEP_ALIVE: return "KEEP_ALIVE";
                case TYPE_PROT_UNREG: return "PROTOCOL UNREGISTRATION";
            }
            
            return "UNKNOWN TYPE";
        }
        
        public static String statusToString(int status)
        {
            switch(status) {
                case Packet.STATUS_SUCCESS: return "SUCCESS";
                case Packet.STATUS_ERROR: return "ERROR";
                case Packet.STATUS_EXCEPTION_MESSAGE: return "EXCEPTION MESSAGE";
            }
            
            return "UNKNOWN TYPE";
        }
        
        private static int nextMsgId = 0;
        private static final Object lockNextMsgId = new Object();
        
        /**
         * 4 delimiter + 2 + 2 version + 8 msgId + 4 single bytes + 2 protocol + 2 keep-alive + 8
         * repliesTo + 4 payloadSize = 36. This must match serializeHeader.
         */
        public static final int HEADER_SERIALIZED_SIZE = 36;
        
        /**
         * Each header gets its own copy, so reading a delimiter into it never alters the shared
         * packetDelimiter.
         */
        public byte[] delimiter = packetDelimiter.clone();
        public short versionMajor = 1;
        public short versionMinor = 0;
        private long  msgId; // Read-only sequential assigned ID.
        public byte type;
        public boolean replyExpected = false;
        public byte status = STATUS_SUCCESS;
        public byte errorCode = ERROR_CODE_NONE;
        public short protocol;
        public short nextKeepAlive; // Time in seconds to the next keep-alive (0 if none).
        public long repliesTo = NOT_A_REPLY;
        public int payloadSize;

        /**
         * Constructor.
         */
        public Header() 
        {
            synchronized (lockNextMsgId) {
                // The lock keeps headers built concurrently from sharing an id. The counter is an
                // int, so after 2147483647 it wraps to negative ids.
                this.msgId = nextMsgId++;
            }
        }

        /**
         * Constructor used just for unserialize method.
         */
        protected Header(long msgId)
        {
            // Takes no id from the counter. unserializeHeader replaces it with the id read from
            // the buffer.
            this.msgId = msgId;
        }
        
        public long getMsgId() { return msgId; }

        public String toString()
        {
            StringBuilder l_strBuff = new StringBuilder();
            l_strBuff.append("Version: ").append(versionMajor).append(".").append(versionMinor).append("\n");
            l_strBuff.append("Message ID: ").append(msgId).append("\n");
            l_strBuff.append("Type: ").append(typeToString(type)).append("\n");
            l_strBuff.append("Protocol: ").append(protocol).append("\n");
            l_strBuff.append("Status: ").append(statusToString(status)).append("\n");
            l_strBuff.append("Replies to: ").append(repliesTo).append("\n");
            l_strBuff.append("Reply expected: ").append(replyExpected).append("\n");
            l_strBuff.append("Payload size: ").append(payloadSize).append("\n");
            
            return l_strBuff.toString();
        }
    }

    public Header header;
    public ByteBuffer payload = null;
    private int priority;

    protected Packet(Header header, ByteBuffer payload)
    {
        this.header = header;
        this.payload = payload;
    }

    public Packet()
    {
        header = new Header();
    }
    
    public Packet(ByteBuffer msg)
    {
        // msg must be in write mode, positioned just after the received bytes. If the header is
        // rejected, payload still takes whatever remains, so callers check header for null.
        header = unserializeHeader(msg);
        payload = ByteBuffer.allocate(msg.limit() - msg.position());
        payload.put(msg);
        payload.flip();
    }

    public Packet(byte type, short protocol) throws Exception
    {
        init(type, protocol, null);
    }

    public Packet(byte type, short protocol, ByteBuffer payload) throws Exception
    {
        init(type, protocol, payload);
    }
    
    private void init(byte type, short protocol, ByteBuffer payload) throws Exception
    {
        header = new Header();
        header.type = type;
        header.replyExpected = false;
        header.repliesTo = Header.NOT_A_REPLY;
        header.status = STATUS_SUCCESS;
        header.errorCode = ERROR_CODE_NONE;
        header.nextKeepAlive = 0;
        header.protocol = protocol;
        // Left at 0 even when there is a payload. serialize fills it in, but send sizes its buffer
        // from it first, so callers with a payload set it themselves.
        header.payloadSize = 0;
        this.payload = payload;
    }

    public void setNextKeepAlive(short nextKeepAlive) { header.nextKeepAlive = nextKeepAlive; }
    
    private byte[] getUTF8Bytes(String str) { 
        try { 
            return str.getBytes("UTF-8"); 
        } catch (UnsupportedEncodingException e) { 
            // Should never happen
            e.printStackTrace();
            return null; 
        } 
    }

    public Packet(byte type, short protocol, Exception e) throws Exception
    {
        header = new Header();
        header.type = type;
        header.replyExpected = false;
        header.repliesTo = Header.NOT_A_REPLY;
        header.status = STATUS_EXCEPTION_MESSAGE;
        header.errorCode = ERROR_CODE_NONE;
        header.nextKeepAlive = 0;
        header.protocol = protocol;
        
        // A null exception message becomes an empty payload of size 0. UTF-8 is supported on every
        // Java platform, so getUTF8Bytes does not return null here.
        ByteBuffer msg = ByteBuffer.wrap(getUTF8Bytes(e.getMessage() == null ? "" : e.getMessage()));
        payload = msg;
        header.payloadSize = msg.remaining();
    }

    public void assignPriority (int priority) { this.priority = priority; }

    public int compareTo(Packet compared)
    {
        // Higher priority sorts first: this at 5 against 2 gives -3. Priorities must differ by no
        // more than fits in an int.
        return compared.priority - this.priority;
    }

    public int getType() { return header.type; }

	public short getProtocol() { return header.protocol; }

    /**
     * Links a reply to its request through the request's msgId.
     */
    public void isReplyTo(Packet origPacket) { header.repliesTo = origPacket.header.msgId; }
    
	public void setReplyExpected(boolean expected) { header.replyExpected = expected; }

    /**
     * Internal method to serialize the header.
     * To be used by serialize of the packet.
     */
    private void serializeHeader(ByteBuffer buffer) throws Exception
    {
        // ByteBuffer is big-endian unless its order is changed, so every multi-byte field is
        // written big-endian.
        buffer.put(header.delimiter);
        buffer.putShort(header.versionMajor);
        buffer.putShort(header.versionMinor);
        buffer.putLong(header.msgId);
        buffer.put(header.type);
        buffer.put(header.replyExpected ? (byte)1: (byte)0);
        buffer.put(header.status);
        buffer.put(header.errorCode);
        buffer.putShort(header.protocol);
        buffer.putShort(header.nextKeepAlive);
        buffer.putLong(header.repliesTo);
        buffer.putInt(header.payloadSize);
    }

    /**
     * Serializes the header followed by the payload into the buffer. The payload size in the
     * header is set from the payload written, and the buffer is left positioned after the payload.
     */
    public void serialize(ByteBuffer buffer) throws Exception
    {
        int l_headerPos = buffer.position();
        int l_payloadStartPos = l_headerPos + Header.HEADER_SERIALIZED_SIZE;

        // Put the payload in the buffer to get the size
        buffer.position(l_payloadStartPos);
        // The payload is written first at its offset to learn its length. put advances the
        // payload's position to its limit, so serializing the same packet again writes no payload
        // and sets payloadSize to 0.
        if (payload != null) buffer.put(payload);
        int l_payloadEndPos = buffer.position();
        header.payloadSize = l_payloadEndPos - l_payloadStartPos;

        // Now put the header
        buffer.position(l_headerPos);
        // The header is back-filled at the saved start once payloadSize is known. The buffer needs
        // room for 36 bytes plus the payload.
        serializeHeader(buffer);

        // Leaves the buffer after the payload, as a straight sequential write would.
        buffer.position(l_payloadEndPos);
    }


    /**
     * Unserializes a header from the buffer, leaving the buffer positioned at the payload.
     * Returns null if the buffer is too short to hold a header.
     */
    public static Header unserializeHeader(ByteBuffer buffer)
    {
        // Too short, means not a header.
        if (buffer.position() < Header.HEADER_SERIALIZED_SIZE) return null;
        
        // The buffer is expected in write mode with its position counting the bytes written. flip
        // turns those bytes into the readable range starting at the delimiter.
        buffer.flip();
        Header header = new Header(0);
        buffer.get(header.delimiter, 0, 4);
        
        if (!Arrays.equals(header.delimiter, Header.packetDelimiter)) {
            // Rejected after the flip and a 4-byte read, so the buffer's position is then 4.
            return null; // Not a valid header
        }

        header.versionMajor = buffer.getShort();
        header.versionMinor = buffer.getShort();
        // The id comes from the buffer, not from the local counter.
        header.msgId = buffer.getLong();
        header.type = buffer.get();
        header.replyExpected = buffer.get() != 0;
        header.status = buffer.get();
        header.errorCode = buffer.get();
        header.protocol = buffer.getShort();
        header.nextKeepAlive = buffer.getShort();
        header.repliesTo = buffer.getLong();
        header.payloadSize = buffer.getInt();
        return header;
    }
}
