/*
 * Reads server.toml from the given directory, fills in any missing keys with defaults, validates
 * the values and returns them as a Settings record. Keys already in the file are never
 * overwritten, so operator edits survive. The file is saved only after validation passes.
 */
package br.com.lorrivia.deviceguard.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public record Settings(boolean enabled, boolean requireClient, int timeout, String namespace,
 boolean ipHistory, int retention, String hardwareMode, boolean software, int confidence,
 boolean kickUnavailable, boolean kickDeclined, String failMode,
 String banMessage, String missingMessage, String declinedMessage) {

 public static Settings load(Path dir) throws Exception {
  Files.createDirectories(dir);
  try (CommentedFileConfig c = CommentedFileConfig.builder(dir.resolve("server.toml")).sync().build()) {
   c.load();
   // Defaults go in before any value is read, so every get below finds its key even when the file
   // starts out empty.
   put(c, "enabled", true); put(c, "requireClient", true); put(c, "handshakeTimeoutSeconds", 10);
   put(c, "serverNamespace", "rede-nerd"); put(c, "databaseType", "sqlite");
   put(c, "storeIpHistory", false); put(c, "ipRetentionDays", 30);
   put(c, "hardwareIdentityMode", "PREFERRED"); put(c, "allowSoftwareFallback", true);
   put(c, "minimumConfidenceForBanEnforcement", "MEDIUM"); put(c, "kickIfIdentityUnavailable", false);
   put(c, "kickIfConsentDeclined", true); put(c, "failMode", "OPEN"); put(c, "debug", false);
   put(c, "banMessage", "Você não pode entrar neste servidor porque este dispositivo possui um banimento ativo.");
   put(c, "missingModMessage", "Este servidor utiliza o Rede Nerd DeviceGuard. Instale o modpack oficial para entrar.");
   put(c, "consentDeclinedMessage", "Você recusou o uso do identificador de dispositivo.");
   String ns = c.get("serverNamespace"); String mode = c.get("hardwareIdentityMode");
   String fail = c.get("failMode"); String conf = c.get("minimumConfidenceForBanEnforcement");
   int timeout = c.getInt("handshakeTimeoutSeconds"), retention = c.getInt("ipRetentionDays");
   // One bad value rejects the whole file: the namespace must be 1 to 64 of these characters, the
   // timeout 1 to 300 seconds and retention 1 to 3650 days, and sqlite is the only accepted
   // database type.
   if (!ns.matches("[a-zA-Z0-9_.-]{1,64}") || timeout < 1 || timeout > 300
    || retention < 1 || retention > 3650 || !"sqlite".equals(c.get("databaseType"))
    || !Set.of("PREFERRED", "REQUIRED", "SOFTWARE").contains(mode)
    || !Set.of("OPEN", "CLOSED").contains(fail)
    || !Set.of("LOW", "MEDIUM", "HIGH").contains(conf)) throw new IllegalArgumentException("Configuração inválida");
   c.save();
   // The confidence level becomes a number: LOW gives 1, and any other accepted level gives 2.
   return new Settings(c.get("enabled"), c.get("requireClient"), timeout, ns, c.get("storeIpHistory"),
    retention, mode, c.get("allowSoftwareFallback"), conf.equals("LOW") ? 1 : 2,
    c.get("kickIfIdentityUnavailable"), c.get("kickIfConsentDeclined"), fail,
    c.get("banMessage"), c.get("missingModMessage"), c.get("consentDeclinedMessage"));
  }
 }

 /**
  * Writes the default only when the key is absent, so an existing value, even an invalid one, is
  * left for the checks in load.
  */
 private static void put(CommentedFileConfig c, String key, Object value) { if (!c.contains(key)) c.set(key, value); }
}
