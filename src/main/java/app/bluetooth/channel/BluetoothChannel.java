/*
 * Exchanges framed commands and replies over a connected Bluetooth socket. The constructor starts
 * two helper threads: ReceiveThread queues raw socket chunks on the static receiveQueue, and
 * SendThread calls readFrame to reassemble them, queuing positive results on outputQueue.
 * sendAndReceive writes a command in 106-byte pieces, then polls PacketPoller.readPacket until it
 * succeeds or timeout elapses. The queues are static, so all instances share them, and both helper
 * loops run only while connected is true.
 */
package app.bluetooth.channel;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import app.packet.HexUtil;
import app.packet.PacketPoller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothChannel  extends Thread {
    /**
     * Raw chunks in arrival order; its monitor also carries the wait/notifyAll between
     * ReceiveThread, readFrame and close.
     */
    public static LinkedBlockingQueue<byte[]> receiveQueue = new LinkedBlockingQueue<byte[]>();
    public static LinkedBlockingQueue<byte[]> outputQueue = new LinkedBlockingQueue<byte[]>();

    public static long sleepInterval = 10;
    /**
     * Static, so a value set through any instance applies to all.
     */
    public static long timeout = 3000;
    /**
     * readFrame's wait for the rest of a frame ends 3000 ms after this stamp; sendAndReceive sets
     * it, and skipped 10-byte frames refresh it.
     */
    public long lastActivity;


    public BluetoothSocket socket;
    public boolean connected = false;
    public InputStream input;
    public OutputStream output;

    /**
     * 向蓝牙服务端发数据。
     * @param data
     * @param length
     * @param response
     * @return
     */
    public synchronized int sendAndReceive(byte[] data, int length, byte[] response) {
        // Dropping leftovers keeps an earlier exchange's data from being taken as this reply.
        receiveQueue.clear();
        outputQueue.clear();
        int sndPos;
        //写数据
        try {
            // Pieces of 106 bytes, each flushed: length 250 writes 106 at offset 0 and 106 at
            // offset 106, leaving 38 for offset 212 below.
            for (sndPos = 0; length >= 106; length -= 106) {
                output.write(data, sndPos, 106);
                output.flush();

                sndPos += 106;
            }

            if (length > 0) {
                output.write(data, sndPos, length);
                output.flush();
            }
        } catch (IOException e) {
            // A failed write is only printed; the method still waits and can return -3.
            e.printStackTrace();
        }
        //读数据
        lastActivity = SystemClock.elapsedRealtime();
        int result;
        //若lastActivity = SystemClock.elapsedRealtime();后没有读取到数据，则表示超时
        while( SystemClock.elapsedRealtime() - lastActivity <= timeout ){
            result = PacketPoller.readPacket(response);
            if(result > 0){
                return result;
            }
        }
        result = -3;
        return result;
    }

    //RecieveThread: connected; input;
    public class ReceiveThread extends Thread {

        public ReceiveThread(){
            super();
            this.setName("receiveThread");
        }

        @Override
        public void run() {
            try {

                while (connected) {
                    byte[] buffer = new byte[2048];
                    int count = 0;
                    //read是阻塞的函数。
                    count = input.read(buffer);
                    // A read of 0 or -1 becomes 0, so an empty chunk is still queued and waiters
                    // are woken.
                    if (count > 0) {
                        HexUtil.toHex(buffer, count);
                    } else {
                        count = 0;
                    }
                    synchronized (receiveQueue) {
                        receiveQueue.add(copyRange(buffer, 0, count));
                        //通知所有线程，receiveQueue已经存了数据
                        receiveQueue.notifyAll();
                    }
                    //传输间隔sleep一会儿
                    try {
                        sleep(sleepInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } // while
            } catch (Exception e) {
                // A read failure, such as from a socket closed by close, closes the channel so
                // SendThread's loop also ends.
                e.printStackTrace();
                close();
            } finally {
                try {
                    synchronized (receiveQueue) {
                        // The marker wakes a readFrame stuck in wait; the head removed next is the
                        // marker only if nothing was queued before it.
                        receiveQueue.add(new byte[] { 1, 1 });
                        receiveQueue.notifyAll();
                    }
                    if (!receiveQueue.isEmpty()) {
                        receiveQueue.remove();
                    }
                } catch (Exception _e) {
                }
            }
        }
    }
    //SendThread: receiveQueue; outputQueue; connected
    public class SendThread extends Thread {

        public SendThread(){
            super();
            this.setName("CCIDThread");
        }

        @Override
        public void run() {
            while (connected) {
                try {
                    byte[] buffer = new byte[2048];
                    // readFrame blocks while the queue is empty; -1 and -3 results are dropped and
                    // the loop tries again.
                    int count = readFrame(BluetoothChannel.this, buffer);
                    if (count > 0) {
                        outputQueue.add(copyRange(buffer, 0, count));
                    }
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                }
            } // while
        }

    }
    public BluetoothChannel(BluetoothSocket socket) {
        this.socket=socket;
        try {
            /*
             * Get the BluetoothSocket input and output streams
             */
            input = socket.getInputStream();
            output=socket.getOutputStream();
            // connected is set only after both streams are obtained. If either fails, no thread
            // starts. The queues are shared: what a closed channel left in them (its disconnect
            // marker) would be taken for this channel's first frame.
            receiveQueue.clear();
            outputQueue.clear();
            this.connected=true;
            // Started only now because each loop exits at once while connected is false.
            new SendThread().start();
            new ReceiveThread().start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {}

    /**
     * 关闭通道。
     */
    public void close() {

        // Later calls from ReceiveThread, SendThread or finalize do nothing once the first has
        // run.
        if (!connected)
            return;

        connected = false;
        // Wake this channel's SendThread if it waits for data, so it ends now rather than on the
        // next channel's first chunk, which it would drop.
        synchronized (receiveQueue) {
            receiveQueue.notifyAll();
        }

        if (socket == null)
            return;

        if (socket != null) {
            try {
                // Closing the socket makes ReceiveThread's blocked read throw, which ends that
                // thread.
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 把receiveQueue中的数据依次拷贝到buf的offset处，放不下时停止。
     * @return int: 新的offset
     */
    public int readAvailable(byte[] buf, int offset) {
        byte[] temp;

        // Only whole chunks are copied: at offset 2000 in a 2048-byte buf, a 60-byte chunk stays
        // queued and 2000 is returned.
        synchronized (receiveQueue) {
            while (receiveQueue.size() > 0) {
                //peek返回队列头部的值，但不删除
                temp = receiveQueue.peek();
                if (temp != null && temp.length + offset <= buf.length) {
                    System.arraycopy(temp, 0, buf, offset, temp.length);
                    offset += temp.length;
                    //从队列中删除头部的值
                    receiveQueue.remove();
                } else {
                    break;
                }
            }
        }

        return offset;
    }

    @Override
    public void finalize() throws Throwable {
         try {
             this.close();
         } finally {
             super.finalize();
         }
    }

    /**
     * 在receiveQueue中读取一个帧存入buf，并从队列中删除。
     * @param channel
     * @param buf
     * @return 读取的长度；-1表示数据错误或未连接，-3表示超时
     */
    public static int readFrame(BluetoothChannel channel, byte[] buf) {

        int count, nRead;
        long start = 0;

        synchronized(receiveQueue) {
            // 队列为空时等待接收线程放入数据; a closed channel does not wait
            if (receiveQueue.size() == 0 && channel.connected) {
                try {
                    // Returns on the next notifyAll: data, the disconnect marker or close.
                    receiveQueue.wait();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }


        nRead = 0;
        count = 0;

        // Chunks are gathered for up to 3000 ms from here; fewer than 10 bytes by then gives -3.
        if (channel.connected) {

            start = SystemClock.elapsedRealtime();

            while (SystemClock.elapsedRealtime() - start <= 3000) {
                //读一个帧。
                nRead = channel.readAvailable(buf, nRead);

                //跳过第0和第7字节都是0x80的10字节帧
                while (nRead >= 10
                        && buf[0] == (byte)0x80
                        && buf[7] == (byte)0x80){
                    // Shifting down by 10 drops the frame: with 25 bytes held, 15 remain at
                    // buf[0].
                    nRead = nRead - 10;
                    System.arraycopy(buf, 10, buf, 0, nRead);
                    channel.lastActivity = SystemClock.elapsedRealtime();
                }


                if (nRead >= 10) {
                    // A lone 10-byte frame passing either test is returned as 10, header included.
                    if( (nRead == 10 && buf[0] == (byte)0x80 && buf[7] == (byte)0x80)
                            ||(nRead == 10 && buf[0] == (byte)0x81)){
                        count = 10;
                        return count;
                    }
                    int dataLength;
                    // Bytes 1 to 4 are a little-endian payload length: 05 01 00 00 gives 5 + 256 =
                    // 261, and a top byte of 0x80 or more overflows int to a negative length.
                    if (buf[0] == (byte)0x80 ) {
                        int i, l, Length_Offset, Length_Length;
                        Length_Offset = 1; //长度字段的偏移
                        Length_Length = 4; //长度字段的字节数
                        int[] Length = new int[] { 0, 0, 0, 0 };
                        //return APDU len as Length's sum

                        for (i = 0; i < Length_Length; i++) {
                            l = Length_Offset + i;
                            if (buf[l] < 0)
                                Length[i] = buf[l] + 256;
                            else
                                Length[i] = buf[l];
                            Length[i] = Length[i] * (1 << (i * 8));
                        }
                        dataLength = Length[0] + Length[1] + Length[2] + Length[3];
                    }else {
                        // Any other first byte makes count negative below, so the result is -1.
                        dataLength = -1;
                    }

                    //计算还差多少数据
                    count = dataLength - (nRead - 10);
                    // Repeats while under 3000 ms have passed since channel.lastActivity, which
                    // arriving chunks do not update; each pass waits up to 3000 ms for a chunk.
                    do {
                        if (count <= 0) {
                            //超出了数据
                            if (count < 0) {
                                return -1;
                            }
                            //读完了所有数据，去掉10字节的帧头
                            nRead = nRead -10;
                            System.arraycopy(buf, 10, buf, 0, nRead);

                            return nRead;
                        }
                        synchronized(receiveQueue) {
                            try {
                                //等待有了数据。
                                if (receiveQueue.size() == 0)
                                    receiveQueue.wait(3000);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        nRead = channel.readAvailable(buf, nRead);
                        //计算还差多少数据
                        count = dataLength - (nRead - 10);
                    } while (SystemClock.elapsedRealtime() - channel.lastActivity < 3000);
                    //超时
                    return -3;
                }//if(nRead >= 10)
            }//while
            //超时
            return -3;
        }else if (!receiveQueue.isEmpty()){
            // Disconnected with data left: one entry, such as ReceiveThread's marker, is removed
            // and -1 returned; connected is read again here because close may run during the wait.
            receiveQueue.remove();

            count = -1;
        } else {
            count = -1;
        }

        return count;
    }

    /**
     * Returns a new array of length to - from, zero-padded past the source: from 0 to 6 on a
     * 4-byte array gives those 4 bytes and two zeros.
     */
    public static byte[] copyRange(byte[] original, int from, int to) {
        if(from > to)
        {
            throw new IllegalArgumentException();
        }

        int originalLength = original.length; // 原始数组长度
        if(from < 0 || from > originalLength)
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        int newLength = to - from; // 希望生成的新数组的长度
        int copyLength = Math.min(newLength, originalLength - from); // 实际能够copy的长度

        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, copyLength);

        return copy;
    }
}
