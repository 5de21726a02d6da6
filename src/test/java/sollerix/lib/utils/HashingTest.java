package sollerix.lib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashingTest {

    @Test
    public void hashesAllUtf8BytesOfGreekNames() {
        // Photo file names are hashed from names like these; each Greek letter is two UTF-8 bytes.
        assertEquals("25995980bf0c504651697bde0b3080a7f3b2d2c8", Hashing.sha1Hex("Λυκαβηττός"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hashing.sha1Hex("abc"));
    }
}
