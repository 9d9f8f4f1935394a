/**
 * Registers PostgreSQLActivator with a configuration, requiring a DataSourceFactory whose
 * osgi.jdbc.driver.class is org.postgresql.Driver, and declares that the package provides
 * DataSource services.
 */
@ActivationServices(serviceActivator = PostgreSQLActivator.class, configuration = @Configuration, require = @RequireService(type = DataSourceFactory.class, filter = @ServiceFilter(key = "osgi.jdbc.driver.class", value = "org.postgresql.Driver")), provide = @ProvideService(type = DataSource.class))
package fr.alnetix.datasource.postgresql;

import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.activation.ServiceFilter;

import javax.sql.DataSource;

import org.osgi.service.jdbc.DataSourceFactory;
