package com.dorsadex.util.healthcheck;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public final class HealthCheckUtils {
    private static final int PING_TIMEOUT_MILLISECONDS = 3000;

    private HealthCheckUtils() {
    }

    /**
     * Checks that the URL is given and valid, and that its host answers a TCP connection on its
     * port, or on the scheme's default port when none is given.
     */
    public static HealthCheckResult validateAndPingUrl(String url) {
        HealthCheckResult.Builder healthCheckBuilder = new HealthCheckResult.Builder();
        if (StringUtils.isBlank(url)) {
            return healthCheckBuilder.addError("URL can't be empty").build();
        }
        try {
            URL parsedUrl = new URL(url);
            int port = parsedUrl.getPort() != -1 ? parsedUrl.getPort() : parsedUrl.getDefaultPort();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(parsedUrl.getHost(), port), PING_TIMEOUT_MILLISECONDS);
            } catch (IOException e) {
                healthCheckBuilder.addError(String.format("%s is not reachable: %s", url, e.getMessage()));
            }
        } catch (MalformedURLException e) {
            healthCheckBuilder.addError(String.format("%s is not a valid URL: %s", url, e.getMessage()));
        }
        return healthCheckBuilder.build();
    }
}
