/*
 * Relays each Redis message published on a token's topic as a text frame to every context
 * ChannelManager holds for that token.
 */
package com.torrorex.websocket.base;

import com.torrorex.websocket.manager.ChannelManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

/**
 *  订阅消息监听器
 */
public class SyncReceiver implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(SyncReceiver.class);
	
	/**
	 * Token whose contexts receive the messages; also the topic name this listener was subscribed
	 * under.
	 */
	private final String id;
	
	public SyncReceiver(String id) {
		this.id = id;
	}

	@Override
	public void onMessage(Message message, byte[] pattern) {
    	log.debug(message.toString());
		
		if (ChannelManager.getInstance().containChannelList(id)) {
			Collection<ChannelHandlerContext> list = ChannelManager.getInstance().getChannelCtxList(id);
			for (ChannelHandlerContext ctx : list) {
				// A new frame is built for each context, since a written frame is released and
				// cannot be reused.
				ctx.writeAndFlush(new TextWebSocketFrame(message.toString()));
			}
		}
	}
}
