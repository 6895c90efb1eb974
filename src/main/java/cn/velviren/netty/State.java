/*
 * Connection phases that CoreService reports to NettyClient's connect listeners.
 */
package cn.velviren.netty;

/**
 * @Description: 连接状态
 */
public enum State {
    CONNECTING, CONNECTED, WAITING, DISCONNECTED
}
