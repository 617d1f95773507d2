package app.audio.common;

public class AudioConfig {
	
	public static boolean enabled		= true;
	
	public static int mode				= 0;
	/**
	 * Both timeouts are in milliseconds.
	 */
	public static int timeoutMs			= 3000;
	public static int sendTimeoutMs		= 3000;
	public static boolean autoCheck 	= true;
	public static int retryCount		= 0;
	public static boolean debugEnabled  = true;
}
