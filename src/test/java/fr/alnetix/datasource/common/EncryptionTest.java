/*
 * Checks that encrypt and decrypt round-trip a password with non-ASCII and special characters, and
 * that decrypt throws on text it did not make.
 */
package fr.alnetix.datasource.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class EncryptionTest {

    @Test
    void decryptGivesBackWhatEncryptMade() throws Exception {
        final String encrypted = Encryption.encrypt("pä$$ word".toCharArray());
        assertNotEquals("pä$$ word", encrypted);
        assertEquals("pä$$ word", Encryption.decrypt(encrypted));
    }

    @Test
    void decryptRefusesTextThatEncryptDidNotMake() throws Exception {
        assertThrows(Exception.class, () -> Encryption.decrypt("secret"));
        // 40 zero bytes hold an IV and cipher text but no valid tag.
        assertThrows(Exception.class, () -> Encryption.decrypt(Base64.getEncoder().encodeToString(new byte[40])));
        final char[] tampered = Encryption.encrypt("secret".toCharArray()).toCharArray();
        // Char 20 encodes the top six bits of byte 15, which lies in the cipher text after the
        // 12-byte IV, so changing it makes the tag check fail.
        tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
        assertThrows(Exception.class, () -> Encryption.decrypt(new String(tampered)));
    }
}
