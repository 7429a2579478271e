package br.com.lorrivia.deviceguard.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {}

    public static byte[] random(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static String sha(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The namespace is hashed together with the material, so the same machine yields unrelated
     * fingerprints on servers with different namespaces.
     */
    public static String fingerprint(String namespace, String provider, List<String> components) {
        List<Object> values = new ArrayList<>(List.of(namespace, provider, components.size()));
        values.addAll(components);
        return sha(encode(values.toArray()));
    }

    /**
     * Client and server build these bytes from the same seven values; strings and arrays are
     * length-prefixed, so no two different inputs give the same bytes.
     */
    public static byte[] signedData(int version, String namespace, byte[] nonce, long timestamp, UUID uuid, String fingerprint, String provider) {
        return encode(version, namespace, nonce, timestamp, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), fingerprint, provider);
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * publicKey is the X.509 encoding sent by the client. A key or signature that cannot be
     * decoded throws instead of returning false.
     */
    public static boolean verify(byte[] publicKey, byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(data);
        return verifier.verify(signature);
    }

    private static byte[] encode(Object... values) {
        List<byte[]> parts = new ArrayList<>();
        int size = 0;
        for (Object value : values) {
            byte[] part = value instanceof Integer i ? ByteBuffer.allocate(4).putInt(i).array()
                    : value instanceof Long l ? ByteBuffer.allocate(8).putLong(l).array()
                    : value instanceof byte[] b ? b : value.toString().getBytes(StandardCharsets.UTF_8);
            parts.add(part);
            size += 4 + part.length;
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        for (byte[] part : parts) {
            out.putInt(part.length).put(part);
        }
        return out.array();
    }
}
