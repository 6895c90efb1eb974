/*
 * Process-wide singleton through which the app configures, starts and stops the connection
 * services and exchanges messages. init stores the application context and copies NettyConfig into
 * GlobalSettings, which the services read when they start, so configuration has to come before a
 * start call. The running service reads the listeners kept here and installs its MessageSender and
 * NettyCheckListener here, so sendMessage and checkNettyState do nothing until a service has
 * started. Stop methods set the public isStop flag, which the service checks before sending or
 * reconnecting.
 */
package cn.velviren.netty;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

/**
 * @Description: 对外使用的Netty客户端类
 */
public class NettyClient {
    private static final class SingletonHolder {
        private static final NettyClient instance = new NettyClient();// 懒加载线程安全的单例模式的实例
    }

    //是否已调用stopService
    public boolean isStop = false;
    /**
     * Mirrors config.isDebug; the services read GlobalSettings.debug instead.
     */
    public boolean isDebug = false;

    /**
     * 上下文对象
     */
    private Context context;
    /**
     * 消息接收监听容器
     */
    private ArrayList<OnMessageListener> messageListeners;
    /**
     * 连接状态监听容器
     */
    private ArrayList<OnConnectListener> connectListeners;
    /**
     * Installed by the running service; while null, sendMessage does nothing.
     */
    private MessageSender messageSender;
    /**
     * Installed by the running service; while null, checkNettyState does nothing.
     */
    private NettyCheckListener connectionListener;

    /**
     * Keeps the application context rather than the caller's, so this singleton does not hold on
     * to an activity. A null config leaves GlobalSettings unchanged.
     */
    public void init(Context context, NettyConfig config) {
        this.context = context.getApplicationContext();
        if (config != null) {
            setConfig(config);
        }
    }

    /**
     * Writes straight into GlobalSettings, so values only affect code that reads them after this
     * call. The WebSocket branch leaves url and port as they were, and the TCP branch leaves
     * webSocketUrl as it was.
     */
    public void setConfig(NettyConfig config) {
        if (config != null) {
            GlobalSettings.startForeground = config.isStartForeground();
            GlobalSettings.notificationId = config.getNotificationId();
            GlobalSettings.debug = config.isDebug();
            isDebug = config.isDebug();

            if (config.isUseWebSocket()) {
                // Mode is set to 1 here and reset to 0 when WebSocket is turned off.
                GlobalSettings.mode = 1;
                GlobalSettings.webSocketUrl = config.getUrl();
            } else {
                GlobalSettings.mode = 0;
                GlobalSettings.port = config.getPort();
                GlobalSettings.url = config.getUrl();
            }
        }
    }

    public static NettyClient getInstance() {
        //线程安全的懒加载单例模式实现,调用时加载类
        return SingletonHolder.instance;
    }

    /**
     * 获取消息监听器集合
     *
     * @return ArrayList<OnMessageListener>
     */
    ArrayList<OnMessageListener> getMessageListeners() {
        // Returns the live list, or null if no listener was ever added; the service copies it
        // before iterating.
        return messageListeners;
    }

    /**
     * 获取连接状态监听器集合
     *
     * @return ArrayList<OnConnectListener>
     */
    public ArrayList<OnConnectListener> getConnectListener() {
        return connectListeners;
    }

    /**
     * Creates the list on first use; null and duplicate listeners are ignored, so each listener is
     * called once per message.
     */
    public void addOnMessageListener(OnMessageListener listener) {
        if (messageListeners == null) {
            messageListeners = new ArrayList<>();
        }
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void addOnConnectListener(OnConnectListener listener) {
        if (connectListeners == null) {
            connectListeners = new ArrayList<>();
        }
        if (listener != null && !connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    /**
     * Does nothing when the list was never created or the listener is not in it.
     */
    public void removeOnConnectListener(OnConnectListener listener) {
        if (connectListeners == null) {
            return;
        }
        if (listener != null && connectListeners.contains(listener)) {
            connectListeners.remove(listener);
        }
    }

    public void removeOnMessageListener(OnMessageListener listener) {
        if (messageListeners == null) {
            return;
        }
        if (listener != null && messageListeners.contains(listener)) {
            messageListeners.remove(listener);
        }
    }

    /**
     * 设置消息发送器
     *
     * @param sender MessageSender
     */
    void setMessageSender(MessageSender sender) {
        this.messageSender = sender;
    }

    /**
     * 设置连接监听器
     *
     * @param listener NettyCheckListener
     */
    void setConnectionListener(NettyCheckListener listener) {
        this.connectionListener = listener;
    }

    /**
     * 发送消息
     *
     * @param message 消息对象
     */
    public void sendMessage(String message) {
        // Goes through the service's sender, which drops the message once isStop is set.
        if (messageSender != null) {
            messageSender.send(message);
        }
    }

    /**
     * 确保连接处于打开状态（正常状态）,如果连接已经断开，则发起重连提交
     */
    public void checkNettyState() {
        if (connectionListener != null) {
            connectionListener.onCheck();
        }
    }

    /**
     * 启动服务，未停止时先停止再重新启动
     */
    public void startService() {
        // Without init the context is null and nothing starts. On Lollipop and later, JobService
        // is stopped (unless already stopped) and started again, and it then starts the service
        // that GlobalSettings.mode selects; earlier versions start CoreService directly. isStop is
        // cleared before the start so the service's send and reconnect paths run.
        if (context == null) {
            return;
        }
        // 确保服务先关闭，再重新启动
        if (!isStop) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 在版本为5.0以上的机型停止jobService
                try {
                    Intent intentService = new Intent(getContext(), JobService.class);
                    context.stopService(intentService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                context.stopService(new Intent(context, CoreService.class));
            }
        }
        //开启服务
        isStop = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 在版本为5.0以上的机型开启jobService
            try {
                Intent intentService = new Intent(getContext(), JobService.class);
                context.startService(intentService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            context.startService(new Intent(context, CoreService.class));
        }
    }

    /**
     * 启动WebSocket服务，未停止时先停止再重新启动
     */
    public void startWebService() {
        // Same sequence as startService, but before Lollipop it stops and starts CoreWebService;
        // on later versions JobService picks the service from GlobalSettings.mode, so a config
        // with WebSocket on has to be applied first.
        if (context == null) {
            return;
        }
        // 确保服务先关闭，再重新启动
        if (!isStop) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 在版本为5.0以上的机型停止jobService
                try {
                    Intent intentService = new Intent(getContext(), JobService.class);
                    context.stopService(intentService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                context.stopService(new Intent(context, CoreWebService.class));
            }
        }
        //开启服务
        isStop = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 在版本为5.0以上的机型开启jobService
            try {
                Intent intentService = new Intent(getContext(), JobService.class);
                context.startService(intentService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            context.startService(new Intent(context, CoreWebService.class));
        }
    }

    /**
     * 停止服务，释放资源
     */
    public void stopService() {
        // Sets isStop first so a running service stops sending and reconnecting, then cancels the
        // job by the package-hash id JobService scheduled it under and stops JobService and
        // CoreService. An exception in that sequence is logged and the remaining steps are
        // skipped.
        if (context == null) {
            return;
        }
        isStop = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 在版本为5.0以上的机型停止jobService
            try {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                int jobId = context.getPackageName().hashCode();
                if (jobScheduler != null) {
                    jobScheduler.cancel(jobId);
                }
                Intent intentService = new Intent(context, JobService.class);
                context.stopService(intentService);
                context.stopService(new Intent(context, CoreService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            context.stopService(new Intent(context, CoreService.class));
        }
    }

    /**
     * 停止服务，释放资源
     */
    public void stopWebService() {
        // Same as stopService but stops CoreWebService, whose onDestroy cancels its subscriptions
        // and closes the connection.
        if (context == null) {
            return;
        }
        isStop = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 在版本为5.0以上的机型停止jobService
            try {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                int jobId = context.getPackageName().hashCode();
                if (jobScheduler != null) {
                    jobScheduler.cancel(jobId);
                }
                Intent intentService = new Intent(context, JobService.class);
                context.stopService(intentService);
                context.stopService(new Intent(context, CoreWebService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            context.stopService(new Intent(context, CoreWebService.class));
        }
    }

    private Context getContext() {
        return context;
    }
}
