package cn.velviren.netty;

/**
 * @Description: 消息接收监听器接口
 */
public interface OnMessageListener {
    /**
     * 接收消息
     *
     * @param message 消息对象
     */
    void onMessageReceived(String message);
}
