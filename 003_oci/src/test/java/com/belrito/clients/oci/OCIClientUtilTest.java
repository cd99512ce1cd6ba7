/*
 * Checks that OCIClientUtil's SHA-1 and MD5 helpers give lowercase hex of full width, and that
 * formatOutput indents XML, returns other text as given and returns null for null.
 */
package com.belrito.clients.oci;

import static org.junit.Assert.*;

import org.junit.Test;

public class OCIClientUtilTest
{
    @Test
    public void digestsAreLowercaseHexKeepingLeadingZeros()
    {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", OCIClientUtil.shaMessageDigest("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", OCIClientUtil.md5MessageDigest("abc"));
        // The MD5 of this input starts with eight zero hex digits, so this fails if the digest is
        // printed without padding to 32 characters.
        assertEquals("0000000018e6137ac2caab16074784a6", OCIClientUtil.md5MessageDigest("jk8ssl"));
    }

    @Test
    public void formatOutputIndentsXmlAndLeavesOtherTextAlone()
    {
        // The XML declaration that formatOutput may add is removed and the rest trimmed, so only
        // the element layout and its two-space indent are compared.
        assertEquals("<a>\n  <b>x</b>\n</a>", OCIClientUtil.formatOutput("<a><b>x</b></a>").replaceFirst("^<\\?xml[^>]*\\?>", "").trim());
        assertEquals("not xml", OCIClientUtil.formatOutput("not xml"));
        assertNull(OCIClientUtil.formatOutput(null));
    }
}
