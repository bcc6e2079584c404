/*
 * Screens the HTTP request that opens a WebSocket connection before the handshake handler sees it.
 * A request to the configured path must first pass the optional authentication function. It then
 * yields a token, either converted from the first "authentication" query value or taken from the
 * first "token" value. With a token, the context is registered in ChannelManager, the token is
 * stored on the channel, the request is forwarded without its query, and one Redis listener for
 * the token's topic is ensured. Any other case gets 403 Forbidden. One instance is shared by every
 * channel.
 */
package com.torrorex.websocket.base;

import com.torrorex.websocket.manager.ChannelManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

@ChannelHandler.Sharable
public class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	
	private static final Logger log = LoggerFactory.getLogger(HttpRequestHandler.class);
	@Value("${websocket.push.ws.path:/websocket}")
	private String wsUri;

	/**
	 * Passed unchanged to ChannelManager on each registration; defaults to 0.
	 */
	@Value("${websocket.push.ws.per-token-limit:0}")
	private int perTokenLimit;
	
	@Autowired
	private RedisMessageListenerContainer container;

	/**
	 * When null, every request to the path passes authentication; set through initAuthentication.
	 */
	private Function<Map<String,List<String>>, Boolean> authenticationFunc;

	private Function<String, String> convertAuthenticationToTokenFunc;

	/**
	 * Both functions are read on every request, so replacing them affects only handshakes that
	 * arrive afterwards.
	 */
	public void initAuthentication(Function<Map<String, List<String>>, Boolean> authenticationFunc,
			Function<String, String> convertAuthenticationToTokenFunc) {
		this.authenticationFunc = authenticationFunc;
		this.convertAuthenticationToTokenFunc = convertAuthenticationToTokenFunc;
	}
		
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
		log.info("===========> {}, {}", wsUri, request.uri());

		// Path without query, e.g. "/websocket?token=a" gives "/websocket", then compared
		// case-insensitively with the configured path.
		String uri = StringUtils.substringBefore(request.uri(), "?");
		if (wsUri.equalsIgnoreCase(uri)) {
			QueryStringDecoder query = new QueryStringDecoder(request.uri());
			Map<String, List<String>> map = query.parameters();

			if (authenticationFunc != null) {
				boolean pass = authenticationFunc.apply(map);

				if (!pass) {
					send403Forbidden(ctx);
					return;
				}
			}

			String token = null;
			// With a converter set but no authentication parameter, this falls back to the token
			// parameter; an empty authentication list leaves the token null and leads to 403.
			if (convertAuthenticationToTokenFunc != null && map.containsKey("authentication")) {
				List<String> authentications = map.get("authentication");
				if (authentications != null && !authentications.isEmpty()) {
					token = convertAuthenticationToTokenFunc.apply(authentications.get(0));
				}
			} else {
				List<String> tokens = map.get("token");
				if (tokens != null && !tokens.isEmpty()) {
					token = tokens.get(0);
				}
			}

			if (token != null && !token.isEmpty()) {
				// OK
				ChannelManager.getInstance().addChannelCtxToList(token, ctx, perTokenLimit);
				ctx.channel().attr(Constants.CHANNEL_TOKEN_KEY).getAndSet(token);
				// The handshake handler compares the request URI with the configured path, so the
				// query is stripped first. The retain below is needed because this handler
				// releases the request once channelRead0 returns.
				request.setUri(uri);
				ctx.fireChannelRead(request.retain());

				addSyncReceiver(token);

			} else {
				// no token
				send403Forbidden(ctx);
			}
		} else if (!HttpUtil.is100ContinueExpected(request)) {
			send403Forbidden(ctx);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		ctx.close();
	}

	private void send100ContinueExpected(ChannelHandlerContext ctx) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
		ctx.writeAndFlush(response);
	}

	private void send403Forbidden(ChannelHandlerContext ctx) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
		ctx.writeAndFlush(response);
	}

	private void addSyncReceiver(String token) {
		// Atomic per token: concurrent handshakes register one listener, and a last connection
		// closing on another thread cannot remove it in between.
		ChannelManager.getInstance().getReceiverMap().computeIfAbsent(token, x -> {
			SyncReceiver syncReceiver = new SyncReceiver(token);
			container.addMessageListener(syncReceiver, new ChannelTopic(token));
			return syncReceiver;
		});
	}
}
