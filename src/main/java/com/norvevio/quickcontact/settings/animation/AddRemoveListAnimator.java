/*
 * Animates a list across an add or removal of a shortcut contact. It records each visible row's
 * bounds, keyed by contact id string, before the data changes and compares them with the rows
 * after the next layout. Each public animate call snapshots rows and builds a pending Runnable,
 * then asks the Callback to change the data, then queues the Runnable for the next pre-draw.
 * Staying rows slide from their old spot, and new rows slide or fade in. Vanished rows, the
 * removed one among them, animate as bitmap drawables through the animatedItems list shared with
 * ListAnimator.
 */
package com.norvevio.quickcontact.settings.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.util.ViewUtils;
import com.norvevio.quickcontact.view.animation.RectEvaluators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddRemoveListAnimator extends ListAnimator {

	private static String logTag = "AddRemoveListAnimator";

	private AdapterView<ListAdapter> listView;

	private boolean horizontal = false;
	/**
	 * Old row bounds per contact id string. captureSnapshots fills it, the pending Runnables drain
	 * it, and it is cleared after each run.
	 */
	HashMap<String, ItemSnapshot> snapshots = new HashMap<String, ItemSnapshot>();

	/**
	 * The animator calls the request methods between taking snapshots and the next layout, so the
	 * data change lands in that layout. isAdd is true only for sets built by prepareAnimation with
	 * remove false.
	 */
	public interface Callback {
		public void onRemoveRequested(int position);

		public void onAddRequested(int position, Object contact);

		public void onAnimationStarted(boolean isAdd);

		public void onAnimationEnded(boolean isAdd);
	}

	private Callback callback;

	public AddRemoveListAnimator(Context context,
			AdapterView<ListAdapter> listView) {
		super(context, listView);

		this.listView = listView;
	}

	/**
	 * Both paths only build pendingDelete; nothing moves until startPendingDelete runs it.
	 * horizontal picks tracking by left edge over tracking by top edge.
	 */
	private void runAnimation(int position, int mode, int duration) {
		if (horizontal) {
			prepareHorizontalRemove(position, mode, duration);
		} else {
			prepareVerticalRemove(position, mode, duration);
		}
	}

	private void prepareAnimation(int position, final int duration, final boolean remove,
			final boolean animate) {
		Log.d(logTag, "prepareAdd." + position);

		final ListAdapter adapter = listView.getAdapter();
		// nothing is removed, so no item needs a bitmap snapshot
		captureSnapshots(snapshots, -1);

		// Runs after the relayout. Every visible child is looked up by id string in the snapshots;
		// a child with no entry is the newly added contact.
		pendingAdd = new Runnable() {

			@Override
			public void run() {
				AdapterView listView = AddRemoveListAnimator.this.listView;
				int childCount = listView.getChildCount();
				int firstVisible = listView.getFirstVisiblePosition();
				ArrayList<Animator> animators = new ArrayList<Animator>();

				for (int i = 0; i < childCount; i++) {
					View child = listView.getChildAt(i);
					ShortcutContact contact = (ShortcutContact) adapter
							.getItem(i + firstVisible);
					ItemSnapshot before = snapshots.remove(contact.getIdString());
					if (before != null) {
						// slide items that stay from their old place to the new one
						if (before.left != child.getLeft() || before.top != child.getTop()) {
							animators.add(createTranslateAnimator(child,
									before.left - child.getLeft(), before.top - child.getTop()));
						}
					} else {
						// the added item grows and fades in at its slot
						child.setAlpha(0f);
						child.setScaleX(shrinkScale);
						child.setScaleY(shrinkScale);
						animators.add(ObjectAnimator.ofPropertyValuesHolder(child,
								createHolder(View.ALPHA, 1f), createHolder(View.SCALE_X, 1f),
								createHolder(View.SCALE_Y, 1f)));
					}
				}
				// Entries left over belong to rows no longer on screen, and adding animates none
				// of them.
				snapshots.clear();

				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animators);
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						listView.setEnabled(true);
						if (callback != null){
							callback.onAnimationEnded(!remove);
						}
					}

					@Override
					public void onAnimationStart(Animator animation) {
						// The list is disabled for the whole run so input cannot change the rows
						// being animated.
						listView.setEnabled(false);
						if (callback != null){
							callback.onAnimationStarted(!remove);
						}
					}
				});
				animatorSet.setInterpolator(interpolator);
				// With animate false the set still runs, at zero duration, so views end at their
				// final values and the listener still re-enables the list.
				animatorSet.setDuration(animate ? duration : 0);
				animatorSet.start();
			}
		};
	}

	/**
	 * For each visible child of non-zero size, records left, top, right, bottom and adapter
	 * position under the contact's id string; a later row with the same id replaces an earlier
	 * one. Only the child at view index bitmapIndex is captured as a bitmap, and -1 matches none.
	 * An IndexOutOfBoundsException from the adapter ends the loop, keeping the entries already
	 * stored.
	 */
	private void captureSnapshots(HashMap<String, ItemSnapshot> target,
			int bitmapIndex) {
		AdapterView<ListAdapter> listView = this.listView;
		ListAdapter adapter = listView.getAdapter();
		int childCount = listView.getChildCount();
		int first = listView.getFirstVisiblePosition();
		String idString;
		try {
			for (int i = 0; i < childCount; i++) {
				View child = listView.getChildAt(i);
				if (child != null && child.getHeight() != 0
						&& child.getWidth() != 0) {
					int position = i + first;
					ShortcutContact contact = (ShortcutContact) adapter
							.getItem(position);
					idString = contact.getIdString();
					BitmapDrawable snapshot = null;
					// only the item being removed gets a bitmap snapshot
					if (i == bitmapIndex) {
						snapshot = ViewUtils.captureView(child);
					}
					target.put(
							idString,
							new ItemSnapshot(snapshot, position, child
									.getLeft(), child.getTop(), child.getRight(),
									child.getBottom()));
				} else {
					Log.e(logTag, "setDelete() child's one of dimensions is 0, i="
									+ i);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	private void prepareVerticalRemove(final int position, final int mode,
			final int duration) {
		Log.d(logTag, "prepareDelete." + position);

		// The old first position and child count are kept for the Runnable, which compares them
		// with the relaid-out list. removedIndex is the removed row's view index, so no bitmap is
		// taken when that row is off screen.
		final int firstVisibleOld = listView.getFirstVisiblePosition();
		final int countOld = listView.getChildCount();
		final ListAdapter adapter = listView.getAdapter();
		int removedIndex = position - firstVisibleOld;
		captureSnapshots(snapshots, removedIndex);

		pendingDelete = new Runnable() {

			@Override
			public void run() {
				AdapterView listView = AddRemoveListAnimator.this.listView;
				int count = adapter.getCount();
				int childCount = listView.getChildCount();
				String idString;

				int firstVisible = listView.getFirstVisiblePosition();
				int lastVisible = listView.getLastVisiblePosition();

				// Go through the list from first to last, allocating views
				// (We will animate the views onscreen to their new positions)
				ArrayList<Animator> animators = new ArrayList<Animator>();

				// Assign animators
				int width = listView.getWidth();

				// view index
				int startIndex = firstVisibleOld - firstVisible;

				// end is the position just past the old last row, raised by the number of children
				// the list lost. For example, lastVisible 9 with 6 old and 5 new children gives
				// 11. A new row at 9 then enters 2 rows lower, and end grows with the position, so
				// every later new row gets the same offset.
				int end = lastVisible + 1 + (countOld - childCount);

				switch (mode) {
				case 1:
				case 2: {
					int firstNewVisible = startIndex;
					boolean noneMatched = true;
					// Each row on screen after layout gets an animator that starts it where it sat
					// before: a matched row at its snapshot top, an unmatched row whole row
					// heights away.
					for (int i = 0; i < childCount; i++) {
						int itemPosition = i + firstVisible;
						View child = listView.getChildAt(i);
						int oldTop = child.getTop();
						int newTop = oldTop;
						ShortcutContact contact = (ShortcutContact) adapter
								.getItem(itemPosition);
						idString = contact.getIdString();
						ItemSnapshot before = snapshots.remove(idString);
						if (before != null) {
							// Only the removed row's snapshot has a bitmap, so this frees nothing
							// for ordinary rows. A matched row whose top did not change needs no
							// animator.
							before.recycle();
							noneMatched = false;
							if (before.top != oldTop) {
								int diff = before.top - oldTop;
								newTop = oldTop + diff;
							} else {
								continue;
							}

						} else {
							int diff;
							// Up to startIndex new rows met before any matched row start
							// startIndex rows higher, as they scrolled in from above; every other
							// new row enters from below.
							if (firstNewVisible > 0
									&& noneMatched) { // move up
								diff = -startIndex;
								firstNewVisible--;
							} else { // move down
								diff = end - itemPosition;
								end++;
							}
							int height = child.getHeight();
							int translation = diff * height;
							newTop = oldTop + translation;
						}
						float translateY = newTop - oldTop;
						Animator anim = createTranslateAnimator(child, 0,
								translateY);
						animators.add(anim);
					}

					// Process the left over items (likely only due to removing one
					// view, we might have multiple holes remaining)
					boolean foundFirst = false;
					// Each remaining snapshot is a row that left the screen; its bitmap drawable
					// slides toward where its item now lies while fading from alpha 255 to 0.
					// fromBounds spans the list's full width rather than the child's own edges.
					for (Map.Entry<String, ItemSnapshot> entry : snapshots.entrySet()) {
						ItemSnapshot before = entry.getValue();
						// Move existing object as
						// needed
						animatedItems.add(before);

	                    Rect fromBounds = new Rect(0, before.top, 0 + width,
	                    		before.bottom);
						// adjustIndex shifts positions after the removed one down by one: removing
						// 3 maps 5 to 4 and leaves 3 as 3, so the removed row aims at its own
						// slot.
						int newPosition = adjustIndex(before.position, position);
						boolean isRemoved = position == before.position;
						float moveTo;
						int index = newPosition - firstVisible;
						// On screen, the target is that row's current top. Otherwise it is
						// extrapolated from the first child's top by index row heights; for
						// example, index -2 with 100 px rows lands 200 px above it.
						if (index >= 0 && index < childCount) {
							View view = listView.getChildAt(index);
							moveTo = view.getTop() - before.top;
						} else {
							int height = before.bottom - before.top;
							int top = childCount == 0 ? listView.getPaddingTop()
									: listView.getChildAt(0).getTop();
							moveTo = top - before.top
									- -index * height;
						}

						Rect toBounds = new Rect(fromBounds);
						toBounds.offset(0, (int) moveTo);
						// The removed row also shrinks to shrinkScale, inset 2.5% per side, so a
						// 400 px wide rect loses 10 px on the left and 10 px on the right.
						if (isRemoved) {
							// final size
							int horizontalInset = (int) (((1 - shrinkScale) / 2f) * toBounds
									.width());
							int verticalInset = (int) (((1 - shrinkScale) / 2f) * toBounds
									.height());
							int left = toBounds.left + horizontalInset;
							int top = toBounds.top + verticalInset;
							int right = toBounds.right - horizontalInset;
							int bottom = toBounds.bottom - verticalInset;
							toBounds = new Rect(left, top, right, bottom);
						}
						PropertyValuesHolder boundsHolder = PropertyValuesHolder.ofObject(
								"bounds", RectEvaluators.rectEvaluator,
								fromBounds, toBounds);
						PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofInt(
								"alpha", 255, 0);
						ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
								before.drawable, boundsHolder, alphaHolder);
						// Only one animator gets updateListener, whose per-frame invalidate covers
						// the union of all animatedItems, so one listener serves every drawable.
						if (!foundFirst) {
							foundFirst = true;
							anim.addUpdateListener(updateListener);
						}
						animators.add(anim);
					}
					break;
				}
				// Modes other than 1 and 2 add no animators, and the empty set below is still
				// started.
				case 3: {
					int lastType = ((ShortcutContact) adapter
							.getItem(count - 1)).type;
					break;
				}
				default:
					break;
				}
				snapshots.clear();

				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animators);
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Leftover bitmaps are freed only after the animation, since the animators
						// change them until then; invalidate then requests a redraw of the list.
						if (animatedItems.size() > 0) {
							for (ItemSnapshot item : animatedItems) {
								item.recycle();
							}
						}
						animatedItems.clear();
						listView.invalidate();
						listView.setEnabled(true);
						if (callback != null){
							callback.onAnimationEnded(false);
						}
					}

					@Override
					public void onAnimationStart(Animator animation) {
						listView.setEnabled(false);
						if (callback != null){
							callback.onAnimationStarted(false);
						}
					}
				});
				animatorSet.setInterpolator(interpolator);
				animatorSet.setDuration(duration);
				animatorSet.start();
			}
		};
	}

	/**
	 * Follows prepareVerticalRemove but compares left edges and translates rows along X; the
	 * leftover drawables are still offset along Y.
	 */
	private void prepareHorizontalRemove(final int position, final int mode,
			final int duration) {
		Log.d(logTag, "prepareDelete." + position);

		final int firstVisibleOld = listView.getFirstVisiblePosition();
		final int countOld = listView.getChildCount();
		final ListAdapter adapter = listView.getAdapter();
		int removedIndex = position - firstVisibleOld;
		captureSnapshots(snapshots, removedIndex);

		pendingDelete = new Runnable() {

			@Override
			public void run() {
				AdapterView listView = AddRemoveListAnimator.this.listView;
				int count = adapter.getCount();
				int childCount = listView.getChildCount();

				int firstVisible = listView.getFirstVisiblePosition();
				int lastVisible = listView.getLastVisiblePosition();
				
				ShortcutContact contact;
				String idString;

				// Go through the list from first to last, allocating views
				// (We will animate the views onscreen to their new positions)
				ArrayList<Animator> animators = new ArrayList<Animator>();

				// Assign animators
				int width = listView.getWidth();

				// view index
				int startIndex = firstVisibleOld - firstVisible;

				int end = lastVisible + 1 + (countOld - childCount);

				switch (mode) {
				case 1:
				case 2: {
					int firstNewVisible = startIndex;
					boolean noneMatched = true;
					for (int i = 0; i < childCount; i++) {
						int itemPosition = i + firstVisible;
						View child = listView.getChildAt(i);
						int oldLeft = child.getLeft();
						int newLeft = oldLeft;
						
						contact = (ShortcutContact) adapter
								.getItem(itemPosition);
						idString = contact.getIdString();
						ItemSnapshot record = snapshots.remove(idString);
						if (record != null) {
							record.recycle();
							noneMatched = false;
							if (record.left != oldLeft) {
								int diff = record.left - oldLeft;
								newLeft = oldLeft + diff;
							} else {
								continue;
							}

						} else {
							int diff;
							if (firstNewVisible > 0
									&& noneMatched) { // move up
								diff = -startIndex;
								firstNewVisible--;
							} else { // move down
								diff = end - itemPosition;
								end++;
							}
							// A new row is placed whole row widths away; for example, diff 2 with
							// 120 px rows starts it 240 px to the right.
							int childWidth = child.getWidth();
							int translation = diff * childWidth;
							newLeft = oldLeft + translation;
						}
						float translateX = newLeft - oldLeft;

						Animator anim = createTranslateAnimator(child,
								translateX, 0);
						animators.add(anim);
					}

					// Process the left over items (likely only due to removing one
					// view, we might have multiple holes remaining)
					boolean foundFirst = false;
					for (Map.Entry<String, ItemSnapshot> entry : snapshots.entrySet()) {
						ItemSnapshot snapshot = entry.getValue();
						// Move existing object as
						// needed
						animatedItems.add(snapshot);

						Rect fromBounds = new Rect(0, snapshot.top, 0 + width,
								snapshot.bottom);
						int newPosition = adjustIndex(snapshot.position, position);
						boolean isRemoved = position == snapshot.position;
						float moveTo;
						int index = newPosition - firstVisible;
						if (index >= 0 && index < childCount) {
							View view = listView.getChildAt(index);
							moveTo = view.getTop() - snapshot.left;
						} else {
							int height = snapshot.right - snapshot.left;
							int top = childCount == 0 ? listView.getPaddingTop()
									: listView.getChildAt(0).getTop();
							moveTo = top - snapshot.left
									- -index * height;
						}

						Rect toBounds = new Rect(fromBounds);
						toBounds.offset(0, (int) moveTo);
						if (isRemoved) {
							// final size
							int horizontalInset = (int) (((1 - shrinkScale) / 2f) * toBounds
									.width());
							int verticalInset = (int) (((1 - shrinkScale) / 2f) * toBounds
									.height());
							int left = toBounds.left + horizontalInset;
							int top = toBounds.top + verticalInset;
							int right = toBounds.right - horizontalInset;
							int bottom = toBounds.bottom - verticalInset;
							toBounds = new Rect(left, top, right, bottom);
						}
						PropertyValuesHolder boundsHolder = PropertyValuesHolder.ofObject(
								"bounds", RectEvaluators.rectEvaluator,
								fromBounds, toBounds);
						PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofInt(
								"alpha", 255, 0);
						ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
								snapshot.drawable, boundsHolder, alphaHolder);
						if (!foundFirst) {
							foundFirst = true;
							anim.addUpdateListener(updateListener);
						}
						animators.add(anim);
					}
					break;
				}
				case 3: {
					int lastType = ((ShortcutContact) adapter
							.getItem(count - 1)).type;
					break;
				}
				default:
					break;
				}
				snapshots.clear();

				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animators);
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (animatedItems.size() > 0) {
							for (ItemSnapshot item : animatedItems) {
								item.recycle();
							}
						}
						animatedItems.clear();
						listView.invalidate();
						listView.setEnabled(true);
						if (callback != null){
							callback.onAnimationEnded(false);
						}
					}

					@Override
					public void onAnimationStart(Animator animation) {
						listView.setEnabled(false);
						if (callback != null){
							callback.onAnimationStarted(false);
						}
					}
				});
				animatorSet.setInterpolator(interpolator);
				animatorSet.setDuration(duration);
				animatorSet.start();
			}
		};
	}

	/**
	 * The listener removes itself on its first call, and pendingDelete is nulled after running, so
	 * the Runnable runs once. It runs after the data change has been laid out but before that
	 * frame draws, and returning true lets the frame draw with the start translations already set.
	 */
	public void startPendingDelete() {
		// Defer the pending removal until the next pre-draw, after layout
		listView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						listView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						if (pendingDelete != null) {
							pendingDelete.run();
							pendingDelete = null;
						}
						return true;
					}
				});
	}

	/**
	 * Snapshots must be taken before onRemoveRequested changes the data. callback is used with no
	 * null check, so setCallback has to come first. useMoveDuration picks moveDuration over
	 * shortDuration.
	 */
	public void animateRemove(int position, int mode, boolean useMoveDuration) {
		runAnimation(position, mode, useMoveDuration ? moveDuration
				: shortDuration);
		callback.onRemoveRequested(position);
		startPendingDelete();
	}

	public void animateAdd(int position, Object contact, boolean animate) {
		// Adds always use longDuration; animate false sends the same path through with zero
		// duration.
		prepareAnimation(position, longDuration, false, animate);
		callback.onAddRequested(position, contact);
		startPendingAdd();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void startPendingAdd() {
		listView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						listView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						if (pendingAdd != null) {
							pendingAdd.run();
							pendingAdd = null;
						}
						return true;
					}
				});
	}

	/**
	 * Same sequence as animateRemove, using longDuration.
	 */
	public void animateMove(int position, int mode) {
		runAnimation(position, mode, longDuration);
		callback.onRemoveRequested(position);
		startPendingDelete();
	}
}
