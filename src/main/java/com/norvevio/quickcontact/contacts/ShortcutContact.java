/*
 * Adds a row type and a pinned flag to Contact so a list can mix contact rows with divider and
 * header rows.
 */
package com.norvevio.quickcontact.contacts;

public class ShortcutContact extends Contact {

    //type : 0 normal, 1 divider, 2 header
    public int type = 0;
    /**
     * Defaults to true, but both constructors overwrite it.
     */
    public boolean pinned = true;

    public ShortcutContact(long id, int type, boolean pinned) {
        super(id);
        this.type = type;
        this.pinned = pinned;
    }

    public ShortcutContact(String idString, int type, boolean pinned) {
        super(idString);
        this.type = type;
        this.pinned = pinned;
    }

    /**
     * Passing "" leaves id at 0, so every factory row has id 0, is unpinned and differs only in
     * type.
     */
    public static ShortcutContact createEmpty(){
        return new ShortcutContact("", 0, false);
    }

    public static ShortcutContact createHeader(){
        return new ShortcutContact("", 2, false);
    }


    public static ShortcutContact createDivider(){
        return new ShortcutContact("", 1, false);
    }


    /**
     * True only for type 0, so divider and header rows are excluded.
     */
    public boolean isNormal(){
        return type == 0;
    }

}
