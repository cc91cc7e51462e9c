/*
 * Keeps numeric and flag settings in memory and writes each change through to AppPreferences.
 * Every setter assigns its field and then persists the value under a short key. The key is scoped
 * either globally, per course using the id from AppUtils.getCurrentCourseId, or per course and
 * side. The constructors only fill fields and persist nothing. The two resolve methods derive
 * effective values at read time, from device support and remote configuration, without changing
 * the stored fields.
 */
package app.progress2;

import android.content.Context;

import app.util.AppPreferences;
import app.util.AppUtils;
import com.norvotix.utils.RemoteConfigHelper;

public class Settings2 {

    public int soundMode = 1;
    public float speedRatio = 0.6f;
    public float minSpeed = 1f;
    public float maxSpeed = 1f;
    public int goalCount = 2;
    public int channel = 0;
    public int layoutMode = 1;
    public int jumpStyle = 0;
    public int transitionMode = 1;
    public int keyboardMode = 0;
    public long fileSize = -1;
    public int displayPosition = 0;
    public int screenMode = 0;
    public int soundFxLevel = 0;
    public int rotation = 1;
    /**
     * Has no initializer, so it stays null until the full constructor or setTargets assigns it.
     */
    public int[] targets;
    /**
     * Hints a game may give; no stored preference feeds it, so it keeps 0 unless set.
     */
    public int hintCount = 0;

    /**
     * Leaves every field at its initializer default, with targets null.
     */
    public Settings2() {
    }

    /**
     * Copies its arguments into fields without writing any preference, unlike the setters.
     */
    public Settings2(int soundMode, float speedRatio, float minSpeed, float maxSpeed, int goalCount, int channel, int layout, int layoutMode, int jumpStyle, int screenMode, int transitionMode, int keyboardMode, long fileSize, int displayPosition, int soundFxLevel, int rotation, int[] targets) {
        this.soundMode = soundMode;
        this.speedRatio = speedRatio;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.goalCount = goalCount;
        this.channel = channel;
        this.layoutMode = layoutMode;
        this.jumpStyle = jumpStyle;
        this.screenMode = screenMode;
        this.transitionMode = transitionMode;
        this.keyboardMode = keyboardMode;
        this.fileSize = fileSize;
        this.displayPosition = displayPosition;
        //the sound fx level
        this.soundFxLevel = soundFxLevel;
        this.rotation = rotation;
        this.targets = targets;
    }

    public int getChannel() {
        return channel;
    }

    public int getDisplayPosition() {
        return displayPosition;
    }

    public int getSoundFxLevel() {
        return soundFxLevel;
    }

    public int getGoalCount() {
        return goalCount;
    }

    /**
     * Passes the stored goalCount through localize instead of returning it directly. The result
     * therefore comes from RemoteConfigHelper.getDailyGoalTime and can differ from getGoalCount.
     */
    public int resolveGoalCount(Context context) {
        return localize(context, goalCount);
    }

    /**
     * Builds a fresh RemoteConfigHelper on each call and returns whatever getDailyGoalTime gives
     * for the supplied value; nothing is cached here.
     */
    public int localize(Context context, int score) {
        RemoteConfigHelper helper = new RemoteConfigHelper();
        return helper.getDailyGoalTime(context, score);
    }

    public int getJumpStyle() {
        return jumpStyle;
    }

    public int getKeyboardMode() {
        return keyboardMode;
    }

    public int getHintCount() {
        return hintCount;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public int getRotation() {
        return rotation;
    }

    public int[] getTargets() {
        return targets;
    }

    public int getSoundMode() {
        return soundMode;
    }

    public int getScreenMode() {
        return screenMode;
    }

    /**
     * Only mode 1 depends on the device: it drops to 0 when AppUtils.isTransitionSupported returns
     * false. Any other mode is returned unchanged. For example, a stored 1 on a device without
     * support yields 0, while a stored 2 stays 2. The field itself keeps its value.
     */
    public int resolveTransitionMode(Context context) {
        if (transitionMode == 1) {
            boolean isTransitionSupported = AppUtils.isTransitionSupported(context);
            return isTransitionSupported ? transitionMode : 0;
        }
        return transitionMode;
    }

    public long getFileSize() {
        return fileSize;
    }

    public float getSpeedRatio() {
        return speedRatio;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    /**
     * Each setter assigns the field before persisting it. Channel, display position, sound mode
     * and file size are written as global settings, not per course.
     */
    public void setChannel(Context context, int channel) {
        this.channel = channel;
        AppPreferences.putGlobalSetting(context, "ch", channel);
    }

    public void setDisplayPosition(Context context, int displayPosition) {
        this.displayPosition = displayPosition;
        AppPreferences.putGlobalSetting(context, "dp", displayPosition);
    }

    /**
     * Scene-scoped setters key the value by the current course id, read from AppUtils at call
     * time. The same short key therefore holds a separate value for each course.
     */
    public void setSoundFxLevel(Context context, int soundFxLevel) {
        this.soundFxLevel = soundFxLevel;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "sf", soundFxLevel);
    }

    public void setGoalCount(Context context, int goalCount) {
        this.goalCount = goalCount;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "go", goalCount);
    }

    public void setJumpStyle(Context context, int jumpStyle) {
        this.jumpStyle = jumpStyle;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "js", jumpStyle);
    }

    public void setKeyboardMode(Context context, int keyboardMode) {
        this.keyboardMode = keyboardMode;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "kb", keyboardMode);
    }

    public void setLayoutMode(Context context, int layoutMode) {
        this.layoutMode = layoutMode;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "la", layoutMode);
    }

    /**
     * Shares the "sr" key with setSpeedRatio and setMinSpeed. What differs is the side-scoped call
     * and its side argument: 3 here and 2 in setMinSpeed.
     */
    public void setMaxSpeed(Context context, float maxSpeed) {
        this.maxSpeed = maxSpeed;
        AppPreferences.putSettingForSide(context, AppUtils.getCurrentCourseId(context), 3, "sr", maxSpeed);
    }

    public void setRotation(Context context, int rotation) {
        this.rotation = rotation;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "rs", rotation);
    }

    /**
     * The array is kept by reference, so later changes the caller makes to it also change this
     * field.
     */
    public void setTargets(Context context, int[] targets) {
        this.targets = targets;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "t", targets);
    }

    public void setSoundMode(Context context, int soundMode) {
        this.soundMode = soundMode;
        AppPreferences.putGlobalSetting(context, "so", soundMode);
    }

    public void setScreenMode(Context context, int screenMode) {
        this.screenMode = screenMode;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "sm", screenMode);
    }

    public void setTransitionMode(Context context, int transitionMode) {
        this.transitionMode = transitionMode;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "tr", transitionMode);
    }

    public void setFileSize(Context context, long fileSize) {
        this.fileSize = fileSize;
        AppPreferences.putGlobalSetting(context, "fs", fileSize);
    }

    public void setSpeedRatio(Context context, float speedRatio) {
        this.speedRatio = speedRatio;
        AppPreferences.putSettingForScene(context, AppUtils.getCurrentCourseId(context), "sr", speedRatio);
    }

    public void setMinSpeed(Context context, float minSpeed) {
        this.minSpeed = minSpeed;
        AppPreferences.putSettingForSide(context, AppUtils.getCurrentCourseId(context), 2, "sr", minSpeed);
    }

    /**
     * Unlike the scene-scoped setters, this takes the scene explicitly rather than the current
     * course id, and it changes no field. The value stored under "ir" is the game argument.
     */
    public void saveIntegerPreference(Context context, int scene, int game) {
        AppPreferences.putSettingForScene(context, scene, "ir", game);
    }

    /**
     * Writes option under "ir", scoped by scene, game and side. Like saveIntegerPreference, it
     * leaves every field unchanged.
     */
    public void saveRangeIr(Context context, int scene, int game, int side, int option) {
        AppPreferences.putSetting(context, scene, game, "ir", side, option);
    }
}
