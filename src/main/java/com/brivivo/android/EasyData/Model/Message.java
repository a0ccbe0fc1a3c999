/*
 * Holds a text message's content, recipient and received date. Content and recipient start empty,
 * and the date defaults to the creation time until setReceivedDate replaces it.
 */
package com.brivivo.android.EasyData.Model;

import java.util.Date;

public class Message {
	private String _content		= "";
	private String _recipient	= "";
	private Date _receivedDate	= new Date();



	public void setContent(String content) {
		this._content = content;
	}

	public String getContent() {
		return _content;
	}

	public void setReceivedDate(Date receivedDate) {
		this._receivedDate = receivedDate;
	}

	public Date getReceivedDate() {
		return _receivedDate;
	}

	public void setRecipient(String recipient) {
		this._recipient = recipient;
	}

	public String getRecipient() {
		return _recipient;
	}
}
