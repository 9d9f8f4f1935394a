/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares, on the package named by the bundle's symbolic name, how the host activates the plug-in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface ActivationServices {

    /** Constructed by the host, with a constructor taking the {@link IServiceContext}. */
    Class<? extends IServiceActivator> serviceActivator();

    Configuration configuration();

    RequireService require();

    ProvideService provide();
}
