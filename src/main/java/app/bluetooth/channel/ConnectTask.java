/*
 * Opens an RFCOMM socket to one device, trying up to four ways: insecure and secure by the
 * serial-port UUID, then insecure and secure on channelNumber through reflection. The static
 * connectStep picks the way tried first, and each success stores its step so the next ConnectTask
 * starts there. When ConnectionFlags.connectBlocked is true only that first way is tried. A failed
 * attempt closes its socket and yields null so call moves on.
 */
package app.bluetooth.channel;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;


import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ConnectTask implements Callable<Object> {
	public static final UUID serialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//串口服务(SPP)的UUID
	/**
	 * Static, so it survives between tasks; 0 and 1 share one order, and a value above 4 matches
	 * no branch in call, which then returns null.
	 */
	public static int connectStep = 0;
	/**
	 * RFCOMM channel for the two by-port methods; default 5, kept from the previous task when mode
	 * gives none in 1 to 12.
	 */
	public static int channelNumber = 5;
	
	public BluetoothDevice device = null;
	public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	public ConnectTask(BluetoothDevice device, int mode) {
		this.device = device;
		
		// Low 4 bits pick the starting way, the rest the channel: mode 0x31 gives step 1 and
		// channel 3, while 0xD2 gives step 2 and keeps the old channel because 13 is out of range.
		connectStep = (mode & 0x0F);
		int cn = (mode >> 4);
		if((cn <= 12) && (cn > 0))
			channelNumber = cn;
	}

	@Override
	public Object call() throws IOException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		BluetoothSocket socket = null;
		// Each branch tries its own way first, then, unless blocked, the other three in a fixed
		// order; the step that succeeds is saved.
		if(connectStep == 0){
			if((socket = connectInsecure()) != null){
				connectStep = 1;
			}else if(!ConnectionFlags.connectBlocked){
				if((socket = connectSecure()) != null){
					connectStep = 2;
				}else if((socket = this.connectInsecureByPort()) != null){
					connectStep = 3;
				}else if((socket = this.connectSecureByPort()) != null){
					connectStep = 4;
				}
			}
		}else if(connectStep == 1){
			if((socket = connectInsecure()) != null){
				connectStep = 1;
			}else if(!ConnectionFlags.connectBlocked){
				if((socket = connectSecure()) != null){
					connectStep = 2;
				}else if((socket = this.connectInsecureByPort()) != null){
					connectStep = 3;
				}else if((socket = this.connectSecureByPort()) != null){
					connectStep = 4;
				}
			}

		}else if(connectStep == 2){
			if((socket = connectSecure()) != null){
				connectStep = 2;
			}else if(!ConnectionFlags.connectBlocked){
				if((socket = connectInsecure()) != null){
					connectStep = 1;
				}else if((socket = this.connectInsecureByPort()) != null){
					connectStep = 3;
				}else if((socket = this.connectSecureByPort()) != null){
					connectStep = 4;
				}
			}
		}else if(connectStep == 3){
			if((socket = this.connectInsecureByPort()) != null){
				connectStep = 3;
			}else if(!ConnectionFlags.connectBlocked){
				if((socket = connectInsecure()) != null){
					connectStep = 1;
				}else if((socket = connectSecure()) != null){
					connectStep = 2;
				}else if((socket = this.connectSecureByPort()) != null){
					connectStep = 4;
				}
			}
		}else if(connectStep == 4){
			if((socket = this.connectSecureByPort()) != null){
				connectStep = 4;
			}else if(!ConnectionFlags.connectBlocked){
				if((socket = connectInsecure()) != null){
					connectStep = 1;
				}else if((socket = connectSecure()) != null){
					connectStep = 2;
				}else if((socket = this.connectInsecureByPort()) != null){
					connectStep = 3;
				}
			}
		}
		return socket;
	}

	@TargetApi(11)
	public BluetoothSocket connectInsecure() throws IOException{
		// Discovery is cancelled because an ongoing scan slows a connection; it is cancelled again
		// just before connect.
		this.adapter.cancelDiscovery();
		BluetoothSocket s;
		//Connect
		//此方法允许与设备建立未经身份验证的RFCOMM通道。并没有用bondingprocess
		s = device.createInsecureRfcommSocketToServiceRecord(serialUuid);
		if (s == null) {
			return null;
		}

		try{
			this.adapter.cancelDiscovery();
			s.connect();
		} catch (IOException e) {
			// A failed connect is closed and reported as null so call tries the next way; an
			// IOException from creating the socket instead leaves call.
			e.printStackTrace();
			try {
				s.close();
			} catch (IOException e2) {
			}
			return null;
		}
		return s;
	}
	public BluetoothSocket connectSecure() throws IOException{
		//cancel the device discovery while connection is attempted
		this.adapter.cancelDiscovery();
		BluetoothSocket s;
		s = device.createRfcommSocketToServiceRecord(serialUuid);
		if (s == null) {
			return null;
		}
		try{
			this.adapter.cancelDiscovery();
			s.connect();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				s.close();
			} catch (IOException e2) {
			}
			return null;
		}
		return s;
	}
	
	public BluetoothSocket connectInsecureByPort() throws IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		this.adapter.cancelDiscovery();
		
		BluetoothSocket s;
		Class<?> cls = device.getClass();
		Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};  
		// Looked up on the device's runtime class; if absent, NoSuchMethodException leaves call
		// and no later way is tried.
		Method m = cls.getMethod("createInsecureRfcommSocket", paramTypes);  
		Object[] params = new Object[]{Integer.valueOf(channelNumber)}; 
		s = (BluetoothSocket)(m.invoke(device, params));
		if (s == null) {
			return null;
		}
		try{
			this.adapter.cancelDiscovery();
			s.connect();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				s.close();
				// A failed port attempt costs 5 seconds. An interrupt during this sleep propagates
				// out of call.
				Thread.sleep(5000); //5秒暂停
			} catch (IOException e2) {
			}
			return null;
		}
		return s;
	}
	
	public BluetoothSocket connectSecureByPort() throws IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		//cancel the device discovery while connection is attempted
		this.adapter.cancelDiscovery();
		
		BluetoothSocket s;
		
		Class<?> cls = device.getClass();
		Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};  
		Method m = cls.getMethod("createRfcommSocket", paramTypes);  
		Object[] params = new Object[]{Integer.valueOf(channelNumber)}; 
		s = (BluetoothSocket)(m.invoke(device, params));
		if (s == null) {
			return null;
		}
		try{
			this.adapter.cancelDiscovery();
			s.connect();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				s.close();
				Thread.sleep(5000); //5秒暂停
			} catch (IOException e2) {
			}
			return null;
		}
		return s;
	}
}
