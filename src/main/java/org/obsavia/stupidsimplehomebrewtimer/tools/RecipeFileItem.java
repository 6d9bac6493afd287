/*
 * Pairs a recipe with its file in two public fields.
 */
package org.obsavia.stupidsimplehomebrewtimer.tools;

import java.io.File;

public class RecipeFileItem {

    public File file;
    public Recipe recipe;

    public RecipeFileItem(File file, Recipe recipe) {
        this.file = file;
        this.recipe = recipe;
    }
}
