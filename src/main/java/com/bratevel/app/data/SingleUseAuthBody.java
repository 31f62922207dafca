/*
 * Wraps another request body, forwarding its length, content type and written bytes unchanged. It
 * always reports itself as one-shot, so the body is marked as writable only once even if the
 * delegate could be replayed.
 */
package com.bratevel.app.data;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class SingleUseAuthBody extends RequestBody {
    public static final int $stable = 8;
    private final RequestBody delegate;

    public SingleUseAuthBody(RequestBody delegate) {
        this.delegate = delegate;
    }

    @Override
    public long contentLength() throws IOException {
        return this.delegate.contentLength();
    }

    @Override
    public MediaType contentType() {
        return this.delegate.contentType();
    }

    @Override
    public boolean isOneShot() {
        return true;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        this.delegate.writeTo(sink);
    }
}
