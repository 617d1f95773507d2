package app.config;

import java.io.Serializable;

/**
 * Describes an SDK entry: its target class, mobile config class and whether it is the default.
 */
public class DeviceInfo implements Serializable {
    // name of the target class
    public String targetClass;
    public String label;
    public String mobileConfigClass;
    /**
     * ConfigHelper.addConfigs copies this flag into every MobileConfig it builds.
     */
    public boolean defaultSDK = false;
}
