package app.events;

/**
 * Posted on EventBus while course content downloads. State (also read as type): 1 done, 2 failed,
 * 3 progress in percent. The tag names the download.
 */
public class DownloadProgressEvent {
    public String tag;
    public int state, progress;

    public DownloadProgressEvent(String tag, int state, int progress) {
        this.tag = tag;
        this.state = state;
        this.progress = progress;
    }

    public String getTag() {
        return tag;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return state;
    }

    public int getProgress() {
        return progress;
    }
}
