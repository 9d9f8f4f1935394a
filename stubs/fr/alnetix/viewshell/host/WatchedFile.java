/*
 * Stand-in of the host framework (the maker's, which cannot be had): it does only the host's part
 * that the data source bundles need.
 */
package fr.alnetix.viewshell.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * A file of the configuration folder whose changes by others are polled.
 */
abstract class WatchedFile {

    protected final Path _path;

    /** Content last read or written by the host; null when the file is missing. */
    private byte[] _seen;

    WatchedFile(final Path path) {
        _path = path;
        _seen = read();
    }

    /** Takes a changed content; false leaves it to the next poll. Called under this lock. */
    protected abstract boolean accept(byte[] content);

    /** Tells the listeners, outside the lock. */
    protected abstract void fire();

    final void poll() {
        final boolean changed;
        synchronized (this) {
            final byte[] content = read();
            changed = !Arrays.equals(content, _seen) && accept(content);
            if (changed) {
                _seen = content;
            }
        }
        if (changed) {
            fire();
        }
    }

    protected final synchronized byte[] seen() {
        return _seen;
    }

    /** The host's own writes are seen at once, so they tell no listener. */
    protected final synchronized void write(final byte[] content) throws IOException {
        Files.write(_path, content);
        _seen = content;
    }

    private byte[] read() {
        try {
            return Files.readAllBytes(_path);
        } catch (IOException e) {
            return null;
        }
    }
}
