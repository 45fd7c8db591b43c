/*
 * Builds secret management and configuration data clients by name from two registries of
 * constructors. Implementations call the register methods to store a constructor under a name. The
 * get methods go through create, which first loads every SecretManagementClient service, then
 * looks the name up in the matching map and applies the constructor to the context. A name must
 * therefore be registered by the time that service loading finishes, or the lookup fails.
 */
package com.dorsadex.secretmanagement.client;

import com.dorsadex.secretmanagement.SecretManagementContext;
import com.dorsadex.secretmanagement.exception.SecretManagementException;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Creates clients by name. Implementations register their constructors from a static block;
 * they are loaded through META-INF/services so that block runs.
 */
public final class SecretManagementFactory {
    /**
     * Concurrent maps, since registration can happen from static blocks while other threads look
     * names up; a null name or constructor throws NullPointerException here rather than a
     * SecretManagementException.
     */
    private static final Map<String, Function<SecretManagementContext, SecretManagementClient>> secretManagementClients = new ConcurrentHashMap<>();
    private static final Map<String, Function<SecretManagementContext, ConfigurationDataClient>> configurationDataClients = new ConcurrentHashMap<>();

    private SecretManagementFactory() {
    }

    public static void registerSecretManagementClient(String name, Function<SecretManagementContext, SecretManagementClient> constructor) {
        // A second registration under the same name replaces the first.
        secretManagementClients.put(name, constructor);
    }

    public static void registerConfigurationDataClient(String name, Function<SecretManagementContext, ConfigurationDataClient> constructor) {
        configurationDataClients.put(name, constructor);
    }

    public static SecretManagementClient getSecretManagementClient(String name, SecretManagementContext context)
            throws SecretManagementException {
        return create(secretManagementClients, name, context);
    }

    public static ConfigurationDataClient getConfigurationDataClient(String name, SecretManagementContext context)
            throws SecretManagementException {
        return create(configurationDataClients, name, context);
    }

    private static <T> T create(Map<String, Function<SecretManagementContext, T>> constructors, String name,
            SecretManagementContext context) throws SecretManagementException {
        // Instantiating each service runs its static block, which registers its constructors.
        ServiceLoader.load(SecretManagementClient.class).forEach(client -> { });
        Function<SecretManagementContext, T> constructor = constructors.get(name);
        if (null == constructor) {
            throw new SecretManagementException("Unknown secret management client: " + name);
        }
        return constructor.apply(context);
    }
}
