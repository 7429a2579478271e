/*
 * Keeps the namespaces the user has accepted in a config file, loading the file on every call so
 * it holds the only state. All three public methods go through one synchronized update. It loads
 * the list, optionally clears it, optionally appends, saves only for remember and forgetAll, and
 * reports whether the namespace is in the resulting list.
 */
package br.com.lorrivia.deviceguard.client.consent;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Consentimentos locais. Remover entradas não altera bans no servidor. */
public final class ConsentStore {
    private final Path file;

    public ConsentStore(Path file) { this.file = file; }

    public boolean hasConsent(String namespace) throws Exception {
        return update(namespace, false, false);
    }

    public void remember(String namespace) throws Exception {
        update(namespace, true, false);
    }

    public void forgetAll() throws Exception {
        update("", false, true);
    }

    /**
     * The flags select the operation: neither flag is a read, save adds, and clear empties.
     * forgetAll passes an empty namespace, so after clearing it returns false.
     */
    private synchronized boolean update(String namespace, boolean save, boolean clear) throws Exception {
        Files.createDirectories(file.getParent());
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build()) {
            config.load();
            // The list is copied into an ArrayList because the default List.of() cannot be
            // modified by clear or add.
            List<String> accepted = new ArrayList<>(config.getOrElse("acceptedNamespaces", List.<String>of()));
            if (clear) accepted.clear();
            // Skipping an existing entry means repeated remember calls never produce duplicates.
            if (save && !accepted.contains(namespace)) accepted.add(namespace);
            if (save || clear) {
                config.set("acceptedNamespaces", accepted);
                config.setComment("acceptedNamespaces",
                    "Consentimentos locais. Remover entradas não altera bans no servidor.");
                config.save();
            }
            return accepted.contains(namespace);
        }
    }
}
