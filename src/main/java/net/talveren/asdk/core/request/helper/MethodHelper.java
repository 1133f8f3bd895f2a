package net.talveren.asdk.core.request.helper;

import java.util.Locale;

import net.talveren.asdk.core.request.Constants;

/**
 * Maps an HTTP verb name, in any case, to Constants.HTTP_METHOD.
 */
public final class MethodHelper {

    private MethodHelper() {
    }

    public static Constants.HTTP_METHOD parseString(String method) {
        if (method == null) {
            throw new IllegalArgumentException("method is null");
        }
        return Constants.HTTP_METHOD.valueOf(method.toUpperCase(Locale.US));
    }
}
