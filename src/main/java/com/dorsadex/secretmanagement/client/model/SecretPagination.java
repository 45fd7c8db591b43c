package com.dorsadex.secretmanagement.client.model;

import com.dorsadex.secretmanagement.exception.SecretManagementException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One page of secrets and the total number of aliases in the safe.
 */
public class SecretPagination {
    private final List<Secret> secrets;
    private final int total;

    private SecretPagination(List<Secret> secrets, int total) {
        this.secrets = secrets;
        this.total = total;
    }

    /**
     * Reads only the aliases of the page and keeps the secrets that are present; an offset past
     * the end gives an empty page.
     */
    public static SecretPagination create(List<String> aliases, int offset, int pageSize, SecretReader reader)
            throws SecretManagementException {
        int from = Math.min(offset, aliases.size());
        int to = from + Math.min(pageSize, aliases.size() - from);
        List<Secret> secrets = new ArrayList<>();
        for (String alias : aliases.subList(from, to)) {
            reader.read(alias).ifPresent(secrets::add);
        }
        return new SecretPagination(secrets, aliases.size());
    }

    public List<Secret> getSecrets() {
        return this.secrets;
    }

    public int getTotal() {
        return this.total;
    }

    @FunctionalInterface
    public interface SecretReader {
        Optional<Secret> read(String alias) throws SecretManagementException;
    }
}
