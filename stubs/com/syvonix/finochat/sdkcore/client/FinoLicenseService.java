// STAND-IN: replacement for the outside licence SDK's licence service, which cannot be had here.
// Key and QR-code decoding refuse everything (no key decodes, so no licence is ever valid and
// nothing is decrypted); the digest (SM3) and the content encryption (SM4) do real, reversible
// work through BouncyCastle.
package com.syvonix.finochat.sdkcore.client;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public final class FinoLicenseService {

    private static final int BLOCK = 16;

    /** The content key: the first 16 bytes of the SM3 digest of a fixed label. */
    private final byte[] contentKey = Arrays.copyOf(sm3("applet-store-content".getBytes(StandardCharsets.UTF_8)), BLOCK);

    private final SecureRandom random = new SecureRandom();

    FinoLicenseService() {
    }

    /** SDK key decoding (SM scheme): refused, no key decodes. */
    public String decodeKeyBySMx(String key, int length) {
        return null;
    }

    /** SDK key decoding (plain scheme): refused, no key decodes. */
    public String decodeKey(String key, int length) {
        return null;
    }

    /** QR-code start info decryption: refused, nothing decrypts without a licence. */
    public String decodeAESContent(String content, int length) {
        return null;
    }

    /** The licensed key and secret (keys "key" and "secret"): none, as no key decodes. */
    public Map<String, String> getSDKKey() {
        return Collections.emptyMap();
    }

    public Map<String, String> getSDKKeyBySMx() {
        return Collections.emptyMap();
    }

    /** SM3 digest of the UTF-8 text, as lower-case hex. */
    public String messageDigest(String content) {
        return Hex.toHexString(sm3(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** SM4-CBC encryption of the UTF-8 text with a random IV; Base64 of IV followed by cipher text. */
    public String encodeSMContent(String content, int length) {
        byte[] iv = new byte[BLOCK];
        random.nextBytes(iv);
        byte[] out = sm4(true, iv, content.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[BLOCK + out.length];
        System.arraycopy(iv, 0, all, 0, BLOCK);
        System.arraycopy(out, 0, all, BLOCK, out.length);
        return Base64.toBase64String(all);
    }

    /** Reverses encodeSMContent; text that is not such content gives "". */
    public String decodeSMContent(String content, int length) {
        try {
            byte[] all = Base64.decode(content);
            if (all.length <= BLOCK) {
                return "";
            }
            byte[] iv = Arrays.copyOf(all, BLOCK);
            byte[] plain = sm4(false, iv, Arrays.copyOfRange(all, BLOCK, all.length));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] sm3(byte[] input) {
        SM3Digest digest = new SM3Digest();
        digest.update(input, 0, input.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private byte[] sm4(boolean encrypt, byte[] iv, byte[] input) {
        PaddedBufferedBlockCipher cipher =
                new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(contentKey), iv));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int n = cipher.processBytes(input, 0, input.length, out, 0);
        try {
            n += cipher.doFinal(out, n);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
        return Arrays.copyOf(out, n);
    }
}
