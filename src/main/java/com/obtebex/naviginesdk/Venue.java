/*
 * Plain data holder for a venue: its position on a sublocation, the ids of its location,
 * sublocation and category, and display text and image fields. Venue and its nested Category each
 * have a copy constructor that copies the numbers and builds new String objects.
 */
package com.obtebex.naviginesdk;

/**
 * Class represents venue.
 */
public class Venue
{
    public static class Category
    {
        public int    id   = 0;
        public String name = "";
        
        public Category()
        {
        }
        
        public Category(Category cat)
        {
            id   = cat.id;
            name = new String(cat.name);
        }
    }
    
    
    public int    id          = 0;
    public float  kx          = 0.0f;
    public float  ky          = 0.0f;
    public int    location    = 0;
    public int    subLocation = 0;
    public int    category    = 0;
    public String name        = "";
    public String phone       = "";
    public String imageUrl    = "";
    public String image       = "";
    public String description = "";
    
    
    public Venue()
    {
    }
    
    public Venue(Venue v)
    {
        id          = v.id;
        kx          = v.kx;
        ky          = v.ky;
        location    = v.location;
        subLocation = v.subLocation;
        category    = v.category;
        name        = new String(v.name);
        phone       = new String(v.phone);
        imageUrl    = new String(v.imageUrl);
        image       = new String(v.image);
        description = new String(v.description);
    }
}
