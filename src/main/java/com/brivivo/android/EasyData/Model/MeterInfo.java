/*
 * Holds meter readings for a trip: fare, tax, extras, total, distance and tip. Each is a double
 * that starts at 0.0 and is read and written through a getter and setter pair.
 */
package com.brivivo.android.EasyData.Model;

public class MeterInfo {
	private double _fare		= 0.0;
	private double _tax			= 0.0;
	private double _extras		= 0.0;
	private double _total		= 0.0;
	private double _distance	= 0.0;
	private double _tip			= 0.0;
	
	public double getFare() { return _fare; }
	public void setFare(double fare) { this._fare = fare; }
	
	public double getTax() { return _tax; }
	public void setTax(double tax) { this._tax = tax; }
	
	public double getExtras() { return _extras; }
	public void setExtras(double extras) { this._extras = extras; }
	
	/**
	 * Total is stored exactly as given and is not computed here from fare, tax, extras or tip.
	 */
	public double getTotal() { return _total; }
	public void setTotal(double total) { this._total = total; }
	
	public double getDistance() { return _distance; }
	public void setDistance(double distance) { this._distance = distance; }
	
	public double getTip() { return _tip; }
	public void setTip(double tip) { this._tip = tip; }
}
