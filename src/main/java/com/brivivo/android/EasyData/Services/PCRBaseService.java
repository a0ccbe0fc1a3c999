/*
 * Connects to one printer/card reader either through a serial device or a Bluetooth RFCOMM socket,
 * and reports state changes and written bytes to the given Handler. A Bluetooth connect first
 * calls stop(); a connect thread then opens the socket and hands its streams to connected, which
 * starts a read thread that passes each chunk to receiveData. The single _thread field marks the
 * current worker, and each worker compares itself against it under the object lock, so after a
 * stop or a reconnect older threads quit without touching the state. Subclasses supply the device
 * behaviour by overriding receiveData, print, the card-mode hooks and the receipt block getters.
 */
package com.brivivo.android.EasyData.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Base of the printer/card reader (PCR) services. Connects like TaximeterBaseService, over Bluetooth
 * with getServiceUUID() or over a serial device path, reports its state as push 201 (arg1 new state,
 * arg2 old state), hands every received chunk to receiveData and echoes written bytes as push 203.
 * The block getters give the receipt text that FEDController puts together.
 */
public class PCRBaseService
{
	private static final String TAG = "PCRBaseService";

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_DISCONNECTED = 4;

	protected final Handler _handler;
	protected int _connectionType;
	protected int _state = STATE_NONE;
	private BluetoothSocket _socket;
	private SerialPort _serialPort;
	private InputStream _inStream;
	private OutputStream _outStream;
	private Thread _thread;

	public PCRBaseService(Context context, Handler handler, int connectionType)
	{
		_handler = handler;
		_connectionType = connectionType;
	}

	protected UUID getServiceUUID()
	{
		// This is the standard Serial Port Profile UUID; a subclass can override it to reach a
		// different RFCOMM service.
		return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	}

	protected synchronized void setState(int state)
	{
		// obtainMessage reads _state before it is overwritten, which is what puts the old state in
		// arg2; calling again with the same state sends nothing.
		if (_state != state)
		{
			_handler.obtainMessage(201, state, _state).sendToTarget();
			_state = state;
		}
	}

	public synchronized int getState()
	{
		return _state;
	}

	// Connects by Bluetooth address or serial device path, depending on the connection type
	public synchronized void connect(String address)
	{
		if (_connectionType == TaximeterBaseService.CT_SERIAL)
		{
			try
			{
				// The port opens at 9600 baud with flags 0. Any failure, including a bad path, is
				// logged and reported as disconnected instead of being thrown.
				_serialPort = new SerialPort(new File(address), 9600, 0);
				connected(_serialPort.getInputStream(), _serialPort.getOutputStream());
			}
			catch (Exception e)
			{
				Log.e(TAG, "serial open failed", e);
				setState(STATE_DISCONNECTED);
			}
		}
		else
			connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	public synchronized void connect(final BluetoothDevice device)
	{
		// stop() nulls _thread and closes the socket, so a connect thread left over from an
		// earlier call sees _thread != this and returns.
		stop();
		setState(STATE_CONNECTING);
		_thread = new Thread("PCRConnect") {
			public void run()
			{
				try
				{
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(getServiceUUID());
					// Held where stop() closes it, which aborts a blocking connect()
					synchronized (PCRBaseService.this)
					{
						// If stop() or another connect replaced _thread while the socket was being
						// created, this thread quits without storing the socket.
						if (_thread != this)
							return;
						_socket = socket;
					}
					socket.connect();
					synchronized (PCRBaseService.this)
					{
						// This is checked again after the blocking connect, because stop() may
						// have run meanwhile; connected then runs under the lock.
						if (_thread != this)
							return;
						connected(socket.getInputStream(), socket.getOutputStream());
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "connect failed", e);
					// An interrupt means stop() caused the failure and has already set STATE_NONE,
					// so DISCONNECTED is reported only for failures that stop() did not cause.
					if (!isInterrupted())
						setState(STATE_DISCONNECTED);
				}
			}
		};
		_thread.start();
	}

	private void connected(final InputStream in, OutputStream out)
	{
		_inStream = in;
		_outStream = out;
		setState(STATE_CONNECTED);
		// Replacing _thread makes the read thread the one stop() interrupts. Every caller of
		// connected holds the object lock.
		_thread = new Thread("PCRRead") {
			public void run()
			{
				byte[] buffer = new byte[1024];
				try
				{
					int bytes;
					// read returns -1 at end of stream, which ends the loop, and zero-length reads
					// are skipped. The buffer is reused, so receiveData has to use its bytes
					// before it returns.
					while (!isInterrupted() && (bytes = in.read(buffer, 0, buffer.length)) >= 0)
					{
						if (bytes > 0)
						{
							Log.d(TAG, "RECEIVED (" + bytes + " bytes): " + toPrintable(buffer, bytes));
							receiveData(buffer, bytes);
						}
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "disconnected", e);
				}
				if (!isInterrupted())
					setState(STATE_DISCONNECTED);
			}
		};
		_thread.start();
	}

	public synchronized void stop()
	{
		if (_thread != null)
			_thread.interrupt();
		// Clearing _thread is what signals running connect and read threads to stop updating the
		// state.
		_thread = null;
		try
		{
			if (_socket != null)
				_socket.close();
		}
		catch (Exception e)
		{
		}
		if (_serialPort != null)
			_serialPort.close();
		_socket = null;
		_serialPort = null;
		_inStream = null;
		_outStream = null;
		setState(STATE_NONE);
	}

	public synchronized boolean write(byte[] data)
	{
		// Writes are refused unless the state is connected. The 203 push carries the caller's
		// array itself.
		if (_outStream == null || _state != STATE_CONNECTED)
			return false;
		try
		{
			_outStream.write(data);
			_outStream.flush();
			_handler.obtainMessage(203, -1, -1, data).sendToTarget();
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception during write", e);
			return false;
		}
	}

	protected String toPrintable(byte[] bytes, int count)
	{
		StringBuilder txt = new StringBuilder();
		for (int i = 0; i < count && i < bytes.length; i++)
		{
			// Letters and digits are kept as they are; any other byte is written as its signed
			// decimal value in parentheses, so a newline becomes "(10)".
			if (Character.isLetterOrDigit((char) bytes[i]))
				txt.append((char) bytes[i]);
			else
				txt.append(String.format("(%d)", bytes[i]));
		}
		return txt.toString();
	}

	/**
	 * These are no-op hooks: a base instance ignores received data, printing and card-mode
	 * requests.
	 */
	public void receiveData(byte[] data, int size)
	{
	}

	public void print(String str)
	{
	}

	public void swipeCardMode()
	{
	}

	public void exitCardMode()
	{
	}

	// Plain-text receipt blocks: FEDController.printReceipt fills in their values with String.format
	public String getHeaderBlock() { return "EasyData\nVehicle %s  Driver %d\n%tF %<tR\n\n"; }
	/**
	 * An empty block adds nothing to the receipt when it is concatenated.
	 */
	public String getOtherBlock() { return ""; }
	public String getFareBlock1() { return "Fare: %.2f\nExtras: %.2f\n"; }
	public String getMJMJobInfoBlock() { return ""; }
	public String getFareBlock2() { return "Tax: %.2f\n"; }
	public String getOtherSignatureBlock() { return ""; }
	public String getSaleBlock() { return "SALE\n"; }
	public String getPreAuthBlock() { return "PRE-AUTH\n"; }
	public String getRefundBlock() { return "REFUND\nRef: %s\n"; }
	public String getApprovalBlock() { return "Approval: %s\n"; }
	public String getBalanceBlock() { return "Balance: %.2f\n"; }
	public String getAddressBlock() { return ""; }
	public String getCardNumberBlock() { return "Card: %s\n"; }
	public String getMidBlock() { return ""; }
	public String getAccountBlock() { return ""; }
	public String getAccountSignatureBlock() { return ""; }
	public String getCCSignatureBlock() { return "\nSignature: ________________\n"; }
	public String getTipBlockFull() { return "Tip: %.2f\n"; }
	public String getTipBlockFullAcct() { return ""; }
	public String getTipBlockEmpty() { return "Tip: ________\n"; }
	public String getTotalBlock() { return "Total: %.2f\n"; }
	public String getFooterBlock() { return "Thank you\n"; }
	public String getPageFeedBlock() { return "\n\n\n"; }
}
