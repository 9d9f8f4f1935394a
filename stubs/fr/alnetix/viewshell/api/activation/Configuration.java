/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The plug-in uses its configuration store.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Configuration {
}
