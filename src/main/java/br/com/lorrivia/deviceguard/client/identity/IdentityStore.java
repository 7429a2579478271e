/*
 * Builds a per-namespace installation identity from an Ed25519 key pair and a fingerprint of
 * device material. The key pair is stored under a directory named by hashing the namespace. Key
 * pairs are cached per namespace in a static map. Hardware material is probed at most once per
 * process and shared by all namespaces, so obtain is synchronized over this static state. SOFTWARE
 * mode skips hardware, REQUIRED rejects the software fallback, and other modes use hardware with
 * an optional fallback.
 */
package br.com.lorrivia.deviceguard.client.identity;

import br.com.lorrivia.deviceguard.common.Crypto;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IdentityStore {
    private static final Map<String, KeyPair> KEY_CACHE = new HashMap<>();
    private static DeviceFingerprintProvider.Material hardware;
    private static boolean attempted;
    public record Identity(KeyPair keys, String fingerprint, String provider, List<String> categories) {}

    public static synchronized Identity obtain(Path dir, String ns, String mode, boolean fallback) throws Exception {
        // Cada namespace tem seu próprio diretório e par de chaves.
        dir = dir.resolve(Crypto.sha(ns.getBytes(StandardCharsets.UTF_8)));
        Files.createDirectories(dir); KeyPair keys = KEY_CACHE.get(ns);
        if (keys == null) {
            Path priv=dir.resolve("installation-private.pk8"), pub=dir.resolve("installation-public.der");
            // If both key files exist they are loaded. If neither exists a pair is generated and
            // written with CREATE_NEW, so an existing file is never overwritten. If only one
            // exists, obtain fails rather than build a mismatched pair.
            if(Files.exists(priv)&&Files.exists(pub)){var kf=KeyFactory.getInstance("Ed25519");keys=new KeyPair(kf.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pub))),kf.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(priv))));}
            else if(!Files.exists(priv)&&!Files.exists(pub)){var kp=KeyPairGenerator.getInstance("Ed25519").generateKeyPair();Files.write(priv,kp.getPrivate().getEncoded(),StandardOpenOption.CREATE_NEW);protect(priv);Files.write(pub,kp.getPublic().getEncoded(),StandardOpenOption.CREATE_NEW);keys=kp;}else throw new IllegalStateException("Identidade de instalação incompleta");
            KEY_CACHE.put(ns, keys);
        }
        // attempted is set before probing, so the probe does not run again even if every provider
        // returns empty. Providers are tried in list order and the first one with material wins.
        if (!attempted && !mode.equals("SOFTWARE")) { attempted = true; for (var p: List.of(new WindowsTpmFingerprintProvider(), new WindowsSmbiosFingerprintProvider(), new LinuxFingerprintProvider())) { var m=p.read(); if (m.isPresent()) { hardware=m.get(); break; } } }
        var material = mode.equals("SOFTWARE") ? null : hardware;
        // The fallback component is a hash of the namespace's public key, so it stays stable as
        // long as the key files remain. With SOFTWARE mode and fallback false, this line always
        // throws.
        if(material==null){ if(!fallback||mode.equals("REQUIRED")) throw new IllegalStateException("Identidade indisponível"); material=new SoftwareFallbackFingerprintProvider(Crypto.sha(keys.getPublic().getEncoded())).read().orElseThrow(); }
        return new Identity(keys, Crypto.fingerprint(ns, material.provider(), material.components()), material.provider(), material.categories());
    }

    /**
     * On POSIX file systems the private key becomes readable and writable only by its owner. Where
     * no POSIX view exists the permissions are left unchanged.
     */
    private static void protect(Path path) throws Exception { PosixFileAttributeView v=Files.getFileAttributeView(path,PosixFileAttributeView.class); if(v!=null) Files.setPosixFilePermissions(path,PosixFilePermissions.fromString("rw-------")); }
}
