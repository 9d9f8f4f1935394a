/*
 * Checks CommandOption without starting a process: the option list built for each bundle name, and
 * how parsing maps options to their operands. Each type gets the common options in a fixed order,
 * then one database option, which for oracle is the service option.
 */
package fr.alnetix.datasource.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandOptionTest
{
	@Test
	void eachDatabaseTypeHasTheCommonOptionsThenItsOwn()
	{
		final List<CommandOption> common = List.of(CommandOption.PRINT_HELP, CommandOption.QUIET_MODE, CommandOption.VERBOSE_MODE,
				CommandOption.CREATE_STDOUT, CommandOption.SET_HOST, CommandOption.SET_USERNAME, CommandOption.SET_PASSWORD);
		for (String type : List.of("postgresql", "mysql", "sqlserver", "oracle"))
		{
			final List<CommandOption> options = CommandOption.getValidOptions("fr.alnetix.datasource." + type);
			assertEquals(common, options.subList(0, common.size()), type);
			assertEquals(List.of("oracle".equals(type) ? CommandOption.SET_SERVICE : CommandOption.SET_DATABASE),
					options.subList(common.size(), options.size()), type);
		}
	}

	@Test
	void parsingKeepsOperandsAndTellsFileModifiers()
	{
		// /h is accepted as -h. The token after --set-database is taken as its operand even though
		// it looks like -q, so -q is not parsed as quiet mode here.
		final Map<CommandOption, List<String>> options = CommandOption.parseCommandOptions("fr.alnetix.datasource.postgresql",
				new String[] { "-v", "/h", "dbhost", "--set-database", "-q" });
		assertEquals(List.of("dbhost"), options.get(CommandOption.SET_HOST));
		assertEquals(List.of("-q"), options.get(CommandOption.SET_DATABASE));
		assertTrue(CommandOption.isFileModifierDefined(options.keySet()));

		final Map<CommandOption, List<String>> modes = CommandOption.parseCommandOptions("fr.alnetix.datasource.postgresql",
				new String[] { "-q", "--create" });
		// Quiet and create set no entry, so no file modifier is defined.
		assertFalse(CommandOption.isFileModifierDefined(modes.keySet()));
	}
}
