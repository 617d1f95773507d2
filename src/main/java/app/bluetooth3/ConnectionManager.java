/*
 * Static entry point for one Bluetooth channel: connect runs a ConnectTask on a single-thread
 * executor, blocks for its socket and wraps it in a new BluetoothChannel; transceive frames a
 * command and sends it through that channel; disconnect closes it. transceive and clearTimeout use
 * channel directly, so they need a successful connect first.
 */
package app.bluetooth3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.channel.BluetoothChannel;
import app.bluetooth.channel.ConnectTask;
import app.packet.PacketPoller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 管理蓝牙连接，发送指令和接受返回。
 */
public class ConnectionManager {


    public static BluetoothChannel channel;
    /**
     * One worker, so connection attempts run one at a time; connect recreates it after a shutdown.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * 发送指令并等待返回。
     * @param data 指令数据
     * @param length 指令数据的长度
     * @param response 接收返回数据的缓冲区
     * @param timeout 等待返回的超时时间（毫秒）
     * @param prebuilt true时直接发送PacketPoller中的数据包，false时给data增加帧头。
     * @return 大于0为返回结果，超时返回-3
     */
    static public int transceive(byte[] data,int length,byte[] response,long timeout,boolean prebuilt){
        // When prebuilt is true, data and length are ignored and PacketPoller.HEADER is sent
        // whole.
        if(prebuilt){
            data = PacketPoller.HEADER;
        }else{
            // A 10-byte header then the data: length 5 gives 6F 05 00 00 00 10 00 00 00 00 and 5
            // data bytes, 15 in all; length must be at most 2038 to fit the 2048-byte scratch
            // array.
            final byte TYPE =  0x6F;//类型
            final int LENGTH = length;//长度
            final byte PBB = (byte) 0x10;
            final byte[] DATA = data;//数据段
            int count = 0;

            byte packetData[] = new byte[2048];
            packetData[count++] = (byte) TYPE;                          //类型
            packetData[count++] = (byte) ((LENGTH)       & 0xFF);       //长度
            packetData[count++] = (byte) ((LENGTH >> 8)  & 0xFF);
            packetData[count++] = (byte) 0x00;
            packetData[count++] = (byte) 0x00;

            packetData[count++] = PBB;
            packetData[count++] = (byte) 0x00;
            packetData[count++] = (byte) 0x00;
            packetData[count++] = (byte) 0x00;
            packetData[count++] = (byte) 0x00;
            System.arraycopy(DATA, 0, packetData, count, LENGTH);          //数据
            count += LENGTH;
            data = new byte[count];
            System.arraycopy(packetData, 0, data, 0, data.length);
        }
        int rst;
        // Locking channel pairs the timeout set here with this send, since sendAndReceive locks
        // the same object.
        synchronized(channel) {
            channel.timeout = timeout;
            rst = channel.sendAndReceive(data, data.length, response);
        }
        return rst;
    }

    static public void clearTimeout(){
        // sendAndReceive rereads timeout on each poll, so 0 can end a wait in progress; the next
        // transceive sets its own timeout again.
        channel.timeout = 0;
    }

    /**
     * 连接蓝牙服务端。
     * @param device
     * @param howToConnect way-connect，低4位为连接方式，高位为端口号
     * @return
     */
    public static boolean connect(BluetoothDevice device, int howToConnect) {
        System.out.println("连接方式way:"+howToConnect);
        boolean status=false;
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        try {
            Future<Object> future = executor.submit(new ConnectTask(device,howToConnect));
            // Blocks until call returns, which can include 5-second pauses after failed port
            // attempts; exceptions from call arrive as ExecutionException and give false.
            BluetoothSocket socket=(BluetoothSocket)future.get();
            if(socket!=null){
                channel=new BluetoothChannel(socket);
                status=true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return status;
    }
    public static synchronized boolean disconnect() {
        boolean status=false;
        if(channel!=null){
            // True whenever a channel exists, even one already closed, since close then does
            // nothing.
            channel.close();
            status=true;
        }
        return status;
    }
}
