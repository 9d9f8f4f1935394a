/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * A file of the configuration folder, read as it is.
 */
public interface IConfigResource {

    boolean exists();

    InputStream getInputStream() throws IOException;

    /** Called when the file is made, changed or removed. */
    void addConfigResourceListener(Consumer<IConfigResource> listener);
}
