package org.obsavia.stupidsimplehomebrewtimer.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide timer state kept in the static instance. TimerTime writes its package-private
 * fields directly, so the getters and setters are not the only way in.
 */
public class CurrentInfo {

    public static final CurrentInfo instance = new CurrentInfo();

    /**
     * Seconds left in the boil, counted down by one per tick, while totalTime is in minutes.
     */
    int time;
    int totalTime;
    /**
     * Only init() sets this true; nothing here sets it back.
     */
    boolean isLoaded;
    public List<RecipeItem> items;

    // recipeNumber -- Current Recipe the user selected to load
    int recipeNumber;

    boolean isPaused;

    // Time before we start to annoyingly flash the background in the main activity, and
    // to alert the user it's time to drop hops
    int timeBeforeAlert;

    // Change the background color to tell the user it's time to drop x hop
    ArrayList<Integer> changeColorListRed;

    // This is used to tell the user it's almost time to drop an addition, we'll set the
    // background color as green so we can stop blinking hops that are not due yet
    ArrayList<Integer> changeColorListGreen;

    // Vibrate
    boolean isVibrateChecked;

    // Sound
    boolean isSoundChecked;

    public CurrentInfo(){
        // -1 means no recipe has been chosen; TimerTime replaces it with the index of the recipe
        // it starts.
        recipeNumber = -1;
        // Set initial value for 'time before alert' -- how much time before we
        // start blinking hops and notifying user it's time to drop a hop.
        timeBeforeAlert = 0;
        isLoaded = false;
        isPaused = false;
        isSoundChecked = true;
        isVibrateChecked = false;
    }

    public void init() {
        isLoaded = true;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isPaused() { return isPaused; }

    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getRecipeNumber() { return recipeNumber; }

    public int getTimeBeforeAlert() { return timeBeforeAlert; }

    /**
     * Returns the live list, which is null before the timer's first tick and after the service is
     * destroyed.
     */
    public ArrayList<Integer> getChangeColorListRed() { return changeColorListRed; }

    public ArrayList<Integer> getChangeColorListGreen() { return changeColorListGreen; }

    public void setRecipeNumber(int recipeNumber) { this.recipeNumber=recipeNumber; }

    /**
     * Value is in seconds and is compared against time. At 0 the early-warning step never fires,
     * because the drop-time check matches first.
     */
    public void setTimeBeforeAlert(int timeBeforeAlert) { this.timeBeforeAlert=timeBeforeAlert; }

    public void setChangeColorListRed(ArrayList<Integer> changeListColorRed) {
        this.changeColorListRed = changeListColorRed;
    }

    public void setChangeColorListGreen(ArrayList<Integer> changeListColorGreen) {
        this.changeColorListGreen = changeListColorGreen;
    }

    public boolean isSoundChecked() {
        return isSoundChecked;
    }

    public void setSoundChecked(boolean soundChecked) {
        isSoundChecked = soundChecked;
    }

    public boolean isVibrateChecked() {
        return isVibrateChecked;
    }

    public void setVibrateChecked(boolean vibrateChecked) {
        isVibrateChecked = vibrateChecked;
    }
}
