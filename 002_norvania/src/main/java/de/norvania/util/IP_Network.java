package de.norvania.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
	<b>IP_Network</b> 
	<br>UTIL library<br>
	IP_Network returns a networkID/netmask class.

**/

public class IP_Network implements Serializable
{
	/**
	 * -1 marks an unset field. Parsed values lie in 0..2^32-1, so only the private constructor
	 * leaves -1.
	 */
	private long lngNetwork = -1;
	private long lngNetmask = -1;

	private IP_Network()
	{
	}

	// Creator of a parseable IP_Network class
	public IP_Network(String str)
	{
		// str format is "IP,Mask" in dotted decimal notation

		int pp = str.indexOf(",");
		// Format is "network,mask". Each side is dotted decimal or "/prefix".
		if (pp == -1)
			throw new IllegalArgumentException(new StringBuffer("'").append(str).append("' is not a valid network,netmask combination").toString());

		this.lngNetwork = stringToLong(str.substring(0, pp).trim());
		this.lngNetmask = stringToLong(str.substring(pp+1).trim());

		return;
	}

	// Creator of a parseable IP_Network class
	public IP_Network(String strNetwork, String strNetmask)
	{
		this.lngNetwork = stringToLong(strNetwork.trim());
		this.lngNetmask = stringToLong(strNetmask.trim());

		return;
	}

	// Converts a long array IP to a long IP
	public static final long arrayToLong(long[] lngAddress)
	{
		long ll = 0;
		ll += (lngAddress[0]&0xff) << 24;
		ll += (lngAddress[1]&0xff) << 16;
		ll += (lngAddress[2]&0xff) << 8;
		ll += (lngAddress[3]&0xff);

		return ll;
	}

	// Converts a IP_network array to a string value
	public static final String arrayToString(long[] lngValue)
	{
		StringBuffer strb = new StringBuffer();
		for (int i=0; i<4; i++)
		{
			strb.append(String.valueOf(lngValue[i]));
			strb.append(".");
		}
		// Drops the final dot.
		strb.setLength(strb.length()-1);
		return strb.toString();
	}

	// equals operator for both instances
	public boolean equals(IP_Network ip)
	{
		if ((ip.lngNetmask == lngNetmask) && (ip.lngNetwork == lngNetwork))
			return true;

		return false;
	}

	// converts a long IP value to a array IP value
	public static final long[] longToArray(long lngAddress)
	{
		long ll[] = new long[4];
		// Inverse of arrayToLong. Example: 4294901760 gives 255.255.0.0.
		ll[0] += (lngAddress>>>24)&0xff;
		ll[1] += (lngAddress>>>16)&0xff;
		ll[2] += (lngAddress>>>8)&0xff;
		ll[3] += (lngAddress)&0xff;
		return ll;
	}

	// Converts a numeric IP_network to the external decimal notation
	public static final String longToString(long lngValue)
	{
		long lng[] = longToArray(lngValue);
		return arrayToString(lng);
	}

	public static void main(String[] args)
	{
		// 4294901760 is 0xFFFF0000, the same value stringToLong("/16") prints.
		System.out.println(4294901760L);
		System.out.println(stringToLong("/16"));
	}

	// matching for the current object
	public final boolean match(String strProbeIP)
	{
		long lngN = this.lngNetwork;
		long lngM = this.lngNetmask;
		long lngT = stringToLong(strProbeIP.trim());

		if (((lngN & lngM) - (lngT & lngM)) == 0)
			return true;

		return false;
	}

	//
	// matches a IP against the given Network & netmask
	public static final boolean match(String strNetworkNetmask, String strProbeIP)
	{
		if (strNetworkNetmask.indexOf(",") == -1)
			strNetworkNetmask = strNetworkNetmask.replaceFirst("/", ",/");
		int pp = strNetworkNetmask.indexOf(",");
		if (pp == -1)
			return false;

		long lngN = stringToLong(strNetworkNetmask.substring(0, pp).trim());
		long lngM = stringToLong(strNetworkNetmask.substring(pp + 1).trim());
		long lngT = stringToLong(strProbeIP);

		if (((lngN & lngM) - (lngT & lngM)) == 0)
			return true;

		return false;
	}

	//
	// matches a IP against the given Network & netmask
	public static final boolean match(String strNetwork, String strNetmask, String strProbeIP)
	{
		long lngN = stringToLong(strNetwork.trim());
		long lngM = stringToLong(strNetmask.trim());
		long lngT = stringToLong(strProbeIP.trim());

		if (((lngN & lngM) - (lngT & lngM)) == 0)
			return true;

		return false;
	}

	//
	// Converts a IP_network address to a long array value
	public static final long[] stringToArray(String strAddress)
	{
		if (strAddress.startsWith("/"))
			return longToArray(stringToLong(strAddress));

		// Too few parts throw NoSuchElementException, extra parts are ignored, and non-numeric
		// parts throw NumberFormatException.
		StringTokenizer strt = new StringTokenizer(strAddress, ".");
		long[] l = new long[4];
		for (int i=0; i<4; i++)
		{
			l[i] = Long.parseLong(strt.nextToken());
		}
		return l;
	}

	//
	// Converts a IP_network address to a long address
	public static final long stringToLong(String strAddress)
	{
		// A prefix becomes a mask. Example: /24 gives -1L << 8 masked to 0xFFFFFF00 =
		// 255.255.255.0. /0 gives 0, which matches everything, and /32 gives 0xFFFFFFFF.
		if (strAddress.startsWith("/"))
		{
			String strPrefix = strAddress.substring(1);

			// Umrechnung mit Zweierkomplement 
			return (((-1L) << ((int)(32L - Long.parseLong(strPrefix)))) & 0xffffffffL);
		}
		else
			return arrayToLong(stringToArray(strAddress));
	}

	// --
	// CURRENT OBJECT METHODS
	// --

	//
	// const: get string representation of network and netmask
	public String toString()
	{
		// Only an unset instance from the private constructor prints as an empty string.
		if (this.lngNetwork == -1 && this.lngNetmask == -1)
			return "";

		return new StringBuffer(longToString(this.lngNetwork)).append(",").append(longToString(this.lngNetmask)).toString();
	}
}
