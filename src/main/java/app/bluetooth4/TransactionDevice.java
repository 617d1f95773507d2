/*
 * Sends the CONFIRM_TRANSACTION command from config, optionally with a short message encoded as
 * GBK and appended to it. The command goes out through the inherited transceive, the returned
 * status word is checked, and each failure is reported as an INTENT_ERROR broadcast. config.params
 * must hold a hex string under that key.
 */
package app.bluetooth4;

import android.content.Context;
import android.content.Intent;

import app.config2.SdkConfig;
import app.util.hex.ByteDump;
import app.util.Log2;

public class TransactionDevice extends BaseDeviceConnector  {
    public String logTag = TransactionDevice.class.getSimpleName();
    public Context appContext;

    public TransactionDevice(SdkConfig config, Context context) {
        super(config, context);
        this.appContext = context;

    }

    /**
     * success starts true, and every failure path sets it false.
     */
    public boolean confirmTransaction(String... message) {
        Log2.debug(logTag, "confirmTransaction invoked");

        boolean success = true;
        try {
            if (isDeviceConnected()) {
                byte[] commandApdu = ByteDump.fromHex(config.params.get("CONFIRM_TRANSACTION"));
                if (message.length > 0) {
                    String eMessage = message[0];

                    StringBuffer sbf = new StringBuffer();
                    // A null message, or one longer than 21 characters, returns false before
                    // anything is sent.
                    if (eMessage != null && eMessage.length() <= 21) {
                        String hexString2 = toHexString(message[0]);
                        System.out.println(hexString2);
                        sbf.append(toHexString(message[0]));
                    } else {
                        Log2.warn(logTag, "message length is not consistent with format");
                        success = false;
                        Log2.error(logTag, "result:"+success);
                        Log2.debug(logTag, "confirmTransaction invoked over");
                        return success;
                    }
                    // The buffer size is the command length plus the message bytes, which is half
                    // the hex length. For example, a 5-byte command with message "AB" becomes hex
                    // "4142", giving 7 bytes.
                    byte[] comAndMes = new byte[commandApdu.length + sbf.length() / 2 ];

                    String eCommandApdu2 = sbf.toString();
                    Log2.warn(logTag, "message:" + eCommandApdu2);
                    // Only the first five command bytes are kept as the header, so the configured
                    // command must be at least five bytes long.
                    System.arraycopy(commandApdu, 0, comAndMes, 0, 5);

                    if (sbf.length() > 0 && sbf.length() % 2 == 0) {
                        byte[] eCommandApdu2Bytes = ByteDump.fromHex(eCommandApdu2);

                        System.arraycopy(eCommandApdu2Bytes, 0, comAndMes, 5, eCommandApdu2Bytes.length);
                        // Byte 3 = 0x01 marks that a message follows, and byte 4 holds its byte
                        // count. For "AB" that count is 2. At most 21 GBK characters give at most
                        // 42 bytes, which fits in a byte.
                        comAndMes[3] = 0x01;

                        comAndMes[4] = (byte) eCommandApdu2Bytes.length;

                    } else if (sbf.length() == 0) {
                        // For an empty message, byte 3 becomes 0x02 and the buffer stays the size
                        // of the command. If no message argument is passed at all, the configured
                        // command is sent unchanged.
                        comAndMes[3] = 0x02;
                    }

                    commandApdu = comAndMes;
                }

                int RESBUFF_LENGTH = 300;
                byte[] responseApdu = new byte[RESBUFF_LENGTH];
                int responseLength = transceive(commandApdu, commandApdu.length, responseApdu, 3000);
                // 重置协议状态
                if (ProtocolState.state == 66 || ProtocolState.state == 68) {
                    // After the exchange, a state of 66 or 68 is replaced by -121, whatever the
                    // outcome.
                    ProtocolState.state = -121;
                }
                // The last two response bytes are the status word. Only 90 00 counts as success.
                if (responseLength >= 2) {
                    if (responseApdu[responseLength - 2] == (byte) 0x90 && responseApdu[responseLength - 1] == (byte) 0x00) { // 成功
                        Log2.info(logTag, "operation executed success.");
                    } else {
                        // For any other status word, its two bytes are broadcast as hex.
                        String str = ByteDump.toHex(new byte[]{responseApdu[responseLength - 2], responseApdu[responseLength - 1]}) ;
                        success = false;
                        // 错误信息广播
                                broadcastErrorIntent("ERROR_CONFIRMTRANSACTION", str);

                    }
                } else {// 没有返回，指令交互失败
                    Log2.warn(logTag, "order interaction failed");

                    // -3 means timeout and is the only failure that gets a broadcast. Zero, one,
                    // or any other negative value just returns false.
                    if (responseLength == -3) {
                        Log2.error(logTag, "command interaction timeout!");
                        broadcastErrorIntent("ERROR_CONFIRMTRANSACTION", "interaction timeout");
                    }

                    success = false;
                }
            } else {
                Log2.warn(logTag, "no connection avaliable");
                success = false;

            }
        } catch (Exception e) {

            Log2.warn(logTag, "error occurs trying to confirm transaction");
            e.printStackTrace();

            success = false;

            // Exceptions, such as a missing config key, are broadcast as "execute error".
            broadcastErrorIntent("ERROR_CONFIRMTRANSACTION", "execute error");
        }
        Log2.error(logTag, "result:"+success);

        Log2.debug(logTag, "confirmTransaction invoked over");
        return success;
    }


    /**
     * 发送错误广播
     */
    private void broadcastErrorIntent(String errorTitle, String errorMessage) {

        Intent broadcastIntent = new Intent("INTENT_ERROR");
        broadcastIntent.putExtra(errorTitle, errorMessage);
        appContext.sendBroadcast(broadcastIntent);

    }

    /**
     * Encodes the string as GBK and writes each byte as two uppercase hex digits. For example,
     * "AB" gives "4142", and one Chinese character gives four digits. Returns null if encoding
     * fails.
     */
    public final String toHexString(String str) {
        try {
            final String HEX = "0123456789ABCDEF";
            byte[] bytes = str.getBytes("GBK");
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                sb.append(HEX.charAt((bytes[i] & 0xf0) >> 4));
                sb.append(HEX.charAt((bytes[i] & 0x0f) >> 0));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    } 

}
