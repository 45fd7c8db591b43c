package com.dorsadex.secretmanagement.util;

import java.util.List;

/**
 * Replaces the symbols that a backend can't take in a key.
 */
public final class AliasEscaper {

    private AliasEscaper() {
    }

    public static String escape(List<String> symbols, String replacement, String alias) {
        String escaped = alias;
        for (String symbol : symbols) {
            escaped = escaped.replace(symbol, replacement);
        }
        return escaped;
    }
}
