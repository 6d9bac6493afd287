package org.obsavia.stupidsimplehomebrewtimer.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.obsavia.stupidsimplehomebrewtimer.FileMan;
import org.obsavia.stupidsimplehomebrewtimer.MainActivity;
import org.obsavia.stupidsimplehomebrewtimer.R;

/**
 * Foreground service that counts the boil down once a second. It keeps progress under
 * NOTIFY_PROGRESS and drop alerts under NOTIFY_ALERT.
 */
public class TimerTime extends Service {

    Timer timer;
    TimerTask timerTask;
    String zero = "";
    /**
     * The two IDs must differ so an alert never replaces the ongoing progress notification.
     */
    final int NOTIFY_PROGRESS = 2; // Shows current progress
    final int NOTIFY_ALERT = 1;    // Used to alert it's time to do something
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    BroadcastReceiver broadcastReceiver;
    Vibrator vibrator;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Index of the selected recipe in FileMan's list of recipe files
        int recipeNbr = intent.getIntExtra("recipeNumber", 0);
        CurrentInfo.instance.recipeNumber = recipeNbr;
        CurrentInfo.instance.totalTime =
                FileMan.instance.files.get(CurrentInfo.instance.recipeNumber).recipe.getTotalTime();
        // Minutes to seconds, e.g. a 60 minute recipe starts at 3600.
        CurrentInfo.instance.time = CurrentInfo.instance.totalTime * 60;

        // Must be set before startTimer, because building an alert notification may vibrate.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running so ticks continue with the screen off. It is
        // released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "timer:timerOn");

        Notification notification = createNotification("Total Time: " +
                CurrentInfo.instance.totalTime, "Timer Started!",
                0, CurrentInfo.instance.totalTime * 60, true);
        // this is where we add notification to our foreground service with a channel id!
        startForeground(NOTIFY_PROGRESS, notification);
        // Call wakeLock -- But... not for too long -- 7 hours should cover ANY brew?
        wakeLock.acquire(25200000);

        startTimer();

        // -- -- -- //
        // Listen for pause/resume broadcasts
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();
                if(act.equalsIgnoreCase("pause")) {
                    // A missing extra reads as false, which resumes the timer.
                    CurrentInfo.instance.isPaused = intent.getBooleanExtra("pausedOrNot", false);
                    System.out.println("*** -- paused: " + CurrentInfo.instance.isPaused);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pause");
        // Unregistered in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
        // -- -- -- //

        return START_NOT_STICKY;
    }

    // Start handling the Timer
    // As the timer ticks down, this will check when/if we need to drop things in our pot
    public void startTimer(){
        timer = new Timer();

        timerTask = new TimerTask(){
            @Override
            public void run() {
                // Paused ticks still fire at the fixed rate but leave time unchanged.
                if(!CurrentInfo.instance.isPaused) {
                    if (CurrentInfo.instance.time >= 0) {

                        // Stays true only if no ingredient is due, warned about, or inside its
                        // alert window. Then the alert notification is cleared.
                        boolean done = true;
                        // Stays 0 when no addition remains below the current time, so "Next
                        // addition" then counts to the end of the boil.
                        int nextAdditionTime = 0;
                        ArrayList<String> alertNames = new ArrayList<String>();

                        // If it's null (like when on first launch), we'll need to initialize it
                        if (CurrentInfo.instance.changeColorListRed == null) {
                            CurrentInfo.instance.changeColorListRed = new ArrayList<>();
                        }
                        // and again for the 'green' list that alerts us to an upcoming addition
                        if (CurrentInfo.instance.changeColorListGreen == null) {
                            CurrentInfo.instance.changeColorListGreen = new ArrayList<>();
                        }

                        // The loop index is what goes into the color lists, so they hold positions
                        // in this recipe's ingredient list.
                        for (int i = 0; i < FileMan.instance.files.get(CurrentInfo.instance.recipeNumber).recipe.ingredients.size(); i++) {
                            // Set variables -- so it's easy to read
                            int time = FileMan.instance.files.get(CurrentInfo.instance.recipeNumber).recipe.ingredients.get(i).time;
                            String name = FileMan.instance.files.get(CurrentInfo.instance.recipeNumber).recipe.ingredients.get(i).name;

                            // If we have a hop addition that match OUR time
                            if (CurrentInfo.instance.time == time * 60) {

                                // Add to list of hops -- Be alerted (Red color)
                                CurrentInfo.instance.changeColorListRed.add(i);

                                // If the green list contains the index of this hop
                                if (CurrentInfo.instance.changeColorListGreen.contains(i)) {
                                    // Grab the location of this element -- in the green list
                                    int tmp = CurrentInfo.instance.changeColorListGreen.indexOf(i);
                                    // Remove element before we add it!
                                    CurrentInfo.instance.changeColorListGreen.remove(tmp);
                                }

                                // add to names of hops to actually drop (not just warning)
                                alertNames.add(name);
                                done = false;

                            // If the total time is: pre-drop time to the next hop addition
                            } else if (CurrentInfo.instance.time == CurrentInfo.instance.timeBeforeAlert + (time * 60)) {
                                System.out.println("** Time to drop: " + name + " -- Time: " + (time * 60) + " -- " + time);
                                // Add hop to the changeColorListGreen so we can stop blinking it (Green means go)
                                CurrentInfo.instance.changeColorListGreen.add(i);
                                // Add the name to the list of ones we are warning about
                                alertNames.add(name);
                                done = false;

                            } else if ((CurrentInfo.instance.time < (CurrentInfo.instance.timeBeforeAlert + (time * 60))) && (CurrentInfo.instance.time > ((time * 60) - 10))){
                                // If this is the case, we don't want to early tell the user
                                // that they can stop looking
                                done = false;
                            }

                            // Track the next upcoming addition: the largest addition time
                            // still below the current time
                            if (CurrentInfo.instance.time > (time * 60) && (time * 60) > nextAdditionTime) {
                                nextAdditionTime = time * 60;
                            }
                        }

                        String hopName = "";

                        // Joins the due names with ", ", e.g. "Cascade, Citra".
                        for (int j = 0; j < alertNames.size(); j++) {
                            hopName += alertNames.get(j);
                            if (j != alertNames.size() - 1) {
                                hopName += ", ";
                            }
                        }

                        // The alert is posted on both the warning second and the drop second.
                        // Progress is the number of elapsed seconds.
                        if (!hopName.equals("")) { changeNotificationText(hopName, "Time to drop ingredients:", (CurrentInfo.instance.totalTime * 60) - CurrentInfo.instance.time, CurrentInfo.instance.totalTime * 60, false); }
                        // Nothing due or upcoming, clear any alert
                        else if (done) { ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ALERT); }

                        // Pads the seconds, e.g. 3605 shows as "60:05".
                        if ((CurrentInfo.instance.time % 60) < 10) {
                            zero = "0";
                        } else {
                            zero = "";
                        }
                        // For the seconds add the initial 0 for shorter intervals, for example if
                        // next addition is 1 minute and 03 seconds away do '1:03' instead of just '1:3'
                        String extraZero = "";
                        // The difference is negative, and Java's / and % truncate toward zero, so
                        // the abs of each part gives minutes and seconds. E.g. 900 - 963 gives
                        // "1:03".
                        if (Math.abs(nextAdditionTime - CurrentInfo.instance.time) % 60 < 10) {
                            extraZero = "0";
                        }
                        changeNotificationText("Next addition: " + (Math.abs((nextAdditionTime - CurrentInfo.instance.time) / 60)) + ":" + extraZero + Math.abs((nextAdditionTime - CurrentInfo.instance.time) % 60), (CurrentInfo.instance.time / 60) + ":" + zero + (CurrentInfo.instance.time) % 60 + " Boil Time Left", (CurrentInfo.instance.totalTime * 60) - CurrentInfo.instance.time, CurrentInfo.instance.totalTime * 60, true);

                        //if time is 0, its own second has just run, so an addition at 0 is alerted too
                        if (CurrentInfo.instance.time == 0) {
                            // Passing the full total as progress shows a complete bar.
                            changeNotificationText("Times up!", "Boil Done!", (CurrentInfo.instance.totalTime * 60) - CurrentInfo.instance.time, CurrentInfo.instance.totalTime * 60, false);
                            // Cancelling from inside the task stops further runs, and time stays
                            // at 0.
                            timerTask.cancel();
                            timer.cancel();
                        } else {
                            // Dropping our time value after we've done all our actions with the old one
                            CurrentInfo.instance.time--;
                        }
                    }
                }
            }
        };
        //schedule the timer, after the first x miliseconds the TimerTask will run every y miliseconds
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * update true builds the quiet, low-priority progress notification; false builds a
     * max-priority alert.
     */
    private Notification createNotification(String msg, String title, int progress, int totalTime, boolean update) {
        String channelID;
        String channelName;

        if(!update) {
            channelID = "notifyAlertWithSound";
            channelName = "Notification Timer Alert";
        } else {
            channelID = "notifyProgressQuiet";
            channelName = "Notification Progress Update";
        }

        // Set the channel of the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;

            if(update) { importance = NotificationManager.IMPORTANCE_LOW; }

            // Called on every tick. Re-creating an existing channel ID does not change its
            // importance.
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Priority only matters below Android 8, where there are no channels.
        int priority = Notification.PRIORITY_MAX;

        if(update) { priority = Notification.PRIORITY_LOW; }

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelID);
        notification.setContentTitle(title)
                .setContentText(msg)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSilent(!CurrentInfo.instance.isSoundChecked()) // Current sound setting from the menu
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(priority);

        // If we are setting up the ONGOING update to how much time is left, build this way
        if(update) {
            notification.addAction(android.R.drawable.ic_menu_more, "Open Timer", pendingIntent)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setAutoCancel(false)
                    .setProgress(totalTime, progress, false);

        } else {
            // Build notifications to alert the user of:
            // Upcoming addition
            // Time Is Up
            notification.setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setAutoCancel(true);

            // Below SDK 26 (Oreo) there are no channels, so set the sound directly
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notification.setSound(soundURI, AudioManager.STREAM_NOTIFICATION);
            }
        }

        // Every alert notification built here vibrates for 1 second.
        if(CurrentInfo.instance.isVibrateChecked() && !update) {
            vibrator.vibrate(1000); // Only vibrate the ALERTS 1 second long vibrate
        }

        return notification.build();
    }

    /**
     * Reusing the ID replaces the previous notification instead of adding another.
     */
    public void changeNotificationText(String msg, String title, int progress, int totalTime, boolean update){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notifyID = NOTIFY_ALERT;
        if(update) { notifyID = NOTIFY_PROGRESS; }
        notificationManager.notify(notifyID, createNotification(msg, title, progress, totalTime, update));
    }

    public int getTime(){
        return CurrentInfo.instance.time;
    }

    public void stopTimer(){
        timerTask.cancel();
        timer.cancel();
        CurrentInfo.instance.time = 0;
    }

    public void stopTimerService() {
        Intent intent = new Intent(this, TimerTime.class);
        stopService(intent);
    }

    /**
     * Nulling the color lists makes the next run's first tick start with empty ones.
     */
    @Override
    public void onDestroy() {
        stopTimer();
        CurrentInfo.instance.setChangeColorListGreen(null);
        CurrentInfo.instance.setChangeColorListRed(null);
        stopForeground(true);
        stopTimerService();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        unregisterReceiver(broadcastReceiver);
        wakeLock.release();
        super.onDestroy();
    }
}
