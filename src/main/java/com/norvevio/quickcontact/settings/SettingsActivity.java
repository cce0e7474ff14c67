/*
 * Lets the user choose and reorder up to ten contact shortcuts in a drag-and-drop preview list.
 * Chosen contact ids live in selectedKeys, which is loaded from ShortcutPreferences, rebuilt into
 * previewItems (the adapter's backing list) by rebuildPreview, and written back by saveSelected
 * after each add, remove or drag stop. Adding goes through the system contact picker and
 * onActivityResult. Removing and moving go through AddRemoveListAnimator, whose callback edits
 * previewItems. Drag positions are mapped to a list index by findVerticalDropSlot, then
 * handleDragMove scrolls or relocates the item, with dragIndex and dropBlocked carrying state
 * between drag events.
 */
package com.norvevio.quickcontact.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.settings2.FloatingPreferences;
import com.norvevio.quickcontact.settings2.ShortcutPreferences;
import com.norvevio.quickcontact.contacts.Contact;
import com.norvevio.quickcontact.contacts.ContactClickListener;
import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.settings.animation.AddRemoveListAnimator;
import com.norvevio.quickcontact.settings.dnd.DndListView;
import com.norvevio.quickcontact.permission.PermissionRequester;
import com.norvevio.quickcontact.permission.PermissionUtil;

import java.util.ArrayList;

/*
 * Settings screen where the quick-contact shortcuts are picked
 * and reordered, up to 10 items at once.
 */
public class SettingsActivity extends AppCompatActivity implements ContactClickListener {
	private final static String TAG 			= "SettingsActivity";
	/**
	 * Cap on selected shortcuts and on preview cells; when the preview already holds this many
	 * items, rebuildPreview appends no extra trailing cell.
	 */
	private final static int MAX_PREVIEW_ITEMS 	= 10;

	private Context context;
	private PermissionRequester consentDialog;

	private ShortcutPreferences shortcutStore;

	private LinearLayout listContainer;
	private ViewGroup previewContainer;
	private DndListView previewList;
	private SettingsPreviewListAdapter previewAdapter;
	/**
	 * Ordered ids of the chosen contacts, as strings; this is the list that is persisted, and
	 * previewItems is derived from it.
	 */
	private ArrayList<String> selectedKeys = new ArrayList<String>();
	/**
	 * Shared by reference with previewAdapter, so every change here must be followed by
	 * notifyDataSetChanged before the list redraws.
	 */
	private ArrayList<ShortcutContact> previewItems = new ArrayList<>();
    private View loadingView;
	private AddRemoveListAnimator dragController;
	private AddRemoveListAnimator.Callback dragCallback;
	private DndListView.DragListener dndListener;
	private Toast toast;
	/**
	 * Set when the launching intent has extra "from" equal to "start_from_cmd"; onDestroy resets
	 * it.
	 */
	private boolean startedFromCmd = false;
	/**
	 * Read from FloatingPreferences; it is passed to the adapter and chooses the argument given to
	 * ViewCompat.setLayoutDirection in setupPreviewLayout.
	 */
	private int layoutMode = -1;

	/**
	 * True while a remove animation runs; handleDragMove will not relocate in place until
	 * onAnimationEnded clears it, so a move never starts on a list that is still changing.
	 */
	private boolean dropBlocked = false;
	/**
	 * List index the dragged item currently targets, or -1 when nothing has been relocated in this
	 * drag; relocateDragItem sets it, finishDrag and a drop reset it.
	 */
	private int dragIndex = -1;
	private boolean dragActive = false;

	/**
	 * Cached pixel sizes used to build the edge zones and hit margins in the drop-slot search.
	 */
	private int itemWidth;
	private int itemHeight;
    private int verticalDividerHeight;
	private int horizontalDividerWidth;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// sync selectedKeys with preference db
			ArrayList<String> keys = shortcutStore.getShortcuts();
			// List.equals also compares order, so a reorder made elsewhere is enough to trigger a
			// rebuild when focus returns.
			if (!keys.equals(selectedKeys)) {
				selectedKeys.clear();
				selectedKeys.addAll(keys);
				rebuildPreview();
				previewAdapter.notifyDataSetChanged();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Up and down are still dispatched, but the event is reported as not consumed.
			super.dispatchKeyEvent(event);
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// leave if shortcut picking was cancelled
		if (requestCode != 0 || resultCode != RESULT_OK) return;

		// pick shortcut from contacts
		Uri result = data.getData();
		// Only the picked row's _ID is read; it becomes the id of the new shortcut.
		String[] fields = new String[] { Phone._ID };
		Cursor cursor = getContentResolver().query(result, fields, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			ShortcutContact contact;
			long contactId = cursor.getLong(0);
			// Type 3 marks a chosen contact; rebuildPreview and syncSelectedKeys use the same
			// value.
			contact = new ShortcutContact(contactId, 3, true);
			// add the picked contact to the preview
			addPreviewItem(contact);
			selectedKeys.add(contact.getIdString());
		}

		if (cursor != null) cursor.close();
		// Runs even when the cursor was empty, in which case it rewrites the unchanged list.
		saveSelected();
	}

	@Override
	public void onBackPressed() {
		closeSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.button_settings);
        setSupportActionBar(toolbar);
		context = this;

        Resources res = context.getResources();
        horizontalDividerWidth = res
                .getDimensionPixelSize(R.dimen.settings_preview_horizontal_list_divider_w);
        verticalDividerHeight = res
                .getDimensionPixelSize(R.dimen.settings_preview_list_divider_h);
        itemWidth = res.getDimensionPixelSize(R.dimen.settings_preview_item_w);
        // Full row height without divider: icon container plus text height.
        itemHeight = res.getDimensionPixelSize(R.dimen.settings_preview_item_icon_container_h)
                + res.getDimensionPixelSize(R.dimen.settings_preview_item_text_h);

		shortcutStore = new ShortcutPreferences(context);
		// Replaces the initial empty list before initViews, so the first rebuildPreview sees the
		// stored keys.
		selectedKeys = shortcutStore.getShortcuts();
		layoutMode = FloatingPreferences.getFloatingPosition(context);

        Intent intent = getIntent();
        if (intent != null && "start_from_cmd".equals(intent.getStringExtra("from"))) {
            startedFromCmd = true;
        }

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		if (consentDialog != null) consentDialog.dismissDialog();
		getLoaderManager().destroyLoader(1);

		if (startedFromCmd) {
			startedFromCmd = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeSettings();
			return true;
        }
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		setDragListening(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// check if required permissions are granted, if not display permission request prompt
		checkPermissions();
		setDragListening(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The requester is dropped after forwarding, so the next onResume builds a new one through
		// checkPermissions.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (consentDialog != null) {
			consentDialog.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			consentDialog = null;
		}
	}

	@SuppressLint("ResourceAsColor")
    private void initViews() {
        previewList = (DndListView) findViewById(R.id.settings_preview_list);
        listContainer = (LinearLayout) findViewById(R.id.settings_list_container);
        previewContainer = (ViewGroup) findViewById(R.id.settings_preview_list_container);
        loadingView = findViewById(R.id.settings_loading_container);

        previewList.setFocusable(false);
        previewList.setFocusableInTouchMode(false);
        previewList.setOnDragListener(new PreviewDragListener());

        // A color value of 0 is fully transparent, so touched rows show no selection highlight.
        previewList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        previewList.setBackgroundResource(R.color.settings_preview_list_background);

        // Order matters: the adapter is bound to previewItems in setupDragController, and
        // rebuildPreview then fills that same list.
        setupPreviewLayout();
        setupDragController();
        rebuildPreview();
    }


    private void setupPreviewLayout() {
        // Puts the preview container back as the first child if it is not attached.
        if (previewContainer.getParent() == null) {
            listContainer.addView(previewContainer, 0);
        }

        Resources res = getResources();
        ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
        params.width = res.getDimensionPixelSize(R.dimen.settings_preview_list_w);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		int itemSpacing = res.getDimensionPixelSize(R.dimen.settings_preview_list_divider_h);
		int padT = res.getDimensionPixelSize(R.dimen.settings_preview_list_padding_t);
		int padB = res.getDimensionPixelSize(R.dimen.settings_preview_list_padding_b);

        previewList.setDividerHeight(itemSpacing);
        previewList.setPadding(0, padT, 0, padB);

        listContainer.setOrientation(LinearLayout.HORIZONTAL);
		// Mode 1 passes LAYOUT_DIRECTION_LTR to ViewCompat.setLayoutDirection; every other mode
		// passes LAYOUT_DIRECTION_RTL.
		if (layoutMode == 1) {
			ViewCompat.setLayoutDirection(listContainer, ViewCompat.LAYOUT_DIRECTION_LTR);
		} else {
			ViewCompat.setLayoutDirection(listContainer, ViewCompat.LAYOUT_DIRECTION_RTL);
		}
    }

	private void checkPermissions() {
		// The first call creates the requester and always asks; a later call asks again unless
		// permissions are now held, in which case the requester is dismissed and cleared. Denial
		// finishes the activity.
		if (consentDialog == null) {
			consentDialog = new PermissionRequester(
					PermissionUtil.REQUIRED_PERMISSIONS,
					new PermissionRequester.RequestCallback() {
						@Override
						public void onGranted() {
						}

						@Override
						public void onDenied() {
							// exit graciously
							finish();
						}
					});
		} else if (consentDialog.hasPermissions(this)) {
			consentDialog.dismissDialog();
			consentDialog = null;
			return;
		}
		consentDialog.requestWithRationale(this);
	}

	private void closeSettings() {
		finish();
	}

	private void syncSelectedKeys() {
		if (previewItems == null) return;

		selectedKeys.clear();
		// Rebuilds the keys from the current preview order, so a drag reorder is what gets saved;
		// only type 3 items count, so any other cell is skipped.
		for (int i = 0, s = previewItems.size(), type; i < s; ++i) {
			type = previewItems.get(i).type;
			if (type == 3) {
				ShortcutContact shortcut = previewItems.get(i);
				selectedKeys.add(shortcut.getIdString());
			}
		}
	}

	private void saveSelected() {
		shortcutStore.setShortcuts(selectedKeys);
	}

    private void rebuildPreview() {
        previewItems.clear();
        // Iterates a copy because validateShortcut may remove entries from selectedKeys during the
        // loop.
        ArrayList<String> keys = new ArrayList<>(selectedKeys);
        for (int i = 0, s = keys.size(); i < s; i++) {
            String id = keys.get(i);
			// Empty ids get no preview cell but stay in selectedKeys.
			if (TextUtils.isEmpty(id))continue;

			ShortcutContact contact = new ShortcutContact(id, 3, true);
			// Contacts whose lookup throws are dropped from selectedKeys and storage; contacts
			// that only load as false are left out of the preview but stay stored.
			if (validateShortcut(contact, true)) previewItems.add(contact);
        }

		// add additional blank cell for -add- button
        if (previewItems.size() < MAX_PREVIEW_ITEMS) {
            previewItems.add(ShortcutContact.createEmpty());
        }
    }

	/**
	 * Returns what loadFromContacts reports; NameNotFoundException counts as missing and, when
	 * allowRemove is set, also deletes and saves the key.
	 */
	private boolean validateShortcut(Contact contact, boolean allowRemove) {
		boolean exists;
		boolean remove = false;
		try {
			exists = contact.loadFromContacts(context);
		} catch (PackageManager.NameNotFoundException nnfe) {
			exists = false;
			remove = true;
		}
		if (remove && allowRemove) {
			selectedKeys.remove(contact.getIdString());
			saveSelected();
		}
		return exists;
	}

	private boolean addPreviewItem(ShortcutContact item) {
		int emptyIndex = -1;
		// Keeps the last index with type 0, not the first, so the new item animates into the final
		// such slot.
		for (int i = 0, s = previewItems.size(); i < s; ++i) {
			if (previewItems.get(i).type == 0) emptyIndex = i;
		}
		if (emptyIndex < 0) {
			Log.e(TAG, "Can not add item to " + emptyIndex);
			return false;
		}
		Log.d(TAG, "addPreviewItem : " + emptyIndex);
		dragController.animateAdd(emptyIndex, item, true);
		return true;
	}

	/**
	 * Chooses the action passed to animateMove: 1 unless the list is full; when full, 3 for the
	 * last position and 2 otherwise. Example: 10 items, position 9 gives 3, position 4 gives 2; 5
	 * items gives 1.
	 */
	private boolean removeItemAt(int position) {
		if (position < 0) return false;

		int action = 1;
		if (previewItems.size() == MAX_PREVIEW_ITEMS) {
			if (position == MAX_PREVIEW_ITEMS - 1) {
				action = 3;
			} else {
				action = 2;
			}
		}
		dragController.animateMove(position, action);
		return true;
	}

    private boolean removeItem(Contact contact) {
        // indexOf uses Contact.equals; a missing contact yields -1, which removeItemAt rejects.
        int position = previewItems.indexOf(contact);
        return removeItemAt(position);
    }

	private boolean isNormalAt(int position) {
		return previewItems.get(position).isNormal();
	}

	private void setDragListening(boolean enable) {
	}

	private void setupDragController() {
        // Adapter and callbacks are created once and reused; the animator is recreated on every
        // call.
        if (previewAdapter == null) {
            previewAdapter = new SettingsPreviewListAdapter(this,
                    R.layout.settings_preview_list_item, previewItems, this);
            previewAdapter.setMode(layoutMode);
        }
        previewList.setAdapter(previewAdapter);

        if (dragCallback == null) {
            dragCallback = new AddRemoveListAnimator.Callback() {
                @Override
                public void onRemoveRequested(int position) {
                    // Size and last item are taken before removal. Only when the list was full and
                    // its last item was not normal is a createEmpty item appended, e.g. 10 items,
                    // remove one, then append back to 10.
                    int s = previewItems.size();
                    ShortcutContact lastItem = previewItems.get(s - 1);
                    previewItems.remove(position);
                    if (s == MAX_PREVIEW_ITEMS && !lastItem.isNormal()) {
                        previewItems.add(ShortcutContact.createEmpty());
                    }
                    previewAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAddRequested(int position, Object toAdd) {
                    ShortcutContact item = (ShortcutContact) toAdd;
                    // allowRemove is false so loading the contact's data never edits selectedKeys;
                    // the result is ignored.
                    SettingsActivity.this.validateShortcut(item, false);
                    previewItems.add(position, item);
                    int s = previewItems.size();
                    // Keeps at most ten items: inserting into a full list gives 11, and the last
                    // one is dropped.
                    if (s > MAX_PREVIEW_ITEMS)
                        previewItems.remove(s - 1);
                    previewAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationStarted(boolean isAdd) {
                    if (!isAdd) {
                        // Blocks in-place drag relocation until the remove animation ends.
                        dropBlocked = true;
                    }
                }

                @Override
                public void onAnimationEnded(boolean isAdd) {
                    if (!isAdd) {
                        dropBlocked = false;
                        previewAdapter.notifyDataSetChanged();
                    } else {
                        // After an add, scrolls to the end so the new item is in view.
                        previewList.smoothScrollToPosition(previewItems.size() - 1);
                    }
                }
            };
        }

        if (dndListener == null) {
            dndListener = new DndListView.DragListener() {
                @Override
                public void onDragStart() {

                }

                @Override
                public void onDragStop() {
                    // Persists the order left by the drag.
                    syncSelectedKeys();
                    saveSelected();
                }
            };
        }

        previewList.setDndController(previewAdapter);
        previewList.setDndListener(dndListener);
        previewList.setDndMode(true);

        dragController = new AddRemoveListAnimator(this, previewList);
        dragController.setCallback(dragCallback);
	}

	@Override
	public void onContactClick(View view, Contact contact) {
		String selectedSortcut = contact.getIdString();
		Log.d(TAG, "selectedSortcut = " + selectedSortcut);
		// Tapping toggles: a chosen contact is removed, otherwise the picker opens if fewer than
		// ten are chosen.
		boolean selected = selectedKeys.contains(selectedSortcut);

		Log.v(TAG, "Item selected." + "[" + contact.displayName + "] "
				+ (selected ? "removed." : "rdded."));

		if (selected) { // deselect item
			selectedKeys.remove(selectedSortcut);
            removeItem(contact);
		} else if (selectedKeys.size() < MAX_PREVIEW_ITEMS) { // select item
            // pick a contact for this item
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(Phone.CONTENT_TYPE);
            // Request code 0 is the only one onActivityResult accepts.
            startActivityForResult(intent, 0);
        } else {
			showMaxItemsToast();
			// Returning here skips the save because nothing changed.
			return;
		}
		// Persists a removal at once; on the picker path this saves the unchanged list, and the
		// real add is saved in onActivityResult.
		saveSelected();
	}

	private void showMaxItemsToast() {
        String message = context.getString(R.string.settings_maximum_number, MAX_PREVIEW_ITEMS);

		// Cancels the previous toast so repeated taps show one message instead of queuing several.
		if (toast != null) toast.cancel();
		toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private class PreviewDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			Object state = event.getLocalState();
			View draggedView;
			if (state instanceof View) {
				draggedView = (View) state;
			} else {
				draggedView = null;
			}
			// Drags whose local state is not a View are refused; returning false on the start
			// event means this listener gets no further events for that drag.
			if (draggedView == null) return false;

			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED :
					Log.v(TAG, "DRAG_S :" + v.getId());
					break;
				case DragEvent.ACTION_DRAG_ENTERED :
					Log.v(TAG, "DRAG_E1 :" + v.getId());
					// Entering a view ends any pending relocation before new positions are
					// tracked.
					finishDrag();
					break;
				case DragEvent.ACTION_DRAG_LOCATION :
					if (v == previewList) {
						handleDragMove(draggedView, event, previewList, true);
					}
					break;
				case DragEvent.ACTION_DRAG_EXITED :
					Log.v(TAG, "DRAG_E2 :" + v.getId());
					if (v == previewList)
						finishDrag();
					break;
				case DragEvent.ACTION_DROP :
					Log.v(TAG, "DRAG_D :" + v.getId());
						// A drop only forgets the target index; the item stays where the last
						// relocation placed it.
						if (v == previewList && dragIndex != -1)
							clearDragIndex();
					break;
				case DragEvent.ACTION_DRAG_ENDED :
					Log.v(TAG, "DRAG_E3 :" + v.getId());
					break;
				default :
					break;
			}
			return true;
		}
	}

	private void handleDragMove(View draggedView,
							DragEvent event, AdapterView<ListAdapter> lv, boolean vertical) {
		int dropIndex = -1;
		boolean autoScroll = false;
		int edgeMode = -1;

		DropSlot slot;
		// Always called with true here, so the vertical search is the one used.
		if (vertical) {
			slot = findVerticalDropSlot(event, lv);
		} else {
			slot = findHorizontalDropSlot(event, lv);
		}
		dropIndex = slot.getDropIndex();
		autoScroll = slot.isAutoScroll();
		edgeMode = slot.getEdgeMode();

		// Mode 0 scrolls down by one row plus divider over 350 ms and relocates, mode 1 scrolls up
		// by the same amount, mode 4 relocates only when the target changed, nothing is animating
		// and no auto-scroll is pending; -1 only redraws.
		switch (edgeMode){
			case 0:
				if (vertical) {
					((DndListView) lv).smoothScrollBy(verticalDividerHeight + itemHeight, 350);
					relocateDragItem(draggedView, dropIndex, autoScroll);
				}
				break;
			case 1:
				if (vertical) {
					((DndListView) lv).smoothScrollBy(-(verticalDividerHeight + itemHeight), 350);
					relocateDragItem(draggedView, dropIndex, autoScroll);
				}
				break;
			case 4:
				if (dropIndex != -1 && dragIndex != dropIndex && !dropBlocked && !autoScroll) {
					Log.v(TAG, "DRAG_L -mP : " + dragIndex);
					Log.v(TAG, "DRAG_L -p : " + dropIndex);

					relocateDragItem(draggedView, dropIndex, autoScroll);
					if (vertical)
						((DndListView) lv).smoothScrollToPosition(dropIndex);
				}
				break;
		}

		previewAdapter.notifyDataSetChanged();
	}
	/**
	 * Result holder for one drop-slot search: target index, auto-scroll flag and edge mode.
	 */
	private static class DropSlot {
		private int dropIndex = -1;
		private int firstVisible = -1;
		private int lastVisible = -1;
		private boolean autoScroll = false;
		private int edgeMode = -1;
		private int getDropIndex() {
			return dropIndex;
		}
		private void setDropIndex(int dropIndex) {
			this.dropIndex = dropIndex;
		}
		private void setAutoScroll(boolean autoScroll) {
			this.autoScroll = autoScroll;
		}
		private void setFirstVisible(int firstVisible) {
			this.firstVisible = firstVisible;
		}
		private boolean isAutoScroll() {
			return autoScroll;
		}
		private int getEdgeMode() {
			return edgeMode;
		}
		private void setLastVisible(int lastVisible) {
			this.lastVisible = lastVisible;
		}
		private void setEdgeMode(int edgeMode) {
			this.edgeMode = edgeMode;
		}


	}
	/**
	 * Top and bottom half-item bands pick edge modes; otherwise each visible child is hit-tested
	 * with half a divider of slack. Example: list at y 0, height 1000, itemHeight 200 gives a
	 * bottom band above 900 and a top band below 100; with divider 20, a child spanning 200 to 400
	 * matches y in (190, 410).
	 */
	private DropSlot findVerticalDropSlot(DragEvent event,
										  AdapterView<ListAdapter> lv) {
		DropSlot slot = new DropSlot();

		int dropIndex;
		int childCount = lv.getChildCount();
		int itemCount = previewItems.size();
		float y = event.getY();

		int dividerHeight = context.getResources()
				.getDimensionPixelSize(R.dimen.settings_preview_list_divider_h);
		int firstVisible = lv.getFirstVisiblePosition();
		int lastVisible = lv.getLastVisiblePosition();
		float bottomBand = lv.getY() + lv.getHeight() - itemHeight / 2;

		// The bottom band only counts when the item is already at or just above the last visible
		// row; auto-scroll is set only if more items follow it.
		if (y > bottomBand && (dragIndex == lastVisible - 1 || dragIndex == lastVisible)) {
			dropIndex = lastVisible;
			if (dropIndex < itemCount - 1) {
				slot.setAutoScroll(true);
				slot.setEdgeMode(0);
			} else {
				slot.setEdgeMode(4);
			}
		} else if (y < lv.getY() + itemHeight / 2) {
			dropIndex = firstVisible;
			if (dropIndex > 0) {
				slot.setAutoScroll(true);
				slot.setEdgeMode(1);
			} else {
				slot.setEdgeMode(4);
			}
		} else {
			dropIndex = -1;
			for (int i = 0; i < childCount; i ++) {
				View child = lv.getChildAt(i);
				if (y > child.getTop() - dividerHeight / 2 &&
						y < child.getBottom() + dividerHeight / 2) {
					dropIndex = i + firstVisible;
					slot.setEdgeMode(4);
					break;
				}
			}
		}

		// No child matched, e.g. the pointer sits in a gap below the rows: if it is below the top
		// of the last visible child, that child becomes the target.
		if (dropIndex == -1) {
			int i = childCount - 1;
			View child = lv.getChildAt(i);
			float maxYPos = child.getY();
			if (y > maxYPos) {
				dropIndex = i + firstVisible;
				slot.setEdgeMode(4);
			}
		}

		slot.setDropIndex(dropIndex);
		slot.setFirstVisible(firstVisible);
		slot.setLastVisible(lastVisible);
		return slot;
	}
	/**
	 * Mirrors the vertical search on x with itemWidth and horizontalDividerWidth; handleDragMove
	 * acts on its edge modes 0 and 1 only when vertical is true.
	 */
	private DropSlot findHorizontalDropSlot(DragEvent event,
											AdapterView<ListAdapter> lv) {
		DropSlot slot = new DropSlot();

		int dropIndex;
		int childCount = lv.getChildCount();
		int itemCount = previewItems.size();
		float x = event.getX();

		int firstVisible = lv.getFirstVisiblePosition();
		int lastVisible = lv.getLastVisiblePosition();
		float rightBand = lv.getRight() - itemWidth / 2;

		if (x > rightBand && (dragIndex == lastVisible - 1  || dragIndex == lastVisible)) {
			dropIndex = lastVisible;
			if (dropIndex < itemCount - 1) {
				slot.setAutoScroll(true);
				slot.setEdgeMode(0);
			} else {
				slot.setEdgeMode(4);
			}
		} else if (x < lv.getLeft() + itemWidth / 2) {
			dropIndex = firstVisible;
			if (dropIndex > 0) {
				slot.setEdgeMode(1);
				slot.setAutoScroll(true);
			} else {
				slot.setEdgeMode(4);
			}
		} else {
			int dividerWidth = horizontalDividerWidth;
			dropIndex = -1;
			for (int i = 0; i < childCount; i ++) {
				View child = lv.getChildAt(i);
				if (x < child.getRight() + dividerWidth / 2 && x > child.getLeft() - dividerWidth / 2) {
					dropIndex = i + firstVisible;
					slot.setEdgeMode(4);
					break;
				}
			}
		}

		if (dropIndex == -1) {
			int i = childCount - 1;
			View child = lv.getChildAt(i);
			float maxXPos = child.getX();
			if (x > maxXPos) {
				dropIndex = i + firstVisible;
				slot.setEdgeMode(4);
			}
		}

		slot.setDropIndex(dropIndex);
		slot.setFirstVisible(firstVisible);
		slot.setLastVisible(lastVisible);
		return slot;
	}
	/**
	 * True if any preview item reports isNormal.
	 */
	private boolean hasDragItem() {
		for (int i = 0, s = previewItems.size(); i < s; i++) {
			ShortcutContact item = previewItems.get(i);
			if (item.isNormal()) return true;
		}
		return false;
	}
	/**
	 * Index of the first item reporting isNormal, or -1 if none does.
	 */
	private int findDragItemIndex() {
		for (int i = 0, s = previewItems.size(); i < s; i++) {
			if (previewItems.get(i).isNormal()) return i;
		}
		return -1;
	}
	private void clearDragIndex() {
		dragIndex = -1;
	}
	/**
	 * On the first relocation of a drag, removes the last item when it is normal and some normal
	 * item exists; on later ones, removes the first normal item. Then records dropIndex as the new
	 * target. The third argument carries autoScroll.
	 */
	private void relocateDragItem(View draggedView, int dropIndex, boolean autoScroll) {
		if (dragIndex != -1) {
			// remove the drag item from prev index if defered remove
			int index = findDragItemIndex();
				Log.v(TAG, "DRAG_L -rI : " + index);
			if (index != -1)
				dragController.animateRemove(index, 1, autoScroll);
		} else {
			// prevent overlap
			int s = previewItems.size();
				Log.v(TAG, "DRAG_L -iC :" + s);
			int i = s - 1;
			if (hasDragItem() && isNormalAt(i))
				dragController.animateRemove(i, 1, autoScroll);
		}
		dragIndex = dropIndex;
	}
	/**
	 * Does nothing to the list unless a relocation happened; then removes the first normal item
	 * and resets the target index.
	 */
	private void finishDrag() {
		if (dragIndex != -1) {
			// remove source item
			int index = findDragItemIndex();
				Log.v(TAG, "DRAG_E -rI : " + index);
			if (index != -1) {
				dragController.animateRemove(index, 1, false);
			}
			// add add-button
			if (!hasDragItem()) {
				Log.v(TAG, "DRAG_E -aI");
				// When no normal item remains, a createEmpty item is appended so the list again
				// ends with that cell.
				previewItems.add(ShortcutContact.createEmpty());
			}
			clearDragIndex();
		}
		previewAdapter.notifyDataSetChanged();
	}

}
