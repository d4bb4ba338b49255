/*
 * Runs the portal API end to end against the server named in a connector properties file that it
 * writes into a private home directory. It creates and reloads an auditor user, reads partner 1
 * and adds a customer, then audits a copy of the config file named by the first argument. It polls
 * the job once a second until it reports 100 percent, tallies the NSARouter violations by
 * severity, draws the graph and writes the HTML report into the output directory. It then destroys
 * the job and ends the JVM.
 */
package com.galvivex.examples;

import com.galvivex.api.audit.AuditApiHandler;
import com.galvivex.api.audit.ViolationApiHandler;
import com.galvivex.portal.AccessInfo;
import com.galvivex.portal.AuditJobHelper;
import com.galvivex.portal.Customer;
import com.galvivex.portal.HtmlReportHelper;
import com.galvivex.portal.Partner;
import com.galvivex.portal.PortalAPI;
import com.galvivex.portal.User;
import com.galvivex.portal.ViolationGraphImageCreator;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audit portal's API, end to end: a user, the partner, customers, an audit of a config file
 * on the NCCM server (the stand-in, started beforehand) and the HTML report with its graph.
 *
 * Usage: PortalExample <config file> [output directory]
 * The database is DBHelper's (system property portal.db.url); the server is 127.0.0.1 on the
 * port of the system property stub.backend.port (42605).
 */
public class PortalExample {

	public static void main(String[] args) throws Exception {
		// The output directory is the second argument, or portal-report in the working directory;
		// mkdirs is harmless when the directory already exists.
		File out = new File(args.length > 1 ? args[1] : "portal-report");
		out.mkdirs();
		// PortalAPI reads ~/pari-jsp-connector.properties: give it a home of its own
		File home = new File(out, "home");
		home.mkdirs();
		// The port comes from stub.backend.port when set, otherwise the default written here; the
		// trust store path is made absolute so it still resolves after user.home changes.
		Files.write(new File(home, "pari-jsp-connector.properties").toPath(),
				("server=127.0.0.1\nserverPort=" + System.getProperty("stub.backend.port", "42605") + "\ntrustStore="
						+ new File(System.getProperty("stub.trustStore", "nccmTrustStore")).getAbsolutePath()
						+ "\ntrustStorePassword=changeit\n").getBytes());
		// This must run before the first PortalAPI.getInstance call below, so that the properties
		// lookup in the home directory finds the file just written.
		System.setProperty("user.home", home.getAbsolutePath());

		AccessInfo admin = new AccessInfo("admin", "127.0.0.1");
		// The millisecond clock modulo 100000 gives a suffix from 0 to 99999, so a clock ending in
		// ...12345 yields auditor12345 and repeated runs rarely reuse a login.
		String login = "auditor" + System.currentTimeMillis() % 100000;
		User.create(1, login, admin);
		User user = User.getUser(1, login);
		user.setPassword("secret");
		user.setActive(true);
		user.setRoleAuditor();
		user.save(admin);
		// Reloading after save means the printed checks read the stored record rather than the
		// object that was just changed.
		user = User.getUser(1, login);
		System.out.println("User " + login + ": password ok=" + user.verifyPasswd("secret") + ", active=" + user.isActive()
				+ ", auditor=" + user.isAuditor());

		Partner partner = Partner.getPartner(1);
		System.out.println("Partner: " + partner.getFullName() + " (max users " + partner.getOptions().getMaxUsers() + ")");

		// The login is part of the name, so each run adds a distinct customer; the loop lists
		// every customer of partner 1, including those from earlier runs.
		Customer.create(1, "Acme " + login, admin);
		for (Customer c : Customer.getCustomers(1)) {
			System.out.println("Customer " + c.getCustomerId() + ": " + c.getCustomerName());
		}

		// PortalAPI deletes the file it audits: hand it a copy
		File copy = File.createTempFile("audit", ".cfg");
		// createTempFile has already made an empty file, so the copy needs REPLACE_EXISTING;
		// without it the copy would fail because the target exists.
		Files.copy(new File(args[0]).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		HashSet<String> types = new HashSet<String>();
		types.add("NSARouter");
		AuditJobHelper job = PortalAPI.getInstance().startAudit(1, admin, "router1", copy.getPath(), "cisco_ios_router",
				"12.4", types);
		// The job id is a string and is parsed once, because getStatus and destroy take a long; a
		// non-numeric id throws NumberFormatException here.
		long jobId = Long.parseLong(job.getJobId());
		int pct;
		// There is no timeout, so the loop only ends when the job reaches 100.
		while ((pct = PortalAPI.getInstance().getStatus(jobId)) < 100) {
			System.out.println("Audit job " + jobId + ": " + pct + "%");
			Thread.sleep(1000);
		}
		System.out.println("Audit job " + jobId + ": " + pct + "%");

		LinkedHashMap<String, AuditApiHandler> results = job.getResults();
		// Results are regrouped by audit type and then by device; only the NSARouter map is used,
		// since that is the only type requested.
		LinkedHashMap<String, AuditApiHandler> byDevice = AuditJobHelper.getResultsPerAuditTypePerDevice(results).get("NSARouter");
		Map<String, Integer> summary = new HashMap<String, Integer>();
		int[] sev = new int[5];
		int total = 0, policies = 0;
		for (AuditApiHandler h : byDevice.values()) {
			// This counts the violated policies of each device and sums them, so one policy
			// violated on two devices counts twice.
			policies += h.getViolations().size();
			for (ArrayList<ViolationApiHandler> list : h.getViolations().values()) {
				for (ViolationApiHandler v : list) {
					total += v.getInstanceCount();
					// A severity such as "P3" loses its first character, becomes 3 and fills
					// sev[2], so P1 to P5 map to indexes 0 to 4. Each slot adds instance counts,
					// not violation objects.
					sev[Integer.parseInt(v.getSeverity().substring(1)) - 1] += v.getInstanceCount();
				}
			}
		}
		summary.put("totalVio", total);
		summary.put("totalPol", policies);
		new ViolationGraphImageCreator().createGraph(sev[0], sev[1], sev[2], sev[3], sev[4],
				new File(out, "graph.png").getPath());
		HashMap<String, String> sevImages = new HashMap<String, String>();
		// Each severity P1 to P5 gets its image file and label, keyed by the same "P" + number
		// string.
		for (int i = 1; i <= 5; i++) sevImages.put("P" + i, HtmlReportHelper.getImageAndLabel("P" + i + ".png", "P" + i));
		// The graph is passed by its bare file name because report.html is written into the same
		// directory as graph.png.
		String html = HtmlReportHelper.generateMultiDeviceSummaryReport(PortalAPI.getInstance().getPolicyDescriptors(null), byDevice,
				"NSARouter", login, job.getJobId(), new HashMap<String, String>(), sevImages, summary, "graph.png", Boolean.TRUE,
				"Audit of router1", partner.getOptions().getDisclaimer());
		try (FileWriter w = new FileWriter(new File(out, "report.html"))) {
			w.write(html);
		}
		System.out.println(total + " violations in " + policies + " policies; report: " + new File(out, "report.html")
				+ ", graph: " + new File(out, "graph.png"));
		PortalAPI.getInstance().destroy(jobId);
		// System.exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
