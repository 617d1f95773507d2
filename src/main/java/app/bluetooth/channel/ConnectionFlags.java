package app.bluetooth.channel;

/**
 * 保存flags while connecting to bluetooth.
 *
 */
public class ConnectionFlags {
    //为true时只尝试当前的连接方式，失败后不再尝试其他方式
    public static boolean connectBlocked = false;
}
