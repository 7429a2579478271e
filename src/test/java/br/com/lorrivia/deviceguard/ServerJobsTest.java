/*
 * Exercises the server side through admin commands, player joins and direct database access. Each
 * test starts from the empty server folder that Host prepares. Commands go to the console at level
 * 3, and results are checked by waiting for substrings in console or client output. Some tests
 * write to deviceguard.db through a second Database or JDBC connection while the server runs,
 * either to set up rows or to change state between two steps of a join.
 */
package br.com.lorrivia.deviceguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.lorrivia.deviceguard.server.Database;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 15 of ../shared/JOBS.md, run on the stand-in host as an admin and players would. */
class ServerJobsTest {
    /**
     * Uses the software provider, whose DeviceService confidence is 1.
     */
    static final String SOFTWARE = "hardwareIdentityMode = \"SOFTWARE\"";
    /**
     * Lowers the enforcement minimum, so bans on SOFTWARE_ONLY devices are applied.
     */
    static final String LOW = "minimumConfidenceForBanEnforcement = \"LOW\"";
    /**
     * The join refusal for a banned device, followed by the reason the test appends.
     */
    static final String BANNED = "Você não pode entrar neste servidor porque este dispositivo possui um banimento ativo.\nMotivo: ";

    @Test
    void firstStartWritesDefaultsSecretAndDatabase() throws Exception {
        // A line given by the test must survive while the missing settings are written with their
        // defaults. The secret file must hold 32 bytes.
        try (Host host = new Host("ipRetentionDays = 7")) {
            host.expect("Banco: SQLite");
            String toml = Files.readString(Host.DIR.resolve("server.toml"));
            assertTrue(toml.contains("ipRetentionDays = 7") && toml.contains("failMode = \"OPEN\"") && toml.contains("handshakeTimeoutSeconds = 10"), toml);
            assertEquals(32, Files.size(Host.DIR.resolve("server_secret.bin")));
            assertTrue(Files.exists(Host.DIR.resolve("deviceguard.db")));
        }
    }

    @Test
    void invalidSettingsStayAsWrittenAndRefuseEveryClient() throws Exception {
        try (Host host = new Host("failMode = \"MAYBE\"")) {
            // An invalid value leaves the file exactly as written, with only its trailing newline,
            // and the server then refuses clients.
            assertEquals("failMode = \"MAYBE\"\n", Files.readString(Host.DIR.resolve("server.toml")));
            host.client("Steve").expect("Desconectado: DeviceGuard: configuração indisponível. Consulte o administrador.");
        }
    }

    @Test
    void acceptedDeviceIsRecordedUnderTheSecretAndSecondJoinShowsNoScreen() throws Exception {
        try (Host host = new Host()) {
            Host.Client steve = host.join("Steve");
            String fingerprint = steve.fingerprint();
            // The expected full id is recomputed here as the HMAC-SHA256 of the client fingerprint
            // under the secret file. It must equal what deviceinfo prints.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Files.readAllBytes(Host.DIR.resolve("server_secret.bin")), "HmacSHA256"));
            steve.rejoin();
            steve.expect("Você entrou");
            // The stored consent means the second join shows no Aceitar button.
            assertFalse(steve.out.stream().anyMatch(l -> l.contains("Aceitar")));
            host.command("deviceinfo steve");
            host.expect("ID completo: " + HexFormat.of().formatHex(mac.doFinal(fingerprint.getBytes(StandardCharsets.UTF_8))));
            // Two joins give two authenticated checks.
            host.expect("Tentativas autenticadas: 2");
        }
    }

    @Test
    void banIsEnforcedForEveryAccountOfTheDeviceWhenConfidenceReachesTheMinimum() throws Exception {
        try (Host host = new Host(SOFTWARE, LOW)) {
            Host.Client steve = host.join("Steve");
            host.command("deviceban Steve x-ray");
            steve.expect("Desconectado: Seu dispositivo foi banido do Servidor Exemplo.\nMotivo: x-ray");
            // Alex runs on the same client install and so has the same fingerprint and device. The
            // ban therefore refuses an account that was never named.
            host.client("Alex").expect("Desconectado: " + BANNED + "x-ray\nData: ");
            // Raising the minimum to MEDIUM stops enforcing the existing ban on this software-only
            // device, so Steve can rejoin.
            host.set(LOW, "minimumConfidenceForBanEnforcement = \"MEDIUM\"");
            steve.rejoin();
            steve.expect("Você entrou");
        }
    }

    @Test
    void declinedConsentKicksOnlyWhenConfigured() throws Exception {
        try (Host host = new Host()) {
            Host.Client steve = host.client("Steve");
            steve.expect("[Recusar]");
            steve.input("Recusar");
            steve.expect("Desconectado: Você recusou o uso do identificador de dispositivo.");
            host.set("kickIfConsentDeclined = true", "kickIfConsentDeclined = false");
            steve.rejoin();
            steve.expect("[Recusar]");
            // With kicking off, closing the screen lets the join go on without recording any
            // device, which devices Steve then confirms.
            steve.input("esc");
            steve.expect("Você entrou");
            host.command("devices Steve");
            host.expect("Sem dispositivos registrados.");
        }
    }

    @Test
    void clientWithoutTheModIsRefusedOnlyWhenRequired() throws Exception {
        try (Host host = new Host()) {
            // An empty channel set stands for a client without the mod.
            host.new Client("Alex", Set.of()).expect("Desconectado: Este servidor utiliza o Rede Nerd DeviceGuard. Instale o modpack oficial para entrar.");
            host.set("requireClient = true", "requireClient = false");
            host.new Client("Alex", Set.of()).expect("Você entrou");
        }
    }

    @Test
    void unavailableIdentityKicksOnlyWhenConfigured() throws Exception {
        // SOFTWARE mode without fallback leaves no identity. The first join still succeeds because
        // kickIfIdentityUnavailable starts false.
        try (Host host = new Host(SOFTWARE, "allowSoftwareFallback = false")) {
            Host.Client steve = host.join("Steve");
            host.set("kickIfIdentityUnavailable = false", "kickIfIdentityUnavailable = true");
            steve.rejoin();
            steve.expect("Desconectado: DeviceGuard: identidade indisponível.");
        }
    }

    @Test
    void deviceBannedBetweenCheckAndLoginIsDisconnectedAtLogin() throws Exception {
        try (Host host = new Host(SOFTWARE, LOW)) {
            Host.Client steve = host.join("Steve");
            String id = host.shortId("Steve");
            // The extra task runs after the mod's check. It bans the device through a second
            // connection, then finishes so login can go ahead.
            Host.extraTask = listener -> {
                try (Database db = new Database(Host.DIR.resolve("deviceguard.db"))) {
                    db.ban(db.resolve(id), "conta roubada", "Admin", true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                listener.finishCurrentTask(null);
            };
            steve.rejoin();
            steve.expect("Desconectado: " + BANNED + "conta roubada");
            // The join message still appears, showing that the kick came at login and not during
            // the check.
            assertTrue(steve.out.stream().anyMatch(l -> l.startsWith("Você entrou")));
        }
    }

    @Test
    void banListPagesTenLinks() throws Exception {
        try (Host host = new Host()) {
            try (Database db = new Database(Host.DIR.resolve("deviceguard.db"))) {
                for (int i = 0; i < 11; i++) {
                    // %064x gives 64 hex digits; for i = 10 that is 62 zeros then 0a. Eleven
                    // one-account devices give 11 links, which is two pages of ten.
                    String id = String.format("%064x", i);
                    db.check(id, "LINUX_DMI", new byte[0], UUID.randomUUID(), "p" + i);
                    db.ban(id, "motivo " + i, "Admin", true);
                }
            }
            host.command("devicebanlist");
            host.expect("Página 1/2 | Vínculos conta/dispositivo: 11");
            host.expect("Próxima página: /devicebanlist 2");
            host.command("devicebanlist 2");
            host.expect("Página 2/2");
            host.command("devicebanlist 3");
            // Page 3 lies past the two existing pages.
            host.expect("Página inexistente. Use /devicebanlist de 1 até 2.");
        }
    }

    @Test
    void deviceQueriesDescribeThePlayersDevices() throws Exception {
        try (Host host = new Host(SOFTWARE)) {
            host.join("Steve");
            String id = host.shortId("Steve");
            host.expect("Status: LIMPO");
            host.command("deviceaccounts Steve");
            host.expect("Contas associadas a " + id + ":\nSteve (");
            // Uppercase on purpose, to show that player names match without regard to case.
            host.command("devices STEVE");
            host.expect(id + " | SOFTWARE_ONLY | LIMPO");
            host.command("devicehistory Steve");
            host.expect("Sem histórico administrativo.");
            host.command("deviceinfo Nobody");
            host.expect("Jogador sem dispositivo registrado: Nobody");
        }
    }

    @Test
    void banByIdIsStoredForAnOfflineDeviceAndReasonsAreLimited() throws Exception {
        try (Host host = new Host()) {
            try (Database db = new Database(Host.DIR.resolve("deviceguard.db"))) {
                // A 64-character id whose short form is cdcdcdcdcdcd. No client ever joins with
                // it, so the ban targets an offline device.
                db.check("cd".repeat(32), "LINUX_DMI", new byte[0], UUID.randomUUID(), "Steve");
            }
            // 513 characters, one over the limit.
            host.command("devicebanid cdcdcdcdcdcd " + "x".repeat(513));
            host.expect("Motivo limitado a 512 caracteres.");
            host.command("devicebanid cdcdcdcdcdcd spam");
            host.expect("Dispositivo banido: cdcdcdcdcdcd\nAlvo: cdcdcdcdcdcd\nMotivo: spam\nBan salvo no servidor, mesmo com o jogador offline.");
            host.command("devicehistory Steve");
            host.expect("| BAN | cdcdcdcdcdcd | Admin | spam");
            // No device id starts with twelve zeros in this test's database.
            host.command("devicebanid 000000000000 spam");
            host.expect("Dispositivo não encontrado: 000000000000");
        }
    }

    @Test
    void unbanAcceptsTheShortId() throws Exception {
        try (Host host = new Host(SOFTWARE)) {
            host.join("Steve");
            String id = host.shortId("Steve");
            host.command("devicebanid " + id + " spam");
            host.command("deviceunban " + id);
            host.expect("Ban removido: " + id);
            host.command("devices Steve");
            host.expect(id + " | SOFTWARE_ONLY | LIMPO");
        }
    }

    @Test
    void statusAndReloadRefuseANamespaceChange() throws Exception {
        try (Host host = new Host()) {
            host.command("deviceguard status");
            host.expect("Handshakes pendentes: 0");
            // A namespace change on reload is refused with the generic failure reply.
            host.set("serverNamespace = \"rede-nerd\"", "serverNamespace = \"outra\"");
            host.expect("DeviceGuard: operação não concluída.");
            // A level-2 source cannot see the command at all.
            host.server.command(new CommandSourceStack("Moderador", 2, host.console::add), "deviceguard status");
            host.expect("Comando desconhecido ou incompleto.");
        }
    }

    @Test
    void joiningAddressIsStoredAndOldRowsAreDropped() throws Exception {
        try (Host host = new Host("storeIpHistory = true", "ipRetentionDays = 1")) {
            try (Connection sql = DriverManager.getConnection("jdbc:sqlite:" + Host.DIR.resolve("deviceguard.db"))) {
                // seen = 0 is far older than the one-day retention, so the prune after Steve's
                // join must delete it.
                sql.createStatement().executeUpdate("INSERT INTO ip_history VALUES ('antigo', 'u', '10.0.0.1', 0)");
                host.join("Steve");
                ResultSet rows = sql.createStatement().executeQuery("SELECT group_concat(ip) FROM ip_history");
                // Only Steve's loopback address remains.
                assertEquals("127.0.0.1", rows.getString(1));
            }
        }
    }

    @Test
    void stopClosesTheDatabaseAfterQueuedWork() throws Exception {
        String id;
        try (Host host = new Host()) {
            host.join("Steve");
            id = host.shortId("Steve");
            // Issued just before the Host closes. The reopened database must show the ban, so
            // stopping lets queued writes finish first.
            host.command("devicebanid " + id + " encerramento");
        }
        try (Database db = new Database(Host.DIR.resolve("deviceguard.db"))) {
            assertTrue(db.get(db.resolve(id)).banned());
        }
    }
}
