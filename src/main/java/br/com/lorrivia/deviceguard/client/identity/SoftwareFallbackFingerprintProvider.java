/*
 * Always returns material made only of the given installation id, labelled SOFTWARE_ONLY, for use
 * when no hardware source has material.
 */
package br.com.lorrivia.deviceguard.client.identity;

import java.util.List;
import java.util.Optional;

public record SoftwareFallbackFingerprintProvider(String installationId) implements DeviceFingerprintProvider {
    @Override public Optional<Material> read() {
        return Optional.of(new Material("SOFTWARE_ONLY", List.of(installationId), List.of("Identificador aleatório da instalação")));
    }
}
