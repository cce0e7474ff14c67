/*
 * Callback for a tap on a view showing a contact, passing both.
 */
package com.norvevio.quickcontact.contacts;

import android.view.View;

public interface ContactClickListener {

    void onContactClick(View view, Contact contact);

}
