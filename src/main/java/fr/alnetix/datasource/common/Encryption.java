/*
 * Turns a password into Base64 text and back. encrypt UTF-8-encodes the chars, draws a fresh
 * 12-byte IV, seals the bytes with AES-GCM under the fixed key, and writes the IV followed by the
 * cipher text and its 16-byte tag. decrypt splits the decoded bytes at the same IV length and
 * reverses those steps. The two methods share only these constants and the key, so changing the IV
 * length, the tag size or the transformation makes text written earlier unreadable.
 */
package fr.alnetix.datasource.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the stored "jdbc.password!" entry: AES-GCM with the key held here, a random IV
 * before the cipher text, all in Base64. The authentication tag makes text that was not made by
 * {@link #encrypt(char[])} fail to decrypt.
 */
public final class Encryption {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {
            0x21, 0x15, -91, 0x54, 0x7c, -111, 0x34, 0x75, -123, 0x6A, 0x2F, -114, 0x27, 0x4C, -75, 0x18 }, "AES");

    /**
     * One generator serves every call; a fresh random IV for each encryption is what lets the one
     * key be reused under GCM.
     */
    private static final SecureRandom _random = new SecureRandom();

    private Encryption() {
    }

    public static String encrypt(final char[] password) throws GeneralSecurityException {
        final ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        final byte[] iv = new byte[IV_LENGTH];
        _random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
        // getOutputSize adds the 16-byte tag to the plain length. For a 6-byte password the buffer
        // holds 12 + 22 = 34 bytes, which Base64 renders as 48 chars.
        final ByteBuffer out = ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(plain.remaining()));
        out.put(iv);
        cipher.doFinal(plain, out);
        return Base64.getEncoder().encodeToString(out.array());
    }

    public static String decrypt(final String encrypted) throws GeneralSecurityException {
        // Text that is not Base64 fails here with IllegalArgumentException rather than with the
        // declared exception.
        final byte[] data = Base64.getDecoder().decode(encrypted);
        // Input too short to hold an IV is refused here; longer input whose tag does not match
        // fails in doFinal instead.
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted value");
        }
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 12 bytes are the IV; the rest is cipher text with the tag at its end, which
        // doFinal checks before it returns any plain bytes.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
