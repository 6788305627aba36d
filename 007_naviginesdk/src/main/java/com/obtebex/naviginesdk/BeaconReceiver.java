package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

// NOTE: This is special class used to work together with BeaconService.
// To use it you should register this BroadcastReceiver in your AndroidManifest.xml

public class BeaconReceiver extends BroadcastReceiver
{
    private static final String TAG = "OBTEBEX_SDK." + BeaconReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "Received BOOT_COMPLETED");
        
        SharedPreferences settings = context.getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
        // The default is true, so the service starts unless the option was stored as false.
        boolean restartOnTaskRemoved = settings.getBoolean("restart_on_task_removed", true);
        
        if (restartOnTaskRemoved)
        {
            Log.d(TAG, "Starting BeaconService");
            // The intent's action is not checked, so any broadcast delivered here starts the
            // service.
            context.startService(new Intent(context, BeaconService.class));
        }
        else
        {
            Log.d(TAG, "Option 'restart_on_task_removed' is disabled => BeaconService is not started!");
        }
    }
}
