/*
 * Drives the built command-line jar in a child JVM against a temporary home with conf and plugins
 * folders. It checks the exit codes, the messages and the XML properties file the command
 * rewrites. Each test starts from a file holding only jdbc.port 5432 and jdbc.host localhost, runs
 * command with a working directory and text for standard input, then reads the file back through
 * load. The static helpers are public so that other integration tests can run the same command and
 * parse the same XML.
 */
package fr.alnetix.datasource.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.alnetix.datasource.common.Encryption;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 *	Runs the built bundle jar as a user does: java -jar plugins/fr.alnetix.datasource.postgresql.jar.
 */
public class CommandIT
{
//----------------------------------------------------------------------------------------------
	static final Path JAR = Paths.get(System.getProperty("home.dir"), "plugins", "fr.alnetix.datasource.postgresql.jar");
	/**
	 * The file name the command looks for; the tests show it is found whether the working
	 * directory is conf, home or plugins.
	 */
	static final String CONFIG = "fr.alnetix.datasource.postgresql.xml";

	/**	Exit code, standard output and standard error of one command run. */
	public record Result(int exit, String out, String err) {}

	/**
	 * Builds java -jar JAR plus the options, using the running JVM's own java binary, and runs it
	 * in the given directory. Output and error go to temp files rather than pipes, so a child that
	 * writes a lot cannot block on a full pipe while this thread waits.
	 */
	public static Result command(Path directory, String input, String... options) throws Exception
	{
		final List<String> line = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", JAR.toString()));
		line.addAll(List.of(options));
		final Path out = Files.createTempFile("out", ".txt");
		final Path err = Files.createTempFile("err", ".txt");
		final Process process = new ProcessBuilder(line).directory(directory.toFile())
				.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		// Standard input is written in full and then closed before waitFor, so a child reading a
		// password line sees end of input afterwards instead of waiting for more.
		try (OutputStream stdin = process.getOutputStream())
		{
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		final int exit = process.waitFor();
		return new Result(exit, Files.readString(out), Files.readString(err));
	}

	/**
	 * Parses text in the Java XML properties format; text in the plain key=value format throws
	 * InvalidPropertiesFormatException.
	 */
	public static Properties load(String xml) throws IOException
	{
		final Properties properties = new Properties();
		properties.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return properties;
	}
//----------------------------------------------------------------------------------------------
	@TempDir
	Path _home;
	/**
	 * Set again before each test, from the fresh temporary home.
	 */
	Path _conf;
	Path _file;

	@BeforeEach
	void layOutHome() throws IOException
	{
		_conf = Files.createDirectories(_home.resolve("conf"));
		Files.createDirectories(_home.resolve("plugins"));
		_file = _conf.resolve(CONFIG);
		// Every test starts with exactly these two entries, so the counts checked later (3, 4) are
		// this base plus what the command added.
		Files.writeString(_file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"jdbc.port\">5432</entry><entry key=\"jdbc.host\">localhost</entry></properties>\n");
	}
//----------------------------------------------------------------------------------------------
	@Test
	void helpPrintsThePostgresqlOptions() throws Exception
	{
		final Result help = command(_conf, "", "--help");
		assertEquals(Main.EXIT_ARGUMENTS, help.exit());
		for (String option : List.of("--help", "--quiet", "--verbose", "--create", "--set-host", "--set-username", "--set-password", "--set-database"))
		{
			assertTrue(help.err().contains(option), option);
		}
		assertFalse(help.err().contains("--set-service"));
		assertFalse(help.err().contains("ignoring other options"));

		// -? counts as help too, and help given with other options changes nothing: jdbc.host
		// stays localhost although -h dbhost was given.
		final Result withOthers = command(_conf, "", "-?", "-h", "dbhost");
		assertEquals(Main.EXIT_ARGUMENTS, withOthers.exit());
		assertTrue(withOthers.err().contains("Printing help; ignoring other options."));
		assertEquals("localhost", load(Files.readString(_file)).getProperty("jdbc.host"));
	}

	@Test
	void nothingToDoWithoutAFileModifier() throws Exception
	{
		// Neither no options at all nor mode options alone (-q, -c) change a file, so both are
		// refused and the usage text lists the options.
		for (String[] options : List.of(new String[0], new String[] { "-q", "-c" }))
		{
			final Result result = command(_conf, "", options);
			assertEquals(Main.EXIT_ARGUMENTS, result.exit());
			assertTrue(result.err().startsWith("Nothing to do: command options are:"));
			assertTrue(result.err().contains("--set-database"));
		}
	}

	@Test
	void createWritesANewFileToStandardOutput() throws Exception
	{
		// Run from home with -c, the file in conf plays no part: the output holds only the three
		// entries given, without the file's port.
		final Result result = command(_home, "", "-c", "-h", "dbhost", "-u", "app", "-d", "appdb");
		assertEquals(0, result.exit());
		final Properties created = load(result.out());
		assertEquals(3, created.size());
		assertEquals("dbhost", created.getProperty("jdbc.host"));
		assertEquals("app", created.getProperty("jdbc.username"));
		assertEquals("appdb", created.getProperty("jdbc.database"));
	}

	@Test
	void updatesTheFileFromConfHomeAndPlugins() throws Exception
	{
		// Each row is a working directory relative to home, then one option; the empty one is home
		// itself. All three runs must reach the same conf file, which ends with port and host plus
		// username and database: 4 entries.
		final String[][] runs = { { "conf", "-h", "dbhost" }, { "", "-u", "app" }, { "plugins", "-d", "appdb" } };
		for (String[] run : runs)
		{
			final Result result = command(_home.resolve(run[0]), "", run[1], run[2]);
			assertEquals(0, result.exit(), result.err());
			assertTrue(result.out().contains("Stored \"" + CONFIG + "\" (entries: "), result.out());
		}
		final Properties stored = load(Files.readString(_file));
		assertEquals(4, stored.size());
		assertEquals("5432", stored.getProperty("jdbc.port"));
		assertEquals("dbhost", stored.getProperty("jdbc.host"));
		assertEquals("app", stored.getProperty("jdbc.username"));
		assertEquals("appdb", stored.getProperty("jdbc.database"));
	}

	@Test
	void verboseTellsEachEntryAndQuietTellsNothing() throws Exception
	{
		// -h localhost matches the file, so it is reported unchanged, while the username is new;
		// the 2 existing entries plus the username give 3.
		final Result verbose = command(_conf, "", "-v", "-h", "localhost", "-u", "app");
		assertEquals(0, verbose.exit());
		assertTrue(verbose.out().contains("Unchanged: jdbc.host"));
		assertTrue(verbose.out().contains("Defining: jdbc.username"));
		assertTrue(verbose.out().contains("Stored \"" + CONFIG + "\" (entries: 3)."));

		// -q silences both streams, yet the change is still stored.
		final Result quiet = command(_conf, "", "-q", "-h", "dbhost");
		assertEquals(0, quiet.exit());
		assertEquals("", quiet.out() + quiet.err());
		assertEquals("dbhost", load(Files.readString(_file)).getProperty("jdbc.host"));
	}

	@Test
	void missingOrUnreadableFileIsRefused() throws Exception
	{
		// A key=value file cannot be read as XML, which gives an exit code distinct from the one
		// for a missing file.
		Files.writeString(_file, "jdbc.host=localhost\n");
		assertEquals(Main.EXIT_CANNOT_OPEN_FILE, command(_conf, "", "-h", "dbhost").exit());

		Files.delete(_file);
		final Result missing = command(_conf, "", "-h", "dbhost");
		assertEquals(Main.EXIT_CANNOT_FIND_FILE, missing.exit());
		assertTrue(missing.err().contains("Cannot find \"" + CONFIG + "\""));
	}

	@Test
	void passwordIsPromptedAndStoredEncrypted() throws Exception
	{
		// The prompt goes to standard output, the password is read from standard input, and it is
		// stored encrypted under jdbc.password!; 2 entries plus it make 3.
		final Result result = command(_conf, "s3cret\n", "-p");
		assertEquals(0, result.exit(), result.err());
		assertTrue(result.out().contains("Enter password: "));
		final Properties stored = load(Files.readString(_file));
		assertEquals("s3cret", Encryption.decrypt(stored.getProperty("jdbc.password!")));
		assertEquals(3, stored.size());
	}

	@Test
	void emptyPasswordEncryptsThePlainOneOrChangesNothing() throws Exception
	{
		final String withoutPassword = Files.readString(_file);
		// An empty line as the password is refused, and the file stays exactly as it was.
		final Result refused = command(_conf, "\n", "-p");
		assertEquals(Main.EXIT_ARGUMENTS, refused.exit());
		assertTrue(refused.err().contains("WARNING: no password specified"));
		assertEquals(withoutPassword, Files.readString(_file));

		// With a plain jdbc.password entry, -p and no input encrypt that value into jdbc.password!
		// and remove the plain key.
		Files.writeString(_file, withoutPassword.replace("</properties>", "<entry key=\"jdbc.password\">plain</entry></properties>"));
		assertEquals(0, command(_conf, "", "-q", "-p").exit());
		final Properties stored = load(Files.readString(_file));
		assertEquals("plain", Encryption.decrypt(stored.getProperty("jdbc.password!")));
		assertFalse(stored.containsKey("jdbc.password"));
	}

	@Test
	void mistakesAreRefused() throws Exception
	{
		// An option the PostgreSQL command does not know is named in the error.
		final Result unknown = command(_conf, "", "-s", "XE");
		assertEquals(Main.EXIT_ARGUMENTS, unknown.exit());
		assertTrue(unknown.err().contains("Invalid command option: -s"));

		// -h as the last token, with no operand after it, is refused.
		assertEquals(Main.EXIT_ARGUMENTS, command(_conf, "", "-u", "app", "-h").exit());

		// -q and -v together are refused before any change, so the host stays localhost.
		final Result exclusive = command(_conf, "", "-q", "-v", "-h", "dbhost");
		assertEquals(Main.EXIT_ARGUMENTS, exclusive.exit());
		assertTrue(exclusive.err().contains("mutually exclusive"));
		assertEquals("localhost", load(Files.readString(_file)).getProperty("jdbc.host"));
	}
//----------------------------------------------------------------------------------------------
}
