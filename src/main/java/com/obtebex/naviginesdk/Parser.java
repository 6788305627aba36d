/*
 * Reads and writes the XML, text and JSON files that describe a map location and the app's
 * settings, filling Location, SubLocation, MeasureObject, Venue, Zone, Action, LocationInfo and
 * UserInfo objects. parseConfigXml builds the list of sub-locations from config.xml. The measure,
 * beacon, venue and zone parsers then attach data only to sub-locations found through that
 * location, so config.xml has to be parsed first. The save methods rebuild measure.xml and
 * beacons.xml from each sub-location's shared measureList and write them into the location's
 * archive through NativeUtils. They then rewrite version.txt with a trailing '+', which
 * parseVersion reads back as the modified flag.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

////////////////////////////////////////////////////////////////////////////////////////////
public class Parser
{
    /**
     * Log tag passed to every Logger.d call in this class.
     */
    public static final String TAG = "OBTEBEX_SDK.Parser";

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseConfigXml(byte[] data, Location location)
    {
        // Stays true unless an exception reaches the catch below. A null location or a wrong root
        // element leaves through an early return instead.
        boolean result = true;
        if (location == null) return false;
        Logger.d(TAG, 2, "Parsing 'config.xml' from archive file " + location.archiveFile);

        try
        {
            // Prepare to parse XML file
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The whole byte array is parsed at once into a DOM tree. Malformed XML or null data
            // throws here and ends in the catch, which makes the method return false.
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElement = document.getDocumentElement();
            // Only the document element's name is checked. Sub-locations are read only as direct
            // children of this Location element, so deeper Sublocation elements are ignored.
            if (!rootElement.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in config.xml)!");
                return false;
            }

            // Parse location id and name
            try {location.id = Integer.parseInt(rootElement.getAttribute("id"));} catch (Throwable e) {}
            if (location.id <= 0);
            // If the id attribute is missing or not a number, the parse above fails silently and
            // location.id keeps whatever value it had. getAttribute yields an empty string for a
            // missing attribute, so name is never null here.
            location.name = rootElement.getAttribute("name");

            // Parse sub-locations contained in this location
            NodeList childNodes = rootElement.getChildNodes();

            // Walks the direct children only. Text and comment nodes between elements are skipped
            // by the node type test before the cast to Element.
            for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++)
            {
                if (childNodes.item(nodeIndex).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)(childNodes.item(nodeIndex));
                if (elem.getNodeName().equals("Sublocation"))
                {
                    // A fresh SubLocation is built for each Sublocation element. It is appended
                    // even when its id fails to parse, so the list can hold repeated or default
                    // ids.
                    SubLocation subLoc = new SubLocation();
                    try {subLoc.id = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                    subLoc.name = elem.getAttribute("name");
                    // The archive path and the parent's id are copied in, so location.id must
                    // already be parsed at this point for subLoc.location to carry the right
                    // value.
                    subLoc.archiveFile = location.archiveFile;
                    subLoc.location = location.id;
                    NodeList grandNodes = elem.getChildNodes();
                    for (int i = 0; i < grandNodes.getLength(); i++)
                    {
                        if (grandNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element child = (Element)(grandNodes.item(i));
                        // Within Files, only children named File are read. If several share a
                        // type, the last one wins because each match overwrites the field. Types
                        // are compared case-sensitively, so a type written as svg is ignored.
                        if (child.getNodeName().equals("Files"))
                        {
                            NodeList list = child.getChildNodes();
                            for (int j = 0; j < list.getLength(); ++j)
                            {
                                if (!list.item(j).getNodeName().equals("File")) continue;
                                Element fileElem = (Element)(list.item(j));
                                if (fileElem.getAttribute("type").equals("SVG"))
                                {
                                    subLoc.svgFile = fileElem.getAttribute("name");
                                }
                                if (fileElem.getAttribute("type").equals("PNG"))
                                {
                                    subLoc.pngFile = fileElem.getAttribute("name");
                                }
                                if (fileElem.getAttribute("type").equals("JPG"))
                                {
                                    subLoc.jpgFile = fileElem.getAttribute("name");
                                }
                            }
                        }
                        // Width and height in meters are set only when the attribute exists and
                        // parses as a float; otherwise the SubLocation keeps its default.
                        // parseZonesXml later multiplies vertex coordinates by these two values.
                        if (child.getNodeName().equals("Metrics"))
                        {
                            if (child.hasAttribute("width_meters"))
                            {
                                try {subLoc.width = Float.parseFloat(child.getAttribute("width_meters"));} catch (Throwable e) {}
                            }
                            if (child.hasAttribute("height_meters"))
                            {
                                try {subLoc.height = Float.parseFloat(child.getAttribute("height_meters"));} catch (Throwable e) {}
                            }
                        }
                        if (child.getNodeName().equals("GPS"))
                        {
                            // Latitude, longitude and azimuth are parsed as float degrees. A
                            // missing or malformed attribute leaves that field at its default,
                            // while the other two are still read.
                            if (child.hasAttribute("latitude_deg"))
                            {
                                try {subLoc.gpsLatitude = Float.parseFloat(child.getAttribute("latitude_deg"));} catch (Throwable e) {}
                            }
                            if (child.hasAttribute("longitude_deg"))
                            {
                                try {subLoc.gpsLongitude = Float.parseFloat(child.getAttribute("longitude_deg"));} catch (Throwable e) {}
                            }
                            if (child.hasAttribute("azimuth_angle_deg"))
                            {
                                try {subLoc.azimuth = Float.parseFloat(child.getAttribute("azimuth_angle_deg"));} catch (Throwable e) {}
                            }
                        }
                    }
                    Logger.d(TAG, 2, "Sub-location #" + subLoc.id + " (" + subLoc.name + "): svg='" + subLoc.svgFile + "', png='" + subLoc.pngFile + "', jpg='" + subLoc.jpgFile +  "', width=" + subLoc.width + ", height=" + subLoc.height + ", azimuth=" + subLoc.azimuth);
                    // The sub-location is added only after all its children are read. An exception
                    // part way through therefore leaves it out, while sub-locations added earlier
                    // stay in location.subLocations.
                    location.subLocations.add(subLoc);
                }
            }
        }
        catch (Throwable e)
        {
            // Any exception is logged with its stack trace and turns the result to false.
            // Sub-locations already added before the failure are not removed from the list.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseMeasureXml(byte[] data, Location location)
    {
        boolean result = true;
        if (location == null) return false;
        // The log names the archive so that errors from several locations can be told apart.
        Logger.d(TAG, 2, "Parsing 'measure.xml' from archive file " + location.archiveFile);

        try
        {
            // Prepare to parse XML file
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElement = document.getDocumentElement();
            if (!rootElement.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in measure.xml)!");
                return false;
            }

            // Parse sub-locations
            NodeList childNodes = rootElement.getChildNodes();

            for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++)
            {
                if (childNodes.item(nodeIndex).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)(childNodes.item(nodeIndex));
                if (elem.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                    // The id must parse to a positive number and match a sub-location that is
                    // already loaded. Otherwise the whole Sublocation element is skipped without
                    // an error.
                    if (subLocId <= 0) continue;
                    SubLocation subLoc = location.getSubLocation(subLocId);
                    if (subLoc == null) continue;

                    // Parse contents of this sub-location
                    NodeList subNodes = elem.getChildNodes();
                    for (int i = 0; i < subNodes.getLength(); i++)
                    {
                        if (subNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element child = (Element)(subNodes.item(i));
                        // Every element child becomes a MeasureObject, whatever its tag. Only the
                        // point and line tags set the type and coordinates below, so other tags
                        // keep the defaults of a new MeasureObject and are still added.
                        MeasureObject object = new MeasureObject();

                        object.name = child.getAttribute("name");
                        object.uuid = child.getAttribute("uuid");
                        object.location = location.id;
                        object.subLocation = subLoc.id;
                        // The status attribute maps new, mod and del to their constants. Any other
                        // value, or none, leaves the default status, which the uuid check below
                        // compares with zero.
                        if (child.getAttribute("status").equals("new"))
                            object.status = MeasureObject.STATUS_NEW;
                        else if (child.getAttribute("status").equals("mod"))
                            object.status = MeasureObject.STATUS_MOD;
                        else if (child.getAttribute("status").equals("del"))
                            object.status = MeasureObject.STATUS_DEL;

                        // A point stores its single position in kx1/ky1, read from the attributes
                        // kx and ky.
                        if (child.getNodeName().equals("point"))
                        {
                            object.type = MeasureObject.MEASURE_POINT;
                            try {object.kx1 = Float.parseFloat(child.getAttribute("kx"));} catch (Throwable e) {}
                            try {object.ky1 = Float.parseFloat(child.getAttribute("ky"));} catch (Throwable e) {}
                        }

                        // A line reads both ends, kx1/ky1 and kx2/ky2, from attributes of the same
                        // names.
                        if (child.getNodeName().equals("line"))
                        {
                            object.type = MeasureObject.MEASURE_LINE;
                            try {object.kx1 = Float.parseFloat(child.getAttribute("kx1"));} catch (Throwable e) {}
                            try {object.ky1 = Float.parseFloat(child.getAttribute("ky1"));} catch (Throwable e) {}
                            try {object.kx2 = Float.parseFloat(child.getAttribute("kx2"));} catch (Throwable e) {}
                            try {object.ky2 = Float.parseFloat(child.getAttribute("ky2"));} catch (Throwable e) {}
                        }

                        // quality and duration are integers, and a missing or non-numeric
                        // attribute leaves the default. The device fields and timeLabel are plain
                        // strings, empty when absent.
                        try {object.quality = Integer.parseInt(child.getAttribute("quality"));} catch (Throwable e) {}
                        try {object.duration = Integer.parseInt(child.getAttribute("duration"));} catch (Throwable e) {}
                        object.deviceId = child.getAttribute("deviceId");
                        object.deviceModel = child.getAttribute("deviceModel");
                        object.timeLabel = child.getAttribute("timeLabel");

                        // Each entry child is kept as a rebuilt one-line XML string rather than as
                        // separate fields. saveMeasureXml writes these strings back as they are.
                        NodeList entryNodes = child.getChildNodes();
                        for (int j = 0; j < entryNodes.getLength(); j++)
                        {
                            if (!entryNodes.item(j).getNodeName().equals("entry")) continue;
                            Element entryElem = (Element)(entryNodes.item(j));
                            String type   = entryElem.getAttribute("type");
                            String bssid  = entryElem.getAttribute("bssid");
                            String freq   = entryElem.getAttribute("frequency");
                            String power  = entryElem.getAttribute("power");
                            String value  = entryElem.getAttribute("value");
                            String battery = entryElem.getAttribute("battery");
                            // Values are escaped again because getAttribute returns them
                            // unescaped. type and value are always written; bssid, power and
                            // battery only when non-empty; frequency also not when it is "0". With
                            // type "A", bssid "b1", frequency "0", power "" and value "-70", the
                            // result is <entry type="A" bssid="b1" value="-70"/>.
                            String entry = new String();
                            entry += String.format(Locale.ENGLISH, "<entry type=\"%s\" ", escapeXml(type));
                            if (bssid.length() > 0)
                                entry += String.format(Locale.ENGLISH, "bssid=\"%s\" ", escapeXml(bssid));
                            if (freq.length() > 0 && !freq.equals("0"))
                                entry += String.format(Locale.ENGLISH, "frequency=\"%s\" ", escapeXml(freq));
                            if (power.length() > 0)
                                entry += String.format(Locale.ENGLISH, "power=\"%s\" ", escapeXml(power));
                            if (battery.length() > 0)
                                entry += String.format(Locale.ENGLISH, "battery=\"%s\" ", escapeXml(battery));
                            entry += String.format(Locale.ENGLISH, "value=\"%s\"/>", escapeXml(value));
                            object.entries.add(entry);
                        }

                        // An object with no uuid gets a random one. If it also had no status, it
                        // is marked as modified so that the new uuid counts as a change. An
                        // explicit status is kept as it is.
                        if (object.uuid.length() == 0)
                        {
                            object.uuid = UUID.randomUUID().toString();
                            if (object.status == 0)
                                object.status = MeasureObject.STATUS_MOD;
                        }
                        // Objects are appended, so parsing the same file twice into one Location
                        // duplicates them.
                        subLoc.measureList.add(object);
                        Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding measure object '" + object.name + "' (" + object.entries.size() + " entries)");
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // A failure part way through leaves the objects already appended in their
            // sub-locations.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseBeaconsXml(byte[] data, Location location)
    {
        boolean result = true;
        if (location == null) return false;
        Logger.d(TAG, 2, "Parsing 'beacons.xml' from archive file " + location.archiveFile);

        try
        {
            // Prepare to parse XML file
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElement = document.getDocumentElement();
            if (!rootElement.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in beacons.xml)!");
                return false;
            }

            // Parse sub-locations
            NodeList childNodes = rootElement.getChildNodes();

            for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++)
            {
                if (childNodes.item(nodeIndex).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)(childNodes.item(nodeIndex));
                if (elem.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                    // As with measures, an unknown or non-positive sub-location id skips the whole
                    // element without an error.
                    if (subLocId <= 0) continue;
                    SubLocation subLoc = location.getSubLocation(subLocId);
                    if (subLoc == null) continue;

                    // Parse contents of this sub-location
                    NodeList subNodes = elem.getChildNodes();
                    for (int i = 0; i < subNodes.getLength(); i++)
                    {
                        // Only children named beacon are read. The check is on the node name, so
                        // text nodes and other elements are skipped before the cast.
                        if (!subNodes.item(i).getNodeName().equals("beacon")) continue;
                        Element child = (Element)(subNodes.item(i));
                        // Beacons share measureList with points and lines and are told apart by
                        // type BEACON. saveMeasureXml skips them and saveBeaconsXml writes only
                        // them.
                        MeasureObject object = new MeasureObject();

                        object.name = child.getAttribute("name");
                        object.uuid = child.getAttribute("uuid");
                        object.type = MeasureObject.BEACON;
                        object.location = location.id;
                        object.subLocation = subLoc.id;
                        if (child.getAttribute("status").equals("new"))
                            object.status = MeasureObject.STATUS_NEW;
                        else if (child.getAttribute("status").equals("mod"))
                            object.status = MeasureObject.STATUS_MOD;
                        else if (child.getAttribute("status").equals("del"))
                            object.status = MeasureObject.STATUS_DEL;

                        // The position uses the same kx1/ky1 fields as a point. The beacon id,
                        // major, minor and both power values are integers that keep their defaults
                        // when missing or malformed.
                        try {object.kx1 = Float.parseFloat(child.getAttribute("kx"));} catch (Throwable e) {}
                        try {object.ky1 = Float.parseFloat(child.getAttribute("ky"));} catch (Throwable e) {}
                        try {object.beaconId = Integer.parseInt(child.getAttribute("id"));} catch (Throwable e) {}
                        try {object.beaconMajor = Integer.parseInt(child.getAttribute("major"));} catch (Throwable e) {}
                        try {object.beaconMinor = Integer.parseInt(child.getAttribute("minor"));} catch (Throwable e) {}
                        try {object.beaconPower = Integer.parseInt(child.getAttribute("power"));} catch (Throwable e) {}
                        try {object.beaconPowerNav = Integer.parseInt(child.getAttribute("powerNav"));} catch (Throwable e) {}
                        Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding beacon '" + object.name + "'");
                        subLoc.measureList.add(object);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Beacons added before the exception remain in their sub-locations.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseVenuesXml(byte[] data, Location location)
    {
        boolean result = true;
        if (location == null) return false;
        Logger.d(TAG, 2, "Parsing 'venues.xml' from archive file " + location.archiveFile);

        try
        {
            // Prepare to parse XML file
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElement = document.getDocumentElement();
            if (!rootElement.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in venues.xml)!");
                return false;
            }
            // Parse sub-locations
            NodeList childNodes = rootElement.getChildNodes();

            for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++)
            {
                if (childNodes.item(nodeIndex).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)(childNodes.item(nodeIndex));
                if (elem.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                    // A positive id matching a loaded sub-location is required; otherwise its
                    // venues are skipped.
                    if (subLocId <= 0) continue;
                    SubLocation subLoc = location.getSubLocation(subLocId);
                    if (subLoc == null) continue;
                    // Parse contents of this sub-location
                    NodeList subNodes = elem.getChildNodes();
                    for (int i = 0; i < subNodes.getLength(); i++)
                    {
                        // Only Venue children are read. id, kx, ky and categoryId come from
                        // attributes, while the text fields come from child elements.
                        if (!subNodes.item(i).getNodeName().equals("Venue")) continue;
                        Venue venue = new Venue();
                        // Each venue carries the ids of its location and sub-location so it can be
                        // placed without its parent objects.
                        venue.location = location.id;
                        venue.subLocation = subLoc.id;
                        Element venueElem = (Element)(subNodes.item(i));
                        try {venue.id = Integer.parseInt(venueElem.getAttribute("id"));} catch (Throwable e) {}
                        try {venue.kx = Float.parseFloat(venueElem.getAttribute("kx"));} catch (Throwable e) {}
                        try {venue.ky = Float.parseFloat(venueElem.getAttribute("ky"));} catch (Throwable e) {}
                        try {venue.category = Integer.parseInt(venueElem.getAttribute("categoryId"));} catch (Throwable e) {}

                        NodeList venueSubNodes = venueElem.getChildNodes();
                        // Unknown children are ignored, and a repeated child overwrites the
                        // earlier value. getTextContent also includes the text of any elements
                        // nested inside the child.
                        for (int j = 0; j < venueSubNodes.getLength(); j++)
                        {
                            if (venueSubNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                            Element venueSubElem = (Element)(venueSubNodes.item(j));
                            if (venueSubElem.getTagName().equals("name"))
                                venue.name = venueSubElem.getTextContent();
                            else if (venueSubElem.getTagName().equals("description"))
                                venue.description = venueSubElem.getTextContent();
                            else if (venueSubElem.getTagName().equals("phone"))
                                venue.phone = venueSubElem.getTextContent();
                            else if (venueSubElem.getTagName().equals("image"))
                                venue.image = venueSubElem.getTextContent();
                        }

                        Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding venue '" + venue.name + "'");
                        // The venue is added even if its id failed to parse.
                        subLoc.venues.add(venue);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Venues already added before an exception are kept.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }


    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseZonesXml(byte[] data, Location location)
    {
        boolean result = true;
        if (location == null) return false;
        Logger.d(TAG, 2, "Parsing 'zones.xml' from archive file " + location.archiveFile);

        try
        {
            // Prepare to parse XML file
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElement = document.getDocumentElement();
            if (!rootElement.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in zones.xml)!");
                return false;
            }

            // Parse sub-locations
            NodeList childNodes = rootElement.getChildNodes();

            for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++)
            {
                if (childNodes.item(nodeIndex).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)(childNodes.item(nodeIndex));
                if (elem.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                    // A positive id matching a loaded sub-location is required, since the vertices
                    // below need its width and height.
                    if (subLocId <= 0) continue;
                    SubLocation subLoc = location.getSubLocation(subLocId);
                    if (subLoc == null) continue;

                    // Parse contents of this sub-location
                    NodeList zoneList = elem.getElementsByTagName("Zone");
                    // getElementsByTagName searches all descendants, so Zone elements at any depth
                    // under the sub-location are found, in document order.
                    for (int i = 0; i < zoneList.getLength(); i++)
                    {
                        Element zoneElem = (Element)zoneList.item(i);
                        Zone Z = new Zone();
                        try {Z.id = Integer.parseInt(zoneElem.getAttribute("id"));} catch(Throwable e) {}
                        Z.uuid = zoneElem.getAttribute("uuid");
                        Z.name = zoneElem.getAttribute("name");
                        Z.color = zoneElem.getAttribute("color");

                        // Zones whose id is missing, non-numeric or not positive are dropped
                        // together with their vertices.
                        if (Z.id > 0)
                        {
                            // Vertices are also collected from any depth inside the zone, in
                            // document order, which sets the order of the polygon points.
                            NodeList vertexList = zoneElem.getElementsByTagName("Vertex");
                            for (int j = 0; j < vertexList.getLength(); j++)
                            {
                                Element vertexElem = (Element)vertexList.item(j);
                                float kx = 0.0f;
                                float ky = 0.0f;
                                try {kx = Float.parseFloat(vertexElem.getAttribute("kx"));} catch (Throwable e) {}
                                try {ky = Float.parseFloat(vertexElem.getAttribute("ky"));} catch (Throwable e) {}
                                // Vertex coordinates are scaled by the sub-location's size. For
                                // example, kx 0.25 and ky 0.5 on a sub-location 40 wide and 20
                                // high give the point (10, 10). A missing coordinate becomes 0.
                                Z.points.add(new LocationPoint(subLoc.id, kx * subLoc.width, ky * subLoc.height));
                            }
                            Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding zone " + Z.id + " [name=" + Z.name + ", points=" + Z.points.size() + "]");
                            subLoc.zones.add(Z);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Zones added before the failure stay in the sub-location.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }


    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseVersion(byte[] data, Location location)
    {
        boolean result = true;
        if (location == null) return false;

        try
        {
            // The content is a decimal number, optionally followed by '+', which is the form
            // saveVersion writes for a modified location. "12+" gives version 12 with modified
            // true, and "12" gives 12 with modified false.
            int len = data.length;
            // Empty data makes data[len-1] throw. The outer catch then returns false without
            // touching the location; null data ends the same way.
            if (data[len-1] == '+')
            {
                location.version  = 0;
                location.modified = true;
                // The bytes are decoded with the platform charset. A non-numeric body leaves
                // version at 0, while modified is still set from the last byte.
                try {location.version = Integer.parseInt(new String(data, 0, len - 1));} catch (Throwable e){}
            }
            else
            {
                location.version  = 0;
                location.modified = false;
                try {location.version = Integer.parseInt(new String(data, 0, len));} catch (Throwable e){}
            }

        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseActionsXml(String inFile, List<Action> actions)
    {
        Logger.d(TAG, 2, "Parsing actions");
        // The list is cleared first, so on any failure the caller gets an empty or partly filled
        // list along with false.
        actions.clear();

        // A missing file is reported and returns false before any parsing.
        if (!(new File(inFile)).exists())
        {
            Logger.d(TAG, 1, "Actions file doesn't exist!");
            return false;
        }

        try
        {
            // Parse XML file
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(inFile));
            Element rootElement = document.getDocumentElement();
            // The root element must be named data; otherwise false is returned with the list still
            // empty.
            if (!rootElement.getNodeName().equals("data"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted actions file (no root 'data' element)!");
                return false;
            }

            // getElementsByTagName looks only at descendants. The expected path is therefore a
            // data element inside the root data element, then the first location and its first
            // sublocations. If any of these is absent, the null dereference throws and the method
            // returns false.
            Element dataElement = (Element)(rootElement.getElementsByTagName("data").item(0));
            Element locationElem = (Element)(dataElement.getElementsByTagName("location").item(0));
            Element sublocationsElem = (Element)(locationElem.getElementsByTagName("sublocations").item(0));

            NodeList subLocItemNodes = sublocationsElem.getChildNodes();
            for (int i = 0; i < subLocItemNodes.getLength(); i++)
            {
                // Each item under sublocations may hold a beacons element; any other children of
                // the item are ignored.
                if (!subLocItemNodes.item(i).getNodeName().equals("item")) continue;
                Element subLocItemElem = (Element)(subLocItemNodes.item(i));

                NodeList subLocItemSubNodes = subLocItemElem.getChildNodes();
                for (int ii = 0; ii < subLocItemSubNodes.getLength(); ii++)
                {
                    if (subLocItemSubNodes.item(ii).getNodeName().equals("beacons"))
                    {
                        Element beaconsElem = (Element)(subLocItemSubNodes.item(ii));

                        NodeList beaconItemNodes = beaconsElem.getChildNodes();
                        for (int j = 0; j < beaconItemNodes.getLength(); j++)
                        {
                            if (!beaconItemNodes.item(j).getNodeName().equals("item")) continue;
                            // One Beacon object is created per beacon item, and the same reference
                            // is added to each of its actions. Fields read after the actions
                            // element therefore still show up in those actions.
                            Beacon beacon = new Beacon();
                            Element beaconItemElem = (Element)(beaconItemNodes.item(j));

                            NodeList beaconSubItemNodes = beaconItemElem.getChildNodes();
                            for (int k = 0; k < beaconSubItemNodes.getLength(); k++)
                            {
                                // Beacon fields come from child element text. Numbers that fail to
                                // parse keep their defaults, and the uuid is copied into a new
                                // String.
                                if (beaconSubItemNodes.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
                                Element beaconSubItemElem = (Element)(beaconSubItemNodes.item(k));
                                if (beaconSubItemElem.getNodeName().equals("id"))
                                {
                                    try {beacon.id = Integer.parseInt(beaconSubItemElem.getTextContent());} catch (Throwable e) {}
                                }
                                else if (beaconSubItemElem.getNodeName().equals("major"))
                                {
                                    try {beacon.major = Integer.parseInt(beaconSubItemElem.getTextContent());} catch (Throwable e) {}
                                }
                                else if (beaconSubItemElem.getNodeName().equals("minor"))
                                {
                                    try {beacon.minor = Integer.parseInt(beaconSubItemElem.getTextContent());} catch (Throwable e) {}
                                }
                                else if (beaconSubItemElem.getNodeName().equals("uuid"))
                                {
                                    beacon.uuid = new String(beaconSubItemElem.getTextContent());
                                }
                                else if (beaconSubItemElem.getNodeName().equals("actions"))
                                {
                                    NodeList actionItemNodes = beaconSubItemElem.getChildNodes();
                                    for (int n = 0; n < actionItemNodes.getLength(); n++)
                                    {
                                        if (!actionItemNodes.item(n).getNodeName().equals("item")) continue;
                                        Element actionItemElem = (Element)(actionItemNodes.item(n));
                                        // Each action item becomes a new Action with its fields
                                        // read from child elements. active is true only for the
                                        // exact text 1.
                                        Action action = new Action();

                                        NodeList actionSubItemNodes = actionItemElem.getChildNodes();
                                        for (int m = 0; m < actionSubItemNodes.getLength(); m++)
                                        {
                                            if (actionSubItemNodes.item(m).getNodeType() != Node.ELEMENT_NODE) continue;
                                            Element actionSubItemElem = (Element)(actionSubItemNodes.item(m));
                                            if (actionSubItemElem.getNodeName().equals("id"))
                                            {
                                                try {action.id = Integer.parseInt(actionSubItemElem.getTextContent());} catch (Throwable e) {}
                                            }
                                            else if (actionSubItemElem.getNodeName().equals("frequency"))
                                            {
                                                try {action.frequency = Integer.parseInt(actionSubItemElem.getTextContent());} catch (Throwable e) {}
                                            }
                                            else if (actionSubItemElem.getNodeName().equals("priority"))
                                            {
                                                try {action.priority = Integer.parseInt(actionSubItemElem.getTextContent());} catch (Throwable e) {}
                                            }
                                            else if (actionSubItemElem.getNodeName().equals("active"))
                                            {
                                                action.active = actionSubItemElem.getTextContent().equals("1");
                                            }
                                            else if (actionSubItemElem.getNodeName().equals("image"))
                                            {
                                                action.image = actionSubItemElem.getTextContent();
                                            }
                                            else if (actionSubItemElem.getNodeName().equals("title"))
                                            {
                                                action.title = actionSubItemElem.getTextContent();
                                            }
                                            else if (actionSubItemElem.getNodeName().equals("content"))
                                            {
                                                action.content = actionSubItemElem.getTextContent();
                                            }
                                        }

                                        // Find this action in the list of actions
                                        if (action.id == 0) continue;
                                        // Actions are merged by id. A linear search looks for an
                                        // action already collected from an earlier beacon. If one
                                        // is found, this beacon joins it and the newly parsed
                                        // fields are discarded; otherwise the new action is added
                                        // with this beacon. Actions with id 0 were skipped just
                                        // above.
                                        int d = 0;
                                        for (; d < actions.size() && actions.get(d).id != action.id; d++);
                                        if (d < actions.size())
                                        {
                                            action = actions.get(d);
                                            action.beacons.add(beacon);
                                        }
                                        else
                                        {
                                            action.beacons.add(beacon);
                                            actions.add(action);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Logs each merged action with the number of beacons that trigger it.
            for (int i = 0; i < actions.size(); i++)
            {
                Action action = actions.get(i);
                Logger.d(TAG, 2, "Add Action " + action.id + ": title='" + action.title + "' (" + action.beacons.size() + " beacons)");
            }
        }
        catch (Throwable e)
        {
            // An exception leaves in the list the actions collected before it.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean saveMeasureXml(Location location)
    {
        if (location == null) return false;

        // Build XML file contents
        StringBuilder xmlBuilder = new StringBuilder();
        // The XML is built by hand. String.format with Locale.ENGLISH keeps the decimal separator
        // a dot whatever the device locale, which Float.parseFloat in parseMeasureXml relies on.
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlBuilder.append(String.format(Locale.ENGLISH, "<Location id=\"%d\">\n", location.id));
        // Every sub-location gets a Sublocation element, even one with no measure objects.
        for (int i = 0; i < location.subLocations.size(); i++)
        {
            SubLocation subLoc = location.subLocations.get(i);
            xmlBuilder.append(String.format(Locale.ENGLISH, "  <Sublocation id=\"%d\">\n", subLoc.id));
            for (int j = 0; j < subLoc.measureList.size(); j++)
            {
                MeasureObject object = subLoc.measureList.get(j);
                // Beacons are stored in beacons.xml
                if (object.type == MeasureObject.BEACON) continue;
                // Objects still lacking a uuid get one here. The value is also kept on the object
                // in memory, so later saves write the same uuid.
                if (object.uuid.length() == 0)
                    object.uuid = UUID.randomUUID().toString();

                // An unknown status yields an empty string, which leaves only a trailing space in
                // the opening tag.
                String statusAttr = "";
                switch (object.status)
                {
                    case MeasureObject.STATUS_NEW: statusAttr = "status=\"new\""; break;
                    case MeasureObject.STATUS_MOD: statusAttr = "status=\"mod\""; break;
                    case MeasureObject.STATUS_DEL: statusAttr = "status=\"del\""; break;
                }

                // Only points and lines are written, so objects of any other type are left out of
                // the file.
                switch (object.type)
                {
                    case MeasureObject.MEASURE_POINT:
                        Logger.d(TAG, 2, "Save point '" + object.name + "'");
                        // Coordinates use six decimals, so a value such as 0.1234567 is written as
                        // 0.123457.
                        xmlBuilder.append(String.format(Locale.ENGLISH,
                                "    <point" +
                                " name=\"%s\"" +
                                " uuid=\"%s\"" +
                                " kx=\"%.6f\"" +
                                " ky=\"%.6f\"" +
                                " quality=\"%d\"" +
                                " duration=\"%d\"" +
                                " deviceModel=\"%s\"" +
                                " deviceId=\"%s\"" +
                                " timeLabel=\"%s\"" +
                                " %s>\n",
                                escapeAttr(object.name), escapeAttr(object.uuid), object.kx1, object.ky1, object.quality, object.duration,
                                escapeAttr(object.deviceModel), escapeAttr(object.deviceId), escapeAttr(object.timeLabel), statusAttr));
                        // Entries are the strings built by parseMeasureXml and were escaped there,
                        // so they are appended without further escaping.
                        for (int k = 0; (object.entries != null && k < object.entries.size()); k++)
                            xmlBuilder.append("      " + object.entries.get(k) + "\n");
                        xmlBuilder.append("    </point>\n\n");
                        break;
                    case MeasureObject.MEASURE_LINE:
                        Logger.d(TAG, 2, "Save line '" + object.name + "'");
                        xmlBuilder.append(String.format(
                                Locale.ENGLISH,
                                "    <line" +
                                " name=\"%s\"" +
                                " uuid=\"%s\"" +
                                " kx1=\"%.6f\"" +
                                " ky1=\"%.6f\"" +
                                " kx2=\"%.6f\"" +
                                " ky2=\"%.6f\"" +
                                " quality=\"%d\"" +
                                " duration=\"%d\"" +
                                " deviceModel=\"%s\"" +
                                " deviceId=\"%s\"" +
                                " timeLabel=\"%s\"" +
                                " %s>\n",
                                escapeAttr(object.name), escapeAttr(object.uuid), object.kx1, object.ky1, object.kx2, object.ky2,
                                object.quality, object.duration, escapeAttr(object.deviceModel), escapeAttr(object.deviceId),
                                escapeAttr(object.timeLabel), statusAttr));
                        for (int k = 0; (object.entries != null && k < object.entries.size()); k++)
                            xmlBuilder.append("      " + object.entries.get(k) + "\n");
                        xmlBuilder.append("    </line>\n\n");
                        break;
                }
            }
            xmlBuilder.append("  </Sublocation>\n");
        }
        xmlBuilder.append("</Location>\n");

        byte[] inData = xmlBuilder.toString().getBytes();
        // jniZipWriteFile stores the bytes as measure.xml inside the location's archive, and a
        // negative return means failure. In that case modified and version.txt are left untouched.
        if (NativeUtils.jniZipWriteFile(location.archiveFile, "measure.xml", inData) < 0)
        {
            Logger.d(TAG, 1, "Unable to write 'measure.xml'!");
            return false;
        }
        // modified is set before saveVersion so that version.txt ends with '+', which parseVersion
        // reads back as modified. A failure to write the version does not change this method's
        // result.
        location.modified = true;
        saveVersion(location);
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean saveBeaconsXml(Location location)
    {
        if (location == null) return false;

        // Build XML file contents
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlBuilder.append(String.format(Locale.ENGLISH, "<Location id=\"%d\">\n", location.id));
        for (int i = 0; i < location.subLocations.size(); i++)
        {
            SubLocation subLoc = location.subLocations.get(i);
            xmlBuilder.append(String.format(Locale.ENGLISH, "  <Sublocation id=\"%d\">\n", subLoc.id));
            for (int j = 0; j < subLoc.measureList.size(); j++)
            {
                MeasureObject object = subLoc.measureList.get(j);
                // Only BEACON objects are written here; measurements go to measure.xml.
                if (object.type != MeasureObject.BEACON) continue;

                Logger.d(TAG, 2, "Save beacon '" + object.name + "'");
                xmlBuilder.append("    <beacon");
                // Integers are concatenated directly, while name and uuid are escaped because they
                // may contain quotes or angle brackets.
                xmlBuilder.append(" id=\"" + object.beaconId + "\"");
                xmlBuilder.append(" name=\"" + escapeAttr(object.name) + "\"");
                xmlBuilder.append(" uuid=\"" + escapeAttr(object.uuid) + "\"");
                xmlBuilder.append(" major=\"" + object.beaconMajor + "\"");
                xmlBuilder.append(" minor=\"" + object.beaconMinor + "\"");
                xmlBuilder.append(String.format(Locale.ENGLISH, " kx=\"%.6f\" ky=\"%.6f\"", object.kx1, object.ky1));
                // power and powerNav are left out when zero, and parseBeaconsXml then leaves those
                // fields unset when reading the file back.
                if (object.beaconPower != 0)
                    xmlBuilder.append(" power=\"" + object.beaconPower + "\"");
                if (object.beaconPowerNav != 0)
                    xmlBuilder.append(" powerNav=\"" + object.beaconPowerNav + "\"");

                // An unknown status adds no attribute at all.
                switch (object.status)
                {
                    case MeasureObject.STATUS_NEW: xmlBuilder.append(" status=\"new\""); break;
                    case MeasureObject.STATUS_MOD: xmlBuilder.append(" status=\"mod\""); break;
                    case MeasureObject.STATUS_DEL: xmlBuilder.append(" status=\"del\""); break;
                }
                xmlBuilder.append("/>\n");
            }
            xmlBuilder.append("  </Sublocation>\n");
        }
        xmlBuilder.append("</Location>\n");

        byte[] inData = xmlBuilder.toString().getBytes();
        // Failure to store beacons.xml returns false before modified or version.txt are touched.
        if (NativeUtils.jniZipWriteFile(location.archiveFile, "beacons.xml", inData) < 0)
        {
            Logger.d(TAG, 1, "Unable to write 'beacons.xml'!");
            return false;
        }
        location.modified = true;
        saveVersion(location);
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean saveVersion(Location location)
    {
        if (location == null) return false;
        // The version number is written with a trailing '+' when modified. Version 7 gives "7+"
        // when modified and "7" otherwise.
        String strVersion = (location.modified) ?
                String.format(Locale.ENGLISH, "%d+", location.version) :
                String.format(Locale.ENGLISH, "%d", location.version);
        byte[] inData = strVersion.getBytes();
        // The file replaces version.txt inside the same archive; a negative return is reported as
        // failure.
        if (NativeUtils.jniZipWriteFile(location.archiveFile, "version.txt", inData) < 0)
        {
            Logger.d(TAG, 1, "Unable to write 'version.txt'!");
            return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static List<LocationInfo> parseMapsXml(byte[] data)
    {
        // Returns null on any failure and an empty list when no maps element holds items.
        try
        {
            // Create empty list of locations
            List<LocationInfo> infoList = new ArrayList<LocationInfo>();

            // Prepare to parse XML file
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElement = document.getDocumentElement();
            if (!rootElement.getNodeName().equals("data"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted maps.xml (no 'data' element)!");
                return null;
            }

            // Parse locations
            NodeList childNodes = rootElement.getChildNodes();

            for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++)
            {
                // Several maps elements are allowed, and items from all of them are collected in
                // document order.
                if (!childNodes.item(nodeIndex).getNodeName().equals("maps")) continue;
                Element elem = (Element)(childNodes.item(nodeIndex));
                NodeList mapNodes = elem.getChildNodes();
                for (int i = 0; i < mapNodes.getLength(); i++)
                {
                    if (!mapNodes.item(i).getNodeName().equals("item")) continue;
                    LocationInfo info = new LocationInfo();
                    Element itemElem = (Element)(mapNodes.item(i));
                    NodeList itemNodes = itemElem.getChildNodes();

                    // id and version are parsed from element text, while title and description are
                    // copied. A field missing from an item keeps the LocationInfo default.
                    for (int j = 0; j < itemNodes.getLength(); j++)
                    {
                        if (itemNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element infoElem = (Element)(itemNodes.item(j));
                        if (infoElem.getNodeName().equals("id"))
                        {
                            try {info.id = Integer.parseInt(infoElem.getTextContent());} catch (Throwable e) {}
                        }
                        else if (infoElem.getNodeName().equals("version"))
                        {
                            try {info.version = Integer.parseInt(infoElem.getTextContent());} catch (Throwable e) {}
                        }
                        else if (infoElem.getNodeName().equals("title"))
                        {
                            info.title = new String(infoElem.getTextContent());
                        }
                        else if (infoElem.getNodeName().equals("description"))
                        {
                            info.description = new String(infoElem.getTextContent());
                        }
                    }
                    // Every item is added, even one whose id failed to parse.
                    infoList.add(info);
                    Logger.d(TAG, 2, "Adding map: [id=" + info.id + ", version=" + info.version + ", title='" + info.title + "']");
                }
            }
            return infoList;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static UserInfo parseAuthXml(byte[] data)
    {
        try
        {
            UserInfo ui = new UserInfo();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(data));
            Element rootElement = document.getDocumentElement();
            if (!rootElement.getNodeName().equals("data"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted auth file (no 'data' element)!");
                return null;
            }

            // An error element anywhere under the root rejects the reply, whatever user data it
            // holds.
            NodeList errorNodes = rootElement.getElementsByTagName("error");
            if (errorNodes.getLength() >= 1)
            {
                Logger.d(TAG, 1, "Authentication error!");
                return null;
            }

            NodeList userNodes = rootElement.getElementsByTagName("user");
            // Exactly one user element must exist anywhere under the root; zero or several give
            // null.
            if (userNodes.getLength() != 1 || userNodes.item(0).getNodeType() != Node.ELEMENT_NODE)
            {
                Logger.d(TAG, 1, "Invalid or corrupted auth file (no 'user' element)!");
                return null;
            }

            Element userElem = (Element)(userNodes.item(0));
            NodeList infoNodes = userElem.getChildNodes();
            // Numeric fields that fail to parse stay at their defaults; the string fields are
            // copied from element text.
            for (int i = 0; i < infoNodes.getLength(); i++)
            {
                if (infoNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element infoElem = (Element)(infoNodes.item(i));
                if (infoElem.getNodeName().equals("id"))
                {
                    try {ui.id = Integer.parseInt(infoElem.getTextContent());} catch (Throwable e) {}
                }
                else if (infoElem.getNodeName().equals("active"))
                {
                    try {ui.active = Integer.parseInt(infoElem.getTextContent());} catch (Throwable e) {}
                }
                else if (infoElem.getNodeName().equals("name"))
                {
                    ui.name = new String(infoElem.getTextContent());
                }
                else if (infoElem.getNodeName().equals("company_name"))
                {
                    ui.company = new String(infoElem.getTextContent());
                }
                else if (infoElem.getNodeName().equals("email"))
                {
                    ui.email = new String(infoElem.getTextContent());
                }
                else if (infoElem.getNodeName().equals("hash"))
                {
                    ui.hash = new String(infoElem.getTextContent());
                }
            }

            // A user is returned only with a nonzero id and a nonzero active value. Otherwise
            // control falls through to the error log below and null.
            if (ui.id != 0 && ui.active != 0) return ui;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }

        Logger.d(TAG, 1, "Authentication error!");
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private static final String[] mAppConfigKeys = new String[] {
        "b:actions_updates_enabled",
        "i:actions_update_timeout",
        "i:actions_retry_timeout",

        "i:config_update_timeout",
        "i:config_retry_timeout",

        "b:crash_messages_enabled",
        "i:debug_level",

        "b:location_updates_enabled",
        "i:location_update_timeout",
        "i:location_retry_timeout",

        "b:notifications_enabled",
        "i:notifications_timeout",

        "b:post_beacons_enabled",
        "i:post_beacons_timeout",
        "i:post_beacons_delay",

        "b:post_messages_enabled",
        "i:post_messages_timeout",

        "b:normal__bluetooth_scan_enabled",
        "b:normal__wifi_scan_enabled",
        "b:normal__sensors_enabled",
        "b:normal__gps_enabled",

        "b:scan__bluetooth_scan_enabled",
        "b:scan__wifi_scan_enabled",
        "b:scan__sensors_enabled",
        "b:scan__gps_enabled",

        "b:economic__bluetooth_scan_enabled",
        "b:economic__wifi_scan_enabled",
        "b:economic__sensors_enabled",
        "b:economic__gps_enabled",

        "b:obtebex_service_enabled",
        "i:obtebex_service_wakeup_interval",
        "i:obtebex_service_wakeup_timeout",

        "i:advertising__detect_location_timeout",
        "s:advertising__working_timetable",
    };

    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean parseAppConfig(byte[] data)
    {
        // Settings are stored through ObtebexSDK.setParameter with the SDK context. Without a
        // context nothing is applied and false is returned.
        Context context = ObtebexSDK.getContext();
        if (context == null) return false;
        // The bytes are decoded with the platform default charset, and the whole text is logged
        // before parsing.
        String appConfig = new String(data);
        Logger.d(TAG, 2, "New app config: " + appConfig);

        try
        {
            // Invalid JSON throws here and returns false. A valid object returns true even if some
            // values were rejected.
            JSONObject jRoot = new JSONObject(appConfig);
            for (int i = 0; i < mAppConfigKeys.length; i++)
            {
                // Each key is prefixed with its value type: "i:", "l:", "s:" or "b:"
                String type = mAppConfigKeys[i].substring(0, 2);
                // "i:debug_level" splits into the type "i:" and the key "debug_level". Keys absent
                // from the JSON are skipped, leaving their stored values unchanged, and JSON keys
                // not listed in mAppConfigKeys are ignored.
                String key  = mAppConfigKeys[i].substring(2);
                if (!jRoot.has(key)) continue;

                // A value of the wrong type makes its getter throw. Only that key is skipped and
                // the loop continues.
                if (type.equals("i:"))
                    try {ObtebexSDK.setParameter(context, key, jRoot.getInt(key));} catch (Throwable e) {}
                if (type.equals("l:"))
                    try {ObtebexSDK.setParameter(context, key, jRoot.getLong(key));} catch (Throwable e) {}
                if (type.equals("s:"))
                    try {ObtebexSDK.setParameter(context, key, jRoot.getString(key));} catch (Throwable e) {}
                if (type.equals("b:"))
                    try {ObtebexSDK.setParameter(context, key, jRoot.getBoolean(key));} catch (Throwable e) {}
            }
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static String escapeXml(String text)
    {
        // & is replaced first so the ampersands added by later replacements are not escaped again:
        // a<b becomes a&lt;b, not a&amp;lt;b. A null text throws here.
        text = text.replaceAll("&",  "&amp;");
        text = text.replaceAll("<",  "&lt;");
        text = text.replaceAll(">",  "&gt;");
        text = text.replaceAll("'",  "&apos;");
        text = text.replaceAll("\"", "&quot;");
        return text;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private static String escapeAttr(String text)
    {
        // A null text is passed through as null instead of throwing.
        return (text == null) ? null : escapeXml(text);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static String unescapeXml(String text)
    {
        // &amp; is undone last so that text like &amp;lt; becomes &lt; and not <, which makes this
        // the inverse of escapeXml.
        text = text.replaceAll("&quot;", "\"");
        text = text.replaceAll("&apos;", "'");
        text = text.replaceAll("&gt;",   ">");
        text = text.replaceAll("&lt;",   "<");
        text = text.replaceAll("&amp;",  "&");
        return text;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static String byteArrayToHex(byte[] bytes, int pos, int len, char sep)
    {
        // Each byte becomes two uppercase hex digits, and the loop stops early at the end of the
        // array. A zero sep means no separator: {0x0A, 0xFF} gives 0AFF, and with ':' it gives
        // 0A:FF.
        StringBuilder sb = new StringBuilder(len * 2);
        if (sep == 0)
        {
            for (int i = pos; i < pos + len && i < bytes.length; i++)
                sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        else
        {
            for (int i = pos; i < pos + len && i < bytes.length; i++)
                sb.append(String.format("%02X%c", bytes[i] & 0xFF, sep));
            // Drop the trailing separator
            if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);
        }
        // A pos at or past the end of the array gives an empty string.
        return sb.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static String byteArrayToHex(byte[] bytes, char sep)
    {
        // Converts the whole array with the given separator.
        return byteArrayToHex(bytes, 0, bytes.length, sep);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static String stringToHex(String s, char sep)
    {
        // The string is first encoded with the platform default charset, so a non-ASCII character
        // can produce several hex pairs.
        return byteArrayToHex(s.getBytes(), sep);
    }

}

////////////////////////////////////////////////////////////////////////////////////////////
