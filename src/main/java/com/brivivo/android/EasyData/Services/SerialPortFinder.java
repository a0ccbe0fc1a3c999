package com.brivivo.android.EasyData.Services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the serial device paths: for each serial driver in /proc/tty/drivers, the files in /dev
 * whose path starts with the driver's device prefix.
 */
public class SerialPortFinder
{
	public String[] getAllDevicesPath()
	{
		List<String> paths = new ArrayList<String>();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] w = line.trim().split(" +");
				if (w.length < 5 || !w[w.length - 1].equals("serial"))
					continue;
				File[] files = new File("/dev").listFiles();
				if (files == null)
					continue;
				for (File f : files)
				{
					if (f.getAbsolutePath().startsWith(w[1]))
						paths.add(f.getAbsolutePath());
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
		}
		return paths.toArray(new String[0]);
	}
}
