/*
 * Main screen of a homebrew boil timer. It picks a recipe from FileMan, starts, pauses and stops
 * the TimerTime service, and shows a countdown, a two-part progress bar and the list of ingredient
 * additions. Shared state lives in the static CurrentInfo and FileMan singletons. load copies the
 * chosen recipe's ingredients into CurrentInfo.items, and while a timer runs a background thread
 * posts processDataFromTimer to the UI thread once a second to redraw from CurrentInfo.
 * refreshScreen runs on each resume: it rebuilds the recipe spinner, sizes the layout for
 * orientation and height, restores settings from SharedPreferences and restarts polling if the
 * service already runs.
 */
package org.obsavia.stupidsimplehomebrewtimer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.obsavia.stupidsimplehomebrewtimer.tools.CurrentInfo;
import org.obsavia.stupidsimplehomebrewtimer.tools.RecipeItem;
import org.obsavia.stupidsimplehomebrewtimer.tools.TimerTime;

public class MainActivity extends AppCompatActivity {

    ImageButton buttonStartPause, buttonStopTimer, buttonAddRecipe, buttonUpDown, buttonEditRecipe;
    public RecyclerView recyclerView;
    public Spinner spinnerRecipes, spinnerTimes;
     List<String> recipeList;
     ArrayAdapter<String> spinnerAdapterRecipes;
    RecyclerAdapter recyclerAdapter;
    public ProgressBar progressBarTop;
    /**
     * showOptions decides whether the options group is shown in portrait.
     * threadCheckDataLooperIsRunning is the loop condition of the polling thread. It is read on
     * that thread while the UI thread sets it, so clearing it ends polling within about one
     * second.
     */
    boolean showOptions = true, threadCheckDataLooperIsRunning = false;
    /**
     * Kept in a field so the No button's listener can dismiss the dialog that the Stop click
     * handler builds.
     */
    Dialog dialogStopTimer;
    ConstraintLayout constraintLayoutMain, constraintLayoutOptions;
    TextView textViewNoRecipeInstructions, textViewTimer;
    ScrollView scrollViewInstructions;
    Thread threadCheckDataLooper;
    Group groupOptions;
    BroadcastReceiver broadcastReceiver;
    /**
     * Anonymous listeners use this to pass the activity as a Context, because inside them this is
     * the listener.
     */
    MainActivity thisActivity;
    CheckBox checkBoxPlaySound, checkBoxVibrate;
    SharedPreferences sharedpreferences;
    /**
     * One editor is shared by all writes. A value put without a later commit stays staged until
     * the next commit on this editor, which savePrefs or any checkbox or spinner listener
     * performs.
     */
    SharedPreferences.Editor prefsEditor;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Firebase Analytics stuff
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Setup pointer
        thisActivity = this;

        //Setup Broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("getting_data");
        registerReceiver(broadcastReceiver, intentFilter);

        //Preferences
        sharedpreferences = getSharedPreferences("org.obsavia.stupidsimplehomebrewtimer-PREFS", Context.MODE_PRIVATE);
        prefsEditor = sharedpreferences.edit();

        //Connect up and init views
        constraintLayoutMain = findViewById(R.id.constraintLayout);
        constraintLayoutOptions = findViewById(R.id.constraintLayoutOptions);
        groupOptions = findViewById(R.id.groupOptions);
        textViewTimer = findViewById(R.id.textViewTimer);

        //Current info loader
        if (CurrentInfo.instance.isLoaded() == false) {
            CurrentInfo.instance.init();
        }

        //File load
        if (FileMan.instance.isLoaded() == false) {
            FileMan.instance.load(thisActivity);
        }

        //Create thread
        createThread();

        //Connect and setup spinner & array adapter for recipe list
        spinnerRecipes = findViewById(R.id.spinnerRecipes);
        recipeList = new ArrayList<>();
        spinnerRecipes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The guard keeps load from indexing an empty file list; with no recipes the
                // spinner holds only a placeholder entry.
                if (FileMan.instance.files.size() > 0) {
                    load(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Connect and setup spinner for notify times
        spinnerTimes = findViewById(R.id.spinnerTimes);
        List<String> spinnerTimesList = new ArrayList<>();
        spinnerTimesList.add("0 Seconds");
        spinnerTimesList.add("10 Seconds");
        spinnerTimesList.add("30 Seconds");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerTimesList);
        spinnerTimes.setAdapter(adapter);
        spinnerTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the spinner position to seconds: 0 gives 0, 1 gives 10 and 2 gives 30. The
                // position, not the seconds, is stored under timeToAlert and committed at once, so
                // refreshScreen can restore it with setSelection.
                int alertTime = 0;
                switch (i) {
                    case 0:
                        alertTime = 0;
                        break;
                    case 1:
                        alertTime = 10;
                        break;
                    case 2:
                        alertTime = 30;
                        break;
                }
                CurrentInfo.instance.setTimeBeforeAlert(alertTime);
                prefsEditor.putInt("timeToAlert", i).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Connect up recyclerView
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //Connect up up_down button with listener
        buttonUpDown = findViewById(R.id.imageButtonUpDown);
        buttonUpDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the panel and reapplies the constraints at once; the new state is
                // persisted by savePrefs.
                showOptions = !showOptions;
                hideShowOptions();
            }
        });

        //Connect up Start/Pause button and set listener
        buttonStartPause = findViewById(R.id.imageButtonStartPause);
        // Disabled until refreshScreen finds at least one recipe.
        buttonStartPause.setEnabled(false);
        buttonStartPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Button pressed!!!");
                // With no TimerTime service running, a press starts one for the selected recipe.
                // Otherwise it toggles pause by broadcasting action pause with pausedOrNot, and
                // mirrors the state in CurrentInfo so later calls to load show the right icon.
                if (isServiceRunning(thisActivity) == false) {
                    Intent timerService = new Intent(getBaseContext(), TimerTime.class);
                    // The recipe number passed to the service is the spinner position, which is
                    // also the index into FileMan.instance.files.
                    timerService.putExtra("recipeNumber", spinnerRecipes.getSelectedItemPosition());
                    startService(timerService);
                    // The flag must be true before start, because the loop tests it first and
                    // would otherwise exit at once. A fresh Thread is built because a Thread
                    // object cannot be started twice.
                    threadCheckDataLooperIsRunning = true;
                    createThread();
                    threadCheckDataLooper.start();
                    buttonStartPause.setImageResource(android.R.drawable.ic_media_pause);
                    firebaseEvent("StartTimer", "Timer started: " + FileMan.instance.files.get(spinnerRecipes.getSelectedItemPosition()).recipe.getTotalTime() + " min");
                    savePrefs();
                } else {
                    if (CurrentInfo.instance.isPaused()) {
                        Intent resumeIntent = new Intent("pause");
                        resumeIntent.putExtra("pausedOrNot", false);
                        sendBroadcast(resumeIntent);
                        CurrentInfo.instance.setIsPaused(false);
                        buttonStartPause.setImageResource(android.R.drawable.ic_media_pause);
                    } else {
                        Intent pauseIntent = new Intent("pause");
                        pauseIntent.putExtra("pausedOrNot", true);
                        sendBroadcast(pauseIntent);
                        CurrentInfo.instance.setIsPaused(true);
                        buttonStartPause.setImageResource(android.R.drawable.ic_media_play);
                    }
                }
                // Whichever branch ran, a timer now exists, so editing, adding and switching
                // recipe are locked and Stop is enabled.
                buttonEditRecipe.setEnabled(false);
                buttonAddRecipe.setEnabled(false);
                buttonStopTimer.setEnabled(true);
                spinnerRecipes.setEnabled(false);
            }
        });

        //Connect up Stop button and set listener
        buttonStopTimer = findViewById(R.id.imageButtonStop);
        buttonStopTimer.setEnabled(false);
        buttonStopTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder build = new AlertDialog.Builder(thisActivity);
                build.setTitle("Really?")
                        .setMessage("Do you really want to stop the timer?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Yes stops the service, lets the polling loop exit, restores the
                                // idle controls, clears the pause flag and then calls load to
                                // redraw the selected recipe.
                                stopService(new Intent(thisActivity, TimerTime.class));
                                threadCheckDataLooperIsRunning = false;
                                buttonEditRecipe.setEnabled(true);
                                buttonAddRecipe.setEnabled(true);
                                buttonStopTimer.setEnabled(false);
                                buttonStartPause.setImageResource(android.R.drawable.ic_media_play);
                                spinnerRecipes.setEnabled(true);
                                CurrentInfo.instance.setIsPaused(false);
                                load(spinnerRecipes.getSelectedItemPosition());
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogStopTimer.dismiss();
                            }
                        });
                dialogStopTimer = build.create();
                dialogStopTimer.show();
            }
        });

        //Connect up add recipe button and set listener
        buttonAddRecipe = findViewById(R.id.imageButtonAddRecipe);
        // Add opens the editor without a fileNumber extra.
        buttonAddRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Button pressed!!!");
                Intent intent = new Intent(getBaseContext(), RecipeEditorActivity.class);
                startActivity(intent);
                firebaseEvent("Button pressed", "Add Recipe");
            }
        });

        //Connect and set listener for edit recipe
        buttonEditRecipe = findViewById(R.id.imageButtonEditRecipe);
        buttonEditRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With recipes present the editor gets fileNumber, the selected index. With none
                // it opens empty, just as Add does.
                if (FileMan.instance.files.isEmpty() == false) {
                    Intent intent = new Intent(getBaseContext(), RecipeEditorActivity.class);
                    intent.putExtra("fileNumber", spinnerRecipes.getSelectedItemPosition());
                    startActivity(intent);
                    firebaseEvent("Button pressed", "Edit Recipe");
                } else {
                    Intent intent = new Intent(getBaseContext(), RecipeEditorActivity.class);
                    startActivity(intent);
                    firebaseEvent("Button pressed", "Add Recipe through Edit Recipe");
                }
            }
        });

        //Connect up topBar and set color
        progressBarTop = findViewById(R.id.progressBarTop);
        // Once load and processDataFromTimer take over, the blue primary progress is elapsed boil
        // time and the red secondary progress reaches to the next addition, both in seconds.
        progressBarTop.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
        progressBarTop.setSecondaryProgressTintList(ColorStateList.valueOf(Color.RED));
        progressBarTop.setProgress(20);
        progressBarTop.setSecondaryProgress(60);

        //Connect sound checkbox
        checkBoxPlaySound = findViewById(R.id.checkBoxPlaySound);
        checkBoxPlaySound.setChecked(sharedpreferences.getBoolean("checkBoxPlaySound", true));
        // The listener is attached after setChecked, so restoring the saved value neither writes
        // it back nor logs an event. CurrentInfo is therefore synced by hand below.
        checkBoxPlaySound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                CurrentInfo.instance.setSoundChecked(checkBoxPlaySound.isChecked());
                prefsEditor.putBoolean("checkBoxPlaySound", checkBoxPlaySound.isChecked()).commit();
                firebaseEvent("Sound Checked", "Sound is on: " + checkBoxPlaySound.isChecked());
            }
        });
        CurrentInfo.instance.setSoundChecked(checkBoxPlaySound.isChecked());

        //Connect vibrate checkbox
        checkBoxVibrate = findViewById(R.id.checkBoxVibrateOnAlert);
        checkBoxVibrate.setChecked(sharedpreferences.getBoolean("vibrateOnAlert", false));
        // Attached after setChecked for the same reason as the sound box; CurrentInfo is synced
        // after the listener is set.
        checkBoxVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                CurrentInfo.instance.setVibrateChecked(b);
                prefsEditor.putBoolean("vibrateOnAlert", b).commit();
                firebaseEvent("Vibrate Checked", "Vibrate is on: " + checkBoxVibrate.isChecked());
            }
        });
        CurrentInfo.instance.setVibrateChecked(checkBoxVibrate.isChecked());

        //Connect instructions
        scrollViewInstructions = findViewById(R.id.scrollViewInstructions);
        textViewNoRecipeInstructions = findViewById(R.id.textViewNoRecipeInstructions);
        // Html.fromHtml with a flags argument exists only from API 24, so older devices use the
        // overload without flags. Both resolve each img tag through ImageGrabber.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewNoRecipeInstructions.setText(Html.fromHtml("<html><h1>Welcome!</h1><br><h3>&nbsp &nbsp &nbsp Tap the <img src='ic_menu_add' /> button above to open the recipe editor to get started making your first recipe. Just enter a recipe name and ingredients with boil time into the editor and save.</h3><br><br><h3>&nbsp &nbsp &nbsp When ready, press the play button <img src='ic_media_play' /> to start timer. You will be alerted when its time to add an ingredient.</h3><br><br><h3>&nbsp &nbsp &nbsp Press <img src='ic_menu_close_clear_cancel' /> to stop timer. Press <img src='ic_menu_edit' /> to edit or delete recipe.", Html.FROM_HTML_MODE_COMPACT, new ImageGrabber(), null));
        } else {
            textViewNoRecipeInstructions.setText(Html.fromHtml("<html><h1>Welcome!</h1><br><h3>&nbsp &nbsp &nbsp Tap the <img src='ic_menu_add' /> button above to open the recipe editor to get started making your first recipe. Just enter a recipe name and ingredients with boil time into the editor and save.</h3><br><br><h3>&nbsp &nbsp &nbsp When ready, press the play button <img src='ic_media_play' /> to start timer. You will be alerted when its time to add an ingredient.</h3><br><br><h3>&nbsp &nbsp &nbsp Press <img src='ic_menu_close_clear_cancel' /> to stop timer. Press <img src='ic_menu_edit' /> to edit or delete recipe.", new ImageGrabber(), null));
        }

        //Load ads
        Thread adLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdView adView = findViewById(R.id.adView);
                MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });
        // run() is called directly rather than start(), so the ad setup executes synchronously on
        // the calling UI thread.
        adLoadThread.run();

        //Show Options?
        showOptions = sharedpreferences.getBoolean("showOptions", true);
        hideShowOptions();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart is followed by onStart and onResume, so on return to the activity
        // refreshScreen runs twice.
        refreshScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, and that is where the first refreshScreen of a new
        // activity happens.
        refreshScreen();
    }

    /**
     * Rebuilds all screen state that can change while the activity is away: the recipe list,
     * empty-state views, text sizes, settings, the selected recipe and, if a timer service runs,
     * the polling thread.
     */
    void refreshScreen() {
        //Reload spinnerRecipes list
        recipeList = new ArrayList<>();
        // Spinner entries are recipe names in file order, so a spinner position is also a file
        // index.
        if (FileMan.instance.files.isEmpty() == false) {
            for (int i = 0; i < FileMan.instance.files.size(); i++) {
                recipeList.add(FileMan.instance.files.get(i).recipe.name);
            }
            spinnerRecipes.setEnabled(true);
            buttonStartPause.setEnabled(true);
            recyclerView.setVisibility(View.VISIBLE);
            textViewNoRecipeInstructions.setVisibility(View.INVISIBLE);
            scrollViewInstructions.setVisibility(View.INVISIBLE);
        } else {
            // With no files a single placeholder keeps the spinner non-empty; the timer controls
            // are disabled, the bar cleared and the welcome text shown.
            recipeList.add("No recipes yet");
            spinnerRecipes.setEnabled(false);
            buttonStartPause.setEnabled(false);
            buttonStopTimer.setEnabled(false);
            progressBarTop.setProgress(0);
            progressBarTop.setSecondaryProgress(0);
            recyclerView.setVisibility(View.INVISIBLE);
            textViewNoRecipeInstructions.setVisibility(View.VISIBLE);
            scrollViewInstructions.setVisibility(View.VISIBLE);
            textViewTimer.setText("00:00");
        }
        // Replacing the adapter resets the selection; the saved recipe is reselected further down
        // and the selection listener then calls load for it.
        spinnerAdapterRecipes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, recipeList);
        spinnerRecipes.setAdapter(spinnerAdapterRecipes);


        //Resize certain items based on orientation and display height
        hideShowOptions();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Height in dp is pixels divided by density, for example 1080 px at density 2.0 gives 540
        // dp. heightPixels follows the current orientation, so in landscape it is the short side.
        float screenHeightdp = metrics.heightPixels / metrics.density;

        // Landscape timer size by height: above 700 dp gives 64 sp, above 500 up to 700 gives 54
        // sp, above 400 up to 500 gives 48 sp, 300 to 400 gives 38 sp and below 300 gives 32 sp.
        // So 540 dp gives 54 sp.
        if (isInLandscapeMode()) {
            if (screenHeightdp > 400) {
                if (screenHeightdp > 500) {
                    if (screenHeightdp > 700) {
                        textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
                    } else {
                        textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 54);
                    }
                } else {
                    textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
                }
            } else {
                if (screenHeightdp < 300) {
                    textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                } else {
                    textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
                }
            }

            // The left landscape panel's top and bottom margins shrink with height: 32 above 700
            // dp, 16 above 500 dp, 0 otherwise. setMargins takes pixels, not dp.
            ConstraintLayout layout = findViewById(R.id.constraintLayoutLandscapeLeftSide);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layout.getLayoutParams();
            if (screenHeightdp > 500) {
                if (screenHeightdp > 700) {
                    params.setMargins(params.leftMargin, 32, params.rightMargin, 32);
                } else {
                    params.setMargins(params.leftMargin, 16, params.rightMargin, 16);
                }
            } else {
                params.setMargins(params.leftMargin, 0, params.rightMargin, 0);
            }

        } else {
            // Portrait only distinguishes tall screens: above 1000 dp the timer is 64 sp,
            // otherwise 48 sp.
            if (screenHeightdp > 1000) {
                textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
            } else {
                textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
            }
        }

        // The settings are reread each time. setChecked calls the listeners when the value
        // differs, which commits it again and logs an event.
        checkBoxPlaySound.setChecked(sharedpreferences.getBoolean("checkBoxPlaySound", true));
        CurrentInfo.instance.setSoundChecked(checkBoxPlaySound.isChecked());
        checkBoxVibrate.setChecked(sharedpreferences.getBoolean("vibrateOnAlert", false));
        CurrentInfo.instance.setVibrateChecked(checkBoxVibrate.isChecked());
        // The stored index is clamped to the last entry, so a stored 5 with three entries becomes
        // 2.
        int timeToAlert = sharedpreferences.getInt("timeToAlert", 0);
        if (timeToAlert > spinnerTimes.getCount()-1) {
            timeToAlert = spinnerTimes.getCount()-1;
        }
        spinnerTimes.setSelection(timeToAlert);
        // A recipe number of -1 means none has been loaded in this process, so the index saved in
        // preferences is used instead. An index that no longer fits the file list is reset. Values
        // put into prefsEditor here are only staged and are written on the next commit.
        if (CurrentInfo.instance.getRecipeNumber() == -1) {
            if (sharedpreferences.getInt("lastRecipe", 0) < FileMan.instance.files.size()) {
                spinnerRecipes.setSelection(sharedpreferences.getInt("lastRecipe", 0));
            } else {
                prefsEditor.putInt("lastRecipe", 0);
            }
        } else {
            if (CurrentInfo.instance.getRecipeNumber() < FileMan.instance.files.size()) {
                spinnerRecipes.setSelection(CurrentInfo.instance.getRecipeNumber());
                prefsEditor.putInt("lastRecipe", CurrentInfo.instance.getRecipeNumber());
            } else {
                CurrentInfo.instance.setRecipeNumber(-1);
            }
        }

        // If a timer service is already running, for example after the activity was recreated,
        // polling restarts unless it still runs, and the recipe cannot be switched mid-boil.
        if (isServiceRunning(thisActivity)) {
            spinnerRecipes.setEnabled(false);
            if (threadCheckDataLooperIsRunning == false) {
                createThread();
                threadCheckDataLooperIsRunning = true;
                threadCheckDataLooper.start();
            }
        }
    }

    /**
     * Runs on the UI thread once a second while polling and redraws from CurrentInfo, whose
     * getTime() is seconds left and getTotalTime() minutes. It does nothing until load has created
     * recyclerAdapter and both change lists exist.
     */
    void processDataFromTimer() {
        if (recyclerAdapter != null) {
            // Each change list holds indices into CurrentInfo.items, with -1 as an empty slot. Red
            // items are also marked done, green ones only recolored, and items already in the
            // target color are skipped.
            if (CurrentInfo.instance.getChangeColorListGreen() != null && CurrentInfo.instance.getChangeColorListRed() != null) {
                for (int i = 0; i < CurrentInfo.instance.getChangeColorListRed().size(); i++) {
                    if (CurrentInfo.instance.getChangeColorListRed().get(i) != -1) {
                        if (CurrentInfo.instance.items.get(CurrentInfo.instance.getChangeColorListRed().get(i)).getColor() != Color.RED) {
                            CurrentInfo.instance.items.get(CurrentInfo.instance.getChangeColorListRed().get(i)).setColor(Color.RED);
                            CurrentInfo.instance.items.get(CurrentInfo.instance.getChangeColorListRed().get(i)).setIsDone(true);
                        }
                    }
                }
                for (int i = 0; i < CurrentInfo.instance.getChangeColorListGreen().size(); i++) {
                    if (CurrentInfo.instance.getChangeColorListGreen().get(i) != -1) {
                        if (CurrentInfo.instance.items.get(CurrentInfo.instance.getChangeColorListGreen().get(i)).getColor() != Color.rgb(0, 180, 50)) {
                            CurrentInfo.instance.items.get(CurrentInfo.instance.getChangeColorListGreen().get(i)).setColor(Color.rgb(0, 180, 50));
                        }
                    }
                }
                // Progress is elapsed seconds: a 60-minute boil with 3000 s left gives |3600 -
                // 3000| = 600, against the max of 3600 set by load.
                progressBarTop.setProgress(Math.abs(CurrentInfo.instance.getTotalTime()*60 - CurrentInfo.instance.getTime()));
                int time = 0;
                // Finds the next addition: the largest item time, in minutes before the end, that
                // is not the full boil time and whose offset is still below the seconds left. Each
                // item's timerTime becomes the seconds until it is due, negative once passed.
                // Example: 3000 s left with items at 60, 30 and 15 min gives time = 30, and
                // timerTime is -600, 1200 and 2100.
                for (int i = 0; i < CurrentInfo.instance.items.size(); i++) {
                    if (CurrentInfo.instance.items.get(i).time > time && CurrentInfo.instance.items.get(i).time != CurrentInfo.instance.getTotalTime() && CurrentInfo.instance.getTime() > CurrentInfo.instance.items.get(i).time*60) {
                        time = CurrentInfo.instance.items.get(i).time;
                    }
                    CurrentInfo.instance.items.get(i).timerTime = CurrentInfo.instance.getTime() - CurrentInfo.instance.items.get(i).time * 60;
                }
                // Continuing the example, 3000 - 1800 = 1200 s, so mins is 20 and the subtitle
                // reads Next addition in: 20:00. When time stays 0 no addition lies ahead and the
                // subtitle says so.
                int timeToNextAddition = Math.abs(CurrentInfo.instance.getTime()) - time*60; //calculate time
                if (time > 0) {
                    int mins = timeToNextAddition/60;
                    if (mins > 0) {
                        String seconds = "";
                        if (CurrentInfo.instance.getTime()%60 < 10) {
                            seconds = "0";
                        }
                        // The seconds part uses getTime()%60 rather than timeToNextAddition%60. Both
                        // give the same value because only whole minutes (time*60) are subtracted.
                        getSupportActionBar().setSubtitle("Next addition in: " + mins + ":" + seconds + CurrentInfo.instance.getTime()%60);
                    } else {
                        getSupportActionBar().setSubtitle("Next addition in: " + CurrentInfo.instance.getTime()%60 + " seconds");
                    }
                } else {
                    getSupportActionBar().setSubtitle("No more additions");
                }
                // The secondary bar ends where the next addition falls: (60 - 30) * 60 = 1800 s in
                // the example.
                progressBarTop.setSecondaryProgress(Math.abs(CurrentInfo.instance.getTotalTime()*60 - time*60)); //set current colored part of bar
                String secondsString = "";
                if (CurrentInfo.instance.getTime()%60 < 10) {
                    secondsString = "0";
                }
                // The timer text is minutes:seconds with the seconds padded to two digits, for
                // example 605 s gives 10:05.
                textViewTimer.setText(CurrentInfo.instance.getTime()/60 + ":" + secondsString + CurrentInfo.instance.getTime()%60);
                // Redraws every row so the new colors and timerTime values appear.
                recyclerView.getAdapter().notifyDataSetChanged();
                // At zero polling ends and a short-lived thread waits 5 s, then stops the timer
                // service and unlocks the controls as Stop does, so the finished state stays on
                // screen that long first.
                if (CurrentInfo.instance.getTime() == 0 && threadCheckDataLooperIsRunning) {
                    // Clearing the flag first makes any tick posted later fail the check, so only
                    // one stop thread starts; it also ends the polling loop.
                    threadCheckDataLooperIsRunning = false;
                    Thread killServiceThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // stopService is called from the sleeping background thread, while the
                            // view changes are posted back with runOnUiThread because views may
                            // only be touched on the UI thread.
                            stopService(new Intent(thisActivity, TimerTime.class));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buttonEditRecipe.setEnabled(true);
                                    buttonAddRecipe.setEnabled(true);
                                    buttonStopTimer.setEnabled(false);
                                    buttonStartPause.setImageResource(android.R.drawable.ic_media_play);
                                    spinnerRecipes.setEnabled(true);
                                    CurrentInfo.instance.setIsPaused(false);
                                    load(spinnerRecipes.getSelectedItemPosition());
                                }
                            });
                        }
                    });
                    killServiceThread.start();
                }
            }
        }
    }

    /**
     * Clones the current constraints, changes only the options group visibility and the up/down
     * button anchor, and applies them back. Hidden, the button sits on the ad banner with an up
     * arrow; shown, it sits on the options panel with a down arrow. In landscape nothing is
     * changed.
     */
    private void hideShowOptions() {
        //Hide or show groupOptions

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayoutMain);

        if (!isInLandscapeMode()) {
            if (showOptions == false) {
                constraintSet.setVisibility(R.id.groupOptions, View.INVISIBLE);
                constraintSet.connect(R.id.imageButtonUpDown, ConstraintSet.BOTTOM, R.id.adView, ConstraintSet.TOP);
                buttonUpDown.setImageResource(android.R.drawable.arrow_up_float);
            } else {
                constraintSet.setVisibility(R.id.groupOptions, View.VISIBLE);
                constraintSet.connect(R.id.imageButtonUpDown, ConstraintSet.BOTTOM, R.id.constraintLayoutOptions, ConstraintSet.TOP);
                buttonUpDown.setImageResource(android.R.drawable.arrow_down_float);
            }

            constraintSet.applyTo(constraintLayoutMain);
        }
    }

    /**
     * Resolves the src of each img tag in the welcome text to a drawable, first among this app's
     * resources and then in the platform's android package, and returns null when neither has it.
     */
    public class ImageGrabber implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            int id;

            id = getResources().getIdentifier(source, "drawable", getPackageName());

            if (id == 0) {
                // the drawable resource wasn't found in our package, maybe it is a stock android drawable?
                id = getResources().getIdentifier(source, "drawable", "android");
            }

            if (id == 0)
                return null;
            else {
                Drawable d = getResources().getDrawable(id);
                // Html needs explicit bounds; without setBounds the drawable has an empty size and
                // draws nothing.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }

        }
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves preferences and lets the polling loop end. The TimerTime service is not stopped
        // here, and refreshScreen resumes polling if it finds it running.
        savePrefs();
        threadCheckDataLooperIsRunning = false;
    }

    /**
     * Shows recipe i, which must be a valid index into FileMan.instance.files. Items are rebuilt
     * from the file only when no timer service runs. Otherwise the existing CurrentInfo.items keep
     * their colors and done flags, so a recreated screen still shows the running boil.
     */
    private void load(int i) {
        if (isServiceRunning(thisActivity) == false) {
            CurrentInfo.instance.items = new ArrayList<>();
            for (int a = 0; a < FileMan.instance.files.get(i).recipe.ingredients.size(); a++) {
                CurrentInfo.instance.items.add(new RecipeItem(FileMan.instance.files.get(i).recipe.ingredients.get(a).name, FileMan.instance.files.get(i).recipe.ingredients.get(a).imageId, FileMan.instance.files.get(i).recipe.ingredients.get(a).time));
            }
        }
        //Update toolbar
        getSupportActionBar().setTitle("" + FileMan.instance.files.get(i).recipe.name);
        getSupportActionBar().setSubtitle("Stupid Simple Homebrew Timer");
        recyclerAdapter = new RecyclerAdapter(CurrentInfo.instance.items);
        recyclerView.setAdapter(recyclerAdapter);
        // Idle, the timer shows the full boil length, for example 60:00 for 60 minutes; running,
        // it shows the seconds left as minutes:seconds.
        if (isServiceRunning(thisActivity) == false) {
            textViewTimer.setText(FileMan.instance.files.get(i).recipe.getTotalTime() + ":00");
        } else {
            String seconds = "";
            if (CurrentInfo.instance.getTime()%60 < 10) {
                seconds = "0";
            }
            textViewTimer.setText(CurrentInfo.instance.getTime()/60 + ":" + seconds + CurrentInfo.instance.getTime()%60);
        }
        buttonStartPause.setEnabled(true);
        // While a timer runs the controls are locked as after Start, and the icon follows the
        // stored pause state.
        if (isServiceRunning(thisActivity) == false) {
            buttonStartPause.setImageResource(android.R.drawable.ic_media_play);
        } else {
            buttonEditRecipe.setEnabled(false);
            buttonAddRecipe.setEnabled(false);
            buttonStopTimer.setEnabled(true);
            if (CurrentInfo.instance.isPaused()) {
                buttonStartPause.setImageResource(android.R.drawable.ic_media_play);
            } else {
                buttonStartPause.setImageResource(android.R.drawable.ic_media_pause);
            }
        }
        // The bar's max is the boil length in seconds, the same unit processDataFromTimer uses.
        progressBarTop.setMax(FileMan.instance.files.get(i).recipe.getTotalTime()*60);
        progressBarTop.setProgress(0);
        progressBarTop.setSecondaryProgress(0);
        //Calculate time till next addition
        int time = 0;
        for (int a = 0; a < FileMan.instance.files.get(i).recipe.ingredients.size(); a++) {
            if (FileMan.instance.files.get(i).recipe.ingredients.get(a).time > time && FileMan.instance.files.get(i).recipe.ingredients.get(a).time != FileMan.instance.files.get(i).recipe.getTotalTime()) {
                System.out.println("NEXT: " + FileMan.instance.files.get(i).recipe.ingredients.get(a).time + " - WAS: " + time);
                time = FileMan.instance.files.get(i).recipe.ingredients.get(a).time;
            }
        }
        int timeToNextAddition = 0;
        if (time != 0) {
            timeToNextAddition = FileMan.instance.files.get(i).recipe.getTotalTime() - time; //calculate time
        }
        progressBarTop.setSecondaryProgress(timeToNextAddition*60); //set current colored part of bar
        // Recording the index lets refreshScreen reselect this recipe when the activity comes
        // back.
        CurrentInfo.instance.setRecipeNumber(i);
    }

    /**
     * Writes every setting in one synchronous commit, including anything refreshScreen only
     * staged.
     */
    private void savePrefs() {
        prefsEditor.putBoolean("showOptions", showOptions);
        prefsEditor.putBoolean("checkBoxPlaySound", checkBoxPlaySound.isChecked());
        prefsEditor.putInt("timeToAlert", spinnerTimes.getSelectedItemPosition());
        prefsEditor.putInt("lastRecipe", spinnerRecipes.getSelectedItemPosition());
        prefsEditor.putBoolean("vibrateOnAlert", CurrentInfo.instance.isVibrateChecked());
        prefsEditor.commit();
        System.out.println("PREFS SAVED!!!");
    }

    /**
     * Builds, but does not start, a new polling thread. Its loop posts processDataFromTimer to the
     * UI thread, sleeps one second and exits once threadCheckDataLooperIsRunning is false at the
     * top of an iteration.
     */
    void createThread() {
        threadCheckDataLooper = new Thread(new Runnable() {
            @Override
            public void run() {
                while (threadCheckDataLooperIsRunning) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processDataFromTimer();
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Scans the services reported by ActivityManager for one whose class name equals TimerTime's;
     * Integer.MAX_VALUE asks for the whole list.
     */
    public boolean isServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TimerTime.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isInLandscapeMode() {
        int i = getResources().getConfiguration().orientation;
        if (i == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Spaces become underscores in both the name and the content, for example Button pressed
     * becomes Button_pressed, since Analytics event names allow only letters, digits and
     * underscores.
     */
    private void firebaseEvent(String eventName, String whatHappened) {
        eventName = eventName.replace(" ", "_");
        whatHappened = whatHappened.replace(" ", "_");
        Bundle bundle = new Bundle();
        bundle.putString("content", whatHappened);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
}
