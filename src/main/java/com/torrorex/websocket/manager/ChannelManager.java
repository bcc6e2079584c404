package com.torrorex.websocket.manager;

import com.torrorex.websocket.base.SyncReceiver;
import com.torrorex.websocket.base.TextWebSocketFrameHandler;

import io.netty.channel.ChannelHandlerContext;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>
 * ChannelManager
 * </p>
 */
public class ChannelManager {

    /**
     * channel map container
     */
    private ConcurrentMap<String, ConcurrentMap<String, ChannelHandlerContext>> channelCtxMap = new ConcurrentHashMap<>();

    /**
     * channel keys container
     */
    private ConcurrentMap<String, ConcurrentLinkedQueue<String>> channelCtxMapKeys = new ConcurrentHashMap<>();

    /**
     * receiver map container
     */
    private ConcurrentMap<String, SyncReceiver> receiverMap = new ConcurrentHashMap<>();

    /**
     * frameHandler
     */
    private TextWebSocketFrameHandler textWebSocketFrameHandler;

    /**
     * instance one time
     */
    private static final ChannelManager INSTANCE = new ChannelManager();

    /**
     * singleton
     */
    private ChannelManager() {
    }

    /**
     * get instance by static method
     *
     * @return com.torrorex.websocket.manager.ChannelManager
     */
    public static ChannelManager getInstance() {
        // One eagerly created instance is shared by the whole process.
        return INSTANCE;
    }

    /**
     * setter
     *
     * @param textWebSocketFrameHandler
     * @return void
     */
    public void setTextWebSocketFrameHandler(TextWebSocketFrameHandler textWebSocketFrameHandler) {
        this.textWebSocketFrameHandler = textWebSocketFrameHandler;
    }

    /**
     * check the contain of token
     * @param   token
     * @return boolean
     */
    public boolean containChannelList(String token) {
        return channelCtxMap.containsKey(token);
    }

    /**
     * check contx empty
     * @param   token
     * @return boolean
     */
    public boolean isChannelCtxListEmpty(String token) {
        // The token must already be registered, or get() returns null.
        return channelCtxMap.get(token).isEmpty();
    }

    /**
     * get Ctx List
     * @param   token
     * @return java.util.Collection<io.netty.channel.ChannelHandlerContext>
     */
    public Collection<ChannelHandlerContext> getChannelCtxList(String token) {
        return channelCtxMap.get(token).values();
    }

    /**
     * add conntx
     * @param   token
     * @param   context
     * @param   perTokenLimit
     * @return void
     */
    public void addChannelCtxToList(String token, ChannelHandlerContext context, Integer perTokenLimit) {
        // The channel short id is the key both here and in the queue below, so a polled queue
        // entry finds its context in this map.
        channelCtxMap.computeIfAbsent(token, x -> new ConcurrentHashMap<>())
                .put(context.channel().id().asShortText(), context);
        // The queue keeps join order, so poll() returns the earliest connection for the token.
        channelCtxMapKeys.computeIfAbsent(token, x -> new ConcurrentLinkedQueue<>())
                .add(context.channel().id().asShortText());
        // A limit of zero or less turns off the per-token cap. A null limit throws on unboxing.
        if (perTokenLimit > 0) {
            removeEarliestChannelCtx(token, perTokenLimit);
        }
    }

    /**
     * take the earliest joined connect offline when the limit is exceeded
     * @param   token
     * @param   perTokenLimit
     * @return void
     */
    public void removeEarliestChannelCtx(String token, Integer perTokenLimit) {
        // At most one context is evicted per call. With limit 2, the third add makes the queue
        // size 3, which is more than 2, so the oldest id is polled.
        if (channelCtxMapKeys.containsKey(token) && channelCtxMapKeys.get(token).size() > perTokenLimit) {
            String key = channelCtxMapKeys.get(token).poll();
            ChannelHandlerContext earliestContext = channelCtxMap.get(token).get(key);
            // setTextWebSocketFrameHandler must have been called before any eviction happens.
            textWebSocketFrameHandler.offLines(earliestContext);
        }
    }

    /**
     * remove context by channel id
     * @param   token
     * @param   channelId
     * @return void
     */
    public void removeChannelCtx(String token, String channelId) {
        // The token must already be registered. The id leaves the join-order queue too, so an
        // eviction never polls a connection that has already gone.
        channelCtxMap.get(token).remove(channelId);
        channelCtxMapKeys.get(token).remove(channelId);
    }

    public ConcurrentMap<String, SyncReceiver> getReceiverMap() {
        return receiverMap;
    }
}
