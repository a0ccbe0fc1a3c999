package com.brivivo.android.EasyData.Services;

import com.brivivo.android.EasyData.Model.CreditCardInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads magnetic-stripe tracks and formats card numbers for display.
 */
public class CreditCardService
{
	// Track 1: %B<number>^<name>^<YYMM>...?   Track 2: ;<number>=<YYMM>...?
	private static final Pattern TRACK1 = Pattern.compile("%?B(\\d{12,19})\\^[^^]*\\^(\\d{2})(\\d{2})[^?]*\\??");
	private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})=(\\d{2})(\\d{2})[^?]*\\??");

	private static final CreditCardService _instance = new CreditCardService();

	public static CreditCardService getInstance()
	{
		return _instance;
	}

	/** The card in a swiped track, or null when the data is not a card track. */
	public CreditCardInfo parseTrack(String track)
	{
		if (track == null)
			return null;
		Matcher m = TRACK1.matcher(track);
		if (!m.find())
		{
			m = TRACK2.matcher(track);
			if (!m.find())
				return null;
		}
		CreditCardInfo cc = new CreditCardInfo();
		cc.setData(track);
		cc.setNumber(m.group(1));
		cc.setExpiration(m.group(3) + m.group(2));
		return cc;
	}

	/** The number with all but its last four digits hidden. */
	public String formatCardNumber(String number)
	{
		if (number == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++)
			sb.append(i < number.length() - 4 ? '*' : number.charAt(i));
		return sb.toString();
	}
}
