package com.whty.audio.config.I;

/**
 * Stand-in for the phone config of the reader maker's audio driver (the library can't be had):
 * the fields that the app copies by name and the driver reads.
 */
public class MobileConfig {
    public String deviceType;
    public String factory;
    public String model;
    public int baudrate;
}
