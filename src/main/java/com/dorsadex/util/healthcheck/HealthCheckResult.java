/*
 * Collects health check errors through the Builder and freezes them into a result that is ok
 * exactly when the list is empty.
 */
package com.dorsadex.util.healthcheck;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors that a health check found; ok when there are none.
 */
public class HealthCheckResult {
    private final List<String> errors;

    private HealthCheckResult(List<String> errors) {
        // List.copyOf detaches the result from the builder, so later addError calls don't change
        // it, and makes getErrors unmodifiable; a null error throws here.
        this.errors = List.copyOf(errors);
    }

    public boolean isOk() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return this.errors;
    }

    public static class Builder {
        private final List<String> errors = new ArrayList<>();

        public Builder addError(String error) {
            errors.add(error);
            return this;
        }

        public Builder addErrors(List<String> errors) {
            this.errors.addAll(errors);
            return this;
        }

        public HealthCheckResult build() {
            return new HealthCheckResult(errors);
        }
    }
}
