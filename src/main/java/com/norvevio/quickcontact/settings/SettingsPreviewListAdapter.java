/*
 * Backs the settings preview list of shortcut contacts. Each row is bound either as a filled slot
 * (type 3), with icon, name and delete badge, or as an empty slot that shows only a clickable
 * background. Clicks on the empty background or the delete badge are passed, with the tagged
 * contact, to the ContactClickListener given at construction. Icon clicks are swallowed. As a
 * DndCallback it answers drag-and-drop queries by item type and applies a move by removing and
 * reinserting the contact in the backing list.
 */
package com.norvevio.quickcontact.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.contacts.ContactClickListener;
import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.settings.dnd.DndCallback;
import com.norvevio.quickcontact.view.drawable.CircularBitmapDrawable;
import com.norvevio.quickcontact.view.drawable.LetterTileDrawable;

import java.util.List;

public class SettingsPreviewListAdapter extends ArrayAdapter<ShortcutContact> implements OnClickListener,
        DndCallback {
    
	private String logTag = "SettingsPreviewListAdapter";
	private Context context = null;
	private ContactClickListener listener = null;
	/**
	 * Chooses which side of a row gets padding in getView: 2 pads the end, and any other value,
	 * including the initial -1, pads the start.
	 */
	private int mode = -1;
	
	public SettingsPreviewListAdapter(Context context,
			int textViewResourceId, List<ShortcutContact> objects,
			ContactClickListener listener) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Every view gets an explicit visibility because rows are recycled between filled and empty
	 * items. The icon is only INVISIBLE, so it keeps its space, while the badge is GONE. The item
	 * is stored as the background's tag so onClick can recover it.
	 */
	private void bindEmptySlot(View itemView, final ShortcutContact item){
    	// empty slot
        View bgIv = itemView.findViewById(R.id.empty_slot_bg_view);
    	ImageView appIconIv = (ImageView) itemView.findViewById(R.id.app_icon_iv);
        ImageView deleteBadgeIv = (ImageView) itemView.findViewById(R.id.delete_badge_iv);
        TextView appNameTv = (TextView) itemView.findViewById(R.id.app_name_tv);       
    	
        if (bgIv != null) {
        	bgIv.setVisibility(View.VISIBLE);
        	bgIv.setOnClickListener(this);
        	bgIv.setTag(item);
        }
        if (appIconIv != null) {
			appIconIv.setVisibility(View.INVISIBLE);
        }
        if (deleteBadgeIv != null) {
        	deleteBadgeIv.setVisibility(View.GONE);
        }
        if (appNameTv != null) {
        	appNameTv.setVisibility(View.INVISIBLE);
        }
    }
    
    private void bindAppSlot(View itemView, final ShortcutContact item){
    	// filled slot
        View bgIv = itemView.findViewById(R.id.empty_slot_bg_view);
    	ImageView appIconIv = (ImageView) itemView.findViewById(R.id.app_icon_iv);
        ImageView deleteBadgeIv = (ImageView) itemView.findViewById(R.id.delete_badge_iv);
        TextView appNameTv = (TextView) itemView.findViewById(R.id.app_name_tv);       
    	
        if (bgIv != null) {
        	bgIv.setVisibility(View.VISIBLE);
        	// setOnClickListener makes a view clickable even when passed null, so clickable has to
        	// be cleared after it, or the filled slot's background would still take touches.
        	bgIv.setOnClickListener(null);
        	bgIv.setClickable(false);
        }
        if (appIconIv != null) {
			appIconIv.setVisibility(View.VISIBLE);

			Drawable drawable;
			if (item.photo != null) {
				CircularBitmapDrawable cbd = new CircularBitmapDrawable(item.photo);
				drawable = cbd;
				
	            // The integer resource is a percentage; for example, 80 gives a scale of 0.8.
	            int sizeRatio = context.getResources().getInteger(
	                    R.integer.shortcut_icon_scale);
	            float shortcutIconScale = sizeRatio / 100f;
	            cbd.setScale(shortcutIconScale);
			} else {
				// Without a photo, a circular letter tile built from the display name and contact
				// id is used instead, sized by the same percentage.
				LetterTileDrawable ltd = new LetterTileDrawable(context);
				drawable = ltd;
	            ltd.setLetter(item.displayName);
	            ltd.setContactId(item.id);
	            ltd.setCircular(true);
	
	            int sizeRatio = context.getResources().getInteger(
	                    R.integer.shortcut_icon_scale);
	            float shortcutIconScale = sizeRatio / 100f;
	            ltd.setSizeRatio(shortcutIconScale);
			}

            appIconIv.setImageDrawable(drawable);
			appIconIv.setOnClickListener(this);
			appIconIv.setTag(item);
        }
        if (deleteBadgeIv != null) {
        	deleteBadgeIv.setVisibility(View.VISIBLE);
    		deleteBadgeIv.setOnClickListener(this);
    		deleteBadgeIv.setTag(item);
        }
        if (appNameTv != null) {
        	appNameTv.setVisibility(View.VISIBLE);
        	appNameTv.setText(item.displayName);
        }
    }
    
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public boolean isEnabled(int position) {
		// A position past the end is reported disabled rather than being passed to getItem.
		if (position < getCount()) {
			ShortcutContact item = getItem(position);
			// only filled slots (type 3) are enabled
			if (item.type != 3) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // Padding is applied only when a row is first inflated, so a recycled row keeps the
        // padding of the mode in effect when it was created, and setMode has to come before rows
        // exist.
        if (itemView == null) {
            LayoutInflater viewLayoutInflater = LayoutInflater.from(context);
            itemView = viewLayoutInflater.inflate(R.layout.settings_preview_list_item, null);

            // padding on one side only, chosen by mode
            Resources r = context.getResources();
            int padding = r.getDimensionPixelSize(R.dimen.settings_preview_list_padding_s);
			if (mode == 2) {
				ViewCompat.setPaddingRelative(itemView, 0, 0, padding, 0);
			} else {
				ViewCompat.setPaddingRelative(itemView, padding, 0, 0, 0);
			}
        }

        final ShortcutContact item = getItem(position);
		if (item.type == 3) {
			bindAppSlot(itemView, item);
		} else {
			bindEmptySlot(itemView, item);
		}

        return itemView;
	}

	@Override
	public void onClick(View v) {
		Object targetObj = v.getTag();
		if (targetObj instanceof ShortcutContact) {
			ShortcutContact targetSC = (ShortcutContact) targetObj;
			// Only the empty-slot background and the delete badge reach the listener, and only
			// when one was supplied.
			switch (v.getId()) {
			case R.id.app_icon_iv:
				break;
			case R.id.empty_slot_bg_view:
			case R.id.delete_badge_iv:
				if (listener != null) {
					listener.onContactClick(v, targetSC);
				}
				break;
			}
		}
	}

	@Override
	public boolean canDrag(int position) {
		// Type 0 items can neither be dragged nor be a drop target; every other type can.
		return getItem(position).type != 0;
	}

	@Override
	public boolean canDrop(int from, int to) {
		return getItem(to).type != 0;
	}

	@Override
	public void onMove(int from, int to) {
		// Removal happens first, so to indexes the shortened list: with [A,B,C,D], from 1 and to 3
		// yields [A,C,D,B].
		ShortcutContact item = getItem(from);
		remove(item);
		insert(item, to);
	}
}
