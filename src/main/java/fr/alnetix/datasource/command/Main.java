/*
 * Command entry point that reads Bundle-SymbolicName from the manifest of its own jar, parses the
 * arguments with CommandOption and then either lists the valid options or runs one update of the
 * XML properties file named after that name. run loads the file, or starts empty when writing to
 * standard output, applies the host, service, database and username operands, optionally encrypts
 * a prompted password into "jdbc.password!" while dropping "jdbc.password", and writes the
 * properties back as XML. Detected failures print to standard error and end the process with one
 * of the EXIT_ codes. Normal output goes through printf, which honours quiet mode.
 */
package fr.alnetix.datasource.command;

import fr.alnetix.datasource.common.DataSourceOption;
import fr.alnetix.datasource.common.Encryption;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

//==============================================================================================
/**
 *	Main entry point for the Java command which creates or updates the properties of the
 *  JDBC DataSource configuration files.
 */
public final class Main
{
//----------------------------------------------------------------------------------------------
	/**	Unexpected failure. */
	public static final int EXIT_FAULT = 99;
	/**	Java RTE error on packaging. */
	public static final int EXIT_PACKAGING = 2;
	/**	Invalid or missing command arguments. */
	public static final int EXIT_ARGUMENTS = 3;
	/**	Failed to find file. */
	public static final int EXIT_CANNOT_FIND_FILE = 4;
	/**	Failed to open file. */
	public static final int EXIT_CANNOT_OPEN_FILE = 5;
//----------------------------------------------------------------------------------------------
// Static members.
//-----------------
	private static final String BSN = "Bundle-SymbolicName";
	/**
	 * Directory the config file is expected in; findConfigFile also looks for it as a child or a
	 * sibling of the current directory.
	 */
	private static final String DIR_CONF = "conf";
	private static final String DIR_PLUGINS = "plugins";
//----------------------------------------------------------------------------------------------
// Static methods.
//-----------------
	public static void main(String[] args)
	{
		// Obtain our Bundle-SymbolicName.
		final Class<Main> clazz = Main.class;
		// getResource with a bare file name resolves it in Main's own package, so the URL points
		// at this class file.
		final String className = clazz.getSimpleName() + ".class";
		final String classPath = clazz.getResource(className).toString();
		// A class loaded from a jar has a "jar:" URL; anything else, such as a classes directory,
		// cannot supply the manifest.
		if (!classPath.startsWith("jar"))
		{
			System.err.printf("Command packaging error.%n");
			System.exit(EXIT_PACKAGING);
			return;
		}

		final Manifest manifest;
		try
		{
			// Keeps everything up to and including the '!' separator, e.g.
			// "jar:file:/x/cmd.jar!/fr/alnetix/datasource/command/Main.class" becomes
			// "jar:file:/x/cmd.jar!/META-INF/MANIFEST.MF".
			final String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
			manifest = new Manifest(new URL(manifestPath).openStream());
		}
		catch (IOException ex)
		{
			System.err.printf("Command packaging error: %s%n", ex);
			System.exit(EXIT_PACKAGING);
			return;
		}
		final Attributes attr = manifest.getMainAttributes();
		// The symbolic name selects both the valid options and the config file name, so nothing
		// can proceed without it.
		final String bsn = attr.getValue(BSN);
		if (bsn == null)
		{
			System.err.printf("Command packaging error: %s%n", BSN);
			System.exit(EXIT_PACKAGING);
			return;
		}

		// parseCommandOptions exits the process itself on bad arguments, so past this line the map
		// holds only valid options.
		final Map<CommandOption, List<String>> options = CommandOption.parseCommandOptions(bsn, args);
		final boolean printHelp = CommandOption.PRINT_HELP.isDefinedIn(options);
		// Work is done only when at least one file-modifying option is given and help is not; help
		// wins even when set options are present.
		if (options != null && !options.isEmpty() && !printHelp && CommandOption.isFileModifierDefined(options.keySet()))
		{
			final Main main = new Main(bsn, options);
			main.run();
		}
		else
		{
			if (printHelp)
			{
				if (options != null && options.size() > 1)
			 	{
					System.err.printf("Printing help; ignoring other options.%n");
				}
				System.err.printf("Command options are:%n%n");
			}
			else
			{
				System.err.printf("Nothing to do: command options are:%n%n");
			}

			for (CommandOption o : CommandOption.getValidOptions(bsn))
			{
				// One entry per valid option in declared order, the long form left-aligned in 15
				// columns, e.g. " -h, --set-host      Set the database hostname in the file."
				System.err.printf(" %s, %-15s %s%n%n", o.getShortForm(), o.getLongForm(), o.getDescription());
			}
			// Both help and "nothing to do" end with EXIT_ARGUMENTS, so help does not exit with 0.
			System.exit(EXIT_ARGUMENTS);
		}
	}
//----------------------------------------------------------------------------------------------
// Constructor.
//--------------
	private Main(String bundleSymbolicName, Map<CommandOption, List<String>> options)
	{
		// The name must be non-null; the options map is kept as given and read by trySetOption and
		// run.
		_bundleSymbolicName = Objects.requireNonNull(bundleSymbolicName, BSN);
		_options = options;
	}
//----------------------------------------------------------------------------------------------
// Members.
//----------
	private final String _bundleSymbolicName;
	private final Map<CommandOption, List<String>> _options;
//----------------------------------------------------------------------------------------------
// Implementation.
//-----------------
	/**	If the option is given, sets its operand as the value of the data source option. */
	private void trySetOption(CommandOption option, String dataSourceOption, Properties configData, boolean verboseMode)
	{
		// Only the first operand is used; an option absent from the map leaves configData
		// untouched.
		Objects.requireNonNull(dataSourceOption, "dataSourceOption");
		if (option.isDefinedIn(_options))
 		{
    		final List<String> operands = _options.get(option);
			if (operands == null || operands.isEmpty())
			{
				System.err.printf("Missing arguments for command option \"%s\".%n", option.getLongForm());
	     		System.exit(EXIT_ARGUMENTS);
				return;
			}
			final String operand = operands.get(0);

			// When the stored value already equals the operand nothing changes, but run still
			// rewrites the whole file.
			if (operand.equals(configData.getProperty(dataSourceOption)))
			{
				if (verboseMode)
				{
					printf(false, "Unchanged: %s%n",  dataSourceOption);
				}
			}
			else
			{
				if (verboseMode)
				{
					printf(false, "Defining: %s%n",  dataSourceOption);
				}
				configData.setProperty(dataSourceOption, operand);
			}
		}
	}

	private void run()
	{
		// quietMode also suppresses the password prompt text and the opened and stored messages.
		final boolean useStdOut = CommandOption.CREATE_STDOUT.isDefinedIn(_options);
		final boolean quietMode = CommandOption.QUIET_MODE.isDefinedIn(_options);
		final boolean verboseMode = !quietMode && CommandOption.VERBOSE_MODE.isDefinedIn(_options);

		final Path configFile;
		final Properties configData;

		// With create, no file is searched or read, so only the options given on this call end up
		// in the output.
		if (useStdOut)
		{
			// Re-create the config file completely from scratch (don't read from file).
			configFile = null;
			configData = createSortedProperties();
		}
		else
		{
			// Find the config file.
			configFile = findConfigFile(verboseMode);
			// findConfigFile and openConfigFile have already printed the reason; these exits only
			// set the code, 4 for not found and 5 for unreadable.
			if (configFile == null)
			{
				System.exit(EXIT_CANNOT_FIND_FILE);
				return;
			}

			// Open the config file.
			configData = openConfigFile(quietMode, configFile);
			if (configData == null)
			{
				System.exit(EXIT_CANNOT_OPEN_FILE);
				return;
			}
		}

		// Update.
		trySetOption(CommandOption.SET_HOST, "jdbc.host", configData, verboseMode);
		trySetOption(CommandOption.SET_SERVICE, "jdbc.service", configData, verboseMode);
		trySetOption(CommandOption.SET_DATABASE, "jdbc.database", configData, verboseMode);
		trySetOption(CommandOption.SET_USERNAME, "jdbc.username", configData, verboseMode);

		if (CommandOption.SET_PASSWORD.isDefinedIn(_options))
 		{
			char[] pwd = this.requestInput(quietMode, "Enter password: ");
			// An empty entry falls back to the current plain "jdbc.password", which is then
			// encrypted in place; if DataSourceOption.isUndefined reports it undefined, the
			// process exits with EXIT_ARGUMENTS before anything is written.
			if (pwd == null || pwd.length == 0)
			{
				final String plainTextPassword = configData.getProperty("jdbc.password");
				if (DataSourceOption.isUndefined(plainTextPassword))
				{
					System.err.printf("WARNING: no password specified, file will not be %s.%n", useStdOut ? "written" : "modified");
					System.exit(EXIT_ARGUMENTS);
					return;
				}
				System.err.printf("WARNING: no password specified, current plain-text password will obfuscated.%n");
				pwd = plainTextPassword.toCharArray();
			}

			try
			{
				final String encrypted = Encryption.encrypt(pwd);

				if (verboseMode)
				{
					printf(false, "Defining obfuscated password entry: %s%n",  "jdbc.password!");
				}
				// The encrypted value goes under the key with a trailing '!', separate from the
				// plain key.
				configData.setProperty("jdbc.password!", encrypted);

				// Dropping the plain entry leaves only the encrypted form in the written output.
				if (configData.containsKey("jdbc.password"))
				{
					if (verboseMode)
					{
						printf(false, "Removing plain-text password entry: %s%n",  "jdbc.password");
					}
					configData.remove("jdbc.password");
				}
			}
			catch (GeneralSecurityException ex)
			{
				// On an encryption failure the process exits with EXIT_FAULT before the write
				// step, so the file keeps its old content.
				System.err.printf("Failed to define password, file not modified.%n%s%n", ex);
				System.exit(EXIT_FAULT);
				return;
			}
		}

		// Write the new config file.
		final String comments = String.format("Configured by \"%s\" on \"%s\".", getUserName(), getHostName());
		OutputStream stream = null;
		try
		{
			// WRITE with TRUNCATE_EXISTING and no CREATE needs the file to exist, which
			// findConfigFile has checked, and replaces its whole content; without a file the XML
			// goes to standard output.
			stream = configFile != null ? Files.newOutputStream(configFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING) : System.out;
			configData.storeToXML(stream, comments);
			if (!useStdOut)
			{
				// configFile is non-null here because useStdOut is false.
				printf(quietMode, "Stored \"%s\" (entries: %d).%n", configFile.getFileName(), configData.size());
			}
		}
		catch (IOException ex)
		{
			System.err.printf("Failed to write to file, due to %s%n", ex);
			System.exit(EXIT_FAULT);
		}
		finally
		{
			close(stream);
		}
	}
//----------------------------------------------------------------------------------------------
// Utility.
//----------
	private Path findConfigFile(boolean verboseMode)
	{
		// E.g. the symbolic name "fr.alnetix.datasource.oracle" looks for
		// "fr.alnetix.datasource.oracle.xml".
		final String configFileName = _bundleSymbolicName + ".xml";
		final Path cd = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
		if (!Files.isDirectory(cd))
		{
			System.err.println("Cannot determine current directory.");
			return null;
		}

		// Locate config file.
		// - Case: execute from the "conf" directory.
		// - Case: execute from the parent of the "conf" directory.
		// - Case: execute from the "plugins" directory (expect "../conf/...").
		Path cf = cd.resolve(configFileName);
		// Search order: the current directory, then its "conf" child; when the current directory
		// is named "plugins", "../conf" replaces the result of the child check, even if the child
		// had found the file.
		if (!Files.isRegularFile(cf))
		{
			cf = cd.resolve(DIR_CONF).resolve(configFileName);
			if (!Files.isRegularFile(cf))
			{
				cf = null;
			}

			if (DIR_PLUGINS.equals(cd.getFileName().toString()))
			{
				cf = cd.getParent().resolve(DIR_CONF).resolve(configFileName);
				if (!Files.isRegularFile(cf))
				{
					cf = null;
				}
			}
		}

		if (cf == null)
		{
			System.err.printf("Cannot find \"%s\".%nCheck file exists, then run this command from the \"%s\" directory.%n", configFileName, DIR_CONF);
			return null;
		}

		// Warn if the file is not in the expected directory.
		if (!DIR_CONF.equals(cf.getParent().getFileName().toString()))
		{
			System.err.printf("WARNING: found \"%s\" in \"%s\"; expected in \"%s\".%n", configFileName, cf.getParent().getFileName(), DIR_CONF);
		}
		else if (verboseMode)
		{
			printf(false, "Opening directory: %s%n", cf.getParent().toAbsolutePath());
		}
		return cf;
	}

	private Properties openConfigFile(boolean quiet, Path configFile)
	{
		// Loaded into the sorted variant; any exception while reading or parsing, including
		// malformed XML, yields null, which run turns into EXIT_CANNOT_OPEN_FILE.
		final Properties cp = createSortedProperties();
		try (InputStream is = Files.newInputStream(configFile, StandardOpenOption.READ))
		{
			cp.loadFromXML(is);
		}
		catch (Exception ex)
		{
			System.err.printf("Cannot open \"%s\", due to %s%n", configFile.getFileName(), ex);
			return null;
		}
		printf(quiet, "Opened \"%s\" (entries: %d).%n", configFile.getFileName(), cp.size());
		return cp;
	}

	/**
	 * Prefers the Console when one is attached; otherwise writes to System.out and flushes so text
	 * shows before a following prompt or exit.
	 */
	private void printf(boolean quiet, String text, Object ... args)
	{
		if (quiet)
  		{
			return;
  		}

		final Console console = System.console();
		if (console != null)
		{
			console.printf(text, args);
		}
		else
		{
			System.out.printf(text, args);
			System.out.flush();
		}
	}

	private char[] requestInput(boolean quiet, String prompt)
	{
		// With a console the password is read without echo, and the prompt is left out in quiet
		// mode.
		final Console console = System.console();
		if (console != null)
		{
			return quiet ? console.readPassword() : console.readPassword(prompt);
		}

		if (!quiet)
		{
			System.out.print(prompt);
		}

		// Without a console one line is read from standard input, so the password is typed visibly
		// or piped in; end of input or an empty line gives null, which run treats as no password.
		String input = null;
		BufferedReader reader = null;
		try
		{
			// No console available: read a line from standard input.
			reader = new BufferedReader(new InputStreamReader(System.in));
			input = reader.readLine();
		}
		catch (IOException ex)
		{
			System.err.println("Cannot read from STDIN: " + ex);
			System.exit(EXIT_FAULT);
		}
		finally
		{
			close(reader);
		}

		return input != null && !input.isEmpty() ? input.toCharArray() : null;
	}

	/**
	 * Overrides keySet and stringPropertyNames to return sorted, unmodifiable snapshots in natural
	 * order; this needs the keys to be mutually comparable, as Strings are, since TreeSet compares
	 * them to each other.
	 */
	private Properties createSortedProperties()
	{
		return new Properties()
		{
			@Override
			public Set<Object> keySet()
			{
				return Collections.unmodifiableSet(new TreeSet<>(super.keySet()));
			}

			@Override
			public Set<String> stringPropertyNames()
			{
				return Collections.unmodifiableSet(new TreeSet<>(super.stringPropertyNames()));
			}
		};
	}
//----------------------------------------------------------------------------------------------
// Common utility.
//-----------------
	public static String getUserName()
	{
		// Value of the user.name system property, used here only in the file comment.
		return System.getProperty("user.name");
	}

	public static String getHostName()
	{
		// Tries HOSTNAME, then COMPUTERNAME, lowercasing either with Locale.ROOT so the result
		// does not depend on the default locale.
		String hostname = System.getenv().get("HOSTNAME");
		if (!DataSourceOption.isUndefined(hostname))
		{
			return hostname.toLowerCase(Locale.ROOT);
		}

		// Fall back to COMPUTERNAME.
		hostname = System.getenv().get("COMPUTERNAME");
		if (!DataSourceOption.isUndefined(hostname))
		{
			return hostname.toLowerCase(Locale.ROOT);
		}

		// Fall back to the output of the "hostname" command.
		Process process = null;
		try
		{
			// Last resort: the first line printed by the hostname command, not lowercased; an IO
			// or runtime failure is ignored and leaves hostname as it was.
			process = new ProcessBuilder("hostname").start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				hostname = reader.readLine();
			}
		}
		catch (IOException | RuntimeException ex) {}
		finally
		{
			if (process != null) try
			{
				// Waits for the child process to end; an interruption is ignored.
				process.waitFor();
			}
			catch (InterruptedException ignore) { }
		}
		// "localhost" when every source came up undefined.
		return DataSourceOption.isUndefined(hostname) ? "localhost" : hostname;
	}

    public static void close(AutoCloseable c)
	{
		// Null is a no-op and any exception from close is swallowed, so this never throws.
		if (c == null) return;
		try
		{
			c.close();
		}
		catch (Exception e)
		{
		}
	}
//----------------------------------------------------------------------------------------------
}
