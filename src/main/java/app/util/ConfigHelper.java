/*
 * Builds the MobileConfig list and looks entries up in it. addConfigs turns each model object into
 * a config by copying its fields and then stamps the SDK class names and baud rate from a
 * DeviceInfo. findByDeviceType returns the first entry whose device type matches. prepareDefault
 * turns the first default-SDK entry into a blank config for the current phone. getTextValue reads
 * the text of an XML node.
 */
package app.util;

import android.os.Build;
import common.util.reflect.bean.FieldCopier;
import app.config.DeviceInfo;
import app.config.MobileConfig;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigHelper {


    /**
     * Adds one config per model, including null models, which get only the stamped fields. A copy
     * failure is swallowed and leaves a partly filled config. The stamp runs after the copy, so it
     * overwrites any copied fields with the same names.
     */
    public static void addConfigs(List<MobileConfig> configs, List<?> models, DeviceInfo device, Class<?> configClass, int baudrate) {
        for (int i = 0; i < models.size(); ++i) {
            Object model = models.get(i);
            MobileConfig config = new MobileConfig();
            if (null != model) {
                try {
                    FieldCopier.copyFields(config, model);
                } catch (Exception e) {
                    e.toString();
                }
            }
            config.targetClass = device.targetClass;
            config.configClass = configClass.getName();
            config.defaultSDK = device.defaultSDK;
            config.mobileConfigClass = device.mobileConfigClass;
            config.baudrate = baudrate;
            configs.add(config);
        }
    }

    /**
     * The first match wins. A null deviceType argument never matches, because equals(null) is
     * false.
     */
    public static MobileConfig findByDeviceType(List<MobileConfig> configs, String deviceType) {
        if (null != configs) {
            for (int idx = 0; idx < configs.size(); ++idx) {
                MobileConfig mobileConf = configs.get(idx);
                if (null != mobileConf.deviceType && mobileConf.deviceType.equals(deviceType)) {
                    return mobileConf;
                }
            }
        }
        return null;
    }

    /**
     * Changes the first default-SDK entry in place, so the stored list entry is changed too. Every
     * tuning string is set to "n", so applyConfig skips them all. The baud rate and class names
     * are left as they were. Returns null for a null list or when no default entry exists.
     */
    public static MobileConfig prepareDefault(List<MobileConfig> configs, String deviceType) {
        if (null == configs) {
            return null;
        }
        for (int i = 0; i < configs.size(); ++i) {
            MobileConfig config = configs.get(i);
            if (config.defaultSDK) {
                config.deviceType = deviceType;
                config.factory = Build.MANUFACTURER;
                config.model = Build.MODEL;
                config.minAmplitude = "n";
                config.pcmBuffer = "n";
                config.sampleRate = "n";
                config.responseDelayFir = "n";
                config.timeout = "n";
                config.playDelay = "n";
                config.initTrackArgs = "n";
                config.support3675Only = "n";
                config.maxAmplitude = "n";
                config.responseDelay = "n";
                config.responsePreLength = "n";
                config.preLength = "n";
                config.endLength = "n";
                config.immediate = "n";
                return config;
            }
        }
        return null;
    }


    /**
     * Returns the value of the first "#text" child with spaces removed; tabs and newlines stay.
     * Returns null when the node has no text child.
     */
    public static String getTextValue(Node node) {
        NodeList cList = node.getChildNodes();
        if (null != cList) {
            for (int idx = 0; idx < cList.getLength(); ++idx) {
                Node child = cList.item(idx);
                if ("#text".equals(child.getNodeName())) {
                    return child.getNodeValue().replace(" ", "");
                }
            }
        }
        return null;
    }
}
