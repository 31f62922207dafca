/*
 * Wraps another request body, forwarding its length, content type and written bytes unchanged. It
 * always reports itself as one-shot, so the body is marked as writable only once even if the
 * delegate could be replayed.
 */
package com.bratevel.app.data;

import java.io.IOException;

import na.g_2;

import x9.c0_2;
import x9.r_2;

public final class SingleUseAuthBody extends c0_2 {
    public static final int $stable = 8;
    private final c0_2 delegate;

    public SingleUseAuthBody(c0_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public long contentLength() {
        return this.delegate.contentLength();
    }

    @Override
    public r_2 contentType() {
        return this.delegate.contentType();
    }

    @Override
    public boolean isOneShot() {
        return true;
    }

    @Override
    public void writeTo(g_2 sink) throws IOException {
        this.delegate.writeTo(sink);
    }
}
