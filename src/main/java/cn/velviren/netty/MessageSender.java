package cn.velviren.netty;

/**
 * @Description: 消息发送
 */
public interface MessageSender {
    /**
     * 发送消息
     *
     * @param message 待发送的消息
     */
    void send(String message);
}
