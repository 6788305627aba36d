/*
 * Stores messages in a SharedPreferences string set, keyed by timestamp, and keeps at most maxSize
 * of them by dropping the oldest. The constructor loads and trims the saved set, then starts a
 * timer that calls sync() every 10 s. addMessage and removeMessages change only the in-memory map
 * and clear mSynchronized. sync() writes the whole map back only when that flag is false. Callers
 * read a time range with getMessages and delete it with removeMessages, which persists at once.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * PersistentStorage keeps a bounded, timestamp-ordered set of messages
 * in shared preferences and periodically synchronizes it to disk.
 */
class PersistentStorage
{
    private static final String TAG = "OBTEBEX_SDK.PersistentStorage";
    private Context                 mContext      = null;
    /**
     * Cap on stored messages. When a new entry pushes the map over it, the smallest key, which is
     * the oldest timestamp, is removed.
     */
    private int                     mMaxSize      = 1000;
    private SharedPreferences       mSettings     = null;
    /**
     * Keys are 13-digit zero-padded millisecond strings, so string order equals time order, and
     * firstKey() is the oldest entry. Values are the Base64 form of each message.
     */
    private TreeMap<String,String>  mMessageMap   = new TreeMap<String,String>();
    /**
     * False whenever the map differs from what was last committed. sync() skips the write while
     * this is true.
     */
    private boolean                 mSynchronized = true;
    
    /**
     * Timer ticks are posted to this Handler, so sync() runs on the looper of the thread that
     * built the storage, not on the Timer thread.
     */
    private Handler                 mHandler     = new Handler();
    private TimerTask               mTimerTask   = null;
    private Timer                   mTimer       = new Timer();
    
    public PersistentStorage(Context context, String location, int maxSize)
    {
        mContext = context;
        mMaxSize = maxSize;
        mSettings = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage." + location, Context.MODE_PRIVATE);
        
        // Initialize message map
        Set<String> messages = mSettings.getStringSet("messages", null);
        if (messages != null)
        {
            Iterator it = messages.iterator();
            while (it.hasNext())
            {
                String message = (String)it.next();
                // Saved entries have the form "key:base64". Neither digits nor the Base64 alphabet
                // contain ':', so a well-formed entry splits into exactly 2 fields. Any other
                // entry is skipped.
                String[] fields = message.split(":");
                if (fields.length == 2)
                    mMessageMap.put(fields[0], fields[1]);
            }
        }
        // Trimming clears the flag so the next sync rewrites the smaller set.
        while (mMessageMap.size() > maxSize)
        {
            mMessageMap.remove(mMessageMap.firstKey());
            mSynchronized = false;
        }
        
        // Start persistence timer
        mTimerTask = new TimerTask() { @Override public void run() {mHandler.post(mRunnable);} };
        // First sync after 10 s, then every 10 s.
        mTimer.schedule(mTimerTask, 10000, 10000);
    }
    
    public synchronized void addMessage(String msg)
    {
        // Example: time 5 ms gives key "0000000000005". Two messages added in the same millisecond
        // share a key, and the later one replaces the earlier.
        String key = String.format("%013d", ObtebexSDK.currentTimeMillis());
        mMessageMap.put(key, Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP));
        while (mMessageMap.size() > mMaxSize)
            mMessageMap.remove(mMessageMap.firstKey());
        mSynchronized = false;
    }
    
    public synchronized List<String> getMessages(long timeBegin, long timeEnd)
    {
        String keyBegin = String.format("%013d", timeBegin);
        String keyEnd   = String.format("%013d", timeEnd);
        List<String> messages = new ArrayList<String>();
        for (Map.Entry<String,String> entry: mMessageMap.entrySet())
        {
            // The range is half-open, [timeBegin, timeEnd), compared on the padded key strings.
            if (entry.getKey().compareTo(keyBegin) >= 0 && entry.getKey().compareTo(keyEnd) < 0)
                messages.add(new String(Base64.decode(entry.getValue(), Base64.NO_WRAP)));
        }
        return messages;
    }
    
    public synchronized void removeMessages(long timeBegin, long timeEnd)
    {
        String keyBegin = String.format("%013d", timeBegin);
        String keyEnd   = String.format("%013d", timeEnd);
        Iterator it = mMessageMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
            if (entry.getKey().compareTo(keyBegin) >= 0 && entry.getKey().compareTo(keyEnd) < 0)
            {
                mSynchronized = false;
                it.remove();
            }
        }
        // Removal is persisted right away instead of waiting for the next timer tick.
        sync();
    }
    
    public synchronized int size()
    {
        return mMessageMap.size();
    }
    
    public synchronized void sync()
    {
        if (mSynchronized)
            return;
        
        // The set is rebuilt as "key:value" strings, which is the exact format the constructor
        // parses.
        TreeSet<String> messages = new TreeSet<String>();
        for (Map.Entry<String,String> entry: mMessageMap.entrySet())
            messages.add(entry.getKey() + ":" + entry.getValue());
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putStringSet("messages", messages);
        editor.commit();
        mSynchronized = true;
    }
    
    final Runnable mRunnable = new Runnable()
    {
        public void run() {sync();}
    };
}
