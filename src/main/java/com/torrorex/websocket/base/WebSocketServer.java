/*
 * Runs a Netty NIO server on a fixed address. The container's @PostConstruct call binds it and
 * passes each accepted connection to the given initializer. @PreDestroy closes the listening
 * channel, the shared channel group and both event loop groups.
 */
package com.torrorex.websocket.base;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  WebSocket 服务
 */
public class WebSocketServer {

	private static final Logger log = LoggerFactory.getLogger(WebSocketServer.class);

	/**
	 * A single boss thread accepts connections on the one bound port; the worker group handles
	 * their I/O with Netty's default thread count.
	 */
	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

	private final EventLoopGroup workerGroup = new NioEventLoopGroup();

	private final ChannelGroup group;

	private final WebSocketServerInitializer initializer;

	private final InetSocketAddress address;

	private Channel channel;

	public WebSocketServer(ChannelGroup group, WebSocketServerInitializer initializer, InetSocketAddress address) {
		this.group = group;
		this.initializer = initializer;
		this.address = address;
	}

	@PostConstruct
	private void start() {
		// syncUninterruptibly waits for the bind and rethrows its failure, so a port already in
		// use aborts start before the log line.
		channel = new ServerBootstrap()
				.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(initializer)
				.bind(address)
				.syncUninterruptibly()
				.channel();
		log.info("WebSocket server started on {}", address);
	}

	@PreDestroy
	private void destroy() {
		// channel stays null if start never ran or its bind failed.
		if (channel != null) {
			channel.close();
		}
		group.close();
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}
}
