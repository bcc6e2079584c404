/*
 * Publishes a message to the Redis channel named by the token; pub returns true whenever
 * convertAndSend does not throw.
 */
package com.torrorex.websocket.base;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 *  消息推送器
 */
public class SyncSender {
	
	StringRedisTemplate pushStringRedisTemplate;

	public SyncSender(StringRedisTemplate pushStringRedisTemplate) {
		this.pushStringRedisTemplate = pushStringRedisTemplate;
	}

	public boolean pub(String token, String message) {
		pushStringRedisTemplate.convertAndSend(token, message);
		return true;
	}
}
