/*
 * Builds and caches button views for up to 12 shortcut entries, keeping a list of ShortcutContact
 * items and an array of inflated views at the same indices. getView inflates a layout chosen by
 * item type, fills in the label and either a circular icon or a letter tile, then stores the view.
 * setItems, moveItem and removeItem keep the view array aligned with the list, so each cached view
 * follows its item. The adapter is also the touch and click listener of every button it builds:
 * touches dim the button's container, and clicks pass the tagged item to the ContactClickListener.
 */
package com.norvevio.quickcontact.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.contacts.ContactClickListener;
import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.view.drawable.CircularBitmapDrawable;
import com.norvevio.quickcontact.view.drawable.LetterTileDrawable;

import java.util.ArrayList;

public class CmdAdapter implements View.OnClickListener, View.OnTouchListener {

	/**
	 * The adapter's own list; setItems copies into it, so later structural changes to the caller's
	 * list are not seen here.
	 */
	private ArrayList<ShortcutContact> items = new ArrayList<ShortcutContact>();
	/**
	 * View cache indexed like items; a null slot means getView must inflate that position. Its
	 * fixed size of 12 is why setItems rejects longer lists.
	 */
	private View itemViews[] = new View[12];
	private ContactClickListener callback;
	/**
	 * A null list leaves the adapter empty. The listener may also be null, in which case clicks
	 * are ignored.
	 */
	public CmdAdapter(ArrayList<ShortcutContact> items, ContactClickListener listener) {
		if(items != null) {
			this.setItems(items);
		}
		this.callback = listener;
	}
	
	public int getCount() {
		if(this.items != null) {
			return this.items.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns null when context is null or pos is not below getCount(). Otherwise it returns the
	 * cached view for pos, or inflates a new one and caches it.
	 */
	public View getView(Context context, int pos) {
		View view = null;
		int count = this.getCount();	
		if(context == null || pos >= count) {
			//out of bound	
			return view;
		}

		ShortcutContact item = this.getItem(pos);
		if(pos < this.itemViews.length && this.itemViews[pos] != null) {
			view = this.itemViews[pos];
		} else {
			int type;
			// A null entry is treated as type 3 and gets the default shortcut layout.
			if(item != null) {
				type = item.type;
			} else {
				// contact item
				type = 3;
			}
			
			// Type 2 uses item_main_layout and type 1 uses item_add_app_layout; every other type
			// uses shortcut_item_layout.
			int layout_id = R.layout.shortcut_item_layout;			
			if(type == 2) {
				layout_id = R.layout.item_main_layout;
			} else if(type == 1) {
				layout_id = R.layout.item_add_app_layout;
			}
			
			// Inflated with no parent, so the caller attaches the returned view.
			view = LayoutInflater.from(context).inflate(layout_id, null);
			
			TextView item_text = (TextView)view.findViewById(R.id.item_text);
			ImageButton item_btn = (ImageButton)view.findViewById(R.id.item_btn);
			
			if(item_text != null && item != null && item.displayName != null) {
				item_text.setText(item.displayName);
			}
			
			if(item_btn != null) {
				if(item != null) {
					if(item.photo != null) {
						Resources res = context.getResources();
						Drawable d = item.photo;					
						// The integer resource is a percentage; for example, 80 gives a scale of
						// 0.8 for the circular drawable.
						int scalePercent = res.getInteger(R.integer.shortcut_icon_scale);
						float scale = scalePercent/100.0f;
						
						CircularBitmapDrawable drawable = new CircularBitmapDrawable(d);
						drawable.setScale(scale);
						item_btn.setImageDrawable(drawable);
						
						// On Lollipop and later, an oval outline matching the button's size makes
						// its outline, and so its shadow, circular.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)   {
							item_btn.setOutlineProvider(new ViewOutlineProvider() {
				                @Override
				                public void getOutline(View view, Outline outline) {
				                	outline.setOval(0, 0, view.getWidth(), view.getHeight());
				                }
				            });
				   		}
					} else {
						// Without an icon, a letter tile is drawn from the label and contact id at
						// the same percentage scale.
						LetterTileDrawable d = new LetterTileDrawable(context);
						d.setLetter(item.displayName);
						d.setContactId(item.id);
						d.setCircular(true);
						
						float scale = context.getResources().getInteger(R.integer.shortcut_icon_scale) / 100.0f;
						d.setSizeRatio(scale);
						
						item_btn.setImageDrawable(d);
					}
				}
				// The adapter handles touch and click for every button. The item stored as the tag
				// is what onClick hands to the callback, and it may be null.
				item_btn.setOnTouchListener(this);
				item_btn.setOnClickListener(this);
				item_btn.setTag(item);
				
				// For type 2, the background and image set here replace any drawable set above.
				if(type == 2) {
					item_btn.setBackgroundResource(R.drawable.item_icon_background_with_stroke_expand);
					item_btn.setImageResource(R.drawable.ic_sub_control);
				}
			}
			
			// pos is below getCount(), which setItems keeps at 12 or fewer, so the slot is inside
			// the array.
			this.itemViews[pos] = view;
		}
		
		return view;
	}
	
	/**
	 * Delegates to the list, so a pos outside 0..getCount()-1 throws IndexOutOfBoundsException.
	 */
	public ShortcutContact getItem(int pos) {
		if(this.items != null) {
			return this.items.get(pos);
		} else {
			return null;
		}
	}
	
	/**
	 * Shifts every item and cached view between the two positions one step toward origin_pos, then
	 * puts the moved item at target_pos. Example: origin 4, target 1 copies 3 to 4, 2 to 3 and 1
	 * to 2, then writes the old item 4 at 1. Both positions must be valid indices of items.
	 */
	public void moveItem(int origin_pos, int target_pos) {
		int counter = Math.abs(target_pos - origin_pos);
		boolean forward = (target_pos < origin_pos) ? true : false;
		
		ShortcutContact origin_item = this.items.get(origin_pos);
		View origin_view = this.itemViews[origin_pos];
		
		int i, index_move_from, index_move_to;
		for(i=0;i<counter;i++) {
			if(forward) {
				index_move_from = origin_pos - (i+1);
				index_move_to = origin_pos - i;
				
				this.items.set(index_move_to, this.items.get(index_move_from));
				this.itemViews[index_move_to] = this.itemViews[index_move_from];
			} else {
				index_move_from = origin_pos + (i+1);
				index_move_to = origin_pos + i;

				this.items.set(index_move_to, this.items.get(index_move_from));
				this.itemViews[index_move_to] = this.itemViews[index_move_from];
			}
		}
		this.items.set(target_pos, origin_item);
		this.itemViews[target_pos] = origin_view;
	}
	
	/**
	 * A null list changes nothing, and a list of more than 12 is rejected whole, keeping the old
	 * items. Otherwise every cached view is dropped, so getView rebuilds all views.
	 */
	public void setItems(ArrayList<ShortcutContact> items) {
		if(items != null) {
			if(items.size() > 12) {
				//out of bound
				return;
			}
			this.items.clear();
			this.items.addAll(items);
			int arrLen = this.itemViews.length;
			int i;
			for(i=0;i<arrLen;i++) {
				this.itemViews[i] = null;
			}
		}
	}
	
	/**
	 * Collects the id strings of type 3 items only, in list order: the keys the shortcuts are saved under.
	 */
	public ArrayList<String> getIdStrings() {
		ArrayList<String> idStrings = new ArrayList<String>();
		int count = this.getCount();
		ShortcutContact item = null;
		int i;
		for(i=0;i<count;i++) {
			item = this.getItem(i);
			if(item != null && item.type == 3) {
				idStrings.add(item.getIdString());
			}
		}
		return idStrings;
	}

	/**
	 * Removes the item and shifts cached views left so they stay aligned. Example: with count 5
	 * and pos 2, views 3 and 4 move down to 2 and 3, and slot 4 is cleared.
	 */
	public void removeItem(int pos) {
		int count = this.getCount();
		if(pos < 0 || pos >= count) {
			//out of bound
			return;
		}
		this.items.remove(pos);
		
		int i = pos;
		for(i=pos;i<count;i++) {
			if(i == count-1) {
				this.itemViews[i] = null;
				return;
			}
			this.itemViews[i] = this.itemViews[i+1];
		}
	}

	/**
	 * Only views tagged with a ShortcutContact are forwarded; with no callback the click is
	 * dropped.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(tag instanceof ShortcutContact) {
			if(this.callback == null) {
				return;
			}
			this.callback.onContactClick(v, (ShortcutContact)tag);
		}			
	}

	/**
	 * Dims the button's parent to 40% alpha on press and restores it on release or cancel, but
	 * only when the parent has id item_btn_container. It always returns false, so the button still
	 * gets its click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();		 
		if (action == MotionEvent.ACTION_DOWN) {
			ViewParent p = v.getParent();
			if(p instanceof View) {
				View item_container = (View)p;
				if(item_container.getId() != R.id.item_btn_container) {
					return false;
				}
				item_container.setAlpha(0.4f);				
			}
			return false;	
		} else if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			ViewParent p = v.getParent();
			if(p instanceof View) {
				View item_container = (View)p;	
				if(item_container.getId() != R.id.item_btn_container) {
					return false;
				}
				item_container.setAlpha(1.0f);
			}			
			return false;
		}
		return false;
	}
}
