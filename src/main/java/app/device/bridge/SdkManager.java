/*
 * Keeps one shared audio-jack device connection behind the CommandTask contract. open stores the
 * Android context and builds the shared list of device configurations, either from a serialized
 * cache in the app data directory or from the bundled config.xml plus reflective calls into each
 * listed config class. connect probes in mode 3 and then mode 0, picks a matching configuration
 * and stores the working DeviceBridge in the static current field, which close, cancel and
 * transceive then use. open must run before connect or configure, since both read the static
 * context and sdkList. configure selects a device by an explicit type or by probing, and adds and
 * caches a generated configuration when none matches.
 */
package app.device.bridge;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import app.audio.common.AudioConfig;
import app.callback.CommandTask;
import app.config.DeviceInfo;
import app.config.MobileConfig;
import app.storage.AppPaths;
import app.util.AudioCommands;
import app.util.ByteUtils;
import app.util.ConfigHelper;
import app.util.ReflectionUtils;

import audio.control.AudioController;
import audio.engine.AudioState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SdkManager implements CommandTask {
    /**
     * Static, so the configuration list, the active bridge and the context are shared by every
     * instance, including VolumeSdkManager.
     */
    public static List<MobileConfig> sdkList;
    public static DeviceBridge current;
    public static Context context;

    @Override
    public Object open(Object param, Object[] args) {
        // The first argument must be an Android Context or the cast throws ClassCastException;
        // param args is not read.
        context = (Context) param;
        sdkList = loadConfigs(context);
        return true;
    }

    /**
     * Safe to call with nothing connected; it returns true in both cases.
     */
    @Override
    public synchronized boolean close() {
        if (current == null) {
            return true;
        }
        DeviceBridge device = current;
        // Sets fixed values on the bridge (timeout 100, end length 100, min amplitude 3000, auto
        // check on) before its audio is released.
        device.setTimeout(100);
        device.setEndLength(100);
        device.setMinAvailableAmplitude(3000);
        device.setAutoCheck(true);
        device.releaseAudio();
        try {
            // A short pause after the release; an interrupt is only printed, and current is still
            // cleared below.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With current null, transceive returns -11 and cancel returns false until a later connect
        // stores a bridge.
        current = null;
        return true;
    }

    /**
     * A null type starts auto-detection; a given type skips probing, raises the volume and opens a
     * session at min amplitude 3000.
     */
    public boolean connect(String type) {
        if (type == null) {
            try {
                String respType;
                AudioController.setMinAmplitude(3000);
                // Each mode gets the same sequence: probe the device for its type string, stop the
                // audio state, try a handshake with that type, and if the handshake fails but a
                // type was reported, build a bridge from ConfigHelper.prepareDefault without a
                // handshake.
                if (AudioController.setMode(3)) {
                    String type2 = AudioCommands.probeDeviceInfo();
                    AudioState.stop();
                    boolean state = openSession(type2, AudioConfig.minAmplitude);
                    if (state) {
                        return true;
                    }
                    if (!(type2 == null || type2.equals(""))) {
                        MobileConfig mobileConfig = ConfigHelper.prepareDefault(sdkList, type2);
                        if (mobileConfig != null) {
                            DeviceBridge deviceBridge = new DeviceBridge(mobileConfig);
                            deviceBridge.initSdk();
                            deviceBridge.initAudio();
                            current = deviceBridge;
                            return true;
                        }
                    }
                }
                // Mode 0 is tried only when mode 3 could not be set or produced no usable device.
                if (AudioController.setMode(0)) {
                    respType = AudioCommands.probeDeviceInfo();
                    AudioState.stop();
                    boolean state2 = openSession(respType, AudioConfig.minAmplitude);
                    if (state2) {
                        return true;
                    }
                    if (!(respType == null || respType.equals(""))) {
                        MobileConfig mobileConfig2 = ConfigHelper.prepareDefault(sdkList, respType);
                        if (mobileConfig2 != null) {
                            DeviceBridge deviceBridge2 = new DeviceBridge(mobileConfig2);
                            deviceBridge2.initSdk();
                            deviceBridge2.initAudio();
                            current = deviceBridge2;
                            return true;
                        }
                    }
                }
                // Last resort once neither mode yields a bridge: it needs at least two
                // configurations, and the first one must not be a default-SDK entry.
                AudioState.stop();
                if (sdkList == null || sdkList.size() < 2) {
                    return false;
                }
                MobileConfig defaultConfig = sdkList.get(0);
                if (defaultConfig == null || defaultConfig.defaultSDK) {
                    return false;
                }
                DeviceBridge tempBridge = AudioCommands.createDevice(defaultConfig, 3000);
                String respType2 = AudioCommands.queryDevice(tempBridge);
                // The temporary bridge is released and a handshake is retried when the reported
                // type differs from the first entry's type and is either empty (so openSession
                // returns false) or listed in sdkList. Otherwise the temporary bridge becomes
                // current, for example when the reply equals the first entry's type or names a
                // type not in the list.
                if (!defaultConfig.deviceType.equals(respType2)
                        && (respType2 == null || respType2.equals("")
                        || ConfigHelper.findByDeviceType(sdkList, respType2) != null)) {
                    AudioCommands.initDevice(tempBridge);
                    tempBridge.releaseAudio();
                    return openSession(respType2, 3000);
                }
                current = tempBridge;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            ByteUtils.setMaxVolume(context);
            return openSession(type, 3000);
        }
    }

    /**
     * Returns null until loadConfigs has filled sdkList; otherwise it describes this phone by
     * Build.MANUFACTURER and Build.MODEL with every tuning field set to the literal "n".
     */
    public final MobileConfig createConfig(String type, int baudrate) {
        MobileConfig mobileConfig;
        if (sdkList != null) {
            mobileConfig = new MobileConfig();
            mobileConfig.deviceType = type;
            mobileConfig.factory = Build.MANUFACTURER;
            mobileConfig.model = Build.MODEL;
            mobileConfig.minAmplitude = "n";
            mobileConfig.pcmBuffer = "n";
            mobileConfig.sampleRate = "n";
            mobileConfig.responseDelayFir = "n";
            mobileConfig.timeout = "n";
            mobileConfig.playDelay = "n";
            mobileConfig.initTrackArgs = "n";
            mobileConfig.support3675Only = "n";
            mobileConfig.maxAmplitude = "n";
            mobileConfig.responseDelay = "n";
            mobileConfig.responsePreLength = "n";
            mobileConfig.preLength = "n";
            mobileConfig.endLength = "n";
            mobileConfig.immediate = "n";
            mobileConfig.baudrate = baudrate;
            mobileConfig.defaultSDK = false;
            // Six type strings map to their own driver and config class names, matched
            // case-insensitively, so "d100" takes the "D100" branch. Any other type gets the last
            // set of class names and is flagged defaultSDK.
            if (type.equalsIgnoreCase("D20063240")) {
                mobileConfig.targetClass = "com.whty.audio.driver.VI.DovilaSDKInterface";
                mobileConfig.configClass = "com.whty.audio.config.VI.DovilaConfig";
                mobileConfig.mobileConfigClass = "com.whty.audio.config.VI.MobileConfig";
            } else if (type.equalsIgnoreCase("A10071623")) {
                mobileConfig.targetClass = "com.whty.audio.driver.I.DovilaSDKInterface";
                mobileConfig.configClass = "com.whty.audio.config.I.DovilaConfig";
                mobileConfig.mobileConfigClass = "com.whty.audio.config.I.MobileConfig";
            } else if (type.equalsIgnoreCase("P20071220")) {
                mobileConfig.targetClass = "com.whty.audio.driver.II.DovilaSDKInterface";
                mobileConfig.configClass = "com.whty.audio.config.II.DovilaConfig";
                mobileConfig.mobileConfigClass = "com.whty.audio.config.II.MobileConfig";
            } else if (type.equalsIgnoreCase("A100071142")) {
                mobileConfig.targetClass = "com.whty.audio.driver.III.DovilaSDKInterface";
                mobileConfig.configClass = "com.whty.audio.config.III.DovilaConfig";
                mobileConfig.mobileConfigClass = "com.whty.audio.config.III.MobileConfig";
            } else if (type.equalsIgnoreCase("D60063314")) {
                mobileConfig.targetClass = "com.whty.audio.driver.IV.DovilaSDKInterface";
                mobileConfig.configClass = "com.whty.audio.config.IV.DovilaConfig";
                mobileConfig.mobileConfigClass = "com.whty.audio.config.IV.MobileConfig";
            } else if (type.equalsIgnoreCase("D100")) {
                mobileConfig.targetClass = "com.whty.audio.driver.V.DovilaSDKInterface";
                mobileConfig.configClass = "com.whty.audio.config.V.DovilaConfig";
                mobileConfig.mobileConfigClass = "com.whty.audio.config.V.MobileConfig";
            } else {
                mobileConfig.targetClass = "com.whty.audio.driver.D.DovilaSDKInterface";
                mobileConfig.configClass = "com.whty.audio.config.D.DovilaConfig";
                mobileConfig.mobileConfigClass = "com.whty.audio.config.D.MobileConfig";
                mobileConfig.defaultSDK = true;
            }
        } else {
            mobileConfig = null;
        }
        return mobileConfig;
    }

    /**
     * Prefers a serialized list cached under the name mobileConfigs. Without one, it builds the
     * list from config.xml and the config classes it names, then writes it to that cache.
     */
    public final List<MobileConfig> loadConfigs(Context context) {
        int i = 0;
        Object objectMobileList = null;
        File file = new File(AppPaths.getDataDir(context) + "/mobileConfigs");
        if (file.exists()) {
            ObjectInputStream in = null;
            FileInputStream fileIn = null;
            try {
                fileIn = new FileInputStream(file);
                in = new ObjectInputStream(fileIn);
                objectMobileList = in.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closing the ObjectInputStream also closes the file stream under it, so the file
                // stream is closed directly only when the object stream was never created.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // a cached list wins over the bundled config.xml
        if (objectMobileList != null) {
            // The cached object is cast without checking its element type.
            return (List) objectMobileList;
        }
        List<DeviceInfo> sdkInfos = new ArrayList<>();
        try {
            InputStream inputStream = null;
            DocumentBuilder docAllSdks = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            AssetManager assets = context.getAssets();
            try {
                inputStream = assets.open("config.xml");
            } catch (IOException e) {
                e.printStackTrace();
            }
            NodeList sdks;
            // try-with-resources closes the asset stream as soon as parsing ends.
            try (InputStream opened = inputStream) {
                sdks = docAllSdks.parse(opened).getDocumentElement().getChildNodes();
            }
            // Only direct children of the root named sdk become DeviceInfo entries. Inside each
            // one, the target, config and mobileConfig texts fill the class names, and a
            // defaultSDK child sets the flag whatever its text.
            for (int k = 0; k < sdks.getLength(); k++) {
                Node sdkNode = sdks.item(k);
                String name = sdkNode.getNodeName();
                if (name != null && name.equals("sdk")) {
                    NodeList sdkInfo = sdkNode.getChildNodes();
                    DeviceInfo info = new DeviceInfo();
                    for (int j = 0; j < sdkInfo.getLength(); j++) {
                        Node node = sdkInfo.item(j);
                        String nodeName = node.getNodeName();
                        // Skips whitespace text nodes between elements.
                        if (!nodeName.equals("#text")) {
                            if (nodeName.equals("package")) {
                                ConfigHelper.getTextValue(node);
                            } else if (nodeName.equals("defaultSDK")) {
                                info.defaultSDK = true;
                            } else if (nodeName.equals("target")) {
                                info.targetClass = ConfigHelper.getTextValue(node);
                            } else if (nodeName.equals("config")) {
                                info.configClass = ConfigHelper.getTextValue(node);
                            } else if (nodeName.equals("mobileConfig")) {
                                info.mobileConfigClass = ConfigHelper.getTextValue(node);
                            }
                        }
                    }
                    sdkInfos.add(info);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        List<MobileConfig> mobileList = new ArrayList<>();
        // For each SDK, the config class is loaded by name and getAllConfigInfo(int, Context) is
        // invoked for mode 0 and mode 3. Only one mode's list is added: mode 3 when it is
        // non-empty, else mode 0. A class that cannot be found skips that SDK.
        for (int k2 = 0; k2 < sdkInfos.size(); k2++) {
            DeviceInfo info2 = sdkInfos.get(k2);
            try {
                Class clazz = Class.forName(info2.configClass);
                Object objectAllConfigInfo = ReflectionUtils.invokeMethod("getAllConfigInfo", clazz, new Object[]{0, context}, Integer.TYPE, Context.class);
                Object objectAllConfigInfo2 = ReflectionUtils.invokeMethod("getAllConfigInfo", clazz, new Object[]{3, context}, Integer.TYPE, Context.class);
                if (!(objectAllConfigInfo == null && objectAllConfigInfo2 == null)) {
                    // mode 3 configs take precedence over mode 0 configs
                    if (objectAllConfigInfo2 != null && ((List) objectAllConfigInfo2).size() > 0) {
                        ConfigHelper.addConfigs(mobileList, (List) objectAllConfigInfo2, info2, clazz, 3);
                    } else if (objectAllConfigInfo != null && ((List) objectAllConfigInfo).size() > 0) {
                        ConfigHelper.addConfigs(mobileList, (List) objectAllConfigInfo, info2, clazz, 0);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A bare entry is appended for every SDK flagged defaultSDK, so default entries follow all
        // device-specific ones in the list.
        while (i < sdkInfos.size()) {
            DeviceInfo sdkInfo2 = sdkInfos.get(i);
            if (sdkInfo2.defaultSDK) {
                MobileConfig config = new MobileConfig();
                config.targetClass = sdkInfo2.targetClass;
                config.configClass = sdkInfo2.configClass;
                config.defaultSDK = sdkInfo2.defaultSDK;
                config.mobileConfigClass = sdkInfo2.mobileConfigClass;
                mobileList.add(config);
            }
            i++;
        }
        // Saved under the same name that is read above, so the next load comes from the cache when
        // storage is ready.
        if (AppPaths.isStorageReady(context)) {
            AppPaths.saveObject(context, mobileList, "mobileConfigs");
        }
        return mobileList;
    }

    /**
     * Succeeds only when the type matches a configuration and the device answers one of two probe
     * packets with status word 90 00. Only then does the new bridge replace current.
     */
    public boolean openSession(String type, int minAmplitude) {
        DeviceBridge d = null;
        if (type == null || type.equals("")) {
            return false;
        }
        if (sdkList != null) {
            MobileConfig config = ConfigHelper.findByDeviceType(sdkList, type);
            if (config == null) {
                return false;
            }
            d = AudioCommands.createDevice(config, minAmplitude);
        }
        // Also reached when sdkList is null, since no bridge is created then.
        if (d == null) {
            return false;
        }
        boolean suc = false;
        try {
            // The command prefix is off for the probes; the finally block turns it back on even if
            // a transmit throws.
            d.setCmdPrefix(false);
            for (int i = 0; i < 2; i++) {
                // The first attempt builds a packet with argument 0 and the second with argument
                // 4.
                byte[] sw = ByteUtils.buildPaddedPacket(i * 4);
                byte[] response = new byte[300];
                int rlen = d.transmitCommand(sw, sw.length, response, 3000);
                String info = "response结果:" + ByteUtils.toHex(response, rlen);
                System.out.println(info);
                // response ends with status word 90 00
                if (rlen >= 2 && response[rlen - 2] == (byte) 0x90 && response[rlen - 1] == (byte) 0) {
                    suc = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            d.setCmdPrefix(true);
        }
        if (suc) {
            // On failure, current keeps its earlier value and the unused bridge is dropped.
            current = d;
            AudioCommands.checkDevice(d);
        }
        return suc;
    }

    @Override
    public synchronized boolean connect(Object param) {
        ByteUtils.setMaxVolume(context);
        close();
        AudioCommands.initDevice(null);
        return (param == null || param.equals("")) ? connect(null) : connect(param.toString());
    }

    @Override
    public boolean cancel() {
        if (current == null) {
            return false;
        }
        boolean success = true;
        try {
            current.setAmpDecodeEnabled(false);
            current.setMaxAmpDecodeTime(0);
            current.setTimeout(0);
            Thread.sleep(200);
            current.releaseAudio();
            Thread.sleep(500);
            current.initAudio();
            Thread.sleep(300);
            byte[] response = new byte[300];
            // fixed five-byte command; any reply of two or more bytes counts as success
            byte[] sw = {-16, -65, 0, 0, 0};
            // The first try keeps the prefix on with a 300 ms timeout; the fallback turns it off
            // and waits up to 1000 ms.
            for (int i = 1; i > 0; i--) {
                if (current.transmitCommand(sw, sw.length, response, 300) >= 2) {
                    return success;
                }
            }
            current.setCmdPrefix(false);
            if (current.transmitCommand(sw, sw.length, response, 1000) >= 2) {
                return success;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Restores the prefix on every exit, including the early returns.
            current.setCmdPrefix(true);
        }
    }

    @Override
    public synchronized int transceive(byte[] opts, int length, byte[] response, long timeout) {
        int r = -11;
        synchronized (this) {
            if (current != null) {
                r = current.transmitCommand(opts, length, response, timeout);
            }
        }
        return r;
    }

    /**
     * The first parameter, if any, is cast to a String device type; with no parameters, the type
     * comes from readSelection. close runs first, so any earlier bridge is released whatever the
     * outcome.
     */
    public boolean configure(Object... params) {
        String type;
        String[] preValue = null;
        boolean result = false;
        try {
            MobileConfig config;
            close();
            if (params.length >= 1) {
                if (params.length < 1) {
                    return false;
                }
                type = (String) params[0];
            } else {
                preValue = readSelection();
                // readSelection returns a two-element array, so only the type element is really
                // tested here.
                if (preValue.length != 2 || preValue[0] == null || preValue[0].trim().length() <= 0) {
                    return false;
                }
                type = preValue[0];
            }
            // Reloads the list, replacing any entries added in memory since open.
            sdkList = loadConfigs(context);
            config = ConfigHelper.findByDeviceType(sdkList, type);
            // When no configuration matches, the probed type and mode are used instead. An
            // explicit type that is unknown still triggers a probe at this point.
            if (config == null) {
                if (preValue == null) {
                    preValue = readSelection();
                    if (preValue.length != 2 || preValue[0] == null || preValue[0].trim().length() <= 0) {
                        return result;
                    }
                }
                String type2 = preValue[0];
                // The mode string from readSelection, "3" or "0", is stored as the baudrate of the
                // generated configuration.
                int baudrate = Integer.valueOf(preValue[1]);
                AudioController.reset();
                if (type2 != null) {
                    if (!type2.equals("")) {
                        config = createConfig(type2, baudrate);
                        if (config != null) {
                            // The generated entry is appended and the whole list is re-cached, so
                            // later loads find this type directly.
                            sdkList.add(config);
                            if (AppPaths.isStorageReady(context)) {
                                AppPaths.saveObject(context, sdkList, "mobileConfigs");
                            }
                            DeviceBridge deviceBridge = AudioCommands.createDevice(config, 3000);
                            current = deviceBridge;
                            AudioCommands.checkDevice(deviceBridge);
                            result = true;
                        }
                    }
                }
            } else {
                AudioController.reset();
                DeviceBridge deviceBridge2 = AudioCommands.createDevice(config, 3000);
                current = deviceBridge2;
                AudioCommands.checkDevice(deviceBridge2);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns {type, mode}, trying mode 3 before mode 0. Both elements stay null when neither mode
     * reports a non-blank type, and the array length is always 2.
     */
    public final String[] readSelection() {
        AudioController.setMinAmplitude(3000);
        String[] preValue = new String[2];
        if (AudioController.setMode(3)) {
            String type = AudioCommands.probeDeviceInfo();
            if (!(type == null || type.trim().length() == 0)) {
                preValue[0] = type;
                preValue[1] = "3";
                return preValue;
            }
        }
        if (AudioController.setMode(0)) {
            String type2 = AudioCommands.probeDeviceInfo();
            if (!(type2 == null || type2.trim().length() == 0)) {
                preValue[0] = type2;
                preValue[1] = "0";
            }
        }
        return preValue;
    }
}
