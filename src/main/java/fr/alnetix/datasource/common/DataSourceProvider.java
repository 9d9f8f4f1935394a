package fr.alnetix.datasource.common;

import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.config.IConfigStore;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;

/**
 * Extensible abstract base class for implementing library-specific data source
 * publication services.
 *
 * Instances either use a provided OSGi {@link DataSourceFactory} or create
 * their own JDBC driver. The product name used in log messages is inferred
 * from the class name, which shall end with "Provider" (e.g. "FooProvider").
 */
public abstract class DataSourceProvider {

	public final static String OSGI_SVC_PROP_POOL_ID = "DataSource.Configuration";

	/** Host and service provider descriptions */
	private final IServiceContext _context;

	private volatile boolean _configurable = false;
	private volatile boolean _closed = false;

	/** Computed names and paths */
	private final String _configFileName;

	private final IConfigService _configService;
	private final IConfigStore _configStore;

	// ---
	/** Optional OSGi data source factory */
	private final DataSourceFactory _dataSourceFactory;

	/** The service we are offering (connection pool instance) */
	private volatile DataSource _dsSvcObj;

	/** Its registration, as a service in this bundle instance */
	private volatile ServiceRegistration<DataSource> _dsSvcReg;

	/** Connection pool for this bundle instance */
	private volatile BasicDataSource _pool;

	/** The driver instance we want the pool to use */
	protected Driver _driver;

	/** JDBC Product name (e.g. "Oracle") to print for traceability */
	private String _productName;

	// ---
	/** Connection pool ID, or <code>null</code> for the primary pool */
	private final String _configPoolName;

	protected DataSourceProvider(final IServiceContext context, final DataSourceFactory dataSourceFactory,
			final String poolId) throws SQLException {

		_context = context;

		_configService = _context.getService(IConfigService.class);
		String bsn = context.getBundleContext().getBundle().getSymbolicName();

		// If identified, use associated pool, else autoconfigure default one
		// bound to bundle id (primary db pool)
		_configPoolName = poolId;
		if (poolId != null) {
			if (!ProviderRegistry.isValidPoolName(poolId))
				throw new IllegalArgumentException("Invalid connection pool ID: " + poolId);
			// This listener can fire before construction ends; configure() ignores it until
			// _configurable is set just above the first configure() call.
			_configStore = _configService.createAuxiliaryConfigStore(poolId, (savedConfigStore) -> configure(), null);
			_configFileName = bsn + "_" + poolId + ".xml";
		} else {
			_configStore = _context.getConfigStore();
			_context.setConfigStoreEventListener((cs) -> configure());
			_configFileName = bsn + ".xml";
		}
		_configStore.setAutoStoreEnabled(false);

		// -------------------------------------------------------------
		// Initialize state:

		this._dsSvcObj = null;
		this._dsSvcReg = null;
		this._driver = null;
		this._pool = null;

		// Name of product used to give more explicit log messages:
		this._productName = null;

		// -------------------------------------------------------------
		// Infer product name from the class name (default if unset)
		{
			// Example: "OracleProvider" gives "Oracle". A class named exactly "Provider" fails the
			// length test and falls back to "database"; the assert fires only when assertions are
			// enabled.
			String defaultName = this.getClass().getSimpleName();
			String suffix = "Provider";
			int n_len = defaultName.length();
			int s_len = suffix.length();
			if ((n_len > s_len) && defaultName.endsWith(suffix)) {
				this._productName = defaultName.substring(0, (n_len - s_len));
			} else {
				assert false : "Provider naming convention";
				this._productName = "database";
			}
		}

		Logger log = getLogger();

		// -----------------------------------------------------
		// Offer a dataSource via the provided library
		if (null != dataSourceFactory) {
			this._dataSourceFactory = dataSourceFactory;
			log.info("Using OSGi {} for {}.", DataSourceFactory.class.getSimpleName(), this._productName);
		} else {
			this._dataSourceFactory = null;
			// This is called from the base constructor, so the subclass constructor body has not
			// run yet when createDriver executes.
			this._driver = createDriver();
		}

		// Now accept configuration updates.
		_configurable = true;

		// First publish attempt runs here, synchronously, from the base constructor. It calls the
		// abstract tryPublishDataSource before any subclass constructor body has run, so subclass
		// fields assigned there are still unset.
		configure();

	} // (end constructor)

	/**
	 * After this, configuration events are ignored, and the service registration and the pool are
	 * released.
	 */
	public void close() {
		this._closed = true;
		dropServices();
		dropConnectionPool();
		this._driver = null;
	}

	protected final Logger getLogger() {
		return _context.getSystemLogger();
	}

	protected final IConfigStore getConfigStore() {
		return this._configStore;
	}

	/**
	 * Ignored after close() and while the constructor is still running; otherwise every store
	 * event republishes.
	 */
	private void configure() {
		if (this._closed || !this._configurable)
			return;
		Logger log = getLogger();
		log.info("{} configuration updated for {}.", DataSource.class.getSimpleName(), this._productName);
		tryPublishDataSource(this._configStore);
	}

	protected final DataSourceFactory getDataSourceFactory() {
		return this._dataSourceFactory;
	}

	protected final String getProductName() {
		return this._productName;
	}

	protected final BundleContext getBundleContext() {
		return _context.getBundleContext();
	}

	// ==============================================================================
	// abstract
	// -------------------------------------------------------------

	protected abstract Driver createDriver() throws SQLException;

	// ===============================================================
	// derivable
	// -------------------------------------------------------------
	/**
	 * @return The string to use to validate the connection.
	 */
	protected abstract String getValidationQuery();

	/**
	 * Provide properties set for a freshly built {@link DataSource} service
	 * instance to OSGi
	 *
	 * @return the result set; {@link Hashtable}
	 */
	protected Dictionary<String, Object> defineServiceRegistrationProperties() {
		Dictionary<String, Object> serviceProperties = new Hashtable<>(8);

		serviceProperties.put(Constants.SERVICE_RANKING, 0); // default
		// A null pool id is published as "primary", matching ProviderRegistry.PRIMARY_ID.
		serviceProperties.put(OSGI_SVC_PROP_POOL_ID, ((_configPoolName != null) ? _configPoolName : "primary"));

		return serviceProperties;
	}

	// -------------------------------------------------------------------------------------------

	/**
	 *
	 * @param configStore Store whose properties outside the "jdbc." namespace
	 *                    are passed on as connection properties
	 */
	protected Properties defineConnectionProperties(final IConfigStore configStore, final String jdbcUsername,
			final String jdbcPassword) {
		// ---------------------------------------------------
		// build JDBC specific properties

		Properties jdbcProperties = new Properties();

		// Explicit credentials come first. Store keys in the "jdbc." namespace, and literal "user"
		// and "password" keys, are skipped so the store cannot override them.
		if (!DataSourceOption.isUndefined(jdbcUsername)) {
			jdbcProperties.setProperty("user", jdbcUsername);
		}
		if (!DataSourceOption.isUndefined(jdbcPassword)) {
			jdbcProperties.setProperty("password", jdbcPassword);
		}

		for (String propertyName : configStore.getPropertyNames()) {

			// property name is namespaced ?
			if (propertyName.startsWith("jdbc.")) {
				continue;
			} else if ("user".equals(propertyName) || "password".equals(propertyName)) {
				continue;
			}
			String propertyValue = configStore.getString(propertyName);
			// Null or empty values are not passed to the driver.
			if ((null == propertyValue) || propertyValue.isEmpty()) {
				continue;
			}
			jdbcProperties.setProperty(propertyName, propertyValue);
		}

		return jdbcProperties;
	}

	protected void configureConnectionPool(final BasicDataSource pool) {
		pool.setMaxTotal(50); // Dbcp defaults 8
		pool.setMaxIdle(10); // default 8
		pool.setMinIdle(0); // default 0
		// Borrowers wait at most 5000 ms for a free connection.
		pool.setMaxWaitMillis(TimeUnit.SECONDS.toMillis(5));

		// ('test while idle' prunes idle connections as per
		// min-idle-time below);
		pool.setTestOnBorrow(true); // default true
		pool.setTestOnReturn(true); // default false
		// An eviction run every (180/4)*1000 = 45000 ms, that is 45 s.
		pool.setTimeBetweenEvictionRunsMillis((((3 * 60) / 4) * 1000L)); // default -1 (no run)
		pool.setNumTestsPerEvictionRun(5); // default 3
		// Idle connections become evictable after (180/2)*1000 = 90000 ms, that is 90 s.
		pool.setMinEvictableIdleTimeMillis(((3 * 60) / 2) * 1000L); // default 30 min
		pool.setTestWhileIdle(true); // default false
	}

	/**
	 *
	 * @param jdbcDriver JDBC driver used by the connection pool
	 * @param jdbcUrl    Driver-specific JDBC URL, used to establish connection
	 */
	protected final void publishDataSource(final Driver jdbcDriver, final String jdbcUrl, String jdbcUsername,
			String jdbcPassword, final IConfigStore configStore) {

		Logger log = getLogger();

		// ---------------------------------------------------
		// build JDBC specific properties

		Properties jdbcProperties = defineConnectionProperties(configStore, jdbcUsername, jdbcPassword);

		// Connection pool, itself published as the DataSource service
		BasicDataSource pool = new BasicDataSource();
		pool.setDriver(jdbcDriver);
		pool.setUrl(jdbcUrl);
		pool.setAccessToUnderlyingConnectionAllowed(true);

		pool.setValidationQuery(getValidationQuery());
		// User and password move from the connection properties to the pool's own credentials, so
		// they are not passed twice. jdbcUsername now holds the defined value or null, and the JMX
		// name uses it below.
		if (null != (jdbcUsername = jdbcProperties.getProperty("user"))) {
			pool.setUsername(jdbcUsername);
			jdbcProperties.remove("user");
		}

		if (null != (jdbcPassword = jdbcProperties.getProperty("password"))) {
			pool.setPassword(jdbcPassword);
			jdbcProperties.remove("password");
		}

		{
			String expectedSuffix = "Provider";
			String jmxName = this.getClass().getSimpleName();

			// JMX name is set only for class names ending in "Provider" with a non-empty
			// prefix. Example: "FooProvider" with host "h" gives
			// "fr.alnetix.viewshell:type=DataSource,name=Foo,host=h".
			if ((jmxName.length() > expectedSuffix.length()) && jmxName.endsWith(expectedSuffix)) {

				jmxName = String.format("fr.alnetix.viewshell:type=%s,name=%s",
						DataSource.class.getSimpleName(), jmxName.substring(0, (jmxName.length() - expectedSuffix.length())));

				if (configStore.hasProperty(DataSourceOption.JDBC_HOST)) {
					jmxName += (",host=" + configStore.getString(DataSourceOption.JDBC_HOST));
				}

				if (configStore.hasProperty(DataSourceOption.JDBC_SERVICE)) {
					jmxName += (",service=" + configStore.getString(DataSourceOption.JDBC_SERVICE));
				}

				if (configStore.hasProperty(DataSourceOption.JDBC_DATABASE)) {
					jmxName += (",database=" + configStore.getString(DataSourceOption.JDBC_DATABASE));
				} else if (null != jdbcUsername) {
					jmxName += (",database=" + jdbcUsername);
				}

				// Each pool gets its own name, as pools may share a host and database.
				if (_configPoolName != null) {
					jmxName += (",pool=" + _configPoolName);
				}

				pool.setJmxName(jmxName);
			}
		}

		// Now copy JDBC-specific or generic JDBC properties
		if (!jdbcProperties.isEmpty()) {
			for (String k : jdbcProperties.stringPropertyNames()) {
				String v = jdbcProperties.getProperty(k);
				pool.addConnectionProperty(k, v);
			}
		}

		configureConnectionPool(pool);

		if (_configPoolName != null) {
			log.info("Configured {} \"{}\" connection pool for {}", _productName, _configPoolName, jdbcUrl);
		} else {
			log.info("Configured {} connection pool for {}", _productName, jdbcUrl);

		}
		// _dsSvcObj must be set before tryConnection, which reads it. A failed test connection
		// only warns, and the pool is still registered.
		this._pool = pool;
		this._dsSvcObj = pool; // pool publishes itself as implementing DataSource interface.

		tryConnection();

		// =========================================
		// Publishing as service, in this instance, a new DataSource:

		try {
			Dictionary<String, Object> svcProperties = defineServiceRegistrationProperties();
			this._dsSvcReg = getBundleContext().registerService(DataSource.class, this._dsSvcObj, svcProperties);
		} catch (RuntimeException e) {
			log.error("Failed to register database connection pool.", e);
			dropConnectionPool();
			this._dsSvcObj = null;
		}

	}

	/**
	 * Fetch a string value from config store, store and apply default value if
	 * undefined.
	 *
	 * @param propertyName         The property name
	 * @param defaultPropertyValue String to use and save in case value is undefined.
	 */
	protected String getAndSetDefault(final IConfigStore configStore, final String propertyName,
			final String defaultPropertyValue) {
		String value = configStore.getString(propertyName);
		// Only null counts as undefined here, so an empty string is kept. A null default stores
		// nothing and returns null.
		if ((null == value) && (null != defaultPropertyValue)) {
			configStore.setString(propertyName, defaultPropertyValue);
			value = defaultPropertyValue;
		}
		return value;
	}

	protected int getAndSetDefault(final IConfigStore configStore, final String propertyName,
			final int defaultPropertyValue) {
		final int value;
		String strValue = configStore.getString(propertyName);
		// Null or empty stores and returns the default. Unparseable text, e.g. " 12" with spaces,
		// warns and returns the default without overwriting the stored value.
		if ((null == strValue) || strValue.isEmpty()) {
			// Undefined: store and use the default
			value = defaultPropertyValue;
			configStore.setInt(propertyName, value);
		} else {
			// ...or use the default if parsing fails:
			int intval = defaultPropertyValue;
			try {
				intval = Integer.parseInt(strValue, 10);
			} catch (RuntimeException e) {
				Logger log = getLogger();
				log.warn("Invalid \"{}\" property value: {}", propertyName, strValue);
			}

			value = intval;
		}
		return value;
	}

	protected final String getShortConfPath() {
		String homePath = this._configService.getHomePath();
		String confPath = this._configService.getConfigFolderPath();
		// Plain string prefix match. Example: home "/opt/app" and conf "/opt/app/conf" give
		// "/conf".
		return confPath.startsWith(homePath) ? confPath.substring(homePath.length()) : confPath;
	}

	protected final String getConfigFileName() {
		return this._configFileName;
	}

	protected abstract void tryPublishDataSource(IConfigStore configStore);

	/**
	 * Make a dummy connection & log what happens.
	 */
	private void tryConnection() {
		Logger log = getLogger();
		Connection conn = null;
		try {
			try {
				conn = _dsSvcObj.getConnection();
				if (log.isInfoEnabled()) {
					DatabaseMetaData dbmd = conn.getMetaData();
					String dbProdName = dbmd.getDatabaseProductName();
					String dbProdVersion = dbmd.getDatabaseProductVersion();
					log.info("{} connected to {} ({}).", DataSource.class.getSimpleName(), dbProdName, dbProdVersion);
					// The product name is replaced by the database's reported name, but only when
					// info logging is enabled.
					if (!DataSourceOption.isUndefined(dbProdName)) {
						this._productName = dbProdName;
					}
				}
			} catch (SQLException e) {
				// Not fatal: only warn, the pool is kept
				log.warn("{} (for {}) cannot provide connections at this time; SQLState: {} (vendor error: {}); due to {}",
						DataSource.class.getSimpleName(), this._productName, e.getSQLState(), e.getErrorCode(), Objects.toString(e));
			}
		} finally {
			// Closing returns the test connection to the pool.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("{}: failed to close test connection, due to {}", DataSource.class.getSimpleName(),
							Objects.toString(e));
				}
			}
		}
	}

	protected final void dropConnectionPool() {
		// Release connection pool (assuming one)
		Logger log = getLogger();
		// The field is cleared before closing, so a repeated call closes nothing. Close errors are
		// logged, not thrown.
		BasicDataSource pool = this._pool;
		if (null != pool) {
			this._pool = null;
			try {
				pool.close();
				log.debug("Closed {} connection pool.", this._productName);
			} catch (Exception e) {
				log.error("Failed to close {} connection pool.", this._productName, e);
			}
		}
	}

	protected final void dropServices() {
		Logger log = getLogger();
		DataSource dsSvcObj = this._dsSvcObj;
		// Does nothing when no service object is held; registration and object are cleared
		// together.
		if (null != dsSvcObj) {
			log.debug("Unregistering {} (for {}).", DataSource.class.getSimpleName(), this._productName);
			safeUnregister(this._dsSvcReg);
			this._dsSvcReg = null;
			this._dsSvcObj = null;
		}
	}

	/**
	 * Null is ignored. Exceptions such as unregistering an already unregistered service are
	 * swallowed.
	 */
	public static void safeUnregister(final ServiceRegistration<?> registration) {
		if (registration == null)
			return;
		try {
			registration.unregister();
		} catch (final RuntimeException e) {
			// NOP
		}
	}
}
