package cn.velviren.netty;

/**
 * @Description: 全局配置
 */
final class GlobalSettings {
    //服务器地址
    static String url = "";
    //服务器端口
    static int port = 0;
    /**
     * Only read when mode is 1. A null value makes each connect attempt fail and back off.
     */
    static String webSocketUrl = "";
    //模式，0为Tcp，1为WebSocket
    static int mode = 0;
    //是否启用前台服务
    static boolean startForeground = false;
    //前台通知ID
    static int notificationId = 108;
    //是否调试模式
    static boolean debug = false;
}
