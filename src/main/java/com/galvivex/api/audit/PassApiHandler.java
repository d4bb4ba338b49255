/*
 * Records one passed check: its message, an optional message id, a pass type, and the policy and
 * rule names copied from a RuleResults. The public constructor takes the pass type directly and
 * leaves the id null. getPassApiHandler instead reads the pass type from the element's PassType
 * child, which gives null when that child is absent.
 */
package com.galvivex.api.audit;

import java.io.Serializable;

import org.jdom.Element;

public class PassApiHandler implements Serializable{
	

	private static final long serialVersionUID = -6950052099443203738L;

	private String message;
	
	private String messageId;
	
	private String policyName;

	private String ruleName;

	private String passType;
	
	private PassApiHandler()
	{
		
	}

	/**
	 * ruleViolations must be non-null, since its names are read at once.
	 */
	public PassApiHandler(String message, RuleResults ruleViolations, String passType)
	{
		this.message = message;
		this.ruleName = ruleViolations.getRuleName();
		this.policyName = ruleViolations.getPolicyName();
		this.passType = passType;
	}
	
	public String getPassType()
   {
   	return passType;
   }

	public String getPolicyName()
	{
		return policyName;
	}

	public String getRuleName()
	{
		return ruleName;
	}
	
	public String getMessage()
	{
		return message;
	}

	public String getMessageId()
	{
		return messageId;
	}

	static PassApiHandler getPassApiHandler(String message, String msgId,
         RuleResults ruleVio, Element vio) 
	{
		PassApiHandler violation = new PassApiHandler();

		violation.message = message;
		violation.messageId = msgId;
		violation.passType = vio.getChildText("PassType");
		violation.ruleName = ruleVio.getRuleName();
		violation.policyName = ruleVio.getPolicyName();
		
		return violation;
	}
}
