/*
 * Stand-in of the host framework's API (the host is the maker's and cannot be had): only the
 * members that the data source bundles call.
 */
package fr.alnetix.viewshell.api.config;

import java.util.Properties;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * A plug-in's access to the host's configuration folder.
 */
public interface IConfigService {

    String getHomePath();

    /** The configuration folder, ending with a separator. */
    String getConfigFolderPath();

    /** The store on "conf/&lt;bsn&gt;_&lt;id&gt;.xml"; the listener is called after it is reloaded. */
    IConfigStore createAuxiliaryConfigStore(String id, Consumer<IConfigStore> listener, Properties defaults);

    /** The resource "conf/&lt;bsn&gt;_&lt;id&gt;.&lt;type&gt;". */
    IConfigResource getConfigResource(String id, ResourceType type);

    Logger getSystemLogger();
}
