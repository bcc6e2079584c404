/*
 * Holds a message's type string and an arbitrary data payload; the tests expect it to reach
 * clients as a JSON object with type and data fields.
 */
package com.torrorex.websocket.message;

/**
 * <p>
 * BaseMessage
 * </p>
 */
public class BaseMessage {

    /**
     * message type
     */
    private String type;

    /**
     * message body
     */
    private Object data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
