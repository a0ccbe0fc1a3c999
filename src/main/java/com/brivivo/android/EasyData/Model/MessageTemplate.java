/*
 * Holds one template string, which stays null until setTemplateValue is called.
 */
package com.brivivo.android.EasyData.Model;

public class MessageTemplate {
	private String templateValue;
	
	public void setTemplateValue(String templateValue) {
		this.templateValue = templateValue;
	}

	public String getTemplateValue() {
		return templateValue;
	}
}
