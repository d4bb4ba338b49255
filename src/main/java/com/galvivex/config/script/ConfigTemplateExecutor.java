/*
 * Runs one template script across every device in a repository. It loads device configs from the
 * input path, parses the script, and optionally reads per-device inputs from CSV. It then executes
 * the script for all device ids and writes each changed config to the output directory, in a file
 * named after that device's IP.
 */
package com.galvivex.config.script;

import com.csvreader.CsvReader;
import com.galvivex.config.templates.ConfigTemplateFactory;
import com.galvivex.config.templates.IConfigset;
import com.galvivex.program.variables.VariableDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Map;

public class ConfigTemplateExecutor {
	private String inDirName = null;
	private String outDirName = null;
	private String scriptFileName = null;
	private String csvFileName = null;

	public ConfigTemplateExecutor(String inDirName, String outDirName, String scriptFileName, String csvFileName) {
		this.inDirName = inDirName;
		this.outDirName = outDirName;
		this.scriptFileName = scriptFileName;
		this.csvFileName = csvFileName;
	}

	public void execute() throws Exception {
		FileDeviceRepo repo = FileDeviceRepo.loadFromDirectory(inDirName);
		IConfigset configSet = ConfigTemplateFactory.createConfigset(new FileInputStream(new File(scriptFileName)));
		CsvReader csvReader = null;
        if (csvFileName != null) {
            csvReader = new CsvReader(new FileReader(new File(csvFileName)));
        }
        Map<String, VariableDefinition> varDefs = configSet.getUserInputs();
        // A CSV is required only when the script declares user inputs; when none are declared, a
        // missing CSV is accepted and null values are passed to exec.
        if (csvReader == null && varDefs != null && !varDefs.isEmpty())
        {
            throw new Exception("No input values given for user inputs");
        }
		Collection<Integer> nodeIds = repo.getAllDeviceIds();
		MultiDeviceVariableValues dev = null;
		if (csvReader != null) {
			dev = MultiDeviceVariableValues.loadFromCsv(csvReader, varDefs, repo);
			csvReader.close();
		}
		// Only the single-value map goes to exec, so when a device has several CSV rows, the last
		// row read is the one used.
		Map<Integer, String> changes = configSet.exec(nodeIds, repo, (dev == null) ? null : dev.getVariableValues());
		if (changes == null || changes.isEmpty()) {
			System.out.println("No changes found");
			return;
		}
		File out = new File(outDirName);
		out.mkdirs();
		for (Integer id : changes.keySet()) {
			String ip = (String) repo.getDevice(id).getDeviceProperty(id, "IPADDRESS");
			FileWriter fw = null;
			try {
				File f = new File(out, ip);
				// FileWriter truncates any existing file of that name, so a rerun replaces earlier
				// output for the same IP.
				fw = new FileWriter(f);
				fw.append(changes.get(id));
			} finally {
				if (fw != null) {
					fw.close();
				}
			}
		}
	}
}
