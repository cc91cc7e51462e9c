package app.events;

/**
 * Posted on EventBus to reload the data of one app (tab). topicId stays 0 and forced false unless
 * a constructor sets them.
 */
public class ReloadEvent {
    public int appId, code, topicId;
    public boolean forced;

    public ReloadEvent(int appId, int code) {
        this.appId = appId;
        this.code = code;
    }

    public ReloadEvent(int appId, int code, int topicId) {
        this.appId = appId;
        this.code = code;
        this.topicId = topicId;
    }

    public ReloadEvent(int appId, int code, boolean forced) {
        this.appId = appId;
        this.code = code;
        this.forced = forced;
    }

    public int getAppId() {
        return appId;
    }

    public int getCode() {
        return code;
    }

    public int getTopicId() {
        return topicId;
    }
}
