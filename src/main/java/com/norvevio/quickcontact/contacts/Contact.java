/*
 * Holds one phone entry of the contacts provider, found by its row id, and fills in its name,
 * photo and number through loadFromContacts. The lookup needs READ_CONTACTS, checked through
 * PermissionUtil, and photos are decoded with GeometryUtils. Equality compares ids only.
 */
package com.norvevio.quickcontact.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.norvevio.quickcontact.permission.PermissionUtil;
import com.norvevio.quickcontact.util.GeometryUtils;

public class Contact {


    private static final Uri         PHONE_URI  =
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * The column order here fixes the cursor indices 0 to 4 read in loadFromContacts, so
     * reordering or inserting columns needs matching index changes there.
     */
    private static final String      PROJECTION[]  = new String[] {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };


    public long id;
    public String idString;
    public String displayName;
    public Drawable photo = null;
    public String number;


    public Contact(long id){
        this.id = id;
    }

    /**
     * An empty or null string returns early and leaves id at 0, which is what the ShortcutContact
     * factories rely on; non-numeric text makes Long.parseLong throw NumberFormatException.
     */
    public Contact(String idString){
        if(TextUtils.isEmpty(idString)){
            return;
        }
        this.id = Long.parseLong(idString);
    }

    /**
     * The string is computed once and cached, so later changes to id are not reflected unless
     * idString is cleared.
     */
    public String getIdString(){
        if(TextUtils.isEmpty(idString)){
            idString = String.valueOf(id);
        }

        return idString;
    }

    public boolean loadFromContacts(Context context) throws PackageManager.NameNotFoundException {

        // Without the permission the method reports true and leaves every field as it was.
        if(!PermissionUtil.hasPermission(context, Manifest.permission.READ_CONTACTS)){
            return true;
        }

        // The selection matches the phone row whose _ID equals this id, so at most one row is
        // expected and the sort order has no effect on it.
        Cursor phoneCursor = context.getContentResolver().query(PHONE_URI, PROJECTION,
                ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                new String[] {String.valueOf(id)}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        if (phoneCursor == null) {
            return false;
        }
        if (phoneCursor.getCount() == 0) {
            phoneCursor.close();
            return false;
        }
        // If several rows come back, each overwrites the fields and the last row wins.
        while (phoneCursor.moveToNext()) {
            this.id = phoneCursor.getLong(0);
            this.displayName = phoneCursor.getString(1);
            String photoUri = phoneCursor.getString(2);
            String photoThumbUri = phoneCursor.getString(3);

            // The full photo is preferred; the thumbnail is used only when the photo URI is null,
            // not when the full photo fails to decode, and photo stays null if nothing loads.
            if (photoUri != null) {
                Bitmap bitmap = GeometryUtils.loadBitmap(context, photoUri);
                if (bitmap != null) {
                    this.photo = new BitmapDrawable(context.getResources(), bitmap);
                }
            } else if(photoThumbUri != null){
                Bitmap bitmap = GeometryUtils.loadBitmap(context, photoThumbUri);
                if (bitmap != null) {
                    this.photo = new BitmapDrawable(context.getResources(), bitmap);
                }
            }

            this.number = phoneCursor.getString(4);
        }
        phoneCursor.close();

        return true;
    }



    /**
     * Two contacts are equal when their ids match, whatever their names or numbers; anything that
     * is not a Contact falls back to identity.
     */
    @Override
    public boolean equals(Object o) {

        if(o instanceof Contact){
            return ((Contact)o).id == id;
        }

        return super.equals(o);
    }
}
