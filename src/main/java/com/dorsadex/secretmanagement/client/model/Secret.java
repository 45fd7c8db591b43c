package com.dorsadex.secretmanagement.client.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A secret value kept under its alias.
 */
public class Secret {
    private static final String ALIAS = "alias";
    private static final String VALUE = "value";

    private final String alias;
    private final String value;

    public Secret(String alias, String value) {
        this.alias = alias;
        this.value = value;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * The map stored in the backend; it holds the alias too, so an escaped key reads back as it was.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(ALIAS, alias);
        map.put(VALUE, value);
        return map;
    }

    public static Secret from(Map<String, Object> map) {
        return null == map ? null : new Secret(Objects.toString(map.get(ALIAS), null), Objects.toString(map.get(VALUE), null));
    }
}
