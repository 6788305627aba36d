// Stands in for the Google Play services class com.google.android.gms.iid.InstanceID (not served by any registry here).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * One instance per process. The token is a random UUID made on first use and kept in the
 * preferences "InstanceID", so it stays the same for this app until its data is cleared.
 */
public class InstanceID
{
    private static InstanceID mInstance = null;

    private final SharedPreferences mPrefs;

    private InstanceID(Context context)
    {
        mPrefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context)
    {
        if (mInstance == null)
            mInstance = new InstanceID(context.getApplicationContext());
        return mInstance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
    {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null)
        {
            token = UUID.randomUUID().toString();
            if (!mPrefs.edit().putString(key, token).commit())
                throw new IOException("Unable to store the token");
        }
        return token;
    }
}
