package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalPointTest
{
    @Test
    public void distanceToGivesMetresOnTheSphere()
    {
        GlobalPoint p = new GlobalPoint(55.0, 37.0);
        assertEquals(0.0, p.distanceTo(new GlobalPoint(55.0, 37.0)), 1e-6);
        assertEquals(111319.5, p.distanceTo(new GlobalPoint(56.0, 37.0)), 1.0);
        // A degree of longitude shrinks with cos(latitude)
        assertEquals(111319.5 * Math.cos(Math.toRadians(55.0)), p.distanceTo(new GlobalPoint(55.0, 38.0)), 100.0);
    }
}
