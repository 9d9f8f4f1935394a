/*
 * Stand-in of the host framework (the maker's, which cannot be had): it does only the host's part
 * that the data source bundles need.
 */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.config.IConfigStore;

import java.util.function.Consumer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;

/**
 * The context handed to one plug-in's activator.
 */
final class ServiceContext implements IServiceContext {

    private final Bundle _bundle;
    private final ConfigService _configService;
    private final ConfigStore _configStore;
    private final ServiceReference<?> _declaredService;

    ServiceContext(final Bundle bundle, final ConfigService configService, final ServiceReference<?> declaredService) {
        _bundle = bundle;
        _configService = configService;
        _configStore = configService.createConfigStore(bundle.getSymbolicName() + ".xml", null, null);
        _declaredService = declaredService;
    }

    @Override
    public BundleContext getBundleContext() {
        return _bundle.getBundleContext();
    }

    @Override
    public <S> S getService(final Class<S> type) {
        return type.isInstance(_configService) ? type.cast(_configService) : null;
    }

    @Override
    public ServiceReference<?> getDeclaredService(final Class<?> type) {
        return _declaredService;
    }

    @Override
    public Object getService(final ServiceReference<?> reference) {
        return getBundleContext().getService(reference);
    }

    @Override
    public IConfigStore getConfigStore() {
        return _configStore;
    }

    @Override
    public void setConfigStoreEventListener(final Consumer<IConfigStore> listener) {
        _configStore.setListener(listener);
    }

    @Override
    public Logger getSystemLogger() {
        return _configService.getSystemLogger();
    }
}
