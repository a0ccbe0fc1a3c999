/*
 * A process-wide singleton ties the app together: Init loads settings, starts the device services
 * and the base link, and restores saved jobs from the database. Settings screens edit drafts, and
 * saveSettings(Context) commits them and rebuilds the devices. Meter and printer services report
 * to _serviceHandler, which updates the meter state and the selected job and relays every message
 * to the registered screen handlers. The base link sends escaped, optionally encrypted '|' lines
 * over UDP from one worker thread, and fromBase applies each reply on the main thread, moving jobs
 * between the active and completed lists and saving them.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.brivivo.android.EasyData.Model.CheckLicenseResult;
import com.brivivo.android.EasyData.Model.CreditCardInfo;
import com.brivivo.android.EasyData.Model.Job;
import com.brivivo.android.EasyData.Model.MessageTemplate;
import com.brivivo.android.EasyData.Model.MeterInfo;
import com.brivivo.android.EasyData.Services.CentrodyneService;
import com.brivivo.android.EasyData.Services.CreditCardService;
import com.brivivo.android.EasyData.Services.DatabaseHelper;
import com.brivivo.android.EasyData.Services.PCRBaseService;
import com.brivivo.android.EasyData.Services.PlanetCoopsService;
import com.brivivo.android.EasyData.Services.PulsarService;
import com.brivivo.android.EasyData.Services.SprtService;
import com.brivivo.android.EasyData.Services.TaximeterBaseService;
import com.brivivo.android.EasyData.Services.Tsm200Service;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The shared state of the app: the settings (preferences file "EasyData", committed keys with
 * their own types and "Temp_" String drafts), the runtime state the screens read, the taximeter and
 * printer/card reader services, and the push handlers the screens register for their messages.
 */
public class FEDController
{
	private static final String TAG = "FEDController";
	private static final String PREFS = "EasyData";

	public static final int CC_MAX_RETRY = 3;

	// Committed settings: key, type (S String, I int, L long, F float, B boolean), default
	private static final String[][] SETTINGS = {
		{"MovingGPS", "L", "120"}, {"NotMovingGPS", "L", "1200"}, {"JobBeep", "L", "5"}, {"ShortBreak", "L", "15"},
		{"ConfirmAmount", "F", "0.0"}, {"TextSize", "F", "16"}, {"DispatcherPhoneNumber", "S", ""},
		{"SmsTemplate", "S", ""}, {"ServiceURL", "S", ""}, {"DeviceID", "S", ""}, {"VehicleID", "S", ""},
		{"ListenPort", "S", ""}, {"BaseIp", "S", ""}, {"Port", "S", ""}, {"EncryptionKey", "S", ""}, {"EPWD", "S", ""},
		{"TaxiMeter", "S", "NONE"}, {"PCR", "S", "NONE"}, {"TaxiMeterType", "I", "0"}, {"PcrType", "I", "0"},
		{"TaxiMeterConnectionType", "I", "0"}, {"PcrConnectionType", "I", "0"}, {"ChangeVehicle", "B", "false"},
		{"SecondReceipt", "B", "false"}, {"DisableAccountTip", "B", "false"}, {"PrintAccountAddresses", "B", "false"},
		{"DisableAccountFare", "B", "false"}, {"DisablePassengers", "B", "false"}, {"EnableWheelchair", "B", "false"},
		{"DisablePreAuth", "B", "false"}, {"TakeJobWhileTaxiMeterIsON", "B", "false"}, {"MJMReceipts", "B", "false"},
		{"DisableTaxiMeterForUncompletedJobs", "B", "false"}, {"DisableNewJobFare", "B", "false"},
		{"DisableCashFare", "B", "false"}, {"DisableCreditFare", "B", "false"}, {"DisableOtherFare", "B", "false"},
		{"StopAutoCheckout", "L", "0"}, {"DisableAccountInput", "B", "false"}, {"MileageInput", "B", "false"},
		{"MileageSync", "B", "false"}, {"TaximeterLock", "B", "false"}, {"EnableCheckinPIN", "B", "false"},
		{"DisableTypedCreditCard", "B", "false"}, {"EnableIngenico", "S", "false"}, {"IngenicoURL", "S", ""},
		{"IngenicoUsername", "S", ""}, {"IngenicoPassword", "S", ""}, {"EnableSquare", "S", "false"},
		{"SquareClientID", "S", ""}};

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static FEDController _instance;

	// Settings
	public long _gShortBreak;
	/**
	 * These initial values equal the SETTINGS defaults and hold until Init runs loadSettings.
	 */
	public float _gTextSize = 16;
	public String _gDispatcherPhone = "", _gServiceUrl = "", _gVehicleID = "";
	public String _gListenPort = "", _gBaseIp = "", _gPort = "", _gEncryptionKey = "", _gEmergencyPassword = "";
	public String _gTaximeter = "NONE", _gPCR = "NONE";
	public int _gTaximeterType, _gPcrType, _gTaximeterConnectionType, _gPcrConnectionType;
	public boolean _gChangeVehicle, _gDisablePassengers, _gEnableWheelchair, _gDisablePreAuth, _gTakeJobWhileTaximeterON;
	/**
	 * _gEnableSoftMeter is not stored; loadSettings derives it from the meter type and connection
	 * type.
	 */
	public boolean _gMileageInput, _gMileageSync, _gTaximeterLock, _gEnableCheckinPIN, _gEnableIngenico, _gEnableSoftMeter;

	// Runtime state (driver, vehicle, emergency and check-in are kept across restarts by saveSettings())
	public String DeviceID = "";
	/**
	 * Stored under "DriverID", which is not in SETTINGS, so resetSettings leaves it; the same
	 * holds for CheckInOut and Emergency.
	 */
	public int _gDriverID;
	public boolean _gCheckInOut;
	/**
	 * Not persisted: it starts false on each launch and changes only through SendCheck or an AK
	 * line from the base.
	 */
	public boolean _gBookInOut;
	public boolean _gEmergency;
	/**
	 * Set by connectDevices: true with the soft meter or a configured meter address.
	 */
	public boolean meterEnabled;
	/**
	 * Holds the latest of codes 104 to 107 from the meter service; the main screen shows 105 as
	 * vacant and any other value as hired.
	 */
	public int meterStatus = 105;
	/**
	 * Set to null if the speech engine fails to start, so users must check for null.
	 */
	public TextToSpeech TTS;
	public boolean ShortBreakEnabled;
	/**
	 * Wall-clock milliseconds when the short break began; the link's one-second task ends the
	 * break ShortBreak minutes later.
	 */
	public long ShortBreakDT;
	public Device IngenicoSelectedDevice;
	public boolean IngenicoDeviceConnected;
	/**
	 * The card of the transaction in progress: CR lines are applied only while it is set, and
	 * completePayment clears it after a card payment.
	 */
	public CreditCardInfo creditCardInfo;

	// Screen navigation state
	public List<Job> jobs = new CopyOnWriteArrayList<Job>();
	/**
	 * Jobs whose status is at least Job.FINISHED, filled by Init from the database and by
	 * finishJob.
	 */
	public ArrayList<Job> completedJobs = new ArrayList<Job>();
	public String _cjobSelected;
	public int _cjobPoSelected;
	public boolean _iscJobSelected;
	public ArrayList<com.brivivo.android.EasyData.Model.Message> _lm;
	public ArrayList<MessageTemplate> _lmt;
	public int _messPoSelected = -1;
	public boolean _isMessageSelected, _isMessageTemplateSelected;
	public int _messagesIndex, _writeMessageIndex, _jobsIndex;
	public boolean _newJobPickUp, _newJobIndex;
	/**
	 * Empty until a screen selects a job, so until then getJob(getJobSelected()) matches only a
	 * job whose id is empty.
	 */
	private String _jobSelected = "";

	/**
	 * The application context, set by Init or by saveSettings(Context); null before either runs.
	 */
	private Context _context;
	private boolean _initialized;
	/**
	 * Moves work from the link and device threads onto the main thread.
	 */
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so push can iterate while screens register or remove handlers.
	 */
	private final List<Handler> _pushHandlers = new CopyOnWriteArrayList<Handler>();
	/**
	 * Built lazily by the getters and dropped by connectDevices, so the next get uses the new
	 * settings.
	 */
	private TaximeterBaseService _taximeterService;
	private PCRBaseService _pcrService;
	/**
	 * Device connections to make: 1 for the taximeter, 2 for the PCR.
	 */
	private final LinkedBlockingQueue<Integer> _connectQueue = new LinkedBlockingQueue<Integer>();
	/**
	 * Non-null while the connect worker runs; read and written only under this object's lock.
	 */
	private Thread _connectThread;

	// Every message from the taximeter and PCR services: keep the meter state, then relay
	private final Handler _serviceHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// Codes 104 to 107 replace meterStatus; code 108 copies the trip totals to a job.
			if (msg.what >= 104 && msg.what <= 107)
				meterStatus = msg.what;
			else if (msg.what == 108)
			{
				// Code 108 must carry a MeterInfo in obj, or the cast throws.
				MeterInfo meterInfo = (MeterInfo) msg.obj;
				// The trip belongs to the job the screens will take payment for
				Job job = getJob(getJobSelected());
				// With no selection a lone active job takes the trip; with several jobs and none
				// selected, the totals are only relayed.
				if (job == null && jobs.size() == 1)
					job = jobs.get(0);
				if (job != null)
				{
					job.setFare(meterInfo.getFare());
					job.setExtras(meterInfo.getExtras());
					job.setTax(meterInfo.getTax());
					job.setTotal(meterInfo.getTotal());
					job.setDistance(meterInfo.getDistance());
				}
			}
			// Relayed after the update above, so screens handling the message read the new meter
			// state and job totals.
			push(msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	};

	/**
	 * Synchronized so threads calling at the same moment cannot create two instances.
	 */
	public static synchronized FEDController getInstance()
	{
		if (_instance == null)
			_instance = new FEDController();
		return _instance;
	}

	public void Init(Activity activity)
	{
		// Runs once per process; later calls, from recreated screens, return here.
		if (_initialized)
			return;
		_initialized = true;
		// The application context outlives the activity, so keeping it does not hold a closed
		// screen.
		_context = activity.getApplicationContext();
		loadSettings();
		TTS = new TextToSpeech(_context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status)
			{
				if (status != TextToSpeech.SUCCESS)
					TTS = null;
			}
		});
		// After loadSettings, because the services and the connect queue depend on the loaded
		// device settings.
		connectDevices();
		// Created before startLink, since fromBase writes through _db as soon as a base line
		// arrives.
		_db = new DatabaseHelper(_context);
		// Saved jobs split by status: Job.FINISHED and above go to completedJobs, the rest to
		// jobs.
		for (Job job : _db.getJobs())
			if (job.getStatus() >= Job.FINISHED)
				completedJobs.add(job);
			else
				jobs.add(job);
		startLink();
	}

	private SharedPreferences prefs(Context context)
	{
		// A null context falls back to _context; with both null this throws, so code running
		// before Init must pass a context.
		return (context != null ? context : _context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// The committed value of a setting as the String its draft holds
	private static String committedText(SharedPreferences p, String[] s)
	{
		// The type letter picks the getter and the default text is parsed the same way, e.g. "120"
		// for MovingGPS becomes the long 120 and then the text "120" again.
		switch (s[1].charAt(0))
		{
		case 'I': return String.valueOf(p.getInt(s[0], Integer.parseInt(s[2])));
		case 'L': return String.valueOf(p.getLong(s[0], Long.parseLong(s[2])));
		case 'B': return String.valueOf(p.getBoolean(s[0], Boolean.parseBoolean(s[2])));
		case 'F':
			float f = p.getFloat(s[0], Float.parseFloat(s[2]));
			// TextSize is shown whole: a stored 16.0 becomes "16", while ConfirmAmount 0.0 stays
			// "0.0".
			return s[0].equals("TextSize") ? String.valueOf(Math.round(f)) : String.valueOf(f);
		// 'S' and any other letter read a String.
		default: return p.getString(s[0], s[2]);
		}
	}

	private void loadSettings()
	{
		// Reads only the settings that have fields here; the rest, such as JobBeep, are not loaded
		// into this object.
		SharedPreferences p = prefs(null);
		_gShortBreak = p.getLong("ShortBreak", 15);
		_gTextSize = p.getFloat("TextSize", 16);
		_gDispatcherPhone = p.getString("DispatcherPhoneNumber", "");
		_gServiceUrl = p.getString("ServiceURL", "");
		_gVehicleID = p.getString("VehicleID", "");
		_gListenPort = p.getString("ListenPort", "");
		_gBaseIp = p.getString("BaseIp", "");
		_gPort = p.getString("Port", "");
		_gEncryptionKey = p.getString("EncryptionKey", "");
		_gEmergencyPassword = p.getString("EPWD", "");
		_gTaximeter = p.getString("TaxiMeter", "NONE");
		_gPCR = p.getString("PCR", "NONE");
		_gTaximeterType = p.getInt("TaxiMeterType", 0);
		_gPcrType = p.getInt("PcrType", 0);
		_gTaximeterConnectionType = p.getInt("TaxiMeterConnectionType", 0);
		_gPcrConnectionType = p.getInt("PcrConnectionType", 0);
		_gChangeVehicle = p.getBoolean("ChangeVehicle", false);
		_gDisablePassengers = p.getBoolean("DisablePassengers", false);
		_gEnableWheelchair = p.getBoolean("EnableWheelchair", false);
		_gDisablePreAuth = p.getBoolean("DisablePreAuth", false);
		_gTakeJobWhileTaximeterON = p.getBoolean("TakeJobWhileTaxiMeterIsON", false);
		_gMileageInput = p.getBoolean("MileageInput", false);
		_gMileageSync = p.getBoolean("MileageSync", false);
		_gTaximeterLock = p.getBoolean("TaximeterLock", false);
		_gEnableCheckinPIN = p.getBoolean("EnableCheckinPIN", false);
		// Stored as the String "true" or "false", not a boolean; any other text gives false.
		_gEnableIngenico = Boolean.valueOf(p.getString("EnableIngenico", "false"));
		// Example: a TaxiMeterType of TM_PLANETCOOPS, or connection type CT_SOFTWARE, turns the
		// soft meter on whatever the TaxiMeter address says.
		_gEnableSoftMeter = _gTaximeterType == TaximeterBaseService.TM_PLANETCOOPS
				|| _gTaximeterConnectionType == TaximeterBaseService.CT_SOFTWARE;
		// Runtime keys written by saveSettings(), restored so a restart keeps the driver, check-in
		// and emergency state.
		_gDriverID = p.getInt("DriverID", 0);
		_gCheckInOut = p.getBoolean("CheckInOut", false);
		_gEmergency = p.getBoolean("Emergency", false);
	}

	/** Writes one draft ("Temp_" key) and marks the settings as being edited. */
	public void saveTemptSettings(Context context, String key, String value)
	{
		// The value is stored unparsed; saveSettings(Context) converts it to the setting's type on
		// commit.
		prefs(context).edit().putString(key, value).putString("IsEditting", "true").commit();
	}

	/** Copies every committed setting into its draft, discarding what was typed. */
	public void saveTemptSettings(Context context)
	{
		// Each draft starts from the committed value, formatted by committedText.
		SharedPreferences p = prefs(context);
		SharedPreferences.Editor e = p.edit();
		for (String[] s : SETTINGS)
			e.putString("Temp_" + s[0], committedText(p, s));
		e.commit();
	}

	public void setEditing(Context context, String flag)
	{
		// The flag is stored as text, matching the "true" and "false" the other writers use.
		prefs(context).edit().putString("IsEditting", flag).commit();
	}

	/** Commits every draft with its setting's type; a draft that does not parse keeps the old value. */
	public void saveSettings(Context context)
	{
		SharedPreferences p = prefs(context);
		SharedPreferences.Editor e = p.edit();
		for (String[] s : SETTINGS)
		{
			// A missing draft falls back to the committed value, so that setting is written back
			// unchanged.
			String v = p.getString("Temp_" + s[0], committedText(p, s));
			try
			{
				switch (s[1].charAt(0))
				{
				// Number drafts are trimmed first: a typed " 30 " for ShortBreak commits 30.
				case 'I': e.putInt(s[0], Integer.parseInt(v.trim())); break;
				case 'L': e.putLong(s[0], Long.parseLong(v.trim())); break;
				case 'F': e.putFloat(s[0], Float.parseFloat(v.trim())); break;
				// parseBoolean never throws: only "true", in any letter case, gives true, and
				// anything else commits false.
				case 'B': e.putBoolean(s[0], Boolean.parseBoolean(v.trim())); break;
				// Strings are stored as typed, untrimmed.
				default: e.putString(s[0], v);
				}
			}
			catch (NumberFormatException ex)
			{
				// Nothing is put for this key, so e.g. a JobBeep draft "abc" leaves the old
				// JobBeep in place.
				Log.w(TAG, "Kept " + s[0] + ": not a number: " + v);
			}
		}
		// One commit writes every setting and clears the editing flag together.
		e.putString("IsEditting", "false").commit();
		// Lets prefs(null) work in loadSettings when this runs before Init.
		if (_context == null)
			_context = context.getApplicationContext();
		// Reload, then rebuild the services, so new device addresses and types take effect without
		// a restart.
		loadSettings();
		connectDevices();
	}

	/** Persists the runtime state: driver, vehicle, check-in and emergency; tells the base of a changed emergency. */
	public synchronized void saveSettings()
	{
		// Before Init there is no context to write with, so nothing is saved or sent.
		if (_context == null)
			return;
		// Compared with the stored flag before the commit below, so EM goes to the base only when
		// the emergency state changed.
		if (_gEmergency != prefs(null).getBoolean("Emergency", false))
			send("EM", _gEmergency ? 1 : 0);
		// VehicleID is also a committed setting; whichever save runs last decides its stored
		// value.
		prefs(null).edit().putInt("DriverID", _gDriverID).putString("VehicleID", _gVehicleID).putBoolean("CheckInOut", _gCheckInOut)
				.putBoolean("Emergency", _gEmergency).commit();
	}

	/** Restores every setting to its default, in the committed keys and the drafts. */
	public void resetSettings(Context context)
	{
		SharedPreferences.Editor e = prefs(context).edit();
		for (String[] s : SETTINGS)
		{
			// Removing the committed key makes committedText return the default.
			e.remove(s[0]);
			// Drafts get the default text so the commit below writes typed defaults; keys outside
			// SETTINGS stay as they are.
			e.putString("Temp_" + s[0], s[2]);
		}
		e.commit();
		// Commits the drafts, reloads the fields and reconnects the devices.
		saveSettings(context);
	}

	/** Asks the licence host whether this device (DeviceID) may run the app. Never null. */
	public CheckLicenseResult checkLicense(Context context)
	{
		try
		{
			// A blocking network call: Android refuses network access on the main thread, so
			// callers must run this on a worker thread.
			OkHttpClient client = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
					.readTimeout(10, TimeUnit.SECONDS).build();
			JSONObject json = new JSONObject();
			json.put("id", DeviceID);
			Request request = new Request.Builder().url("http://license.example:8082/easydata/license/check")
					.post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString())).build();
			Response response = client.newCall(request).execute();
			// A body that is not JSON throws and is answered by the catch below.
			JSONObject answer = new JSONObject(response.body().string());
			// A missing "valid" reads as false and a missing "message" as null.
			return new CheckLicenseResult(answer.optBoolean("valid"), answer.optString("message", null));
		}
		catch (Exception e)
		{
			Log.e(TAG, "licence check failed", e);
			// Any failure, network or parse, denies the licence with a fixed message.
			return new CheckLicenseResult(false, "Could not reach the licence server.");
		}
	}

	public void setPushHandler(Handler handler)
	{
		// Null and repeated handlers are ignored, so registering twice still delivers each message
		// once.
		if (handler != null && !_pushHandlers.contains(handler))
			_pushHandlers.add(handler);
	}

	public void removePushHandler(Handler handler)
	{
		_pushHandlers.remove(handler);
	}

	/** Sends a copy of the message to every registered push handler. */
	void push(int what, int arg1, int arg2, Object obj)
	{
		// A Message can be sent only once, so each handler gets its own copy with the same fields.
		for (Handler h : _pushHandlers)
			android.os.Message.obtain(h, what, arg1, arg2, obj).sendToTarget();
	}

	private static boolean isDevice(String address)
	{
		// Null, empty and "NONE" all mean no device is configured.
		return address != null && address.length() > 0 && !address.equals("NONE");
	}

	// Builds the services for the settings and connects the configured ones
	private synchronized void connectDevices()
	{
		// Old services are stopped so their connections close before new ones start.
		if (_taximeterService != null)
			_taximeterService.stop();
		if (_pcrService != null)
			_pcrService.stop();
		// Cleared so the getters rebuild from the current settings on next use.
		_taximeterService = null;
		_pcrService = null;
		meterEnabled = _gEnableSoftMeter || isDevice(_gTaximeter);
		// The meter is queued ahead of the PCR.
		if (meterEnabled)
			enqueueBluetooth(1);
		if (isDevice(_gPCR))
			enqueueBluetooth(2);
	}

	public synchronized TaximeterBaseService getTaximeterService()
	{
		// Choice order: the soft meter first; no meter address gives the plain base service;
		// otherwise TaxiMeterType picks one of the two device services.
		if (_taximeterService == null)
		{
			if (_gEnableSoftMeter)
				_taximeterService = new PlanetCoopsService(_context, _serviceHandler);
			else if (!isDevice(_gTaximeter))
				_taximeterService = new TaximeterBaseService(_context, _serviceHandler, _gTaximeterConnectionType);
			else if (_gTaximeterType == TaximeterBaseService.TM_CENTRODYNE)
				_taximeterService = new CentrodyneService(_context, _serviceHandler, _gTaximeterConnectionType);
			else
				_taximeterService = new PulsarService(_context, _serviceHandler, _gTaximeterConnectionType);
		}
		return _taximeterService;
	}

	public synchronized PCRBaseService getPcrService()
	{
		if (_pcrService == null)
		{
			// No PCR address gives the plain base service; PcrType 1 picks one printer service and
			// every other type the other.
			if (!isDevice(_gPCR))
				_pcrService = new PCRBaseService(_context, _serviceHandler, _gPcrConnectionType);
			else if (_gPcrType == 1)
				_pcrService = new Tsm200Service(_context, _serviceHandler, _gPcrConnectionType);
			else
				_pcrService = new SprtService(_context, _serviceHandler, _gPcrConnectionType);
		}
		return _pcrService;
	}

	/** Queues a connection of the taximeter (1) or the PCR (2); devices connect one at a time. */
	public synchronized void enqueueBluetooth(int which)
	{
		// Queued first, so a worker already running picks it up without a new thread.
		_connectQueue.add(which);
		if (_connectThread != null)
			return;
		_connectThread = new Thread("DeviceConnect") {
			public void run()
			{
				try
				{
					while (true)
					{
						// The worker quits after 5 seconds with nothing queued.
						Integer next = _connectQueue.poll(5, TimeUnit.SECONDS);
						if (next == null)
							break;
						if (next == 1)
						{
							TaximeterBaseService meter = getTaximeterService();
							// The soft meter connects with no address; with neither soft meter nor
							// address nothing connects, and the wait below ends at once unless the
							// service reports state 2.
							if (_gEnableSoftMeter)
								meter.connect();
							else if (isDevice(_gTaximeter))
								meter.connect(_gTaximeter);
							// Waiting here keeps connections one at a time: the next item is taken
							// only after this device stops connecting or 30 s pass.
							waitConnecting(meter, null);
						}
						else if (isDevice(_gPCR))
						{
							PCRBaseService pcr = getPcrService();
							pcr.connect(_gPCR);
							waitConnecting(null, pcr);
						}
					}
				}
				catch (Exception e)
				{
					// Any exception, including an interruption, ends the worker; items still
					// queued are handled below.
					Log.e(TAG, "device connect", e);
				}
				synchronized (FEDController.this)
				{
					_connectThread = null;
					// An item added while the worker was exiting saw _connectThread still set and
					// started no thread; re-queueing one item here starts a new worker, which also
					// drains the rest.
					if (!_connectQueue.isEmpty())
						enqueueBluetooth(_connectQueue.poll());
				}
			}
		};
		_connectThread.start();
	}

	// Waits while a device is still connecting (state 2), at most 30 s
	private static void waitConnecting(TaximeterBaseService meter, PCRBaseService pcr) throws InterruptedException
	{
		// Returns as soon as the state is no longer 2; meter is used when non-null, else pcr,
		// which must then not be null.
		for (int i = 0; i < 300 && (meter != null ? meter.getState() : pcr.getState()) == 2; i++)
			Thread.sleep(100);
	}

	public void showPopup(Context context)
	{
		Toast.makeText(context, "Sent to the base", Toast.LENGTH_SHORT).show();
	}

	// Base link: one line of text per UDP datagram, fields split by '|' (README "Base protocol")

	private DatabaseHelper _db;
	/**
	 * One socket both sends to the base and receives from it; openLink replaces it when ListenPort
	 * changes.
	 */
	private DatagramSocket _socket;
	private String _socketPort;
	/**
	 * The last template list the base sent, kept so loadMessageTemplate can fill _lmt at once.
	 */
	private final ArrayList<MessageTemplate> _templates = new ArrayList<MessageTemplate>();
	/**
	 * One daemon thread runs the opens, sends and timer in order, so sends never overlap and leave
	 * in call order.
	 */
	private final ScheduledExecutorService _link = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "BaseLink");
			t.setDaemon(true);
			return t;
		}
	});

	// Listens to the base from the start, and ends a short break after ShortBreak minutes with a book-in
	private void startLink()
	{
		// Opening at start lets base lines arrive before the app sends anything.
		_link.execute(new Runnable() {
			public void run()
			{
				try
				{
					// With no BaseIp there is nothing to open; send opens the link on first use
					// once one is set.
					if (_gBaseIp.trim().length() > 0)
						openLink();
				}
				catch (Exception e)
				{
					// A ListenPort that is not a number throws here and is only logged; send tries
					// again later.
					Log.e(TAG, "base link", e);
				}
			}
		});
		_link.scheduleWithFixedDelay(new Runnable() {
			public void run()
			{
				// ShortBreak is in minutes and ShortBreakDT in milliseconds: with 15 the break
				// ends 900000 ms after it began, checked once a second.
				if (ShortBreakEnabled && System.currentTimeMillis() - ShortBreakDT >= _gShortBreak * 60000)
					_mainHandler.post(new Runnable() {
						public void run()
						{
							// The check above runs once a second, so several posts can queue
							// before the first runs; checking again here lets only one send the
							// book-in.
							if (!ShortBreakEnabled)
								return;
							ShortBreakEnabled = false;
							// booking true with bookIn true sends BI; driver 0 and an empty
							// vehicle keep the current ids.
							SendCheck(_context, false, true, false, true, 0, "", 0, "");
						}
					});
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	// The socket the app sends from and listens on: ListenPort (empty = any free port), opened again when it changes
	private synchronized DatagramSocket openLink() throws Exception
	{
		// Reused while ListenPort is the same text it was opened with.
		if (_socket != null && _gListenPort.equals(_socketPort))
			return _socket;
		// Closing makes the old receiver's receive throw and its loop end, since its socket is now
		// closed.
		if (_socket != null)
			_socket.close();
		// A non-numeric ListenPort throws NumberFormatException to the caller.
		final DatagramSocket socket = new DatagramSocket(_gListenPort.trim().length() > 0 ? Integer.parseInt(_gListenPort.trim()) : 0);
		_socket = socket;
		_socketPort = _gListenPort;
		Thread receiver = new Thread("BaseReceive") {
			public void run()
			{
				// 65536 bytes holds any UDP payload, so no datagram is cut short; reusing the
				// buffer works because each packet is copied out below.
				byte[] buffer = new byte[65536];
				while (!socket.isClosed())
				{
					try
					{
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						// Only the received length is copied, then decrypted when a key is set,
						// then decoded as UTF-8.
						final String text = new String(cipher(false, Arrays.copyOf(packet.getData(), packet.getLength())), "UTF-8");
						// fromBase changes shared state and shows toasts, so it runs on the main
						// thread.
						_mainHandler.post(new Runnable() {
							public void run()
							{
								fromBase(text);
							}
						});
					}
					catch (Exception e)
					{
						// A bad datagram is logged and skipped; the loop ends only once the socket
						// is closed.
						Log.w(TAG, "base receive", e);
					}
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
		return socket;
	}

	// AES (key: SHA-256 of EncryptionKey, CBC, the IV first) when EncryptionKey is set, else the text as it is
	private byte[] cipher(boolean encrypt, byte[] data) throws Exception
	{
		// An empty key sends and receives plain text, so both ends must agree on whether a key is
		// set.
		if (_gEncryptionKey.length() == 0)
			return data;
		// Hashing the key text gives 32 bytes, so a key of any length yields an AES-256 key.
		SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(_gEncryptionKey.getBytes("UTF-8")), "AES");
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (!encrypt)
		{
			// Incoming data is 16 IV bytes then ciphertext; shorter input throws and the receiver
			// skips it.
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
			return c.doFinal(data, 16, data.length - 16);
		}
		// A fresh random IV for each message, so equal lines encrypt differently.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] out = c.doFinal(data);
		// Output is the IV then the ciphertext: a 20-byte line pads to 32 bytes and goes out as
		// 48.
		byte[] all = Arrays.copyOf(iv, 16 + out.length);
		System.arraycopy(out, 0, all, 16, out.length);
		return all;
	}

	// '%', '|' and line breaks inside a field travel as %25, %7C, %0D and %0A
	private static String escape(String s)
	{
		// '%' is escaped first so the %7C made for '|' is not escaped again; example: "a|b%"
		// becomes "a%7Cb%25".
		return s.replace("%", "%25").replace("|", "%7C").replace("\r", "%0D").replace("\n", "%0A");
	}

	private static String unescape(String s)
	{
		// %25 is undone last, so an escaped literal "%7C", sent as "%257C", comes back as "%7C"
		// and not as '|'.
		return s.replace("%0A", "\n").replace("%0D", "\r").replace("%7C", "|").replace("%25", "%");
	}

	// Sends code|vehicle|driver|fields... to BaseIp:Port off the main thread; false when no base is set
	private boolean send(String code, Object... fields)
	{
		// false means only that no base is configured; true means queued, not delivered.
		if (_gBaseIp.trim().length() == 0 || _gPort.trim().length() == 0)
			return false;
		// The driver id is an int and needs no escaping; example: send("TJ", 42) with vehicle V1
		// and driver 7 gives "TJ|V1|7|42".
		final StringBuilder line = new StringBuilder(code).append('|').append(escape(_gVehicleID)).append('|').append(_gDriverID);
		// Each field goes through String.valueOf, so a null becomes the text "null" and a char
		// such as 'C' becomes "C".
		for (Object field : fields)
			line.append('|').append(escape(String.valueOf(field)));
		// Captured now, so a settings change before the queued send runs does not redirect it.
		final String host = _gBaseIp.trim(), port = _gPort.trim();
		_link.execute(new Runnable() {
			public void run()
			{
				try
				{
					byte[] data = cipher(true, line.toString().getBytes("UTF-8"));
					// openLink runs on the link thread and reuses the open socket unless
					// ListenPort changed.
					openLink().send(new DatagramPacket(data, data.length, InetAddress.getByName(host), Integer.parseInt(port)));
				}
				catch (Exception e)
				{
					Log.e(TAG, "base send " + line, e);
					// A failure is reported only here, by log and toast; the caller has already
					// returned true.
					toast("Could not reach the base.");
				}
			}
		});
		return true;
	}

	private void toast(final String text)
	{
		// Toasts need the main thread, and this is called from the link thread.
		_mainHandler.post(new Runnable() {
			public void run()
			{
				Toast.makeText(_context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	// Applies one line from the base, on the main thread
	private void fromBase(String text)
	{
		// The -1 limit keeps trailing empty fields, so "AK|1|0|" still has four fields, the last
		// one empty.
		String[] f = text.split("\\|", -1);
		// Unescaped after splitting, so a '|' sent as %7C stays inside its field.
		for (int i = 0; i < f.length; i++)
			f[i] = unescape(f[i]);
		// Lines of an unknown type or with too few fields are ignored.
		if (f[0].equals("AK") && f.length >= 4)
		{
			// The base's answer: the vehicle's check-in and booking as the base has them, and a text for the driver
			boolean changed = _gBookInOut != f[2].equals("1") || _gCheckInOut != f[1].equals("1");
			_gBookInOut = f[2].equals("1");
			// setCheckIn runs only on a real change, since it locks or unlocks the meter and
			// saves.
			if (_gCheckInOut != f[1].equals("1"))
				setCheckIn(f[1].equals("1"));
			if (changed)
				push(305, 0, 0, null);
			Toast.makeText(_context, f[3], Toast.LENGTH_LONG).show();
		}
		else if (f[0].equals("JB") && f.length >= 13)
		{
			// JB|id|status|name|phone|passengers|pickup|pickup zone|drop-off|drop-off
			// zone|price|time|vehicle type|comment lines; a known id updates that job in place.
			Job job = getJob(f[1]);
			boolean added = job == null;
			if (added)
			{
				job = new Job();
				job.setJobID(f[1]);
			}
			job.setStatus(Integer.parseInt(f[2]));
			job.setPassengerName(f[3]);
			job.setPhone(f[4]);
			job.setNumPass(f[5]);
			job.setpAddress(f[6]);
			job.setpZone(f[7]);
			job.setdAddress(f[8]);
			job.setdZone(f[9]);
			job.setPrice(f[10]);
			job.setpTime(f[11]);
			job.setVehicleType(f[12]);
			// Every field after f[12] is a comment line; a line of exactly 13 fields gives an
			// empty list.
			job.setComment(new ArrayList<String>(Arrays.asList(f).subList(13, f.length)));
			// The pickup date is stamped the first time the job is seen as LOADED and kept on
			// later updates.
			if (job.getStatus() == Job.LOADED && job.getPickupDate() == null)
				job.setPickupDate(new Date());
			if (added)
				jobs.add(job);
			// Saved on every JB line, new or updated; push 303 announces a new job and 304 a
			// changed one.
			_db.addOrUpdateJob(job);
			push(added ? 303 : 304, 0, 0, job);
		}
		else if (f[0].equals("JR") && f.length >= 3 && getJob(f[1]) != null)
			finishJob(getJob(f[1]), Integer.parseInt(f[2]));
		else if (f[0].equals("MS") && f.length >= 3)
		{
			com.brivivo.android.EasyData.Model.Message message = new com.brivivo.android.EasyData.Model.Message();
			message.setRecipient(f[1]);
			message.setContent(f[2]);
			// Created here on the first message if nothing set it before.
			if (_lm == null)
				_lm = new ArrayList<com.brivivo.android.EasyData.Model.Message>();
			_lm.add(message);
			Toast.makeText(_context, "New message from " + f[1], Toast.LENGTH_LONG).show();
		}
		else if (f[0].equals("TP"))
		{
			// TP replaces the whole template list; a bare "TP" leaves it empty.
			_templates.clear();
			for (int i = 1; i < f.length; i++)
			{
				MessageTemplate template = new MessageTemplate();
				template.setTemplateValue(f[i]);
				_templates.add(template);
			}
			// _lmt is refilled in place, so a screen holding that list sees the new templates.
			if (_lmt != null)
			{
				_lmt.clear();
				_lmt.addAll(_templates);
			}
		}
		// Card transactions and job payments
		else if (f[0].equals("CR") && f.length >= 5 && creditCardInfo != null)
		{
			// CR|status|approval code|balance (empty: none)|text: the answer to sendCreditCard
			creditCardInfo.setStatus(f[1].charAt(0));
			creditCardInfo.setApprovalCode(f[2]);
			// An empty balance field means none: hasBalance turns false and the stored balance is
			// left as it was.
			creditCardInfo.setHasBalance(f[3].length() > 0);
			if (f[3].length() > 0)
				creditCardInfo.setBalance(Double.parseDouble(f[3]));
			creditCardInfo.setMessage(f[4]);
			// arg1 carries the status character as an int for the screen waiting on this card
			// transaction.
			push(301, f[1].charAt(0), 0, creditCardInfo);
		}
		else if (f[0].equals("PR") && f.length >= 4 && getJob(f[1]) != null)
		{
			// PR|job|status|text[|approval code|payment type|fare|extras|tip|total|account id|account name]
			Toast.makeText(_context, f[3], Toast.LENGTH_LONG).show();
			// Only an "A" line with all twelve fields completes the payment; anything else,
			// including a short "A" line, is pushed as 301 with the status character.
			if (f[2].equals("A") && f.length >= 12)
				completePayment(getJob(f[1]), f);
			else
				push(301, f[2].charAt(0), 0, getJob(f[1]));
		}
	}

	// A job that is paid or that the base closed (cancelled, no show, ...) leaves the active jobs for the completed ones
	private void finishJob(Job job, int status)
	{
		// The status is the base's for JR lines and Job.FINISHED after a payment.
		job.setStatus(status);
		job.setCompletedDate(new Date());
		// Moved before saving and pushing, so handlers of 302 find the job already in
		// completedJobs.
		jobs.remove(job);
		completedJobs.add(job);
		_db.addOrUpdateJob(job);
		push(302, 2, 0, job);
	}

	// Checked in: the meter unlocks; checked out: it locks. Kept across restarts.
	private void setCheckIn(boolean checkedIn)
	{
		// getTaximeterService builds a service if none exists, so this also works with no meter
		// configured.
		_gCheckInOut = checkedIn;
		if (checkedIn)
			getTaximeterService().enable();
		else
			getTaximeterService().disable();
		// Saving also sends EM if the emergency flag changed since the last save.
		saveSettings();
	}

	public void SendCheck(Context context, boolean checkIn, boolean bookIn, boolean reserved, boolean booking,
			int driverId, String vehicleId, float mileage, String token)
	{
		// A driver id of 0 or less and an empty vehicle id keep the current ones.
		if (driverId > 0)
			_gDriverID = driverId;
		if (vehicleId != null && vehicleId.length() > 0)
			_gVehicleID = vehicleId;
		// Booking only sends BI or BO and leaves check-in alone; otherwise check-in is applied and
		// saved before CI or CO goes out with mileage and token.
		if (booking)
		{
			_gBookInOut = bookIn;
			send(bookIn ? "BI" : "BO");
		}
		else
		{
			// setCheckIn saves, so the ids set above are stored too.
			setCheckIn(checkIn);
			send(checkIn ? "CI" : "CO", mileage, token);
		}
	}

	public void SendCheckChangeZone(Context context, String zone)
	{
		send("ZN", zone);
	}

	public void functionCheckStatus(Context context)
	{
		// ST carries no fields beyond vehicle and driver.
		send("ST");
	}

	public boolean sendNewJob(boolean pickUp, int numPass, boolean wheelchair)
	{
		// Returns send's result, false when no base is configured; flags travel as 1 or 0.
		return send("NJ", pickUp ? 1 : 0, numPass, wheelchair ? 1 : 0);
	}

	public void sendTakeJob(long jobId)
	{
		send("TJ", jobId);
	}

	public void sendRejectJob(long jobId)
	{
		send("RJ", jobId);
	}

	public void sendPickUp(long jobId)
	{
		// The job's current state is saved before PU goes out; an unknown id still sends PU.
		Job job = getJob(String.valueOf(jobId));
		if (job != null)
			_db.addOrUpdateJob(job);
		send("PU", jobId);
	}

	public void sendNoShow(long jobId)
	{
		send("NS", jobId);
	}

	public void sendMessage(String recipient, String text)
	{
		send("MS", recipient, text);
	}

	/** The templates the base sent last, at once; the base's fresh list follows into _lmt. */
	public void loadMessageTemplate(Context context)
	{
		// Created once from the cached templates; later calls keep the same list, which the TP
		// reply refills.
		if (_lmt == null)
			_lmt = new ArrayList<MessageTemplate>(_templates);
		send("TP");
	}

	public String getJobSelected()
	{
		return _jobSelected;
	}

	public void setJobSelected(String id)
	{
		_jobSelected = id;
	}

	public Job getJob(String id)
	{
		int i = indexJob(id);
		return i < 0 ? null : jobs.get(i);
	}

	public int indexJob(String id)
	{
		// Linear search by id; a null id, or no match, gives -1.
		for (int i = 0; id != null && i < jobs.size(); i++)
			if (id.equals(jobs.get(i).getJobID()))
				return i;
		return -1;
	}

	public int indexCJob(String id)
	{
		for (int i = 0; id != null && i < completedJobs.size(); i++)
			if (id.equals(completedJobs.get(i).getJobID()))
				return i;
		return -1;
	}

	public void removeJob(String id)
	{
		int i = indexJob(id);
		if (i >= 0)
			jobs.remove(i);
		// Only the active list is searched, but the database row is deleted even when the id is
		// not active, a completed job's for example.
		_db.deleteJob(id);
	}

	// Card transactions and receipts

	public CreditCardInfo parseCreditCard(String track)
	{
		return CreditCardService.getInstance().parseTrack(track);
	}

	/** A card transaction: pre-auth 'U', refund 'R', sale 'S' or check 'Q'; the base's answer comes as push 301. */
	public boolean sendCreditCard(int driverId, CreditCardInfo cc)
	{
		// The CR reply updates creditCardInfo, not cc, so callers set creditCardInfo before
		// sending for the reply to be applied; a stored type 'S' goes out as "S".
		return send("CC", (char) cc.getTransactionType(), cc.getNumber(), cc.getExpiration(), cc.getCVS(), cc.getAVS(),
				cc.getAmount(), cc.getRefNumber(), cc.getData());
	}

	/** The payment of a job (type S cash, C card, A account, O other); the card is the one swiped (creditCardInfo). */
	public boolean sendPayment(String jobId, char paymentType, double fare, double extras, double tip, double total)
	{
		// An unknown job id sends nothing and returns false.
		Job job = getJob(jobId);
		if (job == null)
			return false;
		// Card fields come from creditCardInfo only for card payments; other types send those of
		// an empty CreditCardInfo.
		CreditCardInfo cc = paymentType == Job.PAYMENT_CREDIT_CARD && creditCardInfo != null ? creditCardInfo : new CreditCardInfo();
		boolean account = paymentType == Job.PAYMENT_ACCOUNT;
		// Account id and name are sent only for account payments, else empty fields.
		return send("PY", jobId, paymentType, fare, extras, tip, total, account ? job.getAccountID() : "", account ? job.getAccountName() : "",
				cc.getNumber(), cc.getExpiration(), cc.getCVS(), cc.getAVS(), cc.getData());
	}

	// A paid job: its payment as the base booked it; finished, it leaves the active jobs and the meter goes vacant
	private void completePayment(Job job, String[] f)
	{
		// Indexes follow the PR layout in fromBase, starting with the approval code in f[4].
		job.setApprovalCode(f[4]);
		job.setPaymentType(f[5].charAt(0));
		job.setFare(Double.parseDouble(f[6]));
		job.setExtras(Double.parseDouble(f[7]));
		// The subtotal is derived: fare 12.50 and extras 2.00 give 14.50; tip and total are taken
		// as the base sent them.
		job.setSubTotal(job.getFare() + job.getExtras());
		job.setTip(Double.parseDouble(f[8]));
		job.setTotal(Double.parseDouble(f[9]));
		job.setAccountID(f[10]);
		job.setAccountName(f[11]);
		// Cleared after a card payment so this card is not reused for the next job or CR line.
		if (job.getPaymentType() == Job.PAYMENT_CREDIT_CARD)
			creditCardInfo = null;
		// finishJob saves and announces the job before the meter is set vacant.
		finishJob(job, Job.FINISHED);
		getTaximeterService().setVacant();
	}

	/** Prints a card receipt (3 pre-auth, 4 refund, else a sale); a job gives the sale's amounts. */
	public void printReceipt(int type, Job job)
	{
		// Without a job the sale amounts are all zero.
		if (job != null)
			printReceipt(type, job.getFare(), job.getExtras(), job.getTip(), job.getTax());
		else
			printReceipt(type, 0, 0, 0, 0);
	}

	/**
	 * Prints a receipt for creditCardInfo from the PCR service's blocks: 1 sale, 2 approved sale,
	 * 3 pre-auth, 4 refund (these two for the card's amount).
	 */
	public void printReceipt(int type, double fare, double extras, double tip, double tax)
	{
		PCRBaseService pcr = getPcrService();
		// With no card in progress, an empty CreditCardInfo supplies the card fields.
		CreditCardInfo cc = creditCardInfo != null ? creditCardInfo : new CreditCardInfo();
		// The header block is formatted with vehicle, driver and the current date and time.
		StringBuilder r = new StringBuilder(block(pcr.getHeaderBlock(), _gVehicleID, _gDriverID, new Date()));
		// Pre-auth and refund print the card's amount; every other type prints the sale breakdown.
		if (type == 3 || type == 4)
		{
			r.append(type == 3 ? pcr.getPreAuthBlock() : block(pcr.getRefundBlock(), cc.getRefNumber()));
			r.append(block(pcr.getTotalBlock(), cc.getAmount()));
		}
		else
		{
			r.append(pcr.getSaleBlock());
			r.append(block(pcr.getFareBlock1(), fare, extras));
			r.append(block(pcr.getFareBlock2(), tax));
			// A tip of 0 or less prints the empty tip block instead.
			r.append(tip > 0 ? block(pcr.getTipBlockFull(), tip) : pcr.getTipBlockEmpty());
			// Total = fare + extras + tax + tip: 10, 2, 1 and 3 print 16.
			r.append(block(pcr.getTotalBlock(), fare + extras + tax + tip));
		}
		r.append(block(pcr.getCardNumberBlock(), CreditCardService.getInstance().formatCardNumber(cc.getNumber())));
		// Type 1 omits the approval code.
		if (type != 1)
			r.append(block(pcr.getApprovalBlock(), cc.getApprovalCode()));
		// Printed only when the card's hasBalance is set, as a CR line with a balance does.
		if (cc.hasBalance())
			r.append(block(pcr.getBalanceBlock(), cc.getBalance()));
		// Signature, footer and page feed close every receipt.
		r.append(pcr.getCCSignatureBlock()).append(pcr.getFooterBlock()).append(pcr.getPageFeedBlock());
		pcr.print(r.toString());
	}

	private static String block(String format, Object... args)
	{
		// Locale.US keeps '.' as the decimal separator whatever the device language.
		return String.format(Locale.US, format, args);
	}
}
