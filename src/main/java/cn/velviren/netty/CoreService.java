/*
 * Keeps one TCP connection alive for NettyClient. onStartCommand installs a sender and a
 * connection check into the NettyClient singleton, then calls connect. The connection, its
 * subscriptions, the retry delay and the state are fields shared by the io thread, the timer and
 * callers of the sender. Every state change is pushed to NettyClient's connect listeners. A failed
 * connect, a lost network, an input error or input completion each lead to scheduleReconnect,
 * which waits and then calls connect again, until NettyClient is stopped or the service is
 * destroyed.
 */
package cn.velviren.netty;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import cn.velviren.netty.netStatus.NetworkUtils;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.channel.ObservableConnection;
import io.reactivex.netty.pipeline.PipelineConfigurators;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * @Description: 使用TCP通信的服务. Connects to GlobalSettings.url:port with a text codec, hands
 * every message received to the message listeners, sends NettyClient's messages, and reconnects
 * after a failure or a closed connection (3 s, then 3 s longer each time, at most 30 s).
 */
public class CoreService extends Service {
    private ObservableConnection<String, String> connection;
    private Subscription connectSubscription;
    private Subscription reconnectSubscription;
    /**
     * Seconds to wait before the next attempt; set back to 3 once a connection opens.
     */
    private int reconnectDelay = 3;
    /**
     * Null until the first connect. Only CONNECTING and WAITING change what the methods do.
     */
    private State state;
    private boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NettyClient.getInstance().setMessageSender(new MessageSender() {
            @Override
            public void send(String message) {
                // While NettyClient is stopped, messages are dropped without reconnecting.
                if (NettyClient.getInstance().isStop) {
                    return;
                }
                ensureConnected();
                // Read once into a local because other threads may replace or clear the field.
                // With no open connection the message is not written, though a reconnect may have
                // been scheduled.
                ObservableConnection<String, String> c = connection;
                if (c != null) {
                    c.writeAndFlush(message).subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void v) {
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            }
        });
        NettyClient.getInstance().setConnectionListener(new NettyCheckListener() {
            @Override
            public void onCheck() {
                ensureConnected();
            }
        });
        // Called on every start command, so when the network is up a repeated start closes the
        // open connection and opens a new one.
        connect();
        // A start through startForegroundService must be answered with startForeground.
        if (GlobalSettings.startForeground) {
            // The channel id is the package name's hash as text, so the same id is reused on every
            // start.
            String channelId = "" + getPackageName().hashCode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                        channelId, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(GlobalSettings.notificationId, new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(getApplicationInfo().icon).setContentText("正在运行").build());
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void ensureConnected() {
        if (state == State.CONNECTING) {
            return;
        }
        // Asks only for a delayed reconnect, never an immediate one; scheduleReconnect ignores the
        // call while a wait is already pending.
        if (connection == null || connection.getChannel() == null || !connection.getChannel().isActive()) {
            scheduleReconnect();
        }
    }

    private void connect() {
        // With no network, no attempt is made and the same delay is waited again; the delay does
        // not grow here.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            setState(State.DISCONNECTED);
            scheduleReconnect();
            return;
        }
        if (connectSubscription != null) {
            connectSubscription.unsubscribe();
        }
        if (connection != null) {
            ObservableConnection<String, String> old = connection;
            // The field is cleared before closing so that the old connection's error and
            // completion callbacks, which compare against the field, do not schedule a reconnect.
            connection = null;
            old.close();
        }
        setState(State.CONNECTING);
        // The connect is subscribed on the io scheduler, so connect itself returns at once.
        connectSubscription = RxNetty.<String, String>createTcpClient(GlobalSettings.url, GlobalSettings.port,
                PipelineConfigurators.stringMessageConfigurator()).connect()
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ObservableConnection<String, String>>() {
                    @Override
                    public void call(final ObservableConnection<String, String> c) {
                        connection = c;
                        reconnectDelay = 3;
                        setState(State.CONNECTED);
                        c.getInput().subscribe(new Action1<String>() {
                            @Override
                            public void call(String message) {
                                ArrayList<OnMessageListener> listeners = NettyClient.getInstance().getMessageListeners();
                                if (listeners != null) {
                                    // Iterates over a copy so listeners may add or remove
                                    // themselves while a message is being delivered.
                                    for (OnMessageListener listener : new ArrayList<>(listeners)) {
                                        if (listener != null) {
                                            listener.onMessageReceived(message);
                                        }
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                // Ignores events from a connection that has already been replaced
                                // or cleared.
                                if (connection == c) {
                                    scheduleReconnect();
                                }
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                if (connection == c) {
                                    scheduleReconnect();
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // Only a failed connect lengthens the wait. Starting from 3, successive
                        // failures wait 6, 9, 12 s and so on, capped at 30.
                        reconnectDelay = Math.min(reconnectDelay + 3, 30);
                        setState(State.DISCONNECTED);
                        scheduleReconnect();
                    }
                });
    }

    /**
     * Synchronized together with the WAITING check so that two threads cannot start two timers.
     * The first caller wins, and later calls return until connect changes the state.
     */
    private synchronized void scheduleReconnect() {
        if (destroyed || NettyClient.getInstance().isStop || state == State.WAITING) {
            return;
        }
        setState(State.WAITING);
        reconnectSubscription = Observable.timer(reconnectDelay, TimeUnit.SECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                // A connection still open when the timer fires is closed before reconnecting.
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (!NettyClient.getInstance().isStop) {
                    connect();
                }
            }
        });
    }

    private void setState(State state) {
        this.state = state;
        ArrayList<OnConnectListener> listeners = NettyClient.getInstance().getConnectListener();
        if (listeners != null) {
            for (OnConnectListener listener : new ArrayList<>(listeners)) {
                if (listener != null) {
                    listener.onConnectStateChanged(state);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before unsubscribing so a callback still running cannot schedule another attempt.
        destroyed = true;
        if (connectSubscription != null) {
            connectSubscription.unsubscribe();
        }
        if (reconnectSubscription != null) {
            reconnectSubscription.unsubscribe();
        }
        if (connection != null) {
            connection.close();
        }
    }
}
