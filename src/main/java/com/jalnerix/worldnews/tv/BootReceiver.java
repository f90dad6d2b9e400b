/*
 * On each received broadcast, when the device is connected and the last notification is older than
 * the sync interval or never happened, it reschedules the repeating alarm for NotificationService
 * and starts that service at once. The interval is read from the syncInterv preference in minutes,
 * defaulting to 1440, and lastNotif holds the previous notification time in milliseconds.
 */
package com.jalnerix.worldnews.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class BootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isconnected = false;
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            isconnected = true;
        }
                Long present_time = Calendar.getInstance().getTimeInMillis();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                Long last_notification_time = preferences.getLong("lastNotif", 0);
                Long diff_time = Long.valueOf(0);
                String strInt = preferences.getString("syncInterv", "1440");
                // A non-numeric syncInterv value throws NumberFormatException here.
                int sync = Integer.parseInt(strInt);
                // With no stored time, diff_time stays 0 and only the zero check below lets the
                // run happen.
                if (last_notification_time != 0){
                    diff_time = present_time - last_notification_time;
                }

                if (isconnected) {
                    // Minutes become milliseconds; the default 1440 gives 86,400,000 ms, one day.
                    if ((diff_time > sync*60*1000L)||(last_notification_time == 0)) {

                        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Intent service = new Intent(context, NotificationService.class);
                        // Request code 0 with the same service intent gives a PendingIntent
                        // matching the one from any earlier run, so cancel clears the old schedule
                        // before a new one is set.
                        PendingIntent pending = PendingIntent.getService(context, 0, service, 0);
                        // Cancel alarms
                        manager.cancel(pending);
                        // An interval of 0 or less sets no repeating alarm, but the service is
                        // still started once below.
                        if (sync > 0){
                            long firstMillis = SystemClock.elapsedRealtime(); // first alarm after one interval
                            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstMillis + sync*60*1000,
                                    sync*60*1000, pending);
                        }



                        context.startService(new Intent(context, NotificationService.class));
                    }
                }

    }


}
