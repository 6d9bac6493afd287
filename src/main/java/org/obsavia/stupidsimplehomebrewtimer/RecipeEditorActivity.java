/*
 * Lets the user build a new brewing recipe or edit an existing one: a title plus a list of
 * ingredients, each holding a name, an icon drawable id and an integer time, shown in a
 * RecyclerView. If the launching intent carries "fileNumber" and FileMan's file list is not empty,
 * that index picks the recipe whose title and ingredients are copied in; otherwise recipeNumber
 * stays -1 and saving creates a new recipe. The add-ingredient dialog and its icon chooser share
 * the chosen icon through the newImageRes field, and adding an ingredient appends to the shared
 * list, sorts it and tells the adapter. Save and delete go through FileMan, point CurrentInfo at
 * the relevant recipe index, then finish the activity. User actions are reported to Firebase
 * Analytics through firebaseEvent.
 */
package org.obsavia.stupidsimplehomebrewtimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.obsavia.stupidsimplehomebrewtimer.tools.CurrentInfo;
import org.obsavia.stupidsimplehomebrewtimer.tools.NumberComparator;
import org.obsavia.stupidsimplehomebrewtimer.tools.Recipe;
import org.obsavia.stupidsimplehomebrewtimer.tools.RecipeFileItem;
import org.obsavia.stupidsimplehomebrewtimer.tools.RecipeItem;

/**
 * Single screen whose state lives in fields so the many anonymous listeners built in onCreate can
 * read and replace it after onCreate returns.
 */
public class RecipeEditorActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * Created at the end of onCreate; the click listeners that use it can only fire later, so it
     * is set by then.
     */
    RecyclerAdapter recyclerAdapter;

    /**
     * Working copy of the ingredients being edited. The same list instance is handed to the
     * adapter and later wrapped in the saved Recipe, so every change to it must be followed by
     * notifyDataSetChanged for the list on screen to match.
     */
    List<RecipeItem> ingredients;
    Context thisActivityContext;
    /**
     * -1 means a new recipe is being created; any other value is an index into
     * FileMan.instance.files, used by both save and delete.
     */
    int recipeNumber = -1;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Drawable id for the ingredient currently being added: reset when the add dialog opens,
     * overwritten by any icon chosen in the chooser, and read when the ingredient is saved.
     */
    int newImageRes;

    Button buttonSave;
    Button buttonAddIngredient;
    Button buttonDeleteFile;
    Button buttonCancel;
    EditText editTextTitle;
    /**
     * Dialogs are kept in fields so their own inner listeners can dismiss them; each is rebuilt
     * every time it is opened.
     */
    Dialog dialogAddIngredient;
    Dialog dialogImageChooser;
    Dialog dialogAskToDelete;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_editor);

        final Intent intent = getIntent();

        // instantiate firebase analytics.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        thisActivityContext = this;

        ingredients = new ArrayList<>();

/**********************************************************************************************/
//                                  INIT BUTTONS (order tabbed wise)
/**********************************************************************************************/
        editTextTitle = findViewById(R.id.EditTextEditorTitle);
        // Plain text with the keyboard capitalising the first letter of each sentence.
        editTextTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editTextTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning true for Done marks the action as handled, so TextView skips its own
                // default handling of it; any other action returns false and keeps the default
                // behaviour.
                return (actionId == EditorInfo.IME_ACTION_DONE);
            }
        });

        buttonAddIngredient = findViewById(R.id.buttonEditorAddIngredient);
        // All four bottom buttons get the same flat grey tint.
        buttonAddIngredient.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        buttonAddIngredient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ImageView imageViewIngredientIcon;
                final EditText editTextName;
                final EditText editTextTime;
                final ImageButton imageButtonIngredientSave;
                final ImageButton imageButtonIngredientCancel;
                ImageButton imageButtonIngredientDelete;

                // Reset on every open so an ingredient saved without visiting the chooser gets the
                // hop icon rather than the icon picked for the previous ingredient.
                newImageRes = R.drawable.hop_100x100;


                dialogAddIngredient = new Dialog(thisActivityContext);

                // Inflated fresh on each click, so the name and time fields always start empty.
                View inflatedView = LayoutInflater.from(v.getContext()).inflate(R.layout.edit_ingredient_dialog, null);

                editTextName = inflatedView.findViewById(R.id.editTextIngredientName);
                editTextTime = inflatedView.findViewById(R.id.editTextIngredientTime);

                //TODO: change this to title case so fist letters are capitalized
                editTextName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                // force the name cursor to appear
                editTextName.requestFocus();


                // Done in the name field moves focus to the time field instead of closing the
                // keyboard.
                editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if(actionId == EditorInfo.IME_ACTION_DONE) {

                            editTextTime.requestFocus();

                            return true;
                        }

                        return false;

                    }
                });

                // Done in the time field, the last input, closes the soft keyboard through
                // hideKeyboard.
                editTextTime.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if(actionId == EditorInfo.IME_ACTION_DONE) {

                            // hide keyboard when done pushed
                            hideKeyboard();

                            return true;
                        }

                        return false;

                    }
                });

                imageViewIngredientIcon = inflatedView.findViewById(R.id.imageViewIngredientIcon);
                // Tapping the icon preview opens a chooser; every option below follows the same
                // steps: store the drawable in newImageRes, show it in the preview, dismiss the
                // chooser and log which icon was picked.
                imageViewIngredientIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View imageChooserView = LayoutInflater.from(v.getContext()).inflate(R.layout.image_chooser, null);

                        imageChooserView.findViewById(R.id.imageViewHop).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** HOP");
                                newImageRes = R.drawable.hop_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.hop_100x100);
                                // dialogImageChooser is assigned just before the chooser is shown,
                                // so it is already set by the time any option can be clicked.
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "HOP image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewGrain).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** GRAIN");
                                newImageRes = R.drawable.grain_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.grain_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "GRAIN image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewHoney).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** HONEY");
                                newImageRes = R.drawable.honey_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.honey_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "HONEY image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewLactose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** LACTOSE");
                                newImageRes = R.drawable.lactose_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.lactose_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "LACTOSE image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewSpices).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** SPICES");
                                newImageRes = R.drawable.spices_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.spices_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "SPICES image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewCitrus).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** CITRUS");
                                newImageRes = R.drawable.citrus_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.citrus_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "CITRUS image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewBottleBrown).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** BOTTLE BROWN");
                                newImageRes = R.drawable.bottlebrown_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.bottlebrown_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "BROWN BOTTLE image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewBottleOrange).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** BOTTLE ORANGE");
                                newImageRes = R.drawable.bottleorange_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.bottleorange_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "ORANGE BOTTLE image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewBottleRed).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** BOTTLE RED");
                                newImageRes = R.drawable.bottlered_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.bottlered_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "RED BOTTLE image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewBottleYellow).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** BOTTLE YELLOW");
                                newImageRes = R.drawable.bottleyellow_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.bottleyellow_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "YELLOW BOTTLE image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewBottleWhite).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** BOTTLE WHITE");
                                // The white bottle option uses the plain bottle_100x100 drawable.
                                newImageRes = R.drawable.bottle_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.bottle_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "WHITE BOTTLE image selected");
                            }
                        });
                        imageChooserView.findViewById(R.id.imageViewFlameOut).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("**************** FLAME OUT");
                                newImageRes = R.drawable.flameout_100x100;
                                imageViewIngredientIcon.setImageResource(R.drawable.flameout_100x100);
                                dialogImageChooser.dismiss();

                                firebaseEvent("RecipeEditor", "FLAME OUT image selected");
                            }
                        });

                        //TODO: add more icons to choose from

                        AlertDialog.Builder imageChooserBuilder = new AlertDialog.Builder(v.getContext());

                        // Cancelable, so back or an outside tap closes the chooser and leaves
                        // newImageRes and the preview unchanged.
                        imageChooserBuilder.setTitle("Choose An Icon:")
                                .setCancelable(true)
                                .setView(imageChooserView);

                        dialogImageChooser = imageChooserBuilder.create();
                        dialogImageChooser.show();
                    }
                });

                // The dialog layout carries a delete button that has no use while adding, so it is
                // hidden here, and also disabled when an existing recipe is being edited.
                imageButtonIngredientDelete = inflatedView.findViewById(R.id.imageButtonIngredientDelete);
                imageButtonIngredientDelete.setVisibility(View.INVISIBLE);
                if (intent.hasExtra("fileNumber") && !FileMan.instance.files.isEmpty()) {
                    imageButtonIngredientDelete.setEnabled(false);
                }


                imageButtonIngredientSave = inflatedView.findViewById(R.id.imageButtonIngredientSave);
                imageButtonIngredientSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only emptiness is checked; the time text goes straight to
                        // Integer.parseInt, which throws NumberFormatException for text that is
                        // not a whole number in int range, e.g. "90" gives 90 but "1.5" throws.
                        if(!editTextName.getText().toString().equals("") && !editTextTime.getText().toString().equals("")) {
                            ingredients.add(new RecipeItem("" + editTextName.getText().toString(), newImageRes, Integer.parseInt(editTextTime.getText().toString())));
                            // The list is sorted in place right after the append, and the adapter
                            // is notified afterwards so it redraws in the sorted order.
                            sortList();
                            recyclerAdapter.notifyDataSetChanged();
                            dialogAddIngredient.dismiss();
                            // force the recycle view cursor to appear
                            recyclerView.requestFocus();

                            firebaseEvent("RecipeEditor", "Ingredient Added");
                        }

                        else
                            Toast.makeText(v.getContext(), "Fill in NAME and TIME to continue", Toast.LENGTH_LONG).show();
                    }
                });

                imageButtonIngredientCancel = inflatedView.findViewById(R.id.imageButtonIngredientCancel);
                imageButtonIngredientCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling adds nothing; any name, time or icon entered is dropped with
                        // the dialog's view.
                        dialogAddIngredient.dismiss();

                        // force the recycle view cursor to appear
                        recyclerView.requestFocus();

                    }
                });

                // No dialog buttons are set; the ImageButtons inside the inflated layout handle
                // save and cancel themselves.
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivityContext);
                builder.setTitle("Add Ingredient")
                        .setView(inflatedView);
                dialogAddIngredient = builder.create();
                dialogAddIngredient.show();
            }
        });

        buttonDeleteFile = findViewById(R.id.buttonEditorDeleteFile);
        buttonDeleteFile.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        buttonDeleteFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deleting only makes sense for a stored recipe; the button is also disabled in
                // onCreate when recipeNumber stays -1.
                if (recipeNumber != -1) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivityContext);

                    builder.setTitle("Really Delete?")
                            .setMessage("Are you sure you want to delete this recipe?" + "\n\n" + FileMan.instance.files.get(recipeNumber).recipe.name)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the delete the selected recipe index is reset to 0, so
                                    // CurrentInfo does not keep an index that could now be out of
                                    // range, e.g. deleting index 2 out of 3 recipes leaves only
                                    // indexes 0 and 1.
                                    FileMan.instance.deleteRecipe(recipeNumber);
                                    CurrentInfo.instance.setRecipeNumber(0);
                                    // dialogAskToDelete is assigned before the dialog is shown, so
                                    // it is set when either button is pressed.
                                    dialogAskToDelete.dismiss();
                                    finish();

                                    firebaseEvent("RecipeEditor", "Recipe Deleted");
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogAskToDelete.dismiss();
                                }
                            });

                    dialogAskToDelete = builder.create();
                    dialogAskToDelete.show();
                }
            }
        });

        buttonCancel = findViewById(R.id.buttonEditorCancel);
        buttonCancel.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written on cancel; edits only touched the working ingredients list
                // and the title field.
                finish();
            }
        });

        buttonSave = findViewById(R.id.buttonEditorSave);
        buttonSave.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recipe title is required; an empty ingredient list is allowed and saved as is.
                if(!editTextTitle.getText().toString().equals("")) {

                    // if newly created file
                    if(recipeNumber == -1) {

                        // New recipe: FileMan receives only the Recipe and decides where it is
                        // stored.
                        boolean saveSucceeded = FileMan.instance.saveRecipe(thisActivityContext, new Recipe(editTextTitle.getText().toString(), ingredients));

                        System.out.println("*** SAVED NEW FILE: " + saveSucceeded);
                        // Even when the save fails, the code still moves the selection and
                        // finishes. The index is read after saveRecipe returns, so if the recipe
                        // was added at the end of files (e.g. 3 entries grow to 4), size() - 1 = 3
                        // selects it.
                        if(!saveSucceeded) {
                            Toast.makeText(thisActivityContext, "ERROR saving file! Recipe NOT saved!", Toast.LENGTH_LONG).show();
                            firebaseEvent("ERROR_NO_BUENO", "file not saved");
                        }

                        // make sure we switch the main screen to the latest recipe added
                        CurrentInfo.instance.setRecipeNumber(FileMan.instance.files.size() - 1);
                        finish();

                    }

                    // existing file being edited
                    else {
                        System.out.println("******************* Recipe Num: " + recipeNumber);
                        // Existing recipe: the stored entry's file is reused with a fresh Recipe
                        // built from the current title and ingredients, and the index tells
                        // FileMan which entry to replace.
                        boolean saveSucceeded = FileMan.instance.saveRecipe(thisActivityContext, new RecipeFileItem(FileMan.instance.files.get(recipeNumber).file, new Recipe(editTextTitle.getText().toString(), ingredients)), recipeNumber);

                        System.out.println("*** SAVED FILE: " + saveSucceeded);
                        if(!saveSucceeded) {
                            Toast.makeText(thisActivityContext, "ERROR saving file! Recipe NOT saved!", Toast.LENGTH_LONG).show();
                            firebaseEvent("ERROR_NO_BUENO", "file not saved");
                        }
                        // make sure we switch the main screen to the recipe just edited
                        CurrentInfo.instance.setRecipeNumber(recipeNumber);
                        // The main screen is pointed at the edited recipe before this activity
                        // closes, whether or not the save succeeded.
                        finish();
                    }
                }

                else
                    Toast.makeText(v.getContext(), "Fill in RECIPE NAME to continue", Toast.LENGTH_LONG).show();

            }
        });

/**********************************************************************************************/
//                          Check for incoming recipe number from intent
/**********************************************************************************************/
        if(intent.hasExtra("fileNumber") && !FileMan.instance.files.isEmpty()) {
            // The default 0 is never used because hasExtra was checked first; the value is not
            // range-checked, so files.get throws IndexOutOfBoundsException if it exceeds the list.
            recipeNumber = intent.getIntExtra("fileNumber", 0);
            System.out.println("** RECIPENUMBER: " + recipeNumber);
            editTextTitle.setText(FileMan.instance.files.get(recipeNumber).recipe.name);

            // copy that recipes ingredients to edit screen
            for(int i = 0; i < FileMan.instance.files.get(recipeNumber).recipe.ingredients.size(); i++) {
                 // Each stored ingredient is copied into a new RecipeItem, so edits here work on
                 // separate objects and the stored recipe only changes when Save is pressed.
                 ingredients.add(new RecipeItem(FileMan.instance.files.get(recipeNumber).recipe.ingredients.get(i).name , FileMan.instance.files.get(recipeNumber).recipe.ingredients.get(i).imageId, FileMan.instance.files.get(recipeNumber).recipe.ingredients.get(i).time));
            }
        }

        else {
            // New recipe: there is nothing on file to delete, and recipeNumber stays -1.
            buttonDeleteFile.setEnabled(false);
        }

/**********************************************************************************************/
//                                            INIT RECYCLE VIEW
/**********************************************************************************************/
        recyclerView = findViewById(R.id.recyclerViewEditor);
        // Vertical list of the working ingredients.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is given the ingredients list itself, so later appends and sorts show up
        // after notifyDataSetChanged.
        recyclerAdapter = new RecyclerAdapter(ingredients , true);
        recyclerView.setAdapter(recyclerAdapter);
    }

    public void sortList() {
        // Sorts the shared list in place using NumberComparator; callers must notify the adapter
        // afterwards.
        Collections.sort(ingredients, new NumberComparator());
    }

    @Override
    protected void onResume() {
        // recyclerView was set in onCreate, which always runs before the first onResume.
        super.onResume();

        // force the recycle view cursor to appear
        recyclerView.requestFocus();
    }

    private void firebaseEvent(String eventName, String whatHappened) {
        // replace spaces with underscores in event name and parameter
        eventName = eventName.replace(" ", "_");
        whatHappened = whatHappened.replace(" ", "_");

        Bundle bundle = new Bundle();
        // The detail text is sent under the single parameter key "content".
        bundle.putString("content", whatHappened);

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public void hideKeyboard() {
        // hide keyboard from device

        InputMethodManager systemKeyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A view created this way is not attached to any window, so its window token is null.
            view = new View(this);
        }

        // Flags 0 means no extra conditions are placed on hiding the keyboard.
        systemKeyboardManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
