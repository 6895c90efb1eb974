/*
 * Callback through which NettyClient.checkNettyState makes the service recheck its connection.
 */
package cn.velviren.netty;

/**
 * @Description: Netty连接检查监听器
 */
interface NettyCheckListener {
    void onCheck();
}
