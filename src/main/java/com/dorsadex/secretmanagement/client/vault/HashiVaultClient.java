/*
 * Gives secret and configuration storage over a Vault KV version 2 engine through Spring Vault.
 * The context constructor reads properties, builds a request factory and endpoint, starts a daemon
 * scheduler and an AppRole session manager, and wraps them in the VaultTemplate that every
 * operation uses. Secrets live under a safe (a mount path) at an escaped alias. Configuration is
 * one map at a fixed mount and context path, so patch and delete rewrite the whole map. Failures
 * become SecretManagementException for secret calls and IllegalStateException for configuration
 * calls.
 */
package com.dorsadex.secretmanagement.client.vault;

import com.dorsadex.secretmanagement.SecretManagementContext;
import com.dorsadex.secretmanagement.client.ConfigurationDataClient;
import com.dorsadex.secretmanagement.client.SecretManagementClient;
import com.dorsadex.secretmanagement.client.SecretManagementFactory;
import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.client.model.SecretPagination;
import com.dorsadex.secretmanagement.exception.SecretManagementException;
import com.dorsadex.secretmanagement.util.AliasEscaper;
import com.dorsadex.util.healthcheck.HealthCheckResult;
import com.dorsadex.util.healthcheck.HealthCheckUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.vault.authentication.AppRoleAuthentication;
import org.springframework.vault.authentication.AppRoleAuthenticationOptions;
import org.springframework.vault.authentication.LifecycleAwareSessionManager;
import org.springframework.vault.authentication.LifecycleAwareSessionManagerSupport;
import org.springframework.vault.client.VaultClients;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.core.VaultVersionedKeyValueOperations;
import org.springframework.vault.support.VaultMount;
import org.springframework.vault.support.Versioned;
import org.springframework.web.client.RestOperations;

public class HashiVaultClient implements SecretManagementClient, ConfigurationDataClient {
    private static final Logger logger = LoggerFactory.getLogger(HashiVaultClient.class);

    /**
     * Passed to FixedTimeoutRefreshTrigger, so the session manager renews the login token this
     * many seconds before it expires.
     */
    private static final int REFRESH_PERIOD_SECONDS_BEFORE_EXPIRY_TOKEN = 10;

    private final VaultTemplate vaultTemplate;
    private final VaultIntegrationProperties vaultIntegrationProperties;
    private final LifecycleAwareSessionManager sessionManager;
    /**
     * Runs the session manager's renewal tasks; closeSession shuts it down and initializes it
     * again so this instance can keep working.
     */
    private final ThreadPoolTaskScheduler taskScheduler;

    static {
        // Runs once when the class loads and uses one key for both contracts, so the factory can
        // supply this class for secrets and for configuration data.
        SecretManagementFactory.registerSecretManagementClient("vault-kv2", HashiVaultClient::new);
        SecretManagementFactory.registerConfigurationDataClient("vault-kv2", HashiVaultClient::new);
    }

    /**
     * Leaves every field null, so methods that use the template or properties need an instance
     * from the context constructor; closeSession checks sessionManager and does nothing here.
     */
    public HashiVaultClient() {
        this.vaultTemplate = null;
        this.vaultIntegrationProperties = null;
        this.sessionManager = null;
        this.taskScheduler = null;
    }

    /**
     * Properties come first because the request factory, endpoint and session manager all read
     * them. A bad server URL raises SecretManagementException in createVaultEndpoint, which is
     * rethrown unchecked, so construction either wires everything or fails.
     */
    public HashiVaultClient(SecretManagementContext secretManagementContext) {
        try {
            this.vaultIntegrationProperties = new VaultIntegrationProperties(secretManagementContext);

            ClientHttpRequestFactory clientVaultRequestFactory = createVaultHttpRequestFactory(vaultIntegrationProperties);
            VaultEndpoint vaultEndpoint = createVaultEndpoint(vaultIntegrationProperties.getServerApi());
            this.taskScheduler = threadPoolTaskScheduler();

            // Must run after vaultIntegrationProperties and taskScheduler are assigned, because
            // createVaultSessionManager reads the AppRole ids and the scheduler from those fields.
            this.sessionManager = createVaultSessionManager(vaultEndpoint, clientVaultRequestFactory);

            this.vaultTemplate = new VaultTemplate(
                    vaultEndpoint,
                    clientVaultRequestFactory,
                    sessionManager);
        } catch (SecretManagementException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Writes secret.toMap() as a new version at the escaped alias, then reads it back; true only
     * if that read returns a version with data. Any failure, including a blank alias rejected by
     * escapeVaultContextPath, is wrapped in SecretManagementException.
     */
    @Override
    public boolean addSecret(String safe, Secret secret) throws SecretManagementException {
        try {
            VaultVersionedKeyValueOperations operations = vaultTemplate.opsForVersionedKeyValue(safe);
            String vaultContextPath = escapeVaultContextPath(secret.getAlias());
            operations.put(vaultContextPath, secret.toMap());

            Versioned<Map<String, Object>> res = operations.get(vaultContextPath);
            return null != res && res.hasData();
        } catch (Exception ex) {
            throw new SecretManagementException(ex.getMessage(), ex);
        }
    }

    /**
     * A null response passes a null map to Secret.from, and the result is empty only when
     * Secret.from returns null.
     */
    @Override
    public Optional<Secret> readSecret(String safe, String alias) throws SecretManagementException {
        try {
            Versioned<Map<String, Object>> response = vaultTemplate
                    .opsForVersionedKeyValue(safe).get(escapeVaultContextPath(alias));
            Map<String, Object> map = response != null ? response.getData() : null;
            return Optional.ofNullable(Secret.from(map));
        } catch (Exception ex) {
            throw new SecretManagementException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns false without calling delete when the alias is not found. Otherwise it deletes and
     * reads again, and true means that second read found no secret.
     */
    @Override
    public boolean deleteSecret(String safe, String alias) throws SecretManagementException {
        boolean isDeleted = false;
        Optional<Secret> secret = readSecret(safe, alias);
        if (secret.isPresent()) {
            try {
                vaultTemplate.opsForVersionedKeyValue(safe).delete(escapeVaultContextPath(alias));
            } catch (Exception ex) {
                throw new SecretManagementException(ex.getMessage(), ex);
            }
            isDeleted = !readSecret(safe, alias).isPresent();
        }
        return isDeleted;
    }

    /**
     * Lists every alias in the safe and hands the list, offset, pageSize and readSecret as the
     * per-key loader to SecretPagination.
     */
    @Override
    public SecretPagination secrets(String safe, int offset, int pageSize)
            throws SecretManagementException {
        List<String> keys = fetchAliases(safe);
        return SecretPagination.create(keys, offset, pageSize,
                key -> readSecret(safe, key));
    }

    /**
     * CollectionUtils.isEmpty accepts null, so a null or empty alias list both mean no secrets.
     */
    @Override
    public boolean hasSecrets(String safe)
            throws SecretManagementException {
        List<String> keys = fetchAliases(safe);
        return !CollectionUtils.isEmpty(keys);
    }

    /**
     * Keeps mounts whose type equals "kv" ignoring case and strips one trailing slash, so a mount
     * named "secret/" is returned as "secret"; the set drops duplicates.
     */
    @Override
    public Set<String> safes() {
        String separator = "/";
        Map<String, VaultMount> vaultMountMap = vaultTemplate.opsForSys().getMounts();
        return vaultMountMap.entrySet()
                .stream()
                .filter(entry -> null != entry.getValue() && "kv".equalsIgnoreCase(entry.getValue().getType()))
                .map(Map.Entry::getKey)
                .map(name -> StringUtils.endsWith(name, separator) ? StringUtils.substringBeforeLast(name, separator) : name)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean isSafeExist(String safe) {
        return true;
    }

    /**
     * Lists keys under the root path of the safe's KV2 engine; any error becomes
     * SecretManagementException.
     */
    @Override
    public List<String> fetchAliases(String safe) throws SecretManagementException {
        try {
            return vaultTemplate.opsForVersionedKeyValue(safe).list("/");
        } catch (Exception ex) {
            throw new SecretManagementException(ex.getMessage(), ex);
        }
    }

    @Override
    public void closeSession() throws SecretManagementException {
        try {
            // Null only for an instance from the no-argument constructor.
            if (null != sessionManager) {
                sessionManager.destroy();
                // Releases the renewal thread; the fresh executor lets a later call log in and
                // renew again.
                taskScheduler.shutdown();
                taskScheduler.initialize();
                logger.warn("Vault session manager is destroyed.");
            }
        } catch (Exception ex) {
            throw new SecretManagementException(ex.getMessage(), ex);
        }
    }

    /**
     * Adds one error for each required property that is null or empty. The mount path defaults to
     * "config", so it fails only when set to an empty string. A failed ping then adds just its
     * first error. Errors come from a HashMap, so their order is not fixed.
     */
    @Override
    public HealthCheckResult validate() {
        HealthCheckResult.Builder healthCheckBuilder = new HealthCheckResult.Builder();
        // check required properties
        final Map<String, String> potentialErrorMaps = new HashMap<>();
        potentialErrorMaps.put("Secret management client - Vault: serverApi can't be empty.", vaultIntegrationProperties.getServerApi());
        potentialErrorMaps.put("Secret management client - Vault: mount path can't be empty", vaultIntegrationProperties.getConfigurationMountPath());
        potentialErrorMaps.put("Secret management client - Vault: auth role-id can't be empty", vaultIntegrationProperties.getAuthRoleId());
        potentialErrorMaps.put("Secret management client - Vault: auth secret-id can't be empty", vaultIntegrationProperties.getAuthSecretId());

        List<String> errors = potentialErrorMaps.entrySet().stream()
                .filter(stringStringEntry -> StringUtils.isEmpty(stringStringEntry.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        healthCheckBuilder.addErrors(errors);

        // check vault accessibility
        HealthCheckResult validateAndPingResult = HealthCheckUtils.validateAndPingUrl(vaultIntegrationProperties.getServerApi());
        if (!validateAndPingResult.isOk()) {
            final String msg = String.format("Secret management client - Vault: serverApi: %s.", validateAndPingResult.getErrors().get(0));
            healthCheckBuilder.addError(msg);
        }
        return healthCheckBuilder.build();
    }

    /**
     * Reads the latest version at contextPath in the configuration mount; with defaults that is
     * path "application" in mount "config".
     */
    @Override
    public Map<String, Object> getConfigurationData() {
        try {
            Versioned<Map<String, Object>> response = vaultTemplate
                    .opsForVersionedKeyValue(vaultIntegrationProperties.getConfigurationMountPath())
                    .get(vaultIntegrationProperties.getContextPath());

            // A missing entry yields a new empty HashMap, so callers can always add to the result.
            return null != response && response.hasData() ? response.getData() : new HashMap<>();
        } catch (Exception ex) {
            // Read errors are logged and rethrown, so a failure is never taken for empty
            // configuration and a patch or delete does not overwrite the stored map.
            logger.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Stores the given map as a new version that replaces the whole stored map rather than merging
     * with it.
     */
    @Override
    public void createConfigurationData(Map<String, Object> configurationData) {
        try {
            vaultTemplate.opsForVersionedKeyValue(vaultIntegrationProperties.getConfigurationMountPath())
                    .put(vaultIntegrationProperties.getContextPath(), configurationData);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    @Override
    public void patchConfigurationData(String propName, Object propValue) {
        // Read, modify, write: the whole map is rewritten. If the read fails, nothing is written.
        Map<String, Object> configurationData = getConfigurationData();
        configurationData.put(propName, propValue);
        createConfigurationData(configurationData);
    }

    /**
     * Same read, modify, write as patchConfigurationData; removing a key that is absent still
     * writes a new, unchanged version.
     */
    @Override
    public void deleteConfigurationData(String propName) {
        Map<String, Object> configurationData = getConfigurationData();
        configurationData.remove(propName);
        createConfigurationData(configurationData);
    }

    /**
     * Deletes the map at the configuration path, unlike deleteConfigurationData, which rewrites it
     * without one key.
     */
    @Override
    public void deleteAllConfigurationData() {
        try {
            vaultTemplate.opsForVersionedKeyValue(vaultIntegrationProperties.getConfigurationMountPath())
                    .delete(vaultIntegrationProperties.getContextPath());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private String escapeVaultContextPath(String aliasPath) {
        Assert.isTrue(StringUtils.isNotBlank(aliasPath), "Context path can't be blank");
        return AliasEscaper.escape(VaultClientConstants.UNACCEPTABLE_SYMBOLS, "@1@", aliasPath);
    }

    /**
     * A blank url keeps the default VaultEndpoint. Otherwise the string must parse as a URL and
     * convert to a URI, and either failure becomes SecretManagementException.
     */
    private static VaultEndpoint createVaultEndpoint(String url) throws SecretManagementException {
        VaultEndpoint vaultEndpoint = new VaultEndpoint();
        try {
            if (StringUtils.isNotBlank(url)) {
                URL baseUrl = new URL(url);
                vaultEndpoint = VaultEndpoint.from(baseUrl.toURI());
            }
            return vaultEndpoint;
        } catch (MalformedURLException | URISyntaxException e) {
            throw new SecretManagementException(e.getMessage(), e);
        }
    }

    /**
     * Daemon threads keep the renewal scheduler from holding the JVM open; initialize() must run
     * before the scheduler accepts tasks.
     */
    private static ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setThreadNamePrefix("spring-vault-ThreadPoolTaskScheduler-");
        threadPoolTaskScheduler.setDaemon(true);
        threadPoolTaskScheduler.initialize();
        return threadPoolTaskScheduler;
    }

    /**
     * Both timeouts are milliseconds from the properties, 30000 each unless configured.
     */
    private ClientHttpRequestFactory createVaultHttpRequestFactory(VaultIntegrationProperties vaultIntegrationProperties) throws SecretManagementException {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(vaultIntegrationProperties.getConnectionTimeout());
        factory.setReadTimeout(vaultIntegrationProperties.getReadTimeout());
        return factory;
    }

    /**
     * Gives login and renewal their own RestOperations on the same endpoint and request factory,
     * logs in with the AppRole role-id and secret-id, and schedules renewal on taskScheduler.
     */
    private LifecycleAwareSessionManager createVaultSessionManager(VaultEndpoint vaultEndpoint, ClientHttpRequestFactory clientVaultRequestFactory) {
        RestOperations restOperations = VaultClients.createRestTemplate(vaultEndpoint, clientVaultRequestFactory);

        AppRoleAuthenticationOptions options = AppRoleAuthenticationOptions.builder()
                .roleId(AppRoleAuthenticationOptions.RoleId.provided(vaultIntegrationProperties.getAuthRoleId()))
                .secretId(AppRoleAuthenticationOptions.SecretId.provided(vaultIntegrationProperties.getAuthSecretId()))
                .build();
        AppRoleAuthentication serverAuthentication = new AppRoleAuthentication(options, restOperations);

        LifecycleAwareSessionManagerSupport.RefreshTrigger refreshTrigger = new LifecycleAwareSessionManagerSupport.FixedTimeoutRefreshTrigger(
                REFRESH_PERIOD_SECONDS_BEFORE_EXPIRY_TOKEN, TimeUnit.SECONDS);

        return new LifecycleAwareSessionManager(
                serverAuthentication,
                taskScheduler,
                restOperations,
                refreshTrigger);
    }
}
