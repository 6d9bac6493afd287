/*
 * Drives recipe creation, editing, icon picking, deletion and loading through the main screen and
 * the editor, as a user would, and checks both the screens and the .recipe files in the recipes
 * folder. Each saved file holds a $name line followed by one $item line per ingredient, built here
 * by item. Most tests build recipes through the editor; the loading test writes files directly
 * before the main screen starts, so their order and extra lines are read as found.
 */
package org.obsavia.stupidsimplehomebrewtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

public class RecipeJobsTest extends AppTestBase {

    /**
     * One ingredient line as the app stores it: name, drawable resource id and minutes joined by
     * &&, so item("Magnum", hop, 60) gives $item=&&Magnum&&, the hop id, &&60 and a newline.
     */
    static String item(String name, int image, int time) {
        return "$item=&&" + name + "&&" + image + "&&" + time + "\n";
    }

    @Test
    public void createChecksFieldsSavesLongestFirstAndSelectsIt() throws Exception {
        ActivityController<MainActivity> main = startMain();
        ActivityController<RecipeEditorActivity> editor = openEditor(main, R.id.imageButtonAddRecipe);
        // Saving with no title must only warn; the editor must stay open.
        editor.get().findViewById(R.id.buttonEditorSave).performClick();
        assertEquals("Fill in RECIPE NAME to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.get().isFinishing());

        addIngredient(editor, "Cascade", "15");
        addIngredient(editor, "Magnum", "60");
        // An empty time is refused: the toast appears and the dialog stays open, so the same
        // dialog is filled in again below.
        addIngredient(editor, "Citra", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fill in NAME and TIME to continue", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        fillIngredient(dialog, "Citra", "5");
        assertFalse(dialog.isShowing());
        ((EditText) editor.get().findViewById(R.id.EditTextEditorTitle)).setText("Pale Ale");
        closeEditor(editor, R.id.buttonEditorSave, main);

        int hop = R.drawable.hop_100x100;
        // Ingredients entered at 15, 60 and 5 minutes are written longest first, 60, 15, 5, in a
        // file named after the title.
        assertEquals("$name=Pale Ale\n" + item("Magnum", hop, 60) + item("Cascade", hop, 15) + item("Citra", hop, 5),
                read(new File(recipesDir(), "Pale Ale.recipe")));
        assertEquals("Pale Ale", ((Spinner) main.get().findViewById(R.id.spinnerRecipes)).getSelectedItem());
        assertEquals("Pale Ale", main.get().getSupportActionBar().getTitle());
        // The timer starts at the longest addition, 60 minutes, and the list shows the same
        // longest-first order.
        assertEquals("60:00", timerText(main.get()));
        assertEquals(Arrays.asList("Magnum 60:00", "Cascade 15:00", "Citra 5:00"), rows(main.get().recyclerView));
        assertTrue(main.get().findViewById(R.id.imageButtonStartPause).isEnabled());
        // The first analytics log line must come from a button press.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("Button_pressed"));

        editor = openEditor(main, R.id.imageButtonAddRecipe);
        ((EditText) editor.get().findViewById(R.id.EditTextEditorTitle)).setText("Stout");
        addIngredient(editor, "Magnum", "60");
        // Cancel must write nothing: only Pale Ale's file stays and the spinner still lists one
        // recipe.
        closeEditor(editor, R.id.buttonEditorCancel, main);
        assertEquals(1, recipesDir().list().length);
        assertEquals(1, ((Spinner) main.get().findViewById(R.id.spinnerRecipes)).getCount());
    }

    @Test
    public void pickedIconShowsAndIsSaved() throws Exception {
        ActivityController<MainActivity> main = startMain();
        ActivityController<RecipeEditorActivity> editor = openEditor(main, R.id.imageButtonAddRecipe);
        ((EditText) editor.get().findViewById(R.id.EditTextEditorTitle)).setText("Wit");
        editor.get().findViewById(R.id.buttonEditorAddIngredient).performClick();
        AlertDialog ingredient = ShadowAlertDialog.getLatestAlertDialog();
        ImageView icon = ingredient.findViewById(R.id.imageViewIngredientIcon);
        // A new ingredient starts with the hop icon.
        assertEquals(R.drawable.hop_100x100, resourceOf(icon));

        icon.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose An Icon:", shadowOf(chooser).getTitle().toString());
        // Every one of the chooser's twelve icons must have an image.
        int[] icons = {R.id.imageViewHop, R.id.imageViewGrain, R.id.imageViewHoney, R.id.imageViewLactose,
                R.id.imageViewSpices, R.id.imageViewCitrus, R.id.imageViewBottleBrown, R.id.imageViewBottleOrange,
                R.id.imageViewBottleRed, R.id.imageViewBottleYellow, R.id.imageViewBottleWhite, R.id.imageViewFlameOut};
        for (int id : icons) {
            assertNotNull(((ImageView) chooser.findViewById(id)).getDrawable());
        }
        // Picking an icon closes the chooser and shows that icon in the still-open ingredient
        // dialog.
        chooser.findViewById(R.id.imageViewCitrus).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(R.drawable.citrus_100x100, resourceOf(icon));
        fillIngredient(ingredient, "Orange peel", "5");
        closeEditor(editor, R.id.buttonEditorSave, main);

        assertEquals("$name=Wit\n" + item("Orange peel", R.drawable.citrus_100x100, 5), read(new File(recipesDir(), "Wit.recipe")));
        // The saved resource id is also what the main list's row draws.
        assertEquals(R.drawable.citrus_100x100, resourceOf((ImageView) main.get().recyclerView.getChildAt(0).findViewById(R.id.imageViewRecyclerRow)));
    }

    @Test
    public void editChangesRenamesRetimesReiconsAndDeletesIngredients() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // With no recipe saved, edit still opens the editor, but it passes no fileNumber extra.
        main.get().findViewById(R.id.imageButtonEditRecipe).performClick();
        Intent withoutRecipes = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RecipeEditorActivity.class.getName(), withoutRecipes.getComponent().getClassName());
        assertFalse(withoutRecipes.hasExtra("fileNumber"));

        createRecipe(main, "IPA", "Cascade:15", "Magnum:60", "Citra:5");
        ActivityController<RecipeEditorActivity> editor = openEditor(main, R.id.imageButtonEditRecipe);
        assertEquals("IPA", ((EditText) editor.get().findViewById(R.id.EditTextEditorTitle)).getText().toString());
        assertTrue(editor.get().findViewById(R.id.buttonEditorDeleteFile).isEnabled());
        // The editor shows the rows in saved order, longest first, so row 1 is Cascade.
        assertEquals(Arrays.asList("Magnum 60:00", "Cascade 15:00", "Citra 5:00"), rows(editor.get().recyclerView));

        editor.get().recyclerView.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Edit Ingredient", shadowOf(dialog).getTitle().toString());
        assertEquals("Cascade", ((EditText) dialog.findViewById(R.id.editTextIngredientName)).getText().toString());
        assertEquals("15", ((EditText) dialog.findViewById(R.id.editTextIngredientTime)).getText().toString());
        // An empty name is refused just as an empty time is, and the dialog stays open for the
        // next fill.
        fillIngredient(dialog, "", "20");
        assertEquals("Fill in NAME and TIME to continue", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.imageViewIngredientIcon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageViewBottleRed).performClick();
        fillIngredient(dialog, "Centennial", "3");
        assertFalse(dialog.isShowing());
        // Centennial at 3 minutes moves to the end: the list stays longest first after an edit.
        assertEquals(Arrays.asList("Magnum 60:00", "Citra 5:00", "Centennial 3:00"), rows(editor.get().recyclerView));

        // Row 1 is now Citra, which the delete button in its dialog removes.
        editor.get().recyclerView.getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButtonIngredientDelete).performClick();
        closeEditor(editor, R.id.buttonEditorSave, main);

        // Saving keeps one file under the unchanged title, with the red bottle icon stored for
        // Centennial.
        assertEquals(1, recipesDir().list().length);
        assertEquals("$name=IPA\n" + item("Magnum", R.drawable.hop_100x100, 60) + item("Centennial", R.drawable.bottlered_100x100, 3),
                read(new File(recipesDir(), "IPA.recipe")));
        assertEquals(Arrays.asList("Magnum 60:00", "Centennial 3:00"), rows(main.get().recyclerView));
    }

    @Test
    public void deleteRemovesFileAndShowsFirstRecipeThenEmptyState() {
        ActivityController<MainActivity> main = startMain();
        // Bock, created last, is the selected recipe, so deleteSelected removes it first.
        createRecipe(main, "Amber", "Magnum:45");
        createRecipe(main, "Bock", "Magnum:90");

        deleteSelected(main);
        assertFalse(new File(recipesDir(), "Bock.recipe").exists());
        Spinner spinner = main.get().findViewById(R.id.spinnerRecipes);
        assertEquals(1, spinner.getCount());
        assertEquals("Amber", spinner.getSelectedItem());
        // After a delete, the first remaining recipe is selected and the timer shows its 45
        // minutes.
        assertEquals("45:00", timerText(main.get()));

        deleteSelected(main);
        assertEquals(0, recipesDir().list().length);
        // Deleting the last recipe brings back the placeholder, a zero timer and the welcome text.
        assertEquals("No recipes yet", spinner.getItemAtPosition(0));
        assertEquals("00:00", timerText(main.get()));
        assertEquals(android.view.View.VISIBLE, main.get().findViewById(R.id.textViewNoRecipeInstructions).getVisibility());
    }

    private static void deleteSelected(ActivityController<MainActivity> main) {
        // Deletes whichever recipe the main screen has selected: opens it in the editor, confirms
        // the Really Delete? dialog and expects the editor to be finishing before the main screen
        // comes back.
        ActivityController<RecipeEditorActivity> editor = openEditor(main, R.id.imageButtonEditRecipe);
        editor.get().findViewById(R.id.buttonEditorDeleteFile).performClick();
        AlertDialog really = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really Delete?", shadowOf(really).getTitle().toString());
        really.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.get().isFinishing());
        backToMain(editor, main);
    }

    @Test
    public void savedRecipesLoadAndLastSelectedComesBack() throws Exception {
        // Files are written before the main screen starts, so it loads them as found on disk.
        recipesDir().mkdirs();
        // Amber carries an extra $boilTime line, and it must still load.
        write("Amber.recipe", "$name=Amber\n$boilTime=60\n" + item("Magnum", R.drawable.hop_100x100, 60) + item("Honey", R.drawable.honey_100x100, 10));
        write("Dubbel.recipe", "$name=Dubbel\n" + item("Saaz", R.drawable.hop_100x100, 20) + item("Candi", R.drawable.bottlebrown_100x100, 75)
                + item("Spice", R.drawable.spices_100x100, 5) + item("Styrian", R.drawable.hop_100x100, 75));
        // This name does not end in .recipe, and the test expects it to be left out, so the
        // spinner counts two.
        write("notes.txt", "$name=Not a recipe\n");
        ActivityController<MainActivity> main = startMain();

        Spinner spinner = main.get().findViewById(R.id.spinnerRecipes);
        assertEquals(2, spinner.getCount());
        // The test does not rely on the order in which the files are listed, so Dubbel's position
        // is looked up.
        int dubbel = spinner.getItemAtPosition(0).equals("Dubbel") ? 0 : 1;
        spinner.setSelection(dubbel);
        idle();
        assertEquals("75:00", timerText(main.get()));
        // Loaded rows keep the file's order rather than longest first, and both 75-minute rows
        // stay.
        assertEquals(Arrays.asList("Saaz 20:00", "Candi 75:00", "Spice 5:00", "Styrian 75:00"), rows(main.get().recyclerView));
        assertEquals(R.drawable.spices_100x100, resourceOf((ImageView) main.get().recyclerView.getChildAt(2).findViewById(R.id.imageViewRecyclerRow)));
        ProgressBar bar = main.get().progressBarTop;
        // The bar spans the longest addition in seconds, 75 × 60 = 4500. The secondary mark sits
        // at the next drop after the start, Saaz at 20 minutes left: (75 − 20) × 60 = 3300.
        assertEquals(75 * 60, bar.getMax());
        assertEquals((75 - 20) * 60, bar.getSecondaryProgress());

        main.pause().stop().destroy();
        // Destroying the screen and resetting the shared state stands in for a new process, and
        // the Dubbel selection must still come back.
        newProcess();
        main = startMain();
        assertEquals("Dubbel", ((Spinner) main.get().findViewById(R.id.spinnerRecipes)).getSelectedItem());
        assertEquals("75:00", timerText(main.get()));
    }

    /**
     * Writes a file into the recipes folder, replacing any file of that name.
     */
    private static void write(String name, String text) throws Exception {
        try (FileWriter writer = new FileWriter(new File(recipesDir(), name))) {
            writer.write(text);
        }
    }
}
