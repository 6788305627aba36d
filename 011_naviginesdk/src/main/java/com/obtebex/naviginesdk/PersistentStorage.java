/*
 * Keeps a bounded log of text messages keyed by creation time and mirrors it into private
 * SharedPreferences. Keys are 13-digit zero-padded millisecond stamps in a TreeMap, so string
 * order matches time order and firstKey is always the oldest. Every change clears mSynchronized,
 * and sync then writes the whole map as stamp:base64 strings. The Timer triggers sync every 10
 * seconds through the Handler, and removeMessages also calls it directly. Each public method is
 * synchronized on the instance.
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

class PersistentStorage
{
    private static final String TAG = "OBTEBEX_SDK.PersistentStorage";
    
    public PersistentStorage(Context context, String tag, int maxSize)
    {
        mContext = context;
        mMaxSize = maxSize;
        mSettings = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage." + tag, Context.MODE_PRIVATE);
        Set<String> msgSet = mSettings.getStringSet("messages", null);
        if (msgSet != null)
        {
            for (String s: msgSet)
            {
                // Base64 text and digit stamps contain no ':', so valid entries split into exactly
                // two parts; anything else is skipped.
                String[] parts = s.split(":");
                if (parts.length == 2)
                    mMessageMap.put(parts[0], parts[1]);
            }
        }
        
        // Stored data may exceed a smaller maxSize; the oldest stamps are dropped and the flag
        // cleared so the trimmed set is written back.
        while (mMessageMap.size() > maxSize)
        {
            mMessageMap.remove(mMessageMap.firstKey());
            mSynchronized = false;
        }
        
        mTimerTask = new TimerTask()
        {
            public void run()
            {
                // The TimerTask runs on the Timer's own thread; posting hands sync to the thread
                // whose Looper the Handler bound to at construction.
                mHandler.post(mRunnable);
            }
        };
        
        mTimer.schedule(mTimerTask, 10000, 10000);
    }
    
    public synchronized void addMessage(String message)
    {
        // For example, 5 ms becomes 0000000000005, which keeps lexical order numeric; a second
        // message in the same millisecond overwrites the first.
        String timeStamp = String.format("%013d", ObtebexSDK.currentTimeMillis());
        // Base64 of the default-charset bytes never contains ':', so the value survives the
        // stamp:value join.
        mMessageMap.put(timeStamp, Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
        while (mMessageMap.size() > mMaxSize)
            mMessageMap.remove(mMessageMap.firstKey());
        mSynchronized = false;
    }
    
    public synchronized List<String> getMessages(long t1, long t2)
    {
        String timeStamp1 = String.format("%013d", t1);
        String timeStamp2 = String.format("%013d", t2);
        List<String> messages = new ArrayList<String>();
        
        for (Map.Entry<String, String> entry: mMessageMap.entrySet())
        {
            // Half-open range: a stamp equal to t1 is included, one equal to t2 is not.
            if (entry.getKey().compareTo(timeStamp1) >= 0 && entry.getKey().compareTo(timeStamp2) < 0)
                messages.add(new String(Base64.decode(entry.getValue(), Base64.NO_WRAP)));
        }
        
        return messages;
    }
    
    public synchronized void removeMessages(long t1, long t2)
    {
        String timeStamp1 = String.format("%013d", t1);
        String timeStamp2 = String.format("%013d", t2);
        
        Iterator<Map.Entry<String, String>> it = mMessageMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().compareTo(timeStamp1) >= 0 && entry.getKey().compareTo(timeStamp2) < 0)
            {
                mSynchronized = false;
                it.remove();
            }
        }
        
        // Persists right away instead of waiting for the timer; it does nothing if no entry
        // matched.
        sync();
    }
    
    public synchronized int size()
    {
        return mMessageMap.size();
    }
    
    public synchronized void sync()
    {
        if (mSynchronized) return;
        // The full set is rebuilt each time, so removed entries also disappear from storage.
        Set<String> msgSet = new TreeSet<String>();
        for (Map.Entry<String, String> entry: mMessageMap.entrySet())
            msgSet.add(entry.getKey() + ":" + entry.getValue());
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putStringSet("messages", msgSet);
        editor.commit();
        mSynchronized = true;
    }
    
    final Runnable mRunnable = new Runnable()
    {
        public void run()
        {
            sync();
        }
    };

    
    private Context               mContext  = null;
    private SharedPreferences     mSettings = null;
    private int                   mMaxSize  = 1000;
    private TreeMap<String,String> mMessageMap = new TreeMap<String,String>();
    private boolean               mSynchronized = true;
    private Handler               mHandler = new Handler();
    private TimerTask             mTimerTask = null;
    private Timer                 mTimer = new Timer();
}
