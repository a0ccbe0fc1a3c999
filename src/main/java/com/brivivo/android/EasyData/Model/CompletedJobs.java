package com.brivivo.android.EasyData.Model;

import java.util.List;

/**
 * Plain holder for a finished job. Every field starts as null or 0.0, with no defaults, so callers
 * must check Strings, Doubles and the comment list before use.
 */
public class CompletedJobs {
	private String jobID;
	private String passengerName;
	private String phone;
	private String vehicleType;
	private String tripType;
	/**
	 * Passenger and cab counts are kept as text, not numbers, so any parsing and validation of
	 * them is left to the caller.
	 */
	private String numPass;
	private String numCabs;
	private String accountID;
	private String accountName;
	private String reference;
	/**
	 * Price is text here, while tip, subTotal, total, fare and extras are doubles; nothing in this
	 * class relates the two or checks that total matches its parts.
	 */
	private String price;
	private String pLandmark;
	private String pAddress;
	private String pCrossStreet;
	private String pZone;
	private String pApartmentNo;
	private String dLandMark;
	private String dAddress;
	private String dCrossStreet;
	private String dZone;
	private String dApartmentNo;
	private String priority;
	private String pTime;
	private String timeReceive;
	private String jobType;
	/**
	 * Coordinates are boxed Doubles, so an unset location reads as null rather than 0.0; unboxing
	 * one that was never set throws a NullPointerException.
	 */
	private Double pLat;
	private Double pLog;
	private Double dLat;
	private Double dLog;
	private String paymentType;
	private double tip;
	private double subTotal;
	private double total;
	private double fare;
	private double extras;
	/**
	 * Stored by reference, so later changes to the passed list show up here, and it stays null
	 * until set.
	 */
	private List<String> comment;
	
	
	
	/**
	 * @return the jobID
	 */
	public String getJobID() {
		return jobID;
	}
	/**
	 * @param jobID the jobID to set
	 */
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	/**
	 * @return the passengerName
	 */
	public String getPassengerName() {
		return passengerName;
	}
	/**
	 * @param passengerName the passengerName to set
	 */
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}
	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}
	/**
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}
	/**
	 * @return the vehicleType
	 */
	public String getVehicleType() {
		return vehicleType;
	}
	/**
	 * @param vehicleType the vehicleType to set
	 */
	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}
	/**
	 * @return the tripType
	 */
	public String getTripType() {
		return tripType;
	}
	/**
	 * @param tripType the tripType to set
	 */
	public void setTripType(String tripType) {
		this.tripType = tripType;
	}
	/**
	 * @return the numPass
	 */
	public String getNumPass() {
		return numPass;
	}
	/**
	 * @param numPass the numPass to set
	 */
	public void setNumPass(String numPass) {
		this.numPass = numPass;
	}
	/**
	 * @return the numCabs
	 */
	public String getNumCabs() {
		return numCabs;
	}
	/**
	 * @param numCabs the numCabs to set
	 */
	public void setNumCabs(String numCabs) {
		this.numCabs = numCabs;
	}
	/**
	 * @return the accountID
	 */
	public String getAccountID() {
		return accountID;
	}
	/**
	 * @param accountID the accountID to set
	 */
	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}
	/**
	 * @return the accountName
	 */
	public String getAccountName() {
		return accountName;
	}
	/**
	 * @param accountName the accountName to set
	 */
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	/**
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}
	/**
	 * @param reference the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}
	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}
	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}
	/**
	 * @return the pLandmark
	 */
	public String getpLandmark() {
		return pLandmark;
	}
	/**
	 * @param pLandmark the pLandmark to set
	 */
	public void setpLandmark(String pLandmark) {
		this.pLandmark = pLandmark;
	}
	/**
	 * @return the pAddress
	 */
	public String getpAddress() {
		return pAddress;
	}
	/**
	 * @param pAddress the pAddress to set
	 */
	public void setpAddress(String pAddress) {
		this.pAddress = pAddress;
	}
	/**
	 * @return the pCrossStreet
	 */
	public String getpCrossStreet() {
		return pCrossStreet;
	}
	/**
	 * @param pCrossStreet the pCrossStreet to set
	 */
	public void setpCrossStreet(String pCrossStreet) {
		this.pCrossStreet = pCrossStreet;
	}
	/**
	 * @return the pZone
	 */
	public String getpZone() {
		return pZone;
	}
	/**
	 * @param pZone the pZone to set
	 */
	public void setpZone(String pZone) {
		this.pZone = pZone;
	}
	
	/**
	 * @return the pApartmentNo
	 */
	public String getpApartmentNo() {
		return pApartmentNo;
	}
	/**
	 * @param pApartmentNo the pApartmentNo to set
	 */
	public void setpApartmentNo(String pApartmentNo) {
		this.pApartmentNo = pApartmentNo;
	}
	/**
	 * @return the dLandMark
	 */
	public String getdLandMark() {
		return dLandMark;
	}
	/**
	 * @param dLandMark the dLandMark to set
	 */
	public void setdLandMark(String dLandMark) {
		this.dLandMark = dLandMark;
	}
	/**
	 * @return the dAddress
	 */
	public String getdAddress() {
		return dAddress;
	}
	/**
	 * @param dAddress the dAddress to set
	 */
	public void setdAddress(String dAddress) {
		this.dAddress = dAddress;
	}
	/**
	 * @return the dCrossStreet
	 */
	public String getdCrossStreet() {
		return dCrossStreet;
	}
	/**
	 * @param dCrossStreet the dCrossStreet to set
	 */
	public void setdCrossStreet(String dCrossStreet) {
		this.dCrossStreet = dCrossStreet;
	}
	/**
	 * @return the dZone
	 */
	public String getdZone() {
		return dZone;
	}
	/**
	 * @param dZone the dZone to set
	 */
	public void setdZone(String dZone) {
		this.dZone = dZone;
	}
	/**
	 * @return the dApartmentNo
	 */
	public String getdApartmentNo() {
		return dApartmentNo;
	}
	/**
	 * @param dApartmentNo the dApartmentNo to set
	 */
	public void setdApartmentNo(String dApartmentNo) {
		this.dApartmentNo = dApartmentNo;
	}
	/**
	 * @return the priority
	 */
	public String getPriority() {
		return priority;
	}
	/**
	 * @param priority the priority to set
	 */
	public void setPriority(String priority) {
		this.priority = priority;
	}
	/**
	 * @return the pTime
	 */
	public String getpTime() {
		return pTime;
	}
	/**
	 * @param pTime the pTime to set
	 */
	public void setpTime(String pTime) {
		this.pTime = pTime;
	}
	/**
	 * @return the comment
	 */
	public List<String> getComment() {
		return comment;
	}
	/**
	 * @param comment the comment to set
	 */
	public void setComment(List<String> comment) {
		this.comment = comment;
	}


	/**
	 * @return the timeReceive
	 */
	public String getTimeReceive() {
		return timeReceive;
	}
	/**
	 * @param timeReceive the timeReceive to set
	 */
	public void setTimeReceive(String timeReceive) {
		this.timeReceive = timeReceive;
	}
	/**
	 * @return the jobType
	 */
	public String getJobType() {
		return jobType;
	}
	/**
	 * @param jobType the jobType to set
	 */
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	/**
	 * @return the pLat
	 */
	public Double getpLat() {
		return pLat;
	}
	/**
	 * @param pLat the pLat to set
	 */
	public void setpLat(Double pLat) {
		this.pLat = pLat;
	}
	/**
	 * @return the pLog
	 */
	public Double getpLog() {
		return pLog;
	}
	/**
	 * @param pLog the pLog to set
	 */
	public void setpLog(Double pLog) {
		this.pLog = pLog;
	}
	/**
	 * @return the dLat
	 */
	public Double getdLat() {
		return dLat;
	}
	/**
	 * @param dLat the dLat to set
	 */
	public void setdLat(Double dLat) {
		this.dLat = dLat;
	}
	/**
	 * @return the dLog
	 */
	public Double getdLog() {
		return dLog;
	}
	/**
	 * @param dLog the dLog to set
	 */
	public void setdLog(Double dLog) {
		this.dLog = dLog;
	}
	/**
	 * @return the paymentType
	 */
	public String getPaymentType() {
		return paymentType;
	}
	/**
	 * @param paymentType the paymentType to set
	 */
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	/**
	 * @return the tip
	 */
	public double getTip() {
		return tip;
	}
	/**
	 * @param tip the tip to set
	 */
	public void setTip(double tip) {
		this.tip = tip;
	}
	/**
	 * @return the subTotal
	 */
	public double getSubTotal() {
		return subTotal;
	}
	/**
	 * @param subTotal the subTotal to set
	 */
	public void setSubTotal(double subTotal) {
		this.subTotal = subTotal;
	}
	/**
	 * @return the total
	 */
	public double getTotal() {
		return total;
	}
	/**
	 * @param total the total to set
	 */
	public void setTotal(double total) {
		this.total = total;
	}
	/**
	 * @return the fare
	 */
	public double getFare() {
		return fare;
	}
	/**
	 * @param fare the fare to set
	 */
	public void setFare(double fare) {
		this.fare = fare;
	}
	/**
	 * @return the extras
	 */
	public double getExtras() {
		return extras;
	}
	/**
	 * @param extras the extras to set
	 */
	public void setExtras(double extras) {
		this.extras = extras;
	}


}
