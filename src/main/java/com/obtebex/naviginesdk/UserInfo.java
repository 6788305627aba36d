package com.obtebex.naviginesdk;

/**
 * User information class
 */
public class UserInfo {
    /**
     * Unique user id
     */
    public int id;
    
    /**
     * Active flag
     */
    public int active;
    
    /**
     * User name
     */
    public String  name;
    
    /**
     * Company name
     */
    public String  company;
    
    /**
     * User email
     */
    public String  email;

    /**
     * User hash
     */
    public String  hash;

    /**
     * Constructor of the class
     */
    public UserInfo() {
        // Strings start empty rather than null, so a default instance can be passed to the copy
        // constructor.
        id      = 0;
        active  = 0;
        name    = "";
        company = "";
        email   = "";
        hash    = "";
    }
    
    /**
     * Copy constructor of the class
     */
    public UserInfo(UserInfo ui) {
        id      = ui.id;
        active  = ui.active;
        // A null source or null string field throws NullPointerException.
        name    = new String(ui.name);
        company = new String(ui.company);
        email   = new String(ui.email);
        hash    = new String(ui.hash);
    }

    /**
     * Copies all fields of the given user information into this one
     */
    public void setFrom(UserInfo ui) {
        id      = ui.id;
        active  = ui.active;
        name    = new String(ui.name);
        company = new String(ui.company);
        email   = new String(ui.email);
        hash    = new String(ui.hash);
    }
};
