/*
 * Defines the fixed set of command-line options, groups them per database type and turns an
 * argument array into an ordered map from option to operands. parseCommandOptions looks up the
 * valid list through getValidOptions, resolves each token with parseCommandOption and consumes the
 * tokens after it as operands. An unknown type, unknown token, missing operand or combined verbose
 * and quiet prints to standard error and ends the process with a Main exit code instead of
 * returning. Equality and hashing use only the unprefixed long form, which lets options serve as
 * map keys.
 */
package fr.alnetix.datasource.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

//==============================================================================================
/**
 *	Command line option of the configuration command.
 */
public final class CommandOption
{
//----------------------------------------------------------------------------------------------
// Static.
//---------
	/**	Display help. */
	public static final CommandOption PRINT_HELP = new CommandOption("help", '?', false, 0, "Prints this help text for command usage.");
	/**	Create a new configuration and write it to standard output. */
	public static final CommandOption CREATE_STDOUT = new CommandOption("create", 'c', false, 0, "Create new file and write to standard output.");
	/**	No text output. */
	public static final CommandOption QUIET_MODE = new CommandOption("quiet", 'q',  false, 0, "Suppresses standard output usage (e.g.: password prompt).");
	/**	Additional text output. */
	public static final CommandOption VERBOSE_MODE = new CommandOption("verbose", 'v',  false, 0, "Prints additional information to standard output.");
	/**	Define the user password. */
	public static final CommandOption SET_PASSWORD = new CommandOption("set-password", 'p', true, 0, "Set the password in the file (stored encrypted).");
	/**	Defines the user name. */
	public static final CommandOption SET_USERNAME = new CommandOption("set-username", 'u',  true, 1, "Set the database username in the file.");
	/**	Defines the database host. */
	public static final CommandOption SET_HOST = new CommandOption("set-host", 'h', true, 1, "Set the database hostname in the file.");
	/**	Defines the database name. */
	public static final CommandOption SET_DATABASE = new CommandOption("set-database", 'd',  true, 1, "Set the database name in the file.");
	/**	Defines the database service. */
	public static final CommandOption SET_SERVICE = new CommandOption("set-service", 's',  true, 1, "Set the database service name in the file (e.g.: XE).");
//----------------------------------------------------------------------------------------------
// Static members.
//-----------------
	/**	Key: database type, e.g. "oracle", "sqlserver", etc. */
	public static final Map<String, List<CommandOption>> COMMAND_OPTIONS;
	/**
	 * Each per-database list is a copy of the seven common options followed by one extra option,
	 * so the add order here is also the order in which Main prints help. The lists and the map are
	 * wrapped unmodifiable, so callers cannot change which options are accepted.
	 */
	static
	{
		final Map<String, List<CommandOption>> options = new HashMap<>(4);

		// Common to Oracle, MySQL, PostgreSQL, SQL Server:
		final List<CommandOption> common = new ArrayList<>(4);
		common.add(PRINT_HELP);
		common.add(QUIET_MODE);
		common.add(VERBOSE_MODE);
		common.add(CREATE_STDOUT);
		common.add(SET_HOST);
		common.add(SET_USERNAME);
		common.add(SET_PASSWORD);

		// MySQL.
		final List<CommandOption> mysql = new ArrayList<>(8);
		// Copies common as it stands at this point, so every common option must be added before
		// this line; the result has 8 entries.
		mysql.addAll(common);
		mysql.add(SET_DATABASE);
		options.put("mysql", Collections.unmodifiableList(mysql));

		// Oracle.
		final List<CommandOption> oracle = new ArrayList<>(8);
		oracle.addAll(common);
		// Oracle takes the service name where the other three take a database name, so "-s" is
		// rejected for mysql, sqlserver and postgresql.
		oracle.add(SET_SERVICE);
		options.put("oracle", Collections.unmodifiableList(oracle));

		// SQL Server.
		final List<CommandOption> sqlserver = new ArrayList<>(8);
		sqlserver.addAll(common);
		sqlserver.add(SET_DATABASE);
		options.put("sqlserver", Collections.unmodifiableList(sqlserver));

		// PostgreSQL.
		final List<CommandOption> postgresql = new ArrayList<>(8);
		postgresql.addAll(common);
		postgresql.add(SET_DATABASE);
		options.put("postgresql", Collections.unmodifiableList(postgresql));

		COMMAND_OPTIONS = Collections.unmodifiableMap(options);
	}
//----------------------------------------------------------------------------------------------
// Static methods: platform-specific features.
//---------------------------------------------
	public static char getPreferredShortFormPrefix()
	{
		// Picks only the prefix shown in help: '/' where the file separator is a backslash, '-'
		// elsewhere; parseCommandOption accepts either prefix on any platform.
		return File.separatorChar == '\\' ? '/' : '-';
	}
//----------------------------------------------------------------------------------------------
// Static methods: command options.
//----------------------------------
	public static List<CommandOption> getValidOptions(String bundleSymbolicName)
	{
		List<CommandOption> validOptions = null;
		try
		{
			// Only the text after the last dot picks the entry, e.g.
			// "fr.alnetix.datasource.oracle" looks up "oracle", and a name without a dot is used
			// whole; a null name throws, is caught and is then treated as unknown.
			validOptions = COMMAND_OPTIONS.get(bundleSymbolicName.substring(bundleSymbolicName.lastIndexOf('.') + 1));
		}
		catch (RuntimeException ignore) {}

		// An unknown type or an empty list ends the process with EXIT_PACKAGING; System.exit does
		// not return normally, so the return null only satisfies the compiler.
		if (validOptions == null || validOptions.isEmpty())
		{
			System.err.printf("Cannot determine valid command options for: %s%n", bundleSymbolicName);
			System.exit(Main.EXIT_PACKAGING);
			return null;
		}
		return validOptions;
	}

	/**
	 * Returns options in the order first given, each mapped to an unmodifiable list of its
	 * operands, empty for flags.
	 */
	public static Map<CommandOption, List<String>> parseCommandOptions(String bundleSymbolicName, String[] args)
	{
		final List<CommandOption> validOptions = getValidOptions(bundleSymbolicName);

		// Null args behaves like an empty array and gives an empty map, which Main reports as
		// nothing to do.
		final int argCount = args != null ? args.length : 0;
		// A repeated option keeps its first position in the LinkedHashMap, but its operands are
		// replaced by those of the last occurrence.
		final Map<CommandOption, List<String>> parsed = new LinkedHashMap<>(validOptions.size());
		for (int i = 0; i < argCount; ++i)
		{
			final String arg = args[i];
			final CommandOption option = parseCommandOption(validOptions, arg);
			final int operandCount = option.getOperandCount();
			if (operandCount < 1)
 			{
				parsed.put(option, Collections.emptyList());
			}
			else
			{
				final List<String> operands = new ArrayList<>(operandCount);
				for (int o = 0; o < operandCount; ++o)
				{
					// Pre-incrementing i makes the next tokens operands, whatever they look like.
					// Example: {"-h", "db1", "-u"} gives "-h" the operand "db1" at index 1; "-u"
					// at index 2 then needs index 3, which equals argCount 3, so the process exits
					// with EXIT_ARGUMENTS. Likewise "-h -u" stores "-u" as the host.
					if (++i >= argCount)
		 			{
						System.err.printf("Invalid arguments for command option: %s%n", arg);
						System.exit(Main.EXIT_ARGUMENTS);
						return null;
					}
					operands.add(args[i]);
				}
				parsed.put(option, Collections.unmodifiableList(operands));
			}
		}

		// Verbose and quiet are mutually exclusive; the check runs after all tokens are parsed, so
		// their order does not matter.
		if (VERBOSE_MODE.isDefinedIn(parsed) && QUIET_MODE.isDefinedIn(parsed))
		{
			System.err.printf("Invalid arguments (mutually exclusive): %s, %s%n", VERBOSE_MODE.getLongForm(), QUIET_MODE.getLongForm());
			System.exit(Main.EXIT_ARGUMENTS);
			return null;
		}
		return parsed;
	}

	/**
	 * True when any option edits the file; only the five set options carry that flag, so help,
	 * create, quiet and verbose alone give false, as does an empty collection.
	 */
	public static boolean isFileModifierDefined(Collection<CommandOption> options)
	{
		for (CommandOption option : options)
		{
			if (option.isFileModifier())
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isDefinedIn(CommandOption option, Map<CommandOption, List<String>> options)
	{
		// Throws NullPointerException naming the argument when either the map or the option is
		// null.
		return Objects.requireNonNull(options, "options").containsKey(Objects.requireNonNull(option, "option"));
	}
//----------------------------------------------------------------------------------------------
	private static CommandOption parseCommandOption(List<CommandOption> validOptions, String arg)
	{
		CommandOption parsedOption;

		// Long forms need the full "--" name with exact, case-sensitive spelling, e.g.
		// "--set-host"; a bare "--" has length 2 and falls to the short-form test, where no option
		// has '-' as its letter.
		if (arg.length() > 2 && arg.startsWith("--"))
		{
			// Long form.
			parsedOption = null;
			for (CommandOption validOption : validOptions)
			{
				if (arg.equals(validOption._longFormPrefixed))
				{
					parsedOption = validOption;
					break;
				}
			}
		}
		else if (arg.length() == 2 && ('-' == arg.charAt(0) || '/' == arg.charAt(0)))
		{
			// Short form.
			parsedOption = null;
			// Only options valid for this database type are searched, so a known letter can still
			// be rejected here.
			for (CommandOption validOption : validOptions)
			{
				if (validOption._shortForm == arg.charAt(1))
				{
					parsedOption = validOption;
					break;
				}
			}
		}
		else
		{
			parsedOption = null;
		}

		if (parsedOption == null)
		{
			System.err.printf("Invalid command option: %s%n", arg);
			System.exit(Main.EXIT_ARGUMENTS);
			return null;
		}
		return parsedOption;
	}
//----------------------------------------------------------------------------------------------
// Constructors.
//---------------
	/**	Forms are given without prefix; the prefixed forms are built here. */
	private CommandOption(String longForm, char shortForm, boolean fileModifier, int operandCount, String description)
	{
		_longForm = longForm;
		_description = description;
		_longFormPrefixed = "--" + longForm;
		_shortForm = shortForm;
		_shortFormPrefixed = new String(new char[] { getPreferredShortFormPrefix(), shortForm }); // not a literal: depends on Java RTE platform
		_fileModifier = fileModifier;
		_operandCount = operandCount;
	}
//----------------------------------------------------------------------------------------------
// Members.
//----------
	private final String _longForm;
	/**
	 * Precomputed so parseCommandOption compares whole tokens without building the prefixed name
	 * per token.
	 */
	private final String _longFormPrefixed;
	/**
	 * Compared with the second character of a short token, independent of the prefix used.
	 */
	private final char _shortForm;
	/**
	 * Display form carrying the platform prefix, e.g. "-p" or "/p".
	 */
	private final String _shortFormPrefixed;
	private final String _description;
	/**
	 * Number of following tokens parseCommandOptions consumes; 0 marks a flag.
	 */
	private final int _operandCount;
	private final boolean _fileModifier;
//----------------------------------------------------------------------------------------------
// Accessors.
//------------
	public String getLongForm()
	{
		// Returns the form with "--", not the bare name that equals compares.
		return _longFormPrefixed;
	}

	public String getShortForm()
	{
		return _shortFormPrefixed;
	}

	public int getOperandCount()
	{
		return _operandCount;
	}

	public String getDescription()
	{
		return _description;
	}

	public boolean isFileModifier()
	{
		return _fileModifier;
	}

	public boolean isDefinedIn(Map<CommandOption, List<String>> options)
	{
		return isDefinedIn(this, options);
	}
//----------------------------------------------------------------------------------------------
// Object.
//---------
	@Override
	public int hashCode()
	{
		// Consistent with equals, since both use only the unprefixed long form.
		return _longForm.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj || (obj instanceof CommandOption && _longForm.equals(((CommandOption)obj)._longForm));
	}

	@Override
	public String toString()
	{
		// Gives the "--" form, so options appear in messages as typed on the command line.
		return getLongForm();
	}
//==============================================================================================
}
