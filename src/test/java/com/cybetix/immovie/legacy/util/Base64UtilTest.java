package com.cybetix.immovie.legacy.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64UtilTest {

    @Test
    public void encodesWithPadding() {
        assertEquals("aW1tb3ZpZTp3ZWJkYXYtcGFzcw==", Base64Util.encode("immovie:webdav-pass".getBytes()));
        assertEquals("+/8=", Base64Util.encode(new byte[] {-5, -1}));
    }
}
