/*
 * Runs ServerRuntime against configuration-phase connections built on Netty EmbeddedChannels.
 * connect lets the runtime register its task and start it, and sent decodes the challenge written
 * to the channel. answer hands a response straight to runtime.response. The Connection's
 * disconnect callback stores the text in reason, which expectReason polls through Host.await, so
 * outcomes reached on another thread are still seen. start writes each test's server.toml and must
 * run before connect.
 */
package br.com.lorrivia.deviceguard;

import br.com.lorrivia.deviceguard.common.Crypto;
import br.com.lorrivia.deviceguard.network.DeviceChallengePayload;
import br.com.lorrivia.deviceguard.network.DeviceResponsePayload;
import br.com.lorrivia.deviceguard.server.ServerRuntime;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ServerRuntime.response on a server connection over an embedded channel, from which the challenges are read back. */
class ServerRuntimeTest {
    static final MinecraftServer SERVER = new MinecraftServer(Host.BUS);
    /**
     * A lowercase 64-character hex fingerprint; its uppercase copy is refused as an invalid
     * identity below, so case matters.
     */
    static final String FINGERPRINT = "a".repeat(64);
    @TempDir
    Path dir;
    ServerRuntime runtime;
    EmbeddedChannel channel;
    Connection connection;
    volatile String reason;

    ServerRuntime start(String... toml) throws Exception {
        Files.write(dir.resolve("server.toml"), List.of(toml));
        runtime = new ServerRuntime(SERVER, dir);
        // Blocks on a no-op task so the worker is running before a test opens a connection.
        runtime.worker.submit(() -> null).get();
        return runtime;
    }

    @AfterEach
    void close() { runtime.close(); }

    /** A new connection configured by the runtime's task; returns the consent challenge sent on it. */
    DeviceChallengePayload connect() {
        connection = new Connection(Runnable::run, (c, buf) -> {}, (c, r) -> reason = r.getString());
        connection.init(channel = new EmbeddedChannel());
        // Cleared per connection so a disconnect from the previous one cannot satisfy the next
        // expectReason with the same text.
        reason = null;
        ServerConfigurationPacketListenerImpl listener = new ServerConfigurationPacketListenerImpl(SERVER, connection, new GameProfile(UUID.randomUUID(), "Mallory"), PayloadRegistrar.channels());
        Queue<ConfigurationTask> tasks = new ArrayDeque<>();
        // The runtime adds its task through the event; startConfiguration then runs the queue,
        // which sends the consent challenge.
        runtime.register(new RegisterConfigurationTasksEvent(listener, tasks::add));
        listener.startConfiguration(tasks);
        return sent();
    }

    DeviceChallengePayload sent() {
        // The first outbound message is discarded and released so its Netty buffer is not leaked;
        // the challenge is in the second.
        ReferenceCountUtil.release(channel.readOutbound());
        FriendlyByteBuf buf = new FriendlyByteBuf(channel.readOutbound());
        // Skips two length-limited strings (up to 16 and 256 characters) that precede the
        // challenge body.
        buf.readUtf(16);
        buf.readUtf(256);
        return DeviceChallengePayload.CODEC.decode(buf);
    }

    void answer(DeviceResponsePayload response) {
        // Called on the test thread; only connection() and disconnect do anything, so replies and
        // enqueued work from the runtime are dropped.
        runtime.response(response, new IPayloadContext() {
            public Connection connection() { return connection; }
            public PacketListener listener() { return null; }
            public void reply(CustomPacketPayload payload) {}
            public void disconnect(Component text) { connection.disconnect(text); }
            public void enqueueWork(Runnable task) {}
        });
    }

    /** The identity challenge that follows consent on a new connection. */
    DeviceChallengePayload identity() {
        answer(DeviceResponsePayload.empty(connect(), "CONSENT"));
        return sent();
    }

    /**
     * publicKey and signer may differ, which builds a key mismatch; checked exceptions are wrapped
     * so this fits the lambdas below.
     */
    static DeviceResponsePayload signed(DeviceChallengePayload c, byte[] publicKey, KeyPair signer, String fingerprint, String provider) {
        try {
            byte[] data = Crypto.signedData(1, c.namespace(), c.nonce(), c.timestamp(), c.uuid(), fingerprint, provider);
            return new DeviceResponsePayload(1, "OK", c.nonce(), publicKey, Crypto.sign(signer.getPrivate(), data), fingerprint, provider);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void expectReason(String text) { Host.await(() -> text.equals(reason), text + " (foi: " + reason + ")"); }

    @Test
    void badAnswersAreRefusedWithTheirMessage() throws Exception {
        // With software fallback off, the SOFTWARE_ONLY case below is expected to be refused as an
        // invalid identity.
        start("allowSoftwareFallback = false");
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair(), other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] key = keys.getPublic().getEncoded();
        String replay = "DeviceGuard: resposta inválida, expirada ou repetida.", invalid = "DeviceGuard: identidade inválida.";
        DeviceChallengePayload consent = connect();
        // A nonce other than the challenged one is refused with the replay message.
        answer(new DeviceResponsePayload(1, "CONSENT", new byte[32], new byte[0], new byte[0], "", ""));
        expectReason(replay);
        consent = connect();
        answer(DeviceResponsePayload.empty(consent, "OK"));
        expectReason("DeviceGuard: consentimento esperado.");
        DeviceChallengePayload challenge = identity();
        answer(signed(challenge, key, keys, FINGERPRINT, "LINUX_DMI"));
        // The identical answer a second time reuses a spent nonce and gets the replay message.
        answer(signed(challenge, key, keys, FINGERPRINT, "LINUX_DMI"));
        expectReason(replay);
        // Map.of has no fixed iteration order, which is harmless because each case calls
        // identity() for a fresh connection. A different signer gives a bad signature, and a
        // 3-byte public key gives the combined message.
        Map<Function<DeviceChallengePayload, DeviceResponsePayload>, String> cases = Map.of(
                c -> signed(c, key, other, FINGERPRINT, "LINUX_DMI"), "DeviceGuard: assinatura inválida.",
                c -> signed(c, new byte[] {1, 2, 3}, keys, FINGERPRINT, "LINUX_DMI"), "DeviceGuard: assinatura ou identidade inválida.",
                c -> signed(c, key, keys, FINGERPRINT.toUpperCase(), "LINUX_DMI"), invalid,
                c -> signed(c, key, keys, FINGERPRINT, "TPM"), invalid,
                c -> signed(c, key, keys, FINGERPRINT, "SOFTWARE_ONLY"), invalid);
        for (Map.Entry<Function<DeviceChallengePayload, DeviceResponsePayload>, String> entry : cases.entrySet()) {
            answer(entry.getKey().apply(identity()));
            expectReason(entry.getValue());
        }
    }

    @Test
    void identityStepTimesOutAfterHandshakeTimeout() throws Exception {
        // The identity challenge is left unanswered; this relies on Host.await waiting past the
        // one-second timeout.
        start("handshakeTimeoutSeconds = 1");
        identity();
        expectReason("DeviceGuard: tempo limite de autenticação.");
    }

    @Test
    void unavailableDatabaseFollowsFailMode() throws Exception {
        // A 31-byte server_secret.bin is in place before start; with it, both runtimes below take
        // the unavailable path, whose result failMode decides.
        Files.write(dir.resolve("server_secret.bin"), new byte[31]);
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        start("failMode = \"CLOSED\"");
        answer(signed(identity(), keys.getPublic().getEncoded(), keys, FINGERPRINT, "LINUX_DMI"));
        expectReason("DeviceGuard: validação temporariamente indisponível.");
        runtime.close();
        start("failMode = \"OPEN\"");
        answer(signed(identity(), keys.getPublic().getEncoded(), keys, FINGERPRINT, "LINUX_DMI"));
        // OPEN lets the player join: success is a player in the server list whose connection is
        // this test's.
        Host.await(() -> SERVER.getPlayerList().getPlayers().stream().anyMatch(p -> p.connection.getConnection() == connection), "entrada com failMode OPEN");
    }
}
