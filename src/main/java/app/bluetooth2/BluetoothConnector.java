/*
 * Connects to a Bluetooth device by MAC address using a comm-type byte whose nibbles are written
 * into BluetoothState.connectMode. connectByMac tries types in a fixed order: 0x02 for one OS and
 * kernel pair, otherwise the stored last-successful type, then untried 0x51 and 0x52, and finally
 * a type fetched from a web server. Successful types are saved through BluetoothPrefs, and
 * failures are reported by HTTP GET. ensureConnected separately brings up an audio link, blocking
 * on static flags that the retry dialog's listener sets.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.bluetooth.device.BluetoothState;
import app.bluetooth.device.DeviceDialog;
import app.callback.CommandTask;
import app.config.MobileConfig;
import app.device.router.ConnectorHolder;
import app.device.bridge.SdkManager;
import app.util.ByteUtils;
import audio.control.AudioController;
import audio.engine.AudioState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class BluetoothConnector {
	/**
	 * Replaces the upper four bits of connectMode with nibble and keeps the lower four. For
	 * example, state 0x03 with nibble 5 gives 0x03 + 80 = 0x53. A nibble above 15 carries into
	 * higher bits.
	 */
	public static boolean storeHighNibble(int nibble) {
		boolean succ = true;
		try {
			BluetoothState.connectMode = ((BluetoothState.connectMode & 0x0F) + nibble * 16);
		} catch (Exception exc) {
			succ = false;
			exc.printStackTrace();
		}
		return succ;
	}

	/**
	 * Splits commType across connectMode, low nibble first and then the high nibble. For
	 * example, 0x52 gives low 2 and high 5, so connectMode ends as 0x52. Success needs the task
	 * to connect to the device and DeviceDialog.deviceConnected to be true after a 200 ms wait. A
	 * null task means failure.
	 */
	public static boolean tryConnect(Context context,
			ConnectorHolder<?, ?, ?> connectorHolder,
			BluetoothDevice targetDevice, int commType) {
		boolean connSuccess = false;
		// Low nibble first: commType 0x02 gives connectMode 0x02, and storeHighNibble(0) then
		// keeps it.
		BluetoothState.connectMode = commType & 0x0F;
		storeHighNibble(commType >> 4);
		CommandTask task = connectorHolder.delegate;
		boolean started = task != null ? task.connect(targetDevice) : false;
		try {
			// The fixed 200 ms pause gives DeviceDialog.deviceConnected time to change before it
			// is read. It also runs when the delegate is null, and an interrupt only shortens it.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connSuccess = started && DeviceDialog.deviceConnected;
		return connSuccess;
	}

	public static boolean connectByMac(ConnectorHolder<?, ?, ?> connectorHolder, String mac, Context context) {
		boolean connSuccess = false;
		// An empty MAC fails at once. An address Android rejects makes getRemoteDevice throw
		// IllegalArgumentException to the caller.
		if (mac.length() == 0) {
			return connSuccess;
		}
		BluetoothDevice targetDevice = BluetoothState.adapter.getRemoteDevice(mac);
		if (null == targetDevice) {
			return connSuccess;
		}

		// Gives connectMode 0x50 before any attempt.
		BluetoothState.connectMode = 0;
		storeHighNibble(5);

		// The kernel version comes from /proc/version. All lines are joined, then the text after
		// "version " up to the next space is kept, so "Linux version 3.4.5 (gcc ...)" gives
		// "3.4.5". If no space follows, the second substring throws and is caught, leaving the
		// whole tail.
		String osVersion = Build.VERSION.RELEASE;
		String kernelVersion = "";
		InputStream inputStream = null;
		final String filename = "/proc/version";
		try {
			inputStream = new FileInputStream(filename);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		if (inputStream != null) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8192);
			try {
				String firstLine = "";
				String line = null;
				try {
					while ((line = bufferedReader.readLine()) != null) {
						firstLine += line;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (firstLine != "") {
					try {
						kernelVersion = firstLine.substring(firstLine.indexOf("version ") + 8);
						kernelVersion = kernelVersion.substring(0, kernelVersion.indexOf(" "));
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			} finally {
				try {
					bufferedReader.close();
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// In this part, judge whether exist record of last success, if not,
		// then judge whether need upload phone to server
		if (osVersion.trim().equalsIgnoreCase("4.1.2") && kernelVersion.trim().equalsIgnoreCase("3.4.5")) {
			connSuccess = tryConnect(context, connectorHolder, targetDevice, (byte) 0x02);
			if (connSuccess) {
				return connSuccess;
			}
		}

		else {
			// Records live in the newBluetoothConfig preferences as one int comm type per MAC key;
			// any entry at all counts as history.
			boolean hasRecord = context.getSharedPreferences("newBluetoothConfig", 0).getAll().size() > 0;
			if (hasRecord) {
				int lastSucceed = -1;
				SharedPreferences devicePrefs = context.getSharedPreferences("newBluetoothConfig", 0);
				try {
					lastSucceed = devicePrefs.getInt(mac, -1);
					// If cannot match according to mac
					if (lastSucceed <= 0) {
						// With no positive value for this MAC, the first positive value stored
						// under another MAC is borrowed, in map iteration order. A non-int value
						// throws ClassCastException, which is caught and gives -1.
						Map<String, ?> numberMap = devicePrefs.getAll();
						if (null != numberMap) {
							for (Map.Entry<String, ?> entry : numberMap.entrySet()) {
								if ((null != entry.getKey()) && !((String) entry.getKey()).equals(mac)) {
									lastSucceed = (Integer) entry.getValue();
									if (lastSucceed > 0)
										break;
								}
							}
						}
						// No positive record found
						if (lastSucceed <= 0) {
							lastSucceed = -1;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					lastSucceed = -1;
				}

				boolean triedLastSucceed = false;
				if (lastSucceed > 0) {
					// Statistics preferences per MAC and type hold total and success counts. The
					// stored type is retried only with fewer than 5 failures, so total 10 with
					// success 6 retries, but success 5 does not.
					SharedPreferences successPrefs = context.getSharedPreferences("TRANSCOMMAND_STATISTICS" + mac + lastSucceed,
							0);
					int totalTimes = successPrefs.getInt("total", 0);
					int successTimes = successPrefs.getInt("success", 0);
					if ((totalTimes - successTimes) < 5) {
						connSuccess = tryConnect(context, connectorHolder, targetDevice, lastSucceed);
						triedLastSucceed = true;
					}

					if (connSuccess) {
						// cancel upload
						BluetoothPrefs.saveConfig(context, mac, lastSucceed);
						return connSuccess;
					}
				}

				// upload last succeed with lowest success percent
				if (!triedLastSucceed && context.getSharedPreferences("TRANSCOMMAND_STATISTICS" + mac + lastSucceed, 0)
						.getInt("upload", 0) != 1) {
					String model = Build.MODEL;
					String factory = Build.MANUFACTURER;
					String osVer = Build.VERSION.RELEASE;
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
					HttpGet httpUpload = null;
					String uploadUrl = null;
					try {
						uploadUrl = BluetoothPrefs.uploadLowSuccessUrl + "?model=" + URLEncoder.encode(model, "utf-8")
								+ "&factory=" + URLEncoder.encode(factory, "utf-8") + "&OSVersion="
								+ URLEncoder.encode(osVer, "utf-8") + "&commType=" + lastSucceed + "&mac=" + mac
								+ "&percent=" + BluetoothPrefs.getSuccessRate(context, mac, lastSucceed);
						httpUpload = new HttpGet(uploadUrl);
						httpClient.execute(httpUpload, new BasicResponseHandler());
						BluetoothPrefs.markUploaded(context, mac, lastSucceed);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}

			// 0x51 and 0x52 are each tried only when BluetoothPrefs reports no statistics for that
			// MAC and type. A slot left at -1 is skipped by the loop.
			int firstAttempt = -1;
			int secondAttempt = -1;
			if (BluetoothPrefs.isStatisticsEmpty(context, mac, 0x51)) {
				firstAttempt = 0x51;
			}
			if (BluetoothPrefs.isStatisticsEmpty(context, mac, 0x52)) {
				secondAttempt = 0x52;
			}

			for (int commType : new int[] { firstAttempt, secondAttempt }) {
				if (commType <= 0) continue;
				connSuccess = tryConnect(context, connectorHolder, targetDevice, commType);
				// Each failed attempt is reported to uploadFailedUrl with device details, type and
				// MAC, without a rate or upload flag. The loop then moves to the next type.
				if (!connSuccess) {
					String model = Build.MODEL;
					String factory = Build.MANUFACTURER;
					String osVer = Build.VERSION.RELEASE;
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
					HttpGet httpUpload = null;
					String uploadUrl = null;
					try {
						uploadUrl = BluetoothPrefs.uploadFailedUrl + "?model=" + URLEncoder.encode(model, "utf-8") + "&factory="
								+ URLEncoder.encode(factory, "utf-8") + "&OSVersion=" + URLEncoder.encode(osVer, "utf-8")
								+ "&commType=" + commType + "&mac=" + mac;
						httpUpload = new HttpGet(uploadUrl);
						httpClient.execute(httpUpload, new BasicResponseHandler());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}

				}
				// The first type that connects is saved as this MAC's record and ends the method.
				if (connSuccess) {
					BluetoothPrefs.saveConfig(context, mac, commType);
					return connSuccess;
				}
			} // end for
		}

		// Start query web server
		if (isNetworkAvailable(context)) {
			String model = Build.MODEL;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000); // 3s
																							// time
																							// out
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000); // 10s
																					// time
																					// out
			HttpGet httpQuery = null;
			String queryUrl = null;
			int commType = -1;
			try {
				queryUrl = BluetoothPrefs.queryBtParamUrl + "?mac=" + mac + "&model=" + URLEncoder.encode(model, "utf-8");
				httpQuery = new HttpGet(queryUrl);
				String response;
				response = httpClient.execute(httpQuery, new BasicResponseHandler());
				if (null != response) {
					// The body's bytes are re-decoded as UTF-8, then parsed as hex, so "52" gives
					// 0x52 (82). Whitespace, non-hex text or any request error leaves commType at
					// -1, and only a positive value is tried.
					String unicodeResponse = new String(response.getBytes("ISO-8859-1"), "utf-8");
					commType = Integer.parseInt(unicodeResponse, 16);
				} else {
					commType = -1;
				}
			} catch (Exception e) {
				commType = -1;
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			if (commType > 0) {
				connSuccess = tryConnect(context, connectorHolder, targetDevice, commType);
				if (connSuccess) {
					BluetoothPrefs.saveConfig(context, mac, commType);
				}
				return connSuccess;
			}
		} // end if isNetworkAvailable

		return connSuccess;
	}

	public static boolean isNetworkAvailable(Context context) {
		// Only Wi-Fi and mobile networks are checked; either one being CONNECTED counts as
		// available, and any other network type is ignored.
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = (wifiNetworkInfo != null && wifiNetworkInfo
				.getState() == NetworkInfo.State.CONNECTED);

		NetworkInfo mobNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobConnected = (mobNetworkInfo != null && mobNetworkInfo
				.getState() == NetworkInfo.State.CONNECTED);
		if (isWifiConnected || isMobConnected) {
			result = true;
		}
		return result;
	}

	/**
	 * Shared receiver that ensureConnected registers for the "Dialog" action; the retry dialog's
	 * positive button unregisters it.
	 */
	public static BroadcastReceiver retryDialogReceiver = new RetryDialogReceiver();

	/**
	 * Set from the dialog's click listener and polled by ensureConnected on its own thread, hence
	 * volatile.
	 */
	public static volatile boolean dialogAnswered = false;

	/**
	 * Result of the last configure call. It keeps its value across calls and after a retry, and it
	 * decides both the return value and whether the failure file is written.
	 */
	public static boolean audioConnected;

	/**
	 * Brings up the audio link through the SdkManager delegate, using files/fail.xml as a marker
	 * of the last failure. While the retry dialog is open it blocks in a sleep loop, so it must
	 * not run on the main thread, where the broadcast that shows the dialog is delivered. A
	 * delegate that is not an SdkManager throws, is caught, and gives false.
	 */
	public static boolean ensureConnected(ConnectorHolder<?, ?, ?> connectorHolder, Context context, boolean forceConnect) {
		try {
			SdkManager manager = (SdkManager) connectorHolder.delegate;
			String filesDirPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
			String filename = filesDirPath + "/fail.xml";
			File file = new File(filename);
			if (file.exists()) {
				// With the marker present, a call without forceConnect fails at once; with
				// forceConnect, the user is asked through the retry dialog.
				if (forceConnect) {
					IntentFilter retryDialogFilter = new IntentFilter();
					retryDialogFilter.addAction("Dialog");
					context.registerReceiver(retryDialogReceiver, retryDialogFilter);
					context.sendBroadcast(new Intent("Dialog"));
					while (!dialogAnswered) {
						Thread.sleep(10);
					}
					// Reset so the next prompt waits for a fresh answer.
					dialogAnswered = false;
					// The positive button sets retryConfirmed. Without it the method returns false.
					// When it is set, the marker is deleted and the method recurses. The retry's
					// outcome reaches this call only through the static audioConnected checked
					// below.
					if (!retryConfirmed) {
						return false;
					}
				} else {
					return false;
				}
				if (retryConfirmed) {
					file.delete();
					retryConfirmed = false;
					ensureConnected(connectorHolder, context, forceConnect);
				}
			} else {
				try {
					if (SdkManager.context != null) {
						List<MobileConfig> configs = manager.loadConfigs(SdkManager.context);
						if (configs.size() != 0) {
							for (int i = 0; i < configs.size(); i++) {
								MobileConfig config = configs.get(i);
								if (config != null) {
									if (config.deviceType != null 
											&& config.deviceType.equalsIgnoreCase("D20063240")) {
										break;
									}
								} else {
									break;
								}
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// Before configuring, volume is maximized, the manager is closed, and the audio
				// controller gets a timeout of 3000 with auto-check on. Errors here are printed
				// and configuration still goes ahead.
				try {
					ByteUtils.setMaxVolume(SdkManager.context);
					manager.close();
					AudioController.setAmpDecodeEnabled(false);
					AudioController.setTimeout(3000);
					AudioController.setAutoCheck(true);
					AudioState.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				audioConnected = manager.configure("D20063240");
			}
			// A failed attempt writes the marker, so later calls without forceConnect return false
			// until a confirmed retry deletes it.
			if ((!audioConnected))
				file.createNewFile();
			if (audioConnected)
				return audioConnected;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static DialogInterface.OnKeyListener backKeyListener = new BackKeyFilter();

	/**
	 * Set by the retry dialog's positive button and cleared in ensureConnected before the retry.
	 */
	public static boolean retryConfirmed = false;
}
