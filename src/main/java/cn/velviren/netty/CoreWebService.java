/*
 * Keeps one WebSocket connection to GlobalSettings.webSocketUrl alive from an Android service and
 * passes incoming text frames to the message listeners held by the NettyClient singleton.
 * onStartCommand installs a MessageSender and a NettyCheckListener on NettyClient, then connect2
 * opens the socket on the io scheduler. On success connectWebSocket stores the connection and
 * emits true, and connectSubscriber then attaches receiveSubscriber to the connection's input. A
 * connect or receive error, or a send on a dead channel, goes to scheduleReconnect, which waits
 * reconnectDelay seconds and calls connect2 again; the state field and NettyClient.isStop gate
 * that loop.
 */
package cn.velviren.netty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import cn.velviren.netty.netStatus.NetworkUtils;
import cn.velviren.netty.websocket.WebSocketPipelineConfigurator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.channel.ObservableConnection;
import io.reactivex.netty.metrics.MetricEventsSubject;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * @Description: 使用WebSocket通信的服务
 * @Warning: 使用Netty通信前，必须先调用[$link:NettyClient.init(android.content.Context,NettyConfig)]进行配置及初始化
 */
public class CoreWebService extends Service {
    /**
     * Subscription to the current connection's input; it is replaced on each successful connect
     * and cancelled before an older connection is closed.
     */
    private Subscriber<TextWebSocketFrame> receiveSubscriber;
    /**
     * Subscription to the latest connect attempt; createConnectSubscriber cancels any earlier one,
     * so only the newest attempt attaches a receiver.
     */
    private Subscriber<Boolean> connectSubscriber;
    /**
     * Pending reconnect timer; a successful connect cancels it, so a late tick cannot close the
     * connection that was just made.
     */
    private Subscriber<Long> reconnectSubscriber;
    /**
     * Current connection, or null before the first connect and after a reconnect tick has closed
     * it; sendText and getInputObservable return null while it is null.
     */
    ObservableConnection<TextWebSocketFrame, TextWebSocketFrame> connection;
    private PowerManager.WakeLock wakeLock;
    /**
     * Seconds before the next reconnect; it grows by 3 per failed connect up to 30 and goes back
     * to 3 once a connection succeeds.
     */
    private int reconnectDelay = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netty:web_core");
        wakeLock.setReferenceCounted(false);
        //noinspection MissingPermission
        wakeLock.acquire(1000);
    }

    /**
     * Backs NettyClient.sendMessage: a message is dropped once isStop is set; otherwise the
     * channel is checked and the frame written if a connection object exists. Send errors are only
     * logged, and only in debug mode.
     */
    void registerMessageSender() {
        NettyClient.getInstance().setMessageSender(new MessageSender() {
            @Override
            public void send(String request) {
                if (NettyClient.getInstance().isStop) {
                    return;
                }
                if (GlobalSettings.debug) {
                    System.err.println("-------send--message->" + request);
                    System.err.println("----send channel--->" + connection);
                }
                // The check can only schedule a reconnect; the write below still goes to the
                // current connection, and nothing holds the message for a later one.
                ensureConnected();
                Observable<Void> v = sendText(request);
                // sendText returns null when no connection is stored, and the message is then
                // dropped.
                if (v != null) {
                    v.subscribe(new Subscriber<Void>() {
                        public void onCompleted() {
                        }

                        public void onError(Throwable throwable) {
                            if (GlobalSettings.debug) {
                                System.err.println("-------send--error->" + throwable.getMessage());
                                throwable.printStackTrace();
                            }
                        }

                        public void onNext(Void v) {
                            // nothing to do
                        }
                    });
                }
            }
        });
        registerConnectionCheck();
    }

    /**
     * A missing connection or channel, or a channel that is inactive or not writable, counts as
     * broken; if a reconnect is already waiting, scheduleReconnect's WAITING check makes this a
     * no-op.
     */
    private void ensureConnected() {
        if (connection == null || connection.getChannel() == null || !connection.getChannel().isActive() || !connection.getChannel().isWritable()) {
            scheduleReconnect();
        }
    }

    /**
     * Lets NettyClient.checkNettyState run ensureConnected from outside the service.
     */
    void registerConnectionCheck() {
        NettyClient.getInstance().setConnectionListener(new NettyCheckListener() {
            @Override
            public void onCheck() {
                ensureConnected();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start re-registers the sender and check listener and begins a new connect attempt. In
     * foreground mode the notification is posted and BootService is bound with BIND_AUTO_CREATE,
     * which creates it, and the binding is dropped once its LocalBinder arrives.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerMessageSender();
        connect2();
        if (GlobalSettings.startForeground) {
            startForeground(GlobalSettings.notificationId, buildNotification("正在运行"));
            Intent intent2 = new Intent(this, BootService.class);
            //启动守护Service并绑定
            bindService(intent2, new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Only a BootService LocalBinder ends the binding; any other binder leaves it
                    // bound.
                    if (service instanceof BootService.LocalBinder) {
                        unbindService(this);
                    }
                }
            }, Context.BIND_AUTO_CREATE);
        }
        //进程被杀后，系统不会自动重新创建服务
        return START_NOT_STICKY;
    }

    /**
     * 构建通知
     *
     * @param content 通知内容
     * @return Notification
     */
    private Notification buildNotification(final String content) {
        // The channel id is the package name's hash in decimal, so every notification from this
        // package uses one low-importance channel.
        String channelId = "" + getPackageName().hashCode();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // labelRes is 0 when there is no string resource named app_name; the title below then
        // falls back to Core.
        int labelRes = getResources().getIdentifier("app_name", "string", getPackageName());
        final NotificationCompat.Builder builder;
        // Notification channels exist only from O; on earlier versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(labelRes), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this, channelId);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            builder.setShowWhen(true);
        }
        //设置点击自动删除
        builder.setAutoCancel(true);
        //通知在状态栏上的小图标
        int iconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        builder.setSmallIcon(iconId);
        builder.setContentText(content);
        if (labelRes != 0) {
            builder.setContentTitle(getString(labelRes));
        } else {
            builder.setContentTitle("Core");
        }
        // A click sends a broadcast with action <package>.ACTION.NOTIFICATION.CLICK instead of
        // opening an activity, and a receiver of that action decides what happens;
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0.
        String activityName = getPackageName() + ".ACTION.NOTIFICATION.CLICK";
        Intent clickIntent = new Intent(activityName);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);

        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectSubscriber != null && !connectSubscriber.isUnsubscribed()) {
            connectSubscriber.unsubscribe();
        }

        if (receiveSubscriber != null && !receiveSubscriber.isUnsubscribed()) {
            receiveSubscriber.unsubscribe();
        }

        if (reconnectSubscriber != null && !reconnectSubscriber.isUnsubscribed()) {
            reconnectSubscriber.unsubscribe();
        }

        if (connection != null) {
            connection.close();
        }

        if (GlobalSettings.startForeground) {
            stopForeground(true);// 如果Service被终止,通知栏也跟着一起终止
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * With a network, it reports CONNECTING and subscribes a fresh connectSubscriber to the
     * connect Observable on the io scheduler. Without one, it sets DISCONNECTED without notifying
     * listeners, lengthens the delay and schedules another try, which then reports WAITING.
     */
    private void connect2() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            notifyConnectListeners(State.CONNECTING);
            // Leaving WAITING here is what lets the next failure schedule a new timer.
            this.state = State.CONNECTING;
            createConnectSubscriber();
            connectWebSocket(GlobalSettings.webSocketUrl).subscribeOn(Schedulers.io()).subscribe(connectSubscriber);
        } else {
            this.state = State.DISCONNECTED;
            increaseReconnectDelay();
            scheduleReconnect();
        }
    }

    /**
     * Starting from 3, successive calls give 6, 9, ..., 27, then 30, and the value stays at 30
     * until a connect succeeds.
     */
    private void increaseReconnectDelay() {
        reconnectDelay += 3;
        if (reconnectDelay >= 30) {
            reconnectDelay = 30;
        }
    }

    /**
     * Cancelling the previous subscriber keeps a slower earlier attempt from attaching its own
     * receiver.
     */
    private void createConnectSubscriber() {
        if (connectSubscriber != null) {
            if (!connectSubscriber.isUnsubscribed()) {
                connectSubscriber.unsubscribe();
            }
            connectSubscriber = null;
        }
        connectSubscriber = new Subscriber<Boolean>() {
            @Override
            public void onNext(Boolean connected) {
                Observable<TextWebSocketFrame> messageObservable = getInputObservable();
                if (messageObservable != null) {
                    if (receiveSubscriber != null) {
                        if (!receiveSubscriber.isUnsubscribed()) {
                            receiveSubscriber.unsubscribe();
                        }
                        receiveSubscriber = null;
                    }
                    createReceiveSubscriber();
                    messageObservable.subscribe(receiveSubscriber);
                }
            }

            @Override
            public void onCompleted() {
                //无需处理
            }

            // Connect failures lengthen the delay before scheduling, unlike receive errors, which
            // retry after the current delay.
            @Override
            public void onError(Throwable e) {
                if (GlobalSettings.debug) {
                    System.err.println("--connect-error->" + e.getMessage());
                }
                e.printStackTrace();
                increaseReconnectDelay();
                scheduleReconnect();
            }
        };
    }

    private void createReceiveSubscriber() {
        receiveSubscriber = new Subscriber<TextWebSocketFrame>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (GlobalSettings.debug) {
                    System.err.println("--receive-error->" + e.getMessage());
                }
                e.printStackTrace();
                // Keeps the current delay, which the successful connect that created this receiver
                // had reset to 3 seconds.
                scheduleReconnect();
            }

            @Override
            public void onNext(TextWebSocketFrame textWebSocketFrame) {
                if (GlobalSettings.debug) {
                    System.err.println("--receive--message--->" + textWebSocketFrame);
                }
                // A null frame reaches listeners as an empty string.
                String str = "";
                if (textWebSocketFrame != null) {
                    str = textWebSocketFrame.content().toString(Charset.forName("utf-8"));
                    // U+FFFD in the decoded text means some bytes were not valid UTF-8, so the
                    // same bytes are decoded again as GBK.
                    if(str.contains("\uFFFD")){
                        str = textWebSocketFrame.content().toString(Charset.forName("gbk"));
                    }
                }
                ArrayList<OnMessageListener> listeners = NettyClient.getInstance().getMessageListeners();
                if(listeners != null){
                    // Iterating a copy lets a listener add or remove listeners during the callback
                    // without a ConcurrentModificationException.
                    for (OnMessageListener listener : new ArrayList<>(listeners)) {
                        if (listener != null) {
                            listener.onMessageReceived(str);
                        }
                    }
                }
            }
        };
    }

    /**
     * Does nothing after a stop or while a timer is already pending, so a burst of failures
     * collapses into one reconnect. The timer fires once after reconnectDelay seconds, closes and
     * clears the old connection, and calls connect2 unless a stop happened in the meantime.
     */
    private void scheduleReconnect() {
        if (NettyClient.getInstance().isStop) {
            return;
        }
        if (state == State.WAITING) {
            return;
        }
        reconnectSubscriber = new Subscriber<Long>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Long aLong) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (NettyClient.getInstance().isStop) {
                    return;
                }
                connect2();
            }
        };
        notifyConnectListeners(State.WAITING);
        this.state = State.WAITING;
        // Observable.timer runs on RxJava's computation scheduler by default, so the tick and
        // connect2 run off the main thread.
        Observable.timer(reconnectDelay, TimeUnit.SECONDS).subscribe(reconnectSubscriber);
    }

    public Observable<Boolean> connectWebSocket(String url) {
        URI uri = null == url ? URI.create("") : URI.create(url);
        int port = uri.getPort() != -1 ? uri.getPort() : ("wss".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        return RxNetty.createTcpClient(uri.getHost(), port,
                new WebSocketPipelineConfigurator(uri, WebSocketVersion.V13, null, true, Integer.MAX_VALUE, false,
                        new MetricEventsSubject<>())).connect().flatMap(new Func1<ObservableConnection<TextWebSocketFrame, TextWebSocketFrame>, Observable<Boolean>>() {
            // Resets the delay to 3 and cancels the pending timer. A different stored connection
            // has its receiver cancelled and is closed before the new one replaces it. The state
            // becomes CONNECTED before listeners are notified.
            @Override
            public Observable<Boolean> call(ObservableConnection<TextWebSocketFrame, TextWebSocketFrame> connection) {
                reconnectDelay = 3;
                if (reconnectSubscriber != null && !reconnectSubscriber.isUnsubscribed()) {
                    reconnectSubscriber.unsubscribe();
                }
                if (CoreWebService.this.connection != null && CoreWebService.this.connection != connection) {
                    if (receiveSubscriber != null && !receiveSubscriber.isUnsubscribed()) {
                        receiveSubscriber.unsubscribe();
                    }
                    CoreWebService.this.connection.close();
                }
                CoreWebService.this.connection = connection;
                if (GlobalSettings.debug) {
                    System.err.println("----mConnection--->" + CoreWebService.this.connection);
                }
                state = State.CONNECTED;
                notifyConnectListeners(State.CONNECTED);
                // Emits true and never completes, so connectSubscriber.onCompleted is not reached
                // on this path.
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        subscriber.onNext(true);
                    }
                });
            }
        });
    }

    /**
     * Null until a connection has been stored; connectSubscriber checks for null before
     * subscribing.
     */
    public Observable<TextWebSocketFrame> getInputObservable() {
        if (connection != null) {
            return connection.getInput();
        }
        return null;
    }

    /**
     * Null when no connection is stored; otherwise registerMessageSender subscribes to the result
     * to log write errors.
     */
    public Observable<Void> sendText(String text) {
        if (connection != null) {
            return connection.writeAndFlush(new TextWebSocketFrame(text));
        }
        return null;
    }

    /**
     * Copies the list before iterating so a listener may unregister inside its callback; a null
     * list means no listener was ever added.
     */
    private void notifyConnectListeners(State state) {
        ArrayList<OnConnectListener> listeners = NettyClient.getInstance().getConnectListener();
        if (listeners != null) {
            for (OnConnectListener listener : new ArrayList<>(listeners)) {
                if (listener != null) {
                    listener.onConnectStateChanged(state);
                }
            }
        }
    }

    /**
     * Last state recorded here; scheduleReconnect reads it to avoid stacking timers. It starts as
     * null, which does not count as WAITING.
     */
    private State state;
}
