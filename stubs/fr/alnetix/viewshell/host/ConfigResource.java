/*
 * Stand-in of the host framework (the maker's, which cannot be had): it does only the host's part
 * that the data source bundles need.
 */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.config.IConfigResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A resource file; its listeners are called when it is made, changed or removed.
 */
final class ConfigResource extends WatchedFile implements IConfigResource {

    private final List<Consumer<IConfigResource>> _listeners = new CopyOnWriteArrayList<>();

    ConfigResource(final Path path) {
        super(path);
    }

    @Override
    public boolean exists() {
        return Files.isRegularFile(_path);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(_path);
    }

    @Override
    public void addConfigResourceListener(final Consumer<IConfigResource> listener) {
        _listeners.add(listener);
    }

    @Override
    protected boolean accept(final byte[] content) {
        return true;
    }

    @Override
    protected void fire() {
        for (Consumer<IConfigResource> listener : _listeners) {
            listener.accept(this);
        }
    }
}
