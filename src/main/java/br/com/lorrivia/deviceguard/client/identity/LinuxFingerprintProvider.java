/*
 * On Linux, reads the DMI product UUID and baseboard serial from sysfs as device material. A valid
 * UUID is required, and the serial is added as a secondary component only when it is non-empty.
 */
package br.com.lorrivia.deviceguard.client.identity;

import br.com.lorrivia.deviceguard.common.Crypto;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class LinuxFingerprintProvider implements DeviceFingerprintProvider {
    @Override
    public Optional<Material> read() {
        if(!System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("linux")) return Optional.empty();
        // The normalized UUID must match the lowercase 8-4-4-4-12 hex form. An unreadable file
        // yields an empty string, which also fails this check.
        try { var uuid=read("product_uuid"); if(!uuid.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return Optional.empty(); var serial=read("board_serial"); return Optional.of(new Material("LINUX_DMI", serial.isEmpty()?List.of(uuid):List.of(uuid,serial), serial.isEmpty()?List.of("DMI System UUID"):List.of("DMI System UUID","Baseboard serial (secundário)"))); }
        catch(Exception ignored){return Optional.empty();}
    }
    /**
     * Reads at most 256 bytes. Any error, such as a missing file or denied access, becomes an
     * empty string.
     */
    private static String read(String name){try(var in=Files.newInputStream(Path.of("/sys/class/dmi/id",name))){return Crypto.normalize(new String(in.readNBytes(256),StandardCharsets.UTF_8));}catch(Exception ignored){return "";}}
}
