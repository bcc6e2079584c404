/*
 * Holds the attribute key under which each connection's channel stores its token.
 */
package com.torrorex.websocket.base;

import io.netty.util.AttributeKey;

public class Constants {

	public static final AttributeKey<String> CHANNEL_TOKEN_KEY = AttributeKey.valueOf("netty.channel.token");
}
