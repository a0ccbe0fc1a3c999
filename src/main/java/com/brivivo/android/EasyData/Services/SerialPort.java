package com.brivivo.android.EasyData.Services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device opened by its path for reading and writing. The line is used as the system set
 * it up; the baud rate and flags are kept for the caller's reference.
 */
public class SerialPort
{
	private final int _baudrate;
	private final int _flags;
	private FileInputStream _inStream;
	private FileOutputStream _outStream;

	public SerialPort(File device, int baudrate, int flags) throws IOException
	{
		_baudrate = baudrate;
		_flags = flags;
		_outStream = new FileOutputStream(device);
		_inStream = new FileInputStream(device);
	}

	public InputStream getInputStream()
	{
		return _inStream;
	}

	public OutputStream getOutputStream()
	{
		return _outStream;
	}

	public void close()
	{
		try
		{
			_inStream.close();
		}
		catch (IOException e)
		{
		}
		try
		{
			_outStream.close();
		}
		catch (IOException e)
		{
		}
	}
}
