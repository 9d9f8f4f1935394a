/*
 * Stand-in of the host framework (the maker's, which cannot be had): it does only the host's part
 * that the data source bundles need.
 */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.config.IConfigStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A store backed by its file in the Properties XML format; a missing file is an empty store.
 */
final class ConfigStore extends WatchedFile implements IConfigStore {

    private final Properties _properties;
    private volatile Consumer<IConfigStore> _listener;
    private boolean _autoStore = true;

    ConfigStore(final Path path, final Consumer<IConfigStore> listener, final Properties defaults) {
        super(path);
        _properties = new Properties(defaults);
        _listener = listener;
        if (seen() != null) {
            accept(seen());
        }
    }

    void setListener(final Consumer<IConfigStore> listener) {
        _listener = listener;
    }

    /** The properties of a whole file, or null for a missing file or one being written. */
    private static Properties load(final byte[] content) {
        final Properties loaded = new Properties();
        try {
            loaded.loadFromXML(new ByteArrayInputStream(content));
            return loaded;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected boolean accept(final byte[] content) {
        final Properties loaded = load(content);
        if (loaded == null) {
            return false;
        }
        _properties.clear();
        _properties.putAll(loaded);
        return true;
    }

    @Override
    protected void fire() {
        final Consumer<IConfigStore> listener = _listener;
        if (listener != null) {
            listener.accept(this);
        }
    }

    @Override
    public synchronized Set<String> getPropertyNames() {
        return _properties.stringPropertyNames();
    }

    @Override
    public synchronized int getPropertyCount() {
        return getPropertyNames().size();
    }

    @Override
    public synchronized boolean hasProperty(final String name) {
        return _properties.getProperty(name) != null;
    }

    @Override
    public synchronized String getString(final String name) {
        return _properties.getProperty(name);
    }

    @Override
    public synchronized void setString(final String name, final String value) {
        _properties.setProperty(name, value);
        if (_autoStore) {
            store();
        }
    }

    @Override
    public void setInt(final String name, final int value) {
        setString(name, Integer.toString(value));
    }

    @Override
    public synchronized boolean isAutoStoreEnabled() {
        return _autoStore;
    }

    @Override
    public synchronized void setAutoStoreEnabled(final boolean enabled) {
        _autoStore = enabled;
    }

    @Override
    public synchronized void store() {
        // Rewriting what was read could undo a change that others made since.
        if (seen() != null && _properties.equals(load(seen()))) {
            return;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            _properties.storeToXML(out, null);
            write(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
