/*
 * Builds the pipeline for each accepted connection: idle detection and heartbeat, HTTP decoding
 * and aggregation, token screening, the WebSocket handshake, then text-frame handling. The shared
 * handlers come from injection. Every channel joins the group as soon as it is initialized, before
 * any handshake.
 */
package com.torrorex.websocket.base;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class WebSocketServerInitializer extends ChannelInitializer<Channel> {

	@Value("${websocket.push.ws.path:/websocket}")
	private String wsUri;
	
	@Autowired
	private TextWebSocketFrameHandler textWebSocketFrameHandler;
	@Autowired
	private HttpRequestHandler httpRequestHandler;
	
	private final ChannelGroup group;

	public WebSocketServerInitializer(ChannelGroup group) {
		this.group = group;
	}
	
	/**
	 * Forwards to the shared HttpRequestHandler, so the functions apply to all connections.
	 */
	public void initAuthentication(Function<Map<String,List<String>>, Boolean> authenticationFunc, Function<String, String> convertAuthenticationToTokenFunc) {
		httpRequestHandler.initAuthentication(authenticationFunc, convertAuthenticationToTokenFunc);
	}
	
	@Override
	protected void initChannel(Channel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		// Raises an idle event after 1800 seconds without reads or writes, for the heartbeat
		// handler placed right after it.
		pipeline.addLast(new IdleStateHandler(0, 0, 1800, TimeUnit.SECONDS));
		pipeline.addLast(new WebSocketHeartbeatHandler());
		
		pipeline.addLast(new HttpServerCodec());
		// chunking write
		pipeline.addLast(new ChunkedWriteHandler());
		// Joins HTTP parts into one FullHttpRequest of at most 65536 bytes of content, the type
		// HttpRequestHandler accepts.
		pipeline.addLast(new HttpObjectAggregator(65536));
		pipeline.addLast(httpRequestHandler);
		pipeline.addLast(new WebSocketServerProtocolHandler(wsUri));

		pipeline.addLast(textWebSocketFrameHandler);
		group.add(ch);
	}
	
}
