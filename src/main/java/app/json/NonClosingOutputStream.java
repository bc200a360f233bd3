/*
 * Passes writes and flushes through to a wrapped stream but ignores close, so code that closes it
 * when done leaves the wrapped stream open for its owner.
 */
package app.json;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.OutputStream;

final class NonClosingOutputStream extends OutputStream
{
    private final OutputStream delegate;

    /**
     * Empty: the delegate is neither closed nor flushed here.
     */
    @Override
    public final void close() {
    }

    @ConstructorProperties({ "delegate" })
    public NonClosingOutputStream(final OutputStream delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public final void flush() throws IOException {
        this.delegate.flush();
    }
    
    @Override
    public final void write(final int b) throws IOException {
        this.delegate.write(b);
    }
    
    @Override
    public final void write(final byte[] b) throws IOException {
        this.delegate.write(b);
    }
    
    @Override
    public final void write(final byte[] b, final int off, final int len) throws IOException {
        this.delegate.write(b, off, len);
    }
}
