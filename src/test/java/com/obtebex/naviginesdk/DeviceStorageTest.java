package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/** The message store: PersistentStorage and its preferences "ObtebexSDK.PersistentStorage.<name>". */
public class DeviceStorageTest extends SdkTestBase
{
    private static final String PREFS = "ObtebexSDK.PersistentStorage.zones";

    @Before
    public void loadClock()
    {
        assertTrue(ObtebexSDK.loadJNI(app));     // the store's clock is native
    }

    /** Adds each message in a millisecond of its own; returns a time after the last. */
    private static long add(PersistentStorage store, String... messages)
    {
        long t = 0;
        for (String m : messages)
        {
            store.addMessage(m);
            t = ObtebexSDK.currentTimeMillis();
            while (ObtebexSDK.currentTimeMillis() <= t) Thread.yield();
        }
        return t + 1;
    }

    /** The time key of each message, as sync() saved it. */
    private Map<String, Long> saved()
    {
        Map<String, Long> keys = new HashMap<String, Long>();
        for (String s : app.getSharedPreferences(PREFS, 0).getStringSet("messages", new TreeSet<String>()))
        {
            String[] parts = s.split(":");
            keys.put(new String(Base64.decode(parts[1], Base64.NO_WRAP), StandardCharsets.UTF_8), Long.parseLong(parts[0]));
        }
        return keys;
    }

    @Test
    public void syncedMessagesAreSeenByANewStoreOfTheSameName()
    {
        PersistentStorage store = new PersistentStorage(app, "zones", 10);
        long end = add(store, "<Z id=\"5\"/>", "a:b\nc é");
        assertEquals(Arrays.asList("<Z id=\"5\"/>", "a:b\nc é"), store.getMessages(0, end));
        assertTrue(new PersistentStorage(app, "zones", 10).getMessages(0, end).isEmpty());

        store.sync();
        assertEquals(Arrays.asList("<Z id=\"5\"/>", "a:b\nc é"), new PersistentStorage(app, "zones", 10).getMessages(0, end));
        assertTrue(new PersistentStorage(app, "heatmaps", 10).getMessages(0, end).isEmpty());
    }

    @Test
    public void oldestGoFirstRangesAreHalfOpenAndTrimmingIsSaved()
    {
        PersistentStorage store = new PersistentStorage(app, "zones", 3);
        long end = add(store, "m1", "m2", "m3", "m4");
        assertEquals(Arrays.asList("m2", "m3", "m4"), store.getMessages(0, end));
        store.sync();
        Map<String, Long> key = saved();
        assertEquals(Arrays.asList("m2"), store.getMessages(key.get("m2"), key.get("m3")));

        store.removeMessages(key.get("m3"), key.get("m4"));
        store.sync();
        assertEquals(Arrays.asList("m2", "m4"), new PersistentStorage(app, "zones", 3).getMessages(0, end));

        Set<String> entries = new TreeSet<String>(app.getSharedPreferences(PREFS, 0).getStringSet("messages", null));
        entries.add("junk");
        entries.add("1:2:3");
        app.getSharedPreferences(PREFS, 0).edit().putStringSet("messages", entries).commit();
        PersistentStorage smaller = new PersistentStorage(app, "zones", 1);
        assertEquals(Arrays.asList("m4"), smaller.getMessages(0, end));
        smaller.sync();
        assertEquals(1, saved().size());
        assertTrue(saved().containsKey("m4"));
    }
}
