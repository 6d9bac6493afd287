package org.obsavia.stupidsimplehomebrewtimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.obsavia.stupidsimplehomebrewtimer.tools.CurrentInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does, from the launcher's start: FileMan and CurrentInfo live for the
 * whole process, so each test starts them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void newProcess() {
        FileMan.instance.isLoaded = false;
        CurrentInfo.instance.setRecipeNumber(-1);
        CurrentInfo.instance.setIsPaused(false);
        CurrentInfo.instance.setTimeBeforeAlert(0);
        CurrentInfo.instance.setChangeColorListRed(null);
        CurrentInfo.instance.setChangeColorListGreen(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> startMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return main;
    }

    /** Taps a main screen button that opens the editor, and starts the editor from its intent. */
    static ActivityController<RecipeEditorActivity> openEditor(ActivityController<MainActivity> main, int buttonId) {
        main.get().findViewById(buttonId).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<RecipeEditorActivity> editor = Robolectric.buildActivity(RecipeEditorActivity.class, intent).setup();
        idle();
        return editor;
    }

    /** Taps an editor button that closes it (save, cancel), and brings the main screen back. */
    static void closeEditor(ActivityController<RecipeEditorActivity> editor, int buttonId, ActivityController<MainActivity> main) {
        editor.get().findViewById(buttonId).performClick();
        idle();
        backToMain(editor, main);
    }

    /** The editor has finished: it goes away and the main screen comes back to the front. */
    static void backToMain(ActivityController<RecipeEditorActivity> editor, ActivityController<MainActivity> main) {
        editor.pause().stop().destroy();
        main.restart().resume();
        idle();
    }

    /** Fills in an ingredient dialog and taps its save button. */
    static void fillIngredient(AlertDialog dialog, String name, String minutes) {
        ((EditText) dialog.findViewById(R.id.editTextIngredientName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextIngredientTime)).setText(minutes);
        dialog.findViewById(R.id.imageButtonIngredientSave).performClick();
        idle();
    }

    static void addIngredient(ActivityController<RecipeEditorActivity> editor, String name, String minutes) {
        editor.get().findViewById(R.id.buttonEditorAddIngredient).performClick();
        idle();
        fillIngredient(ShadowAlertDialog.getLatestAlertDialog(), name, minutes);
    }

    /** Creates a recipe through the add button and the editor, "name:minutes" each. */
    static void createRecipe(ActivityController<MainActivity> main, String title, String... ingredients) {
        ActivityController<RecipeEditorActivity> editor = openEditor(main, R.id.imageButtonAddRecipe);
        ((EditText) editor.get().findViewById(R.id.EditTextEditorTitle)).setText(title);
        for (String ingredient : ingredients) {
            addIngredient(editor, ingredient.split(":")[0], ingredient.split(":")[1]);
        }
        closeEditor(editor, R.id.buttonEditorSave, main);
    }

    /** Lays the list out and returns its rows as "name time". */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTextRecyclerRow)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.textViewTimeRecyclerRow)).getText());
        }
        return rows;
    }

    /** What the main screen's timer shows. */
    static String timerText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textViewTimer)).getText().toString();
    }

    /** The drawable resource that an image view was given. */
    static int resourceOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static File recipesDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "recipes");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
