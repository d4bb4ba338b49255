/*
 * Holds one reference of a policy, read once from a JDOM element's Identifier, Name, Sections,
 * Description and Source children and then exposed through getters only.
 */
package com.galvivex.api.audit;

import java.io.Serializable;

import org.jdom.Element;

public class PolicyReference implements Serializable {
	private String identifier;

	private String description;

	private String sections;

	private String name;

	private String url;

	private PolicyReference(String identifier, String name, String description,
			String sections, String source) {
		super();
		this.identifier = identifier;
		this.description = description;
		this.name = name;
		this.sections = sections;
		this.url = source;
	}

	/**
	 * The Source child is stored in the url field. Any missing child leaves its matching field
	 * null rather than failing.
	 */
	public static final PolicyReference getPolicyReference(Element elem) {
		String identifier = elem.getChildText("Identifier");
		String name = elem.getChildText("Name");
		String sections = elem.getChildText("Sections");
		String descr = elem.getChildText("Description");
		String source = elem.getChildText("Source");

		return new PolicyReference(identifier, name, descr, sections, source);
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getSections() {
		return sections;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The identifier is not part of this text.
	 */
	public String toString() {
		return "name: " + name + ", sections: " + sections + ", descr: "
				+ description + ", Source: " + url;
	}

	public String getIdentifier() {
		return identifier;
	}

}
