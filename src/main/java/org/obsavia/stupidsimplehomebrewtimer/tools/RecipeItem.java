/*
 * Holds one ingredient: its name, image id and time in minutes, plus a display color and a done
 * flag.
 */
package org.obsavia.stupidsimplehomebrewtimer.tools;

import android.graphics.Color;

public class RecipeItem {

    public String name;
    public int time;
    public int timerTime;
    public int imageId;
    int color;
    boolean isDone;

    public RecipeItem(String name, int imageId, int time) {
        this.name = name;
        this.imageId = imageId;
        this.time = time;
        // The same time in seconds, so 15 minutes gives 900.
        this.timerTime = time * 60;
        // Starts as black until setColor changes it.
        this.color = Color.BLACK;
    }

    public void setColor(int color) {
        this.color = color;
    }
    public int getColor() { return color; }

    public void setIsDone(boolean isDone) { this.isDone = isDone; }

    public boolean getIsDone() { return isDone; }
}
