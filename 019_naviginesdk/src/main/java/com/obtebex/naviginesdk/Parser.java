/*
 * Converts the SDK's map data between XML or text and in-memory objects. parseConfigXml,
 * parseMeasureXml, parseBeaconsXml, parseVersion and parseIniData read raw archive bytes into a
 * Location and its SubLocations. The venues, actions, maps and auth parsers read files from disk
 * into lists or result objects. parseConfigXml has to run first, because the measure and beacon
 * parsers attach their objects only to sublocations it already created, matched by id. Both save
 * methods write their share of each sublocation's shared measureList back into the archive, then
 * set the modified flag and rewrite version.txt. Every parser except parseIniData catches
 * Throwable and reports failure as false or null instead of throwing.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps file parsers
 */
public class Parser
{
    // TAG for log messages
    public static final String TAG = "OBTEBEX_SDK.Parser";
    
    //
    // DEBUG logger 
    // (0 = no messages, higher values show more)
    //
    public static int DEBUG_LEVEL = 0;
    
    // Parse map config.xml file and fill several values related to location
    // @param data raw contents of "config.xml" file
    // @param location Location descriptor
    // @return true if file is parsed successfully
    public static boolean parseConfigXml(byte[] data, Location location)
    {
        // A null location returns false at once, before any logging or parsing.
        if (location == null)
            return false;
        
        // At level 2 the whole file text is logged next to the archive name, decoded with the
        // platform default charset.
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Parsing 'config.xml' (archive file %s)\n%s", location.archiveFile, new String(data)));
        
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The whole byte array is parsed into a DOM tree in one step; malformed XML throws
            // here and ends in the outer catch, which returns false.
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            
            Element rootElem = document.getDocumentElement();
            // The root element must be named exactly "Location" (case-sensitive), or nothing is
            // read and false is returned.
            if (!rootElem.getNodeName().equals("Location"))
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted map file (no 'Location' element in config.xml)!");
                return false;
            }
            
            try
            {
                // getAttribute returns an empty string for a missing attribute, so a missing or
                // non-numeric id makes parseInt throw; the empty catch keeps whatever id the
                // Location already held.
                location.id = Integer.parseInt(rootElem.getAttribute("id"));
            } catch (Throwable ex) {}
            // The name is left empty when the attribute is absent; it is later written back by
            // saveMeasureXml and saveBeaconsXml.
            location.name = rootElem.getAttribute("name");
            
            NodeList nodes = rootElem.getChildNodes();
            // Only the direct children of the root are scanned, so Sublocation elements nested any
            // deeper are not found, and elements with other names are ignored.
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                // Whitespace text nodes and comments between elements are skipped here, so only
                // real elements reach the cast to Element below.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) 
                    continue;
                
                Element elem = (Element)nodes.item(i);
                
                if (elem.getNodeName().equals("Sublocation"))
                {
                    // A fresh SubLocation is built for each Sublocation element and appended to
                    // location.subLocations. The list is never cleared here, so parsing a second
                    // config into the same Location adds a second set.
                    SubLocation subLoc = new SubLocation();
                    
                    try
                    {
                        // Same rule as the location id: a missing or bad id leaves the
                        // SubLocation's initial id. parseMeasureXml and parseBeaconsXml match on
                        // this id and skip id 0.
                        subLoc.id = Integer.parseInt(elem.getAttribute("id"));
                    } catch (Throwable ex) {}
                    subLoc.name = elem.getAttribute("name");
                    // Every sublocation takes its parent's archive path, so code holding only a
                    // SubLocation can still find the archive it came from.
                    subLoc.archiveFile = location.archiveFile;
                        
                    NodeList subNodes = elem.getChildNodes();
                    for (int j = 0; j < subNodes.getLength(); ++j)
                    {
                        if (subNodes.item(j).getNodeType() != Node.ELEMENT_NODE) 
                            continue;
                        
                        Element subElem = (Element)subNodes.item(j);
                        
                        // Files, Metrics and GPS are tested with separate ifs rather than else-if,
                        // and any other child element name falls through without effect.
                        if (subElem.getNodeName().equals("Files"))
                        {
                            // Read files attributes
                            NodeList fileNodes = subElem.getChildNodes();
                            for (int k = 0; k < fileNodes.getLength(); ++k)
                            {
                                // Children are filtered by name rather than by node type; only
                                // element nodes carry the name "File", so the cast below only ever
                                // sees elements.
                                if (fileNodes.item(k).getNodeName().equals("File") == false)
                                    continue;
                                
                                Element fileElem = (Element)fileNodes.item(k);
                                // The type match is case-sensitive. If several File elements share
                                // a type, the last one wins. Example: type="PNG" name="floor.png"
                                // sets pngFile to "floor.png", and type="png" sets nothing.
                                if (fileElem.getAttribute("type").equals("SVG")) subLoc.svgFile = fileElem.getAttribute("name");
                                if (fileElem.getAttribute("type").equals("PNG")) subLoc.pngFile = fileElem.getAttribute("name");
                                if (fileElem.getAttribute("type").equals("JPG")) subLoc.jpgFile = fileElem.getAttribute("name");
                            }
                        }
                        
                        // Metrics give the sublocation's size in meters. Each attribute is read
                        // only when present, so an absent one leaves the SubLocation's initial
                        // value.
                        if (subElem.getNodeName().equals("Metrics"))
                        {
                            // Read metrics in meters
                            if (subElem.hasAttribute("width_meters"))
                            {
                                // A present but non-numeric value such as width_meters="wide"
                                // makes parseFloat throw, which is swallowed, so width keeps its
                                // previous value; width_meters="42.5" sets it to 42.5.
                                try { subLoc.width = Float.parseFloat(subElem.getAttribute("width_meters")); } catch (Throwable err) {}
                            }
                            if (subElem.hasAttribute("height_meters"))
                            {
                                try { subLoc.height = Float.parseFloat(subElem.getAttribute("height_meters")); } catch (Throwable err) {}
                            }
                        }
                        
                        // The GPS element supplies latitude, longitude and azimuth in degrees,
                        // each stored as a float and each optional on its own.
                        if (subElem.getNodeName().equals("GPS"))
                        {
                            // Read geographic location
                            if (subElem.hasAttribute("latitude_deg"))
                            {
                                // Float.parseFloat accepts values like "55.75" or "-3.2e1";
                                // anything it rejects leaves the field untouched, with no error
                                // reported for the file.
                                try { subLoc.gpsLatitude = Float.parseFloat(subElem.getAttribute("latitude_deg")); } catch (Throwable err) {}
                            }
                            if (subElem.hasAttribute("longitude_deg"))
                            {
                                try { subLoc.gpsLongitude = Float.parseFloat(subElem.getAttribute("longitude_deg")); } catch (Throwable err) {}
                            }
                            if (subElem.hasAttribute("azimuth_angle_deg"))
                            {
                                try { subLoc.azimuth = Float.parseFloat(subElem.getAttribute("azimuth_angle_deg")); } catch (Throwable err) {}
                            }
                        }
                    }
                    
                    // The summary is logged only after all children of the Sublocation have been
                    // read, so it shows the final values.
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, String.format(Locale.ENGLISH, "Sub-location #%d ('%s'): svg='%s', png='%s', jpg='%s', width=%.2f, height=%.2f, azimuth=%.2f",
                            subLoc.id, subLoc.name, subLoc.svgFile, subLoc.pngFile, subLoc.jpgFile, subLoc.width, subLoc.height, subLoc.azimuth));
                    
                    // The sublocation is appended only once its whole element has been processed.
                    location.subLocations.add(subLoc);
                }
            }
        }
        catch (Throwable ex)
        {
            // Any exception, including a parse error, lands here. Sublocations appended before the
            // failure stay in location.subLocations even though false is returned.
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return false;
        }
        
        return true;
    }

    //
    // Parse map measure.xml file and fill measureList field
    // @param data raw contents of "measure.xml" file
    // @param location Location descriptor
    // @return true if file is parsed successfully
    //
    public static boolean parseMeasureXml(byte[] data, Location location)
    {
        // A null location returns false before anything is parsed.
        if (location == null)
            return false;
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Parsing 'measure.xml' (archive file %s)", location.archiveFile));
        
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Same DOM parse as parseConfigXml; an XML error is caught at the end and gives false.
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElem = document.getDocumentElement();
            
            // The root must be "Location" here too, and a mismatch returns false without changing
            // any sublocation.
            if (!rootElem.getNodeName().equals("Location"))
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted map file (no 'Location' element in measure.xml)!");
                return false;
            }
            
            NodeList nodes = rootElem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) 
                    continue;
                
                Element elem = (Element)nodes.item(i);
                
                if (elem.getNodeName().equals("Sublocation") == false)
                    continue;
                
                // A missing or non-numeric Sublocation id stays 0 and the whole element is
                // skipped. An id that matches no existing sublocation is skipped too, so
                // parseConfigXml must have filled location.subLocations before this runs.
                int id = 0;
                try
                {
                    id = Integer.parseInt(elem.getAttribute("id"));
                } catch (Throwable ex) {}
                if (id == 0) continue;
                
                // Measurements are attached to the existing SubLocation object; when the lookup
                // yields null, the Sublocation's measurements are dropped.
                SubLocation subLoc = location.getSubLocation(id);
                if (subLoc == null) continue;
                
                NodeList subNodes = elem.getChildNodes();
                // Every element child becomes a MeasureObject, whatever its name. Only "point" and
                // "line" set a type, so other names keep the object's initial type and are still
                // added to the list.
                for (int j = 0; j < subNodes.getLength(); ++j)
                {
                    if (subNodes.item(j).getNodeType() != Node.ELEMENT_NODE) 
                        continue;
                    
                    Element subElem = (Element)subNodes.item(j);
                    MeasureObject object = new MeasureObject();
                    
                    // Missing attributes arrive as empty strings. An empty uuid is handled after
                    // the entries are read.
                    object.name = subElem.getAttribute("name");
                    object.uuid = subElem.getAttribute("uuid");
                    // The parent location id and sublocation id are stamped onto each object, so
                    // it carries its owners' ids once taken out of the list.
                    object.location = location.id;
                    object.subLocation = subLoc.id;
                    
                    // Status text maps to codes: "new" is 1, "mod" is 2, "del" is 3. Any other
                    // value, or none, leaves the status as constructed. saveMeasureXml and
                    // saveBeaconsXml apply the reverse mapping.
                    if (subElem.getAttribute("status").equals("new"))
                        object.status = 1;
                    else if (subElem.getAttribute("status").equals("mod"))
                        object.status = 2;
                    else if (subElem.getAttribute("status").equals("del"))
                        object.status = 3;
                    
                    // A point is type 1 with one coordinate pair taken from kx and ky.
                    if (subElem.getNodeName().equals("point"))
                    {
                        object.type = 1;
                        try { object.kx1 = Float.parseFloat(subElem.getAttribute("kx")); } catch (Throwable ex) {}
                        try { object.ky1 = Float.parseFloat(subElem.getAttribute("ky")); } catch (Throwable ex) {}
                    }
                    
                    if (subElem.getNodeName().equals("line"))
                    {
                        // A line is type 2 with two coordinate pairs, from kx1/ky1 and kx2/ky2.
                        // Each coordinate is parsed on its own, so one bad value leaves only that
                        // field at its default.
                        object.type = 2;
                        try { object.kx1 = Float.parseFloat(subElem.getAttribute("kx1")); } catch (Throwable ex) {}
                        try { object.ky1 = Float.parseFloat(subElem.getAttribute("ky1")); } catch (Throwable ex) {}
                        try { object.kx2 = Float.parseFloat(subElem.getAttribute("kx2")); } catch (Throwable ex) {}
                        try { object.ky2 = Float.parseFloat(subElem.getAttribute("ky2")); } catch (Throwable ex) {}
                    }
                    
                    // Integer.parseInt rejects decimals, so quality="3.5" leaves quality at its
                    // default instead of rounding.
                    try { object.quality = Integer.parseInt(subElem.getAttribute("quality")); } catch (Throwable ex) {}
                    try { object.duration = Integer.parseInt(subElem.getAttribute("duration")); } catch (Throwable ex) {}
                    
                    // Device and time fields are copied as raw strings and become empty when
                    // absent; saveMeasureXml writes them back without escaping.
                    object.deviceId = subElem.getAttribute("deviceId");
                    object.deviceModel = subElem.getAttribute("deviceModel");
                    object.deviceAddress = subElem.getAttribute("deviceAddress");
                    object.deviceFirmware = subElem.getAttribute("deviceFirmware");
                    object.timeLabel = subElem.getAttribute("timeLabel");
                    
                    // Add/initialize all measurement entries
                    NodeList entryNodes = subElem.getChildNodes();
                    // Only children named "entry" are used. Each is turned back into a
                    // self-closing XML string rather than kept as a DOM node, and saveMeasureXml
                    // later writes these strings out verbatim.
                    for (int k = 0; k < entryNodes.getLength(); ++k)
                    {
                        if (entryNodes.item(k).getNodeName().equals("entry") == false)
                            continue;
                        
                        Element entryElem = (Element)entryNodes.item(k);
                        String type = entryElem.getAttribute("type");
                        String bssid = entryElem.getAttribute("bssid");
                        String freq = entryElem.getAttribute("frequency");
                        String power = entryElem.getAttribute("power");
                        String value = entryElem.getAttribute("value");
                        String battery = entryElem.getAttribute("battery");
                        
                        // The string is rebuilt in a fixed attribute order. Example: type="WIFI"
                        // bssid="aa:bb" frequency="0" value="-61" becomes <entry type="WIFI"
                        // bssid="aa:bb" value="-61"/>, with frequency dropped because it is "0".
                        String entry = new String();
                        entry += String.format(Locale.ENGLISH, "<entry type=\"%s\" ", type);
                        // bssid, power and battery are written only when non-empty. type and value
                        // are always written, even as empty strings.
                        if (bssid.length() > 0) entry += String.format(Locale.ENGLISH, "bssid=\"%s\" ", bssid);
                        // A frequency of "0" is treated the same as an absent one and is left out.
                        if (freq.length() > 0 && freq.equals("0") == false) entry += String.format(Locale.ENGLISH, "frequency=\"%s\" ", freq);
                        if (power.length() > 0) entry += String.format(Locale.ENGLISH, "power=\"%s\" ", power);
                        if (battery.length() > 0) entry += String.format(Locale.ENGLISH, "battery=\"%s\" ", battery);
                        entry += String.format(Locale.ENGLISH, "value=\"%s\"/>", value);
                        object.entries.add(entry);
                    }
                    
                    // An object without a uuid gets a random one. If its status is still 0 it is
                    // marked 2 ("mod"), so the next saveMeasureXml writes status="mod" together
                    // with the new uuid.
                    if (object.uuid.length() == 0)
                    {
                        // Object has no uuid, therefore we should create one.
                        object.uuid = UUID.randomUUID().toString();
                        if (object.status == 0) object.status = 2;
                    }
                    // Objects are appended, not matched by uuid, so parsing the same measure.xml
                    // twice into one SubLocation doubles its measureList.
                    subLoc.measureList.add(object);
                    
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, String.format(Locale.ENGLISH, "Sub-location '%s': adding measure object '%s' (%d entries)",
                            subLoc.name, object.name, object.entries.size()));
                }
            }
        }
        catch (Throwable ex)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return false;
        }
        
        return true;
    }

    //
    // Parse map beacons.xml file and add beacons to measureList field
    // @param data raw contents of "beacons.xml" file
    // @param location Location descriptor
    // @return true if file is parsed successfully
    //
    public static boolean parseBeaconsXml(byte[] data, Location location)
    {
        // A null location returns false before any parsing.
        if (location == null)
            return false;
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Parsing 'beacons.xml' (archive file %s)", location.archiveFile));
        
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The beacons file is parsed from memory the same way as measure.xml, and any failure
            // is caught below and returns false.
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElem = document.getDocumentElement();
            
            // The root must be "Location", or false is returned without touching any sublocation.
            if (!rootElem.getNodeName().equals("Location"))
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted map file (no 'Location' element in measure.xml)!");
                return false;
            }
            
            NodeList nodes = rootElem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) 
                    continue;
                
                Element elem = (Element)nodes.item(i);
                
                if (elem.getNodeName().equals("Sublocation") == false)
                    continue;
                
                int id = 0;
                try
                {
                    id = Integer.parseInt(elem.getAttribute("id"));
                } catch (Throwable ex) {}
                // As in parseMeasureXml, a Sublocation with id 0, a missing id or an unknown id is
                // skipped as a whole.
                if (id == 0) continue;
                
                SubLocation subLoc = location.getSubLocation(id);
                if (subLoc == null) continue;
                
                NodeList subNodes = elem.getChildNodes();
                for (int j = 0; j < subNodes.getLength(); ++j)
                {
                    // Only children named "beacon" are taken; because only elements carry that
                    // name, the cast below only sees elements.
                    if (subNodes.item(j).getNodeName().equals("beacon") == false) 
                        continue;
                    
                    Element subElem = (Element)subNodes.item(j);
                    MeasureObject object = new MeasureObject();
                    
                    object.name = subElem.getAttribute("name");
                    object.uuid = subElem.getAttribute("uuid");
                    // Type 3 marks a beacon inside the shared measureList. saveMeasureXml skips
                    // type 3 and saveBeaconsXml writes only type 3, so each file keeps its own
                    // objects.
                    object.type = 3;
                    object.location = location.id;
                    object.subLocation = subLoc.id;
                    
                    // Same status mapping as measure.xml: new is 1, mod is 2, del is 3, and
                    // anything else is left unchanged.
                    if (subElem.getAttribute("status").equals("new"))
                        object.status = 1;
                    else if (subElem.getAttribute("status").equals("mod"))
                        object.status = 2;
                    else if (subElem.getAttribute("status").equals("del"))
                        object.status = 3;
                    
                    // A beacon's position uses only the first coordinate pair, kx1 and ky1, read
                    // from kx and ky.
                    try { object.kx1 = Float.parseFloat(subElem.getAttribute("kx")); } catch (Throwable ex) {}
                    try { object.ky1 = Float.parseFloat(subElem.getAttribute("ky")); } catch (Throwable ex) {}
                    // The beacon's own id attribute is separate from the Sublocation id.
                    // saveBeaconsXml writes id="" for ids of 0 or below, which fails parseInt here
                    // and leaves beaconId at its default.
                    try { object.beaconId = Integer.parseInt(subElem.getAttribute("id")); } catch (Throwable ex) {}
                    try { object.beaconMajor = Integer.parseInt(subElem.getAttribute("major")); } catch (Throwable ex) {}
                    try { object.beaconMinor = Integer.parseInt(subElem.getAttribute("minor")); } catch (Throwable ex) {}
                    // Major, minor and power are whole numbers; any one of them that fails to
                    // parse keeps its default while the others are still read.
                    try { object.beaconPower = Integer.parseInt(subElem.getAttribute("power")); } catch (Throwable ex) {}
                    
                    // Beacons are appended to the same list as the measurement objects, and no
                    // uuid is generated for beacons here.
                    subLoc.measureList.add(object);
                }
            }
        }
        catch (Throwable ex)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return false;
        }
        
        return true;
    }

    //
    // Parse venues file
    //
    // @param venuesFile venues file name
    // @param venues out the parsed file as list of Venue objects.
    // @param venueCategories out the parsed file as list of Venue.Category objects.
    // @return true if the file is parsed successfully, otherwise false.
    //
    public static boolean parseVenuesXml(String venuesFile, List<Venue> venues, List<Venue.Category> venueCategories)
    {
        // The venues parser reads from a file path rather than from archive bytes.
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Parsing venues...");

        // Clear all previously parsed venues
        venues.clear();
        // Both output lists are cleared before the file check, so a missing file leaves them
        // empty. Entries added before a later exception remain in them.
        venueCategories.clear();

        // A missing file returns false without logging at level 0.
        if(new File(venuesFile).exists() == false)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Venues file doesn't exist!");
            return false;
        }

        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The file is parsed straight from disk; XML errors are caught at the end of the
            // method.
            Document document = documentBuilder.parse(new File(venuesFile));
            Element rootElem = document.getDocumentElement();

            // The venues root must be "data", or false is returned with both lists still empty.
            if(!rootElem.getNodeName().equals("data"))
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted venues file (no root 'data' element)!");
                return false;
            }

            NodeList nodes = rootElem.getChildNodes();
            for(int i = 0; i < nodes.getLength(); ++i)
            {
                if(nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;

                Element elem = (Element) nodes.item(i);

                // Venues are found along data/location/sublocations/item/venues/item; categories
                // along data/categories/item. Other children of the root are ignored.
                if(elem.getNodeName().equals("location"))
                {
                    // Look up sub-nodes
                    NodeList subNodes = elem.getChildNodes();
                    for(int j = 0; j < subNodes.getLength(); ++j) {
                        // Each level is filtered by element name only, so sublocation items, venue
                        // lists and venue items are all flattened into the one venues list.
                        if(subNodes.item(j).getNodeName().equals("sublocations") == false)
                            continue;

                        Element subElem = (Element) subNodes.item(j);

                        NodeList subItemNodes = subElem.getChildNodes();

                        for(int k = 0; k < subItemNodes.getLength(); ++k)
                        {
                            if(subItemNodes.item(k).getNodeName().equals("item") == false)
                                continue;

                            // Look up sub-sub nodes
                            Element subItemElem = (Element) subItemNodes.item(k);
                            NodeList venuesNodes = subItemElem.getChildNodes();

                            for(int l = 0; l < venuesNodes.getLength(); ++l)
                            {
                                if(venuesNodes.item(l).getNodeName().equals("venues") == false)
                                    continue;

                                Element venuesElem = (Element) venuesNodes.item(l);
                                NodeList venuesItemNodes = venuesElem.getChildNodes();

                                for(int m = 0; m < venuesItemNodes.getLength(); ++m)
                                {
                                    if(venuesItemNodes.item(m).getNodeName().equals("item") == false)
                                        continue;

                                    Element venuesItemElem = (Element) venuesItemNodes.item(m);
                                    NodeList venuesSubItemNodes = venuesItemElem.getChildNodes();

                                    // Parse Venue
                                    Venue venue = new Venue();
                                    // Each field is read from an element's text content. Unknown
                                    // names are ignored and a repeated name overwrites the earlier
                                    // value. parseInt does not trim, so "<id> 5 </id>" leaves id
                                    // at its default.
                                    for(int n = 0; n < venuesSubItemNodes.getLength(); ++n)
                                    {
                                        if(venuesSubItemNodes.item(n).getNodeType() != Node.ELEMENT_NODE)
                                            continue;

                                        Element venuesSubItemElem = (Element) venuesSubItemNodes.item(n);

                                        // zoneId fills venue.subLocation and category fills
                                        // venue.category; kx and ky are floats. The name, phone,
                                        // image and description texts are copied as they are.
                                        if(venuesSubItemElem.getNodeName().equals("id"))
                                            try { venue.id = Integer.parseInt(venuesSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                        else if(venuesSubItemElem.getNodeName().equals("kx"))
                                            try { venue.kx = Float.parseFloat(venuesSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                        else if(venuesSubItemElem.getNodeName().equals("ky"))
                                            try { venue.ky = Float.parseFloat(venuesSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                        else if(venuesSubItemElem.getNodeName().equals("name"))
                                            venue.name = venuesSubItemElem.getTextContent();
                                        else if(venuesSubItemElem.getNodeName().equals("zoneId"))
                                            try { venue.subLocation = Integer.parseInt(venuesSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                        else if(venuesSubItemElem.getNodeName().equals("category"))
                                            try { venue.category = Integer.parseInt(venuesSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                        else if(venuesSubItemElem.getNodeName().equals("phone"))
                                            venue.phone = venuesSubItemElem.getTextContent();
                                        else if(venuesSubItemElem.getNodeName().equals("image"))
                                            venue.imageUrl = venuesSubItemElem.getTextContent();
                                        else if(venuesSubItemElem.getNodeName().equals("descriptionEn"))
                                            venue.descriptionEn = venuesSubItemElem.getTextContent();
                                        else if(venuesSubItemElem.getNodeName().equals("descriptionRu"))
                                            venue.descriptionRu = venuesSubItemElem.getTextContent();
                                    }

                                    // Venues are added even when no id element was found, in which
                                    // case they keep the default id.
                                    if(DEBUG_LEVEL >= 2)
                                        Log.d(TAG, String.format(Locale.ENGLISH, "Add Venue %d: name=%s; subloc=%d; kx=%.2f; ky=%.2f; category=%d",
                                                venue.id, venue.name, venue.subLocation, venue.kx, venue.ky, venue.category));

                                    // Add Venue
                                    venues.add(venue);
                                }
                            }
                        }
                    }
                } else if(elem.getNodeName().equals("categories")) {
                    // Each categories/item element yields one Venue.Category from its id, nameEn
                    // and nameRu children.
                    NodeList itemNodes = elem.getChildNodes();

                    for(int j = 0; j < itemNodes.getLength(); ++j)
                    {
                        if(itemNodes.item(j).getNodeName().equals("item") == false)
                            continue;

                        Element itemElem = (Element) itemNodes.item(j);
                        NodeList subItemNodes = itemElem.getChildNodes();

                        // Parse VenueCategory
                        Venue.Category category = new Venue.Category();
                        // As with venues, a non-numeric id keeps its default, and later duplicates
                        // of a child name overwrite earlier ones.
                        for(int k = 0; k < subItemNodes.getLength(); ++ k)
                        {
                            if(subItemNodes.item(k).getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            Element subItemElem = (Element) subItemNodes.item(k);
                            if(subItemElem.getNodeName().equals("id"))
                                try { category.id = Integer.parseInt(subItemElem.getTextContent()); } catch(Throwable ex) {}
                            else if(subItemElem.getNodeName().equals("nameEn"))
                                category.nameEn = subItemElem.getTextContent();
                            else if(subItemElem.getNodeName().equals("nameRu"))
                                category.nameRu = subItemElem.getTextContent();
                        }

                        if(DEBUG_LEVEL >= 2)
                            Log.d(TAG, String.format(Locale.ENGLISH, "Add Venue.Category %d: name=%s", category.id, category.nameEn));

                        // Add VenueCategory
                        venueCategories.add(category);
                    }
                }
            }

        } catch(Throwable ex) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return false;
        }

        return true;
    }

    //
    // Parse actions file
    //
    // @param actionsFile actions file name
    // @param actions out the parsed file as list of Action objects.
    // @return true if the file is parsed successfully, otherwise false.
    //
    public static boolean parseActionsXml(String actionsFile, List<Action> actions)
    {
        // The action list is filled only from beacon items that carry actions.
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "Parsing actions " + actionsFile);

        // Clear all previously parsed actions
        actions.clear();

        // The list is cleared before this check, so a missing file returns false with the list
        // empty.
        if(new File(actionsFile).exists() == false) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Actions file doesn't exist!");
            return false;
        }

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(actionsFile));
            Element rootElem = document.getDocumentElement();

            // The root must be named "data" before the nested lookups below run.
            if(rootElem.getNodeName().equals("data") == false) {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted actions file (no root 'data' element)!");
                return false;
            }

            // Look up sub-nodes
            {
                // getElementsByTagName searches descendants only, never the element itself, so the
                // file must hold a second "data" element inside the root. If that element, or the
                // location or sublocations element, is absent, item(0) yields null, the
                // dereference throws, and the catch returns false.
                Element dataElem = (Element)rootElem.getElementsByTagName("data").item(0);
                Element locationElem = (Element)dataElem.getElementsByTagName("location").item(0);
                Element sublocationsElem = (Element)locationElem.getElementsByTagName("sublocations").item(0);
                NodeList subLocItemNodes = sublocationsElem.getChildNodes();
                // Only the first sublocations element under the first location is read; its "item"
                // children are the sublocations.
                for (int i = 0; i < subLocItemNodes.getLength(); ++i)
                {
                    if (!subLocItemNodes.item(i).getNodeName().equals("item"))
                        continue;

                    Element subLocItemElem = (Element) subLocItemNodes.item(i);
                    NodeList subLocItemSubNodes = subLocItemElem.getChildNodes();

                    for (int ii = 0; ii < subLocItemSubNodes.getLength(); ++ii)
                    {
                        // Within each sublocation item, only children named "beacons" hold beacon
                        // entries.
                        if (!subLocItemSubNodes.item(ii).getNodeName().equals("beacons"))
                            continue;

                        Element beaconsElem = (Element) subLocItemSubNodes.item(ii);
                        NodeList beaconItemNodes = beaconsElem.getChildNodes();
                        for (int j = 0; j < beaconItemNodes.getLength(); ++j)
                        {
                            if (beaconItemNodes.item(j).getNodeName().equals("item") == false)
                                continue;

                            // Parse Beacon
                            Element beaconItemElem = (Element) beaconItemNodes.item(j);
                            // One Action.Beacon is built per beacon item and shared by every
                            // action listed under it.
                            Action.Beacon beacon = new Action.Beacon();
                            NodeList beaconSubItemNodes = beaconItemElem.getChildNodes();
                            for (int k = 0; k < beaconSubItemNodes.getLength(); ++k)
                            {
                                if (beaconSubItemNodes.item(k).getNodeType() != Node.ELEMENT_NODE)
                                    continue;

                                // Parse Beacons. Look up sub-sub nodes
                                Element beaconSubItemElem = (Element) beaconSubItemNodes.item(k);
                                // Beacon fields are read in document order. The same Beacon
                                // reference is added to each action, so fields that come after the
                                // actions element still show up in the lists it was added to.
                                if (beaconSubItemElem.getNodeName().equals("id"))
                                    try { beacon.id = Integer.parseInt(beaconSubItemElem.getTextContent()); } catch (Throwable ex) {}
                                else if (beaconSubItemElem.getNodeName().equals("major"))
                                    try { beacon.major = Integer.parseInt(beaconSubItemElem.getTextContent()); } catch (Throwable ex) {}
                                else if (beaconSubItemElem.getNodeName().equals("minor"))
                                    try { beacon.minor = Integer.parseInt(beaconSubItemElem.getTextContent()); } catch (Throwable ex) {}
                                else if (beaconSubItemElem.getNodeName().equals("uuid"))
                                    beacon.uuid = new String(beaconSubItemElem.getTextContent());
                                else if(beaconSubItemElem.getNodeName().equals("actions")) {
                                    // Each "item" under actions describes an action that is
                                    // triggered by this beacon.
                                    NodeList actionItemNodes = beaconSubItemElem.getChildNodes();

                                    // Parse Action
                                    for(int n = 0; n < actionItemNodes.getLength(); ++n) {
                                        if(actionItemNodes.item(n).getNodeName().equals("item") == false)
                                            continue;

                                        Element actionItemElem = (Element)actionItemNodes.item(n);
                                        Action action = new Action();
                                        NodeList actionSubItemNodes = actionItemElem.getChildNodes();
                                        // Only element children are read; "active" counts as true
                                        // only when its text is exactly "1".
                                        for(int m = 0; m < actionSubItemNodes.getLength(); ++m) {
                                            // Parse Action Item
                                            if(actionSubItemNodes.item(m).getNodeType() != Node.ELEMENT_NODE)
                                                continue;

                                            Element actionSubItemElem = (Element) actionSubItemNodes.item(m);
                                            if(actionSubItemElem.getNodeName().equals("id"))
                                                try { action.id = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                            else if(actionSubItemElem.getNodeName().equals("frequency"))
                                                try { action.frequency = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                            else if(actionSubItemElem.getNodeName().equals("priority"))
                                                try { action.priority = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable ex) {}
                                            else if(actionSubItemElem.getNodeName().equals("active"))
                                                action.active = (actionSubItemElem.getTextContent().equals("1"));
                                            else if(actionSubItemElem.getNodeName().equals("image"))
                                                action.image = actionSubItemElem.getTextContent();
                                            else if(actionSubItemElem.getNodeName().equals("title"))
                                                action.title = actionSubItemElem.getTextContent();
                                            else if(actionSubItemElem.getNodeName().equals("content"))
                                                action.content = actionSubItemElem.getTextContent();
                                        }

                                        // Add Action
                                        if(action.id != 0) {
                                            // Try to find action with id
                                            int d = 0;
                                            // Actions with id 0 are dropped. Otherwise a linear
                                            // search looks for an action with the same id already
                                            // in the list, which makes the merge quadratic in the
                                            // number of actions.
                                            while(d < actions.size() && actions.get(d).id != action.id)
                                                ++d;

                                            // When the id already exists, the newly parsed fields
                                            // are discarded and only the beacon is added to the
                                            // existing action. Example: beacons A and B both list
                                            // action 5, so one Action 5 results with beacons [A,
                                            // B] and the title from A's copy.
                                            if(d < actions.size()) {
                                                // We have found action with id. update beacons
                                                action = actions.get(d);
                                                action.beacons.add(beacon);
                                            } else {
                                                // Add action and parsed beacon
                                                action.beacons.add(beacon);
                                                // A new id adds the fresh action with this beacon as
                                                // its first entry.
                                                actions.add(action);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // At level 2 the merged list is logged after all beacons are processed, so each
                // line shows the final beacon count per action.
                if(DEBUG_LEVEL >= 2) {
                    for(int i = 0; i < actions.size(); ++i) {
                        Action action = actions.get(i);
                        Log.d(TAG, String.format(Locale.ENGLISH, "Add Action %d: title=%s (%d beacons)",
                                action.id, action.title, action.beacons.size()));
                    }
                }
            }
        } catch(Throwable ex) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return false;
        }

        return true;
    }

    //
    // Parse location version
    // @param data raw contents of "version.txt" file
    // @param location Location descriptor
    // @return true if the version is parsed successfully
    //
    public static boolean parseVersion(byte[] data, Location location)
    {
        // A null location or null data throws inside the try and ends as false.
        try
        {
            // An empty array gives len 0, so data[-1] throws ArrayIndexOutOfBoundsException, which
            // is caught and reported as false.
            int len = data.length;
            String versionStr = null;
            
            // A trailing '+' marks locally modified data. Example: bytes "12+" set modified to
            // true and parse "12". Bytes "12" leave modified as it was, since the else branch
            // never clears it.
            if (data[len - 1] == '+')
            {
                location.modified = true;
                versionStr = new String(data, 0, len - 1);
            }
            else
            {
                versionStr = new String(data, 0, len);
            }
            
            // parseInt does not trim, so a trailing newline as in "12\n" throws and the method
            // returns false. saveVersion writes no newline, so its output reads back cleanly.
            location.version = Integer.parseInt(versionStr);
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, location.modified ?
                    String.format(Locale.ENGLISH, "Version %d*", location.version) :
                    String.format(Locale.ENGLISH, "Version %d", location.version));
            return true;
        }
        catch (Throwable ex)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return false;
        }
    }
    
    //
    // Parse ini-data and store its values in location.MP as "section.key"
    // @param data data of ini-file
    // @param fileName ini-file name
    // @return true if the file is parsed successfully
    //
    public static boolean parseIniData(byte[] data, String fileName, Location location)
    {
        // Unlike the other parsers this one catches nothing, so a null data array throws to the
        // caller; otherwise it returns true once the loop finishes.
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Parsing ini-data '%s'", fileName));
        
        // The bytes are decoded with the platform default charset and split on '\n'. For CRLF
        // files the trim below removes the leftover '\r'.
        String iniStr = new String(data);
        String[] lines = iniStr.split("\n");
        String section = "";
        for (int i = 0; i < lines.length; ++i)
        {
            String line = lines[i].trim();
            
            // Blank lines and lines starting with '#' are skipped.
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            
            // A bracketed line starts a new section that applies to every following key. Keys
            // before any section get an empty section, so "scale=2" is stored under ".scale".
            if (line.startsWith("[") && line.endsWith("]"))
            {
                // "[Map]" gives the section "Map"; spaces inside the brackets are kept.
                section = line.substring(1, line.length() - 1);
            }
            else
            {
                // Only the first '=' splits the line, so "a = b=c" gives key "a" and value "b=c".
                // Lines with no '=' are ignored.
                int pos = line.indexOf("=");
                if (pos >= 0)
                {
                    String key = line.substring(0, pos).trim();
                    String value = line.substring(pos + 1, line.length()).trim();
                    String complexKey = section + "." + key;
                    Log.d(TAG, String.format(Locale.ENGLISH, "%s.%s = %s", section, key, value));
                    // Example: under section [Map], the line "scale = 2.5" stores the key
                    // "Map.scale" with the value "2.5".
                    location.MP.put(complexKey, value);
                }
            }
        }
        
        return true;
    }
    
    //
    // Write 'measure.xml' file into the location archive
    // @param location Location structure
    //
    public static boolean saveMeasureXml(Location location)
    {
        // A null location returns false and nothing is written.
        if (location == null)
            return false;
        
        // The whole measure.xml is built in memory and written in one call at the end.
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlBuilder.append(String.format(Locale.ENGLISH, "<Location name=\"%s\" id=\"%d\">\n", location.name, location.id));
        
        // Every sublocation is written, even one with an empty measureList, which gives an empty
        // Sublocation element.
        for (int i = 0; i < location.subLocations.size(); ++i)
        {
            SubLocation subLoc = location.subLocations.get(i);
            xmlBuilder.append(String.format(Locale.ENGLISH, "  <Sublocation name=\"%s\" id=\"%d\">\n", subLoc.name, subLoc.id));
            
            for (int j = 0; j < subLoc.measureList.size(); ++j)
            {
                String statusAttr = "";
                MeasureObject object = subLoc.measureList.get(j);
                // Beacons (type 3) belong in beacons.xml, so they are left out here.
                if (object.type == 3) continue;
                // An empty uuid is filled here and stored back on the object, so later saves reuse
                // the same uuid.
                if (object.uuid.length() == 0) object.uuid = UUID.randomUUID().toString();
                
                // This is the reverse of the parser's mapping: 1, 2 and 3 become new, mod and del.
                // Any other status writes no attribute, which leaves a stray space before '>'.
                switch (object.status)
                {
                    case 1: statusAttr = "status=\"new\""; break;
                    case 2: statusAttr = "status=\"mod\""; break;
                    case 3: statusAttr = "status=\"del\""; break;
                    default: break;
                }
                
                switch (object.type)
                {
                    case 1:
                    {
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, String.format(Locale.ENGLISH, "Save measurements: point %s", object.name));
                        
                        // Locale.ENGLISH keeps '.' as the decimal separator, so Float.parseFloat
                        // in parseMeasureXml can read back the %.6f coordinates. Only the name is
                        // escaped; the other attributes are written as stored.
                        xmlBuilder.append(String.format(Locale.ENGLISH, "    <point name=\"%s\" uuid=\"%s\" kx=\"%.6f\" ky=\"%.6f\" quality=\"%d\" duration=\"%d\" deviceModel=\"%s\" deviceFirmware=\"%s\" deviceId=\"%s\" deviceAddress=\"%s\" timeLabel=\"%s\" %s>\n",
                            escapeXml(object.name), object.uuid, object.kx1, object.ky1, object.quality, object.duration,
                            object.deviceModel, object.deviceFirmware, object.deviceId, object.deviceAddress, object.timeLabel, statusAttr));
                        
                        // The entries are the prebuilt entry strings made by parseMeasureXml and
                        // are written unchanged. A null list is skipped, which gives an empty
                        // point element.
                        for (int k = 0; object.entries != null && k < object.entries.size(); ++k)
                            xmlBuilder.append("      " + object.entries.get(k) + "\n");
                        
                        xmlBuilder.append("    </point>\n\n");
                        break;
                    }
                    // A line writes both coordinate pairs with kx1/ky1/kx2/ky2 names, matching
                    // what parseMeasureXml reads for "line" elements.
                    case 2:
                    {
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, String.format(Locale.ENGLISH, "Save measurements: line %s", object.name));
                        
                        xmlBuilder.append(String.format(Locale.ENGLISH, "    <line name=\"%s\" uuid=\"%s\" kx1=\"%.6f\" ky1=\"%.6f\" kx2=\"%.6f\" ky2=\"%.6f\" quality=\"%d\" duration=\"%d\" deviceModel=\"%s\" deviceFirmware=\"%s\" deviceId=\"%s\" deviceAddress=\"%s\" timeLabel=\"%s\" %s>\n",
                            escapeXml(object.name), object.uuid, object.kx1, object.ky1, object.kx2, object.ky2,
                            object.quality, object.duration, object.deviceModel, object.deviceFirmware,
                            object.deviceId, object.deviceAddress, object.timeLabel, statusAttr));
                        
                        for (int k = 0; object.entries != null && k < object.entries.size(); ++k)
                            xmlBuilder.append("      " + object.entries.get(k) + "\n");
                        
                        xmlBuilder.append("    </line>\n\n");
                        break;
                    }
                    // Objects whose type is neither 1 nor 2 are not written, so they vanish from
                    // the file on the next save.
                    default: break;
                }
            }
            xmlBuilder.append("  </Sublocation>\n");
        }
        xmlBuilder.append("</Location>\n");
        
        // The document goes into the archive entry measure.xml, encoded with the default charset.
        // A negative return counts as failure and leaves modified and version.txt unchanged.
        if (NativeUtils.jniZipWriteFile(location.archiveFile, "measure.xml", xmlBuilder.toString().getBytes()) < 0)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Unable to write 'measure.xml'!");
            return false;
        }
        
        // Once written, the location is flagged modified and version.txt is rewritten with a '+'
        // suffix. true is returned whatever saveVersion reports.
        location.modified = true;
        saveVersion(location);
        return true;
    }
    
    //
    // Write 'beacons.xml' file into the location archive
    // @param location Location structure
    //
    public static boolean saveBeaconsXml(Location location) 
    {
        // A null location returns false and nothing is written.
        if (location == null)
            return false;
        
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlBuilder.append(String.format(Locale.ENGLISH, "<Location name=\"%s\" id=\"%d\">\n", location.name, location.id));
            
        for (int i = 0; i < location.subLocations.size(); ++i)
        {
            SubLocation subLoc = location.subLocations.get(i);
            xmlBuilder.append(String.format(Locale.ENGLISH, "  <Sublocation name=\"%s\" id=\"%d\">\n", subLoc.name, subLoc.id));
            
            for (int j = 0; j < subLoc.measureList.size(); ++j)
            {
                MeasureObject object = subLoc.measureList.get(j);
                // Only beacons (type 3) are written here, the exact complement of saveMeasureXml.
                if (object.type != 3) continue;
                
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Save beacons: beacon %s", object.name));
                
                String idStr = "";
                // Ids of 0 or below are written as an empty attribute. Example: beaconId 7 writes
                // id="7", while beaconId 0 writes id="".
                if (object.beaconId > 0)
                {
                    idStr = String.format(Locale.ENGLISH, "%d", object.beaconId);
                }
                
                String statusAttr = "";
                switch (object.status)
                {
                    case 1: statusAttr = "status=\"new\""; break;
                    case 2: statusAttr = "status=\"mod\""; break;
                    case 3: statusAttr = "status=\"del\""; break;
                    default: break;
                }
                
                // The beacon is written as one self-closing element. The uuid is written as
                // stored, even when empty, because no uuid is generated for beacons.
                xmlBuilder.append(String.format(Locale.ENGLISH, "    <beacon id=\"%s\" name=\"%s\" uuid=\"%s\" major=\"%d\" minor=\"%d\" power=\"%d\" kx=\"%.6f\" ky=\"%.6f\" %s/>\n",
                    idStr, escapeXml(object.name), object.uuid, object.beaconMajor, object.beaconMinor, object.beaconPower,
                    object.kx1, object.ky1, statusAttr));
            }
            xmlBuilder.append("  </Sublocation>\n");
        }
        xmlBuilder.append("</Location>\n");
        
        // A negative result from the native zip writer means failure, and the method returns
        // before modified is set.
        if (NativeUtils.jniZipWriteFile(location.archiveFile, "beacons.xml", xmlBuilder.toString().getBytes()) < 0)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Unable to write 'beacons.xml'!");
            return false;
        }
        
        // As with measure.xml, a successful write marks the location modified and rewrites the
        // version with '+'.
        location.modified = true;
        saveVersion(location);
        return true;
    }
    
    //
    // Save location version in archive file
    // @param location Location structure
    //
    public static boolean saveVersion(Location location)
    {
        // A null location returns false.
        if (location == null)
            return false;
        
        // Example: version 12 with modified true gives "12+", and with modified false gives "12".
        // parseVersion and parseMapsXml strip the '+' when reading back.
        String versionStr = location.modified ?
            String.format(Locale.ENGLISH, "%d+", location.version) :
            String.format(Locale.ENGLISH, "%d", location.version);
        
        // The text goes into the archive entry version.txt with no trailing newline.
        if (NativeUtils.jniZipWriteFile(location.archiveFile, "version.txt", versionStr.getBytes()) < 0)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Unable to write 'version.txt'!");
            return false;
        }
        
        return true;
    }

    //
    // parseMapsXml
    // @param context application context
    // @param filename XML file name
    // @return List of parsed location descriptors (LocationInfo)
    //
    public static List<LocationInfo> parseMapsXml(Context context, String filename)
    {
        // This returns null for a missing file, a bad root or any exception, and a possibly empty
        // list otherwise.
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Parsing '%s'", filename));
        
        // A missing maps file returns null rather than an empty list.
        if (new File(filename).exists() == false)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Maps file does not exist!");
            return null;
        }
        
        try
        {
            // The list is created inside the try and returned only when parsing completes; a
            // failure part-way through returns null instead of a partial list.
            List<LocationInfo> infoList = new ArrayList<LocationInfo>();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(filename));
            Element rootElem = document.getDocumentElement();
            
            if (rootElem.getNodeName().equals("data") == false)
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted maps file (no 'data' element)!");
                return null;
            }
            
            NodeList nodes = rootElem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                // Maps are read along data/maps/item, and each item becomes one LocationInfo.
                if (nodes.item(i).getNodeName().equals("maps") == false)
                    continue;
                
                NodeList itemNodes = ((Element)nodes.item(i)).getChildNodes();
                for (int j = 0; j < itemNodes.getLength(); ++j)
                {
                    if (itemNodes.item(j).getNodeName().equals("item") == false)
                        continue;
                    
                    LocationInfo info = new LocationInfo();
                    Element itemElem = (Element)itemNodes.item(j);
                    NodeList subNodes = itemElem.getChildNodes();
                    for (int k = 0; k < subNodes.getLength(); ++k)
                    {
                        if (subNodes.item(k).getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        
                        Element subElem = (Element)subNodes.item(k);
                        // The id, title, description and version children fill the info fields; an
                        // unparsable number keeps its default.
                        if (subElem.getNodeName().equals("id"))
                        {
                            try { info.id = Integer.parseInt(subElem.getTextContent()); } catch (Throwable ex) {}
                        }
                        else if (subElem.getNodeName().equals("title"))
                        {
                            info.title = new String(subElem.getTextContent());
                        }
                        else if (subElem.getNodeName().equals("description"))
                        {
                            info.description = new String(subElem.getTextContent());
                        }
                        else if (subElem.getNodeName().equals("version"))
                        {
                            try { info.serverVersion = Integer.parseInt(subElem.getTextContent()); } catch (Throwable ex) {}
                        }
                    }
                    
                    // Get local version & modified flag for the location
                    String versionStr = LocationLoader.getLocalVersion(context, info.title);
                    // The local version comes from LocationLoader by title, and a null result
                    // leaves the local fields at their defaults.
                    if (versionStr != null)
                    {
                        if (versionStr.endsWith("+"))
                        {
                            info.localModified = true;
                            // Example: a local string "7+" sets localModified and parses 7, which
                            // matches the format saveVersion writes.
                            versionStr = versionStr.substring(0, versionStr.length() - 1);
                        }
                        try { info.localVersion = Integer.parseInt(versionStr); } catch (Throwable ex) {}
                    }
                    
                    // Update location archive file name
                    info.archiveFile = LocationLoader.getLocationFile(context, info.title);
                    // The archive path is also resolved by title, so two items with the same title
                    // share one local archive and one local version.
                    infoList.add(info);
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, String.format(Locale.ENGLISH, "Adding map [id=%d, title='%s', server_version=%d, local_version=%d]",
                            info.id, info.title, info.serverVersion, info.localVersion));
                }
            }
            return infoList;
        }
        catch (Throwable ex)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    //
    // parseAuthXml
    // @param filename XML file name
    // @return authentication info (UserInfo), null if error occured
    //
    public static UserInfo parseAuthXml(String filename)
    {
        // Success requires a parsed file with no error element, exactly one user element, and
        // nonzero id and active values.
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Parsing '%s'", filename));
        
        // A missing file returns null.
        if (new File(filename).exists() == false)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Auth file does not exist!");
            return null;
        }
        
        try
        {
            UserInfo ui = new UserInfo();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(filename));
            Element rootElem = document.getDocumentElement();
            
            // The root must be named "data", or null is returned.
            if (rootElem.getNodeName().equals("data") == false)
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted auth file (no 'data' element)!");
                return null;
            }
            
            // getElementsByTagName matches descendants at any depth, so an "error" element
            // anywhere under the root rejects the whole file.
            NodeList nodes = rootElem.getElementsByTagName("error");
            if (nodes.getLength() >= 1)
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Authentication error!");
                return null;
            }
            
            nodes = rootElem.getElementsByTagName("user");
            // Exactly one "user" element at any depth is required; zero or more than one returns
            // null.
            if (nodes.getLength() != 1 || nodes.item(0).getNodeType() != Node.ELEMENT_NODE)
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted auth file (no 'user' element)!");
                return null;
            }
            
            Element elem = (Element)nodes.item(0);
            NodeList subNodes = elem.getChildNodes();
            for (int i = 0; i < subNodes.getLength(); ++i)
            {
                if (subNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element subElem = (Element)subNodes.item(i);
                // Only direct element children of the user element are read; unknown names are
                // ignored.
                if (subElem.getNodeName().equals("id"))
                {
                    try { ui.id = Integer.parseInt(subElem.getTextContent()); } catch (Throwable ex) {}
                }
                else if (subElem.getNodeName().equals("active"))
                {
                    try { ui.active = Integer.parseInt(subElem.getTextContent()); } catch (Throwable ex) {}
                }
                else if (subElem.getNodeName().equals("name"))
                {
                    ui.name = new String(subElem.getTextContent());
                }
                else if (subElem.getNodeName().equals("company_name"))
                {
                    ui.company = new String(subElem.getTextContent());
                }
                else if (subElem.getNodeName().equals("email"))
                {
                    ui.email = new String(subElem.getTextContent());
                }
                else if (subElem.getNodeName().equals("hash"))
                {
                    ui.hash = new String(subElem.getTextContent());
                }
            }
            
            // A user with id 0 or active 0, including one where those fields are missing or not
            // numeric, counts as an authentication failure and gives null.
            if (ui.id != 0 && ui.active != 0)
                return ui;
            
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Authentication error!");
            return null;
        }
        catch (Throwable ex)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    //
    // Escape all incorrect XML symbols in string
    // @param str string to escape
    // @return escaped string
    //
    public static String escapeXml(String str)
    {
        // '&' must be replaced first; otherwise the '&' introduced by "&lt;" would be escaped
        // again into "&amp;lt;". Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null
        // argument throws NullPointerException.
        str = str.replaceAll("&", "&amp;");
        str = str.replaceAll("<", "&lt;");
        str = str.replaceAll(">", "&gt;");
        str = str.replaceAll("'", "&apos;");
        str = str.replaceAll("\"", "&quot;");
        return str;
    }
    public static String unescapeXml(String str)
    {
        // "&amp;" is replaced last, so "&amp;lt;" decodes to the text "&lt;" and not to "<". This
        // is the reverse of escapeXml's order.
        str = str.replaceAll("&quot;", "\"");
        str = str.replaceAll("&apos;", "'");
        str = str.replaceAll("&gt;", ">");
        str = str.replaceAll("&lt;", "<");
        str = str.replaceAll("&amp;", "&");
        return str;
    }

    public static String nodeToStr(Node node)
    {
        // Only element nodes are converted; text, comment and other nodes return null.
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return null;

        StringBuilder builder = new StringBuilder();
        builder.append("<").append(node.getNodeName());
        NamedNodeMap nodeMap = node.getAttributes();
        // Each attribute is written as name="value" in the order the NamedNodeMap gives, with the
        // value taken as returned by getNodeValue.
        for (int i = 0; i < nodeMap.getLength(); ++i)
        {
            Node attrNode = nodeMap.item(i);
            if (attrNode.getNodeType() != Node.ATTRIBUTE_NODE)
                continue;
            builder.append(String.format(Locale.ENGLISH, " %s=\"%s\"", attrNode.getNodeName(), attrNode.getNodeValue()));
        }
        // The result is always self-closing, so child nodes and text content are dropped. Example:
        // <entry type="WIFI" value="-61"> gives <entry type="WIFI" value="-61"/>.
        builder.append("/>");

        return builder.toString();
    }

    public static boolean logMessage(String logFile, String line, boolean append)
    {
        // A null or empty path returns false without touching the file system.
        if (logFile == null || logFile.length() == 0)
            return false;

        try
        {
            // The file is opened and closed on every call. With append false it is truncated
            // first, and no newline is added, so the caller has to include one in line.
            FileWriter fw = new FileWriter(logFile, append);
            fw.write(line);
            fw.close();
            return true;
        }
        catch (Throwable ex)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(ex));
                Log.e(TAG, "Unable to open/write output log file " + logFile);
            }
            // Open or write failures are logged at level 1 and reported as false, never thrown.
            return false;
        }
    }
}
