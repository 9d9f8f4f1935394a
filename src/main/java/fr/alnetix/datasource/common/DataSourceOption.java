/*
 * Holds the option keys for JDBC data source configuration, and a check that treats null, empty or
 * blank strings as undefined.
 */
package fr.alnetix.datasource.common;

public final class DataSourceOption {

    /**
     * Every key starts with "jdbc.", which defineConnectionProperties skips, so these options
     * never reach the driver as connection properties.
     */
    public static final String JDBC_HOST = "jdbc.host";
    public static final String JDBC_PORT = "jdbc.port";
    public static final String JDBC_SERVICE = "jdbc.service";
    public static final String JDBC_DATABASE = "jdbc.database";
    public static final String JDBC_DRIVER_TYPE = "jdbc.driverType";
    public static final String JDBC_USERNAME = "jdbc.username";
    public static final String JDBC_PASSWORD = "jdbc.password";
    public static final String JDBC_OBFUSCATED_PASSWORD = "jdbc.password!";

    private DataSourceOption() {
    }

    /**
     * For example, null, "" and "  " all give true, and " a" gives false.
     */
    public static boolean isUndefined(final String s) {
        return (null == s) || s.isEmpty() || s.trim().isEmpty();
    }

}
