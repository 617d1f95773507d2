package com.whty.audio.config.I;

import android.content.Context;
import android.os.Build;

import com.whty.audio.driver.I.DovilaSDKInterface;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the config class of the reader maker's audio driver (the library can't be had),
 * under the class name that config.xml gives: the driver's phone configs and how one is applied.
 */
public class DovilaConfig {

    /** The reader type this driver drives. */
    static final String DEVICE_TYPE = "A10071623";

    /** This phone, for the driver's reader, at the driver's rate (mode 3). */
    public static List<MobileConfig> getAllConfigInfo(int mode, Context context) {
        if (mode != 3) {
            return Collections.emptyList();
        }
        MobileConfig config = new MobileConfig();
        config.deviceType = DEVICE_TYPE;
        config.factory = Build.MANUFACTURER;
        config.model = Build.MODEL;
        return Collections.singletonList(config);
    }

    /** Applies the config to the driver; 1 when applied. */
    public static int doConfig(MobileConfig config) {
        DovilaSDKInterface.changeBaudrate(config.baudrate);
        return 1;
    }
}
