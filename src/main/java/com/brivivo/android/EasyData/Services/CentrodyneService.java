/*
 * Decodes framed messages from a Centrodyne taximeter and turns them into Handler messages.
 * process checks the frame's start and end bytes and its XOR check, answers unsupported commands
 * with 'Y', acknowledges the rest with 'Z', then dispatches on the command byte. The status
 * commands 'A' and 'J' compare the reported status with _meterStatus, post a message only when it
 * changes, then store it. Trip, running-fare and statistics frames are parsed from fixed-width
 * decimal fields that start three bytes into the frame. The whole of process is synchronized on
 * the service, so _meterStatus is read and written by one frame at a time.
 */
package com.brivivo.android.EasyData.Services;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brivivo.android.EasyData.FEDController;
import com.brivivo.android.EasyData.Model.MeterInfo;

/**
 * @brief Service for Centrodyne taximeters
 *  */

public class CentrodyneService extends TaximeterBaseService {
	private static final String TAG = "CentrodyneService";
	
	public CentrodyneService(Context context, Handler handler, int connectionType) {
		super(context, handler, connectionType);		
		
	}

	/**
	 * Not used
	 */
	public void setVacant() {
	}

	public void setConfiguration() {
		write('g', "0110");
	}

	public void process(byte[] buffer) {
		synchronized (this) {			
			// The buffer is logged before validation, so frames that are rejected still appear in
			// the log.
			Log.d(TAG, "PROCESS ("+buffer.length+" bytes): " + toPrintable(buffer, buffer.length));
						
			// A frame needs at least four bytes, starting with 0x02 and ending with 0x03; anything
			// else is dropped with no reply.
			if ( buffer.length < 4 || buffer[0] != 0x02 || buffer[buffer.length - 1] != 0x03) {
				return;
			}
			
			// The XOR of every byte except the final 0x03 must be zero. For example, 02 'Z' 58
			// passes, because 0x02 ^ 0x5A = 0x58 and 0x58 ^ 0x58 = 0.
			byte check = 0;
			for (int i = 0; i < buffer.length - 1; i++) {
				check ^= buffer[i];
			}

			if ( check != 0) {
				return;
			}
			
			// & 0xFF turns the byte into an unsigned value from 0 to 255 before the lookup.
			if ( SUPPORT_COMMANDS.indexOf(buffer[1] & 0xFF) < 0 ) {				
				write('Y', "");
				return;
			}

			// Acknowledge everything except the meter's own acknowledgements
			if ( buffer[1] != 'Z' && buffer[1] != 'Y') {
				if ( buffer[1] != '!' ) {
					// For any command except '!', the frame is dropped before the 'Z' reply and
					// before dispatch while _gCheckInOut is false and meterEnabled is true.
					if ( FEDController.getInstance()._gCheckInOut == false && FEDController.getInstance().meterEnabled == true ) {
						return;
					}					
				}
				
				write('Z', "");
			}
			
			switch(buffer[1]) {
				case '!': // Report statistics 
				{
					Log.i(TAG, "Meter statistics report");
					String stats = new String(buffer).substring(3);
					try {
						// The ten characters at offsets 41 to 50 after the header are scaled by
						// 100 and rounded to one decimal place. For example, "0000012345" gives
						// 123.45, which rounds to 123.5. Parse and range errors are only printed.
						double distanceUnits = Math.round(Double.parseDouble(stats.substring(41, 51))/10d)/10d;
						_handler.obtainMessage(110, 0, 0, distanceUnits).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 'O':
				{
					Log.i(TAG, "Meter statistics report");
					String stats = new String(buffer).substring(3);
					try {
						// The same scaling as the '!' report, but read from offsets 31 to 40 and
						// posted with the same code, 110.
						double distanceFromLast = Math.round(Double.parseDouble(stats.substring(31, 41))/10d)/10d;
						_handler.obtainMessage(110, 0, 0, distanceFromLast).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			
				case 'A': // Meter hired status request
				{
					// Only the low four bits of the status character are used, so '0' to '2' (0x30
					// to 0x32) map to 0 to 2.
					int status = buffer[3] & 0x0F; 
					Log.i(TAG, "Meter hired "+status);
					if ( status >= 0 && status <= 2 ) {
						// Has status changed?
						if ( _meterStatus != status ) {
							// Changed
							if ( status == 0) {						
								Log.i(TAG, "Meter stopped");
								_handler.obtainMessage(105).sendToTarget();
							} else if ( status == 1) {						
								Log.i(TAG, "Meter started");
								// A change to 1 posts 104 when the previous status was TMS_VACANT,
								// and 106 from any other status.
								if ( _meterStatus == TMS_VACANT ) {
									_handler.obtainMessage(104).sendToTarget();
								} else {
									_handler.obtainMessage(106).sendToTarget();
								}
							} else if ( status == 2) {						
								Log.i(TAG, "Meter requesting trip");
								// On status 2, command 'D' is sent back to the meter before 107 is
								// posted.
								write('D', "");
								_handler.obtainMessage(107).sendToTarget();
							}
						}
						
						_meterStatus = status;
					}
				}
				break;

				case 'J':
				{
					// buffer[5] is read as a decimal digit. With the lock set, a zero payment
					// status calls enable() while _gCheckInOut is true, and a non-zero one calls
					// disable() while it is false.
					if ( FEDController.getInstance()._gTaximeterLock == true) {
						int paymentStatus = Integer.parseInt(String.format("%c", buffer[5]));
						if (FEDController.getInstance()._gCheckInOut == true && paymentStatus == 0) {
							enable();
						} else if (FEDController.getInstance()._gCheckInOut == false && paymentStatus != 0) {
							disable();
						}
					}
				
					// Unlike 'A', buffer[3] is parsed as a decimal digit here, and status 3 is
					// also accepted, which posts 111.
					int status = Integer.parseInt(String.format("%c", buffer[3]));
					if ( status >= 0 && status <= 3 ) {
						// Has status changed?
						if ( _meterStatus != status ) {
							// Changed
							if ( status == 0) {						
								Log.i(TAG, "Meter stopped");
								_handler.obtainMessage(105).sendToTarget();
							} else if ( status == 1) {						
								Log.i(TAG, "Meter started");
								if ( _meterStatus == TMS_VACANT ) {
									_handler.obtainMessage(104).sendToTarget();
								} else {
									_handler.obtainMessage(106).sendToTarget();
								}
							} else if ( status == 2) {						
								Log.i(TAG, "Meter requesting trip");
								write('D', "");
								_handler.obtainMessage(107).sendToTarget();
							} else if ( status == 3) {
								_handler.obtainMessage(111).sendToTarget();
							}
						}
						
						_meterStatus = status;
					}
				}
				break;
					
				case 'K': // Meter trip data request
				{
					Log.i(TAG, "Meter trip data");					
					String trip = new String(buffer).substring(3);
					
					double fare = 0;
					double tax = 0;
					double extras = 0;
					double total = 0;
					double distance = 0;
					// Parsing stops at the first malformed field
					try {
						// The fields are fare (8 chars), tax (8), extras (4) and total (8) in
						// hundredths, then distance (8) in tenths. For example, "00001250" gives
						// 12.50. Fields after a parse failure stay 0, and the MeterInfo is posted
						// anyway.
						fare = Double.parseDouble(trip.substring(0, 8))/100d;
						tax = Double.parseDouble(trip.substring(8, 16))/100d;
						extras = Double.parseDouble(trip.substring(16, 20))/100d;
						total = Double.parseDouble(trip.substring(20, 28))/100d;
						distance = Double.parseDouble(trip.substring(28, 36))/10d;
					} catch (Exception e) {
						e.printStackTrace();
					}
							
					MeterInfo info = new MeterInfo();
					info.setFare(fare);
					info.setTax(tax);
					info.setExtras(extras);
					info.setTotal(total);
					info.setDistance(distance);
					_handler.obtainMessage(108, info).sendToTarget();
				}
				// fall through
				
				case 'L':
				{
					// This line is reached both for 'L' and after a 'K' frame.
					Log.i(TAG, "Meter busy "+(char)buffer[3]);
				}
				break;

				case 'h': // Meter running fare
					{
						Log.i(TAG, "Meter reports running fare");					
						String trip = new String(buffer).substring(3);
						
						double fare = 0;
						double extras = 0;
						double tax = 0;
						// Parsing stops at the first malformed field
						try {
							fare = Double.parseDouble(trip.substring(0, 8))/100d;
							extras = Double.parseDouble(trip.substring(8, 16))/100d;
							// Tax is a 3-character field, read only when more than 16 characters
							// follow the header. With 17 or 18 characters the substring throws,
							// and tax stays 0.
							if (trip.length() > 16)
								tax = Double.parseDouble(trip.substring(16, 19))/100d;
						} catch (Exception e) {
						}

						MeterInfo info = new MeterInfo();
						info.setFare(fare);
						info.setExtras(extras);
						info.setTax(tax);
						_handler.obtainMessage(109, info).sendToTarget();
					}
					break;

				default:
					break;
			}		
		}
	}

	/**
	 * Each capability query returns true unconditionally.
	 */
	public boolean supportsVacantSet() {
		return true;
	}

	public boolean supportsPaymentState() {
		return true;
	}

	public boolean supportsPing() {
		return true;
	}
}
