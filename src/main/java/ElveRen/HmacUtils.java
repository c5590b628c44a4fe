package ElveRen;

import java.security.MessageDigest;

/**
 * HMAC (RFC 2104) over any message digest with a 64-byte block, such as SHA-1 and SHA-256.
 */
public class HmacUtils {
    private static final int BLOCK = 64;

    /** The key padded to the block size; a longer key is hashed first. */
    public static byte[] prepareKey(MessageDigest digest, byte[] key) {
        if (key.length > BLOCK) {
            // The digest may still hold input from an earlier use, so it is reset before the long
            // key is hashed on its own.
            digest.reset();
            key = digest.digest(key);
        }
        byte[] k = new byte[BLOCK];
        // A shorter key is zero-padded to 64 bytes. hmac reads 64 bytes of its key, so its key
        // must come from here.
        System.arraycopy(key, 0, k, 0, key.length);
        return k;
    }

    /** H((K ^ opad) || H((K ^ ipad) || data)) with a key from prepareKey. */
    public static byte[] hmac(MessageDigest digest, byte[] key, byte[] data) {
        byte[] ipad = new byte[BLOCK];
        byte[] opad = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            ipad[i] = (byte) (key[i] ^ 0x36);
            opad[i] = (byte) (key[i] ^ 0x5c);
        }
        digest.reset();
        digest.update(ipad);
        byte[] inner = digest.digest(data);
        // digest(data) has already reset the digest, so the outer hash starts clean without
        // another reset.
        digest.update(opad);
        return digest.digest(inner);
    }
}
