/*
 * Entry point of the command-line tool: sets up basic log4j output and parses arguments against
 * options built from every CommandOptions constant. It prints usage for -h and otherwise runs
 * CommandProcessor, printing only the message of any exception.
 */
package com.galvivex.config.script;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.BasicConfigurator;

public class ConfigTemplateScript {

	private static String cmdLine = "Usage: " + "-h "
			+ "-d <Device Config Directory> " + "-s <Script File Name>\n"
			+ "[-c <CSV File Containing Input Values>] " + "-o <Output Directory>";

	private static Options options = createOptions();

	private static GnuParser parser = new GnuParser();

	public static void main(String[] args) {
		try {
            BasicConfigurator.configure();
			CommandLine commandLine = parser.parse(options, args);
			// Help is handled here before CommandProcessor is created, so none of its
			// required-option checks run.
			if (commandLine.hasOption(CommandOptions.Help.getShortOption())) {
				printUsage();
				return;
			}
			CommandProcessor processor = new CommandProcessor(commandLine);
			processor.process();

		}

		catch (Exception ex) {
			// Only the message is printed, without the usage text or a stack trace.
			error(ex.getMessage());
		}
	}

	/**
	 * Create options for parsing command line arguments.
	 * 
	 * @return Options
	 */
	private static Options createOptions() {
		Options opts = new Options();
		for (CommandOptions cmd : CommandOptions.values()) {
			opts.addOption(cmd.createOption());
		}

		return opts;
	}

	public static final void printError(String errorMessage) {
		System.out.println(errorMessage);
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp(100, cmdLine, null, options, null);
	}

	public static final void error(String errorMessage) {
		System.out.println(errorMessage);
	}

	public static final void printUsage() {
		HelpFormatter hf = new HelpFormatter();
        // Clearing the prefix prints the custom usage string without HelpFormatter's default
        // leading "usage: " label.
        hf.defaultSyntaxPrefix = "";
		hf.printHelp(80, cmdLine, null, options, null);
	}

}
