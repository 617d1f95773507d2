/*
 * Serializable holder for one device's audio tuning values together with the SDK class names and
 * baud rate taken from a DeviceInfo entry. Most tuning values are strings, where "n" marks a value
 * that is not set, so readers must check for both null and "n" before parsing. getPreLength keeps
 * the pre-length at 10 or more, and toString lists every field.
 */
package app.config;

import java.io.Serializable;

/**
 * Represent configuration for various mobile device
 */
public class MobileConfig implements Serializable {
    /**
     * mobile device information
     */
    public String deviceType;
    public String factory;
    public String model;

    // The value is "n" when the field is not set.
    public String minAmplitude;
    public String pcmBuffer;
    public String sampleRate;
    public String responseDelayFir;
    public String timeout;
    public String playDelay;
    public String initTrackArgs;
    public String support3675Only;
    public String maxAmplitude;
    public String responseDelay;
    public String responsePreLength;
    public String preLength;
    public String endLength;
    public String immediate;
    public String targetClass;
    public String configClass;
    public String mobileConfigClass;
    public boolean defaultSDK;
    /**
     * Plain int, so it has no "n" marker; applyConfig passes it to the device every time.
     */
    public int baudrate;

    /**
     * return 10 at least
     */
    public String getPreLength() {

        // Integer.valueOf throws for null, "n" or any non-numeric text, and the empty catch then
        // returns the field unchanged. A value below 10 is written back to the field itself, so
        // this getter changes the config: "5" becomes "10", while "n" stays "n".
        try {
            if (Integer.valueOf(preLength) < 10) {
                preLength = "10";
            }
        } catch (Exception e) {
        }
        return preLength;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MobileConfig [");
        sb.append("deviceType=").append(deviceType).append(", ");
        sb.append("factory=").append(factory).append(", ");
        sb.append("model=").append(model).append(", ");
        sb.append("MinAmplitude=").append(minAmplitude).append(", ");
        sb.append("PCMBuffer=").append(pcmBuffer).append(", ");
        sb.append("SampleRate=").append(sampleRate).append(", ");
        sb.append("ResponseDelayFir=").append(responseDelayFir).append(", ");
        sb.append("Timeout=").append(timeout).append(", ");
        sb.append("PlayDelay=").append(playDelay).append(", ");
        sb.append("InitTrackArgs=").append(initTrackArgs).append(", ");
        sb.append("_support_3675_only=").append(support3675Only).append(", ");
        sb.append("MaxAmplitude=").append(maxAmplitude).append(", ");
        sb.append("ResponseDelay=").append(responseDelay).append(", ");
        sb.append("ResponsePreLength=").append(responsePreLength).append(", ");
        sb.append("PreLength=").append(preLength).append(", ");
        sb.append("EndLength=").append(endLength).append(", ");
        sb.append("Baudrate=").append(baudrate).append(", ");
        sb.append("immediate=").append(immediate).append(", ");
        sb.append("targetClass=").append(targetClass).append(", ");
        sb.append("configClass=").append(configClass).append(", ");
        sb.append("mobileConfigClass=").append(mobileConfigClass).append(", ");
        sb.append("defaultSDK=").append(defaultSDK);
        sb.append("]");
        return sb.toString();
    }
}
