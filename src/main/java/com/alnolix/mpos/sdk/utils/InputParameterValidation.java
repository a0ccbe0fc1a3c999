/*
 * Static argument checks that throw IllegalArgumentException; the private constructor stops anyone
 * from creating an instance.
 */
package com.alnolix.mpos.sdk.utils;

import java.util.Collection;

public final class InputParameterValidation {

    private InputParameterValidation() {
    }

    public static void requiresNonNull(Object value, String message) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requiresNonEmpty(Collection<?> values) throws IllegalArgumentException {
        // A null collection fails like an empty one, always with the same fixed message.
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("list cannot be empty");
        }
    }
}
