/*
 * Connects to a separate taximeter app through a bound AIDL service and its broadcasts. connect()
 * checks the soft-meter flag in FEDController, registers mReceiver for two taximeter actions and
 * binds to the app's service. mServiceConnection stores the remote interface, sets the connection
 * state and rebinds when the link drops. mReceiver turns each broadcast into handler messages for
 * charges, meter state changes tracked in _meterStatus, and running fares. The command methods
 * call the remote interface and swallow every exception, so before binding completes they do
 * nothing.
 */
package com.brivivo.android.EasyData.Services;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brivivo.android.EasyData.FEDController;
import com.brivivo.android.EasyData.Model.MeterInfo;
import com.planetcoops.android.taximeter.ITaximeterService;

public class PlanetCoopsService extends TaximeterBaseService {
	// Debugging
    private static final String TAG = "PlanetCoopsService";
    
    private static final String TAXIMETER_PACKAGE = "com.planetcoops.android.taximeter";
	/**
	 * Built from the package name so the pair passed to setClassName in connect() names a
	 * component inside that package.
	 */
	private static final String TAXIMETER_SERVICE = TAXIMETER_PACKAGE + ".TaximeterService";
	private static final String TAXIMETER_BROADCAST = "com.planetcoops.intent.action.TAXIMETER";
	/**
	 * mReceiver tells charge broadcasts apart by this action, and it treats every broadcast as a
	 * possible state update.
	 */
	private static final String TAXIMETER_CHARGE_BROADCAST = "com.planetcoops.intent.action.TAXIMETER_CHARGE";
	
	// Member fields
	private ITaximeterService mTaximeterService = null;
	
    /**
     * Constructor for the Taximeter Service
     * @param context  The UI Activity Context
     * @param handler  A Handler to send messages back to the UI Activity
     */
    public PlanetCoopsService(Context context, Handler handler) {
    	super(context, handler, CT_SOFTWARE);
    }
    
    /**
     * Overloads of connect that this service doesn't use
     */
    @Override
    public synchronized void connect(String macAddress) {
    	// no-op
    }
    
    @Override
    public synchronized void connect(BluetoothDevice device) {
    	// no-op
    }
    
    /**
     * Start the Taximeter Service
     */
    @Override
    public synchronized void connect() {
    	// With the soft meter disabled nothing is registered or bound, so a later stop() throws
    	// IllegalArgumentException in its second try block, where it is caught.
    	if (!FEDController.getInstance()._gEnableSoftMeter) {
    		setState(STATE_NONE);
    		return;
    	}
    	setState(STATE_CONNECTING);
    	
    	// Register for broadcasts from the taximeter app
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(TAXIMETER_BROADCAST);
    	filter.addAction(TAXIMETER_CHARGE_BROADCAST);
    	// The receiver is registered before binding, so broadcasts that arrive while the bind is
    	// pending still reach it.
    	_context.registerReceiver(mReceiver, filter);
    	Intent i = new Intent();
    	i.setClassName(TAXIMETER_PACKAGE, TAXIMETER_SERVICE);
    	// Binding is asynchronous, so mTaximeterService stays null until onServiceConnected runs.
    	// BIND_AUTO_CREATE starts the remote service if it is not already running.
    	_context.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Stop all
     */
    @Override
    public synchronized void stop() {
    	// shutdown is sent before unbinding, while the interface is still usable. A null interface
    	// or a failed call is ignored.
    	try {
    		if (mTaximeterService != null)
    			mTaximeterService.shutdown();
		} catch (Exception e) {
		}
    	try {
            _context.unbindService(mServiceConnection);
    		_context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
    }

    @Override
	public int getMeterStatus() {
		// Returns 0 when the service is not bound, because the null dereference is caught, or when
		// the remote call fails.
		try {
			return mTaximeterService.getState();
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Show the app to start the meter
	 */
	@Override
	public void openTaximeter() {
		try {
			if (mTaximeterService.isAppRunning()) {
				mTaximeterService.bringToFront();
			} else {
				mTaximeterService.startup("");
				mTaximeterService.bringToFront();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void setVacant() {
		try {
			// 0 is the state that mReceiver reports as the meter stopping. setHired below sends 1,
			// which it reports as started.
			mTaximeterService.setState(0);
		} catch (Exception e) {
		}		
	}

	@Override
	public void setHired() {
		try {
			mTaximeterService.setState(1);
		} catch (Exception e) {
		}		
	}

    /*
     * ServiceConnection for binding and unbinding to the Taximeter Service
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Taximeter Service connected");
            mTaximeterService = ITaximeterService.Stub.asInterface(service);
            if (mTaximeterService != null) {
                try {
                	Log.i(TAG, "API version: " + mTaximeterService.getAPIVersion());
                    // A bound service with the API disabled counts as DISCONNECTED. A
                    // RemoteException here leaves the state at CONNECTING.
                    setState(mTaximeterService.isAPIEnabled() ? STATE_CONNECTED : STATE_DISCONNECTED);
                } catch (RemoteException e) {
                	Log.e(TAG, "RemoteException", e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Taximeter Service Disconnected");
            // The interface is cleared so later commands fall into their catch blocks, then
            // connect() registers and binds again.
            setState(STATE_DISCONNECTED);
            mTaximeterService = null;
            connect();
       }
    };
    
	/**
	 * Receiver to get information from the taximeter app.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	// If the charge was sent, output it
	    	String currencySymbol = intent.getStringExtra("currency");
		    // A charge broadcast is handled here and then still falls through to the state checks
		    // below, like every other broadcast.
		    if (TAXIMETER_CHARGE_BROADCAST.equals(intent.getAction())) {
		    	Log.i(TAG, String.format(
		    			"Taximeter Charge:\n" +
		    			"Extras: %s%.2f\n" +
		    			"Fare: %s%.2f\n" +
		    			"Tax: %s%.2f\n" +
		    			"Total: %s%.2f\n" +
		    			"Discount: %s%.2f\n" +
		    			"Tip: %s%.2f\n",
		    			currencySymbol, intent.getDoubleExtra("chargeable_extras", 0.0),
		    			currencySymbol, intent.getDoubleExtra("chargeable_fare", 0.0),
		    			currencySymbol, intent.getDoubleExtra("", 0.0),
		    			currencySymbol, intent.getDoubleExtra("total_fare", 0.0),
		    			currencySymbol, intent.getDoubleExtra("discount", 0.0),
		    			currencySymbol, intent.getDoubleExtra("", 0.0)
		    			));
		    	
		    	double fare = intent.getDoubleExtra("chargeable_fare", 0.0);
		    	double extras = intent.getDoubleExtra("chargeable_extras", 0.0);
		    	double tax = intent.getDoubleExtra("", 0.0);
		    	double total = intent.getDoubleExtra("total_fare", 0.0);
		    	double tip = intent.getDoubleExtra("", 0.0);
		
		    	MeterInfo meterInfo = new MeterInfo();
				meterInfo.setFare(fare);
				meterInfo.setTax(tax);
				meterInfo.setExtras(extras);
				meterInfo.setTotal(total);
				meterInfo.setTip(tip);
		    	// Message 108 carries the charge. sendToBack then asks the taximeter app to leave
		    	// the foreground, and this is skipped silently if the service is unbound.
		    	_handler.obtainMessage(108, meterInfo).sendToTarget();
                try {
                	mTaximeterService.sendToBack();
                } catch (Exception e) {
                }
		    }
		    
		    // A missing state extra reads as 0. Messages go out only on a change: with
		    // _meterStatus 1 and state 2, message 107 is sent and _meterStatus becomes 2, and a
		    // repeated 2 sends nothing from this block.
		    int state = intent.getIntExtra("state", 0);
		    if (_meterStatus != state) {
		    	if (state == 0) {
		    		Log.i(TAG, "Meter stopped");
		    		_handler.obtainMessage(105).sendToTarget();
		    	}
		    	else if (state == 1) {
		    		Log.i(TAG, "Meter started");
		    		// A start from TMS_VACANT sends 104, and a start from any other previous
		    		// status, such as 2, sends 106.
		    		if (_meterStatus == TMS_VACANT) {
		    			_handler.obtainMessage(104).sendToTarget();
		    		}
		    		else {
		    			_handler.obtainMessage(106).sendToTarget();
		    		}
		    	}
		    	else if (state == 2) {
		    		_handler.obtainMessage(107).sendToTarget();
		    	}
		    	// Stored for any new value, including values other than 0 to 2, which send no
		    	// message.
		    	_meterStatus = state;
		    }
		    
			// This block runs on every broadcast with state 1 or 2, even when the state has not
			// changed, so message 109 streams running fares. No tip is set on this MeterInfo.
			if (state == 1 ||
					state == 2) {
				double fare = intent.getDoubleExtra("chargeable_fare", 0.0);
				double extras = intent.getDoubleExtra("chargeable_extras", 0.0);
				double tax = intent.getDoubleExtra("", 0.0);
				double total = intent.getDoubleExtra("total_fare", 0.0);
			
				MeterInfo meterInfo = new MeterInfo();
				meterInfo.setFare(fare);
				meterInfo.setTax(tax);
				meterInfo.setExtras(extras);
				meterInfo.setTotal(total);
				_handler.obtainMessage(109, meterInfo).sendToTarget();
			}
		}
	};
}
