package de.selnelin.app.model;

import java.io.Serializable;

/**
 * Push payload: the JSON in the GCM extra "message", read with Persistence's snake_case mapper
 * (message, img_s, type, object_id). It travels to NotificationActivity as a Serializable extra.
 */
public class Notification implements Serializable {

    /**
     * What happened; decides which screen a tap opens.
     */
    public enum Type {
        ROUTE_FAVORITED,
        HOTSPOT_FAVORITED,
        NEW_RANK
    }

    private String message;
    /**
     * Small image path, relative to AppGlobals.baseUrl.
     */
    private String imgS;
    private Type type;
    /**
     * Id of the route or hotspot the notification is about.
     */
    private Long objectId;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImgS() {
        return imgS;
    }

    public void setImgS(String imgS) {
        this.imgS = imgS;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }
}
