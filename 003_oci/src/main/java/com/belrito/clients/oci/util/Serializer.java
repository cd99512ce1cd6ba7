package com.belrito.clients.oci.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Converts BCCT payloads between text and bytes. The payload is the text's UTF-8 bytes, with no
 * length prefix: the packet header carries the size.
 */
public class Serializer
{
    /**
     * @return the UTF-8 bytes of the text, ready to read (position 0, limit = length).
     */
    public static ByteBuffer serializeString(String text)
    {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the buffer's remaining bytes decoded as UTF-8.
     */
    public static String unserializeString(ByteBuffer buffer)
    {
        // Decoding moves the buffer's position to its limit, so a second call gives an empty
        // string. Malformed bytes become U+FFFD instead of failing.
        return StandardCharsets.UTF_8.decode(buffer).toString();
    }
}
