package io.dcloud;

/**
 * Screenshot screen events: type 1 a capture began, type 2 a capture failed (filePath carries the
 * failure text), close asks the screen to finish.
 */
public class ScreenShotEvent {
    private int type;
    private String filePath;
    private boolean close;

    public ScreenShotEvent(int type) {
        this.type = type;
    }

    public ScreenShotEvent(int type, String filePath) {
        this.type = type;
        this.filePath = filePath;
    }

    public ScreenShotEvent(boolean close) {
        this.close = close;
    }

    public int getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isClose() {
        return close;
    }
}
