/*
 * Mutable holder of recorder flags and settings; uninitialized fields start at zero.
 */
package app.audio.common;

public class RecorderParams {

    public boolean isActive		= false;
    public boolean isReady      = false;
    public int count			= 0;
    public int timeout;
    public short bitDepth;
    public int sampleRate;
    public int level;
}
