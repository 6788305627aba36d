package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class describing a route, i.e. the output of Route Calculation procedure.
 */
public class RoutePath
{
	/** Path length in meters. */
	@Deprecated
	public float        length = 0.0f;

	/**
	 * List of {@link RouteEvent} objects describing the path.
	 * Each event specify some additional parameters of the path at the certain {@link LocationPoint}.
	 */
	@Deprecated
	public List<RouteEvent>     events = new ArrayList<RouteEvent>();
	
	/** List of {@link LocationPoint} objects describing whole path. */
	@Deprecated
	public List<LocationPoint>  points = new ArrayList<LocationPoint>();
	
	@Deprecated
	public RoutePath()
	{
	}
	
	/**
	 * Deep copy: each event and point is rebuilt through its own copy constructor, so changing the
	 * copy's lists or elements leaves the source path untouched.
	 */
	@Deprecated
	public RoutePath(RoutePath path)
	{
		this.length = path.length;
		for (int i = 0; i < path.events.size(); ++i)
			this.events.add(new RouteEvent(path.events.get(i)));
		for (int i = 0; i < path.points.size(); ++i)
			this.points.add(new LocationPoint(path.points.get(i)));
	}
	
	/**
	 * Path length in meters.
	 */
	public float getLength() { return length; }
	
	/**
	 * Returns list of {@link RouteEvent} objects describing the path.
	 * Each event specify some additional parameters of the path at the certain {@link LocationPoint}.
	 */
	public List<RouteEvent>  getEvents() { return Collections.unmodifiableList(events); }
	
	/**
	 * Returns list of {@link LocationPoint} objects describing whole path.
	 */
	public List<LocationPoint>   getPoints() { return Collections.unmodifiableList(points); }
	
	/**
	 * Returns TRUE iff the route is valid, i.e. it contains at least two points.
	 */
	public boolean isValid()
	{
		// An empty path or one with a single point is invalid; a route needs a start and an end.
		return points.size() > 1;
	}
}
