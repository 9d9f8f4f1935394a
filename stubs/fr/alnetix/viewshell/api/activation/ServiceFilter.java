/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A service property that the required service must have.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceFilter {

    String key();

    String value();
}
