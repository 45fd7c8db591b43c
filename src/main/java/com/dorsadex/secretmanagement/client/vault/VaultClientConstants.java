package com.dorsadex.secretmanagement.client.vault;

import java.util.List;

final class VaultClientConstants {
    /**
     * Characters that would break a KV path or its URL.
     */
    static final List<String> UNACCEPTABLE_SYMBOLS = List.of("/", "?", "#", "{", "}");

    private VaultClientConstants() {
    }
}
