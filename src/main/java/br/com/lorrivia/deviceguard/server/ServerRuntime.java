/*
 * Runs a device-identity check as a custom configuration-phase task, before a player joins.
 * register queues a task that sends a consent-only challenge carrying a single-use nonce. response
 * consumes that nonce, answers consent with a second identity challenge, and passes a signed proof
 * to the worker thread, where the signature is verified and the device is authenticated and
 * checked for a ban. The result comes back on the server thread through finish. The pending map
 * holds each connection's current attempt, and the sessions map holds the authenticated device id
 * that onLogin and kickDevice use. All database work goes through the single worker thread, while
 * the timer thread only schedules timeouts and the hourly IP-history prune.
 */
package br.com.lorrivia.deviceguard.server;

import br.com.lorrivia.deviceguard.common.Crypto;
import br.com.lorrivia.deviceguard.common.NonceGate;
import br.com.lorrivia.deviceguard.common.Settings;
import br.com.lorrivia.deviceguard.network.DeviceChallengePayload;
import br.com.lorrivia.deviceguard.network.DeviceResponsePayload;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Controla a verificação de identidade de dispositivo dos clientes durante a fase de configuração.
 */
public final class ServerRuntime implements AutoCloseable {

    public static final Logger LOG = LogUtils.getLogger();
    /**
     * This is the same type value that finish and the missing-channel branch pass to
     * finishCurrentTask to release the task.
     */
    public static final ConfigurationTask.Type
            TASK = new ConfigurationTask.Type(ResourceLocation.fromNamespaceAndPath("lorrivia_deviceguard", "identity"));
    public final MinecraftServer server;
    public final Path dir;
    /**
     * Volatile so that a replacement from reload is seen by the worker and timer threads. Each
     * attempt keeps its own Settings snapshot in Pending, so a reload only affects attempts that
     * start later.
     */
    public volatile Settings config;
    // Servicos
    public final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1024), r -> {
        Thread t = new Thread(r, "DeviceGuard-database");
        // Daemon threads do not keep the JVM alive at shutdown.
        t.setDaemon(true);
        return t;
    }, new ThreadPoolExecutor.AbortPolicy());
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DeviceGuard-timeouts");
        t.setDaemon(true);
        return t;
    });
    /**
     * Holds at most one live attempt per connection. finish and the timeouts use remove(key,
     * value), so only the attempt that is still current can end the task.
     */
    private final Map<Connection, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Holds the device id of a successful authentication. It is cleared by the channel-close
     * listener set up in register, or by close.
     */
    private final Map<Connection, String> sessions = new ConcurrentHashMap<>();
    /**
     * Assigned on the worker thread by the constructor's task. It stays null if initialization
     * failed, which is why readers check it.
     */
    public Database db;
    /**
     * Stays null when initialization fails. response then throws IllegalStateException, which
     * falls into the failMode branch.
     */
    private DeviceService service;

    /**
     * Carrega a configuração, abre o banco e o secret no thread do banco e agenda a limpeza horária do histórico de IP.
     */
    public ServerRuntime(MinecraftServer server, Path dir) throws Exception {
        this.server = server;
        this.dir = dir;
        this.config = Settings.load(dir);
        // Initialization is queued first on the worker, so it runs before any later database task.
        // The constructor returns without waiting for it, and failures are only logged.
        this.worker.execute(() -> {
            try {
                Path secretPath = dir.resolve("server_secret.bin");
                // A new secret is created only when neither the secret file nor the database file
                // exists. A missing secret next to an existing database aborts initialization.
                if (!Files.exists(secretPath)) {
                    if (Files.exists(dir.resolve("deviceguard.db"))) {
                        throw new IllegalStateException("Secret ausente com banco existente; restaure o backup");
                    }
                    // CREATE_NEW makes the write fail if the file already exists, so an existing
                    // secret is never overwritten.
                    Files.write(secretPath, Crypto.random(32), StandardOpenOption.CREATE_NEW);
                    // The POSIX view is null on non-POSIX file systems, so the owner-only
                    // permissions are applied only where they are supported.
                    if (Files.getFileAttributeView(secretPath, PosixFileAttributeView.class) != null) {
                        Files.setPosixFilePermissions(secretPath, PosixFilePermissions.fromString("rw-------"));
                    }
                }
                byte[] secret = Files.readAllBytes(secretPath);
                // Exactly 32 bytes are required, so a truncated or padded file is rejected before
                // DeviceService is built.
                if (secret.length != 32) {
                    throw new IllegalStateException("Secret inválido");
                }
                this.db = new Database(dir.resolve("deviceguard.db"));
                this.service = new DeviceService(this.db, secret);
                this.db.pruneIp(this.config.retention());
                LOG.info("[DeviceGuard] Banco SQLite conectado.");
            } catch (Exception | LinkageError e) {
                LOG.error("[DeviceGuard] Inicialização indisponível ({}). Modo de falha: {}. Verifique banco e backup do secret.", e.getClass().getSimpleName(), this.config.failMode());
            }
        });
        // The first run happens one hour after start, then again one hour after each run. The
        // timer only enqueues the prune, so it is serialized with the other database work. A
        // rejection when the queue is full is ignored, and the next hour tries again.
        this.timers.scheduleWithFixedDelay(() -> {
            try {
                this.worker.execute(() -> {
                    try {
                        if (this.db != null) {
                            this.db.pruneIp(this.config.retention());
                        }
                    } catch (Exception e) {
                        LOG.error("[DeviceGuard] Falha na limpeza do histórico de IP.");
                    }
                });
            } catch (RejectedExecutionException ignored) {

            }
        }, 1, 1, TimeUnit.HOURS);
    }

    // Envia ao cliente o desafio de consentimento, ou recusa/libera quem não tem os canais do mod.
    /**
     * Registra uma etapa especial de configuração para cada cliente ligado.
     */
    public void register(RegisterConfigurationTasksEvent e) {
        // The config is read once, so the whole task, including the deferred run, uses one
        // consistent snapshot even if reload happens in between.
        Settings cfg = this.config;
        if (!cfg.enabled()) {
            return;
        }
        // Only ServerConfigurationPacketListenerImpl listeners get the task; any other listener is
        // left without an identity check.
        if (!(e.getListener() instanceof ServerConfigurationPacketListenerImpl listener)) {
            return;
        }
        e.register(new ICustomConfigurationTask() {

            @Override
            public ConfigurationTask.Type type() {
                return TASK;
            }

            @Override
            public void run(Consumer<CustomPacketPayload> sender) {
                // Both payload channels are needed for the protocol. requireClient decides whether
                // such a client is kicked or allowed through with the task marked finished.
                if (!listener.hasChannel(DeviceChallengePayload.TYPE) || !listener.hasChannel(DeviceResponsePayload.TYPE)) {
                    if (cfg.requireClient()) {
                        listener.disconnect(Component.literal(cfg.missingMessage()));
                    } else {
                        listener.finishCurrentTask(TASK);
                    }
                    return;
                }
                GameProfile profile = listener.gameProfile;
                long now = System.currentTimeMillis();
                // The consent phase uses a fixed 120_000 ms nonce window, matching the 120-second
                // timer below, and does not use settings.timeout().
                NonceGate gate = new NonceGate(now, 120_000);
                // The final true marks this challenge as consent-only, which is how response tells
                // the two phases apart.
                DeviceChallengePayload challenge = new DeviceChallengePayload(1, cfg.namespace(), gate.nonce(), now, profile.getId(), cfg.hardwareMode(), cfg.software(), true);
                Connection conn = listener.getConnection();
                Pending state = new Pending(challenge, gate, cfg, listener);
                // put replaces any earlier attempt on this connection, so stale timers and worker
                // results no longer match.
                ServerRuntime.this.pending.put(conn, state);
                ScheduledFuture<?> timeout = ServerRuntime.this.timers.schedule(() -> {
                    ServerRuntime.this.server.execute(() -> {
                        // The removal runs on the server thread and only succeeds if this exact
                        // attempt is still pending. Once it has been replaced by the identity
                        // challenge, or finished, this timer does nothing.
                        if (ServerRuntime.this.pending.remove(conn, state) && conn.isConnected()) {
                            listener.disconnect(Component.literal("DeviceGuard: tempo limite de autenticação. Reconecte para tentar novamente."));
                        }
                    });
                }, 120, TimeUnit.SECONDS);
                // Registered once per connection. It clears both maps and cancels this timer
                // without interrupting it when the channel closes.
                conn.channel().closeFuture().addListener(f -> {
                    ServerRuntime.this.pending.remove(conn);
                    ServerRuntime.this.sessions.remove(conn);
                    timeout.cancel(false);
                });
                sender.accept(challenge);
            }
        });
    }

    // Verifica a assinatura e deixa o servidor liberar ou bloquear a entrada.
    /**
     * Recebe a resposta do jogador durante a configuração; após o consentimento envia o desafio de identidade,
     * e a prova assinada é validada no thread do banco.
     */
    public void response(DeviceResponsePayload p, IPayloadContext ctx) {
        Connection conn = ctx.connection();
        Pending state = this.pending.get(conn);
        // Any reply needs a current attempt, protocol version 1, and a nonce that the gate's
        // consume accepts. Because the nonce is consumed here, a second reply to the same
        // challenge fails this check.
        if (state == null || p.version() != 1 || !state.gate.consume(p.nonce(), System.currentTimeMillis())) {
            ctx.disconnect(Component.literal("DeviceGuard: resposta inválida, expirada ou repetida."));
            return;
        }
        // DECLINED and UNAVAILABLE are handled the same way in both phases. A null reason lets the
        // player continue, and a message kicks them.
        if (p.status().equals("DECLINED")) {
            finish(conn, state, state.settings.kickDeclined() ? state.settings.declinedMessage() : null);
            return;
        }
        if (p.status().equals("UNAVAILABLE")) {
            finish(conn, state, state.settings.kickUnavailable() ? "DeviceGuard: identidade indisponível." : null);
            return;
        }
        // In the consent phase only CONSENT advances; any other status ends the attempt with a
        // kick.
        if (state.challenge.consentOnly()) {
            if (!p.status().equals("CONSENT")) {
                finish(conn, state, "DeviceGuard: consentimento esperado.");
                return;
            }
            long now = System.currentTimeMillis();
            // The identity phase uses the configured timeout. For example, timeout 30 gives a
            // 30_000 ms nonce window and a disconnect timer of 30 seconds.
            NonceGate gate = new NonceGate(now, state.settings.timeout() * 1000L);
            DeviceChallengePayload old = state.challenge;
            // The namespace, uuid, mode and fallback are copied from the consent challenge. The
            // nonce and timestamp are fresh, and false marks this as the real identity challenge.
            DeviceChallengePayload challenge = new DeviceChallengePayload(1, old.namespace(), gate.nonce(), now, old.uuid(), old.mode(), old.fallback(), false);
            Pending next = new Pending(challenge, gate, state.settings, state.listener);
            this.pending.put(conn, next);
            ScheduledFuture<?> timeout = this.timers.schedule(() -> {
                this.server.execute(() -> {
                    if (this.pending.remove(conn, next) && conn.isConnected()) {
                        state.listener.disconnect(Component.literal("DeviceGuard: tempo limite de autenticação."));
                    }
                });
            }, state.settings.timeout(), TimeUnit.SECONDS);
            // This only cancels the timer; map cleanup is left to the listener added in register.
            conn.channel().closeFuture().addListener(f -> timeout.cancel(false));
            state.listener.send(challenge);
            return;
        }
        // Cheap checks run on the server thread before any queueing. The status must be OK, the
        // fingerprint must be exactly 64 lowercase hex characters, and the provider must have
        // nonzero confidence. SOFTWARE_ONLY is refused when software is disabled or hardwareMode
        // is REQUIRED.
        if (!p.status().equals("OK") || !p.fingerprint().matches("[a-f0-9]{64}") || DeviceService.confidence(p.provider()) == 0 || (p.provider().equals("SOFTWARE_ONLY") && (!state.settings.software() || state.settings.hardwareMode().equals("REQUIRED")))) {
            finish(conn, state, "DeviceGuard: identidade inválida.");
            return;
        }
        // The IP is stored only when ipHistory is on and the remote address is an
        // InetSocketAddress with a resolved address; otherwise it is null.
        String ip = state.settings.ipHistory() && conn.getRemoteAddress() instanceof InetSocketAddress addr && addr.getAddress() != null ? addr.getAddress().getHostAddress() : null;
        try {
            this.worker.execute(() -> {
                try {
                    DeviceChallengePayload c = state.challenge;
                    // The signed bytes bind the challenge's namespace, nonce, timestamp and uuid
                    // to the fingerprint and provider. A signature made for another challenge or
                    // another player does not verify.
                    if (!Crypto.verify(p.publicKey(), Crypto.signedData(1, c.namespace(), c.nonce(), c.timestamp(), c.uuid(), p.fingerprint(), p.provider()), p.signature())) {
                        this.server.execute(() -> {
                            this.finish(conn, state, "DeviceGuard: assinatura inválida.");
                        });
                        return;
                    }
                    if (this.service == null) {
                        throw new IllegalStateException("Banco indisponível");
                    }
                    GameProfile profile = state.listener.gameProfile;
                    Database.Device d = this.service.authenticate(p.fingerprint(), p.provider(), profile.getId(), profile.getName(), p.publicKey(), ip, state.settings.retention());
                    // enforce tells whether the stored device counts as banned under the
                    // configured confidence setting.
                    boolean banned = DeviceService.enforce(d, state.settings.confidence());
                    this.server.execute(() -> {
                        // The result is dropped if the attempt was replaced, timed out or
                        // disconnected while the worker ran. This also keeps a stale session from
                        // being stored.
                        if (this.pending.get(conn) != state || !conn.isConnected()) {
                            return;
                        }
                        if (banned) {
                            LOG.info("[DeviceGuard] Blocked {}: banned device {}", profile.getName(), d.display());
                            this.finish(conn, state, banText(d, state.settings));
                            return;
                        }
                        // The session is stored before finish so that onLogin can re-check this
                        // device.
                        this.sessions.put(conn, d.id());
                        LOG.info("[DeviceGuard] {} authenticated as {} using {}", profile.getName(), d.display(), d.provider());
                        this.finish(conn, state, null);
                    });
                } catch (GeneralSecurityException | IllegalArgumentException ex) {
                    this.server.execute(() -> {
                        this.finish(conn, state, "DeviceGuard: assinatura ou identidade inválida.");
                    });
                } catch (Exception | LinkageError ex) {
                    LOG.error("[DeviceGuard] Não foi possível validar dispositivo ({}), failMode={}", ex.getClass().getSimpleName(), state.settings.failMode());
                    this.server.execute(() -> {
                        this.finish(conn, state, state.settings.failMode().equals("CLOSED") ? "DeviceGuard: validação temporariamente indisponível." : null);
                    });
                }
            });
        } catch (RejectedExecutionException ex) {
            // This runs on the calling thread, with the same failMode rule as a worker failure.
            finish(conn, state, state.settings.failMode().equals("CLOSED") ? "DeviceGuard: serviço ocupado." : null);
        }
    }

    // Finaliza uma tentativa apenas uma vez, enquanto ela ainda for a pendente da conexão.
    /**
     * Desconecta com o motivo dado ou, sem motivo, libera a etapa de configuração.
     */
    private void finish(Connection conn, Pending state, String reason) {
        // The atomic remove(key, value) means only the first finish for the current attempt acts.
        // Later calls and stale attempts return here.
        if (!this.pending.remove(conn, state) || !conn.isConnected()) {
            return;
        }
        if (reason != null) {
            state.listener.disconnect(Component.literal(reason));
        } else {
            state.listener.finishCurrentTask(TASK);
        }
    }

    /**
     * Constroi o texto de bloqueio com motivo e data do banimento.
     */
    public static String banText(Database.Device d, Settings cfg) {
        // bannedAt is taken as epoch milliseconds and printed as an ISO-8601 UTC instant.
        return cfg.banMessage() + "\nMotivo: " + d.reason() + "\nData: " + Instant.ofEpochMilli(d.bannedAt());
    }

    /**
     * Expõe a contagem de autenticações pendentes em memória.
     */
    public int pendingCount() {
        // The count includes attempts in both the consent phase and the identity phase.
        return this.pending.size();
    }

    /**
     * Desconecta jogadores cuja sessão autenticada pertence ao dispositivo informado.
     */
    public void kickDevice(String id, String reason) {
        // The player list is copied because a disconnect can change it during the loop. Players
        // with no stored session never match the id.
        for (ServerPlayer player : List.copyOf(this.server.getPlayerList().getPlayers())) {
            if (id.equals(this.sessions.get(player.connection.getConnection())))
            {
                player.connection.disconnect(Component.literal(
                        "Seu dispositivo foi banido do Servidor Exemplo.\nMotivo: " + reason));
            }
        }
    }

    // Impede que uma sessão autenticada entre depois que o dispositivo foi banido.
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only connections that authenticated through response have a session, so other players
        // are not re-checked.
        String id = this.sessions.get(player.connection.getConnection());
        if (id == null) {
            return;
        }
        try {
            // This re-check catches a ban placed between authentication and login. It uses the
            // current config, not the attempt's snapshot.
            this.worker.execute(() -> {
                try {
                    Database.Device d = this.db.get(id);
                    if (d != null && DeviceService.enforce(d, this.config.confidence())) {
                        this.server.execute(() -> {
                            player.connection.disconnect(Component.literal(banText(d, this.config)));
                        });
                    }
                } catch (Exception ex) {
                    LOG.error("[DeviceGuard] Falha ao revalidar entrada.");
                    if (this.config.failMode().equals("CLOSED")) {
                        this.server.execute(() -> player.connection.disconnect(Component.literal("DeviceGuard: validação indisponível.")));
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            if (this.config.failMode().equals("CLOSED")) {
                // A rejection happens on the calling thread, so the disconnect is made directly.
                player.connection.disconnect(Component.literal("DeviceGuard: serviço ocupado."));
            }
        }
    }

    // Recarrega a configuração; o namespace não pode mudar em execução.
    public void reload() throws Exception {
        // The new settings are loaded first. A load failure or a changed namespace leaves the
        // current config in place.
        Settings next = Settings.load(this.dir);
        if (!next.namespace().equals(this.config.namespace())) {
            throw new IllegalArgumentException("Alterar namespace exige reinício e migração planejada");
        }
        this.config = next;
    }

    // Para os temporizadores e fecha o banco no thread do banco, aguardando até 10 segundos.
    @Override
    public void close() {
        // Stopping the timers first means no new prune is queued, and shutdownNow drops the
        // pending authentication timeouts.
        this.timers.shutdownNow();
        this.pending.clear();
        this.sessions.clear();
        try {
            // The database is closed as a queued worker task, so it runs after the database work
            // already in the queue.
            this.worker.execute(() -> {
                try {
                    if (this.db != null) {
                        this.db.close();
                    }
                } catch (Exception e) {
                    LOG.error("[DeviceGuard] Falha ao fechar SQLite.");
                }
            });
        } catch (RejectedExecutionException e) {
            LOG.error("[DeviceGuard] Fila ocupada durante encerramento.");
        }
        // shutdown lets the queued tasks finish, and the wait below gives them up to 10 seconds.
        this.worker.shutdown();
        try {
            if (!this.worker.awaitTermination(10, TimeUnit.SECONDS)) {
                LOG.error("[DeviceGuard] Banco ainda encerrando; aguarde antes de copiar arquivos.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller after the wait is cut short.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One authentication attempt, holding its challenge, the gate for its nonce, its settings
     * snapshot and its listener. Each phase creates a new instance with its own gate.
     */
    private record Pending(DeviceChallengePayload challenge, NonceGate gate, Settings settings, ServerConfigurationPacketListenerImpl listener) {

    }
}
