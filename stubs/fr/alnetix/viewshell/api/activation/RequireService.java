/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An OSGi service that must be registered before the plug-in is activated.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireService {

    Class<?> type();

    ServiceFilter filter();
}
