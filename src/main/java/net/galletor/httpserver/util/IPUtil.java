/*
 * Finds a printable local address for the device, preferring the Wi-Fi connection's IPv4 address
 * and otherwise scanning network interfaces; each failure path returns null.
 */
package net.galletor.httpserver.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IPUtil {

	public static String getWifiIP(Context context){
		try {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			
			if(ip==0)return null;
			StringBuilder sb = new StringBuilder();
			sb.append(ip & 0xFF).append(".");
			sb.append((ip >> 8) & 0xFF).append(".");
			sb.append((ip >> 16) & 0xFF).append(".");
			sb.append((ip >> 24) & 0xFF);
			
			return sb.toString();
		} catch (Exception e) {
			return null;
		} 
	}
	
	public static String getLocalIpAddress(Context context) {
		String ipAddr = getWifiIP(context);
		 if(ipAddr!=null)return ipAddr;
		 
	     try {
	         // Returns the first non-loopback address in enumeration order, which may be an IPv6
	         // address.
	         for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	             NetworkInterface intf = en.nextElement();
	             for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                 InetAddress inetAddress = enumIpAddr.nextElement();
	                 //如果不是环回地址
	                 if (!inetAddress.isLoopbackAddress()) {
	                     ipAddr = inetAddress.getHostAddress();
	                     return ipAddr;
	                 }
	             }
	         }
	     } catch (SocketException ex) {
	    	 ex.printStackTrace();
	     }
	     
	     return null;
	}
}
