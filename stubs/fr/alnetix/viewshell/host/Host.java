/*
 * Stand-in of the host framework (the maker's, which cannot be had): it does only the host's part
 * that the data source bundles need.
 */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.activation.RequireService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts an embedded OSGi framework on HOME, installs and starts the bundles of HOME/plugins, and
 * activates each plug-in as the {@link ActivationServices} of its package declare it.
 */
public final class Host implements AutoCloseable {

    /** Packages that the plug-ins take from this host's class path; the bundles have no imports. */
    private static final String BOOT_DELEGATION = "javax.*,org.osgi.*,org.slf4j,org.slf4j.*,com.fasterxml.jackson.*,"
            + "org.apache.commons.*,fr.alnetix.viewshell.*";

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.printf("Usage: %s HOME%n", Host.class.getName());
            System.exit(2);
        }
        final Host host = new Host(Paths.get(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        host._framework.waitForStop(0);
    }

    private final Path _home;
    private final Framework _framework;
    private final List<IServiceActivator> _activators = new ArrayList<>();
    private final List<ConfigService> _configServices = new ArrayList<>();
    private boolean _closed;

    public Host(final Path home) throws Exception {
        _home = home.toAbsolutePath().normalize();
        Files.createDirectories(_home.resolve("conf"));

        final Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, _home.resolve("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.jdbc;version=1.1.0");
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, BOOT_DELEGATION);
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        _framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        _framework.start();

        final List<Bundle> bundles = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(_home.resolve("plugins"), "*.jar")) {
            for (Path jar : jars) {
                bundles.add(getBundleContext().installBundle(jar.toUri().toString()));
            }
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        for (Bundle bundle : bundles) {
            activate(bundle);
        }
    }

    public BundleContext getBundleContext() {
        return _framework.getBundleContext();
    }

    private void activate(final Bundle bundle) throws Exception {
        final String bsn = bundle.getSymbolicName();
        final ActivationServices services;
        try {
            services = bundle.loadClass(bsn + ".package-info").getAnnotation(ActivationServices.class);
        } catch (ClassNotFoundException e) {
            return; // not a plug-in, such as the JDBC driver
        }
        if (services == null) {
            return;
        }
        getBundleContext().addServiceListener(this::printServiceEvent,
                "(" + Constants.OBJECTCLASS + "=" + services.provide().type().getName() + ")");

        final RequireService required = services.require();
        final String filter = "(" + required.filter().key() + "=" + required.filter().value() + ")";
        final ServiceReference<?>[] references = getBundleContext().getServiceReferences(required.type().getName(), filter);
        if (references == null) {
            System.err.printf("[host] %s not activated: no %s service with %s%n", bsn, required.type().getName(), filter);
            return;
        }

        final ConfigService configService = new ConfigService(_home, bsn);
        _configServices.add(configService);
        final Constructor<? extends IServiceActivator> constructor = services.serviceActivator()
                .getDeclaredConstructor(IServiceContext.class);
        constructor.setAccessible(true);
        _activators.add(constructor.newInstance(new ServiceContext(bundle, configService, references[0])));
    }

    private void printServiceEvent(final ServiceEvent event) {
        final ServiceReference<?> reference = event.getServiceReference();
        final Map<String, Object> properties = new TreeMap<>();
        for (String key : reference.getPropertyKeys()) {
            final Object value = reference.getProperty(key);
            properties.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        final String kind = event.getType() == ServiceEvent.REGISTERED ? "Registered"
                : event.getType() == ServiceEvent.UNREGISTERING ? "Unregistered" : "Modified";
        System.out.printf("[host] %s service %s%n", kind, properties);
    }

    /** Closes the activators, then stops the framework. */
    @Override
    public synchronized void close() {
        if (_closed) {
            return;
        }
        _closed = true;
        _configServices.forEach(ConfigService::close);
        for (IServiceActivator activator : _activators) {
            try {
                activator.close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        try {
            _framework.stop();
            _framework.waitForStop(10_000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
