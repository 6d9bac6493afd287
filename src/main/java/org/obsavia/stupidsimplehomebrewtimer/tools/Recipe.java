/*
 * Holds a named list of recipe items and gives the recipe's total time as the largest item time,
 * not the sum of the item times.
 */
package org.obsavia.stupidsimplehomebrewtimer.tools;

import java.util.List;

public class Recipe {

    public String name;
    public List<RecipeItem> ingredients;

    public Recipe(String name, List<RecipeItem> ingredients) {
        this.name = name;
        this.ingredients = ingredients;
    }

    /**
     * An empty list gives 0; items with times 60, 15 and 5 give 60.
     */
    public int getTotalTime() {
        int ttlTime = 0;

        for(int i=0; i < ingredients.size(); i++) {
            if(ingredients.get(i).time > ttlTime) {
                ttlTime = ingredients.get(i).time;
            }
        }

        return ttlTime;
    }

}//End Recipe
