/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The type of the OSGi services that the plug-in publishes.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProvideService {

    Class<?> type();
}
