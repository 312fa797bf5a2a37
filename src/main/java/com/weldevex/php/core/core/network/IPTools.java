/*
 * Finds IPv4 addresses on the local host, works out the matching broadcast addresses, and sends a
 * UDP datagram to each of them. Broadcast addresses are not read from the Java network API. They
 * come from running a platform command (ipconfig /all on Windows, /sbin/ifconfig elsewhere) and
 * scanning its text output with a regex, so the results depend on that tool's output format.
 * sendToAllBroadcastAddresses feeds the output of getAllBroadcastAddresses into one unbound
 * DatagramSocket, and main prints the list it finds.
 */
package com.weldevex.php.core.core.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lot of network utilities
 * 
 */
public class IPTools {

	/**
	 * Runs the command directly, without a shell, and returns its standard output with each line
	 * ending in '\n'; standard error and the exit status are not read.
	 */
	private static String exec(String... cmd) throws IOException {  
	    Process process = Runtime.getRuntime().exec(cmd);  
	    BufferedReader reader = new BufferedReader(new InputStreamReader(  
	            process.getInputStream()));  
	    StringBuilder buf = new StringBuilder();  
	    String line;  
	    while ((line = reader.readLine()) != null) {  
	        buf.append(line).append('\n');  
	    }  
	    return buf.toString();  
	}
	
	private static InetAddress getBroadcast(InetAddress ipAddress, InetAddress netMask) throws UnknownHostException {
		byte[] bc = new byte[4];
		byte[] ip = ipAddress.getAddress();
		byte[] mask = netMask.getAddress();		
		for (int i = 0; i < 4; ++i) {
			bc[i] = (byte) (ip[i] | ~mask[i]);
		}		
		return InetAddress.getByAddress(bc);
	}
	
	public static InetAddress[] getAllAddresses(boolean omitLoopback) throws SocketException {
	    List<InetAddress> addresses = new LinkedList<InetAddress>();
	    for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
	        NetworkInterface networkInterface = interfaces.nextElement();
	        for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
	            InetAddress address = inetAddresses.nextElement();
	            // Keeps only IPv4 addresses; when omitLoopback is true, loopback addresses are
	            // dropped as well.
	            if ((address instanceof Inet4Address) && ((!omitLoopback) || (!address.isLoopbackAddress()))) {
	            	addresses.add(address);
	            }
	        }
	    }
		return addresses.toArray(new InetAddress[addresses.size()]);
	}
	
	public static InetAddress[] getAllBroadcastAddresses() throws IOException {
		List<InetAddress> addresses = new LinkedList<InetAddress>();
		String os = System.getProperty("os.name");
		if (os.startsWith("Win")) {
			String o = exec("ipconfig", "/all");
			// DOTALL lets .*? span lines, so each match pairs an IP Address line with the first
			// Subnet Mask that follows it; the optional "v4" accepts both label spellings.
			Pattern p = Pattern.compile("IP(?:v4)? Address.*?(\\d+\\.\\d+\\.\\d+\\.\\d+).*?Subnet Mask.*?(\\d+\\.\\d+\\.\\d+\\.\\d+)", Pattern.DOTALL);		
			Matcher m = p.matcher(o);
			while (m.find()) {
				String ipAddress = m.group(1);
				String netMask = m.group(2);
				addresses.add(getBroadcast(InetAddress.getByName(ipAddress), InetAddress.getByName(netMask)));
			}
		} else {		
			Pattern p;
			if (os.startsWith("Mac")) {
				p = Pattern.compile("broadcast (\\d+\\.\\d+\\.\\d+\\.\\d+)");				
			} else {
				// Accepts either the "Bcast:" label or the "broadcast " label, because ifconfig
				// output styles differ; the Mac pattern accepts only the second form.
				p = Pattern.compile("(?:Bcast:|broadcast )(\\d+\\.\\d+\\.\\d+\\.\\d+)");
			}
			Matcher m = p.matcher(exec("/sbin/ifconfig"));		
			while (m.find()) {
				addresses.add(InetAddress.getByName(m.group(1)));			
			}
		}
		return addresses.toArray(new InetAddress[addresses.size()]);
	}
	
	/**
	 * Sends one packet per address over a single socket, so an empty address list sends nothing.
	 */
	public static void sendToAllBroadcastAddresses(byte[] data, int port) throws IOException, SocketException {
		InetAddress[] broadcastAddresses = getAllBroadcastAddresses();
		DatagramSocket socket = new DatagramSocket();
		for (int i = 0; i < broadcastAddresses.length; ++i) {
			DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddresses[i], port);
			socket.send(packet);
		}
		socket.close();
	}
	
	public static void main(String[] argv) throws Exception {
		InetAddress[] addr = getAllBroadcastAddresses();
		System.out.println(Arrays.toString(addr));
	}
	
}
