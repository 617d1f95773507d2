package app.config;

import java.io.Serializable;

/**
 * Describes an SDK entry: its target, config and mobile config classes and whether it is the
 * default.
 */
public class DeviceInfo implements Serializable {
    // name of the target class
    public String targetClass;
    // name of the config class
    public String configClass;
    public String mobileConfigClass;
    /**
     * ConfigHelper.addConfigs copies this flag into every MobileConfig it builds.
     */
    public boolean defaultSDK = false;
}
