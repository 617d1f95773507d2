/*
 * Holds string parameters that connectors read by key, such as the hex command stored under
 * CONFIRM_TRANSACTION.
 */
package app.config2;

import java.util.HashMap;
import java.util.Map;

public class SdkConfig {
    public final Map<String, String> params = new HashMap<>();
    public String tag = SdkConfig.class.getSimpleName();
    public SdkConfig() {
    }
}
