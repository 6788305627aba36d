package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/** Location object */
public class Location
{
    /** Location identifier */
    public int id = 0;
    
    /** Location version */
    public int version = 0;
    
    /** Location state (true - modified, false - untouched) */
    public boolean modified = false;
    
    /** Location name */
    public String name = "";
    
    /** Location archive file name */
    public String archiveFile = "";
    
    /** List of sublocations */
    public List<SubLocation> subLocations = new ArrayList<SubLocation>();
    
    public Location()
    {
    }
    
    /**
     * Builds a new sublocation list, each element made through the SubLocation copy constructor,
     * in the same order. cp, name and archiveFile must be non-null.
     */
    public Location(Location cp)
    {
        this.id          = cp.id;
        this.version     = cp.version;
        this.modified    = cp.modified;
        this.name        = new String(cp.name);
        this.archiveFile = new String(cp.archiveFile);
        
        for (int i = 0; i < cp.subLocations.size(); ++i)
            this.subLocations.add(new SubLocation(cp.subLocations.get(i)));
    }
    
    /** Get sublocation by id 
     *  
     * @param id identifier of desired sublocation
     * @return {@link SubLocation} object or null if such sublocation doesn't exist
     */
    public SubLocation getSubLocation(int id)
    {
        // Linear search that returns the first sublocation with a matching id. It returns null
        // when none matches, including when the list is empty.
        for (int i = 0; i < subLocations.size(); ++i)
        {
            SubLocation sub = subLocations.get(i);
            if (sub.id == id)
                return sub;
        }
        return null;
    }
    
    /** Getting venue by id from corresponding location.*/
	public Venue getVenue(int id) 
	{
        // Sublocations are searched in list order and the first hit wins. Returns null when no
        // sublocation holds the id.
        for (SubLocation s: subLocations) {
            Venue x = s.getVenue(id);
            if (x!=null){
                return x;
            }
		}
        return null;
	}
	
    /** Getting zone by id from corresponding location.*/
	public Zone getZone(int id) 
	{
        // Same search order as getVenue: the first sublocation that has the zone wins, otherwise
        // null.
        for (SubLocation s: subLocations) {
            Zone x = s.getZone(id);
            if (x!=null){
                return x;
            }
		}
        return null;
	}
};
