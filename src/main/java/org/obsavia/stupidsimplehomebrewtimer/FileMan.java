/*
 * Keeps brewing recipes as text files in a "recipes" folder under the app's private files
 * directory, and mirrors them in an in-memory list of RecipeFileItem entries. load must run first:
 * it sets both folder paths, then loadFiles creates the folder if needed and parses each ".recipe"
 * file into that list. saveRecipe writes a recipe in the same line format and appends or replaces
 * its list entry, while deleteRecipe removes both the file and the entry at one index. Callers
 * share the single static instance.
 */
package org.obsavia.stupidsimplehomebrewtimer;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.obsavia.stupidsimplehomebrewtimer.tools.CurrentInfo;
import org.obsavia.stupidsimplehomebrewtimer.tools.Recipe;
import org.obsavia.stupidsimplehomebrewtimer.tools.RecipeFileItem;
import org.obsavia.stupidsimplehomebrewtimer.tools.RecipeItem;

public class FileMan {
    /**
     * Shared instance; saveRecipe updates the list through this field, not through this.
     */
    public static final FileMan instance = new FileMan();
    File pathMain;
    File pathRecipe;
    public List<RecipeFileItem> files;
    boolean isLoaded = false;
    /**
     * Default pattern, used only to print folder sizes in the log.
     */
    DecimalFormat df = new DecimalFormat();

    public void load(Context context){
        files = new ArrayList<>();
        pathMain = context.getFilesDir();
        pathRecipe = new File(pathMain.getPath() + "/recipes/");

        loadFiles();

        isLoaded = true;
    }

    public void loadFiles(){
        //------Loading all Files into the FileMan----------------

        System.out.println("**** Main Folder contents: " + (Objects.requireNonNull(pathMain.list()).length) + " files");
        // requireNonNull turns a failed listing (null) into a NullPointerException. An empty main
        // folder cannot hold the recipes folder, so it is created at once; otherwise it is created
        // only when missing.
        if (Objects.requireNonNull(pathMain.list()).length == 0) {
            System.out.println("**** Main Folder empty, creating new Recipe folder: " + pathRecipe.getPath());
            boolean result = pathRecipe.mkdir();
            System.out.println("**** New folder created successfully: " + result);
        } else {
            if (!pathRecipe.exists()) {
                System.out.println("**** - Recipe folder missing, creating new Recipe folder: " + pathRecipe.getPath());
                boolean result = pathRecipe.mkdir();
                System.out.println("**** - New folder created successfully: " + result);
            }
        }

        System.out.println("****** Recipe folder path: " + pathRecipe.getPath());
        System.out.println("****** Contents of recipe folder (" + (Objects.requireNonNull(pathRecipe.list()).length) + " items):");

        // Rebuilt on every call, so reloading replaces entries instead of duplicating them.
        files = new ArrayList<>();

        // Suffix for the log line; keeps its last value for entries that are neither folder nor file
        String s = "";
        // The folder is listed again for each index and each log line, so all lookups depend on
        // every listing having the same order.
        for(int i = 0; i < Objects.requireNonNull(pathRecipe.list()).length; i++){
            String fullPath = pathRecipe.getPath() + "/" + pathRecipe.list()[i];
            File file = new File(fullPath);
            if(file.isDirectory()){
                //This file is a folder, not a recipe
                float totalSize = 0;
                s ="/ (folder) <";
                if(file.list().length > 0) {
                    for (int f = 0; f < file.list().length; f++) {
                        s += " " + file.list()[f];
                        // Sizes are summed in bytes and turned into megabytes by dividing by 1024
                        // twice, e.g. 3145728 bytes gives 3 MB. It relies on list() and
                        // listFiles() giving entries in the same order.
                        totalSize += file.listFiles()[f].length();
                    }
                }
                s+="> - file size = " + df.format(((((totalSize/1024)/1024)))) + "MB";
            } else {
                if(file.isFile()){
                    if(file.getName().endsWith(".recipe")) {
                        try {
                            String path = file.getPath();
                            FileReader fileReader = new FileReader(path);
                            BufferedReader reader = new BufferedReader(fileReader);
                            String line;

                            String name = "";
                            List<RecipeItem> items = new ArrayList<>();

                            while ((line = reader.readLine()) != null) {

                                if (line.startsWith("$name=")) {
                                    // Keeps only the text between the first and second '=', so
                                    // "$name=IPA=2" yields "IPA". A bare "$name=" has no second
                                    // part and throws ArrayIndexOutOfBoundsException, which the
                                    // IOException handler does not catch.
                                    name = line.split("=")[1];
                                    System.out.println("***** RECIPE NAME: " + name);
                                } else {
                                    if (line.startsWith("$item=")) {
                                        // Item lines have the form "$item=&&name&&image&&time".
                                        // Splitting on "&&" puts "$item=" at index 0, so
                                        // "$item=&&Hops&&5&&60" gives name Hops, image 5 and time
                                        // 60. A non-number throws NumberFormatException, which is
                                        // not caught here.
                                        String itemName = line.split("&&")[1];
                                        int itemImage = Integer.parseInt(line.split("&&")[2]);
                                        int itemTime = Integer.parseInt(line.split("&&")[3]);
                                        items.add(new RecipeItem(itemName, itemImage, itemTime));
                                        System.out.println("***** RECIPE ITEM: " + line.split("&&")[1] + " - Image: " + line.split("&&")[2] + " - BoilTime: " + line.split("&&")[3]);
                                    } else {
                                        if(line.startsWith("$boilTime=")){
                                            // Parsed and logged only; the value never reaches the
                                            // Recipe.
                                            int boilTime = Integer.parseInt(line.split("=")[1]);
                                            System.out.println("***** RECIPE BOIL TIME: " + boilTime);
                                        }
                                    }
                                }
                            }

                            reader.close();
                            System.out.println("******* RECIPE ITEM COUNT: " + items.size());
                            // If the file has no $name line, the recipe keeps the empty name.
                            files.add(new RecipeFileItem(file, new Recipe(name, items)));

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        System.out.println("****** NOT A RECIPE FILE: " + file.getName() + " *** " + file.getPath());
                    }
                    s =" (file)";
                }
            }
            System.out.println("****** FILENAME: " + pathRecipe.list()[i] + s);
        }

        System.out.println("*** End of file list :)");
    }

    public boolean saveRecipe(Context context, Recipe recipe){
        // The file name is the recipe name plus ".recipe". -1 tells the overload to append rather
        // than replace.
        return saveRecipe(context, new RecipeFileItem(new File(pathRecipe.getPath() + "/" + recipe.name + ".recipe"), recipe), -1);
    }

    public boolean saveRecipe(Context context, RecipeFileItem recipeFileItem, int recipeNumber){
        File file = recipeFileItem.file;
        Recipe recipe = recipeFileItem.recipe;
        try {
            // Overwrites any existing file of that name. Only name and item lines are written,
            // which matches what loadFiles reads back.
            FileWriter writer = new FileWriter(file);
            writer.append("$name=" + recipe.name + "\n");
            for(int i = 0; i < recipe.ingredients.size(); i++){
                writer.append("$item=&&" + recipe.ingredients.get(i).name + "&&" + recipe.ingredients.get(i).imageId + "&&" + recipe.ingredients.get(i).time + "\n");
            }
            writer.flush();
            writer.close();
            if(recipeNumber == -1) {
                instance.files.add(new RecipeFileItem(file, recipe));
            }else{
                // The replaced index comes from CurrentInfo, not from recipeNumber. recipeNumber
                // only chooses between append and replace.
                instance.files.set(CurrentInfo.instance.getRecipeNumber(), new RecipeFileItem(file, recipe));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "ERROR SAVING FILE!", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public boolean doesFileExistAlready(String recipeName){
        // The name is used exactly as given, with no ".recipe" added, so callers must pass the
        // full file name.
        File file = new File(pathRecipe.getPath() + "/" + recipeName);
        return file.exists();
    }

    public void deleteRecipe(int recipeNumber){
        // The result of the file delete is only logged. The list entry is removed either way,
        // which shifts later entries down one index.
        boolean result = files.get(recipeNumber).file.delete();
        files.remove(recipeNumber);
        System.out.println("**** File removed successfully: " + result);
    }

    public boolean isLoaded(){
        return isLoaded;
    }
}
