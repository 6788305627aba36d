package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class describing a zone.
 * <p>
 * It is generally a polygonal area. Zone containment test can be performed via {@link Zone#contains} method.
 */
public class Zone
{
    /**
     * Listener allowing any task to monitor zone-related events.
     * <p>
     * {@link Zone.Listener#onEnterZone} is called when the user enters a zone,
     * and {@link Zone.Listener#onLeaveZone} is called when the user leaves that zone.
     */
	public static class Listener
	{
		/**
		 * Callback function is invoked whenever the user enteres any zone.
		 */
		public void onEnterZone(Zone zone) {}
		
		/**
		 * Callback function is invoked whenever the user leaves the zone.
		 */
		public void onLeaveZone(Zone zone) {}
	}
	
    /** Integer zone identifier. */
	@Deprecated
	public int				id = 0;
	
	/** Integer location identifier. */
	@Deprecated
	public int				location = 0;
	
	/** Integer sub-location identifier. */
	@Deprecated
	public int				subLocation = 0;
	
	/** Zone name. */
	@Deprecated
	public String			name = "";
	
	/** Zone color. */
	@Deprecated
	public String			color = "";
	
	/** Zone alias. */
	@Deprecated
	public String			alias = "";
	
	/** List of vertex points. */
	@Deprecated
	public List<LocationPoint> points = new ArrayList<LocationPoint>();
	
	/**
	 * EPSILON is the tolerance for collinearity and sign tests. DELTA nudges a vertex lying at the
	 * ray's height.
	 */
	private static final double EPSILON = 1.0E-8;
	private static final double DELTA = 1.0E-4;
	
	@Deprecated
	public Zone()
	{
	}
	
	@Deprecated
	public Zone(Zone Z)
	{
		this.id = Z.id;
		this.location = Z.location;
		this.subLocation = Z.subLocation;
		this.name = Z.name;
		this.color = Z.color;
		this.alias = Z.alias;
		for (int i = 0; i < Z.points.size(); ++i)
			this.points.add(new LocationPoint(Z.points.get(i)));
	}
	
	/** Returns integer zone identifier. */
	public int getId() { return id; }
	
	/** Returns integer location identifier. */
	public int getLocationId() { return location; }
	
	/** Returns integer sub-location identifier. */
	public int getSubLocationId() { return subLocation; }
	
	/** Returns zone name. */
	public String getName() { return name; }
	
	/** Returns zone color. */
	public String getColor() { return color; }
	
	/** Zone alias. */
	public String getAlias() { return alias; }
	
	/** List of zone points. */
	public List<LocationPoint> getPoints() { return Collections.unmodifiableList(points); }
	
	/**
	 * Returns TRUE iff the zone is valid, i.e. it has a positive identifier and at least 3 points.
	 */
	public boolean isValid() { return (id > 0 && points.size() > 2); }
	
	/**
	 * Tests whether the point is inside the zone.
	 */
	public boolean contains(LocationPoint P)
	{
		// Points on another location or sub-location are never inside. Fewer than three vertices
		// cannot form an area.
		if (location != P.location || subLocation != P.subLocation || points.size() < 3)
			return false;
		
		int N = points.size(), count = 0;
		for (int i = 0; i < N; ++i)
		{
			LocationPoint P1 = points.get(i);
			// The modulo wraps the last vertex back to the first, closing the polygon.
			LocationPoint P2 = points.get((i + 1) % N);
			// Points on the boundary count as inside.
			if (pointOnLine(P.x, P.y, P1.x, P1.y, P2.x, P2.y))
				return true;
			if (xRayIntersectsLine(P.x, P.y, P1.x, P1.y, P2.x, P2.y))
				count++;
		}
		
		// Even-odd rule: an odd number of crossings to the right means inside.
		return (count % 2 == 1);
	}
	
	/**
	 * Calculates the center of mass of the zone boundary (each edge weighted by its length).
	 */
	public LocationPoint center()
	{
		// An invalid zone yields a default point.
		if (!isValid()) return new LocationPoint();
		
		float xsum = 0.0f, ysum = 0.0f, perim = 0.0f;
		for (int i = 0; i < points.size(); ++i)
		{
			LocationPoint P = points.get(i);
			LocationPoint Q = points.get((i + 1) % points.size());
			float length = P.distanceTo(Q);
			perim += length;
			xsum += length * (P.x + Q.x) / 2.0f;
			ysum += length * (P.y + Q.y) / 2.0f;
		}
		
		// A zero perimeter (all vertices coincide) falls back to the first vertex. Example: square
		// (0,0),(2,0),(2,2),(0,2) has edges of length 2 with midpoints x = 1,2,1,0, so xsum = 8,
		// perim = 8 and x = 1.
		return (perim > EPSILON ? new LocationPoint(location, subLocation, xsum / perim, ysum / perim) : new LocationPoint(points.get(0)));
	}

	private static boolean pointOnLine(double x, double y, double x1, double y1, double x2, double y2) 
	{
		double ax = x1 - x;
		double ay = y1 - y;
		double bx = x2 - x;
		double by = y2 - y;
		// The cross product near zero means collinear. A non-positive dot product means P lies
		// between the endpoints.
		return (Math.abs(ax * by - ay * bx) < EPSILON && ax * bx + ay * by < EPSILON);
	}
	
	private static boolean xRayIntersectsLine(double x, double y, double x1, double y1, double x2, double y2) 
	{
		// A vertex at exactly the ray's height is nudged so that the two edges sharing it are not
		// both counted.
		if (Math.abs(y - y1) < EPSILON) y1 += DELTA;
		if (Math.abs(y - y2) < EPSILON) y2 += DELTA;
		if (y1 < y && y < y2) {
			// det equals (crossing x - x) times (y2 - y1), so a positive value means the edge
			// crosses to the right of P.
			double det = x2 * (y - y1) + x1 * (y2 - y) + x * (y1 - y2);
			return (det + EPSILON > 0.0);
		} 
		else if (y2 < y && y < y1) {
			// The same test for an edge running the other way in y.
			double det = x2 * (y1 - y) + x1 * (y - y2) + x * (y2 - y1);
			return (det + EPSILON > 0.0);
		}
		return false;
	}
}
