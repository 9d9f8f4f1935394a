/*
 * Builds a PostgreSQL JDBC URL and credentials from a configuration store, then publishes a
 * DataSource through the base provider. tryPublishDataSource first tears down any earlier services
 * and pool and obtains a driver. It then reads host, port, username, password and database,
 * writing defaults back into the store. Each value is validated, and the method publishes only
 * when every check passes; otherwise it logs why and returns.
 */
package fr.alnetix.datasource.postgresql;

import fr.alnetix.datasource.common.DataSourceOption;
import fr.alnetix.datasource.common.DataSourceProvider;
import fr.alnetix.datasource.common.Encryption;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigStore;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Objects;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;

public final class PostgreSQLProvider extends DataSourceProvider {

    /**
     * Used as the default for jdbc.port when the store has no entry for it.
     */
    public static final int DEFAULT_PORT = 5432;

    /**
     * Makes the driver version get logged only once per provider instance, after the first driver
     * is created.
     */
    private boolean _driverVersionQueried = false;

    PostgreSQLProvider(final IServiceContext context, final DataSourceFactory factory, final String poolId) throws SQLException {
        super(context, factory, poolId);
    }

    @Override
    protected Driver createDriver() throws SQLException {
        // The factory is given null, so no driver properties are supplied.
        return getDataSourceFactory().createDriver(null);
    }

    @Override
    protected Dictionary<String, Object> defineServiceRegistrationProperties() {
        Dictionary<String, Object> serviceProperties = super.defineServiceRegistrationProperties();
        // Tags the service registration so that consumers can pick out the PostgreSQL DataSource.
        serviceProperties.put("database", "postgresql");
        return serviceProperties;
    }

    @Override
    protected String getValidationQuery() {
        return "SELECT 1";
    }

    @Override
    protected void tryPublishDataSource(final IConfigStore configStore) {
        final Logger log = getLogger();

        // Teardown runs before any check, so a failed or incomplete configuration leaves nothing
        // published rather than a stale DataSource.
        dropServices();
        dropConnectionPool();

        final BundleContext bundleContext = getBundleContext();
        if (bundleContext == null) {
            return;
        }

        final Driver jdbcDriver;
        try {
            // A null driver and a thrown exception both abort publishing, with a warning or an
            // error logged respectively.
            if ((jdbcDriver = createDriver()) == null) {
                log.warn("Database driver unavailable.");
                return;
            }
        } catch (SQLException | RuntimeException e) {
            log.error("Database driver unavailable.", e);
            return;
        }

        if (!_driverVersionQueried) {
            log.info("{} driver version: {}.{}", getProductName(), jdbcDriver.getMajorVersion(), jdbcDriver.getMinorVersion());
            _driverVersionQueried = true;
        }

        // An empty store gets defaults written back, including an empty username entry. In a store
        // that already has content, a missing username entry instead yields null, which the checks
        // below treat as connecting without a username.
        final boolean hasInitialProperties = configStore.getPropertyCount() > 0;

        log.info("{} configuration: {}{}", DataSource.class.getSimpleName(), getShortConfPath(), getConfigFileName());
        boolean defined = true;

        String jdbcHost = "localhost";
        int jdbcPort = DEFAULT_PORT;
        String jdbcUsername = hasInitialProperties ? null : "";
        String jdbcPassword = null;
        String jdbcDatabase = null;

        // Auto-store is turned off while defaults are written; the finally block either turns it
        // back on or calls store() once itself.
        boolean autoStoreEnabled = configStore.isAutoStoreEnabled();
        if (autoStoreEnabled) {
            configStore.setAutoStoreEnabled(false);
        }

        try {
            jdbcHost = getAndSetDefault(configStore, "jdbc.host", jdbcHost);
            jdbcPort = getAndSetDefault(configStore, "jdbc.port", jdbcPort);
            jdbcUsername = getAndSetDefault(configStore, "jdbc.username", jdbcUsername);

            // The "jdbc.password!" key holds an encrypted password. If decryption fails, the
            // configuration is marked undefined, but reading continues so the remaining defaults
            // are still saved.
            if (configStore.hasProperty("jdbc.password!")) {
                try {
                    jdbcPassword = Encryption.decrypt(configStore.getString("jdbc.password!"));
                } catch (Exception e) {
                    defined = false;
                    log.warn("Cannot decode {}: {}", "jdbc.password!", Objects.toString(e));
                }

            } else {
                jdbcPassword = configStore.getString("jdbc.password");
                if (!DataSourceOption.isUndefined(jdbcPassword)) {
                    log.warn("Database password defined in plain text; use of encryption is recommended.");
                }
            }

            // currentSchema is only seeded here as a default; this method never reads it back.
            if (!hasInitialProperties) {
                getAndSetDefault(configStore, "jdbc.database", "");
                getAndSetDefault(configStore, "currentSchema", "public");
            }

            // This is read after seeding, so a fresh store yields the seeded value.
            jdbcDatabase = configStore.getString("jdbc.database");

        } finally {
            if (autoStoreEnabled) {
                configStore.setAutoStoreEnabled(true);

            } else {
                configStore.store();
            }
        }

        // Per-key warnings appear only when the store already had content; on a first run, only
        // the summary warning before returning is logged.
        if (DataSourceOption.isUndefined(jdbcHost)) {
            if (hasInitialProperties) {
                log.warn("Undefined: {}", "jdbc.host");
            }

            defined = false;
        }

        // Ports outside 1 to 65535, such as 0 or 70000, fail this check.
        if ((jdbcPort < 1) || (jdbcPort > 65535)) {
            if (hasInitialProperties) {
                log.warn("Undefined (or invalid): {} (must be in range 1-65535).", "jdbc.port");
            }

            defined = false;
        }

        // A null username means the entry is absent, and connecting without it is attempted. A
        // present but undefined value blocks publishing.
        if (DataSourceOption.isUndefined(jdbcUsername)) {
            if (jdbcUsername == null) {
                if (defined) {
                    log.warn("Attempting to configure connection without \"{}\"...", "jdbc.username");
                }

            } else {
                if (hasInitialProperties) {
                    log.warn("Undefined: {} (to attempt connection without this value, remove this entry)", "jdbc.username");
                }

                defined = false;
            }
        }

        if (DataSourceOption.isUndefined(jdbcPassword)) {
            if (jdbcPassword == null) {
                if (defined) {
                    log.warn("Attempting to configure connection without \"{}\"...", "jdbc.password");
                }

            } else {
                if (hasInitialProperties) {
                    log.warn("Undefined: {} (to attempt connection without this value, remove this entry)", "jdbc.password");
                }

                defined = false;
            }
        }

        // With the username "app" and no database set, the database becomes "app". Without a
        // username either, the configuration is incomplete.
        if (DataSourceOption.isUndefined(jdbcDatabase)) {
            if (DataSourceOption.isUndefined(jdbcUsername)) {
                if (hasInitialProperties) {
                    log.warn("Undefined: {}", "jdbc.database");
                }

                defined = false;

            } else {
                jdbcDatabase = jdbcUsername;
            }
        }

        if (!defined) {
            log.warn("Cannot publish {} due to incomplete (or invalid) configuration in {}{}", DataSource.class.getSimpleName(),
                    getShortConfPath(), getConfigFileName());
            return;
        }

        final String jdbcUrl = String.format("jdbc:postgresql://%s:%d/%s", jdbcHost, jdbcPort, jdbcDatabase);
        publishDataSource(jdbcDriver, jdbcUrl, jdbcUsername, jdbcPassword, configStore);
    }
}
