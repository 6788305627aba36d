/*
 * Turns the SDK's map and configuration payloads into in-memory model objects, and writes
 * measurement edits back out. Each parser takes raw bytes (or, for actions, a file path) and
 * builds a DOM tree with the standard javax.xml parser. It then checks the root element name,
 * walks the children, fills the Location passed in, and returns false instead of throwing when
 * anything goes wrong. The parsers depend on each other through that shared Location: the beacon,
 * venue, zone and measurement parsers look sublocations up by id and scale fractional coordinates
 * by their width and height, so config.xml has to be parsed first, and venues resolve categories,
 * so categories have to precede venues. saveMeasurements serialises changed measurement objects
 * into two XML documents stored through NativeUtils, while JSON app configuration is copied key by
 * key into SDK parameters.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class keeps no state of its own; all results go into the Location
 * objects and lists supplied by the caller.
 */
public class Parser {
    //-----------------------------------------------------------------------------------------------
    // Public constants
    //-----------------------------------------------------------------------------------------------
    public static final String TAG = "OBTEBEX_SDK.Parser";
    /**
     * Five groups of 8, 4, 4, 4 and 12 hexadecimal digits in either case, separated by hyphens;
     * each escaped hyphen in the Java string reaches the regex engine as a literal hyphen.
     */
    public static final String BEACON_UUID_PATTERN = "[0-9A-Fa-f]{8}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{12}";
    //-----------------------------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------------------------
    public static boolean parseConfigXml(byte[] xmlData, Location loc)
    {
        // A null location gives false at once; xmlData is not checked here, and a null array makes
        // the ByteArrayInputStream constructor throw inside the try, which the catch below turns
        // into false as well.
        if (loc == null)
            return false;

        try
        {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            final ByteArrayInputStream in = new ByteArrayInputStream(xmlData);
            // Malformed XML makes parse throw; the exception lands in the catch at the end, which
            // logs the stack trace and returns false.
            final Document doc = dbBuilder.parse(in);
            final Element root = doc.getDocumentElement();

            // A wrong root element is reported and rejected before loc is touched.
            if (!root.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in config.xml)!");
                return false;
            }

            // A missing or non-numeric id makes parseInt throw, the empty catch swallows it, and
            // loc.id keeps whatever value it had before the call; the check below then rejects any
            // value of zero or less by throwing into the outer catch.
            try { loc.id = Integer.parseInt(root.getAttribute("id")); } catch(Throwable e) {}
            if (loc.id <= 0)
                throw new AndroidException("Invalid location identifier (config.xml)");
            loc.name = root.getAttribute("name");

            // getChildNodes also returns text and comment nodes, such as the whitespace between
            // elements, so non-element nodes are skipped before the cast to Element.
            NodeList rootList = root.getChildNodes();
            for(int sl = 0; sl < rootList.getLength(); sl++)
            {
                if (rootList.item(sl).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                final Element el0 = (Element)rootList.item(sl);

                if (el0.getNodeName().equals("Description"))
                {
                    // getTextContent concatenates all text beneath the element, including text
                    // inside any nested elements.
                    loc.description = el0.getTextContent();
                }
                else if (el0.getNodeName().equals("Sublocation"))
                {
                    // The new sublocation copies the location id and the three file path
                    // references from loc at this moment; reassigning those fields on loc later
                    // does not change sublocations already built.
                    SubLocation subLoc = new SubLocation();
                    // As with the location id, an unparsable id leaves the freshly constructed
                    // value in place, and any result of zero or less aborts the whole parse
                    // through the thrown exception.
                    try { subLoc.id = Integer.parseInt(el0.getAttribute("id")); } catch(Throwable e) {}
                    if (subLoc.id <= 0)
                        throw new AndroidException("Invalid sublocation identifier (config.xml)");
                    subLoc.name     = el0.getAttribute("name");
                    subLoc.location = loc.id;
                    subLoc.mapFile = loc.mapFile;
                    subLoc.updateFile = loc.updateFile;
                    subLoc.actionsFile = loc.actionsFile;

                    NodeList locList = el0.getChildNodes();
                    for(int p = 0; p < locList.getLength(); p++)
                    {
                        if (locList.item(p).getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        final Element el1 = (Element)locList.item(p);

                        // Only File children are considered; names are compared exactly, so text
                        // nodes (named "#text") never match and the cast below is never applied to
                        // them.
                        if (el1.getNodeName().equals("Files"))
                        {
                            NodeList fileList = el1.getChildNodes();
                            for(int k = 0; k < fileList.getLength(); k++)
                            {
                                if (fileList.item(k).getNodeName().equals("File"))
                                {
                                    final Element el2 = (Element)fileList.item(k);
                                    final String name = el2.getAttribute("name");
                                    // The three type checks are independent ifs, so one
                                    // sublocation can record an SVG, a PNG and a JPG name at once,
                                    // while subLoc.image is overwritten by each matching File and
                                    // ends up describing the last one in document order. Type
                                    // names are case-sensitive, so "svg" matches nothing, and both
                                    // JPG and JPEG map to the JPG image type.
                                    if (el2.getAttribute("type").equals("SVG"))
                                    {
                                        subLoc.svgFile = name;
                                        subLoc.image = new SubLocationImage(SubLocationImage.ImageType.SVG, name, loc.mapFile);
                                    }
                                    if (el2.getAttribute("type").equals("PNG"))
                                    {
                                        subLoc.pngFile = name;
                                        subLoc.image = new SubLocationImage(SubLocationImage.ImageType.PNG, name, loc.mapFile);
                                    }
                                    if (el2.getAttribute("type").equals("JPG") || el2.getAttribute("type").equals("JPEG"))
                                    {
                                        subLoc.jpgFile = name;
                                        subLoc.image = new SubLocationImage(SubLocationImage.ImageType.JPG, name, loc.mapFile);
                                    }
                                }
                            }
                        }

                        // Width and height are in meters; an attribute that is absent or not a
                        // number leaves the field at its default. They later scale fractional
                        // kx/ky coordinates in the beacon, venue and zone parsers, e.g. kx=0.25
                        // with width_meters=40 gives x=10.
                        if (el1.getNodeName().equals("Metrics"))
                        {
                            if (el1.hasAttribute("width_meters"))
                                try { subLoc.width = Float.parseFloat(el1.getAttribute("width_meters")); } catch(Throwable e) {}
                            if (el1.hasAttribute("height_meters"))
                                try { subLoc.height = Float.parseFloat(el1.getAttribute("height_meters")); } catch(Throwable e) {}
                        }

                        // Latitude, longitude and azimuth are read in degrees; each is optional
                        // and each is left untouched when its value cannot be parsed.
                        if (el1.getNodeName().equals("GPS"))
                        {
                            if (el1.hasAttribute("latitude_deg"))
                                try { subLoc.latitude = Float.parseFloat(el1.getAttribute("latitude_deg")); } catch(Throwable e) {}
                            if (el1.hasAttribute("longitude_deg"))
                                try { subLoc.longitude = Float.parseFloat(el1.getAttribute("longitude_deg")); } catch(Throwable e) {}
                            if (el1.hasAttribute("azimuth_deg"))
                                try { subLoc.azimuth = Float.parseFloat(el1.getAttribute("azimuth_deg")); } catch(Throwable e) {}
                        }
                    }
                    // Negative dimensions abort the whole parse; zero is accepted, and it would
                    // scale every fractional coordinate in that sublocation to zero.
                    if (subLoc.width < 0 || subLoc.height < 0)
                        throw new AndroidException("Invalid sublocation size (config.xml)");
                    Logger.d(TAG, 2,
                        "Sub-location #" + subLoc.id + " (" + subLoc.name + "): " +
                        "svg='" + subLoc.svgFile + "', " +
                        "png='" + subLoc.pngFile + "', " +
                        "jpg='" + subLoc.jpgFile + "', " +
                        "width=" + subLoc.width + ", " +
                        "height=" + subLoc.height + ", " +
                        "azimuth=" + subLoc.azimuth);
                    // The sublocation is added only after all of its children and the size check
                    // have passed, so a rejected sublocation is never half-added.
                    loc.subLocations.add(subLoc);
                }
            }
            return true;
        }
        catch(Throwable e)
        {
            // Log.getStackTraceString puts the full trace into a single log message; the caller
            // sees only the false result.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Adds beacons to sublocations that parseConfigXml already created. Sublocation elements whose
     * id is not found in loc are skipped without a message, and beacon coordinates are converted
     * from fractions to meters using the sublocation size.
     */
    public static boolean parseBeaconsXml(byte[] xmlData, Location loc)
    {
        if (loc == null)
            return false;

        try
        {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            final ByteArrayInputStream in = new ByteArrayInputStream(xmlData);
            final Document doc = dbBuilder.parse(in);
            final Element root = doc.getDocumentElement();

            if (!root.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in beacons.xml)!");
                return false;
            }

            NodeList rootList = root.getChildNodes();
            for(int sl = 0; sl < rootList.getLength(); sl++)
            {
                if (rootList.item(sl).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                final Element el0 = (Element)rootList.item(sl);

                if (el0.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try { subLocId = Integer.parseInt(el0.getAttribute("id")); } catch(Throwable e) {}
                    // An unparsable id stays 0 and is looked up like any other value; a null
                    // result means the sublocation is unknown, and its whole element is skipped.
                    SubLocation subLoc = loc.getSubLocation(subLocId);
                    if (subLoc == null)
                        continue;
                    NodeList subLocList = el0.getChildNodes();
                    for(int b = 0; b < subLocList.getLength(); b++)
                    {
                        // Beacon elements are matched by the lowercase tag name "beacon", unlike
                        // the capitalised element names in the other files.
                        if (subLocList.item(b).getNodeName().equals("beacon"))
                        {
                            final Element el1 = (Element)subLocList.item(b);
                            Beacon B = new Beacon();
                            B.location = loc.id;
                            B.subLocation = subLoc.id;
                            B.name = el1.getAttribute("name");
                            B.uuid = el1.getAttribute("uuid");
                            try { B.id = Integer.parseInt(el1.getAttribute("id")); } catch(Throwable e) {}
                            try { B.major = Integer.parseInt(el1.getAttribute("major")); } catch(Throwable e) {}
                            try { B.minor = Integer.parseInt(el1.getAttribute("minor")); } catch(Throwable e) {}
                            try { B.power = Integer.parseInt(el1.getAttribute("power")); } catch(Throwable e) {}
                            // kx and ky are fractions of the sublocation size converted to meters
                            // here; for example kx=0.5 and ky=0.1 in a 30 by 20 sublocation give
                            // x=15 and y=2. A missing coordinate leaves the field at the Beacon
                            // default.
                            try { B.x = Float.parseFloat(el1.getAttribute("kx")) * subLoc.width; } catch(Throwable e) {}
                            try { B.y = Float.parseFloat(el1.getAttribute("ky")) * subLoc.height; } catch(Throwable e) {}
                            // A beacon whose id is missing, unparsable or not positive is dropped,
                            // while the other numeric attributes silently keep their defaults when
                            // they cannot be parsed.
                            if (B.id > 0) // If beacon is valid, add it to the list
                            {
                                subLoc.beacons.add(B);
                                Logger.d(TAG, 2,
                                    "Sub-location #" + subLoc.id + ": adding beacon '" + B.name + "': " +
                                    "uuid=" + B.uuid + ", " +
                                    "major=" + B.major + ", " +
                                    "minor=" + B.minor + ", " +
                                    "power=" + B.power + ", " +
                                    "x=" + B.x + ", y=" + B.y);
                            }
                        }
                    }
                }
            }
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Appends one Venue.Category per Category child of the root Categories element. Categories
     * must be in loc before parseVenuesXml runs, because venues resolve their categoryId through
     * loc.getVenueCategory.
     */
    public static boolean parseCategoriesXml(byte[] xmlData, Location loc)
    {
        if (loc == null)
            return false;

        try
        {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            final ByteArrayInputStream in = new ByteArrayInputStream(xmlData);
            final Document doc = dbBuilder.parse(in);
            final Element root = doc.getDocumentElement();

            // Here the expected root is Categories rather than Location.
            if (!root.getNodeName().equals("Categories"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in categories.xml)!");
                return false;
            }

            NodeList rootList = root.getChildNodes();
            for(int c = 0; c < rootList.getLength(); c++)
            {
                if (rootList.item(c).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                final Element el0 = (Element)rootList.item(c);

                if (el0.getNodeName().equals("Category"))
                {
                    Venue.Category cat = new Venue.Category();
                    try { cat.id = Integer.parseInt(el0.getAttribute("id")); } catch(Throwable e) {}
                    // Unlike config.xml, a bad category id only skips that category with a log
                    // message instead of aborting the whole parse.
                    if (cat.id <= 0)
                    {
                        Logger.d(TAG, 2, "Invalid category identifier (categories.xml)!");
                        continue;
                    }

                    NodeList catList = el0.getChildNodes();
                    for(int b = 0; b < catList.getLength(); b++)
                    {
                        if (catList.item(b).getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        final Element el1 = (Element)catList.item(b);

                        // Only the name child is read; if there are several, the last one wins,
                        // and a category without one keeps its default name.
                        if (el1.getTagName().equals("name"))
                            cat.name = el1.getTextContent();
                    }

                    Logger.d(TAG, 2,
                        "Adding category '" + cat.name + "'");
                    loc.categories.add(cat);
                }
            }
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Adds venues to sublocations already built by parseConfigXml, resolving each venue's category
     * against loc, so categories should be parsed first. Venues under an unknown sublocation id
     * are skipped together with their whole Sublocation element.
     */
    public static boolean parseVenuesXml(byte[] xmlData, Location loc)
    {
        if (loc == null)
            return false;

        try
        {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            final ByteArrayInputStream in = new ByteArrayInputStream(xmlData);
            final Document doc = dbBuilder.parse(in);
            final Element root = doc.getDocumentElement();

            if (!root.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in venues.xml)!");
                return false;
            }

            NodeList rootList = root.getChildNodes();
            for(int sl = 0; sl < rootList.getLength(); sl++)
            {
                if (rootList.item(sl).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                final Element el0 = (Element)rootList.item(sl);

                if (el0.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try { subLocId = Integer.parseInt(el0.getAttribute("id")); } catch(Throwable e) {}
                    SubLocation subLoc = loc.getSubLocation(subLocId);
                    if (subLoc == null)
                        continue;
                    NodeList subLocList = el0.getChildNodes();
                    for(int b = 0; b < subLocList.getLength(); b++)
                    {
                        if (subLocList.item(b).getNodeName().equals("Venue"))
                        {
                            final Element el1 = (Element)subLocList.item(b);
                            Venue v = new Venue();
                            v.location = loc.id;
                            v.subLocation = subLoc.id;
                            v.alias = el1.getAttribute("alias");
                            try { v.id = Integer.parseInt(el1.getAttribute("id")); } catch(Throwable e) {}
                            // kx and ky become meters by multiplying them with the sublocation
                            // width and height, e.g. ky=0.75 with height 12 gives y=9.
                            try { v.x = Float.parseFloat(el1.getAttribute("kx")) * subLoc.width; } catch(Throwable e) {}
                            try { v.y = Float.parseFloat(el1.getAttribute("ky")) * subLoc.height; } catch(Throwable e) {}
                            // A missing or non-numeric categoryId makes parseInt throw and leaves
                            // v.category at its default; otherwise the result of
                            // loc.getVenueCategory for that id is stored, so categories need to be
                            // in loc already.
                            try { v.category = loc.getVenueCategory(Integer.parseInt(el1.getAttribute("categoryId"))); } catch(Throwable e) {}
                            // The id is checked only after the attributes are read, so a rejected
                            // venue is parsed in part but never added.
                            if (v.id <= 0)
                            {
                                Logger.d(TAG, 2,
                                    "Sub-location #" + subLoc.id + ": invalid venue identifier");
                                continue; // skip this venue
                            }

                            NodeList venueList = el1.getChildNodes();
                            for(int b1 = 0; b1 < venueList.getLength(); b1++)
                            {
                                if (venueList.item(b1).getNodeType() != Node.ELEMENT_NODE)
                                    continue;
                                final Element el2 = (Element)venueList.item(b1);

                                // Child elements carry the venue's text fields; tag names are
                                // matched exactly in lowercase, unknown tags are ignored, and a
                                // repeated tag overwrites the earlier value.
                                if (el2.getTagName().equals("name"))
                                    v.name = el2.getTextContent();
                                else if (el2.getTagName().equals("phone"))
                                    v.phone = el2.getTextContent();
                                else if (el2.getTagName().equals("image"))
                                    v.image = el2.getTextContent();
                                else if (el2.getTagName().equals("description"))
                                    v.description = el2.getTextContent();
                            }

                            Logger.d(TAG, 2,
                                "Sub-location #" + subLoc.id + ": adding venue '" + v.name + "'");
                            subLoc.venues.add(v);
                        }
                    }
                }
            }
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Adds polygon zones to known sublocations; each zone keeps its Vertex elements as
     * LocationPoint objects in meters, in document order. Zones with a non-positive id are logged
     * and skipped.
     */
    public static boolean parseZonesXml(byte[] xmlData, Location loc)
    {
        if (loc == null)
            return false;

        try
        {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            final ByteArrayInputStream in = new ByteArrayInputStream(xmlData);
            final Document doc = dbBuilder.parse(in);
            final Element root = doc.getDocumentElement();

            if (!root.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in zones.xml)!");
                return false;
            }

            NodeList rootList = root.getChildNodes();
            for(int sl = 0; sl < rootList.getLength(); sl++)
            {
                if (rootList.item(sl).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                final Element el0 = (Element)rootList.item(sl);

                if (el0.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try { subLocId = Integer.parseInt(el0.getAttribute("id")); } catch(Throwable e) {}
                    SubLocation subLoc = loc.getSubLocation(subLocId);
                    if (subLoc == null)
                        continue;
                    NodeList subLocList = el0.getChildNodes();
                    for(int b = 0; b < subLocList.getLength(); b++)
                    {
                        if (subLocList.item(b).getNodeName().equals("Zone"))
                        {
                            final Element el1 = (Element)subLocList.item(b);
                            Zone Z = new Zone();
                            Z.location = loc.id;
                            Z.subLocation = subLoc.id;
                            Z.name = el1.getAttribute("name");
                            Z.color = el1.getAttribute("color");
                            Z.alias = el1.getAttribute("alias");
                            try { Z.id = Integer.parseInt(el1.getAttribute("id")); } catch(Throwable e) {}
                            if (Z.id <= 0)
                            {
                                Logger.d(TAG, 2,
                                    "Sub-location #" + subLoc.id + ": invalid zone identifier");
                                continue; // skip this zone
                            }

                            // getElementsByTagName searches all descendants, not only direct
                            // children, and returns them in document order, which is the order in
                            // which the polygon points are stored.
                            NodeList zoneList = el1.getElementsByTagName("Vertex");
                            for(int b1 = 0; b1 < zoneList.getLength(); b1++)
                            {
                                final Element el2 = (Element)zoneList.item(b1);
                                float kx = 0.0f;
                                float ky = 0.0f;
                                // A vertex missing a coordinate gets 0 for it rather than being
                                // dropped, so it is placed at 0 on that axis.
                                try { kx = Float.parseFloat(el2.getAttribute("kx")); } catch(Throwable e) {}
                                try { ky = Float.parseFloat(el2.getAttribute("ky")); } catch(Throwable e) {}
                                // Each point carries the location and sublocation ids together
                                // with meter coordinates, e.g. kx=0.2 and ky=0.5 on a 50 by 10
                                // sublocation give (10, 5).
                                Z.points.add(new LocationPoint(loc.id, subLoc.id, kx * subLoc.width, ky * subLoc.height));
                            }

                            Logger.d(TAG, 2,
                                "Sub-location #" + subLoc.id + ": adding zone " + Z.id + " [name=" + Z.name + ", points=" + Z.points.size() + "]");
                            subLoc.zones.add(Z);
                        }
                    }
                }
            }
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Reads a plain decimal version number from the bytes into loc.version.
     */
    public static boolean parseVersion(byte[] bytes, Location loc)
    {
        if (loc == null)
            return false;

        try
        {
            // Clearing the version before parsing means a failed parse leaves 0 instead of a stale
            // value from an earlier call.
            loc.version = 0;
            // Decoding uses the platform default charset, and Integer.parseInt accepts no
            // surrounding whitespace, so content ending in a newline fails and the method returns
            // false.
            String str = new String(bytes, 0, bytes.length);
            loc.version = Integer.parseInt(str);
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Reads the actions file from disk and rebuilds result as a list of distinct actions, each
     * carrying the beacons that trigger it. The expected nesting is data, location, sublocations,
     * item, beacons, item, actions, item, and beacons from every sublocation item are collected.
     */
    public static boolean parseActionsXml(String filterPath, List<Action> result)
    {
        // The list is emptied first, so even the early false returns below leave result empty
        // rather than holding older entries; a null result throws here, before the try.
        result.clear();
        if (!(new File(filterPath)).exists())
        {
            Logger.d(TAG, 1, "Actions file doesn't exist!");
            return false;
        }

        try
        {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            // This overload of parse reads straight from the file rather than from a byte stream.
            final Document doc = dbBuilder.parse(new File(filterPath));
            final Element root = doc.getDocumentElement();

            if (!root.getNodeName().equals("data"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted actions file (no root 'data' element)!");
                return false;
            }

            // getElementsByTagName looks only below root, so this takes the first descendant named
            // data, then its first location descendant, then that one's first sublocations
            // descendant. If any of them is absent, item(0) gives null and the next call throws
            // into the catch, which returns false.
            final Element el1 = (Element)root.getElementsByTagName("data").item(0);
            final Element el2 = (Element)el1.getElementsByTagName("location").item(0);
            final Element el3 = (Element)el2.getElementsByTagName("sublocations").item(0);

            final NodeList subLocItemNodes = el3.getChildNodes();
            for(int sl = 0; sl < subLocItemNodes.getLength(); sl++)
            {
                // Only item children count; text nodes between them are passed over because their
                // node name is "#text".
                if (subLocItemNodes.item(sl).getNodeName().equals("item"))
                {
                    final Element subLocItemElem = (Element)subLocItemNodes.item(sl);
                    final NodeList subLocItemSubNodes = subLocItemElem.getChildNodes();
                    for(int ii = 0; ii < subLocItemSubNodes.getLength(); ii++)
                    {
                        if (subLocItemSubNodes.item(ii).getNodeName().equals("beacons"))
                        {
                            final Element beaconsElem = (Element)subLocItemSubNodes.item(ii);
                            final NodeList beaconItemNodes = beaconsElem.getChildNodes();
                            for(int b = 0; b < beaconItemNodes.getLength(); b++)
                            {
                                if (beaconItemNodes.item(b).getNodeName().equals("item"))
                                {
                                    final Element beaconItemElem = (Element)beaconItemNodes.item(b);
                                    // One Beacon object is created per beacon item, and the same
                                    // reference is attached to every action in it, so fields read
                                    // after the actions element (a uuid listed after it, say)
                                    // still appear on the beacon stored with those actions.
                                    Beacon beacon = new Beacon();
                                    final NodeList beaconSubItemNodes = beaconItemElem.getChildNodes();
                                    for(int k = 0; k < beaconSubItemNodes.getLength(); k++)
                                    {
                                        if (beaconSubItemNodes.item(k).getNodeType() != Node.ELEMENT_NODE)
                                            continue;
                                        final Element beaconSubItemElem = (Element)beaconSubItemNodes.item(k);

                                        if (beaconSubItemElem.getNodeName().equals("id"))
                                            try { beacon.id = Integer.parseInt(beaconSubItemElem.getTextContent()); } catch(Throwable e) {}
                                        else if (beaconSubItemElem.getNodeName().equals("major"))
                                            try { beacon.major = Integer.parseInt(beaconSubItemElem.getTextContent()); } catch(Throwable e) {}
                                        else if (beaconSubItemElem.getNodeName().equals("minor"))
                                            try { beacon.minor = Integer.parseInt(beaconSubItemElem.getTextContent()); } catch(Throwable e) {}
                                        else if (beaconSubItemElem.getNodeName().equals("uuid"))
                                            beacon.uuid = beaconSubItemElem.getTextContent();
                                        else if (beaconSubItemElem.getNodeName().equals("actions"))
                                        {
                                            final NodeList actionItemNodes = beaconSubItemElem.getChildNodes();
                                            for(int n = 0; n < actionItemNodes.getLength(); n++)
                                            {
                                                if (actionItemNodes.item(n).getNodeName().equals("item"))
                                                {
                                                    final Element actionItemElem = (Element)actionItemNodes.item(n);
                                                    Action action = new Action();
                                                    final NodeList actionSubItemNodes = actionItemElem.getChildNodes();
                                                    for(int m = 0; m < actionSubItemNodes.getLength(); m++)
                                                    {
                                                        if (actionSubItemNodes.item(m).getNodeType() != Node.ELEMENT_NODE)
                                                            continue;
                                                        final Element actionSubItemElem = (Element)actionSubItemNodes.item(m);

                                                        // Each action field comes from a child element's
                                                        // text; unparsable numbers keep their defaults, and
                                                        // active is true only for the exact text "1", so
                                                        // "true" or " 1" count as inactive.
                                                        if (actionSubItemElem.getNodeName().equals("id"))
                                                            try { action.id = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable e) {}
                                                        else if (actionSubItemElem.getNodeName().equals("frequency"))
                                                            try { action.frequency = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable e) {}
                                                        else if (actionSubItemElem.getNodeName().equals("priority"))
                                                            try { action.priority = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable e) {}
                                                        else if (actionSubItemElem.getNodeName().equals("active"))
                                                            action.active = actionSubItemElem.getTextContent().equals("1");
                                                        else if (actionSubItemElem.getNodeName().equals("image"))
                                                            action.image = actionSubItemElem.getTextContent();
                                                        else if (actionSubItemElem.getNodeName().equals("title"))
                                                            action.title = actionSubItemElem.getTextContent();
                                                        else if (actionSubItemElem.getNodeName().equals("content"))
                                                            action.content = actionSubItemElem.getTextContent();
                                                    }
                                                    // An action with id 0 (missing or unparsable) is
                                                    // discarded. Otherwise actions are merged by id: the
                                                    // first occurrence's fields are kept, and later
                                                    // occurrences contribute only their beacon. For
                                                    // example, two beacons that both list action 7
                                                    // produce one entry with id 7 and two beacons.
                                                    if (action.id != 0)
                                                    {
                                                        int d = 0;
                                                        // Linear search: afterwards d is the index of the
                                                        // action with the same id, or result.size() when
                                                        // none exists yet.
                                                        for(d = 0; d < result.size() && result.get(d).id != action.id; ++d);
                                                        if (d < result.size())
                                                        {
                                                            action = result.get(d);
                                                            action.beacons.add(beacon);
                                                        }
                                                        else
                                                        {
                                                            action.beacons.add(beacon);
                                                            result.add(action);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Logging happens after the whole file is read, so each message shows the final beacon
            // count per action.
            for(int n = 0; n < result.size(); n++)
            {
                Action action = result.get(n);
                Logger.d(TAG, 2,
                    "Add Action " + action.id + ": title='" + action.title + "' (" + action.beacons.size() + " beacons)");
            }
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Loads measurement points and beacons into the measureList of each known sublocation, unknown
     * sublocation ids being skipped. With parseEntries false, only the object attributes are read
     * and entries stay empty; with true, every entry child is kept as a serialised string for
     * saveMeasurements.
     */
    public static boolean parseMeasurements(byte[] xmlData, Location loc, boolean parseEntries)
    {
        if (loc == null)
            return false;

        try
        {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            final ByteArrayInputStream in = new ByteArrayInputStream(xmlData);
            final Document doc = dbBuilder.parse(in);
            final Element root = doc.getDocumentElement();

            if (!root.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in measure.xml)!");
                return false;
            }

            NodeList rootList = root.getChildNodes();
            for(int sl = 0; sl < rootList.getLength(); sl++)
            {
                if (rootList.item(sl).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                final Element el0 = (Element)rootList.item(sl);

                if (el0.getNodeName().equals("Sublocation"))
                {
                    int subLocId = 0;
                    try { subLocId = Integer.parseInt(el0.getAttribute("id")); } catch(Throwable e) {}
                    SubLocation subLoc = loc.getSubLocation(subLocId);
                    if (subLoc == null)
                        continue;
                    NodeList subLocList = el0.getChildNodes();
                    for(int b = 0; b < subLocList.getLength(); b++)
                    {
                        if (subLocList.item(b).getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        final Element el1 = (Element)subLocList.item(b);
                        // Only point and beacon elements become measure objects, and any other
                        // element is skipped before the object is filled; on saving, type 1 goes
                        // to measure.xml and type 2 to beacons.xml.
                        MeasureObject mo = new MeasureObject();

                        // Type: 1 = point, 2 = beacon
                        if (el1.getNodeName().equals("point"))
                            mo.type = 1;
                        else if (el1.getNodeName().equals("beacon"))
                            mo.type = 2;
                        else
                            continue;

                        mo.location = loc.id;
                        mo.subLocation = subLoc.id;
                        mo.name = el1.getAttribute("name");
                        mo.uuid = el1.getAttribute("uuid");
                        mo.timeLabel = el1.getAttribute("timeLabel");
                        // kx and ky stay as raw fractions here, unlike parseBeaconsXml, which
                        // converts them to meters; saveMeasurements writes these same fractions
                        // back.
                        try { mo.kx = Float.parseFloat(el1.getAttribute("kx")); } catch(Throwable e) {}
                        try { mo.ky = Float.parseFloat(el1.getAttribute("ky")); } catch(Throwable e) {}
                        try { mo.id = Integer.parseInt(el1.getAttribute("id")); } catch(Throwable e) {}
                        try { mo.major = Integer.parseInt(el1.getAttribute("major")); } catch(Throwable e) {}
                        try { mo.minor = Integer.parseInt(el1.getAttribute("minor")); } catch(Throwable e) {}
                        try { mo.power = Integer.parseInt(el1.getAttribute("power")); } catch(Throwable e) {}
                        try { mo.quality = Integer.parseInt(el1.getAttribute("quality")); } catch(Throwable e) {}
                        try { mo.duration = Integer.parseInt(el1.getAttribute("duration")); } catch(Throwable e) {}
                        // Status: 1 = new, 2 = modified, 3 = deleted
                        if (el1.getAttribute("status").equals("new"))
                            mo.status = 1;
                        else if (el1.getAttribute("status").equals("mod"))
                            mo.status = 2;
                        else if (el1.getAttribute("status").equals("del"))
                            mo.status = 3;

                        // Entry children are not modelled field by field; each is kept as a
                        // one-line XML string so saveMeasurements can copy it back verbatim.
                        if (parseEntries)
                        {
                            NodeList entryList = el1.getChildNodes();
                            for(int b1 = 0; b1 < entryList.getLength(); b1++)
                            {
                                Node entryNode = entryList.item(b1);
                                if (entryNode.getNodeName().equals("entry"))
                                {
                                    // The string is rebuilt from the parsed attributes rather than
                                    // copied from the input, so attribute order follows the DOM's
                                    // attribute map and any child content of an entry is not kept.
                                    // For example, attributes a="1" and b="x<y" become <entry
                                    // a="1" b="x&lt;y"/>.
                                    StringBuilder sb = new StringBuilder();
                                    NamedNodeMap nodeMap = entryNode.getAttributes();
                                    sb.append("<entry");
                                    for(int b2 = 0; b2 < nodeMap.getLength(); b2++)
                                    {
                                        Attr attr = (Attr)nodeMap.item(b2);
                                        sb.append(" ");
                                        sb.append(attr.getName());
                                        sb.append("=\"");
                                        // The DOM hands back attribute values already unescaped,
                                        // so they are escaped again before going between quotes;
                                        // without this, a value containing a quote or ampersand
                                        // would produce invalid XML.
                                        sb.append(escapeXml(attr.getValue()));
                                        sb.append("\"");
                                    }
                                    sb.append("/>");
                                    mo.entries.add(sb.toString());
                                }
                            }
                        }

                        subLoc.measureList.add(mo);
                        Logger.d(TAG, 2,
                            "Sub-location #" + subLoc.id + ": adding measure object '" + mo.name + "' (" + mo.entries.size() + " entries)");
                    }
                }
            }
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Writes every measure object with a non-zero status into two XML documents, beacons.xml and
     * measure.xml, inside the file at loc.updateFile through NativeUtils.jniZipWriteFile. When no
     * object has a status, the update file is deleted instead. Statuses 1, 2 and 3 are written as
     * new, mod and del, the same strings parseMeasurements reads.
     */
    public static boolean saveMeasurements(Location loc)
    {
        if (loc == null)
            return false;

        StringBuilder beacons = new StringBuilder();
        StringBuilder measure = new StringBuilder();
        // Both documents share the same frame: a Location element with every sublocation inside
        // it, including sublocations that have no changes and so end up empty.
        beacons.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        measure.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        beacons.append(String.format(Locale.ENGLISH, "<Location id=\"%d\">\n", loc.id));
        measure.append(String.format(Locale.ENGLISH, "<Location id=\"%d\">\n", loc.id));
        int numChanges = 0;

        for(int i = 0; i < loc.subLocations.size(); i++)
        {
            SubLocation subLoc = loc.subLocations.get(i);
            beacons.append(String.format(Locale.ENGLISH, "  <Sublocation id=\"%d\">\n", subLoc.id));
            measure.append(String.format(Locale.ENGLISH, "  <Sublocation id=\"%d\">\n", subLoc.id));
            for(int j = 0; j < subLoc.measureList.size(); j++)
            {
                MeasureObject mo = subLoc.measureList.get(j);
                // Status 0 means unchanged; such objects are neither written nor counted.
                if (mo.status == 0)
                    continue;

                // A status outside 1 to 3 still counts as a change, but it is written with an
                // empty status attribute.
                String statusString = "";
                switch(mo.status) {
                    case 1: statusString = "new"; break;
                    case 2: statusString = "mod"; break;
                    case 3: statusString = "del"; break;
                    default: break;
                }

                // numChanges counts objects of any type, so an object whose type is neither 1 nor
                // 2 prevents the delete branch even though nothing is written for it.
                numChanges++;
                switch(mo.type) {
                    case 1: {
                        Logger.d(TAG, 2, "Save point '" + mo.name + "'");
                        measure.append("    <point");
                        // String.valueOf turns a null field into the text "null", so escapeXml,
                        // which would throw on null, always receives a string.
                        measure.append(" name=\"" + escapeXml(String.valueOf(mo.name)) + "\"");
                        measure.append(" uuid=\"" + escapeXml(String.valueOf(mo.uuid)) + "\"");
                        // Locale.ENGLISH keeps the decimal separator a dot whatever the device
                        // locale, and six decimals round the fraction, e.g. 0.1234567 becomes
                        // 0.123457.
                        measure.append(String.format(Locale.ENGLISH, " kx=\"%.6f\"", mo.kx));
                        measure.append(String.format(Locale.ENGLISH, " ky=\"%.6f\"", mo.ky));
                        measure.append(" quality=\"" + mo.quality + "\"");
                        measure.append(" duration=\"" + mo.duration + "\"");
                        measure.append(" timeLabel=\"" + escapeXml(String.valueOf(mo.timeLabel)) + "\"");
                        // Each point is tagged with the identifier and model of the device doing
                        // the save, as reported by ObtebexSDK.
                        measure.append(" deviceId=\"" + ObtebexSDK.getDeviceId() + "\"");
                        measure.append(" deviceModel=\"" + ObtebexSDK.getDeviceModel() + "\"");
                        measure.append(" status=\"" + statusString + "\"");
                        measure.append(">\n");
                        // Entries were already serialised and escaped by parseMeasurements, so
                        // they are copied in unchanged; a null list just yields a point element
                        // with no entries.
                        for(int k = 0; mo.entries != null && k < mo.entries.size(); k++) {
                            measure.append("      ");
                            measure.append(mo.entries.get(k));
                            measure.append("\n");
                        }
                        measure.append("    </point>\n\n");
                        break;
                    }
                    case 2: {
                        Logger.d(TAG, 2, "Save beacon '" + mo.name + "'");
                        beacons.append("    <beacon");
                        beacons.append(" id=\"" + mo.id + "\"");
                        beacons.append(" name=\"" + mo.name + "\"");
                        beacons.append(" uuid=\"" + mo.uuid + "\"");
                        beacons.append(" major=\"" + mo.major + "\"");
                        beacons.append(" minor=\"" + mo.minor + "\"");
                        beacons.append(String.format(Locale.ENGLISH, " kx=\"%.6f\"", mo.kx));
                        beacons.append(String.format(Locale.ENGLISH, " ky=\"%.6f\"", mo.ky));
                        // A power of 0 is treated as unset and the attribute is left out.
                        if (mo.power != 0)
                            beacons.append(" power=\"" + mo.power + "\"");
                        beacons.append(" status=\"" + statusString + "\"");
                        beacons.append("/>\n");
                        break;
                    }
                    default: break;
                }
            }
            beacons.append("  </Sublocation>\n");
            measure.append("  </Sublocation>\n");
        }

        beacons.append("</Location>\n");
        measure.append("</Location>\n");

        // beacons.xml is written first; if that write fails, measure.xml is not attempted, and a
        // negative return from either write counts as failure.
        if (numChanges > 0)
        {
            if (NativeUtils.jniZipWriteFile(loc.updateFile, "beacons.xml", beacons.toString().getBytes()) < 0)
            {
                Logger.d(TAG, 1, "Unable to save measurements in " + loc.updateFile);
                return false;
            }
            if (NativeUtils.jniZipWriteFile(loc.updateFile, "measure.xml", measure.toString().getBytes()) < 0)
            {
                Logger.d(TAG, 1, "Unable to save measurements in " + loc.updateFile);
                return false;
            }
        }
        else
        {
            // With no changes there is nothing to store, so a leftover update file from an earlier
            // save is removed; the result of delete is not checked.
            File f = new File(loc.updateFile);
            if (f.exists())
                f.delete();
        }
        return true;
    }

    /**
     * Reads the list of available maps and returns one Location.Info per item element, or null
     * when the document cannot be parsed or has the wrong root. An empty list means the document
     * was valid but listed no maps.
     */
    public static List<Location.Info> parseMapsXml(byte[] xmlData)
    {
        try
        {
            List<Location.Info> mapList = new ArrayList<Location.Info>();
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dbBuilder.parse(new ByteArrayInputStream(xmlData));
            final Element root = doc.getDocumentElement();

            if (!root.getNodeName().equals("data"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted maps.xml (no 'data' element)!");
                return null;
            }

            NodeList rootList = root.getChildNodes();
            for(int m = 0; m < rootList.getLength(); m++)
            {
                // Every maps child of the root is scanned, so items from several maps elements are
                // combined into one list.
                if (!rootList.item(m).getNodeName().equals("maps"))
                    continue;
                final Element el0 = (Element)rootList.item(m);
                NodeList mapList0 = el0.getChildNodes();
                for(int mi = 0; mi < mapList0.getLength(); mi++)
                {
                    if (mapList0.item(mi).getNodeName().equals("item"))
                    {
                        Location.Info map = new Location.Info();
                        final Element el1 = (Element)mapList0.item(mi);
                        NodeList mapItem = el1.getChildNodes();
                        for(int n = 0; n < mapItem.getLength(); n++)
                        {
                            if (mapItem.item(n).getNodeType() != Node.ELEMENT_NODE)
                                continue;
                            final Element el2 = (Element)mapItem.item(n);
                            // Fields come from child element text; a non-numeric id or version
                            // keeps its default, and unknown tags are ignored.
                            if (el2.getNodeName().equals("id"))
                                try { map.id = Integer.parseInt(el2.getTextContent()); } catch(Throwable e) {}
                            else if (el2.getNodeName().equals("version"))
                                try { map.version = Integer.parseInt(el2.getTextContent()); } catch(Throwable e) {}
                            else if (el2.getNodeName().equals("title"))
                                map.name = el2.getTextContent();
                            else if (el2.getNodeName().equals("description"))
                                map.description = el2.getTextContent();
                        }
                        // Items are added even if their id could not be read, unlike beacons and
                        // venues, which are dropped without a positive id.
                        mapList.add(map);
                        Logger.d(TAG, 2, "Adding map: [id=" + map.id + ", version=" + map.version + ", name='" + map.name + "']");
                    }
                }
            }
            return mapList;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    //-----------------------------------------------------------------------------------------------
    // App configuration constants
    //-----------------------------------------------------------------------------------------------
    private static final String[] mAppConfigKeys =
    {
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
        "s:post_beacons_url",
        "b:post_beacons_enabled",
        "i:post_beacons_timeout",
        "i:post_beacons_delay",
        "s:post_messages_url",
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
        "s:obtebex_service_timetable",
        "i:advertising__detect_location_timeout",
        "s:advertising__working_timetable",
    };

    /**
     * Reads a JSON object and stores each recognised option through ObtebexSDK.setParameter. The
     * recognised options are the entries of mAppConfigKeys, each a two-character type prefix ("i:"
     * int, "l:" long, "s:" string, "b:" boolean) followed by the JSON key. Keys absent from the
     * JSON leave their parameters unchanged, and JSON keys not in the table are ignored.
     */
    public static boolean parseAppConfig(byte[] configData)
    {
        Context context = ObtebexSDK.getContext();
        // Without an SDK context no parameter can be stored, so the data is not even decoded.
        if (context == null)
            return false;

        // Decoded with the platform default charset; the whole raw config is logged at detail
        // level.
        String configString = new String(configData);
        Logger.d(TAG, 2, "New app config: " + configString);
        try
        {
            JSONObject jRoot = new JSONObject(configString);
            for(int r = 0; r < mAppConfigKeys.length; r++)
            {
                // Every table entry is longer than two characters, so both substring calls stay in
                // range; for "i:debug_level" the type is "i:" and the key is "debug_level".
                String keyType = mAppConfigKeys[r].substring(0,2); // first two chars
                String key     = mAppConfigKeys[r].substring(2); // rest of the string
                if (!jRoot.has(key))
                    continue; // Go to the next option
                // A value of the wrong JSON type makes the typed getter throw; the empty catch
                // skips just that key, and the loop goes on with the rest.
                if (keyType.equals("i:"))
                    try { ObtebexSDK.setParameter(context, key, jRoot.getInt(key)); } catch(Throwable e) {}
                if (keyType.equals("l:"))
                    try { ObtebexSDK.setParameter(context, key, jRoot.getLong(key)); } catch(Throwable e) {}
                if (keyType.equals("s:"))
                    try { ObtebexSDK.setParameter(context, key, jRoot.getString(key)); } catch(Throwable e) {}
                if (keyType.equals("b:"))
                    try { ObtebexSDK.setParameter(context, key, jRoot.getBoolean(key)); } catch(Throwable e) {}
            }
            // true means the JSON was valid, not that any key was present or stored.
            return true;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Auxiliary methods
    //-----------------------------------------------------------------------------------------------
    public static String escapeXml(String src)
    {
        // & must be replaced first, because if it came later it would also hit the ampersands of
        // the entities just inserted and turn < into &amp;lt;. None of the five patterns contains
        // a regex metacharacter, so replaceAll behaves like a plain replace here.
        src = src.replaceAll("&", "&amp;");
        src = src.replaceAll("<", "&lt;");
        src = src.replaceAll(">", "&gt;");
        src = src.replaceAll("'", "&apos;");
        src = src.replaceAll("\"", "&quot;");
        return src;
    }

    public static String unescapeXml(String src)
    {
        // The reverse order matters: &amp; is undone last, so text such as &amp;lt; becomes &lt;
        // rather than <, giving back exactly what escapeXml was given.
        src = src.replaceAll("&quot;", "\"");
        src = src.replaceAll("&apos;", "'");
        src = src.replaceAll("&gt;", ">");
        src = src.replaceAll("&lt;", "<");
        src = src.replaceAll("&amp;", "&");
        return src;
    }

    /**
     * Formats len bytes starting at pos as uppercase two-digit hex, stopping early at the end of
     * the array. ba[i] & 0xFF passes each byte as an int from 0 to 255, e.g. -1 becomes 255 and
     * prints as FF.
     */
    public static String byteArrayToHex(byte[] ba, int pos, int len, char sep)
    {
        StringBuilder sb = new StringBuilder(len * 2);
        // A NUL separator means no separator at all: {0x0A, 0xFF} gives "0AFF".
        if (sep == '\0')
        {
            for(int i = pos; i < pos + len && i < ba.length; i++)
                sb.append(String.format("%02X", ba[i] & 0xFF));
        }
        else
        {
            // With a separator, each byte is followed by it, and the trailing one is removed
            // below: {0x0A, 0xFF} with ':' gives "0A:FF:" and then "0A:FF".
            for(int i = pos; i < pos + len && i < ba.length; i++)
                sb.append(String.format("%02X%c", ba[i] & 0xFF, sep));
            // The length check keeps an empty range from calling deleteCharAt(-1), which would
            // throw.
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String byteArrayToHex(byte[] ba, char sep)
    {
        // Converts the whole array with the given separator.
        return byteArrayToHex(ba, 0, ba.length, sep);
    }

    public static String stringToHex(String str, char sep)
    {
        // Uses the platform default charset for the bytes, so "AB" with ':' as separator gives
        // "41:42".
        return byteArrayToHex(str.getBytes(), sep);
    }
}
