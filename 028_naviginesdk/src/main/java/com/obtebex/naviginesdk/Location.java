package com.obtebex.naviginesdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sublocations and categories are kept in plain lists; every lookup below scans them in order.
 */
public class Location
{
    /// Location identifier
    public int id = 0;
    
    /// Location version
    public int version = 0;
    
    /// Location name
    public String name = "";
    
    /// Location description
    public String description = "";

    /// List of location sublocations
    public List<SubLocation> subLocations = new ArrayList<SubLocation>();

    /// List of venue categories
    public List<Venue.Category> categories = new ArrayList<Venue.Category>();

    /// Path to the map file
    String mapFile = "";
    
    /// Path to the update file
    String updateFile = "";

    /// Path to the actions file
    String actionsFile = "";

    public Location() {}
    
    /**
     * Each sublocation and category is rebuilt through its own copy constructor, so the copy's
     * lists are independent of those in loc. Passing null throws.
     */
    public Location(Location loc)
    {
        this.id          = loc.id;
        this.version     = loc.version;
        this.name        = loc.name;
        this.description = loc.description;
        this.mapFile     = loc.mapFile;
        this.updateFile  = loc.updateFile;
        this.actionsFile = loc.actionsFile;
        
        for (int i = 0; i < loc.subLocations.size(); ++i)
            this.subLocations.add(new SubLocation(loc.subLocations.get(i)));

        for (int i = 0; i < loc.categories.size(); ++i)
            this.categories.add(new Venue.Category(loc.categories.get(i)));
    }

    /**
     * Checks if the location is valid
     * <p>
     * @return {@code true} if location is valid, {@code false} otherwise
     */
    public boolean isValid()
    {
        // Only positive ids count as valid; the default 0 marks a location that was never filled.
        return (this.id > 0);
    }

    /**
     * Retrieves location info
     * <p>
     * @return location info
     */
    public Info getInfo()
    {
        // Carries only the descriptive fields; sublocations, categories and file paths are left
        // out.
        Info info = new Info();
        info.id          = this.id;
        info.version     = this.version;
        info.name        = this.name;
        info.description = this.description;
        return info;
    }

    /**
     * Retrieves a SubLocation by its identifier
     * <p>
     * @param id SubLocation identifier
     * @return reference to SubLocation
     */
    public SubLocation getSubLocation(int id)
    {
        // Linear scan. If ids repeat, the first match in list order wins; null when nothing
        // matches.
        for (int i = 0; i < subLocations.size(); ++i)
        {
            SubLocation subLoc = subLocations.get(i);
            if (subLoc.id == id)
                return subLoc;
        }

        return null;
    }

    /**
     * Retrieves a Beacon from the location by its identifier
     * <p>
     * @param id Beacon identifier
     * @return reference to Beacon
     */
    public Beacon getBeacon(int id)
    {
        // Asks each sublocation in list order and returns the first hit, so a duplicate id in a
        // later sublocation is never reached. Null when none has it.
        for (int i = 0; i < subLocations.size(); ++i)
        {
            Beacon beacon = subLocations.get(i).getBeacon(id);
            if (beacon != null) return beacon;
        }
        return null;
    }

    /**
     * Retrieves a Venue from the location by its identifier
     * <p>
     * @param id Venue identifier
     * @return reference to Venue
     */
    public Venue getVenue(int id)
    {
        // Same first-hit order as getBeacon; null when no sublocation holds the venue.
        for (int i = 0; i < subLocations.size(); ++i)
        {
            Venue venue = subLocations.get(i).getVenue(id);
            if (venue != null) return venue;
        }
        return null;
    }

    /**
     * Retrieves a Category from the location by its identifier
     * <p>
     * @param id Category identifier
     * @return reference to Category
     */
    public Venue.Category getVenueCategory(int id)
    {
        // Categories belong to the whole location, not to a sublocation, so only this list is
        // searched.
        for (int i = 0; i < categories.size(); ++i)
        {
            Venue.Category category = categories.get(i);
            if (category.id == id) return category;
        }
        return null;
    }

    /**
     * Retrieves a Zone from the location by its identifier
     * <p>
     * @param id Zone identifier
     * @return reference to Zone
     */
    public Zone getZone(int id)
    {
        // Same first-hit order as getBeacon; null when no sublocation holds the zone.
        for (int i = 0; i < subLocations.size(); ++i)
        {
            Zone zone = subLocations.get(i).getZone(id);
            if (zone != null) return zone;
        }
        return null;
    }
    
    /**
     * Checks if the location version matches the version of its map archive
     * <p>
     * @return true, if the location version equals the archive version, false otherwise.
     */
    public boolean isLatestVersion()
    {
        // The archive version is read from mapFile on each call. Any mismatch returns false,
        // including an archive older than this object.
        return (this.version == ObtebexSDK.getArchiveVersion(this.mapFile));
    }

    /**
     * Returns the version of the location's map archive.
     * <p>
     * @return archive version
     */
    public int getLatestVersion()
    {
        // Not cached: each call reads mapFile again.
        return ObtebexSDK.getArchiveVersion(this.mapFile);
    }

    /**
     *  Checks if an update file exists for the location. It is checked locally on the disk.
     *  <p>
     *  @return {@code true} if the update file exists, {@code false} otherwise.
     */
    public boolean isModified()
    {
        // Only the file's presence is checked, not its content.
        return (new File(updateFile).exists());
    }

    /**
     * Stores some location information
     */
    public static class Info
    {
        /// Location identifier
        public int id = 0;

        /// Location version
        public int version = 0;

        /// Location name
        public String name = "";

        /// Location description
        public String description = "";

        public Info() {}

        /**
         * Field-by-field copy; passing null throws.
         */
        public Info(Info info)
        {
            this.id          = info.id;
            this.version     = info.version;
            this.name        = info.name;
            this.description = info.description;
        }
    }

    /**
     * This class is used for downloading locations.
     */
    public static class LoadListener
    {
        /**
         * This method is called when the location has been loaded
         * <p>
         * @param locationId the identifier of the loaded location
         */
        public void onFinished(int locationId) {}

        /**
         * This method is called when an error occurred during location loading
         * <p>
         * @param locationId the identifier of the loaded location
         * @param error integer error code
         */
        public void onFailed(int locationId, int error) {}

        /**
         * This method is called when loading progress is updated
         * <p>
         * @param locationId the identifier of corresponding location
         * @param progress progress status
         */
        public void onUpdate(int locationId, int progress) {}

        /**
         * This method is called when the location has been loaded
         * <p>
         * @param locationName the name of the loaded location
         */
        public void onFinished(String locationName) {}

        /**
         * This method is called when an error occurred during location loading
         * <p>
         * @param locationName the name of the loaded location
         * @param error integer error code
         */
        public void onFailed(String locationName, int error) {}

        /**
         * This method is called when loading progress is updated
         * <p>
         * @param locationName the name of corresponding location
         * @param progress progress status
         */
        public void onUpdate(String locationName, int progress) {}
    }
}
