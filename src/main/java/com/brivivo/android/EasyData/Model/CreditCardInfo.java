/*
 * Mutable holder for one card transaction: raw card data, number, expiry, approval and reference
 * codes, CVS and AVS text, amount, message and an optional balance. Transaction type and status
 * are single-character codes from the constants below. Callers fill it through setters and can
 * reset it with clear() to reuse the same object.
 */
package com.brivivo.android.EasyData.Model;

public class CreditCardInfo {
	/**
	 * Single-character transaction codes. UNKNOWN is a space and is the starting transaction type.
	 */
	public final static char SALE				= 'S';
	public final static char PREAUTH			= 'U';
	public final static char REFUND				= 'R';
	public final static char FORCE_SALE			= 'F';
	public final static char CHECK				= 'Q';
	public final static char UNKNOWN			= ' ';
	
	private String _cardData			= "";
	private String _cardNumber			= "";
	private String _cardExpiration		= "";
	private char _transactionType		= UNKNOWN;
	private String _approvalCode		= "";
	private String _refNumber			= "";
	private String _cvs					= "";
	private String _avs					= "";
	private double _amount				= 0.0;
	/**
	 * Status uses the same char codes but starts as PREAUTH rather than UNKNOWN, and clear() puts
	 * it back to PREAUTH.
	 */
	private char _status				= PREAUTH;
	private String _message				= "";
	private boolean _hasBalance			= false;
	private double _balance				= 0.0;
	
	/**
	 * Restores the declared default of every field except _refNumber, which keeps its value across
	 * a clear().
	 */
	public void clear() {
		_cardData		= "";		
		_cardNumber		= "";
		_cardExpiration	= "";
		_transactionType= UNKNOWN;
		_approvalCode	= "";
		_cvs			= "";
		_avs			= "";
		_amount			= 0.0;
		_status			= PREAUTH;
		_message		= "";
		_hasBalance		= false;
		_balance		= 0.0;
	}
	
	public String getData() { return _cardData; }
	public void setData(String cardData) { this._cardData = cardData; }

	public String getNumber() { return _cardNumber; }
	public void setNumber(String cardNumber) {	this._cardNumber = cardNumber; }
	
	public String getExpiration() { return _cardExpiration; }
	public void setExpiration(String cardExpiration) { this._cardExpiration = cardExpiration; }

	/**
	 * The stored char is widened to its int code, so UNKNOWN comes back as 32 and SALE as 83.
	 * Comparing with the char constants still works because they widen the same way.
	 */
	public int getTransactionType() { return _transactionType; }
	public void setTransactionType(char transactionType) { this._transactionType = transactionType; }
	
	public String getApprovalCode() { return _approvalCode; }
	public void setApprovalCode(String approvalCode) { this._approvalCode = approvalCode; }
	
	public String getCVS() { return _cvs; }
	public void setCVS(String cvc) { this._cvs = cvc; }
	
	public String getAVS() { return _avs; }
	public void setAVS(String avs) { this._avs = avs; }

	public double getAmount() { return _amount; }
	public void setAmount(double amount) { this._amount = amount; }
	
	public char getStatus() { return _status; }
	public void setStatus(char status) { this._status = status; }
	
	public String getMessage() { return _message; }
	public void setMessage(String message) { this._message = message; }
	
	public String getRefNumber() { return _refNumber; }
	public void setRefNumber(String refNumber) { this._refNumber = refNumber; }

	/**
	 * The flag and the amount are independent, and neither setter touches the other, so callers
	 * set both when a balance is reported.
	 */
	public boolean hasBalance() { return _hasBalance; }
	public void setHasBalance(boolean hasBalance) { this._hasBalance = hasBalance; }
	
	public double getBalance() { return _balance; }
	public void setBalance(double balance) { this._balance = balance; }
	
}
