/*
 * Drives a device layer reached only by reflection: the constructor loads three classes named in a
 * MobileConfig and builds an instance of the third, filled with the config's fields. Each other
 * method asks ReflectionUtils to invoke a named method on the loaded device or config class.
 * configure and transmitCommand both leave the device timeout at 3000 ms when they finish, so that
 * timeout is state they share.
 */
package app.device.bridge;

import app.config.MobileConfig;
import app.util.ReflectionUtils;
import common.util.reflect.bean.FieldCopier;

public class DeviceBridge {
	/**
	 * If a class fails to load, it and every field assigned after it stay null, because the
	 * constructor catches and prints the error.
	 */
	public Class<?> mobileConfig = null;
	public Class<?> mobileConfigImpl = null;
    public Class<?> mobileDevice = null;
	public Object mobileConfigCallbackObject = null;
	
	public DeviceBridge(MobileConfig config) {

		try {
			mobileConfig = Class.forName(config.configClass);
			mobileDevice = Class.forName(config.targetClass);
			mobileConfigImpl = Class.forName(config.mobileConfigClass);
			// Uses the class's public no-arg constructor; this object is the argument later passed
			// to doConfig.
			mobileConfigCallbackObject = Class.forName(config.mobileConfigClass).newInstance();
			if (null != mobileConfigCallbackObject){
				try {
					// A copy failure is swallowed, so construction goes on with whatever fields
					// were set.
					FieldCopier.copyFields(mobileConfigCallbackObject, config);
				} catch (Exception e) {
					e.toString();
				}
				Thread.sleep(100);				
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();	
		}
	}
	
	public void setBaudRate(int baudRate)
	{
		// int.class names the parameter type, since the boxed argument alone would give Integer.
		ReflectionUtils.invokeMethod("changeBaudrate", this.mobileDevice, new Object[] {baudRate}, int.class);
	}

	public boolean configure() {
		boolean success = false;

		Object returnObject = null;

		try {
			returnObject = ReflectionUtils.invokeMethod("doConfig",
														this.mobileConfig,
														new Object[] {mobileConfigCallbackObject},
													  	mobileConfigImpl
													    );
			// Success only when the result's string form parses to 1, e.g. Integer 1 or "1"; a
			// non-numeric result throws, is caught below, and gives false.
			if ( null != returnObject && 1 == Integer.valueOf(String.valueOf(returnObject)))
			{
				success = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Runs even on failure, putting the device timeout back to 3000 ms.
			this.setTimeout(3000);
		}

		return success;
	}
	
	public void initAudio()
	{
		ReflectionUtils.invokeMethod("initAudio", this.mobileDevice, new Object[]{});
	}

	public void initSdk(){
		ReflectionUtils.invokeMethod("initDovilaSDK", this.mobileDevice, new Object[]{});
	}
	
	public void setAutoCheck(boolean enabled)
	{
		ReflectionUtils.invokeMethod("setAutoCheck", this.mobileDevice, new Object[] {enabled}, boolean.class);
	}
	
	public void setCmdPrefix(boolean enabled)
	{
		ReflectionUtils.invokeMethod("setCmdPrefix", this.mobileDevice, new Object[] {enabled}, boolean.class);
	}

	public void setAmpDecodeEnabled(boolean enabled)
	{
		try
		{
			// Unlike most setters here, this one catches and prints any exception instead of
			// letting it propagate.
			ReflectionUtils.invokeMethod("setEnableAmpDecode", this.mobileDevice, new Object[] {enabled}, boolean.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setEndLength(int length)
	{
		ReflectionUtils.invokeMethod("setEndLength", this.mobileDevice, new Object[] {length}, int.class);
	}
	
	public void setMaxAmpDecodeTime(long time)
	{
		try
		{
			// The value is boxed as Long; long.class names the parameter type.
			ReflectionUtils.invokeMethod("setMaxAmpDecodeTime", this.mobileDevice, new Object[] {time}, long.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setMinAvailableAmplitude(int amplitude)
	{
		ReflectionUtils.invokeMethod("setMinAvailableAmplitude", this.mobileDevice, new Object[] {amplitude}, int.class);
	}
	
	public void setPreLength(int length)
	{
		ReflectionUtils.invokeMethod("setPreLength", this.mobileDevice, new Object[] {length}, int.class);
	}
	
	public void setTimeout(int timeOutInMillis)
	{
		ReflectionUtils.invokeMethod("setTimeOut", this.mobileDevice, new Object[] {timeOutInMillis}, int.class);
	}
	
	public int transmitCommand(byte[] commandBuffer, int commandBufferSizeInBytes, byte[] responseBuffer, long timeoutInMs)
	{
		int transmitSize = -3;
		// Locking this keeps one command and its timeout change from interleaving with another
		// command on the same bridge.
		synchronized (this) {
			try{
					this.setTimeout((int) timeoutInMs);
					// Casting to Integer and unboxing a null result throws, which is caught below,
					// so -3 is returned.
					transmitSize = (Integer)ReflectionUtils.invokeMethod("transCommand",
							this.mobileDevice,
							new Object[] {commandBuffer, commandBufferSizeInBytes, responseBuffer},
							byte[].class, int.class, byte[].class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				// Whatever timeout was requested, e.g. 500 ms, the device is back at 3000 ms
				// afterwards.
				this.setTimeout(3000);
			}
		}
		
		return transmitSize;
	}
	
	public void releaseAudio()
	{
		// Counterpart of initAudio, invoking uninitAudio on the device class.
		ReflectionUtils.invokeMethod("uninitAudio", this.mobileDevice, new Object[]{});
	}
}
