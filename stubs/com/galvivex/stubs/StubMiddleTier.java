/*
 * STAND-IN for the NCCM server's middle tier (MiddleTierHanlderIf); see NccmStubServer.
 * Answers GetReport for the report inventory_nodes with the devices the stand-in knows.
 */
package com.galvivex.stubs;

import com.galvivex.mt.MiddleTierHanlderIf;

import java.io.StringReader;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class StubMiddleTier implements MiddleTierHanlderIf {

	private final StubBackend backend;

	public StubMiddleTier(StubBackend backend) {
		this.backend = backend;
	}

	@Override
	public byte[] executeRequestCompressed(String xmlReq) {
		return executeRequest(xmlReq).getBytes();
	}

	@Override
	public String executeRequest(String xmlReq) {
		Element resp = new Element("Response");
		try {
			Element req = new SAXBuilder().build(new StringReader(xmlReq)).getRootElement();
			resp.setAttribute("requestId", req.getAttributeValue("requestId", ""));
			Element report = req.getChild("GetReport");
			String name = report == null ? null : report.getChildTextTrim("ReportName");
			if (!"inventory_nodes".equals(name)) {
				resp.addContent(new Element("Error").addContent(new Element("ErrorMessage").setText("Unknown report: " + name)));
			} else {
				Element rows = new Element("Rows");
				for (Map.Entry<String, Integer> d : backend.getDevices().entrySet()) {
					Element row = new Element("Row").addContent(new Element("NodeId").setText("" + d.getValue()));
					rows.addContent(row.addContent(new Element("DeviceName").setText(d.getKey())));
				}
				resp.addContent(new Element("GetReport").addContent(new Element("ReportName").setText(name)).addContent(rows));
			}
		} catch (Exception ex) {
			resp.addContent(new Element("Error").addContent(new Element("ErrorMessage").setText("" + ex.getMessage())));
		}
		String out = new XMLOutputter().outputString(resp);
		System.out.println("Middle tier answered: " + out);
		return out;
	}
}
