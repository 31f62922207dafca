/*
 * Throws errors for callers that cannot declare them. throwUnknownField raises d_2 with a message
 * built from the index. throwApiException builds an ApiException from the code and message and
 * rethrows it unchecked through sneakyThrow.
 */
package com.bratevel.app.data;

import p.f_2;

import p9.d_2;

public final class ThrowHelpers {
    public static void throwUnknownField(int index) {
        throw new d_2(f_2.d(index, "An unknown field for index "));
    }

    public static void throwApiException(int code, String message) {
        try {
            throw new ApiException(code, message, null, null, null, 28, null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
