/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.config;

/**
 * Format of a configuration resource; its lower-case name is the file extension.
 */
public enum ResourceType {
    JSON
}
