/*
 * Counts how many hosts on the local network use the same product license and notifies listeners
 * when that count passes the license's user limit. start launches three threads. A Responder
 * answers probes on R_PORT, a Collector gathers the replies on C_PORT, and a sender broadcasts the
 * probe string once both have counted down the shared latch. Each reply holds hex CRC32 values of
 * the license key and of the key followed by the host's IPv4 addresses. The Collector counts
 * distinct second values whose key CRC matches its own. Both workers act only when the license
 * status is LICENSED, and any exception ends them silently.
 */
package com.weldevex.php.core.core.network;

import com.weldevex.php.core.core.basic.LicenseUtil;
import com.weldevex.php.core.core.key.ILicense;
import com.weldevex.php.core.core.key.LicensePolicy;
import com.weldevex.php.core.core.key.LicenseStatus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import org.osgi.framework.Version;

public class LicenseVerifier {

	private static final int R_PORT = 4321;
	private static final int C_PORT = 4322;
	//			01234567890123456789012345678901
	private static final String AWESOME_KEY = "Oj ty hoj-jesi, dobryj molodietz";
	private static LicenseVerifier instance;
	
	/**
	 * A synchronized set lets listeners be added or removed while the Collector loops over them
	 * under the set's lock.
	 */
	private Set<ILicenseVerifyListener> listeners = Collections.synchronizedSet(new HashSet<ILicenseVerifyListener>());
	/**
	 * Each worker counts this down once its socket is bound, and again in its finally block. The
	 * sender waits for two counts, so it broadcasts only after both sockets listen or after a
	 * worker has given up.
	 */
	private CountDownLatch startSignal;
	
	public static synchronized LicenseVerifier getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier();
		}
		return instance;
	}
	
	public void addListener(ILicenseVerifyListener l) {
		listeners.add(l);
	}

	public void removeListener(ILicenseVerifyListener l) {
		listeners.remove(l);
	}
	
	/**
	 * At least one listener is required. Each call makes a fresh latch and three new threads,
	 * which try to bind the fixed ports again.
	 */
	public void start() {
		if (listeners.size() == 0) {
			throw new IllegalStateException("No attached listeners found!");
		}
		startSignal = new CountDownLatch(2);
		new Thread(new Responder()).start();
		new Thread(new Collector()).start();
		new Thread(new Runnable() {
			public void run() {
				try {
					startSignal.await();
					IPTools.sendToAllBroadcastAddresses(AWESOME_KEY.getBytes(), R_PORT);
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	class Responder implements Runnable {

		public void run() {
			try {
				LicensePolicy policy = LicensePolicy.getDefaultLicensePolicy();
				Version productVersion =  LicenseUtil.getProductVersion();
				// Only major and minor are used, for example "3.2", so the license lookup ignores
				// the micro part and the qualifier.
				String version = new StringBuilder().append(productVersion.getMajor()).append(".").append(productVersion.getMinor()).toString();
				DatagramSocket socket = null;
				try {
					LicenseStatus status = policy.getCurrentLicenseStatus(version);
					if (status == LicenseStatus.LICENSED) {
						ILicense license = policy.validateCurrentLicense(version);
						socket = new DatagramSocket(R_PORT);
						// A 64-byte buffer fits the probe; a longer datagram is cut short and then
						// fails the equality check.
						byte[] buf = new byte[64];
						startSignal.countDown();
						while (true) {
							DatagramPacket incomePacket = new DatagramPacket(buf, buf.length);
							socket.receive(incomePacket);
							if (!AWESOME_KEY.equals(new String(incomePacket.getData(), 0, incomePacket.getLength()))) {
								continue;
							}
							// The CRC is not reset between updates. serialCRC covers only the
							// lowercased key, while zendIdCRC covers the key bytes followed by the
							// address list.
							final CRC32 crc = new CRC32();
							String licenseKey = license.toString();
							crc.update(licenseKey.toLowerCase().getBytes());
							long serialCRC = crc.getValue();
							crc.update(getZendId().getBytes());
							long zendIdCRC = crc.getValue();
							// The payload is two uppercase hex numbers joined by a comma, such as
							// "1A2B3C4D,5E6F7081". It is sent back to the probe's source address
							// on C_PORT.
							byte[] data = String.format("%1$X,%2$X", serialCRC, zendIdCRC).getBytes();
							DatagramPacket outcomePacket = new DatagramPacket(data, data.length, incomePacket.getAddress(), C_PORT);
							socket.send(outcomePacket);
						}
					}
				} catch (Exception e) {
				} finally {
					if (socket != null) {
						try { socket.close(); } catch (Exception e) { }
					}
				}
			} finally {
				// This count still releases the sender when the Responder fails or is unlicensed
				// before it binds its socket.
				startSignal.countDown();
			}
		}
		
		private String getZendId() throws SocketException {
			StringBuilder zendId = new StringBuilder();
		    for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
		        NetworkInterface networkInterface = interfaces.nextElement();
		        for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
		            InetAddress address = inetAddresses.nextElement();
		            if (address instanceof Inet4Address) {
		            	zendId.append(address.getHostAddress());
		            	zendId.append(":");
		            }
		        }
		    }
			return zendId.toString();
		}

	}
	
	class Collector implements Runnable {

		public void run() {
			try {
				LicensePolicy policy = LicensePolicy.getDefaultLicensePolicy();
				Version productVersion =  LicenseUtil.getProductVersion();
				String version = new StringBuilder().append(productVersion.getMajor()).append(".").append(productVersion.getMinor()).toString();
				DatagramSocket socket = null;
				try {
					LicenseStatus status = policy.getCurrentLicenseStatus(version);
					if (status == LicenseStatus.LICENSED) {
						ILicense license = policy.validateCurrentLicense(version);
						final CRC32 crc = new CRC32();
						String licenseKey = license.toString();
						crc.update(licenseKey.toLowerCase().getBytes());
						long localSerialCRC = crc.getValue();
						socket = new DatagramSocket(C_PORT);
						// After ten seconds with no datagram, receive throws a timeout, which ends
						// collection through the catch block.
						socket.setSoTimeout(10000);
						startSignal.countDown();
						byte[] buf = new byte[512];						
						Set<String> others = new HashSet<String>();
						while (true) {
							DatagramPacket incomePacket = new DatagramPacket(buf, buf.length);
							socket.receive(incomePacket);
							StringTokenizer tokenizer = new StringTokenizer(new String(incomePacket.getData(), 0, incomePacket.getLength()), ",");
							// Only replies with exactly two comma-separated fields are considered.
							// A first field that is not hex makes parseLong throw, which ends the
							// thread.
							if (tokenizer.countTokens() == 2) {
								String serial = tokenizer.nextToken();
								String zendId = tokenizer.nextToken();
								long remoteSerialCRC = Long.parseLong(serial, 16);
								// Only the key CRC is compared; the second field serves as the
								// host identity, and the set removes duplicates.
								if (remoteSerialCRC == localSerialCRC) {
									others.add(zendId);
									// A limit of zero or less turns the check off. With a limit of
									// 2, the third distinct identity triggers every listener with
									// a count of 3, and break then stops collecting.
									if (license.getUsersLimit() > 0 && others.size() > license.getUsersLimit()) {
										synchronized (listeners) {
											for (ILicenseVerifyListener listener : listeners) {
												listener.usersLimitExceeded(license, others.size());	
											}	
											break;
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				} finally {
					if (socket != null) {
						try { socket.close(); } catch (Exception e) { }
					}
				}
			} finally {
				startSignal.countDown();
			}
		}
		
	}

}
