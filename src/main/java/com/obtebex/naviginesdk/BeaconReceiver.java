/*
 * Relays every broadcast this receiver gets to BeaconService by logging the action and then
 * starting that service.
 */
package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BeaconReceiver extends BroadcastReceiver
{
    private static final String TAG = "Obtebex.BeaconReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive " + intent.getAction());
        // Runs on each broadcast; an already running service is not duplicated but receives
        // another start request.
        context.startService(new Intent(context, BeaconService.class));
    }
}
