package br.com.lorrivia.deviceguard.server;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Transforma a impressão digital recebida no ID do dispositivo e registra cada verificação.
 */
public final class DeviceService {
    private final Database db;
    private final byte[] secret;

    public DeviceService(Database db, byte[] secret) {
        this.db = db;
        this.secret = secret.clone();
    }

    /**
     * SOFTWARE_ONLY is 1, the hardware providers are 2, and anything else is 0 (unknown).
     */
    public static int confidence(String provider) {
        return switch (provider) {
            case "SOFTWARE_ONLY" -> 1;
            case "LINUX_DMI", "WINDOWS_SMBIOS" -> 2;
            default -> 0;
        };
    }

    public static boolean enforce(Database.Device device, int minimumConfidence) {
        return device.banned() && confidence(device.provider()) >= minimumConfidence;
    }

    /**
     * The device id is the HMAC of the fingerprint under the server secret, so the id depends on
     * the secret and a new secret beside an old database would orphan every device.
     */
    public Database.Device authenticate(String fingerprint, String provider, UUID uuid, String name, byte[] publicKey, String ip, int retentionDays) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(this.secret, "HmacSHA256"));
        String id = HexFormat.of().formatHex(mac.doFinal(fingerprint.getBytes(StandardCharsets.UTF_8)));
        this.db.check(id, provider, publicKey, uuid, name);
        if (ip != null) {
            this.db.addIp(id, uuid, ip);
            this.db.pruneIp(retentionDays);
        }
        return this.db.get(id);
    }
}
