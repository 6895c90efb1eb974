package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.*;
import io.netty.handler.codec.http.websocketx.*;

import java.net.InetSocketAddress;

/** The helper-position websocket (any path): answers {businessCode:2, userId, orderType, helperId, ...} with
 *  {helperLongitude, helperLatitude, Minute, Distance} from the store. Netty 4.1.5 on JDK 17 needs the JVM option
 *  --add-opens=java.base/java.nio=ALL-UNNAMED (surefire's argLine has it; give it in MAVEN_OPTS for exec:java). */
class Ws {
    static { System.setProperty("io.netty.noKeySetOptimization", "true"); } // else Netty 4.1.5 needs sun.nio.ch opened on JDK 17

    private final EventLoopGroup boss = new NioEventLoopGroup(1), workers = new NioEventLoopGroup(2);
    private final Channel channel;

    Ws(Store store, int port) throws InterruptedException {
        channel = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new Handler(store));
                    }
                }).bind(port).sync().channel();
    }

    int port() { return ((InetSocketAddress) channel.localAddress()).getPort(); }

    void stop() {
        channel.close().syncUninterruptibly();
        boss.shutdownGracefully();
        workers.shutdownGracefully();
    }

    private static class Handler extends SimpleChannelInboundHandler<Object> {
        private final Store store;
        private WebSocketServerHandshaker handshaker;

        Handler(Store store) { this.store = store; }

        @Override protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest req = (FullHttpRequest) msg;
                String url = "ws://" + req.headers().get(HttpHeaderNames.HOST) + req.uri();
                handshaker = new WebSocketServerHandshakerFactory(url, null, true).newHandshaker(req);
                if (handshaker == null) WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                else handshaker.handshake(ctx.channel(), req);
            } else if (msg instanceof CloseWebSocketFrame) {
                handshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
            } else if (msg instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            } else if (msg instanceof TextWebSocketFrame) {
                String text = ((TextWebSocketFrame) msg).text();
                JsonObject answer;
                try {
                    JsonObject in = JsonParser.parseString(text).getAsJsonObject();
                    if (in.has("businessCode") && in.get("businessCode").getAsInt() == 2) {
                        synchronized (store) { answer = store.wsPosition(in); }
                        if (answer == null) answer = Store.env(1, "帮手不存在", null);
                        answer.addProperty("businessCode", 2);
                    } else answer = Store.env(1, "unsupported businessCode", null);
                } catch (StubServer.Refuse e) {
                    answer = Store.env(e.code, e.getMessage(), null);
                } catch (RuntimeException e) {
                    answer = Store.env(1, "bad message: " + e.getMessage(), null);
                }
                ctx.writeAndFlush(new TextWebSocketFrame(answer.toString()));
            }
        }
    }
}
