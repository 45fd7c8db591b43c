package com.dorsadex.secretmanagement.client;

import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.client.model.SecretPagination;
import com.dorsadex.secretmanagement.exception.SecretManagementException;
import com.dorsadex.util.healthcheck.HealthCheckResult;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Stores, reads and lists secrets, each kept under its alias in a safe.
 */
public interface SecretManagementClient {

    boolean addSecret(String safe, Secret secret) throws SecretManagementException;

    Optional<Secret> readSecret(String safe, String alias) throws SecretManagementException;

    boolean deleteSecret(String safe, String alias) throws SecretManagementException;

    SecretPagination secrets(String safe, int offset, int pageSize) throws SecretManagementException;

    boolean hasSecrets(String safe) throws SecretManagementException;

    Set<String> safes();

    boolean isSafeExist(String safe);

    List<String> fetchAliases(String safe) throws SecretManagementException;

    void closeSession() throws SecretManagementException;

    /**
     * Lists what is wrong with the client's settings and its server; none when all is well.
     */
    HealthCheckResult validate();
}
