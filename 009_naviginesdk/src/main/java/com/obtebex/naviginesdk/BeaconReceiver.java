/*
 * Starts BeaconService on any broadcast this receiver is registered for, and ignores the intent's
 * action and extras.
 */
package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BeaconReceiver extends BroadcastReceiver
{
	private static final String TAG = "OBTEBEX_SDK.BeaconReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
    {
		context.startService(new Intent(context, BeaconService.class));
	}
}
