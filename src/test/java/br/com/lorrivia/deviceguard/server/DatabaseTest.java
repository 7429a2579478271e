/*
 * Runs Database and DeviceService against a fresh SQLite file per test. Database registers
 * devices, bans and unbans them with history, pages the bans and prunes IP rows by age.
 * DeviceService derives device ids from a server secret and weighs bans by provider confidence.
 * Some tests open a second JDBC connection to the same file to plant or delete rows directly.
 */
package br.com.lorrivia.deviceguard.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {
    /**
     * 64 hex characters; the first 12, abababababab, are the short id used by resolve, history and
     * ban pages.
     */
    static final String ID = "ab".repeat(32);
    @TempDir
    Path dir;
    Database db;

    @BeforeEach
    void open() throws Exception { db = new Database(dir.resolve("deviceguard.db")); }

    @AfterEach
    void close() throws Exception { db.close(); }

    @Test
    void banAndUnbanThroughTheShortIdAreKeptInHistory() throws Exception {
        db.check(ID, "LINUX_DMI", new byte[0], UUID.randomUUID(), "Steve");
        assertEquals(ID, db.resolve(ID.substring(0, 12)));
        // The last argument true bans and false lifts the ban, as the assertion after each call
        // shows.
        db.ban(ID, "x-ray", "Admin", true);
        assertTrue(db.get(ID).banned());
        // Two milliseconds apart so the unban sorts after the ban; history lists newest first.
        Thread.sleep(2);
        db.ban(db.resolve(ID), "", "Admin", false);
        assertFalse(db.get(ID).banned());
        // Lowercase steve still finds Steve's history.
        String[] lines = db.history("steve").split("\n");
        assertTrue(lines[0].endsWith("| UNBAN | abababababab | Admin | ") && lines[1].endsWith("| BAN | abababababab | Admin | x-ray"), String.join("\n", lines));
        assertEquals("", db.history("Alex"));
    }

    @Test
    void bannedPlayersPagesTenLinksNewestFirst() throws Exception {
        for (int i = 0; i < 10; i++) {
            String id = String.format("%064x", i);
            db.check(id, "LINUX_DMI", new byte[0], UUID.randomUUID(), "p" + i);
            db.ban(id, "r", "Admin", true);
        }
        Thread.sleep(2);
        db.check(ID, "LINUX_DMI", new byte[0], UUID.randomUUID(), "Steve");
        try (var sql = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("deviceguard.db"))) {
            // Deleting Steve's account row leaves the banned device with no account, so its entry
            // has a null player and shows the short id.
            sql.createStatement().executeUpdate("DELETE FROM accounts WHERE name = 'Steve'");
        }
        db.ban(ID, "sem conta", "Admin", true);
        // Eleven bans, ten per page: page 1 holds the newest ten starting with ID's, page 2 the
        // oldest, page 3 nothing.
        Database.BanPage first = db.bannedPlayers(1), second = db.bannedPlayers(2);
        assertEquals(11, first.total());
        assertEquals(10, first.entries().size());
        assertEquals(List.of("abababababab", "sem conta"), List.of(first.entries().get(0).display(), first.entries().get(0).reason()));
        assertNull(first.entries().get(0).player());
        assertEquals(1, second.entries().size());
        assertTrue(db.bannedPlayers(3).entries().isEmpty());
    }

    @Test
    void pruneIpDropsOnlyOldRows() throws Exception {
        db.addIp(ID, UUID.randomUUID(), "127.0.0.1");
        try (var sql = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("deviceguard.db"))) {
            // A row dated two days back (2 × 86,400,000 ms); pruneIp(1) removes it and keeps the
            // fresh one.
            sql.createStatement().executeUpdate("INSERT INTO ip_history VALUES ('x', 'u', '10.0.0.2', " + (System.currentTimeMillis() - 2 * 86_400_000L) + ")");
            db.pruneIp(1);
            assertEquals("127.0.0.1", sql.createStatement().executeQuery("SELECT group_concat(ip) FROM ip_history").getString(1));
        }
    }

    @Test
    void unknownPlayerOrIdIsReported() throws Exception {
        assertNull(db.get(ID));
        assertEquals("Jogador sem dispositivo registrado: Steve", assertThrows(Database.LookupException.class, () -> db.latest("Steve")).getMessage());
        // With nothing registered, an 11-character prefix throws LookupException rather than
        // giving null.
        assertThrows(Database.LookupException.class, () -> db.resolve("abababababa"));
    }

    @Test
    void deviceIdComesFromTheSecretAndCollectsAccounts() throws Exception {
        DeviceService service = new DeviceService(db, new byte[32]);
        Database.Device first = service.authenticate(ID, "SOFTWARE_ONLY", UUID.randomUUID(), "Steve", new byte[0], null, 30);
        Database.Device second = service.authenticate(ID, "SOFTWARE_ONLY", UUID.randomUUID(), "Alex", new byte[0], null, 30);
        // The same fingerprint from two accounts yields one device whose count and account list
        // reach 2.
        assertEquals(first.id(), second.id());
        assertEquals(2, second.count());
        assertEquals(2, db.accounts(second.id()).size());
        assertEquals(second.id(), db.latest("alex"));
        byte[] otherSecret = new byte[32];
        otherSecret[0] = 1;
        // Only the secret's first byte differs, yet the id changes, so ids depend on the secret.
        assertNotEquals(first.id(), new DeviceService(db, otherSecret).authenticate(ID, "SOFTWARE_ONLY", UUID.randomUUID(), "Steve", new byte[0], null, 30).id());
    }

    @Test
    void banIsEnforcedWhenTheProviderReachesTheMinimumConfidence() {
        Database.Device software = new Database.Device(ID, "SOFTWARE_ONLY", true, "r", 0, 0, 0, 1);
        Database.Device hardware = new Database.Device(ID, "LINUX_DMI", true, "r", 0, 0, 0, 1);
        // enforce needs a ban and a provider confidence at or above the minimum: SOFTWARE_ONLY
        // passes at 1 but not 2, LINUX_DMI passes at 2, an unbanned device never does, and TPM
        // scores 0.
        assertTrue(DeviceService.enforce(software, 1) && DeviceService.enforce(hardware, 1) && DeviceService.enforce(hardware, 2));
        assertFalse(DeviceService.enforce(software, 2));
        assertFalse(DeviceService.enforce(new Database.Device(ID, "LINUX_DMI", false, null, 0, 0, 0, 1), 1));
        assertEquals(0, DeviceService.confidence("TPM"));
    }
}
