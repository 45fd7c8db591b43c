/*
 * Exercises the vault-kv2 secret and configuration clients, obtained from the factory, against an
 * in-memory VaultStub that each test starts on a free port and stops afterwards. The tests cover
 * lazy AppRole login and token revocation, alias escaping, paging, mount listing, health checks
 * and how failures surface: as SecretManagementException for secrets and IllegalStateException for
 * configuration data.
 */
package com.dorsadex.secretmanagement.client.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.secretmanagement.SecretManagementContext;
import com.dorsadex.secretmanagement.client.ConfigurationDataClient;
import com.dorsadex.secretmanagement.client.SecretManagementClient;
import com.dorsadex.secretmanagement.client.SecretManagementFactory;
import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.client.model.SecretPagination;
import com.dorsadex.secretmanagement.exception.SecretManagementException;
import com.dorsadex.util.healthcheck.HealthCheckUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import vault.VaultStub;

class HashiVaultClientTest {
    private static final String SAFE = "secret";

    private VaultStub vault;
    private SecretManagementClient client;
    private ConfigurationDataClient configuration;

    @BeforeEach
    void startVault() throws Exception {
        // Port 0 lets the system choose a free port; the stub accepts only role id role and secret
        // id secret-id, which the context helper passes unless told otherwise.
        vault = new VaultStub(0, "role", "secret-id");
        client = client(context(uri(vault.port()), "secret-id"));
        configuration = SecretManagementFactory.getConfigurationDataClient("vault-kv2", context(uri(vault.port()), "secret-id"));
    }

    @AfterEach
    void stopVault() {
        vault.stop();
    }

    @Test
    void factoryCreatesClientsThatLogInOnFirstUseAndRefusesUnknownNames() throws Exception {
        // No token exists until the first call, so creating a client doesn't log in; fetchAliases
        // triggers the one login.
        assertEquals(0, vault.liveTokens());
        client.fetchAliases(SAFE);
        assertEquals(1, vault.liveTokens());
        SecretManagementContext context = context(uri(vault.port()), "secret-id");
        SecretManagementException refused = assertThrows(SecretManagementException.class,
                () -> SecretManagementFactory.getSecretManagementClient("unknown", context));
        assertTrue(refused.getMessage().contains("unknown"));
        assertThrows(SecretManagementException.class, () -> SecretManagementFactory.getConfigurationDataClient("unknown", context));
    }

    @Test
    void storesSecretUnderEscapedKeyAndReadsItBackByItsAlias() throws Exception {
        assertTrue(client.addSecret(SAFE, new Secret("db/password", "s3cr3t")));
        // The slash in the alias is replaced in the stored key, yet readSecret with the original
        // alias finds it and returns the alias kept in the stored map.
        assertEquals(List.of("db@1@password"), client.fetchAliases(SAFE));
        Secret secret = client.readSecret(SAFE, "db/password").orElseThrow();
        assertEquals("db/password", secret.getAlias());
        assertEquals("s3cr3t", secret.getValue());
        assertEquals(Optional.empty(), client.readSecret(SAFE, "absent"));
    }

    @Test
    void deletesSecretAndGivesFalseWhenAbsent() throws Exception {
        client.addSecret(SAFE, new Secret("token", "t"));
        assertTrue(client.deleteSecret(SAFE, "token"));
        assertEquals(Optional.empty(), client.readSecret(SAFE, "token"));
        assertFalse(client.deleteSecret(SAFE, "token"));
    }

    @Test
    void listsSafeAndPagesItsSecrets() throws Exception {
        assertFalse(client.hasSecrets(SAFE));
        for (String alias : List.of("a", "b", "c")) {
            client.addSecret(SAFE, new Secret(alias, alias + "-value"));
        }
        assertTrue(client.hasSecrets(SAFE));
        assertEquals(List.of("a", "b", "c"), client.fetchAliases(SAFE));
        // Offset 1 and page size 1 over a, b, c select only b, while the total still counts all
        // three aliases.
        SecretPagination page = client.secrets(SAFE, 1, 1);
        assertEquals(List.of("b-value"), page.getSecrets().stream().map(Secret::getValue).toList());
        assertEquals(3, page.getTotal());
        // Offset 5 is past the end: from becomes 3 and to 3 + min(2, 0) = 3, giving an empty page.
        assertTrue(client.secrets(SAFE, 5, 2).getSecrets().isEmpty());
    }

    @Test
    void pageReadsOnlyItsAliasesAndKeepsThosePresent() throws Exception {
        List<String> read = new ArrayList<>();
        // Over a, b, c, d with offset 1 and size 2 the reader is called for b and c only, and c's
        // empty result is dropped.
        SecretPagination page = SecretPagination.create(List.of("a", "b", "c", "d"), 1, 2, alias -> {
            read.add(alias);
            return "b".equals(alias) ? Optional.of(new Secret(alias, "v")) : Optional.empty();
        });
        assertEquals(List.of("b", "c"), read);
        assertEquals(1, page.getSecrets().size());
    }

    @Test
    void listsKvMountsAsSafes() {
        // The stub has KV mounts secret and config plus sys and cubbyhole; only the KV ones come
        // back as safes, and isSafeExist answers true even for a name with no mount.
        assertEquals(Set.of("secret", "config"), client.safes());
        assertTrue(client.isSafeExist("anything"));
    }

    @Test
    void validateListsEmptyAndUnreachableServer() throws Exception {
        assertEquals(List.of(), client.validate().getErrors());

        int closedPort;
        // Binding port 0 and closing the socket yields a port on which nothing listens, so the
        // ping must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<String> unreachable = client(context(uri(closedPort), "secret-id")).validate().getErrors();
        assertEquals(1, unreachable.size());
        assertTrue(unreachable.get(0).contains("not reachable"), unreachable.toString());

        SecretManagementContext withoutUri = new SecretManagementContext(Map.of(
                "wf.sms.vault.auth.approle.roleid", "role", "wf.sms.vault.auth.approle.secretid", "secret-id"));
        // Without a URI the client reports the empty serverApi error instead of trying to connect.
        List<String> empty = client(withoutUri).validate().getErrors();
        assertTrue(empty.contains("Secret management client - Vault: serverApi can't be empty."), empty.toString());

        // A string that URL can't parse gives a single error and no connection attempt.
        assertEquals(1, HealthCheckUtils.validateAndPingUrl("not a url").getErrors().size());
    }

    @Test
    void closeSessionRevokesToken() throws Exception {
        client.hasSecrets(SAFE);
        // closeSession revokes the token that hasSecrets obtained, leaving the stub with none.
        client.closeSession();
        assertEquals(0, vault.liveTokens());
    }

    @Test
    void wrongAppRoleCredentialsSurfaceAsSecretManagementException() throws Exception {
        // The stub refuses the wrong secret id with status 400; the client is still created and
        // the failure shows only on first use.
        SecretManagementClient wrong = client(context(uri(vault.port()), "wrong"));
        assertThrows(SecretManagementException.class, () -> wrong.readSecret(SAFE, "a"));
    }

    @Test
    void writesAndPatchesConfigurationKeepingOtherProperties() {
        assertEquals(Map.of(), configuration.getConfigurationData());
        configuration.createConfigurationData(Map.of("timeout", 5, "mode", "fast"));
        // A patch changes one property and leaves the others as created.
        configuration.patchConfigurationData("timeout", 10);
        assertEquals(Map.of("timeout", 10, "mode", "fast"), configuration.getConfigurationData());
    }

    @Test
    void deletesConfigurationPropertyAndAllConfiguration() {
        configuration.createConfigurationData(Map.of("timeout", 5, "mode", "fast"));
        configuration.deleteConfigurationData("timeout");
        assertEquals(Map.of("mode", "fast"), configuration.getConfigurationData());
        configuration.deleteAllConfigurationData();
        assertEquals(Map.of(), configuration.getConfigurationData());
    }

    @Test
    void configurationFailuresSurfaceInsteadOfLookingEmptyOrStored() {
        configuration.createConfigurationData(Map.of("timeout", 5));
        // With the server stopped, reads and writes must throw rather than return an empty map or
        // pass silently.
        vault.stop();
        assertThrows(IllegalStateException.class, configuration::getConfigurationData);
        assertThrows(IllegalStateException.class, () -> configuration.createConfigurationData(Map.of("mode", "fast")));
        assertThrows(IllegalStateException.class, configuration::deleteAllConfigurationData);
    }

    private static SecretManagementClient client(SecretManagementContext context) throws SecretManagementException {
        return SecretManagementFactory.getSecretManagementClient("vault-kv2", context);
    }

    private static String uri(int port) {
        return "http://127.0.0.1:" + port;
    }

    private static SecretManagementContext context(String uri, String secretId) {
        return new SecretManagementContext(Map.of("wf.sms.vault.uri", uri, "wf.sms.vault.auth.approle.roleid", "role",
                "wf.sms.vault.auth.approle.secretid", secretId));
    }
}
