/*
 * Handles WebSocket traffic after the handshake and cleans up when a connection ends. After
 * injection it registers itself with ChannelManager. Incoming text frames are only logged with the
 * channel's token. On handler removal or an exception, offLines drops the channel from the group
 * and from ChannelManager. It then removes the token's Redis listener when no contexts remain for
 * that token, and closes the channel.
 */
package com.torrorex.websocket.base;

import com.torrorex.websocket.manager.ChannelManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

@ChannelHandler.Sharable
public class TextWebSocketFrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

	private static final Logger log = LoggerFactory.getLogger(TextWebSocketFrameHandler.class);
	
	@Autowired
	@Qualifier("pushRedisContainer")
	private RedisMessageListenerContainer container;
	
	@Autowired
	private SyncSender syncSender;
	
	private final ChannelGroup group;

	public TextWebSocketFrameHandler(ChannelGroup group) {
		this.group = group;
	}
	
	@PostConstruct
	private void initToManger() {
		ChannelManager.getInstance().setTextWebSocketFrameHandler(this);
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
		Channel channel = ctx.channel();
		// Set by HttpRequestHandler before it forwards the handshake request, so it is present on
		// connections that passed screening.
		String token =  channel.attr(Constants.CHANNEL_TOKEN_KEY).get();
		log.debug(token + ":" + msg.text());
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		log.debug("Current channel channelInactive");
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		log.debug("Current channel handlerRemoved");
		offLines(ctx);
	}
	
	/**
	 * 用户下线
	 * @param ctx
	 */
	public void offLines(ChannelHandlerContext ctx) {
		Channel channel = ctx.channel();
		String token =  channel.attr(Constants.CHANNEL_TOKEN_KEY).get();
		log.debug(token);
	
		// Channels that never received a token skip all cleanup here, including the close.
		if (token != null && channel != null) {
			group.remove(channel);
			// The context is looked up by the channel's short id text.
			ChannelManager.getInstance().removeChannelCtx(token, channel.id().asShortText());

			// Checked inside the atomic step, so a connection of the token added meanwhile keeps its listener.
			ChannelManager.getInstance().getReceiverMap().computeIfPresent(token, (x, syncReceiver) -> {
				if (!ChannelManager.getInstance().isChannelCtxListEmpty(token)) {
					return syncReceiver;
				}
				// Unsubscribing and returning null removes both the Redis listener and the map
				// entry in one atomic step.
				container.removeMessageListener(syncReceiver);
				return null;
			});
			
			ctx.close();
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		log.error("=====> {}", cause.getMessage());
		offLines(ctx);
	}
	
}
