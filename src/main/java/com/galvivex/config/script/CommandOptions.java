/*
 * Defines the tool's command-line switches, each with a short name, long name, argument flag and
 * help text. createOption turns one into an Apache Commons CLI Option, and the short name is the
 * key the rest of the code uses to look up parsed values.
 */
package com.galvivex.config.script;

import org.apache.commons.cli.Option;

public enum CommandOptions {
	InputDir("d", "devices", true, "Directory in which device configurations are stored"),
	Script("s", "script", true, "File containing the config template XML script"),
	CSV("c", "csv", true, "CSV file cotaining the inputs for the script"),
	OutDir("o", "outDirName", true, "Output Directory where output configs are stored"),
	Help("h", "help", false, "Prints Command Line Parameters");

	private String shortOption = null;
	private String longOption = null;
	private boolean hasArg = false;
	private String description = "";

	CommandOptions(String shortCmd, String longCmd, boolean arg,
			String descr) {
		shortOption = shortCmd;
		longOption = longCmd;
		hasArg = arg;
		description = descr;
	}

    public String getShortOption() {
        return shortOption;
    }

    public String getLongOption() {
        return longOption;
    }

    @Override
    public String toString() {
		// Returns the short name, so printing a constant shows "d" rather than "InputDir".
		return shortOption;
	}

	public Option createOption() {
		return new Option(shortOption, longOption, hasArg, description);
	}

	public static final CommandOptions getCommandByParam(String param) {
		CommandOptions[] commands = CommandOptions.values();
		for (CommandOptions command : commands) {
			// Only the long name is compared, ignoring case, so "DEVICES" finds InputDir while "d"
			// finds nothing and yields null.
			if (command.longOption.equalsIgnoreCase(param)) {
				return command;
			}
		}
		return null;
	}

}
