package br.com.lorrivia.deviceguard.client.identity;

import java.util.Optional;

/** Não lê TPM; sempre retorna vazio. */
public final class WindowsTpmFingerprintProvider implements DeviceFingerprintProvider {
    /**
     * Since this always returns empty, the SMBIOS provider is the first that can supply material
     * on Windows.
     */
    @Override
    public Optional<Material> read() { return Optional.empty(); }
}
