/*
 * Unit checks for the shared pieces: Crypto signing, verification, fingerprints and normalize;
 * NonceGate's one-shot, time-limited consume; Settings.load writing defaults and rejecting bad
 * edits; and the DeviceChallengePayload codec. Each test builds its own objects, so none depends
 * on another.
 */
package br.com.lorrivia.deviceguard.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.lorrivia.deviceguard.network.DeviceChallengePayload;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonRulesTest {
    @Test
    void signatureCoversEveryValueAndOnlyItsKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] key = keys.getPublic().getEncoded(), nonce = new byte[32];
        UUID uuid = UUID.randomUUID();
        // Argument order is version, namespace, nonce, timestamp, uuid, fingerprint, provider.
        byte[] signature = Crypto.sign(keys.getPrivate(), Crypto.signedData(1, "ns", nonce, 5, uuid, "f", "p"));
        assertTrue(Crypto.verify(key, Crypto.signedData(1, "ns", nonce, 5, uuid, "f", "p"), signature));
        // Each entry changes one value; the last moves 's' from namespace to fingerprint ('n' and
        // 'sf' versus 'ns' and 'f'), so signedData must keep field boundaries rather than just
        // concatenate.
        for (byte[] changed : List.of(Crypto.signedData(2, "ns", nonce, 5, uuid, "f", "p"), Crypto.signedData(1, "nt", nonce, 5, uuid, "f", "p"),
                Crypto.signedData(1, "ns", new byte[31], 5, uuid, "f", "p"), Crypto.signedData(1, "ns", nonce, 6, uuid, "f", "p"),
                Crypto.signedData(1, "ns", nonce, 5, UUID.randomUUID(), "f", "p"), Crypto.signedData(1, "ns", nonce, 5, uuid, "g", "p"),
                Crypto.signedData(1, "ns", nonce, 5, uuid, "f", "q"), Crypto.signedData(1, "n", nonce, 5, uuid, "sf", "p"))) {
            assertFalse(Crypto.verify(key, changed, signature));
        }
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        assertFalse(Crypto.verify(other.getPublic().getEncoded(), Crypto.signedData(1, "ns", nonce, 5, uuid, "f", "p"), signature));
        // A 3-byte key cannot be decoded, so verify throws GeneralSecurityException instead of
        // returning false as it does for a wrong key.
        assertThrows(GeneralSecurityException.class, () -> Crypto.verify(new byte[3], new byte[0], signature));
    }

    @Test
    void fingerprintIsHexAndDependsOnTheNamespace() {
        String fingerprint = Crypto.fingerprint("rede-nerd", "LINUX_DMI", List.of("uuid", "serial"));
        assertTrue(fingerprint.matches("[a-f0-9]{64}"));
        assertNotEquals(fingerprint, Crypto.fingerprint("outra", "LINUX_DMI", List.of("uuid", "serial")));
        // normalize trims surrounding whitespace, the newline included, and lowercases.
        assertEquals("4c4c4544-0042", Crypto.normalize(" 4C4C4544-0042\n"));
    }

    @Test
    void nonceGateIsSingleUseAndClosesAtItsDeadline() {
        NonceGate gate = new NonceGate(0, 1000);
        // A wrong nonce returns false and also uses up the gate: the right nonce is refused right
        // after.
        assertFalse(gate.consume(new byte[32], 0));
        assertFalse(gate.consume(gate.nonce(), 0));
        NonceGate late = new NonceGate(0, 1000);
        // Time 1000 is already too late while 999 is accepted, so the deadline is exclusive.
        assertFalse(late.consume(late.nonce(), 1000));
        NonceGate fresh = new NonceGate(0, 1000);
        assertTrue(fresh.consume(fresh.nonce(), 999));
    }

    @Test
    void settingsWriteDefaultsKeepEditsAndRefuseInvalidValues(@TempDir Path dir) throws Exception {
        // Loading an empty folder writes server.toml with defaults; MEDIUM maps to confidence 2
        // and LOW to 1.
        Settings defaults = Settings.load(dir);
        assertEquals(2, defaults.confidence());
        Path file = dir.resolve("server.toml");
        assertTrue(Files.readString(file).contains("minimumConfidenceForBanEnforcement = \"MEDIUM\""));
        Files.writeString(file, Files.readString(file).replace("MEDIUM", "LOW").replace("ipRetentionDays = 30", "ipRetentionDays = 7"));
        Settings edited = Settings.load(dir);
        assertEquals(1, edited.confidence());
        assertEquals(7, edited.retention());
        // An unsupported database value makes load throw and leaves the edited file as it was, not
        // rewritten with defaults.
        String invalid = Files.readString(file).replace("\"sqlite\"", "\"mysql\"");
        Files.writeString(file, invalid);
        assertThrows(IllegalArgumentException.class, () -> Settings.load(dir));
        assertEquals(invalid, Files.readString(file));
    }

    @Test
    void challengeCodecRoundTripsAndLimitsTheNamespace() {
        DeviceChallengePayload challenge = new DeviceChallengePayload(1, "rede-nerd", Crypto.random(32), 7, UUID.randomUUID(), "REQUIRED", false, true);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DeviceChallengePayload.CODEC.encode(buf, challenge);
        DeviceChallengePayload read = DeviceChallengePayload.CODEC.decode(buf);
        // Arrays compare by identity, so the nonce needs assertArrayEquals.
        assertArrayEquals(challenge.nonce(), read.nonce());
        assertEquals(List.of(challenge.namespace(), challenge.uuid(), challenge.mode(), challenge.fallback(), challenge.consentOnly()),
                List.of(read.namespace(), read.uuid(), read.mode(), read.fallback(), read.consentOnly()));
        DeviceChallengePayload longNamespace = new DeviceChallengePayload(1, "n".repeat(65), new byte[32], 0, UUID.randomUUID(), "PREFERRED", true, true);
        // A 65-character namespace fails at encode with EncoderException, so 64 is the longest
        // accepted.
        assertThrows(EncoderException.class, () -> DeviceChallengePayload.CODEC.encode(new FriendlyByteBuf(Unpooled.buffer()), longNamespace));
    }
}
