/*
 * Keeps device identities, the accounts seen on each device, bans, admin actions and join
 * addresses in one SQLite file over a single JDBC connection. check, addIp and ban write, while
 * get, devices, resolve, history, status and bannedPlayers read. All of them go through prepare,
 * which binds positional parameters; update, strings and count close each statement they open.
 * Rows are keyed by the full device id, but admins may use the 12-character prefix that display,
 * resolve and the listings share. A lookup that finds nothing either returns null (get) or throws
 * LookupException with a message for the admin.
 */
package br.com.lorrivia.deviceguard.server;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Guarda dispositivos, contas, banimentos e histórico de IP em SQLite. Usado apenas no
 * thread do banco.
 */
public final class Database implements AutoCloseable {
    /**
     * The one connection every query uses. The constructor opens it and only close releases it.
     */
    private final Connection sql;

    /**
     * first and last are the first_seen and last_seen times in epoch milliseconds, and count is
     * how many checks the device has passed. reason and bannedAt hold the latest ban or unban.
     * display needs an id of at least 12 characters; the HMAC hex ids from DeviceService have 64.
     */
    public record Device(String id, String provider, boolean banned, String reason, long bannedAt, long first, long last, int count) {
        /**
         * The short id shown to admins: the first 12 characters of the full id.
         */
        public String display() { return id.substring(0, 12); }
    }

    /**
     * player and uuid are null for a banned device with no account.
     */
    public record BanEntry(String player, String uuid, String display, String reason, String actor, long bannedAt) {}

    /**
     * total counts the same joined rows as entries, so it is the number of device/account links,
     * not of devices.
     */
    public record BanPage(long total, List<BanEntry> entries) {}

    /**
     * The message is shown to the admin as it is.
     */
    public static final class LookupException extends Exception {
        LookupException(String message) { super(message); }
    }

    /**
     * Tables are created only when missing, so an existing file keeps its schema and rows.
     * ip_history has no key, so each recorded join adds a row.
     */
    public Database(Path file) throws SQLException {
        this.sql = DriverManager.getConnection("jdbc:sqlite:" + file);
        try (Statement s = this.sql.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS devices (id TEXT PRIMARY KEY, provider TEXT NOT NULL, public_key BLOB NOT NULL,"
                    + " banned INTEGER NOT NULL DEFAULT 0, reason TEXT, actor TEXT, banned_at INTEGER NOT NULL DEFAULT 0,"
                    + " first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL, count INTEGER NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS accounts (device TEXT NOT NULL, uuid TEXT NOT NULL, name TEXT NOT NULL,"
                    + " last_seen INTEGER NOT NULL, PRIMARY KEY (device, uuid))");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS ip_history (device TEXT NOT NULL, uuid TEXT NOT NULL, ip TEXT NOT NULL, seen INTEGER NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS admin_history (device TEXT NOT NULL, action TEXT NOT NULL, actor TEXT NOT NULL,"
                    + " reason TEXT NOT NULL, at INTEGER NOT NULL)");
        }
    }

    @Override
    public void close() throws SQLException { this.sql.close(); }

    public void pruneIp(int days) throws SQLException {
        // The long literal makes the product a long, so large day counts cannot overflow int. For
        // example, 7 days gives 604,800,000 ms back from now, and rows seen before that are
        // deleted.
        update("DELETE FROM ip_history WHERE seen < ?", System.currentTimeMillis() - days * 86_400_000L);
    }

    /**
     * Records one successful check: the device row with its provider and public key, and the
     * account under its current name.
     */
    public void check(String id, String provider, byte[] publicKey, UUID uuid, String name) throws SQLException {
        // The device and account writes share one timestamp, so both show the same last-seen time.
        long now = System.currentTimeMillis();
        // A new device starts with count 1 and first_seen set to now. A known device keeps
        // first_seen and its ban fields, takes the latest provider and key, and adds 1 to count.
        update("INSERT INTO devices (id, provider, public_key, first_seen, last_seen, count) VALUES (?, ?, ?, ?, ?, 1)"
                + " ON CONFLICT (id) DO UPDATE SET provider = excluded.provider, public_key = excluded.public_key,"
                + " last_seen = excluded.last_seen, count = count + 1", id, provider, publicKey, now, now);
        // On conflict only last_seen changes, so the stored name stays as first written until the
        // next statement runs.
        update("INSERT INTO accounts (device, uuid, name, last_seen) VALUES (?, ?, ?, ?)"
                + " ON CONFLICT (device, uuid) DO UPDATE SET last_seen = excluded.last_seen", id, uuid.toString(), name, now);
        // Renames every row of this UUID on all devices, so a player who changed name is listed
        // under the new name everywhere.
        update("UPDATE accounts SET name = ? WHERE uuid = ?", name, uuid.toString());
    }

    public void addIp(String id, UUID uuid, String ip) throws SQLException {
        update("INSERT INTO ip_history (device, uuid, ip, seen) VALUES (?, ?, ?, ?)", id, uuid.toString(), ip, System.currentTimeMillis());
    }

    public Device get(String id) throws SQLException {
        try (PreparedStatement s = prepare("SELECT id, provider, banned, reason, banned_at, first_seen, last_seen, count FROM devices WHERE id = ?", id);
             ResultSet r = s.executeQuery()) {
            // Returns null when no row has this exact id, so callers must pass a full id, such as
            // one from resolve.
            return r.next() ? new Device(r.getString(1), r.getString(2), r.getBoolean(3), r.getString(4), r.getLong(5), r.getLong(6), r.getLong(7), r.getInt(8)) : null;
        }
    }

    public String latest(String player) throws SQLException, LookupException {
        // Devices come newest check first, so latest is the device of the player's most recent
        // check.
        List<String> ids = devices(player);
        if (ids.isEmpty()) throw new LookupException("Jogador sem dispositivo registrado: " + player);
        return ids.get(0);
    }

    public List<String> devices(String player) throws SQLException {
        // The name match ignores case, so STEVE finds Steve.
        return strings("SELECT device FROM accounts WHERE name = ? COLLATE NOCASE ORDER BY last_seen DESC", player);
    }

    public List<String> accounts(String id) throws SQLException {
        return strings("SELECT name || ' (' || uuid || ')' FROM accounts WHERE device = ? ORDER BY last_seen DESC", id);
    }

    /**
     * Accepts the full id or the 12-character short id.
     */
    public String resolve(String target) throws SQLException, LookupException {
        // target is bound twice, once for each comparison. If several ids share their first 12
        // characters, the first row the query returns is used.
        List<String> ids = strings("SELECT id FROM devices WHERE id = ? OR substr(id, 1, 12) = ?", target, target);
        if (ids.isEmpty()) throw new LookupException("Dispositivo não encontrado: " + target);
        return ids.get(0);
    }

    public void ban(String id, String reason, String actor, boolean banned) throws SQLException {
        long now = System.currentTimeMillis();
        // Unbanning also overwrites reason, actor and banned_at, so the device row keeps only its
        // latest action. The full trail is in admin_history.
        update("UPDATE devices SET banned = ?, reason = ?, actor = ?, banned_at = ? WHERE id = ?", banned, reason, actor, now, id);
        update("INSERT INTO admin_history (device, action, actor, reason, at) VALUES (?, ?, ?, ?, ?)", id, banned ? "BAN" : "UNBAN", actor, reason, now);
    }

    public String history(String player) throws SQLException {
        List<String> lines = new ArrayList<>();
        // rowid breaks ties between actions in the same millisecond and puts the later insert
        // first.
        try (PreparedStatement s = prepare("SELECT at, action, substr(device, 1, 12), actor, reason FROM admin_history WHERE device IN"
                + " (SELECT device FROM accounts WHERE name = ? COLLATE NOCASE) ORDER BY at DESC, rowid DESC", player);
             ResultSet r = s.executeQuery()) {
            while (r.next()) {
                // Instant prints as an ISO-8601 UTC time, and the device appears by its
                // 12-character prefix.
                lines.add(Instant.ofEpochMilli(r.getLong(1)) + " | " + r.getString(2) + " | " + r.getString(3) + " | " + r.getString(4) + " | " + r.getString(5));
            }
        }
        // With no actions the result is an empty string.
        return String.join("\n", lines);
    }

    public String status() throws SQLException {
        // Accounts are counted by distinct UUID, so one player on two devices counts once.
        return "Banco: SQLite | Dispositivos: " + count("SELECT COUNT(*) FROM devices") + " | Banidos: "
                + count("SELECT COUNT(*) FROM devices WHERE banned = 1") + " | Contas: " + count("SELECT COUNT(DISTINCT uuid) FROM accounts");
    }

    /**
     * One entry per banned device and account link, newest ban first, ten per page.
     */
    public BanPage bannedPlayers(int page) throws SQLException {
        // The LEFT JOIN keeps a banned device that has no account, as one row with null name and
        // uuid. A device with three accounts gives three rows.
        String from = " FROM devices d LEFT JOIN accounts a ON a.device = d.id WHERE d.banned = 1";
        List<BanEntry> entries = new ArrayList<>();
        // Page 1 starts at offset 0 and page 2 at offset 10. Ties on banned_at are broken by id
        // and then name, so consecutive pages neither overlap nor skip rows.
        try (PreparedStatement s = prepare("SELECT a.name, a.uuid, substr(d.id, 1, 12), d.reason, d.actor, d.banned_at" + from
                + " ORDER BY d.banned_at DESC, d.id, a.name LIMIT 10 OFFSET ?", (page - 1) * 10L);
             ResultSet r = s.executeQuery()) {
            while (r.next()) {
                entries.add(new BanEntry(r.getString(1), r.getString(2), r.getString(3), r.getString(4), r.getString(5), r.getLong(6)));
            }
        }
        // The total reuses the same FROM and filter, without LIMIT.
        return new BanPage(count("SELECT COUNT(*)" + from), entries);
    }

    private PreparedStatement prepare(String query, Object... values) throws SQLException {
        PreparedStatement s = this.sql.prepareStatement(query);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1. The caller must close the returned statement.
            s.setObject(i + 1, values[i]);
        }
        return s;
    }

    private void update(String query, Object... values) throws SQLException {
        try (PreparedStatement s = prepare(query, values)) {
            s.executeUpdate();
        }
    }

    private List<String> strings(String query, Object... values) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement s = prepare(query, values); ResultSet r = s.executeQuery()) {
            while (r.next()) rows.add(r.getString(1));
        }
        return rows;
    }

    private long count(String query) throws SQLException {
        try (PreparedStatement s = prepare(query); ResultSet r = s.executeQuery()) {
            // Returns 0 when the query yields no row.
            return r.next() ? r.getLong(1) : 0;
        }
    }
}
