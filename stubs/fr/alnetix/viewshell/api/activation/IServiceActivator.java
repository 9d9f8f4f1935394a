/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.activation;

/**
 * A plug-in's activator, constructed by the host with the plug-in's {@link IServiceContext}.
 */
public interface IServiceActivator {

    /** Called by the host when it stops. */
    void close();
}
