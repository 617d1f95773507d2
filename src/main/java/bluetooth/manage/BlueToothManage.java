/*
 * Implements the CommandTask lifecycle for a Bluetooth link. open turns the adapter on, loads the
 * device configurations for this phone model, applies caller options to the shared BluetoothState
 * and sets up a new DeviceDialog scanner. connect, transceive, cancel and close then work through
 * the static ConnectionManager. Configurations come from a serialized list in the app data
 * directory; when that list is missing or unreadable, they come from the btConfig assets filtered
 * by Build.MODEL and are cached back to that file. open must run first, because close uses the
 * static scanner and transceive uses the stored context.
 */
package bluetooth.manage;

import app.storage.AppPaths;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.bluetooth.device.BtConfigBean;
import app.bluetooth.device.BtConfigParser;
import app.bluetooth.device.BluetoothState;
import app.bluetooth.device.DeviceDialog;
import app.bluetooth.handler.BluetoothMessageHandler;
import app.bluetooth3.ConnectionManager;
import app.callback.CommandTask;
import app.packet.HexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class BlueToothManage implements CommandTask{

	/**
	 * After open this holds the loaded list, which is never null but may be empty; selectConfig
	 * scans it in order.
	 */
	public List<BtConfigBean> configs = null;     //蓝牙配置信息集合
	public Context context = null;
	/**
	 * Exchange statistics for the current address and connectMode. A totalCount of 0 makes the
	 * next transceive reload both values from SharedPreferences.
	 */
	public int totalCount = 0;
	public int successCount = 0;
	public BluetoothAdapter bluetoothAdapter = null;
	public ScanHandler scanHandler = null;
	/**
	 * Static, so it outlives one instance; open unregisters the previous scanner's receiver before
	 * replacing it.
	 */
	public static DeviceDialog scanner = null;

	@Override
	public Object open(Object contact, Object[] args) {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.context = (Context)contact;
		BluetoothState.connectMode = 0;
		boolean btEnabled = true;
		if(!bluetoothAdapter.isEnabled())
		{
			bluetoothAdapter.enable();
			long t1 = SystemClock.elapsedRealtime();
			// Busy-wait of up to 8 s for the adapter to report enabled. If it stays off, open
			// returns a boxed false before any config is loaded.
			do{
				if(SystemClock.elapsedRealtime() - t1 > 8000L){
					btEnabled = false;
					break;
				}
			}while(!bluetoothAdapter.isEnabled());
		}
		if(!btEnabled)return false;
	
		final Context uiContext = this.context;
		
		// The asset branch below writes to this same path, so a cached list skips asset parsing on
		// later opens.
		File configFile = new File(AppPaths.getDataDir(uiContext)+"/"+"mobileConfigs");
		List<BtConfigBean> output = null;
		if(!configFile.exists()){
			System.out.println("本地配置文件不存在");
		}else{
			System.out.println("发现本地配置");
			//这里添加读取序列化文件功能
			FileInputStream is = null;
	        ObjectInputStream ois = null;
			try {
				is = new FileInputStream(configFile);
				// isConfigClass restricts which classes may be resolved, and proxy classes are
				// refused. A file naming any other type fails with InvalidClassException, which
				// the IOException handler logs; output stays null and loading falls back to the
				// assets.
				ois=new ObjectInputStream(is){
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						Class<?> c = super.resolveClass(desc);
						if(!isConfigClass(c)){
							throw new InvalidClassException(desc.getName(), "unexpected class in config file");
						}
						return c;
					}
					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy", "unexpected class in config file");
					}
				};
				output=(List<BtConfigBean>)(ois.readObject());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}finally{
				// Closing the object stream also closes the file stream, so the file stream is
				// closed on its own only when the wrapper was never built.
				if(null!=ois){
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else if(null!=is){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(null==output){
			// This local shadows the field; the field is assigned only after this block ends.
			List<BtConfigBean> configs = new ArrayList<BtConfigBean>();
			String[] files = null;
			try{
				files = uiContext.getAssets().list("btConfig");
				if(files != null && files.length > 0){
					for(int i = 0;i < files.length; i++){
						BtConfigParser.loadConfigs(uiContext, configs, "btConfig/"+files[i]);  //把文件中的各种蓝牙配置信息读取到configs集合中
					}
				}
			}catch(IOException e1){
				e1.printStackTrace();
			}

			List<BtConfigBean> mobileConfigs = new ArrayList<BtConfigBean>();
			for(int i=0;i<configs.size();i++){
				BtConfigBean tcb=configs.get(i);
				// Only entries whose model equals Build.MODEL are kept. On an unlisted model the
				// list is empty, nothing is cached, and the assets are parsed again on every open.
				if(Build.MODEL.equals(tcb.model)){
					mobileConfigs.add(tcb);
				}
			}
			if(mobileConfigs.size()>0){
				final String filePath = "BT_SDK_CONFIGS";
				File directory = uiContext.getDir(filePath, Context.MODE_PRIVATE);
				// The file is written to the data directory, not into this directory; the
				// directory only decides whether caching happens.
				boolean path_created = directory != null && directory.exists() && directory.isDirectory();

				if(path_created){						
					File sd = new File(AppPaths.getDataDir(uiContext)+"/"+"mobileConfigs");
					if(sd.exists()){
						sd.delete();
					}
					try {
						//在指定目录创建普通文件
						sd.createNewFile();
						ObjectOutputStream oos = null;
						//把一个obj写入文件中
						try {
						    oos = new ObjectOutputStream(new FileOutputStream(sd));
						    oos.writeObject(mobileConfigs);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (null != oos) {
								oos.close();
							}
						}										
					} catch (IOException e) {
						e.printStackTrace();
					}						
				}					
			}	
			output=mobileConfigs;
		}
		configs=output;
		
		try {
			// All option parsing shares one try block, so a bad number in one slot skips every
			// later slot. A null args array is also caught here.
			if(args.length>2&&args[2] != null){
				if(configs != null && configs.size()>0)
					this.selectConfig(args[2].toString());   //选择配置写入BluetoothState.connectMode
			}
			// connType holds the discovery direction in the low nibble and the connection mode
			// above it. When a config already set connectMode, a zero nibble keeps the config's
			// value: config 0x21 with argument 48 (0x30) gives mode 3 and direction 1, so 0x31.
			if(args.length>1&&args[1] != null){
				int connType = Integer.parseInt(args[1].toString());
				if(BluetoothState.connectMode != 0){
					int discovery_direction = connType & 0x0f;
					int connection_mode = connType >> 4;

					discovery_direction = discovery_direction!=0 
										? discovery_direction :
										  BluetoothState.connectMode & 0x0f;
					connection_mode = connection_mode!=0
									? connection_mode : 
									  BluetoothState.connectMode >> 4;
					BluetoothState.connectMode = (connection_mode << 4) + discovery_direction;
				}else{	
					BluetoothState.connectMode = Integer.parseInt(args[1].toString());
				}
				
			}
			if(args.length>3&&args[3] != null){
				BluetoothState.packetFramer = Integer.parseInt(args[3].toString());
			}
			if(args.length>4 && args[4] != null){
				BluetoothState.toastEnabled = Integer.parseInt(args[4].toString());				
			}
			if(args.length>5 && args[5] != null){
				if(args[5] instanceof Boolean)
					BluetoothState.discovering = ((Boolean)args[5]).booleanValue();
				else
					Log.w("BlueToothManage","设置初始化扫描参数不正确，应该传入boolean类型数据");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.scanHandler = new ScanHandler();
		// Unregistering may throw if the receiver is already gone; the exception is ignored so
		// that open still proceeds.
		if(scanner != null){
			try {
				scanner.context.unregisterReceiver(scanner.receiver);
			} catch (Exception e) {
			}
		}
		scanner = new DeviceDialog(this,this.context, this.scanHandler);
		
		Boolean ret = Boolean.TRUE;
			ConnectionManager.disconnect();                   //断开蓝牙连接
			BluetoothState.cancelDiscovery();        //取消蓝牙扫描
			DeviceDialog.deviceList.clear();
			
			if(BluetoothState.discovering){       //发现状态要搜索设备，非搜索状态直接返回
				ret = BluetoothState.startScan();	
			}								
		return ret;
	}
	
	@Override
	public boolean cancel() {
		// Clears the pending timeout and busy-waits one second. It then reads up to 300 bytes with
		// no command and a 3000 ms timeout; the result is true only for a 10-byte reply for which
		// HexUtil.toHex(dataout2,1) gives "81".
		ConnectionManager.clearTimeout();
		byte[] dataout2 = new byte[300];
		long clearTimeoutTime = SystemClock.elapsedRealtime();
		while(SystemClock.elapsedRealtime() - clearTimeoutTime <= 1000L){ }
		int len =ConnectionManager.transceive(null, 0, dataout2, 3000L,true);
		if(len==10&&HexUtil.toHex(dataout2,1).equals("81")){
			return true;
		}
		return false;
	}

	@Override
	public boolean connect(Object target) {
		boolean connected = false;
		BluetoothDevice targetDevice = (BluetoothDevice) target;
		// The address is recorded before the attempt, so even a failed connect changes the
		// statistics key that transceive uses.
		BluetoothState.connectedAddress = targetDevice.getAddress();
		System.out.println("targetDevice:btName = "+targetDevice.getName()+"  btAddress = "+targetDevice.getAddress());
		connected = ConnectionManager.connect(targetDevice,BluetoothState.connectMode);
		
		//通知连接结果：2 连接成功，3 连接失败或超时
		if(connected){
			// After message 2, DeviceDialog.deviceConnected must also turn true within 8 s.
			// Otherwise connected becomes false and message 3 follows, so both messages can be
			// sent.
			scanHandler.obtainMessage(2).sendToTarget();
			long n = SystemClock.elapsedRealtime();
			do{
				if(SystemClock.elapsedRealtime()-n>8000L){
					connected = false;
					break;
				}				
			}while(!DeviceDialog.deviceConnected);
		}
		if(!connected){
			scanHandler.obtainMessage(3).sendToTarget();
		}

		BluetoothState.connected = connected;
		
		//取消发现
		BluetoothState.cancelDiscovery();
		if(connected){
			// Resetting the count makes transceive reload the statistics under the new address and
			// mode.
			totalCount = 0;
		}
		return connected;
	}

	@Override
	public boolean close() {
		boolean done = false;
		// When not connected, close returns true at once and never touches the scanner.
		if(BluetoothState.connected){
			try{
				if(BluetoothState.shouldNotifyDisconnect()){
					scanner.uiHandler.obtainMessage(7).sendToTarget();
				}
				ConnectionManager.disconnect();
				//等待连接断开，最多30秒
				long start = SystemClock.elapsedRealtime();
				// Busy-waits up to 30 s for DeviceDialog to report the link gone. On timeout,
				// BluetoothState.connected stays true.
				while(true){
					if(SystemClock.elapsedRealtime() - start > 30000L){
						done = false;
						break;
					}
					if(!DeviceDialog.deviceConnected){
						done = true;
						break;
					}
				}
				BluetoothState.connected = !done;
			}catch(Exception e){
				e.printStackTrace();
				done = false;
			}finally{
				// This runs even after an exception, and scanner must already have been set by
				// open.
				scanner.dismissProgress();
			}
		}else{
			done = true;
		}
		return done;
	}

	@Override
	public int transceive(byte[] command, int dataLen, byte[] dataout, long timeout) {
		boolean underModel = false;
		
		int len = ConnectionManager.transceive(command,dataLen, dataout, timeout,underModel);

		// Counts load lazily on the first exchange after open or connect. total defaults to 0, so
		// an unknown key starts again from zero.
		if(totalCount==0){
			try {
				// Statistics are keyed by address plus connectMode, so each pairing of device
				// and mode keeps its own counts.
				SharedPreferences preferences = context.getSharedPreferences("TRANSCOMMAND_STATISTICS"+
						  BluetoothState.connectedAddress+BluetoothState.connectMode, Context.MODE_PRIVATE);
				totalCount = preferences.getInt("total", totalCount);
				successCount = preferences.getInt("success", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Counts are saved on every fifth exchange, for example at 5, 10 and 15. The call that
		// raises totalCount from 199 to 200 still counts its success and is saved, since 200 is a
		// multiple of 5. Later calls return before saving, so the stored values stop at 200.
		if(len>0&&totalCount<200)successCount++;
		totalCount++;
		
		if(totalCount>200)return len;
		if(totalCount%5==0)
		try {
			SharedPreferences preferences = context.getSharedPreferences("TRANSCOMMAND_STATISTICS"+
					  BluetoothState.connectedAddress+BluetoothState.connectMode, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putInt("total", totalCount);
			ed.putInt("success", successCount);
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return len;
	}

	
	public final void selectConfig(String btName){
		try {
			// The first entry whose deviceType equals btName or is "*" wins, so a wildcard placed
			// before a specific entry shadows it. connType is read as hex, so "21" gives 33. A
			// null deviceType or bad hex is logged and leaves connectMode unchanged.
			for(int i=0;i<configs.size();i++){
				if((btName!=null&&btName.equals(configs.get(i).deviceType))||configs.get(i).deviceType.equals("*")){
					BluetoothState.connectMode = Integer.parseInt(configs.get(i).connType,16);  //字符串的 Integer.parseInt(str,16)表示将16进制字符串转成int数 
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Array types are judged by their element type. Primitives, ArrayList, BtConfigBean and its
	 * supertypes pass, as do classes directly in java.lang: java.lang.Integer passes, but
	 * java.lang.reflect.Method fails because a dot follows the prefix.
	 */
	private static boolean isConfigClass(Class<?> c){
		while(c.isArray()){
			c = c.getComponentType();
		}
		if(c.isPrimitive() || c == ArrayList.class || c.isAssignableFrom(BtConfigBean.class)){
			return true;
		}
		String name = c.getName();
		return name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
	}

	/**
	 * Lets message handling reach the owning manager through the manager field.
	 */
	public class ScanHandler extends BluetoothMessageHandler{
		public final BlueToothManage manager = BlueToothManage.this;
		
	}
}
