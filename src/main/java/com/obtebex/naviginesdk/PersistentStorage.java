/*
 * Keeps a bounded, time-ordered log of text messages in memory and mirrors it into a private
 * SharedPreferences file. Each message is keyed by its millisecond timestamp, zero-padded to 13
 * digits so that the TreeMap's string order matches time order. Values are Base64, so they never
 * contain the ":" used to join key and value when persisting. The mutators only mark the map as
 * changed, and only sync() writes it back to storage.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** \file PersistentStorage.java
 *  \brief (Private header) This file contains internal PersistentStorage class definition
 */

class PersistentStorage
{
    private static final String TAG = "OBTEBEX_SDK.PersistentStorage";

    // Application context
    private Context         mContext  = null;
    /**
     * Upper bound on stored entries; once it is exceeded, the oldest keys are dropped first.
     */
    private int             mMaxSize  = 1000;
    private SharedPreferences mSettings = null;
    private TreeMap<String,String> mMessageMap = new TreeMap<String,String>();
    /**
     * False whenever the in-memory map differs from the set last written to preferences.
     */
    private boolean mSynchronized = true;
    private long    mSyncTime = 0;
    
    public PersistentStorage(Context context, String name, int maxSize)
    {
        mContext  = context;
        mMaxSize  = maxSize;
        mSettings = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage." + name, Context.MODE_PRIVATE);
        mSyncTime = ObtebexSDK.currentTimeMillis();
        
        Set<String> msgSet = mSettings.getStringSet("messages", null);
        if (msgSet != null) {
            for (String s: msgSet) {
                // Stored entries that do not split into exactly two parts are skipped.
                String[] parts = s.split(":");
                if (parts.length == 2) mMessageMap.put(parts[0], parts[1]);
            }
        }
        
        // Trimming on load clears the flag, so the shortened set is written on the next sync.
        while (mMessageMap.size() > maxSize) {
            mMessageMap.remove(mMessageMap.firstKey());
            mSynchronized = false;
        }
    }
    
    public synchronized void addMessage(String message)
    {
        // For example, 42 becomes 0000000000042. Two messages added in the same millisecond share
        // a key, so the later one replaces the earlier.
        String timestamp = String.format("%013d", ObtebexSDK.currentTimeMillis());
        mMessageMap.put(timestamp, Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
        while (mMessageMap.size() > mMaxSize) mMessageMap.remove(mMessageMap.firstKey());
        mSynchronized = false;
    }
    
    public synchronized List<String> getMessages(long t1, long t2)
    {
        String timeStamp1 = String.format("%013d", t1);
        String timeStamp2 = String.format("%013d", t2);
        List<String> messages = new ArrayList<String>();
        for (Map.Entry<String,String> entry: mMessageMap.entrySet()) {
            // Keeps keys in the half-open range [t1, t2).
            if (entry.getKey().compareTo(timeStamp1) >= 0 && entry.getKey().compareTo(timeStamp2) < 0)
                messages.add(new String(Base64.decode(entry.getValue(), Base64.NO_WRAP)));
        }
        return messages;
    }
    
    public synchronized void removeMessages(long t1, long t2)
    {
        String timeStamp1 = String.format("%013d", t1);
        String timeStamp2 = String.format("%013d", t2);
        Iterator<Map.Entry<String,String>> it = mMessageMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,String> entry = it.next();
            if (entry.getKey().compareTo(timeStamp1) >= 0 && entry.getKey().compareTo(timeStamp2) < 0) {
                mSynchronized = false;
                it.remove();
            }
        }
    }

    public synchronized int size()
    {
        return mMessageMap.size();
    }

    public synchronized long getSyncTime()
    {
        return mSyncTime;
    }
    
    public synchronized void sync()
    {
        // Nothing changed, so only the sync time is refreshed and the write is skipped.
        if (mSynchronized) {
            mSyncTime = ObtebexSDK.currentTimeMillis();
            return;
        }
        
        TreeSet<String> msgSet = new TreeSet<String>();
        for (Map.Entry<String,String> entry: mMessageMap.entrySet()) msgSet.add(entry.getKey() + ":" + entry.getValue());
        
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putStringSet("messages", msgSet);
        // commit() writes synchronously before the flag is set.
        editor.commit();
        
        mSynchronized = true;
        mSyncTime = ObtebexSDK.currentTimeMillis();
    }
}
