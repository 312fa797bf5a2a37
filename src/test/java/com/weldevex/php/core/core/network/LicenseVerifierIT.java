/*
 * Integration tests of the LicenseVerifier singleton. Start must throw IllegalStateException while
 * it has no listener. With a listener added, start sends a datagram that a socket on port 4321
 * receives with the exact expected text, and the listener must not have been called by then.
 */
package com.weldevex.php.core.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.weldevex.php.core.core.key.ILicense;

/**
 * Tests of LicenseVerifier, run in a network namespace of their own
 */
public class LicenseVerifierIT {

	@Test(expected = IllegalStateException.class)
	public void startWithoutListenerFails() {
		// Depends on no listener being left on the shared instance, which is why the other test
		// removes its own in finally.
		LicenseVerifier.getInstance().start();
	}

	@Test
	public void probeGoesOutAndRefusedLicenseTellsNoListener() throws Exception {
		final List<Integer> told = Collections.synchronizedList(new ArrayList<Integer>());
		ILicenseVerifyListener listener = new ILicenseVerifyListener() {
			public void usersLimitExceeded(ILicense license, int usersCount) {
				told.add(usersCount);
			}
		};
		LicenseVerifier verifier = LicenseVerifier.getInstance();
		// Bound before start, so the probe is not sent before anyone listens.
		DatagramSocket socket = new DatagramSocket(4321);
		verifier.addListener(listener);
		try {
			socket.setSoTimeout(10000);
			verifier.start();
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			socket.receive(packet);
			assertEquals("Oj ty hoj-jesi, dobryj molodietz", new String(packet.getData(), 0, packet.getLength())); //$NON-NLS-1$
			assertTrue(told.isEmpty());
		} finally {
			// Removing the listener keeps the singleton from carrying it into later tests, where
			// it would defeat the no-listener check.
			verifier.removeListener(listener);
			socket.close();
		}
	}

}
