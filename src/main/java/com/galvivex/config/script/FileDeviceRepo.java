/*
 * Holds device configurations read from files. Each file whose name contains an IP address and
 * "config" gets a sequential integer id, and its IP and full text are stored in two maps under
 * that id. Properties are derived from these maps on request, with the host name pulled from the
 * config text by trying several hostname patterns in turn. getMatchingNodeIds filters devices by
 * comparing those properties to given values.
 */
package com.galvivex.config.script;

import com.galvivex.nccm.api.utils.DevicePropertyProviderIf;
import com.galvivex.nccm.api.utils.IDeviceRepo;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FileDeviceRepo implements IDeviceRepo {

	private static Pattern iosHostName_ConfigPattern = Pattern
			.compile("^hostname[ \t](.*)$", Pattern.MULTILINE);
	private static Pattern nxosHostName_ConfigPattern = Pattern
			.compile("^switchname[ \t](.*)$", Pattern.MULTILINE);
	private static Pattern catosHostName_ConfigPattern1 = Pattern
			.compile("^set system name (.*)", Pattern.MULTILINE);
	private static Pattern catosHostName_ConfigPattern2 = Pattern
			.compile("^set prompt (.*)", Pattern.MULTILINE);
	private static Pattern WLCHostName_ConfigPattern = Pattern
			.compile("System Name\\.+[ \t]+(.*)", Pattern.MULTILINE);
	private static Pattern WLCHostName_ConfigPattern1 = Pattern
			.compile("^[ \t]*sysname[ \t]+(.*)", Pattern.MULTILINE);

	private static Logger logger = Logger.getLogger(FileDeviceRepo.class);
	/**
	 * Ids start at 0 and follow the order in which File.listFiles returns entries, which is not
	 * guaranteed to be sorted.
	 */
	private int curId = 0;
	/**
	 * Both maps share the same keys, and getAllDeviceIds exposes those keys as the device id set.
	 */
	private Map<Integer, String> ipMap = new HashMap<Integer, String>();
	private Map<Integer, String> configs = new HashMap<Integer, String>();

	public static FileDeviceRepo loadFromDirectory(String fileName) throws Exception {
		FileDeviceRepo repo = new FileDeviceRepo();
		File f = new File(fileName);
		if (!f.exists()) {
			throw new Exception("File " + fileName + " does not exist");
		} else if (f.isDirectory()) {
			repo.loadFromDirectory(f);
		} else {
			repo.loadFromFile(f);
		}
		return repo;
	}

	private void loadFromDirectory(File f) throws IOException {
		File[] files = f.listFiles();
		if (files == null || files.length == 0)
			return;
		for (File file : files) {
			// Names starting with a dot are skipped, including whole directories with such names.
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				loadFromDirectory(file);
			} else {
				loadFromFile(file);
			}
		}
	}
	
	// Only files whose name carries an IPv4 or IPv6 address followed by "config" are loaded
	private synchronized void loadFromFile(File file) throws IOException {
		String fileName = file.getName().toLowerCase();
		Matcher m = Pattern.compile(".*?([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+).*config.*").matcher(fileName);
		if (m.matches()) {
			String ip = m.group(1);
			System.out.println(ip);
			String config = readFileContents(file);
			ipMap.put(curId, ip);
			configs.put(curId, config);
			curId++;
			return;
		} else {
			// Reached only when no IPv4 form is found; for example, "fe80::1-config" yields
			// "fe80::1". Files matching neither pattern are ignored without a message.
			m = Pattern.compile(".*?((?:[0-9a-fA-F]*:)+[0-9a-fA-F]+).*config.*").matcher(fileName);
			if (m.matches()) {
				String ip = m.group(1);
				System.out.println(ip);
				String config = readFileContents(file);
				ipMap.put(curId, ip);
				configs.put(curId, config);
				curId++;
				return;
			}
		}
	}

	public static String readFileContents(File file) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(file));
			char cbuf[] = new char[1024];
			int n = 0;
			// read returns -1 at end of stream, which ends the loop; each chunk is appended using
			// its real length n.
			while (n >= 0) {
				try {
					n = r.read(cbuf, 0, cbuf.length);
					if (n > 0) {
						sb.append(cbuf, 0, n);
					}
				} catch (EOFException ex) {
					logger.warn("Exception while reading entry from the File: "
							+ file.getName());
					break;
				}
			}
		} finally {
			if (r != null) {
				r.close();
			}
		}
		return sb.toString();
	}
	
	@Override
	public DevicePropertyProviderIf getDevice(Integer nodeId) {
		// A fresh provider is returned on every call and nodeId is unused; the id passed to
		// getDeviceProperty selects the device.
		return new DevicePropertyProviderIf() {
			
			@Override
			public Object getDeviceProperty(Object id, String propertyName) {
				String config = configs.get(id);
				String ip = ipMap.get(id);
				// Names are matched by substring after lowercasing, checked as ip, then config,
				// then host. So "IPADDRESS" returns the IP, "HOSTNAME" returns the parsed name,
				// and any other name such as "CUSTOMERNAME" returns null.
				String p = propertyName.toLowerCase();
				if (p.contains("ip")) {
					return ip;
				}
				if (p.contains("config")) {
					return config;
				}
				if (p.contains("host")) {
					if (config == null) return null;
					Matcher m = iosHostName_ConfigPattern.matcher(config);
					if (m.find()) {
						return m.group(1);
					}
					m = nxosHostName_ConfigPattern.matcher(config);
					if (m.find()) {
						return m.group(1);
					}
					m = catosHostName_ConfigPattern1.matcher(config);
					if (m.find()) {
						return m.group(1);
					}
					m = catosHostName_ConfigPattern2.matcher(config);
					if (m.find()) {
						return m.group(1);
					}
					m = WLCHostName_ConfigPattern.matcher(config);
					if (m.find()) {
						return m.group(1);
					}
					m = WLCHostName_ConfigPattern1.matcher(config);
					if (m.find()) {
						return m.group(1);
					}
					// When no pattern finds a name, the fixed text "router" is returned instead of
					// null.
					return "router";
				}
				return null;
			}
		};
	}

	@Override
	public Collection<Integer> getAllDeviceIds() {
		return ipMap.keySet();
	}

	@Override
	public Integer[] getMatchingNodeIds(Map<String, String> values) {
		Set<Integer> nodeIds = new HashSet<Integer>();
		// A device matches only if every non-null value equals its property text exactly, with
		// case counted. Null values are ignored, so an empty map matches every device.
		for (Integer id : ipMap.keySet()) {
			boolean match = true;
			for (String prop : values.keySet()) {
				String v = values.get(prop);
				if (v == null) continue;
				DevicePropertyProviderIf device = getDevice(id);
				if (device == null) {
					match = false;
					break;
				} else {
					Object o = device.getDeviceProperty(id, prop);
					if (o == null) {
						match = false;
						break;
					}
					if (!o.toString().equals(v)) {
						match = false;
						break;
					}
				}
			}
			if (match) {
				nodeIds.add(id);
			}
		}
		if (nodeIds.isEmpty()) return null;
		return nodeIds.toArray(new Integer[nodeIds.size()]);
	}
}
