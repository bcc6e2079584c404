/*
 * Closes the channel when an idle-state event arrives, and hands every other user event to the
 * next handler.
 */
package com.torrorex.websocket.base;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

/**
 *  心跳处理器：连接空闲超时后关闭
 */
public class WebSocketHeartbeatHandler extends ChannelInboundHandlerAdapter {

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			ctx.close();
		} else {
			// Forwarding keeps later handlers receiving the events this handler does not consume.
			super.userEventTriggered(ctx, evt);
		}
	}
}
