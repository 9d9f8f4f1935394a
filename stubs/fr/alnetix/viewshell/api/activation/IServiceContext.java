/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.activation;

import fr.alnetix.viewshell.api.config.IConfigStore;

import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;

/**
 * What the host hands a plug-in's activator.
 */
public interface IServiceContext {

    BundleContext getBundleContext();

    /** A service of the host itself, such as the config service. */
    <S> S getService(Class<S> type);

    /** The reference of the service required by the plug-in's {@link ActivationServices}. */
    ServiceReference<?> getDeclaredService(Class<?> type);

    Object getService(ServiceReference<?> reference);

    /** The store on "conf/&lt;bsn&gt;.xml". */
    IConfigStore getConfigStore();

    /** Called after the store is reloaded from its changed file. */
    void setConfigStoreEventListener(Consumer<IConfigStore> listener);

    Logger getSystemLogger();
}
