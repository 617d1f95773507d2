/*
 * Builds a process-wide table of named hex command strings and a single shared DeviceSession, then
 * connects to devices by address. After a successful connect it queries the device's
 * sub-application parameters. From them, or from defaults, it builds a 24-digit format string.
 * That string overwrites the second byte of five commands in the shared table and sets
 * ProtocolState.formatByte. The connect outcome goes to the listener's handler as message 31. The
 * table and session are static, so every manager shares them, and the session keeps the context of
 * the manager that created it.
 */
package app.device;

import android.content.Context;

import app.bluetooth.HandlerHolder;
import app.bluetooth4.ProtocolState;
import app.config2.SdkConfig;
import app.packet.HexUtil;
import app.util.hex.ByteDump;
import app.util.Log2;

import com.sccs.smartcard.R;

import java.util.Locale;

public class DeviceManager {

	/**
	 * Optional; when it is set, connectDevice posts its result to this holder's handler.
	 */
	public HandlerHolder listener;
	public String tag = DeviceManager.class.getSimpleName();
	public Context context;
	public DeviceSession session;

	/**
	 * Besides the shared setup, each construction switches off verbose, info and error logging in
	 * Log2 for the whole process. Debug output is left as it is.
	 */
	public DeviceManager(Context context) {
		this.context = context;

		// The table is filled only once per process. Later managers reuse it together with any
		// command bytes that connectDevice has already patched.
		if (DeviceSession.commandTable == null) {
			SdkConfig config = new SdkConfig();
			config.params.put("DISCONN_DEVICE", "F0CD000000");
			config.params.put("SET_DEVICENAME", "F0CE000000");
			config.params.put("SET_DEVICEMAC", "F0CE010006");
			config.params.put("QUERY_BATCHNUM_FLOWNUM", "F0A400FF00");
			config.params.put("QUERY_WORKKEYS_UPDATED", "F0FF000000");
			config.params.put("QUERY_MAINKEY_UPDATED", "F0FF000100");
			config.params.put("QUERY_DEVICESN", "FE01010600");
			config.params.put("QUERY_DEVICECSN", "F0B0000000");
			config.params.put("QUERY_DEVICESUBAPPPARAMS", "F08A010000");
			config.params.put("QUERY_MERNUM_TERNUM", "F0B0010000");
			config.params.put("QUERY_USERDEFINEDINFO", "F0EC000000");
			config.params.put("UPDATE_AID", "F0A3000000");
			config.params.put("UPDATE_RID", "F0A3010000");
			config.params.put("UPDATE_TERMERNUM", "F0F8000017");
			config.params.put("UPDATE_BATCHFLOWNUM", "F0A401FF06");
			config.params.put("UPDATE_USERDEFINEDINFO", "F0EC000100");
			config.params.put("UPDATE_DEVICESUBAPPPARAMS", "F08A000097");
			config.params.put("UPDATE_MAINKEY", "F0EB000014");
			config.params.put("UPDATE_TRANSKEY", "F0ED000010");
			config.params.put("UPDATE_TDK", "F0A5020014");
			config.params.put("UPDATE_PIK", "F0A5030014");
			config.params.put("UPDATE_MAK", "F0A5040014");
			config.params.put("CALCULATEMAC", "F0A6000000");
			config.params.put("TRADE_RESPONSE", "F0D300000E");
			config.params.put("SWIPE_CARD", "F0F000000E");
			config.params.put("QUERY_POWER", "F0A0000000");
			config.params.put("INPUT_PIN", "F0F1000000");
			config.params.put("GETPIN_WITHPINBLOCK", "F0F100FF00");
			config.params.put("INPUT_AUDIOPIN", "F0F5000108");
			config.params.put("CONFIRM_TRANSACTION", "F0D4000000");
			config.params.put("PRINT_SALES_SLIP", "F032000000");
			config.params.put("GET_AMOUNT_OF_UNPRINTED", "F036000000");
			config.params.put("REPRINT_SALES_SLIP", "F032000100");
			config.params.put("PRINT_CHARACTERIZED_SALES_SLIP",
					"F033000000");
			config.params.put("GET_PRINTER_PARAMS", "F034010000");
			config.params.put("SET_PRINTER_PARAMS", "F034000000");
			// Uses the same command string as SET_PRINTER_PARAMS.
			config.params.put("RESET_PRINTER_PARAMS", "F034000000");
			config.params.put("GET_DEVICE_INFO", "FE01010A00");
			config.params.put("QUERY_DEVICEPN", "FE01010300");
			config.params.put("QUERY_DEVICEVERSION", "FE01010400");
			config.params.put("QUERY_HARDWAREVERSION", "FE01010500");
			DeviceSession.commandTable = config;
		}

		// The session is created only once, with the first caller's context and the shared table;
		// later managers use that same object.
		if (DeviceSession.instance == null) {
			DeviceSession.instance = new DeviceSession(
					DeviceSession.commandTable, context);
		}

		this.session = DeviceSession.instance;
		Log2.verboseEnabled = false;
		Log2.infoEnabled = false;
		Log2.errorEnabled = false;
	}

	/**
	 * Only the connect call runs while holding the lock on the session; the parameter query and
	 * the table patching run after the lock is released. The return value is the connect result
	 * alone. A failed query or failed patching does not change it.
	 */
	public boolean connectDevice(String address) {
		boolean connected;
		synchronized (session) {
			Log2.debug(session.tagName, "connectDevice invoked");
			connected = session.connect(address, true);
			Log2.debug(session.tagName, "connectDevice invoked over");
		}

		if (connected) {
			String params;
			Log2.debug(session.tagName, "getDeviceSubApplicationParams invoked");
			try {
				// With no live connection, params stays null and the defaults below are used.
				if (session.isDeviceConnected()) {
					byte[] command = ByteDump.fromHex(session.config.params
							.get("QUERY_DEVICESUBAPPPARAMS"));
					Log2.verbose(session.tagName,
							"prepare to get device sub application params");
					// Up to 300 response bytes, with a 3000 timeout. The returned count is the
					// number of bytes received, and zero or less is treated as a timeout.
					byte[] response = new byte[300];
					int i = session.sdkHandler.transceive(command,
							command.length, response, 3000L);
					// A one-byte reply makes the index i - 2 negative. The resulting exception is
					// caught below and reported as "execute error".
					if (i > 0) {
						byte[] reply = new byte[i];
						System.arraycopy(response, 0, reply, 0, i);
						// a successful response ends with the status word 90 00
						if ((reply[(i - 2)] == (byte) 0x90)
								&& (reply[(-1 + i)] == 0)) {
							// The length passed is i - 2, which leaves out the two status bytes. A
							// blank result is stored as an empty string, which is shorter than 64
							// digits, so the defaults are used.
							params = HexUtil.toHex(reply, i - 2);
							if ((params == null) || (params.trim().length() == 0)) {
								params = "";
							}
						} else {
							// The error broadcast carries the two status bytes as hex text, and
							// params becomes null.
							byte byte1 = reply[(i - 2)];
							byte byte2 = reply[(-1 + i)];
							session.sendErrorBroadcast("ERROR_QUERYSUBAPPPARAMS",
									ByteDump.toHex(new byte[] { byte1,
											byte2}));
							params = null;
						}
					} else {
						Log2.info(session.tagName, "command interaction timeout!");
						session.sendErrorBroadcast("ERROR_QUERYSUBAPPPARAMS", "interaction timeout");
						params = null;
					}
				} else {
					Log2.error(session.tagName,
							"no connection detected，unable to get device sub application params");
					params = null;
				}
			} catch (Exception e) {
				Log2.error(session.tagName,
						"error occurs trying to get device sub application params");
				e.printStackTrace();
				session.sendErrorBroadcast("ERROR_QUERYSUBAPPPARAMS", "execute error");
				params = null;
			}
			Log2.info(session.tagName, "result:" + params);
			Log2.debug(session.tagName,
					"getDeviceSubApplicationParams invoked over");

			// Stays "07" unless the payload has at least 226 digits.
			String str3 = "07";
			String str2;
			String str4;
			String str8;
			String str9;
			String str10;
			// Offsets count hex digits, two per byte. A payload shorter than 64 digits gets the
			// defaults.
			if (params != null && params.length() >= 64) {
				// The check 222 <= m holds only when the length is at least 226, which keeps
				// substring(220, 222) in range.
				int m = params.length() - 4;
				// These take bytes 4 to 7 (str4), byte 9 (str6), bytes 11 to 26 (str7, 32 digits),
				// and later bytes 27, 29 and 31.
				str4 = params.substring(8, 16);
				String str6 = params.substring(18, 20);
				String str7 = params.substring(22, 54);
				// count the 16 two-digit entries equal to the reference value
				int j = 0;
				for (int k = 0; k < 16; k++) {
					if (str6.equals(str7.substring(k * 2, k * 2 + 2))) {
						j++;
					}
				}
				// j is between 0 and 16, and both branches give two digits: j = 5 gives "05", and
				// j = 16 gives "10".
				if (j < 16) {
					str8 = "0" + Integer.toHexString(j);
				} else {
					str8 = Integer.toHexString(j);
				}
				str9 = params.substring(54, 56);
				str10 = params.substring(58, 60);
				str2 = params.substring(62, 64);
				if (222 <= m) {
					str3 = params.substring(220, 222);
				}
			} else {
				// defaults used when the device returned no parameters
				str4 = "F0E8A6EB";
				str2 = "01";
				str8 = "00";
				str9 = "00";
				str10 = "00";
			}
			// Gives 8 + 2 + 7×2 = 24 digits. With the defaults it is F0E8A6EB0000000000000701.
			// Digits 0–7 come from str4, digits 8–9 are the literal 00, and then come str8, str9,
			// str10, str8, str8, str3 and str2.
			String format = str4 + "00" + str8 + str9 + str10 + str8 + str8
					+ str3 + str2;

			// patch the command table with the 24 hex digit command format
			SdkConfig commandTable = DeviceSession.commandTable;
			Log2.debug(commandTable.tag, "setCommandFormat invoked");
			boolean formatSet = false;
			try {
				if (format == null) {
					Log2.error(commandTable.tag, "command format is null");
				} else if (format.trim().length() != 24) {
					Log2.error(commandTable.tag, "length of the input string is not 24");
				} else {
					// Lowercase digits from the parameter payload become uppercase before they are
					// copied into commands.
					String upperFormat = format.toUpperCase(Locale.getDefault());
					String swipeCommand = commandTable.params.get("SWIPE_CARD");
					String pinCommand = commandTable.params.get("INPUT_PIN");
					String pinBlockCommand = commandTable.params.get("GETPIN_WITHPINBLOCK");
					String macCommand = commandTable.params.get("CALCULATEMAC");
					String mainKeyCommand = commandTable.params.get("UPDATE_MAINKEY");
					// Each command is patched only if every command before it was patched. A
					// missing command, or one under 10 characters, stops the chain there, keeps
					// the earlier patches, and leaves formatSet false.
					if (swipeCommand == null) {
						Log2.info(commandTable.tag,
								"swipe command not exists,can not set command format");
					} else if (swipeCommand.trim().length() < 10) {
						Log2.info(commandTable.tag,
								"current swipe command wrong,can not set command format");
					} else {
						// Each patch keeps the first and third-onward bytes and replaces the
						// second byte. With the defaults, SWIPE_CARD stays F0F000000E, while
						// INPUT_PIN changes from F0F1000000 to F0E8000000.
						commandTable.params.put("SWIPE_CARD", swipeCommand.substring(0, 2)
								+ upperFormat.substring(0, 2) + swipeCommand.substring(4));
						if (pinCommand == null) {
							Log2.info(commandTable.tag,
									"input pin command not exists,can not set commond format");
						} else if (pinCommand.trim().length() < 10) {
							Log2.info(commandTable.tag,
									"current input pin command wrong,can not set command format");
						} else {
							commandTable.params.put("INPUT_PIN", pinCommand.substring(0, 2)
									+ upperFormat.substring(2, 4) + pinCommand.substring(4));
							if (pinBlockCommand == null) {
								Log2.info(commandTable.tag,
										"input pin command not exists,can not set commond format");
							} else if (pinBlockCommand.trim().length() < 10) {
								Log2.info(commandTable.tag,
										"current input pin command wrong,can not set command format");
							} else {
								commandTable.params.put("GETPIN_WITHPINBLOCK",
										pinBlockCommand.substring(0, 2) + upperFormat.substring(2, 4)
												+ pinBlockCommand.substring(4));
								if (macCommand == null) {
									Log2.info(commandTable.tag,
											"current calculate mac command not exists,can not set command format");
								} else if (macCommand.trim().length() < 10) {
									Log2.info(commandTable.tag,
											"current calculate mac command wrong,can not set command format");
								} else {
									commandTable.params.put("CALCULATEMAC", macCommand.substring(0, 2)
											+ upperFormat.substring(4, 6) + macCommand.substring(4));
									if (mainKeyCommand == null) {
										Log2.info(commandTable.tag,
												"current update main key command not exists,can not set command format");
									} else if (mainKeyCommand.trim().length() < 10) {
										Log2.info(commandTable.tag,
												"current update main key command wrong,can not set command format");
									} else {
										commandTable.params.put("UPDATE_MAINKEY",
												mainKeyCommand.substring(0, 2) + upperFormat.substring(6, 8)
														+ mainKeyCommand.substring(4));
										// Digits 8–9 of the format are always the literal 00, so
										// whenever this step is reached formatByte is set to 0.
										ProtocolState.formatByte = (byte) Integer.valueOf(
												upperFormat.substring(8, 10), 16).intValue();
										// the remaining fields are only checked to be valid hex
										Integer.valueOf(upperFormat.substring(10, 12), 16).intValue();
										Integer.valueOf(upperFormat.substring(12, 14), 16).intValue();
										Integer.valueOf(upperFormat.substring(14, 16), 16).intValue();
										Integer.valueOf(upperFormat.substring(16, 18), 16).intValue();
										Integer.valueOf(upperFormat.substring(18, 20), 16).intValue();
										Integer.valueOf(upperFormat.substring(20, 22), 16).intValue();
										Integer.valueOf(upperFormat.substring(22, 24), 16).intValue();
										// Reached only when all eight parses succeed. A non-hex
										// digit throws into the catch after the five commands and
										// formatByte were already changed, so formatSet is false.
										formatSet = true;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log2.info(commandTable.tag, "result:" + formatSet);
			Log2.debug(commandTable.tag, "setCommandFormat invoked over");
		}
		// Message 31 carries a string resource id, either the success one or the fail one, as its
		// object.
		if (this.listener != null) {
			this.listener.handler.obtainMessage(31,
					connected ? R.string.connected_device_success : R.string.connected_device_fail).sendToTarget();
		}
		return connected;
	}

	public boolean isConnected() {
		return this.session.isDeviceConnected();
	}

	/**
	 * Example: mode 0x03 sends F0B1000300. Returns true only on status 90 00. A one-byte response
	 * or a null mode throws.
	 */
	public boolean sendModeCommand(Byte mode) {
		// Byte index 3 of this template is overwritten, so the 02 in it is never sent. The call
		// goes through session.transceive directly and does not lock the session.
		byte[] command = ByteDump.fromHex("F0B1000200");
		command[3] = mode;
		byte[] response = new byte[300];
		int i = this.session.transceive(command, command.length,
				response,
				3000);
		// A count of zero or less, or any status other than 90 00, gives false.
		if (i > 0) {
			byte[] reply = new byte[i];
			System.arraycopy(response, 0, reply, 0, i);
			if (reply[i - 2] == (byte) 0x90 && reply[i - 1] == 0) {
				return true;
			}
		}
		return false;
	}
}
