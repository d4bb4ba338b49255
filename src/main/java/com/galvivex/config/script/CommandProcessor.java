/*
 * Copies the parsed option values into fields, checks that the required ones are present, then
 * hands them to ConfigTemplateExecutor.
 */
package com.galvivex.config.script;

import org.apache.commons.cli.CommandLine;

public class CommandProcessor {
	private CommandLine commandLine = null;
	private String inDirName;
	private String outDirName;
	private String scriptFileName;
	private String csvFileName;

	public CommandProcessor(CommandLine commandLine) {
		this.commandLine = commandLine;
	}

	public void process() throws Exception {
		// The order matters: executeRequest reads fields that only checkSemantics fills, so
		// skipping the check would pass nulls to the executor.
		checkSemantics();
		executeRequest();
	}

	private void executeRequest() throws Exception {
		ConfigTemplateExecutor executor = new ConfigTemplateExecutor(inDirName, outDirName, scriptFileName, csvFileName);
		executor.execute();
	}

	private void checkSemantics() throws Exception {
        if (this.commandLine.hasOption(CommandOptions.InputDir.getShortOption())) {
            this.inDirName = this.commandLine.getOptionValue(CommandOptions.InputDir.getShortOption());
        }
        if (this.commandLine.hasOption(CommandOptions.OutDir.getShortOption())) {
            this.outDirName = this.commandLine.getOptionValue(CommandOptions.OutDir.getShortOption());
        }
        if (this.commandLine.hasOption(CommandOptions.Script.getShortOption())) {
            this.scriptFileName = this.commandLine.getOptionValue(CommandOptions.Script.getShortOption());
        }
        if (this.commandLine.hasOption(CommandOptions.CSV.getShortOption())) {
            this.csvFileName = this.commandLine.getOptionValue(CommandOptions.CSV.getShortOption());
        }
        // Help is tested after the values are read but before the required checks, so "-h" alone
        // passes without -d, -o or -s.
        if (this.commandLine.hasOption(CommandOptions.Help.getShortOption())) {
            return;
        }
        if (this.inDirName == null) {
            throw new Exception("Input directory name not given");
        }
        if (this.outDirName == null) {
            throw new Exception("Output directory name not given");
        }
        // The CSV file stays optional here because whether it is needed depends on the script's
        // user inputs, which the executor checks.
        if (this.scriptFileName == null) {
            throw new Exception("Script File name not given");
        }

	}
}
