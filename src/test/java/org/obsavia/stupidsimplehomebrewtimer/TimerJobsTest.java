/*
 * Runs a recipe's countdown with the main screen and the TimerTime service together, and checks
 * the alerts, the ongoing notification, the screen, pausing, stopping, saved options and landscape
 * sizing. startTimer saves a recipe, taps start and builds the service from the intent the app
 * sent. The service's own Timer is then cancelled, so tickAt drives each second by hand and then
 * has the main screen poll the shared CurrentInfo state. ServiceHost makes the app's
 * running-service check see the service until the app asks to stop it, and endProcess clears the
 * polling flag and the service's Timer after each test.
 */
package org.obsavia.stupidsimplehomebrewtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.After;
import org.junit.Test;
import org.obsavia.stupidsimplehomebrewtimer.tools.CurrentInfo;
import org.obsavia.stupidsimplehomebrewtimer.tools.TimerTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Installs ServiceHost for every test here, so ActivityManager calls go through it.
 */
@Config(shadows = TimerJobsTest.ServiceHost.class)
public class TimerJobsTest extends AppTestBase {

    /**
     * The host's part that Robolectric leaves out: the service that the app started runs, and
     * ActivityManager lists it until the app stops it.
     */
    @Implements(ActivityManager.class)
    public static class ServiceHost extends ShadowActivityManager {
        /**
         * The service the test built from the app's start request; it is static, so endProcess
         * clears it before the next test.
         */
        static ServiceController<TimerTime> running;

        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            // A stop request recorded since the last call means the app stopped the service, so
            // the service is destroyed and forgotten. The rest of the stop queue is then drained,
            // so an old request cannot end a later service.
            if (running != null && shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
                running.destroy();
                running = null;
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) { }
            }
            List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
            // Only TimerTime is ever listed, and only while running is set.
            if (running != null) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(RuntimeEnvironment.getApplication(), TimerTime.class);
                services.add(info);
            }
            return services;
        }
    }

    ActivityController<MainActivity> main;
    TimerTime service;

    @After
    public void endProcess() {
        if (main != null) {
            // The test expects this flag to be false once a timer has ended; clearing it here
            // leaves the main screen in that state when a test ends early.
            main.get().threadCheckDataLooperIsRunning = false;
        }
        if (service != null) {
            // A test may have restarted the service's Timer, so it is cancelled again.
            field("timer", Timer.class).cancel();
        }
        ServiceHost.running = null;
    }

    /** Taps start with a recipe saved through the app; the host runs TimerTime from its intent. */
    void startTimer(String... ingredients) throws InterruptedException {
        main = startMain();
        createRecipe(main, "Quick", ingredients);
        main.get().findViewById(R.id.imageButtonStartPause).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The only recipe saved is expected to go out as number 0 in the start request.
        assertEquals(0, intent.getIntExtra("recipeNumber", -1));
        // Held paused while it starts, so that the test, not the service's own Timer, makes the ticks.
        CurrentInfo.instance.setIsPaused(true);
        // Sends one start command with flags 0 and start id 1.
        ServiceHost.running = Robolectric.buildService(TimerTime.class, intent).create().startCommand(0, 1);
        service = ServiceHost.running.get();
        // With the Timer cancelled, the service counts only when the test runs its task.
        field("timer", Timer.class).cancel();
        Thread.sleep(100);
        CurrentInfo.instance.setIsPaused(false);
    }

    /** One tick of the service at the given second, then the main screen's poll. */
    void tickAt(int secondsLeft) {
        // The task counts one second down from the value set here, as the pause test shows by
        // going from 120 to 119, so tickAt(180) leaves 179 for the screen.
        CurrentInfo.instance.setTime(secondsLeft);
        field("timerTask", TimerTask.class).run();
        // The main screen's poll is called directly and reads the state the tick left.
        main.get().processDataFromTimer();
    }

    <T> T field(String name, Class<T> type) {
        // Reads a private field of the service by name; a missing or inaccessible field fails the
        // test as an AssertionError.
        try {
            Field field = TimerTime.class.getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(service));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * In these tests, id 1 carries the drop alert and id 2 the ongoing timer status.
     */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    String screen() {
        return timerText(main.get()) + " " + main.get().getSupportActionBar().getSubtitle();
    }

    TextView row(int i) {
        // Laying the list out first makes sure row i has a view.
        rows(main.get().recyclerView);
        return main.get().recyclerView.getChildAt(i).findViewById(R.id.textViewTextRecyclerRow);
    }

    static boolean struck(TextView text) {
        // A row counts as struck only if its text is spanned and holds at least one strikethrough.
        return text.getText() instanceof Spanned && ((Spanned) text.getText()).getSpans(0, text.length(), StrikethroughSpan.class).length > 0;
    }

    @Test
    public void timerCountsDownAlertsAndStopsAtZero() throws Exception {
        startTimer("Magnum:3", "Cascade:1", "Whirlfloc:0");
        ((Spinner) main.get().findViewById(R.id.spinnerTimes)).setSelection(1);
        idle();
        // The ongoing notification gives the total time in minutes, 3.
        assertEquals("Timer Started! / Total Time: 3", text(notification(2)));
        Notification.Action open = notification(2).actions[0];
        assertEquals("Open Timer", open.title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(open.actionIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(main.get().findViewById(R.id.imageButtonEditRecipe).isEnabled());

        // Set at 180, the tick leaves 179. The notification still reads 3:00, with Cascade's drop
        // at 60 s, so 180 − 60 = 120 s, or 2:00, away; the screen shows 2:59 and 1:59.
        tickAt(180);
        assertEquals("Time to drop ingredients: / Magnum", text(notification(1)));
        assertEquals("3:00 Boil Time Left / Next addition: 2:00", text(notification(2)));
        // The notification's progress maximum divided by 90 must be 2, which puts it between 180
        // and 269.
        assertEquals(2, notification(2).extras.getInt(Notification.EXTRA_PROGRESS_MAX) / 90);
        assertEquals("2:59 Next addition in: 1:59", screen());
        // One second has gone, and the secondary mark sits at Cascade's drop, 120 s in.
        assertEquals(1, main.get().progressBarTop.getProgress());
        assertEquals(120, main.get().progressBarTop.getSecondaryProgress());
        // A dropped ingredient's row turns red and is struck through.
        assertEquals(Color.RED, row(0).getCurrentTextColor());
        assertTrue(struck(row(0)));

        tickAt(125);
        // By the tick set at 125, the Magnum alert has cleared.
        assertNull(notification(1));
        assertEquals("2:05 Boil Time Left / Next addition: 1:05", text(notification(2)));
        assertEquals("2:04 Next addition in: 1:04", screen());

        tickAt(70);
        assertEquals("Time to drop ingredients: / Cascade", text(notification(1)));
        // After the tick, 69 s are left, and 69 − 60 = 9 s to Cascade, shown in plain seconds
        // since it is under a minute.
        assertEquals("1:09 Next addition in: 9 seconds", screen());
        // Cascade, 9 s from its drop, takes the green colour but is not yet struck.
        assertEquals(Color.rgb(0, 180, 50), row(1).getCurrentTextColor());
        assertFalse(struck(row(1)));
        // Each row counts to its own drop from 69: Magnum 69 − 180 = −111 s, or −1:51; Cascade 9;
        // Whirlfloc, at 0, 1:09.
        assertEquals(Arrays.asList("Magnum -1:51", "Cascade 9", "Whirlfloc 1:09"), rows(main.get().recyclerView));
        // The list hands the row view that showed the done Magnum on to Cascade, which is not done.
        RecyclerAdapter adapter = (RecyclerAdapter) main.get().recyclerView.getAdapter();
        // A fresh holder bound first to the done row 0 and then to row 1 must lose the red, so
        // each bind must set the time colour, here back to black.
        RecyclerAdapter.ViewHolder recycled = adapter.onCreateViewHolder(main.get().recyclerView, 0);
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        assertEquals(Color.BLACK, recycled.textViewTime.getCurrentTextColor());

        tickAt(60);
        assertEquals("Time to drop ingredients: / Cascade", text(notification(1)));
        assertEquals("0:59 No more additions", screen());
        // At the tick set at 60, Cascade's alert shows and its row is now red and struck.
        assertEquals(Color.RED, row(1).getCurrentTextColor());
        assertTrue(struck(row(1)));

        // The service's own Timer runs the last seconds, the one at 0 included.
        CurrentInfo.instance.setTime(2);
        // Restarts the service's Timer so it counts 2, 1 and 0 by itself within the next three
        // seconds.
        service.startTimer();
        Thread.sleep(3000);
        main.get().processDataFromTimer();
        // Reaching zero replaces the drop alert with the done message.
        assertEquals("Boil Done! / Times up!", text(notification(1)));
        assertEquals(0, CurrentInfo.instance.getTime());
        assertEquals("0:00 No more additions", screen());
        assertEquals(Color.RED, row(2).getCurrentTextColor());
        assertTrue(main.get().isServiceRunning(main.get()));
        // The service is expected to stop itself within the next 5.5 s. ServiceHost then drops it,
        // and the main screen returns to idle with the recipe's 3:00.
        Thread.sleep(5500);
        idle();
        assertFalse(main.get().isServiceRunning(main.get()));
        assertFalse(main.get().threadCheckDataLooperIsRunning);
        assertTrue(main.get().findViewById(R.id.imageButtonEditRecipe).isEnabled());
        assertFalse(main.get().findViewById(R.id.imageButtonStop).isEnabled());
        assertEquals(android.R.drawable.ic_media_play, resourceOf((ImageButton) main.get().findViewById(R.id.imageButtonStartPause)));
        assertEquals("3:00", timerText(main.get()));
    }

    @Test
    public void alertStaysThroughTheWarningWindowThenClears() throws Exception {
        startTimer("Magnum:3", "Cascade:1");
        // With a 10 s window, the alert for Cascade at 60 s appears by the tick set at 65, is
        // still there at the tick set at 51 and is gone at the tick set at 50.
        CurrentInfo.instance.setTimeBeforeAlert(10);
        tickAt(70);
        tickAt(65);
        assertEquals("Time to drop ingredients: / Cascade", text(notification(1)));
        tickAt(51);
        assertNotNull(notification(1));
        tickAt(50);
        assertNull(notification(1));
    }

    @Test
    public void pauseHoldsTheCountAndResumeGoesOn() throws Exception {
        startTimer("Magnum:2");
        ImageButton startPause = main.get().findViewById(R.id.imageButtonStartPause);
        assertEquals(android.R.drawable.ic_media_pause, resourceOf(startPause));
        // One run of the task counts 120 down to 119.
        field("timerTask", TimerTask.class).run();
        assertEquals(119, CurrentInfo.instance.getTime());

        startPause.performClick();
        idle();
        // Pausing sends a broadcast with the pause action and pausedOrNot set to true.
        Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("pause", pause.getAction());
        assertTrue(pause.getBooleanExtra("pausedOrNot", false));
        assertEquals(android.R.drawable.ic_media_play, resourceOf(startPause));
        // While paused, a run leaves the time at 119.
        field("timerTask", TimerTask.class).run();
        assertEquals(119, CurrentInfo.instance.getTime());

        startPause.performClick();
        idle();
        // Tapping again clears the pause, and the next run counts on to 118.
        assertFalse(CurrentInfo.instance.isPaused());
        assertEquals(android.R.drawable.ic_media_pause, resourceOf(startPause));
        field("timerTask", TimerTask.class).run();
        assertEquals(118, CurrentInfo.instance.getTime());
    }

    @Test
    public void stopAsksThenStopsServiceAndRedrawsRecipe() throws Exception {
        startTimer("Magnum:2", "Cascade:1");
        tickAt(120);
        main.get().findViewById(R.id.imageButtonStop).performClick();
        AlertDialog really = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really?", shadowOf(really).getTitle().toString());
        // Cancelling the Really? dialog keeps the service running.
        really.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(really.isShowing());
        assertTrue(main.get().isServiceRunning(main.get()));

        main.get().findViewById(R.id.imageButtonStop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // ServiceHost has seen the stop request and dropped the service.
        assertNull(ServiceHost.running);
        assertTrue(main.get().findViewById(R.id.imageButtonEditRecipe).isEnabled());
        assertTrue(main.get().findViewById(R.id.imageButtonAddRecipe).isEnabled());
        assertTrue(main.get().findViewById(R.id.spinnerRecipes).isEnabled());
        assertFalse(main.get().findViewById(R.id.imageButtonStop).isEnabled());
        // The screen goes back to the recipe: the timer reads 2:00 and the rows are black again.
        assertEquals("2:00", timerText(main.get()));
        assertEquals(Color.BLACK, row(0).getCurrentTextColor());
    }

    @Test
    public void optionsAreSavedRestoredAndShapeTheAlerts() throws Exception {
        main = startMain();
        ((CheckBox) main.get().findViewById(R.id.checkBoxPlaySound)).setChecked(false);
        ((CheckBox) main.get().findViewById(R.id.checkBoxVibrateOnAlert)).setChecked(true);
        ((Spinner) main.get().findViewById(R.id.spinnerTimes)).setSelection(2);
        main.get().findViewById(R.id.imageButtonUpDown).performClick();
        idle();
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.constraintLayoutOptions).getVisibility());
        // A round trip through the editor and back must keep the choices.
        closeEditor(openEditor(main, R.id.imageButtonAddRecipe), R.id.buttonEditorCancel, main);
        assertChoicesStand();
        main.pause().stop().destroy();

        // After a simulated new process, the choices and the hidden panel must come back, with the
        // timer started.
        newProcess();
        startTimer("Magnum:2", "Cascade:1");
        assertChoicesStand();
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.constraintLayoutOptions).getVisibility());

        // With a 30 s window, the tick set at 90 already alerts for Cascade at 60. Sound off gives
        // summary-only group alerting, and vibrate on gives a 1000 ms vibration.
        tickAt(90);
        Notification alert = notification(1);
        assertEquals("Time to drop ingredients: / Cascade", text(alert));
        assertEquals(Notification.GROUP_ALERT_SUMMARY, alert.getGroupAlertBehavior());
        assertEquals(1000, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        main.get().findViewById(R.id.imageButtonUpDown).performClick();
        idle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.constraintLayoutOptions).getVisibility());
    }

    /** Sound off, vibrate on and 30 s, as chosen: on the screen and in what the alerts read. */
    private void assertChoicesStand() {
        assertFalse(((CheckBox) main.get().findViewById(R.id.checkBoxPlaySound)).isChecked());
        assertTrue(((CheckBox) main.get().findViewById(R.id.checkBoxVibrateOnAlert)).isChecked());
        assertEquals(2, ((Spinner) main.get().findViewById(R.id.spinnerTimes)).getSelectedItemPosition());
        // CurrentInfo must hold the same choices that the alerts read.
        assertFalse(CurrentInfo.instance.isSoundChecked());
        assertTrue(CurrentInfo.instance.isVibrateChecked());
        assertEquals(30, CurrentInfo.instance.getTimeBeforeAlert());
    }

    @Test
    public void alertsSoundAndDoNotVibrateByDefault() throws Exception {
        startTimer("Magnum:2");
        tickAt(120);
        // With default options, the alert sounds in full and nothing vibrates.
        assertEquals(Notification.GROUP_ALERT_ALL, notification(1).getGroupAlertBehavior());
        assertFalse(shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-land")
    public void landscapeSizesTimerAndLeftSideByScreenHeight() {
        main = startMain();
        // On a landscape screen 600dp high, the timer text is expected at size 54 and the left
        // side's top and bottom margins at 16 each.
        assertEquals(54f, ((TextView) main.get().findViewById(R.id.textViewTimer)).getTextSize(), 0.01f);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) main.get().findViewById(R.id.constraintLayoutLandscapeLeftSide).getLayoutParams();
        assertEquals(16, params.topMargin);
        assertEquals(16, params.bottomMargin);
    }
}
