package app.model;

import java.io.Serializable;

/**
 * One answer given in a game session. result 1 or 2 is correct, 0 wrong; it is also read as
 * status, level status and sync action. appId is the table type, wordId the item id and circleId
 * the alternative game id. sessionDayStamp stays 0 (none) unless set.
 */
public class CompletedGame implements Serializable {
    public int appId, topicId, subtopicId, circleId, gameId, wordId, result;
    public String text;
    public boolean counted;
    public long sessionDayStamp;

    public CompletedGame(int appId, int topicId, int subtopicId, int circleId, int gameId, int wordId, String text, int result, boolean counted) {
        this.appId = appId;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.circleId = circleId;
        this.gameId = gameId;
        this.wordId = wordId;
        this.text = text;
        this.result = result;
        this.counted = counted;
    }

    public int getAppId() {
        return appId;
    }

    public int getTableType() {
        return appId;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getCircleId() {
        return circleId;
    }

    public int getAltGameId() {
        return circleId;
    }

    public int getGameId() {
        return gameId;
    }

    public int getWordId() {
        return wordId;
    }

    public int getItemId() {
        return wordId;
    }

    public String getText() {
        return text;
    }

    public int getResult() {
        return result;
    }

    public int getStatus() {
        return result;
    }

    public int getLevelStatus() {
        return result;
    }

    public int getSyncAction() {
        return result;
    }

    public boolean isCounted() {
        return counted;
    }

    public long getSessionDayStamp() {
        return sessionDayStamp;
    }
}
