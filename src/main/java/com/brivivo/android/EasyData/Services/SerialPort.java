package com.brivivo.android.EasyData.Services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device opened by its path for reading and writing. The line is used as the system set
 * it up, whatever baud rate and flags are asked for.
 */
public class SerialPort
{
	private FileInputStream _inStream;
	private FileOutputStream _outStream;

	public SerialPort(File device, int baudrate, int flags) throws IOException
	{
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
