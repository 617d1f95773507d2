package app.audio.common;

public class AudioConfig {
	
	public static boolean enabled		= true;
	
	public static int mode				= 0;
	/**
	 * The sample level a reply must pass; the reply timeout is in milliseconds.
	 */
	public static int minAmplitude		= 3000;
	public static int sendTimeoutMs		= 3000;
	public static boolean autoCheck 	= true;
	public static int peakAmplitude		= 0;
	public static boolean ampDecodeEnabled = true;
}
