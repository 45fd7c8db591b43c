/*
 * Reads the Vault client settings once from the context's client configuration map, with
 * fallbacks, and exposes them read-only to HashiVaultClient. Server URI and AppRole ids have no
 * fallback and stay null when absent; both timeouts fall back to 30000 ms, the mount path to
 * "config" and the context path to "application".
 */
package com.dorsadex.secretmanagement.client.vault;

import com.dorsadex.secretmanagement.SecretManagementContext;

class VaultIntegrationProperties {
    private final String serverApi;
    private final int connectionTimeout;
    private final int readTimeout;
    private final String configurationMountPath;
    private final String contextPath;
    private final String authRoleId;
    private final String authSecretId;

    public VaultIntegrationProperties(SecretManagementContext secretManagementContext) {
        this.serverApi = getValue(secretManagementContext, "wf.sms.vault.uri", null);
        this.connectionTimeout = getValue(secretManagementContext,
                "wf.sms.vault.timeout.connection.milliseconds", 30000);
        this.readTimeout = getValue(secretManagementContext, 
                "wf.sms.vault.timeout.read.milliseconds", 30000);
        this.configurationMountPath = getValue(secretManagementContext, 
                "wf.sms.vault.configuration.path.mount", "config");
        this.contextPath = getValue(secretManagementContext,
                "wf.sms.vault.path.context", "application");
        this.authRoleId = getValue(secretManagementContext, 
                "wf.sms.vault.auth.approle.roleid", null);
        this.authSecretId = getValue(secretManagementContext, 
                "wf.sms.vault.auth.approle.secretid", null);
    }

    public String getServerApi() {
        return this.serverApi;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public String getConfigurationMountPath() {
        return this.configurationMountPath;
    }

    public String getContextPath() {
        return this.contextPath;
    }

    public String getAuthRoleId() {
        return this.authRoleId;
    }

    public String getAuthSecretId() {
        return this.authSecretId;
    }

    /**
     * The cast target is inferred from the field being assigned, so a stored value of another type
     * fails at that assignment; int defaults are boxed to Integer and unboxed into the int fields.
     */
    @SuppressWarnings("unchecked")
    private <T> T getValue(SecretManagementContext context, String propertyName, Object defaultValue) {
        return (T) context.clientConfigurations()
                          .getOrDefault(propertyName, defaultValue);
    }
}
