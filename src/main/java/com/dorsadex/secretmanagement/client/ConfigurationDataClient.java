package com.dorsadex.secretmanagement.client;

import java.util.Map;

/**
 * Reads and writes the configuration properties kept as one map.
 * A read, write or delete that fails throws an unchecked exception.
 */
public interface ConfigurationDataClient {

    Map<String, Object> getConfigurationData();

    void createConfigurationData(Map<String, Object> configurationData);

    void patchConfigurationData(String propName, Object propValue);

    void deleteConfigurationData(String propName);

    void deleteAllConfigurationData();
}
