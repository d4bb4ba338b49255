/*
 * Tests config templates on a temporary directory holding two device config files plus one file
 * that is not a device config. It runs templates through ConfigTemplateScript.main, which writes
 * one output file per device, and through IConfigset.exec, which returns text per device id. The
 * cases cover static substitution, block and line loops, condition operators, flow control, list
 * variables, CSV rows matched by key, input validation, SNMP datasets and edge inputs. The
 * TemporaryFolder rule and makeDevices give each test fresh files.
 */
package com.galvivex.config.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.csvreader.CsvReader;
import com.galvivex.config.templates.ConfigTemplateFactory;
import com.galvivex.config.templates.IConfigset;
import com.galvivex.nm.modules.snmp.SnmpDataSetValue;
import com.galvivex.program.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTemplateScriptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File devices;

	/**
	 * R1 has two interfaces, only the first shut down, plus one RO and one RW SNMP community; R2
	 * has only a shut loopback. Every expected output below follows from these lines.
	 */
	static final String R1 = "hostname r1\n!\ninterface Gi0/1\n ip address 10.0.0.1 255.255.255.0\n shutdown\n!\n"
			+ "interface Gi0/2\n description uplink\n!\nsnmp-server community public RO\n"
			+ "snmp-server community private RW\n!\nend\n";
	static final String R2 = "hostname r2\n!\ninterface Loopback0\n shutdown\n!\nend\n";

	@Before
	public void makeDevices() throws Exception {
		devices = tmp.newFolder("devices");
		write(new File(devices, "10.0.0.1-config.txt"), R1);
		write(new File(devices, "10.0.0.2-config.txt"), R2);
		// notes.txt does not follow the <ip>-config.txt naming, and the static test expects
		// exactly two output files, so only the two config files are loaded as devices.
		write(new File(devices, "notes.txt"), "not a device");
	}

	private static File write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * The output directory is returned even when main writes nothing, so a test can check that it
	 * was never created; -c is passed only when CSV text is given.
	 */
	private File runMain(String script, String csv) throws Exception {
		File out = new File(tmp.getRoot(), "out");
		File s = write(tmp.newFile(), script);
		if (csv == null) {
			ConfigTemplateScript.main(new String[] { "-d", devices.getPath(), "-s", s.getPath(), "-o", out.getPath() });
		} else {
			File c = write(tmp.newFile(), csv);
			ConfigTemplateScript.main(new String[] { "-d", devices.getPath(), "-s", s.getPath(), "-c", c.getPath(), "-o",
					out.getPath() });
		}
		return out;
	}

	/**
	 * The Inputs element is left out entirely when inputs is null.
	 */
	private static String configset(String type, String inputs, String body) {
		return "<Configset identifier=\"t\"><Title>T</Title><Type>" + type + "</Type>"
				+ (inputs == null ? "" : "<Inputs>" + inputs + "</Inputs>") + body + "</Configset>";
	}

	private static String out(String value) {
		return "<Output><AddOutput><Value>" + value + "</Value></AddOutput></Output>";
	}

	/**
	 * Match holds the statements run when the operation holds on the input, and NonMatch holds
	 * those run when it does not.
	 */
	private static String cond(String id, String input, String op, String match, String nonMatch) {
		return "<Condition identifier=\"" + id + "\"><Input>" + input + "</Input><Operation>" + op + "</Operation><Match>"
				+ match + "</Match><NonMatch>" + nonMatch + "</NonMatch></Condition>";
	}

	/** Runs a Dynamic template's statements on the two devices; output per IP. */
	private Map<Integer, String> exec(String inputs, String statements) throws Exception {
		// The map is keyed by repository device id; in these tests id 0 holds r1's output and id 1
		// holds r2's.
		IConfigset cs = ConfigTemplateFactory.createConfigset(
				new ByteArrayInputStream(configset("Dynamic", inputs, "<Statements>" + statements + "</Statements>").getBytes()));
		FileDeviceRepo repo = FileDeviceRepo.loadFromDirectory(devices.getPath());
		return cs.exec(repo.getAllDeviceIds(), repo, null);
	}

	private String execFirst(String statements) throws Exception {
		return exec(null, statements).get(0);
	}

	@Test
	public void staticTemplateWritesOneFilePerDevice() throws Exception {
		// The CSV has a row only for r1's address, so r2 falls back to the input's default. The
		// escaped &lt;_ntp&gt; becomes the <_ntp> placeholder in the content.
		String inputs = "<Input identifier=\"_ntp\"><Title>NTP</Title><Type>STRING</Type><Default>192.0.2.1</Default></Input>";
		File out = runMain(configset("Static", inputs, "<Content>ntp server &lt;_ntp&gt;</Content>"),
				"ip,_ntp\n10.0.0.1,198.51.100.7\n");
		assertEquals("ntp server 198.51.100.7\n", read(new File(out, "10.0.0.1")));
		assertEquals("ntp server 192.0.2.1\n", read(new File(out, "10.0.0.2")));
		assertEquals(2, out.list().length);
	}

	@Test
	public void dynamicTemplateLoopsOverBlocksAndLines() throws Exception {
		String inputs = "<Input identifier=\"_desc\"><Title>D</Title><Type>STRING</Type></Input>";
		// For r1 the block loop sees Gi0/1, which contains shutdown, and Gi0/2, which does not, so
		// only Gi0/1 is output; r2's Loopback0 is output too. The line loop then matches both
		// communities, but only private has RW as group 2.
		String st = "<Loop identifier=\"L1\"><VectorInput><Block><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Start>^interface (\\S+)</Start></Params></Block></VectorInput><Statements>"
				+ cond("C1", "<LoopContext><LoopIdentifer>L1</LoopIdentifer></LoopContext>", "<Contains>shutdown</Contains>",
						out("interface &lt;L1.1&gt;\n no shutdown\n description &lt;_desc&gt;") + "<Continue/>", "<Continue/>")
				+ "</Statements></Loop>"
				+ "<Loop identifier=\"L2\"><VectorInput><Line><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Match>snmp-server community (\\S+) (RO|RW)</Match></Params></Line></VectorInput><Statements>"
				+ cond("C2", "<Variable>L2.2</Variable>", "<Equals>RW</Equals>",
						out("no snmp-server community &lt;L2.1&gt; RW") + "<Continue/>", "<Continue/>")
				+ "</Statements></Loop>";
		// The CSV is keyed by the host column and matched on hostname, so r1 gets edge and r2 gets
		// core.
		File out = runMain(configset("Dynamic", inputs, "<Statements>" + st + "</Statements>"),
				"host,_desc\nr1,edge\nr2,core\n");
		assertEquals("interface Gi0/1\n no shutdown\n description edge\nno snmp-server community private RW\n",
				read(new File(out, "10.0.0.1")));
		assertEquals("interface Loopback0\n no shutdown\n description core\n", read(new File(out, "10.0.0.2")));
	}

	@Test
	public void blockCapturesEveryGroupAndBlockEnds() throws Exception {
		// For Gi0/2, L1.1 is "Gi0" and L1.2 is "2" from the start line, while C1.1 is "uplink",
		// group 1 of the condition's Matches pattern.
		String st = "<Loop identifier=\"L1\"><VectorInput><Block><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Start>^interface (\\S+)/(\\d+)</Start></Params></Block></VectorInput><Statements>"
				+ cond("C1", "<LoopContext><LoopIdentifer>L1</LoopIdentifer></LoopContext>", "<Matches>description (.*)</Matches>",
						out("&lt;L1.1&gt;|&lt;L1.2&gt;|&lt;C1.1&gt;") + "<Continue/>", "<Continue/>")
				+ "</Statements></Loop>";
		// Gi0/1 is its own block, so its condition does not see the description of Gi0/2
		assertEquals("Gi0|2|uplink\n", execFirst(st));
	}

	@Test
	public void conditionOperators() throws Exception {
		// Each operator runs on r1's whole config: Contains is case-sensitive unless ignoreCase is
		// set, DoesnotContain fails because r1 has shutdown, and Equals and NotEquals compare the
		// whole text with "r1".
		String[][] cases = {
				{ "<Matches>^hostname r\\d</Matches>", "y" }, { "<DoesnotMatch>^hostname x</DoesnotMatch>", "y" },
				{ "<Matches>^hostname x</Matches>", "n" }, { "<Contains ignoreCase=\"true\">HOSTNAME</Contains>", "y" },
				{ "<Contains>HOSTNAME</Contains>", "n" }, { "<DoesnotContain>shutdown</DoesnotContain>", "n" },
				{ "<isEmpty/>", "n" }, { "<Equals>r1</Equals>", "n" }, { "<NotEquals>r1</NotEquals>", "y" } };
		for (String[] c : cases) {
			// Both branches end in Exit, so exactly one line is output per case.
			String st = cond("C", "<DeviceProperty>config</DeviceProperty>", c[0], out("y") + "<Exit/>", out("n") + "<Exit/>");
			assertEquals(c[0], c[1] + "\n", execFirst(st));
		}
		// The line loop appends each hostname to names. C1's empty Goto on a non-empty hostname
		// outputs nothing and moves on to C2, which finds "r1" in names.
		String st = "<Loop identifier=\"L\"><VectorInput><Line><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Match>^hostname (\\S+)</Match></Params></Line></VectorInput><Actions><Assignment>"
				+ "<Variable append=\"true\">names</Variable><Value>&lt;L.1&gt;</Value></Assignment></Actions></Loop>"
				+ cond("C1", "<DeviceProperty>hostname</DeviceProperty>", "<isEmpty/>", out("empty") + "<Goto/>", "<Goto/>")
				+ cond("C2", "<DeviceProperty>hostname</DeviceProperty>", "<IsMemberOf><VariableName>names</VariableName></IsMemberOf>",
						out("member") + "<Exit/>", out("not") + "<Exit/>");
		assertEquals("member\n", execFirst(st));
		try {
			// IsMemberOf with no VariableName is rejected with the "Vector Variable Name not
			// provided" message.
			execFirst(cond("C", "<DeviceProperty>config</DeviceProperty>", "<IsMemberOf/>", "<Exit/>", "<Exit/>"));
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Vector Variable Name not provided"));
		}
	}

	@Test
	public void gotoContinueBreakAndExit() throws Exception {
		String lines = "<Loop identifier=\"L\"><VectorInput><Line><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Match>^interface (\\S+)</Match></Params></Line></VectorInput><Statements>";
		// Continue skips the rest of an iteration, Break leaves the loop
		String st = lines + cond("C1", "<Variable>L.1</Variable>", "<Equals>Gi0/1</Equals>", "<Continue/>", "<Goto/>")
				+ cond("C2", "<Variable>L.1</Variable>", "<Equals>Gi0/2</Equals>", out("at &lt;L.1&gt;") + "<Break/>", "<Goto/>")
				+ cond("C3", "<Variable>L.1</Variable>", "<isEmpty/>", "<Goto/>", out("never") + "<Goto/>")
				+ "</Statements></Loop>" + cond("C4", "<DeviceProperty>ip</DeviceProperty>", "<Contains>10.</Contains>",
						out("after") + "<Goto>C6</Goto>", "<Goto/>")
				+ cond("C5", "<DeviceProperty>ip</DeviceProperty>", "<Contains>10.</Contains>", out("skipped") + "<Goto/>", "<Goto/>")
				+ cond("C6", "<DeviceProperty>ip</DeviceProperty>", "<Contains>10.</Contains>", out("end") + "<Exit/>", "<Goto/>")
				+ cond("C7", "<DeviceProperty>ip</DeviceProperty>", "<Contains>10.</Contains>", out("exited") + "<Goto/>", "<Goto/>");
		// Gi0/1 hits Continue and skips C2 and C3; Gi0/2 prints "at Gi0/2" and Breaks, so C3's
		// "never" is not reached. After the loop, C4 prints "after" and jumps to C6, skipping C5,
		// and C6 prints "end" and Exits before C7.
		assertEquals("at Gi0/2\nafter\nend\n", execFirst(st));
	}

	@Test
	public void listAssignmentsStayWithTheirDevice() throws Exception {
		// The second loop iterates ifs while removing Gi0/1 from it, yet Gi0/1 is still printed.
		// r2's output holds only its own interface, so each device's list is separate.
		String st = "<Loop identifier=\"L\"><VectorInput><Block><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Start>^interface (\\S+)</Start></Params></Block></VectorInput><Actions><Assignment>"
				+ "<Variable append=\"true\">ifs</Variable><Value>&lt;L.1&gt;</Value></Assignment></Actions></Loop>"
				+ "<Loop identifier=\"V\"><VectorInput><Variable><VariableName>ifs</VariableName></Variable></VectorInput>"
				+ "<Actions><Assignment><Variable>cur</Variable></Assignment>"
				+ "<Assignment><Variable operation=\"Remove\">ifs</Variable><Value>Gi0/1</Value></Assignment></Actions><Statements>"
				+ cond("C", "<Variable>cur</Variable>", "<NotEquals></NotEquals>", out("if &lt;cur&gt;") + "<Continue/>", "<Continue/>")
				+ "</Statements></Loop>";
		Map<Integer, String> res = exec(null, st);
		assertEquals("if Gi0/1\nif Gi0/2\n", res.get(0));
		assertEquals("if Loopback0\n", res.get(1));
	}

	@Test
	public void csvRowsFindTheirDeviceByKey() throws Exception {
		FileDeviceRepo repo = FileDeviceRepo.loadFromDirectory(devices.getPath());
		IConfigset cs = ConfigTemplateFactory.createConfigset(new ByteArrayInputStream(configset("Static",
				"<Input identifier=\"_v\"><Title>V</Title><Type>STRING</Type><Default>dflt</Default></Input>",
				"<Content>&lt;_v&gt;</Content>").getBytes()));
		MultiDeviceVariableValues v = MultiDeviceVariableValues.loadFromCsv(
				new CsvReader(new StringReader("hostname,_v\nr2,two\nunknown,x\n")), cs.getUserInputs(), repo);
		assertEquals("dflt", v.getVariableValuesForDevice(0).getValue("_v"));
		assertEquals("two", v.getVariableValuesForDevice(1).getValue("_v"));
		v = MultiDeviceVariableValues.loadFromCsv(new CsvReader(new StringReader("ip,_v\n10.0.0.1,one\n")),
				cs.getUserInputs(), repo);
		assertEquals("one", v.getVariableValuesForDevice(0).getValue("_v"));
	}

	@Test
	public void requiredInputWithNoValue() throws Exception {
		FileDeviceRepo repo = FileDeviceRepo.loadFromDirectory(devices.getPath());
		IConfigset cs = ConfigTemplateFactory.createConfigset(new ByteArrayInputStream(configset("Static",
				"<Input identifier=\"_v\"><Title>V</Title><Type>INT</Type></Input>", "<Content>&lt;_v&gt;</Content>").getBytes()));
		MultiDeviceVariableValues v = MultiDeviceVariableValues.loadFromCsv(
				new CsvReader(new StringReader("ip,_v\n10.0.0.1,5\n")), cs.getUserInputs(), repo);
		// The INT input has no default and only r1 has a CSV row, so r2's missing value is the
		// single error.
		List<String> errors = cs.validateInputs(v, null);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("Value is required"));
		// without a CSV the program refuses a template that has inputs
		File out = runMain(configset("Static", "<Input identifier=\"_v\"><Title>V</Title><Type>STRING</Type></Input>",
				"<Content>x</Content>"), null);
		assertFalse(out.exists());
	}

	/**
	 * Each row's columns line up with the request's objects by position. A value is keyed by its
	 * object OID and then by that OID followed by the row's InstanceId.
	 */
	static final String SNMP = "<Result><SNMPRequest><RequestType>Table</RequestType><ObjectList>"
			+ "<Object><Id>1.3.6.1.2.1.2.2.1.2</Id><Title>ifDescr</Title></Object>"
			+ "<Object><Id>1.3.6.1.2.1.2.2.1.8</Id></Object></ObjectList></SNMPRequest><SnmpResponse>"
			+ "<Row><InstanceId>.1</InstanceId><Columns><Column>Gi0/1</Column><Column>up</Column></Columns></Row>"
			+ "<Row><InstanceId>.2</InstanceId><Columns><Column>Gi0/2</Column><Column>down</Column></Columns></Row>"
			+ "</SnmpResponse></Result>";

	@Test
	public void snmpDatasets() throws Exception {
		SnmpDataSetValue v = new SnmpDataSetValue(SNMP);
		v.parse();
		assertEquals("TABLE", v.getRequestType().name());
		assertEquals("ifDescr", v.getOidToName().get("1.3.6.1.2.1.2.2.1.2"));
		assertEquals("Gi0/2", v.getData().get("1.3.6.1.2.1.2.2.1.2").get("1.3.6.1.2.1.2.2.1.2.2"));
		assertEquals("down", v.getData().get("1.3.6.1.2.1.2.2.1.8").get("1.3.6.1.2.1.2.2.1.8.2"));

		String esc = SNMP.replace("<", "&lt;").replace(">", "&gt;");
		// The SNMP XML is escaped so that it is stored as the text value of the snmp variable.
		// Loop A matches only r1's hostname line, so it runs once, and the single-element list one
		// makes N run once per row.
		String st = "<Loop identifier=\"A\"><VectorInput><Line><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Match>^hostname r1</Match></Params></Line></VectorInput><Actions><Assignment><Variable>snmp</Variable>"
				+ "<Value>" + esc + "</Value></Assignment><Assignment><Variable>one</Variable><Value>x</Value></Assignment></Actions></Loop>"
				+ "<Loop identifier=\"S\"><VectorInput><SNMPTable><Input><Variable>snmp</Variable></Input>"
				+ "<Rows><ColumnOID>1.3.6.1.2.1.2.2.1.8</ColumnOID></Rows></SNMPTable></VectorInput><Statements>"
				// the condition sits in an inner loop and reads the outer SNMP loop by its identifier
				+ "<Loop identifier=\"N\"><VectorInput><Variable><VariableName>one</VariableName></Variable></VectorInput><Statements>"
				+ cond("C", "<SNMPValue><LoopContext><LoopIdentifer>S</LoopIdentifer></LoopContext></SNMPValue>",
						"<Equals>down</Equals>", out("index") + "<Continue/>", out("other") + "<Continue/>")
				+ "</Statements></Loop></Statements></Loop>";
		// one pass a row, over the selected column
		assertEquals("other\nindex\n", execFirst(st));
		try {
			// more columns in a row than the request lists objects
			new SnmpDataSetValue(SNMP.replace("<Object><Id>1.3.6.1.2.1.2.2.1.8</Id></Object>", "")).parse();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	private static IConfigset load(String xml) throws Exception {
		return ConfigTemplateFactory.createConfigset(new ByteArrayInputStream(xml.getBytes()));
	}

	/**
	 * The timeout fails the test if any case below, such as the self-referencing value, runs past
	 * 20 seconds.
	 */
	@Test(timeout = 20000)
	public void templatesOnEdgeInput() throws Exception {
		FileDeviceRepo repo = FileDeviceRepo.loadFromDirectory(devices.getPath());
		// a Static template with inputs, run with no values, gives its content
		IConfigset st = load(configset("Static", "<Input identifier=\"_v\"><Title>V</Title><Type>STRING</Type></Input>",
				"<Content>x</Content>"));
		// execStatic with null values and an input that has no default still returns the content
		// unchanged.
		assertEquals("x\n", st.execStatic(repo.getAllDeviceIds(), repo, null).get(0));
		// allowed values must fit the input's type
		String lov = "<Input identifier=\"_n\"><Title>N</Title><Type>INT</Type><LOVList><LOV><Value>%s</Value></LOV></LOVList></Input>";
		load(configset("Static", String.format(lov, "10"), "<Content>x</Content>"));
		try {
			// An allowed value that cannot be read as an INT makes loading the template fail.
			load(configset("Static", String.format(lov, "ten"), "<Content>x</Content>"));
			fail();
		} catch (Exception expected) {
		}
		// a unique variable loop stays unique when its template is written out and read back
		String st2 = "<Loop identifier=\"L\"><VectorInput><Block><Input><DeviceProperty>config</DeviceProperty></Input>"
				+ "<Params><Start>^interface (\\S+)</Start></Params></Block></VectorInput><Actions><Assignment>"
				+ "<Variable append=\"true\">ifs</Variable><Value>x</Value></Assignment></Actions></Loop>"
				+ "<Loop identifier=\"V\"><VectorInput><Variable><VariableName unique=\"true\">ifs</VariableName></Variable></VectorInput>"
				+ "<Actions><Assignment><Variable>cur</Variable></Assignment></Actions><Statements>"
				+ cond("C", "<Variable>cur</Variable>", "<NotEquals></NotEquals>", out("&lt;cur&gt;") + "<Continue/>", "<Continue/>")
				+ "</Statements></Loop>";
		// r1 has two interface blocks, so ifs holds "x" twice; the unique loop passes over it
		// once, giving a single "x".
		IConfigset dyn = load(configset("Dynamic", null, "<Statements>" + st2 + "</Statements>"));
		assertEquals("x\n", dyn.exec(repo.getAllDeviceIds(), repo, null).get(0));
		// Writing the template out with toXML and loading it again must keep the unique attribute,
		// so the output stays the same.
		assertEquals("x\n", load(dyn.toXML()).exec(repo.getAllDeviceIds(), repo, null).get(0));
		// a value that refers to its own variable
		Map<String, Collection<String>> vars = new HashMap<String, Collection<String>>();
		vars.put("a", Arrays.asList("x<a>"));
		// Only the prefix is checked, so this holds however the inner <a> left in the value is
		// treated.
		assertTrue(Context.substituteVariables("<a>", vars).startsWith("x"));
	}
}
