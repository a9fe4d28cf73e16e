package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes text with SHA-256: init, then update with the text, then digest gives the hash as
 * lowercase hex.
 */
public class DigestBuilder {
    private MessageDigest md;

    public void init() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(String text) {
        md.update(text.getBytes(StandardCharsets.UTF_8));
    }

    public String digest() {
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
