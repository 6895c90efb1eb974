/*
 * Holds connection options behind setters that return this for chaining; NettyClient.setConfig
 * reads them through package-private getters. Defaults are an empty URL, port 0, no foreground
 * service, notification id 101, debug off and plain TCP.
 */
package cn.velviren.netty;

/**
 * @Description: 用于配置Netty
 */
public class NettyConfig {
    private String url = "";
    private int port = 0;
    private boolean startForeground = false;
    /**
     * Replaces the GlobalSettings default of 108 whenever a config is applied.
     */
    private int notificationId = 101;
    private boolean debug = false;
    private boolean useWebSocket = false;

    /**
     * Holds the WebSocket URL when useWebSocket is set and the TCP host otherwise; setConfig
     * copies it into different GlobalSettings fields.
     */
    public NettyConfig setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Only copied to GlobalSettings in TCP mode.
     */
    public NettyConfig setPort(int port) {
        this.port = port;
        return this;
    }

    String getUrl() {
        return url;
    }

    int getPort() {
        return port;
    }

    boolean isStartForeground() {
        return startForeground;
    }

    /**
     * 如果true，启用前台服务，默认false
     *
     * @param startForeground 是否启用前台服务
     * @return NettyConfig
     */
    public NettyConfig setStartForeground(boolean startForeground) {
        this.startForeground = startForeground;
        return this;
    }

    int getNotificationId() {
        return notificationId;
    }

    /**
     * 设置通知ID，默认为101。仅启用了前台服务时有效
     *
     * @param notificationId 通知ID
     * @return NettyConfig
     */
    public NettyConfig setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    boolean isDebug() {
        return debug;
    }

    /**
     * 是否启用调式模式，默认false
     *
     * @param debug 是否启用调式
     * @return NettyConfig
     */
    public NettyConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    boolean isUseWebSocket() {
        return useWebSocket;
    }

    /**
     * 设置是否使用websocket，默认TCP
     *
     * @param useWebSocket 是否使用websocket
     * @return NettyConfig
     */
    public NettyConfig setUseWebSocket(boolean useWebSocket) {
        this.useWebSocket = useWebSocket;
        return this;
    }
}
