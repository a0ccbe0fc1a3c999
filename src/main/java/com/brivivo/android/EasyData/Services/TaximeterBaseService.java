package com.brivivo.android.EasyData.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brivivo.android.EasyData.FEDController;
import com.brivivo.android.EasyData.Model.MeterInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class TaximeterBaseService
{
	private static final String TAG = "TaximeterBaseService";

	// Meter types
	public static final int TM_PULSAR = 0;
	public static final int TM_CENTRODYNE = 1;
	public static final int TM_PLANETCOOPS = 2;

	// Meter status
	public static final int TMS_VACANT = 0;
	public static final int TMS_HIRED = 1;
	public static final int TMS_TIMEOFF = 2;

	// Useful constants
	public static final String STX = "\u0002";
	public static final String ETX = "\u0003";

	// Connection types
	public static final int CT_BLUETOOTH = 0;
	public static final int CT_SERIAL = 1;
	public static final int CT_SOFTWARE = 2;

	// Connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device
	public static final int STATE_DISCONNECTED = 4; // now disconnected to a
													// remote device

	protected final static String SUPPORT_COMMANDS = "ABCDEFGHIJKLMNOPQRSTVWXYZabcdghijlopqtuv&!#%{}|ÄÅÆÇÉæìîôö";

	protected final BluetoothAdapter _adapter;
	protected final Handler _handler;
	protected Context _context;
	protected BluetoothDevice _device = null;

	protected int _connectionType = CT_BLUETOOTH;

	protected SerialPort _serialPort = null;
	protected SerialPortThread _serialPortThread = null;

	protected ConnectThread _connectThread;
	protected ConnectedThread _connectedThread;
	protected ReportThread _reportThread;
	protected int _state;
	protected int _meterStatus = TMS_VACANT;
	protected byte[] _pendingData = null;

	public TaximeterBaseService(Context context, Handler handler, int connectionType)
	{
		_context = context;
		_adapter = BluetoothAdapter.getDefaultAdapter();
		_handler = handler;
		_connectionType = connectionType;
		_state = STATE_NONE;
	}

	protected synchronized void setState(int state)
	{
		if (_state != state)
		{
			_handler.obtainMessage(101, state, _state).sendToTarget();
			_state = state;
		}
	}

	public int getMeterStatus()
	{
		return _meterStatus;
	}

	public synchronized int getState()
	{
		return _state;
	}

	public synchronized void connect(BluetoothDevice device)
	{
		if (device == null)
			return;

		if (!(_state == STATE_CONNECTED || _state == STATE_CONNECTING) || !_device.getAddress().equals(device.getAddress()))
		{
			// Cancel any thread attempting to make a connection
			if (_connectThread != null)
			{
				_connectThread.cancel();
				_connectThread = null;
			}

			// Cancel any thread currently running a connection
			if (_connectedThread != null)
			{
				_connectedThread.cancel();
				_connectedThread = null;
			}

			// Cancel any thread currently running a connection
			if (_reportThread != null)
			{
				_reportThread.cancel();
				_reportThread = null;
			}

			if (_socket != null)
			{
				try
				{
					_socket.close();
				}
				catch (IOException e)
				{
				}
				_socket = null;
			}

			_device = device;

			// Start the thread to manage the connection and perform
			// transmissions
			setState(STATE_CONNECTING);
			_connectThread = new ConnectThread(_device);
			_connectThread.start();
		}
	}

	// Connects by Bluetooth address or serial device path, depending on the connection type
	public synchronized void connect(String devicePath)
	{
		switch (_connectionType)
		{
		case CT_BLUETOOTH:
		{
			BluetoothDevice device = _adapter.getRemoteDevice(devicePath);

			connect(device);
			break;
		}
		case CT_SERIAL:
		{
			try
			{
				_serialPort = new SerialPort(new File(devicePath), 9600, 0);
				setState(STATE_CONNECTED);
				_serialPortThread = new SerialPortThread();
				_serialPortThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				setState(STATE_DISCONNECTED);
			}
			break;
		}
		}
	}

	public synchronized void connect(){
	}

	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		// Cancel the thread that completed the connection
		if (_connectThread != null)
		{
			_connectThread.cancel();
			_connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (_connectedThread != null)
		{
			_connectedThread.cancel();
			_connectedThread = null;
		}

		// Cancel any thread currently running a connection
		if (_reportThread != null)
		{
			_reportThread.cancel();
			_reportThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		_connectedThread = new ConnectedThread(socket);
		_connectedThread.start();

		_reportThread = new ReportThread();
		_reportThread.start();

		// Change state so the UI can be updated
		setState(STATE_CONNECTED);

		setConfiguration();

		// Check if we've pending data to send out
		if (_pendingData != null)
			write(_pendingData, true);
	}

	public synchronized void stop()
	{
		switch (_connectionType)
		{
		case CT_BLUETOOTH:
		{
			if (_connectThread != null)
			{
				_connectThread.cancel();
				_connectThread = null;
			}
			if (_connectedThread != null)
			{
				_connectedThread.cancel();
				_connectedThread = null;
			}
			if (_reportThread != null)
			{
				_reportThread.cancel();
				_reportThread = null;
			}
			break;

		}
		case CT_SERIAL:
		{
			if (_serialPortThread != null)
			{
				_serialPortThread.cancel();
				_serialPortThread = null;
			}
			break;
		}
		}
		setState(STATE_NONE);
	}

	private byte[] packData(char cmd, String data)
	{
		String cmdStr = STX + cmd + (char) data.length() + data;

		// Calculate crc
		char crc = 0;
		byte[] toCrc = cmdStr.getBytes();
		for (int i = 0; i < toCrc.length; i++)
		{
			crc ^= toCrc[i];
		}
		cmdStr += crc + ETX;

		return cmdStr.getBytes();
	}

	private synchronized void write(byte[] data, boolean enforce)
	{
		ConnectedThread r; // Create temporary object
		SerialPortThread serialThread;

		switch (_connectionType)
		{
		case CT_BLUETOOTH:
		{
			// Synchronize a copy of the ConnectedThread
			synchronized (this)
			{
				if (enforce && _state != STATE_CONNECTED)
				{
					_pendingData = data;
					return;
				}

				r = _connectedThread;

				_pendingData = null;
			}

			r.write(data);
			break;
		}
		case CT_SERIAL:
		{
			// Synchronize a copy of the SerialPortThread
			synchronized (this)
			{
				if (_state != STATE_CONNECTED)
					return;

				serialThread = _serialPortThread;
			}

			serialThread.write(data);
			break;
		}
		}
	}

	protected synchronized void write(char cmd, String data)
	{
		byte[] packedData = packData(cmd, data);
		write(packedData, (cmd != 'I'));
	}

	public synchronized void process(byte[] buffer)
	{
		Log.d(TAG, "PROCESS (" + buffer.length + " bytes): " + toPrintable(buffer, buffer.length));

		if (buffer.length < 4 || buffer[0] != 2 || buffer[buffer.length - 1] != 3)
			return;

		byte crc = 0;
		for (int i = 0; i < buffer.length - 1; i++)
		{
			crc ^= buffer[i];
		}
		if (crc != 0)
			return;

		if (SUPPORT_COMMANDS.indexOf(buffer[1] & 0xFF) < 0)
		{
			write('Y', "");
			return;
		}

		if (buffer[1] != 'Z' && buffer[1] != 'Y')
		{
			if (buffer[1] != '!' && !FEDController.getInstance()._gCheckInOut && FEDController.getInstance().meterEnabled)
				return;
			write('Z', "");
		}

		switch (buffer[1])
		{
		case 'J':
		{
			if (FEDController.getInstance()._gTaximeterLock)
			{
				int locked = Integer.parseInt(String.format("%c", buffer[5]));
				if (FEDController.getInstance()._gCheckInOut && locked == 0)
				{
					enable();
				}
				else if (!FEDController.getInstance()._gCheckInOut && locked != 0)
				{
					disable();
				}
			}

			int meterStatus = Integer.parseInt(String.format("%c", buffer[3]));
			if (meterStatus < 0 || meterStatus > 2)
			{
				break;
			}
			if (_meterStatus != meterStatus) // State change
			{
				if (meterStatus == 0)
				{
					Log.i(TAG, "Meter stopped");
					_handler.obtainMessage(105).sendToTarget();
				}
				else if (meterStatus == 1)
				{
					Log.i(TAG, "Meter started");
					if (_meterStatus == TMS_VACANT)
					{
						_handler.obtainMessage(104).sendToTarget();
					}
					else
						_handler.obtainMessage(106).sendToTarget();
				}
				else if (meterStatus == 2)
				{
					Log.i(TAG, "Meter requesting trip");
					write('D', "");
					_handler.obtainMessage(107).sendToTarget();
				}
			}
			_meterStatus = meterStatus;
			break;
		}
		case 'A':
		{
			// Gets meter state
			Log.i(TAG, "Meter hired " + (buffer[3] & 0xF));

			int meterStatus = buffer[3] & 0xF;
			if (meterStatus < 0 || meterStatus > 2)
			{
				break;
			}
			if (_meterStatus != meterStatus) // State change
			{
				if (meterStatus == 0)
				{
					Log.i(TAG, "Meter stopped");
					_handler.obtainMessage(105).sendToTarget();
				}
				else if (meterStatus == 1)
				{
					Log.i(TAG, "Meter started");
					if (_meterStatus == TMS_VACANT)
					{
						_handler.obtainMessage(104).sendToTarget();
					}
					else
						_handler.obtainMessage(106).sendToTarget();
				}
				else if (meterStatus == 2)
				{
					Log.i(TAG, "Meter requesting trip");
					write('D', "");
					_handler.obtainMessage(107).sendToTarget();
				}
			}
			_meterStatus = meterStatus;
			break;
		}
		case 'L':
		{
			Log.i(TAG, "Meter busy " + (char) (buffer[3]));
			break;
		}
		case 'h':
		{
			// Gets meter info
			Log.i(TAG, "Meter reports running fare");
			String stats = new String(buffer).substring(3);
			double fare=0.0;
			double extras=0.0;
			try
			{
				fare = Double.parseDouble(stats.substring(0, 8)) / 100;
				extras = Double.parseDouble(stats.substring(8, 16)) / 100;
			}
			catch (Exception e)
			{

			}
			MeterInfo mm = new MeterInfo();
			mm.setFare(fare);
			mm.setExtras(extras);
			mm.setTax(0);
			_handler.obtainMessage(109, mm).sendToTarget();
			break;
		}
		case 'K':
		{
			Log.i(TAG, "Meter trip data");
			String trip = new String(buffer).substring(3);
			double fare = 0.0, tax = 0.0, extras = 0.0, total = 0.0, distance = 0.0;
			try
			{
				fare = Double.parseDouble(trip.substring(0, 8)) / 100;
				tax = Double.parseDouble(trip.substring(8, 16)) / 100;
				extras = Double.parseDouble(trip.substring(16, 20)) / 100;
				total = Double.parseDouble(trip.substring(20, 28)) / 100;
				distance = Double.parseDouble(trip.substring(28, 36)) / 10;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			MeterInfo mm = new MeterInfo();
			mm.setFare(fare);
			mm.setTax(tax);
			mm.setExtras(extras);
			mm.setTotal(total);
			mm.setDistance(distance);
			_handler.obtainMessage(108, mm).sendToTarget();
			break;
		}
		case 'O':
		{
			Log.i(TAG, "Meter statistics report");
			String stats = new String(buffer).substring(3);
			double distance = 0.0;
			try
			{
				distance = Math.round(Double.parseDouble(stats.substring(31, 41)) / 10);
				distance = distance/10;
				_handler.obtainMessage(110, 0, 0, distance).sendToTarget();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
		case '!':
		{
			Log.i(TAG, "Meter statistics report");
			String stats = new String(buffer).substring(3);
			double distance = 0.0;
			try
			{
				distance = Math.round(Double.parseDouble(stats.substring(41, 51)) / 10);
				distance = distance/10;
				_handler.obtainMessage(110, 0, 0, distance).sendToTarget();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
		}
	}

	private void connectionFailed()
	{
		setState(STATE_DISCONNECTED);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost()
	{
		setState(STATE_DISCONNECTED);
	}

	protected String toPrintable(byte[] bytes, int count)
	{
		String txt = new String();
		for (int i = 0; i < count; i++)
		{
			if (i < bytes.length)
			{
				if (Character.isLetterOrDigit((char) bytes[i]))
				{
					txt += ((char) bytes[i]);
				}
				else
				{
					txt += (String.format("(%d)", bytes[i]));
				}
			}
		}
		return txt;
	}

	/**
	 * This thread runs during a connection with a remote device. It handles all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket _threadSocket;

		public ConnectedThread(BluetoothSocket socket)
		{
			Log.i(TAG, "create ConnectedThread");
			_threadSocket = socket;

			// Get the BluetoothSocket input and output streams
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch (IOException e)
			{
				Log.e(TAG, "temp sockets not created", e);
			}

			_inStream = tmpIn;
			_outStream = tmpOut;
		}

		public void run()
		{
			Log.i(TAG, "BEGIN ConnectedThread");
			byte[] buffer = new byte[1024];

			int bytes;

			//Socket while loop start point
			boolean disconnected = false;
			String data = "";
			int etxPos = -1, stxPos = -1;

			while (!isInterrupted() && _state != STATE_NONE)
			{
				try
				{
					if (_inStream == null)
						break;

					if (_inStream.available() > 0)
					{
						bytes = _inStream.read(buffer, 0, 1024);
						if (bytes > 0)
						{
							data += new String(buffer, 0, bytes, StandardCharsets.ISO_8859_1);
							while ((stxPos = data.indexOf(TaximeterBaseService.STX.charAt(0))) >= 0 && (etxPos = data.indexOf(TaximeterBaseService.ETX.charAt(0),stxPos + 3)) >= 0)
							{
								process(data.substring(stxPos, etxPos + 1).getBytes(StandardCharsets.ISO_8859_1));
								if ((etxPos + 1) < data.length())
									data = data.substring(etxPos + 1);
								else
									data = "";
							}
							if ((stxPos < 0 || etxPos < 0))
							{
								_handler.obtainMessage(102, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
							}
						}
					}
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						break;
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "disconnected", e);
					disconnected = true;
					break;
				}
			}

			// A new connect() has closed this thread's socket; the shared streams and socket are the new connection's
			synchronized (TaximeterBaseService.this)
			{
				if (_socket != _threadSocket)
					return;
			}

			if (_inStream != null)
			{
				try
				{
					_inStream.close();
				}
				catch (Exception e)
				{
				}
				_inStream = null;
			}

			if (_outStream != null)
			{
				try
				{
					_outStream.close();
				}
				catch (Exception e)
				{
				}
				_outStream = null;
			}

			if (_threadSocket != null)
			{
				try
				{
					_threadSocket.close();
				}
				catch (IOException e)
				{
				}
				synchronized (TaximeterBaseService.this)
				{
					if (_socket == _threadSocket)
						_socket = null;
				}
			}

			if (disconnected)
			{
				connectionLost();
			}
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer
		 *            The bytes to send.
		 */
		public void write(byte[] buffer)
		{
			if (_outStream == null)
				return;
			try
			{
				_outStream.write(buffer);
				Log.d(TAG, "SENT (" + buffer.length + " bytes): " + toPrintable(buffer, buffer.length));

				// Share the sent message back to the UI Activity
				_handler.obtainMessage(103, -1, -1, buffer).sendToTarget();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel()
		{
			try
			{
				interrupt();
			}
			catch (Exception e)
			{
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device. It handles all incoming and outgoing transmissions.
	 */
	private class SerialPortThread extends Thread
	{
		public SerialPortThread()
		{
			Log.i(TAG, "create SerialPortThread");

			// Get the serial port input and output streams
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try
			{
				tmpIn = _serialPort.getInputStream();
				tmpOut = _serialPort.getOutputStream();
			}
			catch (Exception e)
			{
				Log.e(TAG, "temp sockets not created", e);
			}

			_inStream = tmpIn;
			_outStream = tmpOut;
		}

		public void run()
		{
			Log.i(TAG, "BEGIN SerialPortThread");

			if (_inStream == null)
				return;

			byte[] buffer = new byte[1024];

			int bytes;

			//Socket while loop start point
			boolean disconnected = false;
			String data = "";
			int etxPos = -1, stxPos = -1;

			while (!isInterrupted() && _state != STATE_NONE)
			{
				try
				{
					if (_inStream == null)
						break;

					bytes = _inStream.available() > 0 ? _inStream.read(buffer, 0, 1024) : 0;
					if (bytes > 0)
					{
						Log.d(TAG, "RECEIVED (" + bytes + " bytes): " + toPrintable(buffer, bytes));
						data += new String(buffer, 0, bytes, StandardCharsets.ISO_8859_1);
						while ((stxPos = data.indexOf(TaximeterBaseService.STX.charAt(0))) >= 0 && (etxPos = data.indexOf(TaximeterBaseService.ETX.charAt(0),stxPos + 3)) >= 0)
						{
							process(data.substring(stxPos, etxPos + 1).getBytes(StandardCharsets.ISO_8859_1));
							if ((etxPos + 1) < data.length())
								data = data.substring(etxPos + 1);
							else
								data = "";
						}
						if ((stxPos < 0 || etxPos < 0))
						{
							_handler.obtainMessage(102, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
						}
					}
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						break;
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "disconnected", e);
					disconnected = true;
					break;
				}
			}

			if(_inStream!=null) {
				try {
					_inStream.close();
				}catch (Exception e){}
				_inStream = null;
			}

			if(_outStream!=null) {
				try {
					_outStream.close();
				}catch (Exception e){}
				_outStream = null;
			}

			if(_serialPort!=null){
				_serialPort.close();
				_serialPort = null;
			}


			if(disconnected){
				connectionLost();
			}
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer
		 *            The bytes to send.
		 */
		public void write(byte[] buffer)
		{
			if (_outStream == null)
				return;
			try
			{
				_outStream.write(buffer);
				Log.d(TAG, "SENT (" + buffer.length + " bytes): " + toPrintable(buffer, buffer.length));

				// Share the sent message back to the UI Activity
				_handler.obtainMessage(103, -1, -1, buffer).sendToTarget();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel()
		{
			interrupt();
		}
	}

	/**
	 * This thread runs while attempting to make an outgoing connection with a device. It runs straight through; the
	 * connection either succeeds or fails.
	 */
	private class ConnectThread extends Thread
	{
		private final BluetoothDevice _device;

		public ConnectThread(BluetoothDevice device)
		{
			BluetoothSocket socket = null;
			_device = device;

			try
			{
				if (_device.getBondState() == BluetoothDevice.BOND_BONDED)
				{
					socket = _device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				}
				else
				{
					connectionFailed();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "creating failed");
			}
			_socket = socket;
		}

		public void run()
		{
			setName("ConnectThread");

			if (_socket == null)
			{
				connectionFailed();
				return;
			}

			// Always cancel discovery because it will slow down a connection
			_adapter.cancelDiscovery();

			// Make a connection to the BluetoothSocket
			try
			{
				// This is a blocking call and will only return on a
				// successful connection or an exception
				_socket.connect();
			}
			catch (Exception e)
			{
				// Close the socket
				try
				{
					_socket.close();
				}
				catch (Exception e2)
				{
					Log.e(TAG, "unable to close() socket during connection failure", e2);
				}
				// A cancel (stop() or a new connect()) is no failure of the connection
				if (!isInterrupted())
					connectionFailed();
				return;
			}

			// Reset the ConnectThread because we're done, unless it was cancelled meanwhile
			synchronized (TaximeterBaseService.this)
			{
				if (_connectThread != this)
					return;
				_connectThread = null;

				// Start the connected thread
				connected(_socket, _device);
			}
		}

		// Closing the socket aborts a blocking connect(), which an interrupt does not
		public void cancel()
		{
			interrupt();
			try
			{
				_socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	
	private class ReportThread extends Thread
	{	
		public void run()
		{
			long printTime = System.currentTimeMillis();
			while (!isInterrupted())
			{
				try
				{
					if (System.currentTimeMillis() - printTime > 2000)
					{
						write('I', "");
						printTime = System.currentTimeMillis();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Query status failed", e);
					break;
				}
			}
		}

		public synchronized void cancel()
		{
			interrupt();
		}
	}

	protected volatile BluetoothSocket _socket = null;
	protected volatile InputStream _inStream = null;
	protected volatile OutputStream _outStream = null;

	public void requestStatistics()
	{
		write('!', "");
	}

	public void requestTripData()
	{
		write('D', "");
	}

	public void enable()
	{
		if (FEDController.getInstance()._gTaximeterLock) write('G', "1");
	}

	public void disable()
	{
		if (FEDController.getInstance()._gTaximeterLock) write('G', "0");
	}

	public boolean supportsPing()
	{
		return false;
	}

	public boolean supportsVacantSet()
	{
		return false;
	}

	public void setVacant()
	{

	}

	public void setHired()
	{

	}

	public void openTaximeter()
	{

	}

	public boolean supportsPaymentState()
	{
		return false;
	}

	public void setConfiguration(){}
}
