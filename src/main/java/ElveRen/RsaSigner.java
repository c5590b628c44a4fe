package ElveRen;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs an input with SHA1withRSA by a private key from a key store (PKCS12 or JKS). The path "*"
 * means the user's default key store, ~/.keystore.
 */
public class RsaSigner {
    /**
     * Empty by default, so prepare() without setInput gives zero bytes to sign.
     */
    private String input = Utils.EMPTY_STRING;
    private int inputFormat;
    private byte[] data;
    private String keyStorePath;
    private String keyStoreAlias;
    private String keyStorePassword;
    private String keyPassword;
    private byte[] signature;

    public void setInput(String input) {
        this.input = StringUtils.nullToEmpty(input);
    }

    /** 0: the input is text (UTF-8); 1: it is Base64. */
    public void setInputFormat(int format) {
        inputFormat = format;
    }

    /** Turns the input into the bytes to sign. */
    public void prepare() {
        // Any format other than 1 is taken as text. Invalid Base64 makes the decoder throw
        // IllegalArgumentException here, not in sign().
        data = (inputFormat == 1) ? Base64.getDecoder().decode(input) : StringUtils.toBytes(input);
    }

    public void setKeyStorePath(String path) {
        keyStorePath = path;
    }

    public void setKeyStoreAlias(String alias) {
        keyStoreAlias = alias;
    }

    public void setKeyStorePassword(String password) {
        keyStorePassword = password;
    }

    /** The key's own password; the key store password when empty. */
    public void setKeyPassword(String password) {
        keyPassword = password;
    }

    /** Signs with the key under the alias, or the first key when no alias is set. */
    public void sign() throws AuthException {
        try {
            // "*" expands to user.home plus "/.keystore".
            String path = "*".equals(keyStorePath) ? System.getProperty("user.home") + File.separator + ".keystore" : keyStorePath;
            char[] storePassword = StringUtils.nullToEmpty(keyStorePassword).toCharArray();
            // This overload works out the store type from the file itself. A wrong password or
            // unreadable file throws, and is wrapped below.
            KeyStore store = KeyStore.getInstance(new File(path), storePassword);
            // With no alias, the enumeration's first alias is used; an empty store throws
            // NoSuchElementException, wrapped below.
            String alias = StringUtils.isEmpty(keyStoreAlias) ? store.aliases().nextElement() : keyStoreAlias;
            // The key password falls back to the store password, and both fall back to empty.
            PrivateKey key = (PrivateKey) store.getKey(alias, StringUtils.defaultIfEmpty(keyPassword, StringUtils.nullToEmpty(keyStorePassword)).toCharArray());
            // getKey gives null for an unknown alias.
            if (key == null) {
                throw OAuthErrors.invalidValue("No private key under the alias " + alias + " in " + path + ".");
            }
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            // data comes from prepare(), which must run before sign().
            s.update(data);
            signature = s.sign();
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e, OAuthErrors.builder("Unable to sign with the key store " + keyStorePath + ": " + StringUtils.getMessage(e)).build());
        }
    }

    public byte[] getSignature() {
        return signature;
    }
}
