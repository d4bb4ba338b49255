/*
 * Integration tests for portal users, customers and partners, for audit jobs and their HTML
 * reports, and for file sanity checks. They run against an in-memory H2 database in Oracle mode
 * and a backend started through NccmClientTest.startStub(). Class setup writes a connector
 * properties file into a new temporary directory and points user.home at it, so portal code
 * reading that file from the home directory reaches the backend's port and trust store. All tests
 * share the one named database, so rows one test leaves behind stay for the rest of the run. The
 * audit tests start a job through PortalAPI, poll until it reports 100 percent, and then check the
 * database rows and the parsed results.
 */
package com.galvivex.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvivex.api.audit.AuditApiHandler;
import com.galvivex.api.xml.NccmClientTest;
import com.galvivex.nccm.api.utils.db.DBHelper;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortalTest {

	/**
	 * Each test gets a fresh directory, which is deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The user name and IP recorded as creator and last updater on rows the tests write; the
	 * customers test reads them back.
	 */
	static final AccessInfo ADMIN = new AccessInfo("admin", "127.0.0.1");

	@BeforeClass
	public static void databaseAndServer() throws Exception {
		// Must be set before portal code opens its first connection. MODE=Oracle lets Oracle-style
		// SQL run on H2, and DB_CLOSE_DELAY=-1 keeps the in-memory database alive between
		// connections for the whole JVM.
		System.setProperty("portal.db.url", "jdbc:h2:mem:portaltest;MODE=Oracle;DB_CLOSE_DELAY=-1");
		NccmClientTest.startStub();
		File home = Files.createTempDirectory("portal-home").toFile();
		// Writes key=value lines for server, serverPort, user, password, trustStore and
		// trustStorePassword. The port is read from stub.backend.port after startStub() returns,
		// and the trust store is whatever javax.net.ssl.trustStore names at this point.
		Files.write(new File(home, "pari-jsp-connector.properties").toPath(),
				("server=127.0.0.1\nserverPort=" + System.getProperty("stub.backend.port") + "\nuser=portal\npassword=portal-pw\ntrustStore="
						+ System.getProperty("javax.net.ssl.trustStore") + "\ntrustStorePassword=changeit\n").getBytes());
		// Set only after the file exists, so portal code finds the file only if it reads user.home
		// after this line.
		System.setProperty("user.home", home.getPath());
	}

	@Test
	public void users() throws Exception {
		// The id contains an apostrophe, so the id and the full name below must make it through
		// SQL quoting. A second create with the same id returns false.
		assertTrue(User.create(1, "o'brien", ADMIN));
		assertFalse(User.create(1, "o'brien", ADMIN));
		User u = User.getUser(1, "o'brien");
		// A newly created user is inactive, and an empty password does not verify.
		assertFalse(u.isActive());
		assertFalse(u.verifyPasswd(""));
		u.setPassword("pw");
		u.setActive(true);
		u.setRoleManager();
		u.setFullName("O'Brien");
		// The setters change only the object; save writes them, and getUser reloads them so the
		// asserts check stored values.
		assertTrue(u.save(ADMIN));
		u = User.getUser(1, "o'brien");
		assertTrue(u.verifyPasswd("pw"));
		// Verification is case sensitive: "pw" matches and "PW" does not.
		assertFalse(u.verifyPasswd("PW"));
		assertTrue(u.isActive());
		assertTrue(u.isManager());
		assertFalse(u.isAuditor());
		assertEquals("O'Brien", u.getFullName());
		// A user created without a customer gets Customer.NO_CUSTOMERS_ID.
		assertEquals(Customer.NO_CUSTOMERS_ID, u.getCustomerId());
		u.setRoleAuditor();
		u.setActive(false);
		u.save(ADMIN);
		u = User.getUser(1, "o'brien");
		// Calling setRoleAuditor after setRoleManager leaves only auditor set, so the two roles
		// replace each other rather than adding up.
		assertTrue(u.isAuditor() && !u.isManager() && !u.isActive());
		assertTrue(Arrays.stream(User.getAllUsers(1)).anyMatch(x -> x.getUserId().equals("o'brien")));
		assertTrue(User.deleteUser(1, "o'brien"));
		assertNull(User.getUser(1, "o'brien"));
		// Deleting a user that no longer exists returns false instead of throwing.
		assertFalse(User.deleteUser(1, "o'brien"));
	}

	@Test
	public void customers() throws Exception {
		assertTrue(Customer.create(1, "Acme", ADMIN));
		assertTrue(Customer.create(1, "Bolt's", ADMIN));
		Customer c = Customer.getCustomerByName(1, "Bolt's");
		assertEquals("admin", c.getCreatedBy());
		assertEquals("127.0.0.1", c.getLastUpdatedFromIP());
		assertTrue(c.getCreatedTime() > 0);
		assertEquals("Bolt's", Customer.getCustomerById(1, c.getCustomerId()).getCustomerName());
		// Saving with a different AccessInfo changes the last updater to "editor", as the next
		// line checks.
		assertTrue(c.save(new AccessInfo("editor", "10.9.9.9")));
		assertEquals("editor", Customer.getCustomerById(1, c.getCustomerId()).getLastUpdatedBy());
		// Expects exactly the two customers made here under the first argument 1, and none under
		// 2.
		assertEquals(2, Customer.getCustomers(1).length);
		assertEquals(0, Customer.getCustomers(2).length);
		assertTrue(Customer.delete(1, c.getCustomerId()));
		assertNull(Customer.getCustomerById(1, c.getCustomerId()));
		// Only "Acme" remains after the delete, and it stays in the shared database.
		assertEquals(1, Customer.getCustomers(1).length);
	}

	@Test
	public void partner() {
		Partner p = Partner.getPartner(1);
		assertEquals("galvivex", p.getShortName());
		assertEquals(128, p.getOptions().getMaxUsers());
		assertEquals(8192, p.getOptions().getMaxConfigKB());
		assertFalse(p.getOptions().getPersistConfig());
		// An unknown partner id gives null rather than an exception.
		assertNull(Partner.getPartner(99));
	}

	@Test
	public void auditJobAndReport() throws Exception {
		File cfg = tmp.newFile("r1.cfg");
		// Three config lines: a hostname, password encryption turned on, and the HTTP server
		// turned on. No enable secret is set, which the report body checks at the end expect to be
		// flagged.
		Files.write(cfg.toPath(), "hostname r1\nservice password-encryption\nip http server\n".getBytes());
		assertEquals(ConfigFileSanityChecker.VALID_CONFIG_FILE, new ConfigFileSanityChecker(cfg.getPath()).checkSanity());
		HashSet<String> types = new HashSet<String>(Arrays.asList("NSARouter"));
		// The arguments are the number 1, the access info, device name, file path, device type,
		// version and the set of audit types; the job runs in the background.
		AuditJobHelper job = PortalAPI.getInstance().startAudit(1, ADMIN, "r1", cfg.getPath(), "cisco_ios_router", "12.4", types);
		assertFalse("PortalAPI removes the file it audits", cfg.exists());
		long jobId = Long.parseLong(job.getJobId());
		// The check for less than 100 relies on the audit not having finished between start and
		// this call.
		assertTrue(PortalAPI.getInstance().getStatus(jobId) < 100);
		// a poll while the audit runs leaves its entry in progress
		for (int i = 0; i < 100 && job.getOneAuditEntry("r1", "NSARouter") == null; i++) Thread.sleep(10);
		// The preceding loop waits at most 100 times 10 ms for the entry to exist. Status 2 in
		// portal_audits is then expected while the audit runs, and 4 after it finishes.
		assertTrue(job.refreshPercentCompletePerAudit("r1", "NSARouter") < 100);
		ResultSet running = DBHelper.executeQuery("select status from portal_audits where audit_job_id = '" + jobId + "'");
		assertTrue(running.next());
		assertEquals(2, running.getInt(1));
		// Polls at most 100 times at 100 ms, about 10 seconds, before the final check for exactly
		// 100.
		for (int i = 0; i < 100 && PortalAPI.getInstance().getStatus(jobId) < 100; i++) Thread.sleep(100);
		assertEquals(100, PortalAPI.getInstance().getStatus(jobId));
		assertEquals(100, job.getPercentCompletePerAudit("r1", "NSARouter"));

		// The job id is a number, so it is concatenated straight into the query.
		ResultSet rs = DBHelper.executeQuery("select num_audits, end_time from portal_audit_jobs where job_id = '" + jobId + "'");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertTrue(rs.getTimestamp(2) != null);
		rs = DBHelper.executeQuery("select device_name, status, status_message from portal_audits where audit_job_id = '" + jobId + "'");
		assertTrue(rs.next());
		assertEquals("r1", rs.getString(1));
		assertEquals(4, rs.getInt(2));
		assertEquals("Audit Complete", rs.getString(3));

		LinkedHashMap<String, AuditApiHandler> results = job.getResults();
		// The results hold exactly one key, built by getAuditKey from the one device and one audit
		// type.
		assertEquals(Arrays.asList(AuditJobHelper.getAuditKey("r1", "NSARouter")), Arrays.asList(results.keySet().toArray()));
		// Regroups the results by audit type and then by device name.
		LinkedHashMap<String, AuditApiHandler> byDevice = AuditJobHelper.getResultsPerAuditTypePerDevice(results).get("NSARouter");
		AuditApiHandler r1 = byDevice.get("r1");
		// getViolations maps a category name to its list of violations; two categories are
		// expected, and the first "Passwords" entry has severity P1.
		assertEquals(2, r1.getViolations().size());
		assertEquals("P1", r1.getViolations().get("Passwords").get(0).getSeverity());

		HashMap<String, String> img = new HashMap<String, String>();
		// Maps each severity P1 to P5 to an image name equal to itself, so the names are easy to
		// spot in the output.
		for (int i = 1; i <= 5; i++) img.put("P" + i, "P" + i);
		Map<String, Integer> summary = new HashMap<String, Integer>();
		summary.put("totalVio", 2);
		summary.put("totalPol", 2);
		String html = HtmlReportHelper.generateMultiDeviceSummaryReport(PortalAPI.getInstance().getPolicyDescriptors(null), byDevice,
				"NSARouter", "admin", job.getJobId(), new HashMap<String, String>(), img, summary, "graph.png", Boolean.TRUE, "T", "Disclaimer X");
		assertTrue(html.contains("Section 1: Vulnerability Summary By Device"));
		assertTrue(html.contains("Section 3: Vulnerability Summary By Severity"));
		assertTrue(html.contains("Disclaimer X"));
		assertTrue(html.contains("src='graph.png"));
		// one page with a section per device: its own counts, its name as text, links within the page
		LinkedHashMap<String, AuditApiHandler> named = new LinkedHashMap<String, AuditApiHandler>();
		named.put("R&D-1", r1);
		// The summary total is set to 5 so it differs from the device's own 2; the check below
		// then shows that the device section uses its own count.
		summary.put("totalVio", 5);
		String page = HtmlReportHelper.generateMultiDeviceSummaryReport(PortalAPI.getInstance().getPolicyDescriptors(null), named,
				"NSARouter", "admin", job.getJobId(), new HashMap<String, String>(), img, summary, "graph.png", Boolean.FALSE, "T", null);
		assertTrue(page.contains("<b>Number of Vulnerabilities:</b></TD><TD class=\"td_4b\" > 2</TD>"));
		// The anchor uses the raw name, while the link text escapes & as &amp;. With Boolean.FALSE
		// no link opens a separate window.
		assertTrue(page.contains("<A HREF='#R&D-1'>R&amp;D-1</A>"));
		assertFalse(page.contains("target='R&D-1Win'"));
		assertFalse(page.contains(">R&D-1<"));
		// Renders one device's body. The two messages checked next match the missing enable secret
		// and the enabled HTTP server in the config.
		String body = HtmlReportHelper.generateSingleDeviceReportBody("Section 4.1", "tech", PortalAPI.getInstance().getPolicyDescriptors(null),
				r1, img, summary, "graph.png", "r1", "admin", "NSARouter", false);
		assertTrue(body.contains("No enable secret is set"));
		assertTrue(body.contains("The HTTP server is enabled"));

		File png = new File(tmp.getRoot(), "graph.png");
		// Writes the graph to a file; the check looks only at its first four bytes, the PNG
		// signature 0x89 'P' 'N' 'G'.
		new ViolationGraphImageCreator().createGraph(1, 0, 1, 0, 0, png.getPath());
		byte[] bytes = Files.readAllBytes(png.toPath());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(bytes, 4));

		PortalAPI.getInstance().destroy(jobId);
		// After destroy, the job id is unknown and getStatus returns -1.
		assertEquals(-1, PortalAPI.getInstance().getStatus(jobId));
	}

	@Test
	public void auditWithAVersionFile() throws Exception {
		File cfg = tmp.newFile("r2.cfg");
		// This config has password encryption and an enable secret and no HTTP server line, so the
		// PCI audit is expected to find no violations.
		Files.write(cfg.toPath(), "hostname r2\nservice password-encryption\nenable secret 5 x\n".getBytes());
		File ver = tmp.newFile("r2.ver");
		Files.write(ver.toPath(), "Cisco IOS Software, C2600 Software, Version 12.3(6a)\n".getBytes());
		// The version checker reports success with ConfigFileSanityChecker's VALID_CONFIG_FILE
		// constant.
		assertEquals(ConfigFileSanityChecker.VALID_CONFIG_FILE, new VersionFileSanityChecker(ver.getPath()).checkSanity());
		AuditJobHelper job = PortalAPI.getInstance().startAuditCompleteVersion(1, ADMIN, "r2", cfg.getPath(), ver,
				new HashSet<String>(Arrays.asList("PCI", "SOX")));
		assertFalse(ver.exists());
		// One device times two audit types gives two audits.
		assertEquals(2, job.getNumAudits());
		// Polls at most 100 times at 100 ms for the whole job to reach 100 percent.
		for (int i = 0; i < 100 && job.getPercentComplete() < 100; i++) Thread.sleep(100);
		assertEquals(100, job.getPercentComplete());
		Map<String, LinkedHashMap<String, AuditApiHandler>> byType = AuditJobHelper.getResultsPerAuditTypePerDevice(job.getResults());
		assertEquals(new HashSet<String>(Arrays.asList("PCI", "SOX")), byType.keySet());
		// encrypted passwords, an enable secret, no HTTP server, no telnet: every rule passes
		assertTrue(byType.get("PCI").get("r2").getViolations().isEmpty());
	}

	@Test
	public void sanityCheckers() throws Exception {
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "Dear team,\nplease find the config attached.\n".getBytes());
		File binary = tmp.newFile("image.bin");
		// Seed 1 gives the same bytes on every run.
		byte[] b = new byte[2000];
		new java.util.Random(1).nextBytes(b);
		// Carriage returns and line feeds become 0, so the 2000 bytes contain no line breaks at
		// all; this file is expected to be reported as INVALID_TEXT_FILE.
		for (int i = 0; i < b.length; i++) if (b[i] == '\n' || b[i] == '\r') b[i] = 0;
		Files.write(binary.toPath(), b);
		File version = tmp.newFile("version.txt");
		Files.write(version.toPath(), "Cisco IOS Software, Version 12.4(15)T\n".getBytes());
		// Readable prose that is not a device config gives INVALID_IOS_FILE, and the version
		// checker rejects the same prose with the same code.
		assertEquals(ConfigFileSanityChecker.INVALID_IOS_FILE, new ConfigFileSanityChecker(text.getPath()).checkSanity());
		assertEquals(ConfigFileSanityChecker.INVALID_TEXT_FILE, new ConfigFileSanityChecker(binary.getPath()).checkSanity());
		assertEquals(ConfigFileSanityChecker.VALID_CONFIG_FILE, new VersionFileSanityChecker(version.getPath()).checkSanity());
		assertEquals(ConfigFileSanityChecker.INVALID_IOS_FILE, new VersionFileSanityChecker(text.getPath()).checkSanity());
		try {
			new ConfigFileSanityChecker(new File(tmp.getRoot(), "missing").getPath()).checkSanity();
			// AssertionError is an Error, not an Exception, so the catch below does not swallow it
			// if no exception is thrown.
			throw new AssertionError();
		} catch (Exception expected) {
			assertEquals("Config file does not exist.", expected.getMessage());
		}
		// A second checker class with its own constants. It gives the same results for the prose
		// and binary files and also offers a static check on a string.
		com.galvivex.nccm.api.utils.ConfigFileSanityChecker other = new com.galvivex.nccm.api.utils.ConfigFileSanityChecker(text.getPath());
		assertEquals(com.galvivex.nccm.api.utils.ConfigFileSanityChecker.INVALID_IOS_FILE, other.checkSanity());
		assertEquals(com.galvivex.nccm.api.utils.ConfigFileSanityChecker.INVALID_TEXT_FILE,
				new com.galvivex.nccm.api.utils.ConfigFileSanityChecker(binary.getPath()).checkSanity());
		assertEquals(com.galvivex.nccm.api.utils.ConfigFileSanityChecker.VALID_CONFIG_FILE,
				com.galvivex.nccm.api.utils.ConfigFileSanityChecker.checkSanity("!\nhostname r1\n"));
	}
}
