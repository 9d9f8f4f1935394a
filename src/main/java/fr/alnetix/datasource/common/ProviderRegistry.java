package fr.alnetix.datasource.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigResource;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.config.ResourceType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class ProviderRegistry<P extends DataSourceProvider> {

	public static final String PRIMARY_ID = "primary";

	public static final String CONFIG_RESOURCE_ID = "pools";

	/**
	 * Pool names become part of config file names, hence letters, digits, '-', '_' and '.' only.
	 */
	public static final Pattern CONFIG_STORE_FILENAME_REGEX = Pattern.compile("^[-_.a-z0-9]+$", Pattern.CASE_INSENSITIVE);

	/**
	 * <code>true</code> if name string is formatted to the regular expression
	 * <code>^[-_.a-z0-9]+$</code> <i>(case-insensitive matching)</i>
	 */
	public static boolean isValidPoolName(final String name) {
		return (null != name) && CONFIG_STORE_FILENAME_REGEX.matcher(name).matches();
	}

	/**
	 * Providers by pool name
	 */
	private final Map<String, P> _map;

	/**
	 * Used to get the pool registry resource and the system logger
	 */
	private final IConfigService _configService;

	/**
	 * Resource from which ordered-array of pool names is to be read; if
	 * available
	 */
	private final IConfigResource _configRegistry;

	/**
	 * JSON/Jackson marshalling from the {@link #_configRegistry}, if it exists
	 */
	private final ObjectMapper _jsonMapper;

	/**
	 * Callback to build provider for new pool
	 */
	private final Function<String, P> _factory;

	private volatile boolean _closed;

	private final String _bsn;

	// ==============================================================
	public ProviderRegistry(final IServiceContext context, final Function<String, P> factory) {
		this._configService = context.getService(IConfigService.class);
		this._factory = Objects.requireNonNull(factory, "factory");

		this._bsn = context.getBundleContext().getBundle().getSymbolicName();

		Logger log = getLogger();

		this._closed = false;
		this._map = new TreeMap<>();

		this._jsonMapper = new ObjectMapper();
		// The source stream is closed by try-with-resources, not by Jackson.
		this._jsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

		// ---------------------------------------------
		// Create providers for the configured pools, or for the primary one

		this._configRegistry = this._configService.getConfigResource(CONFIG_RESOURCE_ID, ResourceType.JSON);
		{
			if (this._configRegistry.exists()) {
				// we have a registry (file) with content, so build from it:
				for (String poolName : readArrayOfPoolNames()) {
					addPool(poolName);
				}
			}
			// An existing registry with no valid names warns and publishes no pool. Only a missing
			// registry falls back to the primary pool.
			if (this._map.isEmpty()) {
				if (!this._configRegistry.exists()) {
					addPool(PRIMARY_ID);
				} else {
					log.warn("[{}_{}] No pools configured, cannot connect.", this._bsn, CONFIG_RESOURCE_ID);
				}
			}
		}

		// ---------------------------------------------------------------------
		{
			// Now configure to be notified of any registry change:
			this._configRegistry.addConfigResourceListener((evt) -> {
				if (this._closed)
					return;
				List<String> poolNames = readArrayOfPoolNames();
				// As at startup, a missing registry falls back to the primary pool.
				if (poolNames.isEmpty() && !this._configRegistry.exists())
					poolNames.add(PRIMARY_ID);
				// detect change in set and accordingly:
				// - close provider(s)
				// - open provider(s)
				synchronized (this) {
					// close() may have run since the check above; it already cleared the map.
					if (this._closed)
						return;

					// This starts from every current name; each name still listed is removed,
					// leaving those to close. Example: current [a, primary], new [primary, b] adds
					// b and closes a.
					List<String> dropped = new ArrayList<>(this._map.keySet());
					for (String poolName : poolNames) {
						dropped.remove(poolName);
						if (this._map.containsKey(poolName))
							continue;
						// add new pool.
						addPool(poolName);
					}
					for (String droppedId : dropped) {
						log.warn("[{}] Stopped {}: {}", this._bsn, DataSource.class.getSimpleName(), droppedId);
						P provider = this._map.remove(droppedId);
						provider.close();
					}
				}
			});

		}
	}

	/**
	 * Add provider for the given pool; the factory gets <code>null</code> for
	 * the primary pool.
	 */
	private void addPool(final String poolName) {
		if (!isValidPoolName(poolName))
			throw new IllegalArgumentException("Invalid pool name: " + poolName);
		// Names from readArrayOfPoolNames are unique, so this fires only for an already present
		// pool.
		if (this._map.containsKey(poolName))
			throw new IllegalStateException("Cannot clobber existing pool: " + poolName);
		// The primary pool's factory gets null, so that provider uses the bundle's own config
		// store and file name.
		this._map.put(poolName, this._factory.apply(PRIMARY_ID.equals(poolName) ? null : poolName));
	}

	private final synchronized List<String> readArrayOfPoolNames() {
		Logger log = getLogger();
		JsonNode json = null;
		if (this._configRegistry.exists()) {
			try (InputStream stream = this._configRegistry.getInputStream()) {
				try (BufferedInputStream bs = new BufferedInputStream(stream, 1024);) {
					json = this._jsonMapper.readValue(bs, JsonNode.class);
				}
			} catch (IOException | RuntimeException e) {
				log.warn("[{}_{}] Failed to read configuration resource, due to: {}",
						this._bsn, CONFIG_RESOURCE_ID, Objects.toString(e));
			}
		}
		List<String> names = new ArrayList<>(8);
		// Non-text entries warn and are skipped. Invalid names are skipped silently, and
		// duplicates keep their first position.
		if ((null != json) && json.isArray()) {
			int i = -1;
			for (JsonNode nd : json) {
				i += 1;
				if (!nd.isTextual()) {
					log.warn("[{}_{}][{}] non-text, ignoring.", this._bsn, CONFIG_RESOURCE_ID, i);
				} else {
					String poolName = nd.asText();
					if (isValidPoolName(poolName)) {
						if (names.contains(poolName)) {
							log.warn("[{}_{}][{}] non-unique (\"{}\"), ignoring.", this._bsn, CONFIG_RESOURCE_ID, i, poolName);
						} else {
							names.add(poolName);
						}
					}
				}
			}
		} else if (this._configRegistry.exists()) {
			log.warn("[{}_{}] Cannot process configuration resource, expected file containing single JSON array.",
					this._bsn, CONFIG_RESOURCE_ID);
		}
		return orderedNames(names);
	}

	/**
	 * Mutates and returns the given list. Example: [a, primary, b] becomes [primary, a, b].
	 */
	private static List<String> orderedNames(final List<String> list) {
		if (list.isEmpty())
			return list;
		// make sure 'primary' is always published first

		if (list.contains(PRIMARY_ID) && list.indexOf(PRIMARY_ID) > 0) {
			list.remove(PRIMARY_ID);
			list.add(0, PRIMARY_ID);
		}
		return list;
	}

	private Logger getLogger() {
		return _configService.getSystemLogger();
	}

	// ===========================================================
	public void close() {
		// Runs once. The map is copied and cleared under the lock, then providers are closed
		// outside it, primary first.
		if (this._closed)
			return;
		this._closed = true;

		Logger log = getLogger();

		List<String> ids;
		Map<String, P> map;

		synchronized (this) {
			ids = orderedNames(new ArrayList<>(this._map.keySet()));
			map = new HashMap<>(this._map);
			this._map.clear();
		}
		for (String id : ids) {
			log.warn("[{}] Closed {}: {}", this._bsn, DataSource.class.getSimpleName(), id);
			// ids and map come from the same snapshot, so get never returns null here.
			map.get(id).close();
		}
	}
}
