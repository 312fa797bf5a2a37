package com.weldevex.php.core.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Tests of IPTools, run in a network namespace of their own
 */
public class IPToolsIT {

	@Test
	public void broadcastAddressesAreThoseOfTheInterfaces() throws Exception {
		Set<InetAddress> expected = new HashSet<InetAddress>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				// getBroadcast is null for addresses without a broadcast, IPv6 ones among them,
				// and instanceof is false for null, so only IPv4 broadcasts are collected.
				if (address.getBroadcast() instanceof Inet4Address) {
					expected.add(address.getBroadcast());
				}
			}
		}
		// Keeps the test from passing when both sides are empty.
		assertFalse(expected.isEmpty());
		// Compared as sets, so the order and any duplicates in the returned array do not matter.
		assertEquals(expected, new HashSet<InetAddress>(Arrays.asList(IPTools.getAllBroadcastAddresses())));
	}

	@Test
	public void loopbackIsListedOnlyWhenAsked() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1"); //$NON-NLS-1$
		List<InetAddress> withoutLoopback = Arrays.asList(IPTools.getAllAddresses(true));
		List<InetAddress> all = Arrays.asList(IPTools.getAllAddresses(false));
		assertFalse(withoutLoopback.isEmpty());
		assertFalse(withoutLoopback.contains(loopback));
		assertTrue(all.contains(loopback));
		// The full list must contain every address of the filtered one, so the flag only removes
		// entries.
		assertTrue(all.containsAll(withoutLoopback));
	}

	@Test
	public void socketOnThePortReceivesTheBroadcast() throws Exception {
		// The socket is bound before the send, so the datagram has a listener when it arrives.
		DatagramSocket socket = new DatagramSocket(4323);
		try {
			// After 5000 ms with no datagram, receive throws SocketTimeoutException, so a lost
			// broadcast fails the test instead of hanging it.
			socket.setSoTimeout(5000);
			IPTools.sendToAllBroadcastAddresses("hello".getBytes(), 4323); //$NON-NLS-1$
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			socket.receive(packet);
			// Only getLength bytes of the 64-byte buffer are decoded; for "hello" that is 5.
			assertEquals("hello", new String(packet.getData(), 0, packet.getLength())); //$NON-NLS-1$
		} finally {
			socket.close();
		}
	}

}
