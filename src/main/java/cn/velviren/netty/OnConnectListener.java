package cn.velviren.netty;

/**
 * @Description: 网络连接状态监听
 */
public interface OnConnectListener {
    //连接状态发生改变
    void onConnectStateChanged(State state);
}
