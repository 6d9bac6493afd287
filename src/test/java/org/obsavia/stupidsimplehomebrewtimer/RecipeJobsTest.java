package org.obsavia.stupidsimplehomebrewtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class RecipeJobsTest extends AppTestBase {

    @Test
    public void createSavesRecipeLongestFirstAndSelectsIt() throws Exception {
        ActivityController<MainActivity> main = startMain();
        ActivityController<RecipeEditorActivity> editor = openEditor(main, R.id.imageButtonAddRecipe);
        ((EditText) editor.get().findViewById(R.id.EditTextEditorTitle)).setText("Pale Ale");
        addIngredient(editor, "Cascade", "15");
        addIngredient(editor, "Magnum", "60");
        addIngredient(editor, "Citra", "5");
        closeEditor(editor, R.id.buttonEditorSave, main);

        assertEquals("$name=Pale Ale\n"
                + "$item=&&Magnum&&" + R.drawable.hop_100x100 + "&&60\n"
                + "$item=&&Cascade&&" + R.drawable.hop_100x100 + "&&15\n"
                + "$item=&&Citra&&" + R.drawable.hop_100x100 + "&&5\n",
                read(new java.io.File(recipesDir(), "Pale Ale.recipe")));
        Spinner spinner = main.get().findViewById(R.id.spinnerRecipes);
        assertEquals("Pale Ale", spinner.getSelectedItem());
        assertEquals("60:00", ((TextView) main.get().findViewById(R.id.textViewTimer)).getText().toString());
        assertEquals(Arrays.asList("Magnum 60:00", "Cascade 15:00", "Citra 5:00"), rows(main.get().recyclerView));
        assertEquals("Pale Ale", main.get().getSupportActionBar().getTitle());
    }
}
