/*
 * Runs the host on a temporary home holding copies of every built jar, and checks which DataSource
 * services the PostgreSQL bundle publishes from its configuration files. Each test writes conf
 * files, starts Host, then looks services up by their DataSource.Configuration property and opens
 * connections to run SELECT current_database(). Changes made after start are written by atomic
 * renames and checked with await, because the results appear only after the files are reloaded.
 * Every test but the first is skipped unless the five PG variables are set, and stopHost closes
 * the host after each test.
 */
package fr.alnetix.datasource.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import fr.alnetix.datasource.command.CommandIT;
import fr.alnetix.datasource.common.Encryption;
import fr.alnetix.viewshell.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceReference;

/**
 * Starts the stand-in host on a HOME holding the built bundle and the JDBC driver, against the
 * PostgreSQL server whose settings are in PGHOST, PGPORT, PGUSER, PGPASSWORD and PGDATABASE.
 */
class HostIT {

    /**
     * Conf files are named from this: BSN.xml for the primary pool, BSN_<pool>.xml for the others,
     * and BSN_pools.json for the list of pools.
     */
    private static final String BSN = "fr.alnetix.datasource.postgresql";
    private static final String HOST = System.getenv("PGHOST");
    private static final String PORT = System.getenv("PGPORT");
    private static final String USER = System.getenv("PGUSER");
    private static final String PASSWORD = System.getenv("PGPASSWORD");
    private static final String DATABASE = System.getenv("PGDATABASE");

    @TempDir
    Path _home;
    Host _host;

    @BeforeEach
    void layOutHome() throws IOException {
        Files.createDirectories(_home.resolve("plugins"));
        // Copies every jar in the build's plugins folder, bundle and driver alike, so that the
        // host finds them under its own home.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Paths.get(System.getProperty("home.dir"), "plugins"), "*.jar")) {
            for (Path jar : jars) {
                Files.copy(jar, _home.resolve("plugins").resolve(jar.getFileName()));
            }
        }
        Files.createDirectories(_home.resolve("conf"));
    }

    @AfterEach
    void stopHost() {
        if (_host != null) {
            _host.close();
        }
    }

    private void needServer() {
        // A failed assumption skips the test rather than failing it.
        assumeTrue(HOST != null && PORT != null && USER != null && PASSWORD != null && DATABASE != null,
                "PGHOST, PGPORT, PGUSER, PGPASSWORD and PGDATABASE name the test server");
    }

    private Path conf(final String name) {
        return _home.resolve("conf").resolve(name);
    }

    /** Writes whole, as an editor that saves by renaming. */
    private static void write(final Path file, final Properties properties) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // storeToXML writes UTF-8 by default, which matches the decoding in toString.
        properties.storeToXML(out, null);
        write(file, out.toString(StandardCharsets.UTF_8));
    }

    private static void write(final Path file, final String text) throws IOException {
        // The .part file sits in the same folder so that the move can be atomic; the watcher then
        // sees one complete file and never a half-written one.
        final Path part = file.resolveSibling(file.getFileName() + ".part");
        Files.writeString(part, text);
        Files.move(part, file, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Properties config(final String database) throws Exception {
        final Properties properties = new Properties();
        // jdbc.password! holds the encrypted password. Map.of throws on a null value, so callers
        // must pass needServer first.
        properties.putAll(Map.of("jdbc.host", HOST, "jdbc.port", PORT, "jdbc.username", USER, "jdbc.database", database,
                "jdbc.password!", Encryption.encrypt(PASSWORD.toCharArray())));
        return properties;
    }

    private Collection<ServiceReference<DataSource>> published(final String pool) throws Exception {
        return _host.getBundleContext().getServiceReferences(DataSource.class, "(DataSource.Configuration=" + pool + ")");
    }

    /** The one DataSource published for the pool, or null. */
    private DataSource dataSource(final String pool) throws Exception {
        final Collection<ServiceReference<DataSource>> references = published(pool);
        // More than one service for a pool would mean a replaced one was not withdrawn.
        assertTrue(references.size() <= 1, references.toString());
        return references.isEmpty() ? null : _host.getBundleContext().getService(references.iterator().next());
    }

    private static void await(final Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms and fails only if the condition is still false after 20 s.
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private String url(final String pool) throws Exception {
        final DataSource dataSource = dataSource(pool);
        // The cast holds because the tests find commons-dbcp2 pools published; the method returns
        // null when none is published.
        return dataSource == null ? null : ((BasicDataSource) dataSource).getUrl();
    }

    private static String currentDatabase(final DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection();
                ResultSet result = connection.createStatement().executeQuery("SELECT current_database()")) {
            result.next();
            return result.getString(1);
        }
    }

    @Test
    void firstStartWritesTheDefaultsAndPublishesNothing() throws Exception {
        // With no file in conf, the bundle writes its defaults, with an empty username and
        // database, and publishes no pool.
        _host = new Host(_home);
        final Properties defaults = CommandIT.load(Files.readString(conf(BSN + ".xml")));
        assertEquals(Map.of("jdbc.host", "localhost", "jdbc.port", "5432", "jdbc.username", "", "jdbc.database", "",
                "currentSchema", "public"), defaults);
        assertNull(_host.getBundleContext().getServiceReferences(DataSource.class.getName(), null));
    }

    @Test
    void theCommandsSettingsArePublishedAndGiveConnections() throws Exception {
        needServer();
        _host = new Host(_home);
        final Path file = conf(BSN + ".xml");
        final Properties properties = CommandIT.load(Files.readString(file));
        properties.setProperty("jdbc.port", PORT);
        write(file, properties);
        // The user name comes last: until then the empty default keeps the pool unpublished.
        assertEquals(0, CommandIT.command(_home.resolve("conf"), PASSWORD + "\n", "-q", "-p").exit());
        assertEquals(0, CommandIT.command(_home.resolve("conf"), "", "-q", "-h", HOST, "-u", USER, "-d", DATABASE).exit());

        // The command's write causes a reload; the pool appears once the username is no longer
        // empty.
        await(() -> dataSource("primary") != null);
        // The service carries a database property naming the bundle's type.
        assertEquals("postgresql", published("primary").iterator().next().getProperty("database"));
        assertEquals(DATABASE, currentDatabase(dataSource("primary")));
    }

    @Test
    void aChangedFileReplacesThePublishedDataSource() throws Exception {
        needServer();
        write(conf(BSN + ".xml"), config(DATABASE));
        _host = new Host(_home);
        // The file is written before start, so the pool is already published when Host returns and
        // no await is needed.
        final DataSource first = dataSource("primary");
        assertEquals(DATABASE, currentDatabase(first));

        write(conf(BSN + ".xml"), config("postgres"));
        // The replacement is a new object; comparing by identity tells it apart from the first.
        await(() -> dataSource("primary") != null && dataSource("primary") != first);
        assertEquals("postgres", currentDatabase(dataSource("primary")));
    }

    @Test
    void thePoolsFileNamesThePoolsPrimaryFirst() throws Exception {
        needServer();
        write(conf(BSN + ".xml"), config(DATABASE));
        write(conf(BSN + "_reports.xml"), config("postgres"));
        // In this list, "bad name" and 7 are not valid pool names and the second "reports" is a
        // repeat. Both valid pools are still published, and primary's lower service.id shows it is
        // registered first although it is listed second.
        write(conf(BSN + "_pools.json"), "[\"reports\", \"primary\", \"bad name\", 7, \"reports\"]");
        _host = new Host(_home);
        final long primary = (Long) published("primary").iterator().next().getProperty("service.id");
        final long reports = (Long) published("reports").iterator().next().getProperty("service.id");
        assertTrue(primary < reports);
        assertEquals("postgres", currentDatabase(dataSource("reports")));

        write(conf(BSN + "_extra.xml"), config(DATABASE));
        // Rewriting the list with a new name publishes that pool without a restart.
        write(conf(BSN + "_pools.json"), "[\"primary\", \"reports\", \"extra\"]");
        await(() -> dataSource("extra") != null);
        assertEquals(DATABASE, currentDatabase(dataSource("extra")));
    }

    @Test
    void passwordsInPlainTextWorkAndUndecryptableOnesPublishNothing() throws Exception {
        needServer();
        final Properties properties = config(DATABASE);
        properties.remove("jdbc.password!");
        // The plain jdbc.password is used when there is no encrypted entry.
        properties.setProperty("jdbc.password", PASSWORD);
        write(conf(BSN + ".xml"), properties);
        _host = new Host(_home);
        assertEquals(DATABASE, currentDatabase(dataSource("primary")));

        // An encrypted entry that cannot be decrypted withdraws the pool rather than falling back
        // on the plain one.
        properties.setProperty("jdbc.password!", "not encrypted");
        write(conf(BSN + ".xml"), properties);
        await(() -> dataSource("primary") == null);
    }

    @Test
    void portUsernameAndDatabaseHaveDefaultsAndLimits() throws Exception {
        needServer();
        final Path file = conf(BSN + ".xml");
        final Properties properties = config(DATABASE);
        // A non-numeric port falls back to 5432, as the URL shows.
        properties.setProperty("jdbc.port", "abc");
        write(file, properties);
        _host = new Host(_home);
        assertEquals("jdbc:postgresql://" + HOST + ":5432/" + DATABASE, url("primary"));

        // Port 0 withdraws the pool.
        properties.setProperty("jdbc.port", "0");
        write(file, properties);
        await(() -> url("primary") == null);

        properties.setProperty("jdbc.port", PORT);
        // A missing username still publishes the pool, while an empty one below withdraws it.
        properties.remove("jdbc.username");
        write(file, properties);
        await(() -> ("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DATABASE).equals(url("primary")));

        properties.setProperty("jdbc.username", "");
        write(file, properties);
        await(() -> url("primary") == null);

        properties.setProperty("jdbc.username", USER);
        properties.remove("jdbc.database");
        write(file, properties);
        // Without jdbc.database, the URL names the username as the database.
        await(() -> ("jdbc:postgresql://" + HOST + ":" + PORT + "/" + USER).equals(url("primary")));
    }

    @Test
    void stoppingTheHostWithdrawsTheDataSources() throws Exception {
        needServer();
        write(conf(BSN + ".xml"), config(DATABASE));
        _host = new Host(_home);
        final ServiceReference<DataSource> reference = published("primary").iterator().next();
        final BasicDataSource pool = (BasicDataSource) dataSource("primary");

        // Closing the host unregisters the service, so its reference has no bundle, and it closes
        // the pool as well.
        _host.close();
        assertNull(reference.getBundle());
        assertTrue(pool.isClosed());
    }

    @Test
    void aPoolRemovedFromThePoolsFileIsWithdrawn() throws Exception {
        needServer();
        write(conf(BSN + ".xml"), config(DATABASE));
        write(conf(BSN + "_reports.xml"), config(DATABASE));
        write(conf(BSN + "_pools.json"), "[\"primary\", \"reports\"]");
        _host = new Host(_home);
        final DataSource primary = dataSource("primary");
        final BasicDataSource reports = (BasicDataSource) dataSource("reports");

        // Dropping reports from the list withdraws and closes only that pool; primary keeps the
        // same object.
        write(conf(BSN + "_pools.json"), "[\"primary\"]");
        await(() -> dataSource("reports") == null);
        assertTrue(reports.isClosed());
        assertEquals(primary, dataSource("primary"));
    }
}
