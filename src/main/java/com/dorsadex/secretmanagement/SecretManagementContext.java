package com.dorsadex.secretmanagement;

import java.util.Map;

/**
 * Holds the settings that a secret management client reads, given when the context is made.
 */
public record SecretManagementContext(Map<String, Object> clientConfigurations) {
}
