/*
 * Mutable record of one trip job: passenger and account details, pickup and drop-off address parts
 * and coordinates, payment data, fare figures, lifecycle dates and a status code. Status holds one
 * of the int constants, starts at NEW, and getStatusText turns it into a display label.
 * paymentType holds one of the PAYMENT_ char codes and starts as PAYMENT_UNKNOWN. createdDate and
 * sentTime are stamped when the object is constructed, and updateSentTime refreshes sentTime
 * later. Every other field is plain state that callers read and write through paired getters and
 * setters.
 */
package com.brivivo.android.EasyData.Model;

import java.util.Date;
import java.util.List;

public class Job {
	/**
	 * Status codes. UNKNOWN (0) has no case in getStatusText, so it falls through to the "Unknown"
	 * label like any unlisted value.
	 */
	public final static int	UNKNOWN				= 0;
	public final static int NEW					= 1;
	public final static int ASSIGNED			= 2;
	public final static int LOADED				= 3;
	public final static int DROPPED_OFF			= 4;
	public final static int FINISHED			= 5;
	public final static int CANCELED			= 6;
	public final static int REJECTED			= 7;
	public final static int NO_SHOWED			= 8;
	
	/**
	 * Payment codes kept in paymentType. PAYMENT_CASH is 'S', the same letter as
	 * CreditCardInfo.SALE, so the two code sets mean different things and must not be mixed.
	 */
	public final static char PAYMENT_CREDIT_CARD	= 'C';
	public final static char PAYMENT_CASH			= 'S';
	public final static char PAYMENT_ACCOUNT		= 'A';
	public final static char PAYMENT_COUPON			= 'P';
	public final static char PAYMENT_OTHER			= 'O';
	public final static char PAYMENT_UNKNOWN		= ' ';
	
	/**
	 * String fields start as "" rather than null, so their getters return an empty string until
	 * set. The comment list is the one reference field that starts null.
	 */
	private String jobID				= "";
	private String passengerName		= "";
	private String email				= "";
	private String phone				= "";
	private String vehicleType			= "";
	private String tripType				= "";
	private String numPass				= "";
	private String numCabs				= "";
	private String accountID			= "";
	private String accountName			= "";
	private String reference			= "";
	private String price				= "";
	private String pLandmark			= "";
	private String pAddress				= "";
	private String pCrossStreet			= "";
	private String pZone				= "";
	private String pApartmentNo			= "";
	private String dLandmark			= "";
	private String dAddress				= "";
	private String dCrossStreet			= "";
	private String dZone				= "";
	private String dApartmentNo			= "";
	private String priority				= "";
	private String pTime				= "";
	/**
	 * May remain null. getComments treats that the same as an empty list.
	 */
	private List<String> comment;
	/**
	 * Coordinates are primitive doubles that default to 0.0, but their accessors take and return
	 * Double. Passing null to a setter therefore throws NullPointerException on unboxing, and each
	 * getter boxes the stored value.
	 */
	private double pLat;
	private double pLog;
	private double dLat;
	private double dLog;
	private char paymentType			= PAYMENT_UNKNOWN;
	/**
	 * tip, subTotal, total, fare, extras and tax are stored independently. No method here derives
	 * one from the others, so callers must keep them consistent.
	 */
	private double tip;
	private double subTotal;
	private double total;
	private double fare;
	private double extras;
	private double tax;
	private double distance;
	
	
	/**
	 * Starts true, so isReceipt() reports true unless setReceipt(false) is called.
	 */
	private boolean receipt				= true;
	private String paymentData			= "";
	private String approvalCode			= "";
	/**
	 * The balance flag and the balance amount are separate fields, and setting one leaves the
	 * other unchanged.
	 */
	private boolean _hasBalance			= false;
	private double balance;
	/**
	 * Stamped with the construction time. The pickup, drop-off and completed dates stay null until
	 * their setters run, so readers must check them for null.
	 */
	private Date createdDate			= new Date();
	private Date pickupDate				= null;
	private Date dropoffDate			= null;
	private Date completedDate			= null;
	
	/**
	 * Starts at NEW, not UNKNOWN.
	 */
	private int status					= Job.NEW;
	
	/**
	 * Milliseconds since the epoch, captured at construction. updateSentTime() overwrites it with
	 * the current time, and setSentTime() overwrites it with any given value.
	 */
	private long sentTime				= System.currentTimeMillis();
	
	public void setJobID(String jobID) {this.jobID = jobID;	}
	public String getJobID() {return jobID;	}
	public void setPassengerName(String passengerName) { this.passengerName = passengerName;	}
	public String getPassengerName() { return passengerName; }
	public void setEmail(String email) { this.email = email; }
	public String getEmail() { return email; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getPhone() { return phone; }
	public void setVehicleType(String vehicleType) { this.vehicleType = vehicleType; }
	public String getVehicleType() { return vehicleType; }
	public void setTripType(String tripType) { this.tripType = tripType; }
	public String getTripType() { return tripType; }
	public void setNumPass(String numPass) { this.numPass = numPass; }
	public String getNumPass() { return numPass; }
	public void setNumCabs(String numCabs) { this.numCabs = numCabs; }
	public String getNumCabs() { return numCabs; }
	public void setAccountID(String accountID) { this.accountID = accountID; }
	public String getAccountID() { return accountID; }
	public void setAccountName(String accountName) { this.accountName = accountName; }
	public String getAccountName() { return accountName; }
	public void setReference(String reference) { this.reference = reference; }
	public String getReference() { return reference; }
	public void setPrice(String price) { this.price = price; }
	public String getPrice() { return price; }
	public void setpLandmark(String pLandmark) { this.pLandmark = pLandmark; }
	public String getpLandmark() { return pLandmark; }
	public void setpAddress(String pAddress) { this.pAddress = pAddress; }
	public String getpAddress() { return pAddress; }
	public void setpCrossStreet(String pCrossStreet) { this.pCrossStreet = pCrossStreet; }
	public String getpCrossStreet() { return pCrossStreet; }
	public void setpZone(String pZone) { this.pZone = pZone; }
	public String getpZone() { return pZone; }
	public String getpApartmentNo() { return pApartmentNo; }
	public void setpApartmentNo(String pApartmentNo) { this.pApartmentNo = pApartmentNo; }
	public void setdLandmark(String dLandmark) { this.dLandmark = dLandmark; }
	public String getdLandmark() { return dLandmark; }
	public void setdAddress(String dAddress) { this.dAddress = dAddress; }
	public String getdAddress() {return dAddress; }
	public void setdCrossStreet(String dCrossStreet) { this.dCrossStreet = dCrossStreet; }
	public String getdCrossStreet() { return dCrossStreet; }
	public void setdZone(String dZone) { this.dZone = dZone; }
	public String getdZone() { return dZone; }
	public String getdApartmentNo() { return dApartmentNo; }
	public void setdApartmentNo(String dApartmentNo) { this.dApartmentNo = dApartmentNo; }
	public void setPriority(String priority) { this.priority = priority; }
	public String getPriority() {return priority; }
	public void setpTime(String pTime) { this.pTime = pTime; }
	public String getpTime() { return pTime; }
	/**
	 * Keeps the caller's list reference itself, so later changes to that list show up here.
	 */
	public void setComment(List<String> comment) { this.comment	= comment;	}
	public List<String> getComment() { return comment; }	
	public void setpLat(Double pLat) { this.pLat = pLat; }
	public Double getpLat() { return pLat;}
	public void setpLog(Double pLog) { this.pLog = pLog; }
	public Double getpLog() { return pLog; }
	public void setdLat(Double dLat) { this.dLat = dLat; }
	public Double getdLat() {return dLat; }
	public void setdLog(Double dLog) { this.dLog = dLog; }
	public Double getdLog() { return dLog; }
	public void setPaymentType(char paymentType) { this.paymentType = paymentType; }
	public char getPaymentType() { return paymentType; }
	public void setTip(double tip) { this.tip = tip; }
	public double getTip() { return tip; }
	public void setSubTotal(double subTotal) { this.subTotal = subTotal; }
	public double getSubTotal() { return subTotal; }
	public void setTotal(double total) { this.total = total; }
	public double getTotal() { return total; }
	public void setFare(double fare) { this.fare = fare; }
	public double getFare() { return fare; }
	public void setExtras(double extras) { this.extras = extras; }
	public double getExtras() { return extras; }

	public double getTax() { return tax; }
	public void setTax(double tax) { this.tax = tax; }
	public double getDistance() { return distance; }
	public void setDistance(double distance) { this.distance = distance; }
	
	public Date getCompletedDate() { return completedDate; }
	public void setCompletedDate(Date completedDate) { this.completedDate = completedDate; }
	
	public int getStatus() {
		return status;
	}

	/**
	 * Accepts any int. Values outside the constants are stored as given and read back as "Unknown"
	 * by getStatusText.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Maps each status constant from NEW to NO_SHOWED to a label, for example LOADED (3) gives
	 * "Loaded". UNKNOWN and any other value reach the final return.
	 */
	public String getStatusText() {
		switch (status){
			case NEW:
				return "New";
			case ASSIGNED:
				return "Assigned";
			case LOADED:
				return "Loaded";
			case DROPPED_OFF:
				return "Dropped Off";
			case FINISHED:
				return "Finished";
			case CANCELED:
				return "Canceled";
			case REJECTED:
				return "Rejected";
			case NO_SHOWED:
				return "No Showed";
		}
		return "Unknown";
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getPickupDate() {
		return pickupDate;
	}

	public void setPickupDate(Date pickupDate) {
		this.pickupDate = pickupDate;
	}

	public Date getDropoffDate() {
		return dropoffDate;
	}

	public void setDropoffDate(Date dropoffDate) {
		this.dropoffDate = dropoffDate;
	}

	public String getPaymentData() { return paymentData; }
	public void setPaymentData(String paymentData) { this.paymentData = paymentData; }
	
	public String getApprovalCode() { return approvalCode; }
	public void setApprovalCode(String approvalCode) { this.approvalCode = approvalCode; }
	
	public long getSentTime() { return sentTime; }
	public void setSentTime(long sentTime) { this.sentTime = sentTime; }
	/**
	 * Overwrites sentTime with the current wall-clock time in milliseconds.
	 */
	public void updateSentTime() { this.sentTime = System.currentTimeMillis(); }
	
	/**
	 * Joins the comments with a newline after each one, so ["a","b"] gives "a\nb\n" and an empty
	 * list, or none set (comment starts as null), gives "".
	 */
	public String getComments(){
		String result = "";
		if (comment == null)
			return result;
		// Every entry, including the last, gets a trailing newline. A null entry is appended as
		// "null\n" by string concatenation.
		for (String string : comment) {
			result += string+"\n";
		}
		return result;
	}
	
	public boolean hasBalance() { return _hasBalance; }
	public void setHasBalance(boolean hasBalance) { this._hasBalance = hasBalance; }
	
	public double getBalance() { return balance; }
	public void setBalance(double balance) { this.balance = balance; }	
	/**
	 * @return the receipt
	 */
	public boolean isReceipt() {
		return receipt;
	}
	/**
	 * @param receipt the receipt to set
	 */
	public void setReceipt(boolean receipt) {
		this.receipt = receipt;
	}	
}
