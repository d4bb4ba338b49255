/*
 * STAND-IN for the NCCM server's XML API (BackendXmlIf); see NccmStubServer.
 * Audits a configuration (sent with the request, or kept from AddDevice for the devices that a
 * DeviceSelection names) against a few rules of its own: each is a pattern that a config must or
 * must not contain, with its message, severity and fix CLI. A rule that fails carries a Violation,
 * the others are Passed. Fix generation returns, per device, the fix lines of the selected rules.
 */
package com.galvivex.stubs;

import com.galvivex.nccm.api.BackendXmlIf;
import com.galvivex.nccm.api.PariAPIException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class StubBackend implements BackendXmlIf {

	/** A rule of a policy: the config must (or must not) hold a line that matches the pattern. */
	static class Rule {
		final String policy, id, title, message, severity, fix;
		final Pattern pattern;
		final boolean mustContain;

		Rule(String policy, String id, String title, String regex, boolean mustContain, String message, String severity,
				String fix) {
			this.policy = policy;
			this.id = id;
			this.title = title;
			this.pattern = Pattern.compile(regex, Pattern.MULTILINE);
			this.mustContain = mustContain;
			this.message = message;
			this.severity = severity;
			this.fix = fix;
		}
	}

	static final List<Rule> RULES = new ArrayList<Rule>();
	static {
		RULES.add(new Rule("Passwords", "PasswordEncryption", "Encrypt passwords", "^service password-encryption", true,
				"Passwords are stored in clear text", "P2", "service password-encryption"));
		RULES.add(new Rule("Passwords", "EnableSecret", "Use an enable secret", "^enable secret ", true,
				"No enable secret is set", "P1", "enable secret 0 ChangeMe"));
		RULES.add(new Rule("Services", "NoHttpServer", "Disable the HTTP server", "^ip http server\\s*$", false,
				"The HTTP server is enabled", "P3", "no ip http server"));
		RULES.add(new Rule("Services", "NoTelnet", "No telnet on terminal lines", "^\\s*transport input .*telnet.*$", false,
				"Terminal lines accept telnet", "P2", "line vty 0 4\n transport input ssh"));
	}

	static class Audit {
		String device;
		Map<String, String> configs;
		Set<String> policies;
		String group;
		long start;
		Map<String, String> fixes;
	}

	private final long auditMillis;
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Audit> audits = new LinkedHashMap<String, Audit>();
	private final Map<String, Integer> devices = new LinkedHashMap<String, Integer>();
	private final Map<String, String> deviceConfigs = new LinkedHashMap<String, String>();
	private final Map<String, String> services = new LinkedHashMap<String, String>();

	public StubBackend(long auditMillis) {
		this.auditMillis = auditMillis;
	}

	public synchronized Map<String, Integer> getDevices() {
		return new LinkedHashMap<String, Integer>(devices);
	}

	public synchronized Map<String, String> getServices() {
		return new LinkedHashMap<String, String>(services);
	}

	@Override
	public boolean logout(String logoutXml) {
		return true;
	}

	@Override
	public String executeRequest(String xmlReq, String clientSession) throws Exception {
		return executeRequest(xmlReq);
	}

	@Override
	public byte[] executeRequestCompressed(String xmlReq) throws Exception {
		return executeRequest(xmlReq).getBytes("UTF-8");
	}

	@Override
	public synchronized String executeRequest(String xmlReq) throws Exception {
		Element req = (Element) new SAXBuilder().build(new StringReader(xmlReq)).getRootElement().getChildren().get(0);
		try {
			Element answer = new Element(req.getName());
			String name = req.getName();
			if (name.equals("AddDevice")) {
				deviceId(req.getChildTextTrim("DeviceName"));
				deviceConfigs.put(req.getChildTextTrim("DeviceName"), decode(req));
				answer.addContent(text("DeviceName", req.getChildTextTrim("DeviceName")));
			} else if (name.equals("AddService")) {
				services.put(req.getAttributeValue("identifier"), new XMLOutputter().outputString(req.getChildren()));
			} else if (name.equals("StartAudit")) {
				answer.addContent(text("AuditHandle", startAudit(req.getChild("AuditParameters"))));
			} else if (name.equals("StartAuditFix")) {
				answer.addContent(text("FixHandle", startFix(req.getChild("AuditFixParameters"))));
			} else if (name.equals("AuditStatus") || name.equals("AuditFixStatus")) {
				answer.addContent(status(audit(req)));
			} else if (name.equals("AuditViolations")) {
				violations(req.getChildTextTrim("AuditHandle"), audit(req), answer);
			} else if (name.equals("AuditFixes")) {
				for (Map.Entry<String, String> e : audit(req).fixes.entrySet()) {
					Element fix = new Element("AuditFix");
					fix.addContent(text("DeviceName", e.getKey()));
					fix.addContent(text("EncodedConfig", Base64.getEncoder().encodeToString(e.getValue().getBytes("UTF-8"))));
					answer.addContent(fix);
				}
			} else if (name.equals("PolicyInfo")) {
				answer.addContent(policyList(req.getChild("IdentifierList")));
			} else {
				throw new PariAPIException("UNKNOWN_REQUEST", "Unknown request: " + name, null);
			}
			return new XMLOutputter().outputString(new Element("Response").addContent(answer));
		} catch (PariAPIException ex) {
			return ex.getXML();
		}
	}

	private static Element text(String name, String value) {
		return new Element(name).setText(value);
	}

	private static String decode(Element parent) throws Exception {
		Element cfg = parent.getChild("Configuration");
		String s = cfg == null ? null : cfg.getChildText("EncodedString");
		return s == null ? "" : new String(Base64.getMimeDecoder().decode(s), "UTF-8");
	}

	private int deviceId(String name) {
		Integer id = devices.get(name);
		if (id == null) {
			id = devices.size() + 1;
			devices.put(name, id);
		}
		return id;
	}

	private String startAudit(Element params) throws Exception {
		Audit a = new Audit();
		a.configs = new LinkedHashMap<String, String>();
		if (params.getChild("Configuration") != null) {
			String device = params.getChildTextTrim("DeviceName");
			if (device == null) device = "device" + (devices.size() + 1);
			deviceId(device);
			a.configs.put(device, decode(params));
		} else {
			selectDevices(params.getChild("DeviceSelection"), a.configs);
		}
		a.group = params.getChildTextTrim("AuditType");
		a.policies = selectedPolicies(params.getChild("AuditType") != null ? null : lastElement(params));
		a.start = System.currentTimeMillis();
		String handle = params.getChildTextTrim("TaskName");
		if (handle == null) handle = "AUDIT-" + counter.incrementAndGet();
		audits.put(handle, a);
		return handle;
	}

	/** The devices added before that a DeviceSelection names (all of them for a group or a profile). */
	private void selectDevices(Element sel, Map<String, String> configs) throws PariAPIException {
		String names = sel == null ? null : sel.getChildTextTrim("DeviceNameList");
		String ips = sel == null ? null : sel.getChildTextTrim("DeviceIpList");
		for (Map.Entry<String, String> d : deviceConfigs.entrySet()) {
			boolean named = names == null || Arrays.asList(names.split("\\s*,\\s*")).contains(d.getKey());
			boolean hasIp = ips == null;
			for (String ip : ips == null ? new String[0] : ips.split("\\s*,\\s*")) {
				hasIp |= d.getValue().contains("ip address " + ip + " ");
			}
			if (named && hasIp) configs.put(d.getKey(), d.getValue());
		}
		if (configs.isEmpty()) {
			throw new PariAPIException("NO_DEVICES", "No device matches the selection", null);
		}
	}

	private static Element lastElement(Element params) {
		List<?> c = params.getChildren();
		return c.isEmpty() ? null : (Element) c.get(c.size() - 1);
	}

	/** The policies that a policy element names by Identifier; all of them when it names none. */
	private static Set<String> selectedPolicies(Element policyElem) {
		Set<String> all = new LinkedHashSet<String>();
		for (Rule r : RULES) all.add(r.policy);
		if (policyElem == null) return all;
		Set<String> sel = new LinkedHashSet<String>();
		for (Iterator<?> it = policyElem.getDescendants(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Element && ((Element) o).getName().equals("Identifier") && all.contains(((Element) o).getTextTrim())) {
				sel.add(((Element) o).getTextTrim());
			}
		}
		return sel.isEmpty() ? all : sel;
	}

	private String startFix(Element params) throws Exception {
		Audit a = new Audit();
		a.device = params.getChildTextTrim("DeviceName");
		a.start = System.currentTimeMillis();
		Set<String> selected = new LinkedHashSet<String>();
		Element list = params.getChild("PolicyViolationList");
		if (list != null) {
			for (Object p : list.getChildren("Policy")) {
				for (Object r : ((Element) p).getChildren("Rule")) {
					selected.add(((Element) r).getChildTextTrim("Identifier"));
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Rule r : RULES) {
			if (selected.contains(r.id)) sb.append(r.fix).append("\n");
		}
		a.fixes = new LinkedHashMap<String, String>();
		a.fixes.put(a.device, sb.toString());
		String handle = "FIX-" + counter.incrementAndGet();
		audits.put(handle, a);
		return handle;
	}

	private Audit audit(Element req) throws PariAPIException {
		String handle = req.getChildTextTrim(req.getChild("FixHandle") != null ? "FixHandle" : "AuditHandle");
		Audit a = audits.get(handle);
		if (a == null) {
			throw new PariAPIException("INVALID_HANDLE", "Unknown handle: " + handle, new Object[] { handle });
		}
		return a;
	}

	private Element status(Audit a) {
		long pct = auditMillis <= 0 ? 100 : Math.min(100, (System.currentTimeMillis() - a.start) * 100 / auditMillis);
		Element st = new Element("Status");
		st.addContent(text("State", pct >= 100 ? "COMPLETED" : "RUNNING"));
		st.addContent(text("PercentageCompleted", "" + pct));
		st.addContent(text("Message", pct >= 100 ? "Completed" : "Running"));
		return st;
	}

	private void violations(String handle, Audit a, Element av) throws PariAPIException {
		if (a.configs == null) {
			throw new PariAPIException("INVALID_HANDLE", "Not an audit: " + handle, new Object[] { handle });
		}
		Element infos = new Element("DeviceInfoList");
		Element results = new Element("Results");
		for (Map.Entry<String, String> d : a.configs.entrySet()) {
			int id = deviceId(d.getKey());
			Element info = new Element("DeviceInfo").setAttribute("identifier", "" + id);
			infos.addContent(info.addContent(text("DeviceName", d.getKey())).addContent(text("IPAddress", "0.0.0.0")));
			results.addContent(deviceResults(id, d.getValue(), a));
		}
		av.addContent(infos).addContent(results);
	}

	private static Element deviceResults(int id, String config, Audit a) {
		Element group = new Element("PolicyGroup").addContent(text("Identifier", a.group == null ? "Selected" : a.group));
		Map<String, Element> policies = new LinkedHashMap<String, Element>();
		for (Rule r : RULES) {
			if (!a.policies.contains(r.policy)) continue;
			Element pol = policies.get(r.policy);
			if (pol == null) {
				pol = new Element("Policy").addContent(text("Identifier", r.policy));
				policies.put(r.policy, pol);
				group.addContent(pol);
			}
			pol.addContent(ruleResult(r, config));
		}
		return new Element("Device").addContent(text("Identifier", "" + id)).addContent(group);
	}

	private static Element ruleResult(Rule r, String config) {
		Matcher m = r.pattern.matcher(config);
		boolean found = m.find();
		boolean failed = r.mustContain != found;
		Element rule = new Element("Rule").addContent(text("Identifier", r.id));
		rule.addContent(text("Result", failed ? "Failed" : "Passed"));
		if (!failed) {
			Element pass = new Element("PassList").addContent(text("Message", r.title));
			pass.addContent(new Element("Pass").addContent(text("PassType", r.id)));
			return rule.addContent(pass);
		}
		Element list = new Element("ViolationList").addContent(text("Message", r.message)).addContent(text("MessageId", r.id));
		Element vio = new Element("Violation").addContent(text("ViolationType", r.id));
		vio.addContent(text("Severity", r.severity)).addContent(text("SuggestedFix", r.title));
		vio.addContent(text("FixCLI", r.fix)).addContent(text("Fixable", "true"));
		if (found) {
			Element attrs = new Element("AttrList");
			attrs.addContent(new Element("AttrTypeList").addContent(text("AttrType", "Line")));
			attrs.addContent(new Element("AttrValueList").addContent(text("AttrValue", m.group().trim())));
			vio.addContent(attrs);
		}
		return rule.addContent(list.addContent(vio));
	}

	private static Element policyList(Element ids) {
		Set<String> wanted = new LinkedHashSet<String>();
		if (ids != null) {
			for (Object o : ids.getChildren("Identifier")) wanted.add(((Element) o).getTextTrim());
		}
		Map<String, Element> policies = new LinkedHashMap<String, Element>();
		for (Rule r : RULES) {
			if (!wanted.isEmpty() && !wanted.contains(r.policy)) continue;
			Element pol = policies.get(r.policy);
			if (pol == null) {
				pol = new Element("Policy").addContent(text("Identifier", r.policy)).addContent(text("Title", r.policy + " policy"));
				pol.addContent(text("Description", "Rules on " + r.policy.toLowerCase())).addContent(new Element("RuleList"));
				policies.put(r.policy, pol);
			}
			Element rule = new Element("Rule").addContent(text("Identifier", r.id)).addContent(text("Title", r.title));
			rule.addContent(text("Description", r.message)).addContent(text("SuggestedFix", r.fix));
			pol.getChild("RuleList").addContent(rule);
		}
		Element list = new Element("PolicyList");
		for (Element p : policies.values()) list.addContent(p);
		return list;
	}

}
