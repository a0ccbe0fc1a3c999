/*
 * Carries the result of a license check as a validity flag and a message. The constructor sets
 * both, and setters can change them later.
 */
package com.brivivo.android.EasyData.Model;

public class CheckLicenseResult
{
	private boolean _valid		= false;
	private String _message		= null;
	
	public CheckLicenseResult(boolean valid, String message)
	{
		_valid	= valid;
		_message	= message;
	}
	public boolean isValid() {
		return _valid;
	}
	public void setValid(boolean valid) {
		this._valid = valid;
	}
	public String getMessage() {
		return _message;
	}
	public void setMessage(String message) {
		this._message = message;
	}
}
