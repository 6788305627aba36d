package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief A structure describing a zone on a location
 * 
 * Zone is an arbitrary area defined as a polygon of location points.
 */
public class Zone
{
	/// Zone identifier
	public int id;

	/// Zone text identifier
	public String uuid;

	/// Zone name
	public String name;
	
	/// Zone color
	public String color;
	
	/// List of points defining polygon vertices
	public List<LocationPoint> points;
	
	public Zone()
	{
		id      = 0;
		uuid    = "";
		name    = "";
		color   = "";
		points  = new ArrayList<LocationPoint>();
	}
	
	public Zone(Zone zone)
	{
		id      = zone.id;
		uuid    = new String(zone.uuid);
		name    = new String(zone.name);
		color   = new String(zone.color);
		
		points  = new ArrayList<LocationPoint>();
		for(int i = 0; i < zone.points.size(); ++i)
			points.add(new LocationPoint(zone.points.get(i)));
	}
	
	/**
	 * @brief Checks if a certain point lies inside the zone polygon or on its border
	 * @param  point to check
	 * @return bool
	 */
	public boolean contains(LocationPoint point)
	{
		// Even-odd ray casting. The modulo closes the polygon from the last vertex to the first.
		// An empty zone contains nothing.
		int points_count = points.size();
		int cross_vectors_count = 0;
        
		for (int i=0; i<points_count; i++) {
			LocationPoint p1 = points.get(i);
			LocationPoint p2 = points.get((i+1)%points_count);
            
			// The border test runs before parity counting, so border points count as inside.
			if (pointOnLine(point.x, point.y, p1.x, p1.y, p2.x, p2.y)) return true;
			if (xRayIntersectsLine(point.x, point.y, p1.x, p1.y, p2.x, p2.y)) cross_vectors_count++;
		}
        
		return cross_vectors_count % 2 == 1;
	}
	
	/**
	 * @brief Calculates a geometric center of a Zone
	 * @return the center of the Zone
	 */
	public LocationPoint center()
	{
		// Plain vertex average, not the area centroid: the square (0,0),(2,0),(2,2),(0,2) gives
		// (1,1). subLocation is taken from the last vertex. An empty zone yields a default
		// LocationPoint.
		LocationPoint sum = new LocationPoint();
        for (int i=0; i<points.size(); i++) {
			LocationPoint p = points.get(i);
			sum.subLocation = p.subLocation;
			sum.x += p.x;
			sum.y += p.y;
        }
        if (points.size() > 0) {
			sum.x /= points.size();
			sum.y /= points.size();
        }
		return sum;
	}
	
	// Checks whether point (sx, sy) lies on segment (ax, ay)-(bx, by)
	private static boolean pointOnLine(double sx, double sy, double ax, double ay, double bx, double by)
	{
		double delta = 1e-8;
		// A cross product near zero means the point is collinear with the segment. A dot product
		// not above delta means it lies between the ends.
		double distToLineSegm = (ax-sx)*(by-sy)-(ay-sy)*(bx-sx);
		double distToSegmEnds = (ax-sx)*(bx-sx)+(ay-sy)*(by-sy);
		return Math.abs(distToLineSegm) < delta && distToSegmEnds < delta;
	}
    
	// Checks whether a ray from (sx, sy) towards positive x crosses segment (ax, ay)-(bx, by)
	private static boolean xRayIntersectsLine(double sx, double sy, double ax, double ay, double bx, double by)
	{
		double delta = 1e-8;
        
		// Endpoints at the ray's height are nudged up by 1e-4. A ray through a shared vertex then
		// counts once instead of once for each of the two edges meeting there.
		if (Math.abs(sy-ay) < delta) ay += 1e-4;
		if (Math.abs(sy-by) < delta) by += 1e-4;
        
		// Strict bounds mean horizontal edges never count as crossings.
		if (ay < sy && sy < by) {
			double det = bx*(sy-ay)+ax*(by-sy)+sx*(ay-by);
			return det + delta > 0;
		} else if (by < sy && sy < ay) {
			// The orientation is flipped relative to the branch above, so a positive det always
			// means the crossing lies to the right of sx.
			double det = bx*(ay-sy)+ax*(sy-by)+sx*(by-ay);
			return det + delta > 0;
		}
        
		return false;
	}
}
