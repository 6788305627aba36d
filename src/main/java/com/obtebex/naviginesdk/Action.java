package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores action parameters
 */
public class Action {
    /**
     * Beacons are copied one by one so each Action owns its own beacon objects.
     */
    public static class Beacon {
        /**
         * Beacon id
         */
        public int id = 0;
        /**
         * Beacon major
         */
        public int major = 0;
        /**
         * Beacon minor
         */
        public int minor = 0;
        /**
         * Beacon UUID
         */
        public String uuid = "";
        
        /**
         * Default constructor
         */
        public Beacon() {}
        
        /**
         * Copy constructor
         */
        public Beacon(Beacon origin) {
            this.id    = origin.id;
            this.major = origin.major;
            this.minor = origin.minor;
            // A null uuid here throws NullPointerException, so the origin must keep the
            // empty-string default or a real value.
            this.uuid  = new String(origin.uuid);
        }
    }
    
    /**
     * Action id
     */
    public int id = 0;
    /**
     * Action frequency
     */
    public int frequency = 0;
    /**
     * Action priority
     */
    public int priority = 0;
    /**
     * Is action active?
     */
    public boolean active = false;
    /**
     * Action image
     */
    public String image = "";
    /**
     * Action title
     */
    public String title = "";
    /**
     * Action content
     */
    public String content = "";
    /**
     * List of action beacons
     */
    public List<com.obtebex.naviginesdk.Beacon> beacons = new ArrayList<com.obtebex.naviginesdk.Beacon>();
    
    /**
     * Default constructor
     */
    public Action() {}
    
    /**
     * Copy constructor
     */
    public Action(Action origin) {
        this.id        = origin.id;
        this.frequency = origin.frequency;
        this.priority  = origin.priority;
        this.active    = origin.active;
        this.image     = new String(origin.image);
        this.title     = new String(origin.title);
        this.content   = new String(origin.content);
        // The beacon list is copied deeply, so later edits to the copy's beacons or list leave the
        // origin unchanged.
        for(int i = 0; i < origin.beacons.size(); i++)
            this.beacons.add(new com.obtebex.naviginesdk.Beacon(origin.beacons.get(i)));
    }
}
