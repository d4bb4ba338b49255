/*
 * Tests the XML API client and the middle-tier session against NccmStubServer. The server is
 * started once per JVM on free ports, and BackendIf logs in before any test runs and closes its
 * connection after all of them. The tests cover audits, the violation, HTML and fix results,
 * device, service and policy descriptor calls, a middle-tier report, file upload and download,
 * error answers and CompressionUtils.
 */
package com.galvivex.api.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvivex.api.audit.AuditApiHandler;
import com.galvivex.api.audit.PolicyDescriptor;
import com.galvivex.api.audit.PolicyResults;
import com.galvivex.api.audit.PolicyViolations;
import com.galvivex.api.audit.RuleResults;
import com.galvivex.api.audit.ViolationApiHandler;
import com.galvivex.api.files.GetFileThread;
import com.galvivex.api.files.UploadProgressListener;
import com.galvivex.mt.MiddleTierSession;
import com.galvivex.nccm.api.BackendIf;
import com.galvivex.nccm.api.PariAPIException;
import com.galvivex.nccm.api.utils.CompressionUtils;
import com.galvivex.stubs.NccmStubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NccmClientTest {

	/**
	 * CONFIG carries an HTTP server line and a telnet vty line that the audits flag; CLEAN is
	 * asserted to produce no violations at all.
	 */
	static final String CONFIG = "hostname r1\nenable password cisco\nip http server\nline vty 0 4\n transport input telnet\nend\n";
	static final String CLEAN = "hostname r2\nservice password-encryption\nenable secret 5 x\nend\n";

	static NccmStubServer server;
	static String backendPort, mtPort;

	/**
	 * Binding port 0 lets the OS pick an unused port; the socket is closed before the number is
	 * handed on.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in on free ports of this machine; the portal tests use it too. */
	public static synchronized NccmStubServer startStub() throws Exception {
		// Being synchronized with a null check keeps a single server per JVM, so every class that
		// calls this shares the same ports and properties.
		if (server == null) {
			backendPort = "" + freePort();
			mtPort = "" + freePort();
			System.setProperty("stub.backend.port", backendPort);
			System.setProperty("stub.mt.port", mtPort);
			System.setProperty("stub.users", "admin:admin,portal:portal-pw");
			// The audit test expects a job still running right after it starts and then waits
			// through waitFor, so any change to this value must keep both checks true.
			System.setProperty("stub.auditMillis", "300");
			// the clients check the stand-in's certificate against the trust store it writes
			File trust = File.createTempFile("nccm-trust", ".p12");
			System.setProperty("stub.trustStore", trust.getPath());
			// These JVM-wide trust store properties make every SSL client in the process check
			// against the store the server writes.
			System.setProperty("javax.net.ssl.trustStore", trust.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			server = new NccmStubServer().start();
		}
		return server;
	}

	@BeforeClass
	public static void login() throws Exception {
		startStub();
		BackendIf.getInstance().init("127.0.0.1", backendPort, "admin", "admin");
	}

	@AfterClass
	public static void logout() {
		BackendIf.getInstance().getProxyClient().closeConnection();
	}

	/**
	 * The loop polls at most 50 more times, 100 ms apart, about 5 s in all. It returns the last
	 * status even if the job is unfinished, so callers assert the state themselves; fix selects
	 * fix-generation status.
	 */
	static Status waitFor(String handle, boolean fix) throws Exception {
		Status st = APIHelper.checkStatus(handle, fix);
		for (int i = 0; i < 50 && st.getPercentCompleted() < 100; i++) {
			Thread.sleep(100);
			st = APIHelper.checkStatus(handle, fix);
		}
		return st;
	}

	@Test
	public void auditOfAConfigFile() throws Exception {
		String handle = APIHelper.audit("task-a", "r1", "Cisco", "C2600", "IOS", "12.3(6a)", CONFIG, "NSARouter");
		// The handle returned is the task id the caller passed in.
		assertEquals("task-a", handle);
		Status st = APIHelper.checkStatus(handle);
		assertEquals(Status.STATE_RUNNING, st.getState());
		assertTrue(st.getPercentCompleted() < 100);
		st = waitFor(handle, false);
		assertEquals(Status.STATE_COMPLETED, st.getState());
		String xml = APIHelper.getPolicyViolationsAsXML(handle);
		// The XML is parsed rather than string-matched here, so the device name is read from
		// DeviceInfoList/DeviceInfo under AuditViolations.
		Element results = new SAXBuilder().build(new java.io.StringReader(xml)).getRootElement().getChild("AuditViolations");
		assertEquals("r1", results.getChild("DeviceInfoList").getChild("DeviceInfo").getChildText("DeviceName"));
		assertTrue(xml.contains("<Message>The HTTP server is enabled</Message>"));
		assertTrue(xml.contains("<AttrValue>transport input telnet</AttrValue>"));
	}

	@Test
	public void violationsAsObjectsHtmlAndFixes() throws Exception {
		Element policy = new SAXBuilder().build(new java.io.StringReader(
				"<PolicyList><Policy><Identifier>Services</Identifier></Policy></PolicyList>")).getRootElement();
		// The PolicyList element restricts the audit to the Services policy, which is why that is
		// the only key in the results.
		String handle = APIHelper.audit("task-p", "r1", "Cisco", "Routers", "IOS", "12.4", CONFIG, null, policy);
		waitFor(handle, false);
		Map<String, AuditApiHandler> map = APIHelper.getPolicyViolations(handle, BackendIf.getInstance());
		AuditApiHandler h = map.get("r1");
		assertEquals(Arrays.asList("Services"), new ArrayList<String>(h.getViolations().keySet()));
		List<ViolationApiHandler> vios = h.getViolations().get("Services");
		assertEquals(2, vios.size());
		assertEquals("P3", vios.get(0).getSeverity());
		String html = h.getHtml();
		assertTrue(html.contains("<H3>Device: r1</H3>"));
		assertTrue(html.contains("<TD>The HTTP server is enabled</TD>"));
		assertTrue(html.contains("<TD>ip http server</TD>"));

		// The selected violations come back as a PolicyViolationList in which each Policy holds
		// its Rules, and those feed straight into fix generation.
		Element selected = AuditApiHandler.getSelectedViolationsXML(map);
		assertEquals("PolicyViolationList", selected.getName());
		Element pol = selected.getChild("Policy");
		assertEquals("Services", pol.getChildText("Identifier"));
		assertEquals(2, pol.getChildren("Rule").size());
		assertEquals("NoHttpServer", ((Element) pol.getChild("Rule").getChild("ViolationList").getChildren("Violation").get(0))
				.getChildText("ViolationType"));

		String fix = APIHelper.startFixGeneration("task-p", "r1", null, "Cisco", "Routers", null, null, "IOS", "12.4", null,
				CONFIG, policy, selected, BackendIf.getInstance());
		assertEquals(Status.STATE_COMPLETED, waitFor(fix, true).getState());
		Map<String, String> fixes = APIHelper.getFixConfigurations(fix);
		// The fix text covers both violations: one line removes the HTTP server, and the vty line
		// switches from telnet to ssh.
		assertEquals("no ip http server\nline vty 0 4\n transport input ssh\n", fixes.get("r1"));
		// a violation of a rule the results don't hold yet is kept, its text escaped in the HTML
		RuleResults snmp = new RuleResults("NoSnmpRW", new PolicyResults("Services"));
		h.appendViolation(new ViolationApiHandler("SNMP read & write community", null, null, "P2", null, snmp, null, null, "NoSnmpRW"));
		assertEquals(3, h.getViolations().get("Services").size());
		assertTrue(h.getHtml().contains("<TD>SNMP read &amp; write community</TD>"));
		// the same results read as PolicyViolations
		Element services = (Element) new SAXBuilder().build(new java.io.StringReader(APIHelper.getPolicyViolationsAsXML(handle)))
				.getDescendants(new ElementFilter("Policy")).next();
		PolicyViolations pv = PolicyViolations.getPolicyViolations("Services", services);
		assertEquals("The HTTP server is enabled", pv.getRuleViolation("NoHttpServer").getAllViolations()[0].getMessage());
		// Attribute values are a list per violation, each holding that violation's matched lines.
		assertEquals(Arrays.asList(Arrays.asList("ip http server")), pv.getAllViolations().get(0).getAttributeValues());
		pv.appendViolation(new ViolationApiHandler("SNMP read & write community", null, null, "P2", null, snmp, null, null, "NoSnmpRW"));
		assertEquals(3, pv.getAllViolations().size());
	}

	@Test
	public void addDeviceServiceAndPolicyDescriptors() throws Exception {
		// addDevice and addService return null on success.
		assertEquals(null, APIHelper.addDevice("edge1", "Cisco", "Routers", "C2600", "2621", "IOS", "12.3", CLEAN, null));
		assertEquals(null, APIHelper.addService("ntp", "<Server>192.0.2.1</Server>"));
		// The service is read back from the server's own backend, so this checks what was stored,
		// not what the client reports.
		assertEquals("<Server>192.0.2.1</Server>", server.getBackend().getServices().get("ntp"));
		LinkedHashMap<String, PolicyDescriptor> all = APIHelper.getAllPolicyDescriptors();
		assertEquals(Arrays.asList("Passwords", "Services"), new ArrayList<String>(all.keySet()));
		LinkedHashMap<String, PolicyDescriptor> some = APIHelper.getPolicyDescriptors(new ArrayList<String>(Arrays.asList("Services")), null);
		assertEquals(1, some.size());
		assertEquals("Services policy", some.get("Services").getTitle());
		// descriptors, their rules and inputs serialize
		Element withInput = new SAXBuilder().build(new java.io.StringReader("<Policy><Identifier>Snmp</Identifier><Inputs>"
				+ "<Input identifier=\"community\"><Title>Community</Title></Input></Inputs></Policy>")).getRootElement();
		// writeObject throws NotSerializableException if any object the descriptor reaches cannot
		// be serialized, so passing this line is the check.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(some.get("Services"));
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(PolicyDescriptor.getPolicyDescriptor(withInput, null));

		String h = APIHelper.startAudit("edge1", "Cisco IOS 12.3", CLEAN, "NSARouter");
		waitFor(h, false);
		// a clean config passes every rule: no violations to report
		assertTrue(APIHelper.getPolicyViolations(h, BackendIf.getInstance()).get("edge1").getViolations().isEmpty());

		// audits of devices added before, by name, by IP and by profile
		APIHelper.addDevice("edge2", "Cisco", "Routers", null, null, "IOS", "12.3", CONFIG + "interface Gi0/0\n ip address 192.0.2.9 255.255.255.0\n", null);
		// Devices are named in one comma-separated string with a space after the comma; the
		// results keep the order edge1, edge2.
		h = APIHelper.audit("task-names", "NSARouter", null, "edge1, edge2", null);
		waitFor(h, false);
		Map<String, AuditApiHandler> res = APIHelper.getPolicyViolations(h, BackendIf.getInstance());
		assertEquals(Arrays.asList("edge1", "edge2"), new ArrayList<String>(res.keySet()));
		assertEquals(2, res.get("edge2").getViolations().size());
		// Auditing by IP finds edge2 through the interface address added to its config above.
		h = APIHelper.audit("task-ips", "NSARouter", "192.0.2.9", null, null);
		waitFor(h, false);
		assertEquals(Arrays.asList("edge2"), new ArrayList<String>(APIHelper.getPolicyViolations(h, BackendIf.getInstance()).keySet()));
		h = APIHelper.auditProfile("task-profile", "nightly");
		waitFor(h, false);
		assertTrue(APIHelper.getPolicyViolations(h, BackendIf.getInstance()).containsKey("edge2"));
		try {
			// An address that no device holds is refused with NO_DEVICES instead of starting an
			// empty audit.
			APIHelper.audit("task-none", "NSARouter", "198.51.100.1", null, null);
			fail();
		} catch (PariAPIException ex) {
			assertEquals("NO_DEVICES", ex.getErrorCode());
		}
	}

	@Test
	public void middleTierReport() throws Exception {
		APIHelper.addDevice("core9", "Cisco", "Routers", null, null, "IOS", "15.1", CLEAN, null);
		MiddleTierSession mts = new MiddleTierSession();
		mts.init("127.0.0.1", mtPort, "admin", "admin");
		// The middle tier takes raw request XML, and the requestId must come back on the Response
		// element.
		String resp = mts.getMiddleTierIf().executeRequest(
				"<Request requestId=\"1111\"><GetReport><ReportName>inventory_nodes</ReportName></GetReport></Request>");
		assertTrue(resp, resp.contains("<DeviceName>core9</DeviceName>"));
		assertTrue(resp, resp.startsWith("<Response requestId=\"1111\">"));
		mts.disconnect();
	}

	/**
	 * The latch counts down once, on success or failure, so a test waits on done and then reads
	 * failure, which stays null on success.
	 */
	static class Listener implements UploadProgressListener {
		CountDownLatch done = new CountDownLatch(1);
		String failure;

		public boolean progressUpdated(long uploaded) {
			return true;
		}

		public void operationFailed(String msg) {
			failure = msg;
			done.countDown();
		}

		public void operationSuccessful() {
			done.countDown();
		}
	}

	@Test
	public void uploadAndDownload() throws Exception {
		Listener l = new Listener();
		// sendFile returns the name under which the file is stored.
		assertEquals("backend.cfg", BackendIf.getInstance().sendFile(new ByteArrayInputStream(CONFIG.getBytes()), "backend.cfg", l));
		assertTrue(l.done.await(10, TimeUnit.SECONDS));
		MiddleTierSession mts = new MiddleTierSession();
		mts.sudoInit("127.0.0.1", mtPort, "admin", "admin", "admin", false);
		l = new Listener();
		// The Windows-style path is reduced to its base name; the server stores the file as mt.cfg
		// in its files directory.
		mts.sendFile(new ByteArrayInputStream(CLEAN.getBytes()), "c:\\temp\\mt.cfg", l);
		assertTrue(l.done.await(10, TimeUnit.SECONDS));
		assertEquals(null, l.failure);
		File stored = new File(server.getFilesDir(), "mt.cfg");
		// This polls up to 50 times, 100 ms apart, until the stored file reaches the full length,
		// because the success callback can arrive before the data is on disk.
		for (int i = 0; i < 50 && stored.length() < CLEAN.length(); i++) Thread.sleep(100);
		assertEquals(CLEAN, new String(Files.readAllBytes(stored.toPath())));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		l = new Listener();
		// The download uses the middle-tier session's id against the backend port, and the request
		// is queued before the thread starts.
		GetFileThread get = new GetFileThread("127.0.0.1", backendPort, mts.getSessionId(), out, l);
		get.sendGetFileRequest("backend.cfg");
		get.start();
		assertTrue(l.done.await(10, TimeUnit.SECONDS));
		assertEquals(CONFIG, out.toString());
		mts.disconnect();
	}

	@Test
	public void refusedLoginAndErrorAnswers() throws Exception {
		try {
			// A wrong password is refused at init with a RuntimeException that carries the
			// server's message.
			new MiddleTierSession().init("127.0.0.1", mtPort, "admin", "wrong");
			fail();
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Invalid user name or password"));
		}
		try {
			APIHelper.checkStatus("no-such-task");
			fail();
		} catch (PariAPIException ex) {
			assertEquals("INVALID_HANDLE", ex.getErrorCode());
			assertEquals("Unknown handle: no-such-task", ex.getMessage());
		}
		try {
			APIHelper.getFixConfigurations("no-such-fix");
			fail();
		} catch (PariAPIException ex) {
			assertEquals("INVALID_HANDLE", ex.getErrorCode());
		}
	}

	@Test
	public void compressedResponseDecoded() throws Exception {
		String enc = CompressionUtils.getCompressedEncodedString(CONFIG);
		File f = File.createTempFile("resp", ".xml");
		// The first device's RunConfig is encoded and compressed and the second is plain, so main
		// must handle both forms in one response.
		Files.write(f.toPath(), ("<Response><ManagementResponse><Get><DeviceList>"
				+ "<Device><HostName>r1</HostName><RunConfig encoded=\"true\" compressed=\"true\">" + enc + "</RunConfig></Device>"
				+ "<Device><HostName>r2</HostName><RunConfig>plain</RunConfig></Device>"
				+ "</DeviceList></Get></ManagementResponse></Response>").getBytes());
		// Output is captured for main, and the finally block both restores System.out and deletes
		// the temporary file.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			CompressionUtils.main(new String[] { f.getPath() });
		} finally {
			System.setOut(old);
			f.delete();
		}
		assertTrue(buf.toString(), buf.toString().contains("Host: r1\n\t" + CONFIG));
		assertTrue(buf.toString().contains("Host: r2\n\tplain"));
		assertEquals(CONFIG, CompressionUtils.getUncompressedDecoded(enc));
		// characters of two bytes across the reads of the inflated stream
		String accents = "a" + "\u00e9".repeat(1500);
		assertEquals(accents, CompressionUtils.getUncompressedDecoded(CompressionUtils.getCompressedEncodedString(accents)));
		// two hex digits a byte
		assertEquals(40, CompressionUtils.getMd5(CONFIG).length());
		assertNotNull(enc);
	}
}
