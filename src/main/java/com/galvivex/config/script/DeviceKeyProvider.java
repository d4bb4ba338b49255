/*
 * Works out which device a CSV row describes. It scans the header names once to see which columns
 * hold an id, IP, host name or customer. For each row it then either parses the id column directly
 * or asks the repository for the single device matching the other columns.
 */
package com.galvivex.config.script;

import com.csvreader.CsvReader;
import com.galvivex.nccm.api.utils.IDeviceRepo;

import java.util.HashMap;
import java.util.Map;

public class DeviceKeyProvider {
	private enum KeyType {
		ip, hostname, customer, id;
		public static KeyType getFromColumnName(String h)
		{
			// The tests run in order and the first match wins, so "CustomerId" becomes id and a
			// header such as "HostIP" becomes ip.
			h = h.toLowerCase();
			if (h.contains("ip"))
				return ip;
			else if (h.contains("host"))
				return hostname;
			else if (h.contains("id"))
				return id;
			else if (h.contains("cust"))
				return customer;
			return null;
		}
	}
	private Map<KeyType, String> columnNames = new HashMap<KeyType, String>();
	private IDeviceRepo repo = null;
	public static DeviceKeyProvider getFromHeaders(String[] headers, IDeviceRepo repo) throws Exception {
		DeviceKeyProvider p = new DeviceKeyProvider();
		for (String h : headers) {
			// Headers starting with an underscore never identify a device; if two headers map to
			// the same type, the later one replaces the earlier.
			if (h.startsWith("_")) continue;
			KeyType htype = KeyType.getFromColumnName(h);
			if (htype == null) {
				continue;
			}
			p.columnNames.put(htype, h);
		}
		p.repo = repo;
		return p;
	}
	public Integer getDeviceId(CsvReader reader) throws Exception {
		// An id column takes priority; its value is parsed as an integer and returned without
		// checking the repository.
		if (columnNames.containsKey(KeyType.id)) {
			String str = reader.get(columnNames.get(KeyType.id));
			return Integer.parseInt(str);
		}
		Map<String, String> values = new HashMap<String, String>();
		if (columnNames.containsKey(KeyType.customer)) {
			String cust = reader.get(columnNames.get(KeyType.customer));
			values.put("CUSTOMERNAME", cust);
		}
		if (columnNames.containsKey(KeyType.ip)) {
			String ip = reader.get(columnNames.get(KeyType.ip));
			values.put("IP", ip);
		}
		if (columnNames.containsKey(KeyType.hostname)) {
			String host = reader.get(columnNames.get(KeyType.hostname));
			values.put("HOSTNAME", host);
		}
		Integer[] nodes = repo.getMatchingNodeIds(values);
		if (nodes == null || nodes.length == 0)
			return null;
		if (nodes.length > 1) {
			throw new Exception("Multiple (" + nodes.length + ") matching nodes found.");
		}
		return nodes[0];
	}
}
