/*
 * Drives the client side of the mod end to end. Each test builds a Host whose arguments become
 * server.toml lines, connects clients, types their inputs and polls for text in what they print.
 * Every Host wipes the consent and server files. The client key folders under the config folder
 * are not wiped, so they carry over between Hosts.
 */
package br.com.lorrivia.deviceguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.lorrivia.deviceguard.common.Crypto;
import br.com.lorrivia.deviceguard.network.DeviceChallengePayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 16 to 20 of ../shared/JOBS.md, run by a player on the stand-in client. */
class ClientJobsTest {
    @Test
    void invalidChallengeEndsTheConnection() throws Exception {
        try (Host host = new Host("enabled = false")) {
            // The extra task sends its own challenge with version 2. The client reports protocol 1
            // in infoShowsWhatWasLastSent, and it must answer by disconnecting with this message.
            Host.extraTask = listener -> listener.send(new DeviceChallengePayload(2, "rede-nerd", new byte[32], 0, UUID.randomUUID(), "PREFERRED", true, true));
            host.client("Steve").expect("Desconectado: DeviceGuard: protocolo incompatível ou challenge inválido.");
        }
    }

    @Test
    void consentScreenScrollsStoresTheChoiceAndWaits() throws Exception {
        try (Host host = new Host()) {
            // The registered task never calls finishCurrentTask, so configuration cannot move past
            // it. The client therefore stays on the waiting screen until Cancelar.
            Host.extraTask = listener -> {};
            Host.Client steve = host.client("Steve");
            steve.expect("Portal Aurora DeviceGuard — Consentimento\nEste servidor utiliza");
            steve.expect("Namespace: rede-nerd");
            // The forget hint is below the first visible part of the screen and appears only after
            // scrolling.
            assertFalse(steve.out.get(0).contains("/deviceguardclient forget"));
            steve.input("scroll down");
            steve.expect("/deviceguardclient forget");
            steve.input("Aceitar e continuar");
            steve.expect("DeviceGuard — Aguardando servidor\n[Cancelar]");
            Path consents = Host.DIR.resolveSibling("lorrivia-deviceguard-client.toml");
            // The consent file is written apart from the screen, so the test polls it. It sits
            // beside the config folder, and the Host constructor deletes it.
            Host.await(() -> Files.exists(consents) && read(consents).contains("\"rede-nerd\""), "consentimento salvo");
            steve.input("Cancelar");
            steve.expect("Desconectado: Conexão cancelada pelo jogador.");
        }
    }

    @Test
    void identityKeysAndFingerprintsArePerNamespace() throws Exception {
        // Each call uses a separate Host, but the key folder survives. That is why the same
        // namespace gives the same fingerprint again, while a different namespace gives a
        // different one.
        String first = fingerprint("rede-nerd");
        assertNotEquals(first, fingerprint("outra-rede"));
        assertEquals(first, fingerprint("rede-nerd"));
        for (String namespace : new String[] {"rede-nerd", "outra-rede"}) {
            // Each namespace's keys live in a folder named by the SHA-256 hex of its UTF-8 bytes.
            Path keys = Host.DIR.resolve("client").resolve(Crypto.sha(namespace.getBytes(StandardCharsets.UTF_8)));
            assertTrue(Files.exists(keys.resolve("installation-private.pk8")) && Files.exists(keys.resolve("installation-public.der")));
        }
    }

    @Test
    void infoShowsWhatWasLastSent() throws Exception {
        // SOFTWARE mode makes the provider SOFTWARE_ONLY, which is what the info output must show.
        try (Host host = new Host("hardwareIdentityMode = \"SOFTWARE\"")) {
            Host.Client steve = host.join("Steve");
            steve.input("/deviceguardclient info");
            steve.expect("Protocolo: 1\nNamespace: rede-nerd\nProvider: SOFTWARE_ONLY\nFingerprint local: ");
            steve.expect("\nCategorias: Identificador aleatório da instalação");
        }
    }

    @Test
    void forgetErasesConsentsSoTheScreenShowsAgain() throws Exception {
        try (Host host = new Host()) {
            Host.Client steve = host.join("Steve");
            steve.input("/deviceguardclient forget");
            steve.expect("Consentimentos apagados. Bans permanecem no servidor.");
            // Because forget erased the consent, the next join must show the consent screen again.
            steve.rejoin();
            steve.expect("[Aceitar e continuar]");
        }
    }

    /** The fingerprint that /deviceguardclient info shows after joining a server with that namespace. */
    static String fingerprint(String namespace) throws Exception {
        try (Host host = new Host("serverNamespace = \"" + namespace + "\"", "hardwareIdentityMode = \"SOFTWARE\"")) {
            return host.join("Steve").fingerprint();
        }
    }

    /**
     * A missing or half-written file reads as an empty string instead of throwing, so the await
     * condition keeps polling.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
