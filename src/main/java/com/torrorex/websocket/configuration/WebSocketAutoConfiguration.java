package com.torrorex.websocket.configuration;

import com.torrorex.websocket.base.HttpRequestHandler;
import com.torrorex.websocket.base.SyncSender;
import com.torrorex.websocket.base.TextWebSocketFrameHandler;
import com.torrorex.websocket.base.WebSocketServer;
import com.torrorex.websocket.base.WebSocketServerInitializer;
import com.torrorex.websocket.component.WebSocketPushService;

import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * <p>
 * WebSocketAutoConfig
 * </p>
 */
@Configuration
public class WebSocketAutoConfiguration {

    /**
     * server host
     */
    @Value("${websocket.push.ws.host:0.0.0.0}")
    private String wsHost;

    /**
     * server port
     */
    @Value("${websocket.push.ws.port:9090}")
    private int wsPort;

    /**
     * service of ip and port
     *
     * @return java.net.InetSocketAddress
     */
    @Bean
    public InetSocketAddress inetSocketAddress() {
        return new InetSocketAddress(wsHost, wsPort);
    }

    /**
     * websocket service bean method
     *
     * @return com.torrorex.websocket.base.WebSocketServer
     */
    @Bean
    public WebSocketServer webSocketServer() {
        // Inside a @Configuration class, the calls to channelGroup() return the one singleton
        // bean, so the server, the initializer and every frame handler share the same group.
        return new WebSocketServer(channelGroup(), webSocketServerInitializer(channelGroup()), inetSocketAddress());
    }

    /**
     * create global channel group bean
     *
     * @return io.netty.channel.group.ChannelGroup
     */
    @Bean
    public ChannelGroup channelGroup() {
        // ImmediateEventExecutor runs group completion listeners on the calling thread rather than
        // on a separate event loop.
        return new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);
    }

    /**
     * create handler bean
     *
     * @return TextWebSocketFrameHandler
     */
    @Bean
    @Scope("prototype")
    public TextWebSocketFrameHandler textWebSocketFrameHandler() {
        // Prototype scope gives a new handler on each lookup, but all of them still reference the
        // shared channel group.
        return new TextWebSocketFrameHandler(channelGroup());
    }

    /**
     * create handler bean
     *
     * @return HttpRequestHandler
     */
    @Bean
    @Scope("prototype")
    public HttpRequestHandler httpRequestHandler() {
        return new HttpRequestHandler();
    }

    /**
     * add initializer to websocket
     *
     * @param channelGroup channel group
     * @return com.torrorex.websocket.base.WebSocketServerInitializer
     */
    @Bean
    public WebSocketServerInitializer webSocketServerInitializer(ChannelGroup channelGroup) {
        // Spring injects the channelGroup bean for the parameter.
        return new WebSocketServerInitializer(channelGroup);
    }

    /**
     * redis message listener container of the token topics
     *
     * @param redisConnectionFactory redis connection factory
     * @return org.springframework.data.redis.listener.RedisMessageListenerContainer
     */
    @Bean
    public RedisMessageListenerContainer pushRedisContainer(RedisConnectionFactory redisConnectionFactory) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        return container;
    }

    /**
     * redis template that publishes the pushes
     *
     * @param redisConnectionFactory redis connection factory
     * @return org.springframework.data.redis.core.StringRedisTemplate
     */
    @Bean
    public StringRedisTemplate pushStringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return new StringRedisTemplate(redisConnectionFactory);
    }

    /**
     * message sender
     *
     * @param pushStringRedisTemplate redis template
     * @return com.torrorex.websocket.base.SyncSender
     */
    @Bean
    public SyncSender syncSender(@Qualifier("pushStringRedisTemplate") StringRedisTemplate pushStringRedisTemplate) {
        return new SyncSender(pushStringRedisTemplate);
    }

    /**
     * push service for the host application
     *
     * @return com.torrorex.websocket.component.WebSocketPushService
     */
    @Bean
    public WebSocketPushService webSocketPushService() {
        return new WebSocketPushService();
    }

}
