/*
 * Looks up the declared JDBC DataSourceFactory service once and builds a ProviderRegistry whose
 * factory creates a PostgreSQLProvider for each pool id, all sharing that one factory. Closing the
 * activator closes the registry.
 */
package fr.alnetix.datasource.postgresql;

import fr.alnetix.datasource.common.ProviderRegistry;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;

import java.sql.SQLException;

import org.osgi.service.jdbc.DataSourceFactory;

final class PostgreSQLActivator implements IServiceActivator {

    private final ProviderRegistry<PostgreSQLProvider> _registry;

    PostgreSQLActivator(final IServiceContext context) throws SQLException {
        final var dataSourceFactory = (DataSourceFactory) context.getService(context.getDeclaredService(DataSourceFactory.class));

        // A SQLException from the provider constructor is wrapped in a RuntimeException with the
        // original as its cause, so it leaves the lambda unchecked.
        _registry = new ProviderRegistry<>(context, poolId -> {
            try {
                return new PostgreSQLProvider(context, dataSourceFactory, poolId);
            } catch (SQLException e) {
                throw new RuntimeException("Failed to create new " + PostgreSQLProvider.class.getSimpleName(), e);
            }
        });
    }

    @Override
    public void close() {
        _registry.close();
    }
}
