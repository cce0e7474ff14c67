/*
 * Holds state and helpers shared by the list animators: durations in milliseconds, the shrink
 * factor, the interpolator, the pending Runnables, and animatedItems, the row snapshots whose
 * drawables are being animated. updateListener invalidates only the area those drawables cover on
 * the view given at construction. ItemSnapshot keeps a row's old bounds, adapter position and
 * optional bitmap.
 */
package com.norvevio.quickcontact.settings.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

abstract class ListAnimator {
    
    /**
     * Static, so every animator shares one scale and one interpolator instance.
     */
    static float shrinkScale = .95f;
    static Interpolator interpolator = new SegmentedInterpolator();
    
    protected int longDuration = 400;
    protected int shortDuration = 350;
    protected int moveDuration = 350;
    
    View view;
    Context context;
    
    /**
     * Reused by updateListener on every frame instead of allocating a new Rect.
     */
    Rect bounds = new Rect();
    ArrayList<ItemSnapshot> animatedItems = new ArrayList<ItemSnapshot>();
    
    Runnable pendingDelete;
    Runnable pendingAdd;
    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int size = animatedItems.size();
            if (size == 0) {
                return;
            }
            bounds.setEmpty();
            for (int i = 0; i < size; i++) {
                ItemSnapshot item = animatedItems.get(i);
                if (item.drawable != null) {
                    bounds.union(item.drawable.getBounds());
                }
            }
            view.invalidate(bounds);
        }
    };
    
    public ListAnimator(Context context, View view) {
        this.context = context;
        this.view = view;
    }
    
    /**
     * Maps a position from before removing target to after it: with target 3, index 5 gives 4,
     * while 3 and 2 stay.
     */
    int adjustIndex(int index, int target) {
        return target < index ? index - 1 : index;
    }
    
    /**
     * The translation applies at once, so the view shows at its old offset before animating. Each
     * holder has only the end value 0, so the animator starts from the translation set here.
     */
    ObjectAnimator createTranslateAnimator(View view, float x, float y){
        view.setTranslationX(x);
        view.setTranslationY(y);
        PropertyValuesHolder xTranslate = createHolder(View.TRANSLATION_X, 0);
        PropertyValuesHolder yTranslate = createHolder(View.TRANSLATION_Y, 0);
        return ObjectAnimator.ofPropertyValuesHolder(view, xTranslate, yTranslate);
    }
    
    PropertyValuesHolder createHolder(Property<?, Float> property, float end) {
        return PropertyValuesHolder.ofFloat(property, end);
    }
    
    static class ItemSnapshot {
        
        BitmapDrawable drawable;
        int top, left, right, bottom;
        int position;        
        
        public ItemSnapshot(BitmapDrawable drawable, int position, int left, int top, int right, int bottom) {
            this.drawable = drawable;
            this.position = position;
            this.top = top;
            this.left = left;
            this.right = right;
            this.bottom = bottom;
        }
        
        /**
         * Frees the bitmap only if present and not already recycled, so repeated calls have no
         * further effect.
         */
        public void recycle() {
			if( drawable != null ){
				Bitmap bitmap = drawable.getBitmap();
				if( bitmap!=null && !bitmap.isRecycled() ){
					bitmap.recycle();
				}
			}
		}
    }
}
