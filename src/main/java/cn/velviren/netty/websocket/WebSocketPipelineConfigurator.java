/*
 * For each new channel, configureNewPipeline builds an HTTP codec, an HTTP aggregator and a
 * HandshakeHandler holding a fresh handshaker. The handler intercepts the outbound connect, keeps
 * the caller's promise and connects with a promise of its own. It sends the upgrade request once
 * the socket is open and completes the kept promise from the server's reply; after that it filters
 * inbound frames. Any failure before the reply fails the kept promise and closes the channel.
 */
package cn.velviren.netty.websocket;

import java.net.SocketAddress;
import java.net.URI;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.util.ReferenceCountUtil;
import io.reactivex.netty.client.ClientMetricsEvent;
import io.reactivex.netty.metrics.MetricEventsSubject;
import io.reactivex.netty.pipeline.PipelineConfigurator;

/**
 * Turns a TCP client into a WebSocket client: the HTTP codec carries the opening handshake, and the
 * connect future completes only once the server has accepted it, so the connection a client's
 * connect() emits already reads and writes text frames. Pings are answered, a close frame closes
 * the channel, and only text frames reach the connection's input.
 */
public class WebSocketPipelineConfigurator implements PipelineConfigurator<TextWebSocketFrame, TextWebSocketFrame> {
    private final URI uri;
    private final WebSocketVersion version;
    private final String subprotocol;
    private final boolean allowExtensions;
    private final int maxFramePayloadLength;
    private final boolean messageAggregator;

    public WebSocketPipelineConfigurator(URI uri, WebSocketVersion version, String subprotocol, boolean allowExtensions,
                                         int maxFramePayloadLength, boolean messageAggregator,
                                         MetricEventsSubject<ClientMetricsEvent<?>> eventsSubject) {
        this.uri = uri;
        this.version = version;
        this.subprotocol = subprotocol;
        this.allowExtensions = allowExtensions;
        this.maxFramePayloadLength = maxFramePayloadLength;
        this.messageAggregator = messageAggregator;
    }

    @Override
    public void configureNewPipeline(ChannelPipeline pipeline) {
        // A new handshaker per pipeline, because a handshaker records whether its channel's
        // handshake has finished.
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, version, subprotocol,
                allowExtensions, new DefaultHttpHeaders(), maxFramePayloadLength);
        pipeline.addLast("ws-http-codec", new HttpClientCodec());
        // Joins the reply's parts so the handler receives one FullHttpResponse; 8192 bytes is the
        // most reply content it will gather.
        pipeline.addLast("ws-http-aggregator", new HttpObjectAggregator(8192));
        pipeline.addLast("ws-handshake", new HandshakeHandler(handshaker));
    }

    /**
     * An inner class, so it reads messageAggregator and maxFramePayloadLength from the
     * configurator.
     */
    private class HandshakeHandler extends ChannelDuplexHandler {
        private final WebSocketClientHandshaker handshaker;
        /** The connect future the client waits on; completed when the handshake ends. */
        private ChannelPromise connectPromise;

        HandshakeHandler(WebSocketClientHandshaker handshaker) {
            this.handshaker = handshaker;
        }

        @Override
        public void connect(final ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
                            ChannelPromise promise) {
            connectPromise = promise;
            // Connecting with a separate promise keeps the caller's future pending until the
            // handshake ends, rather than until the socket opens.
            ctx.connect(remoteAddress, localAddress, ctx.newPromise()).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    if (!future.isSuccess()) {
                        connectPromise.tryFailure(future.cause());
                        return;
                    }
                    // Only a failed send is handled here; success is decided by the reply in
                    // channelRead.
                    handshaker.handshake(ctx.channel()).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture sent) {
                            if (!sent.isSuccess()) {
                                fail(ctx, sent.cause());
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Before the handshake finishes, every inbound message is consumed and released here;
            // anything other than a full HTTP response is dropped.
            if (!handshaker.isHandshakeComplete()) {
                try {
                    if (msg instanceof FullHttpResponse) {
                        // Throws when the reply does not accept the upgrade; the catch then fails
                        // the connect and closes the channel.
                        handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
                        if (messageAggregator) {
                            // Placed just before this handler, so fragments are joined into whole
                            // frames before they are filtered below.
                            ctx.pipeline().addBefore(ctx.name(), "ws-frame-aggregator",
                                    new WebSocketFrameAggregator(maxFramePayloadLength));
                        }
                        connectPromise.trySuccess();
                    }
                } catch (Exception e) {
                    fail(ctx, e);
                } finally {
                    // Released on success and failure alike, since the reply is not passed on.
                    ReferenceCountUtil.release(msg);
                }
                return;
            }
            if (msg instanceof TextWebSocketFrame) {
                // Passed on without release, because the next handler owns the frame.
                ctx.fireChannelRead(msg);
            } else if (msg instanceof PingWebSocketFrame) {
                // The ping's content buffer is sent back in the pong, so the ping is not released
                // here.
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content()));
            } else if (msg instanceof CloseWebSocketFrame) {
                ReferenceCountUtil.release(msg);
                ctx.close();
            } else {
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // A channel that closes before the reply fails the caller's connect instead of leaving
            // it pending.
            if (connectPromise != null && !connectPromise.isDone()) {
                connectPromise.tryFailure(new IllegalStateException("WebSocket closed during the handshake"));
            }
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // During the handshake an error fails the connect; afterwards it travels down the
            // pipeline as usual.
            if (connectPromise != null && !connectPromise.isDone()) {
                fail(ctx, cause);
            } else {
                super.exceptionCaught(ctx, cause);
            }
        }

        private void fail(ChannelHandlerContext ctx, Throwable cause) {
            // tryFailure does nothing if the promise is already done, so fail may run more than
            // once.
            connectPromise.tryFailure(cause);
            ctx.close();
        }
    }
}
