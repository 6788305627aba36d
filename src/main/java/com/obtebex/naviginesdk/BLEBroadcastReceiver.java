/*
 * Forwards batched BLE scan results delivered by broadcast to the SDK's navigation thread, one
 * device measurement per result.
 */
package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class BLEBroadcastReceiver extends BroadcastReceiver
{
    public static final String TAG = "OBTEBEX_SDK.BLEBroadcastReceiver";
    public BLEBroadcastReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the fallback when the callback-type extra is absent, so intents carrying no scan
        // results are ignored.
        int callbackType = intent.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", -1);

        if (callbackType != -1) {
            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
            for (ScanResult sr : scanResults) {
                // Each result has its own try, so one failing result, such as one with no scan
                // record, is logged and the rest are still delivered.
                try {
                    BluetoothDevice device = sr.getDevice();
                    NavigationThread thread = ObtebexSDK.getNavigation();
                    // With no navigation thread the result is dropped.
                    if (thread != null) {
                        thread.provideBluetoothMeasurement(device.getName(), device.getAddress(),
                                sr.getRssi(), sr.getScanRecord().getBytes());
                    }
                } catch (Throwable e) {
                    Logger.d(TAG, 1, Log.getStackTraceString(e));
                }
            }
        }
    }
}
