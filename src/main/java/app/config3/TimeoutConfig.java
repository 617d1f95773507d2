/*
 * Holds two mutable, process-wide timeout values: 12000 and 5000.
 */
package app.config3;

public class TimeoutConfig {
    public static long longTimeout = 12000;
    public static long shortTimeout = 5000;
}
