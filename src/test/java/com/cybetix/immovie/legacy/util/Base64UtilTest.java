package com.cybetix.immovie.legacy.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64UtilTest {

    @Test
    public void encodesBothAlphabetsAndDecodesEither() {
        Random random = new Random(7);
        for (int length = 0; length <= 7; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            String standard = Base64.getEncoder().encodeToString(data);
            String urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString(data);
            assertEquals(standard, Base64Util.encode(data));
            assertEquals(urlSafe, Base64Util.encodeUrlSafeNoPadding(data));
            assertArrayEquals(data, Base64Util.decode(standard));
            assertArrayEquals(data, Base64Util.decode(urlSafe));
        }
        assertEquals("+/8=", Base64Util.encode(new byte[] {-5, -1}));
        assertEquals("-_8", Base64Util.encodeUrlSafeNoPadding(new byte[] {-5, -1}));
    }

    @Test
    public void decodeSkipsUnknownCharactersAndStopsAtPadding() {
        assertEquals("hello", Base64Util.decodeString(" aGVs\r\nbG8*中"));
        assertEquals("a", Base64Util.decodeString("YQ==YWJj"));
        assertEquals(0, Base64Util.decode("=aGVsbG8").length);
        assertEquals(0, Base64Util.decode(null).length);
    }
}
