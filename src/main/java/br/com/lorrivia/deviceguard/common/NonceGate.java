package br.com.lorrivia.deviceguard.common;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NonceGate {
    private final byte[] nonce = Crypto.random(32);
    private final long deadline;
    private final AtomicBoolean consumed = new AtomicBoolean();
    public NonceGate(long now, long timeoutMillis) { this.deadline = now + timeoutMillis; }
    /**
     * Hands out a clone, so a caller writing into the returned array cannot change the stored
     * nonce.
     */
    public byte[] nonce() { return nonce.clone(); }
    // Single use: the first call consumes the gate whether or not the offered nonce matches.
    public boolean consume(byte[] offered, long now) {
        // The deadline is exclusive: a call at exactly deadline fails.
        return consumed.compareAndSet(false, true) && now < deadline && MessageDigest.isEqual(nonce, offered);
    }
}
