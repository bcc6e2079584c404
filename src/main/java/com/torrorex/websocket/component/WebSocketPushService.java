/*
 * Sends JSON-serialized messages to clients. push publishes to the Redis topic named by the token,
 * so whichever SyncReceiver subscribed to that topic writes the frames. broadcast writes one frame
 * straight to the injected ChannelGroup.
 */
package com.torrorex.websocket.component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrorex.websocket.base.SyncSender;
import com.torrorex.websocket.message.BaseMessage;

import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WebSocketPushService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketPushService.class);

    @Autowired
    private SyncSender syncSender;

    /**
     * One static mapper serves all calls; it is not reconfigured after creation.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private ChannelGroup channelGroup;

    public boolean push(String token, BaseMessage message) {
        String messageStr = writeValueAsString(message);
        // Null means serialization failed and was already logged; nothing is published.
        if (messageStr == null) {
            return false;
        }

        // The result of pub is ignored; push reports true once serialization succeeds.
        syncSender.pub(token, messageStr);
        return true;
    }

    public void broadcast(BaseMessage message) {
        String messageStr = writeValueAsString(message);
        if (messageStr != null) {
            channelGroup.writeAndFlush(new TextWebSocketFrame(messageStr));
        }
    }

    private String writeValueAsString(BaseMessage message) {
        try {
            return mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
