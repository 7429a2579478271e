/*
 * Handles the client side of the device challenge. An incoming challenge is validated on arrival,
 * then a single worker thread checks the stored consent for its namespace and either answers,
 * opens the consent screen or disconnects. Disk, identity and signing work stays on that worker.
 * Anything that touches screens or replies is posted back through enqueueWork or
 * Minecraft.execute. While a consent or waiting screen covers the configuration phase, that screen
 * ticks the connection itself. The last successful answer is summarised for the info command.
 */
package br.com.lorrivia.deviceguard.client;

import br.com.lorrivia.deviceguard.client.consent.ConsentStore;
import br.com.lorrivia.deviceguard.client.identity.IdentityStore;
import br.com.lorrivia.deviceguard.common.Crypto;
import br.com.lorrivia.deviceguard.network.DeviceChallengePayload;
import br.com.lorrivia.deviceguard.network.DeviceResponsePayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientHandler {
    /**
     * One daemon thread serialises consent-file writes and identity work, and does not keep the
     * JVM alive on exit.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DeviceGuard-client");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because the worker writes it and the client command thread reads it.
     */
    private static volatile String last = "Nenhuma identidade enviada nesta sessão.";
    /**
     * Built when the class loads, so the config directory must already resolve at that point.
     */
    private static final ConsentStore CONSENTS = new ConsentStore(file());

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("lorrivia-deviceguard-client.toml");
    }

    public static void handle(DeviceChallengePayload p, IPayloadContext ctx) {
        // Rejects the challenge before any work: version must be 1, the nonce exactly 32 bytes,
        // the namespace 1–64 characters from letters, digits, '_', '.' and '-', and mode one of
        // three names; "main.net" passes, "a/b" fails.
        if (p.version() != 1 || p.nonce().length != 32 || !p.namespace().matches("[a-zA-Z0-9_.-]{1,64}") || !Set.of("PREFERRED", "REQUIRED", "SOFTWARE").contains(p.mode())) {
            ctx.disconnect(Component.literal("DeviceGuard: protocolo incompatível ou challenge inválido."));
            return;
        }
        WORK.execute(() -> {
            try {
                // Consent already stored for this namespace skips the screen entirely.
                if (CONSENTS.hasConsent(p.namespace())) {
                    respond(p, ctx);
                    return;
                }
                // Only a consent-only challenge may open the screen; any other challenge without
                // stored consent ends the connection.
                if (p.consentOnly()) {
                    ctx.enqueueWork(() -> {
                        // Opens the screen only if this connection is still alive and still owns
                        // the listener, so a stale challenge cannot appear over a newer session.
                        if (ctx.connection().isConnected()
                                && ctx.connection().getPacketListener() == ctx.listener()) {
                            Minecraft minecraft = Minecraft.getInstance();
                            minecraft.setScreen(new ConsentScreen(p, ctx, minecraft.screen));
                        }
                    });
                } else {
                    ctx.enqueueWork(() -> ctx.disconnect(Component.literal("DeviceGuard: consentimento não confirmado. Reconecte para aceitar os termos.")));
                }
            } catch (Exception e) {
                // A failure reading consent is reported as UNAVAILABLE instead of disconnecting.
                ctx.enqueueWork(() -> ctx.reply(DeviceResponsePayload.empty(p, "UNAVAILABLE")));
            }
        });
    }

    /**
     * Runs on the worker thread. A consent-only challenge just acknowledges with CONSENT.
     * Otherwise it loads or creates the identity for the namespace and mode, signs data covering
     * the challenge's version, namespace, nonce, timestamp and uuid plus the fingerprint and
     * provider, and sends the public key, signature, fingerprint and provider.
     */
    private static void respond(DeviceChallengePayload p, IPayloadContext ctx) {
        try {
            if (!ctx.connection().isConnected()) return;
            if (p.consentOnly()) {
                ctx.enqueueWork(() -> {
                    if (ctx.connection().isConnected()) ctx.reply(DeviceResponsePayload.empty(p, "CONSENT"));
                });
                return;
            }
            IdentityStore.Identity identity = IdentityStore.obtain(
                    FMLPaths.CONFIGDIR.get().resolve("lorrivia-deviceguard/client"),
                    p.namespace(), p.mode(), p.fallback());
            byte[] data = Crypto.signedData(p.version(), p.namespace(), p.nonce(), p.timestamp(), p.uuid(), identity.fingerprint(), identity.provider());
            DeviceResponsePayload response = new DeviceResponsePayload(1, "OK", p.nonce(), identity.keys().getPublic().getEncoded(),
                    Crypto.sign(identity.keys().getPrivate(), data), identity.fingerprint(), identity.provider());
            last = "Protocolo: 1\nNamespace: " + p.namespace() + "\nProvider: " + identity.provider()
                    + "\nFingerprint local: " + identity.fingerprint() + "\nCategorias: "
                    + String.join(", ", identity.categories());
            // Connection state is rechecked on the main thread because it may have dropped while
            // signing.
            ctx.enqueueWork(() -> { if (ctx.connection().isConnected()) ctx.reply(response); });
        } catch (Exception | LinkageError e) {
            ctx.enqueueWork(() -> { if (ctx.connection().isConnected()) ctx.reply(DeviceResponsePayload.empty(p, "UNAVAILABLE")); });
        }
    }

    public static void commands(RegisterClientCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("deviceguardclient")
                .then(Commands.literal("info").executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal(last), false);
                    return 1;
                }))
                .then(Commands.literal("forget").executes(c -> {
                    // Runs on the worker so clearing consents is ordered with any pending remember
                    // call; feedback returns via Minecraft.execute.
                    WORK.execute(() -> {
                        try {
                            CONSENTS.forgetAll();
                            Minecraft.getInstance().execute(() -> c.getSource().sendSuccess(() -> Component.literal(
                                    "Consentimentos apagados. Bans permanecem no servidor."), false));
                        } catch (Exception ex) {
                            Minecraft.getInstance().execute(() -> c.getSource().sendFailure(Component.literal("Não foi possível salvar consentimentos.")));
                        }
                    });
                    return 1;
                })));
    }

    /**
     * Called each tick by both screens below, so the connection keeps processing packets while
     * they are shown, and a dropped link is handled.
     */
    private static void tickConnection(IPayloadContext context) {
        if (context.connection().isConnected()) {
            context.connection().tick();
        } else {
            context.connection().handleDisconnection();
        }
    }

    private static final class ConsentScreen extends Screen {
        private final DeviceChallengePayload challenge;
        private final IPayloadContext context;
        private final Screen connectionScreen;
        /**
         * Set on the first choice so the button and onClose cannot both answer.
         */
        private boolean done;
        /**
         * Vertical text offset in pixels, clamped in render.
         */
        private int scroll;

        ConsentScreen(DeviceChallengePayload p, IPayloadContext ctx, Screen previous) {
            super(Component.literal("Portal Aurora DeviceGuard — Consentimento"));
            challenge = p; context = ctx;
            // Screen shown again once the player has chosen.
            connectionScreen = previous != null ? previous : new WaitingScreen(ctx);
        }
        @Override protected void init() {
            addRenderableWidget(Button.builder(Component.literal("Aceitar e continuar"), b -> choose(true)).bounds(width / 2 - 155, height - 60, 150, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Recusar"), b -> choose(false)).bounds(width / 2 + 5, height - 60, 150, 20).build());
        }
        private void choose(boolean accept) {
            if (done) return;
            done = true;
            // Restores the previous screen only if this one is still on top, so a screen opened
            // meanwhile is not replaced.
            if (minecraft.screen == this) minecraft.setScreen(connectionScreen);
            if (!accept) {
                if (context.connection().isConnected()) context.reply(DeviceResponsePayload.empty(challenge, "DECLINED"));
                return;
            }
            WORK.execute(() -> {
                try {
                    // Consent is saved before answering; if saving throws, no answer is sent and
                    // the player is disconnected.
                    CONSENTS.remember(challenge.namespace());
                    respond(challenge, context);
                } catch (Exception e) {
                    context.enqueueWork(() -> context.disconnect(Component.literal("DeviceGuard: não foi possível salvar o consentimento. Verifique a pasta config do cliente.")));
                }
            });
        }
        /**
         * Closing the screen, for example with Escape, counts as declining.
         */
        @Override public void onClose() { choose(false); }
        /**
         * Each wheel notch (dy = 1) moves the text by 22 pixels; scrolling up lowers the offset,
         * floored at 0.
         */
        @Override public boolean mouseScrolled(double x, double y, double dx, double dy) { scroll = Math.max(0, scroll - (int) (dy * 22)); return true; }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void tick() { ClientHandler.tickConnection(context); }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF141A24);
            super.render(g, x, y, partial);
            g.drawCenteredString(font, title, width / 2, 25, 0xFFFFFF);
            String text = "Este servidor utiliza um identificador pseudônimo de dispositivo para segurança, prevenção de evasão de ban e aplicação das regras. Informações pessoais, arquivos e seriais de hardware em texto puro não são enviados ao servidor.\n\nNamespace: " + challenge.namespace() + "\nApós aceitar: UUID de hardware e componente secundário de placa-mãe, quando disponíveis; senão identidade de instalação. Apenas o hash final e a chave pública são enviados.\n\nVocê pode consultar /deviceguardclient info e apagar consentimentos com /deviceguardclient forget. O servidor pode encerrar esta conexão por timeout; nesse caso, reconecte.";
            List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.min(520, width - 40));
            // Caps scrolling at text height minus the visible area: 40 lines × 11 = 440 px with
            // height 480 gives 440 − 350 = 90.
            scroll = Math.min(scroll, Math.max(0, lines.size() * 11 - (height - 130)));
            // Clips the text to the band between the title and the buttons.
            g.enableScissor(10, 50, width - 10, height - 75);
            int top = 55 - scroll;
            // The column is min(520, width − 40) wide and centred; at width 854 it is 520 wide,
            // starting at x = 167.
            for (FormattedCharSequence line : lines) { g.drawString(font, line, (width - Math.min(520, width - 40)) / 2, top, 0xEEEEEE); top += 11; }
            g.disableScissor();
        }
    }

    private static final class WaitingScreen extends Screen {
        private final IPayloadContext context;

        WaitingScreen(IPayloadContext context) {
            super(Component.literal("DeviceGuard — Aguardando servidor"));
            this.context = context;
        }

        @Override public void tick() { ClientHandler.tickConnection(context); }
        @Override public boolean isPauseScreen() { return false; }
        /**
         * Leaving the waiting screen by any means drops the connection.
         */
        @Override public void onClose() { context.disconnect(Component.literal("Conexão cancelada pelo jogador.")); }
        @Override protected void init() {
            addRenderableWidget(Button.builder(Component.literal("Cancelar"), b -> onClose())
                    .bounds(width / 2 - 75, height - 60, 150, 20).build());
        }

        @Override
        public void render(GuiGraphics graphics, int x, int y, float partial) {
            graphics.fill(0, 0, width, height, 0xFF141A24);
            super.render(graphics, x, y, partial);
            graphics.drawCenteredString(font, title, width / 2, height / 2, 0xFFFFFF);
        }
    }
}
