/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.config;

import java.util.Set;

/**
 * Properties kept in a file of the configuration folder.
 */
public interface IConfigStore {

    Set<String> getPropertyNames();

    int getPropertyCount();

    boolean hasProperty(String name);

    String getString(String name);

    void setString(String name, String value);

    void setInt(String name, int value);

    boolean isAutoStoreEnabled();

    /** When enabled, each set writes the file. */
    void setAutoStoreEnabled(boolean enabled);

    /** Writes the file. */
    void store();
}
