/*
 * A source of device identity material: empty when unavailable, otherwise a provider label,
 * components and their category labels.
 */
package br.com.lorrivia.deviceguard.client.identity;

import java.util.List;
import java.util.Optional;

public interface DeviceFingerprintProvider {
    Optional<Material> read();

    record Material(String provider, List<String> components, List<String> categories) {}
}
