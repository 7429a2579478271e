/*
 * Checks client-side rules: ConsentStore keeps one entry per namespace in client.toml, and
 * IdentityStore keeps a key pair per namespace in memory and on disk.
 * WindowsSmbiosFingerprintProvider.parse is run on hand-built SMBIOS tables. newRun clears the
 * private KEY_CACHE so the disk path is tested apart from the cache.
 */
package br.com.lorrivia.deviceguard.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import br.com.lorrivia.deviceguard.client.consent.ConsentStore;
import br.com.lorrivia.deviceguard.client.identity.IdentityStore;
import br.com.lorrivia.deviceguard.client.identity.WindowsSmbiosFingerprintProvider;
import br.com.lorrivia.deviceguard.common.Crypto;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientRulesTest {
    @Test
    void consentIsStoredOnceAndForgotten(@TempDir Path dir) throws Exception {
        ConsentStore store = new ConsentStore(dir.resolve("config/client.toml"));
        store.remember("rede-nerd");
        store.remember("rede-nerd");
        assertTrue(store.hasConsent("rede-nerd"));
        assertFalse(store.hasConsent("outra"));
        // Counts occurrences: split with limit -1 keeps trailing empty parts, so one occurrence
        // gives two parts, minus one is 1, showing the duplicate remember added nothing.
        assertEquals(1, Files.readString(dir.resolve("config/client.toml")).split("rede-nerd", -1).length - 1);
        store.forgetAll();
        assertFalse(store.hasConsent("rede-nerd"));
    }

    @Test
    void identityKeysAreKeptAcrossCallsAndRunsAndFollowTheMode(@TempDir Path dir) throws Exception {
        IdentityStore.Identity first = IdentityStore.obtain(dir, "ns-kept", "SOFTWARE", true);
        assertEquals("SOFTWARE_ONLY", first.provider());
        // KeyPair does not override equals, so this passes only if the cache returns the same
        // instance.
        assertEquals(first.keys(), IdentityStore.obtain(dir, "ns-kept", "SOFTWARE", true).keys());
        newRun();
        IdentityStore.Identity again = IdentityStore.obtain(dir, "ns-kept", "SOFTWARE", true);
        // With the cache cleared the pair is read back from disk, so encoded bytes are compared
        // instead of instances.
        assertArrayEquals(first.keys().getPublic().getEncoded(), again.keys().getPublic().getEncoded());
        assertEquals(first.fingerprint(), again.fingerprint());
        assertThrows(IllegalStateException.class, () -> IdentityStore.obtain(dir, "ns-kept", "SOFTWARE", false));
        // Keys live under a folder named by Crypto.sha of the namespace's UTF-8 bytes.
        Path keys = dir.resolve(Crypto.sha("ns-kept".getBytes(StandardCharsets.UTF_8)));
        Files.delete(keys.resolve("installation-public.der"));
        newRun();
        // With the public half gone, obtain refuses instead of generating a new pair.
        assertEquals("Identidade de instalação incompleta", assertThrows(IllegalStateException.class, () -> IdentityStore.obtain(dir, "ns-kept", "SOFTWARE", true)).getMessage());
        // Skips the rest where a DMI product_uuid is readable or on Windows, where a REQUIRED
        // identity could succeed.
        assumeFalse(Files.isReadable(Path.of("/sys/class/dmi/id/product_uuid")) || System.getProperty("os.name").startsWith("Windows"));
        assertEquals("Identidade indisponível", assertThrows(IllegalStateException.class, () -> IdentityStore.obtain(dir, "ns-required", "REQUIRED", true)).getMessage());
    }

    /** A new process starts with no key pair cached. */
    static void newRun() throws Exception {
        Field cache = IdentityStore.class.getDeclaredField("KEY_CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    void smbiosTableGivesUuidInItsVersionsByteOrderAndTheBoardSerial() {
        // From SMBIOS 2.6 the UUID's first three fields are little-endian, so 00112233 4455 6677
        // become 33221100 5544 7766, while 2.5 keeps raw order; the serial comes out lowercased.
        assertEquals(List.of("33221100554477668899aabbccddeeff", "sn-123"), WindowsSmbiosFingerprintProvider.parse(table(2, 6)).orElseThrow().components());
        assertEquals(List.of("00112233445566778899aabbccddeeff", "sn-123"), WindowsSmbiosFingerprintProvider.parse(table(2, 5)).orElseThrow().components());
        byte[] table = table(3, 0);
        // Dropping 10 bytes removes the 6-byte end structure and the serial's last four bytes
        // while the header still claims 49 body bytes; parse returns empty instead of throwing.
        assertEquals(Optional.empty(), WindowsSmbiosFingerprintProvider.parse(Arrays.copyOf(table, table.length - 10)));
    }

    /** System (type 1) with UUID bytes 00 11 .. ff, baseboard (type 2) with serial "SN-123", end (type 127). */
    static byte[] table(int major, int minor) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Type 1 of formatted length 25, UUID at offsets 8 to 23; the two zero bytes after it are
        // an empty string set.
        byte[] system = new byte[25];
        system[0] = 1;
        system[1] = 25;
        for (int i = 0; i < 16; i++) system[8 + i] = (byte) (i * 0x11);
        body.writeBytes(system);
        body.writeBytes(new byte[2]);
        // Baseboard: type 2, length 8, byte 7 set to 1 so the serial is the first string.
        body.writeBytes(new byte[] {2, 8, 0, 0, 0, 0, 0, 1});
        body.writeBytes("SN-123\0\0".getBytes(StandardCharsets.US_ASCII));
        body.writeBytes(new byte[] {127, 4, 0, 0, 0, 0});
        // Header laid out as Windows' raw SMBIOS data: calling-method byte, major, minor, DMI
        // revision, then the little-endian body length.
        return ByteBuffer.allocate(8 + body.size()).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {0, (byte) major, (byte) minor, 0}).putInt(body.size()).put(body.toByteArray()).array();
    }
}
