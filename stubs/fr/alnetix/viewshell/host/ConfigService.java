/*
 * Stand-in of the host framework (the maker's, which cannot be had): it does only the host's part
 * that the data source bundles need.
 */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.config.IConfigResource;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.config.IConfigStore;
import fr.alnetix.viewshell.api.config.ResourceType;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One plug-in's configuration files, "HOME/conf/&lt;bsn&gt;*", polled for changes by others.
 */
final class ConfigService implements IConfigService {

    private static final long POLL_MILLIS = 200;

    private final Path _home;
    private final Path _conf;
    private final String _bsn;
    private final List<WatchedFile> _files = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService _poller;

    ConfigService(final Path home, final String bsn) {
        _home = home;
        _conf = home.resolve("conf");
        _bsn = bsn;
        _poller = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "config-poller-" + bsn);
            thread.setDaemon(true);
            return thread;
        });
        _poller.scheduleWithFixedDelay(this::poll, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        for (WatchedFile file : _files) {
            try {
                file.poll();
            } catch (RuntimeException e) {
                getSystemLogger().error("Failed to reload {}", file._path, e);
            }
        }
    }

    ConfigStore createConfigStore(final String fileName, final Consumer<IConfigStore> listener, final Properties defaults) {
        final ConfigStore store = new ConfigStore(_conf.resolve(fileName), listener, defaults);
        _files.add(store);
        return store;
    }

    void close() {
        _poller.shutdownNow();
    }

    @Override
    public String getHomePath() {
        return _home.toString();
    }

    @Override
    public String getConfigFolderPath() {
        return _conf.toString() + File.separator;
    }

    @Override
    public IConfigStore createAuxiliaryConfigStore(final String id, final Consumer<IConfigStore> listener,
            final Properties defaults) {
        return createConfigStore(_bsn + "_" + id + ".xml", listener, defaults);
    }

    @Override
    public IConfigResource getConfigResource(final String id, final ResourceType type) {
        final ConfigResource resource = new ConfigResource(_conf.resolve(_bsn + "_" + id + "." + type.name().toLowerCase(Locale.ROOT)));
        _files.add(resource);
        return resource;
    }

    @Override
    public Logger getSystemLogger() {
        return LoggerFactory.getLogger(_bsn);
    }
}
