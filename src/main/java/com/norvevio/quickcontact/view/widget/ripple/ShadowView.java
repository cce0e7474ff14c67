/*
 * Draws every ShadowEffect added to it as circles with one shared Paint, and draws nothing until
 * setPaint is called. A 1000 ms ValueAnimator serves only as a frame clock: each update
 * invalidates the view, so changes to the effects' public fields appear while it runs. addCircle
 * restarts that clock; reset stops it and drops all circles.
 */
package com.norvevio.quickcontact.view.widget.ripple;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

public class ShadowView extends View {

	private boolean hasPaint = false;
	private Paint paint;
	
	private ArrayList<ShadowEffect> circles = new ArrayList<ShadowEffect>();
	private ValueAnimator animator;
	
	public ShadowView(Context context) {
		super(context);
		this.initAnimator();
	}
	
	private void initAnimator() {
		// The animated 0..1 value is never read; only the update callbacks matter.
		this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		this.animator.setDuration(1000);
		this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					ShadowView.this.redraw();
				}
			});
	}

	/**
	 * Cancelling first makes a running animation start again from 0 with its full duration.
	 */
	private void restartAnimation() {
		this.animator.cancel();
		this.animator.start();
	}
	
	public void reset() {
		this.stopAnimation();
		this.circles.clear();
	}

	public void setPaint(Paint paint) {
		this.hasPaint = true;
		this.paint = paint;
	}
	
	public ArrayList<ShadowEffect> getCircles() {
		return this.circles;
	}
	
	public void addCircle(ShadowEffect effect) {
		circles.add(effect);
		
		this.restartAnimation();
	}
	
	public void stopAnimation() {
		this.animator.cancel();
		this.redraw();
	}
	
	public void redraw() {
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for(ShadowEffect effect : this.circles) {
			// Checked for each effect; without a paint the loop draws nothing.
			if(this.hasPaint && this.paint != null) {
				canvas.drawCircle(effect.centerX, effect.centerY, effect.radius, paint);
				
				if(effect.hasSecond) {
					canvas.drawCircle(effect.secondCenterX, effect.secondCenterY, effect.secondRadius, paint);
				}
			}
		}
	}
}
