/*
 * Tracks a scroll angle for a ring of up to 11 items spaced 30 degrees apart and turns item
 * indices into angles in degrees. setItemCount derives a base angle that centers short lists, plus
 * a scroll range that is zero unless more than 7 items are shown. scrollBy, scrollBackBy and
 * setAngle move the angle within that range, while snapForward and snapBackward round a proposed
 * angle to the nearest item step. A small ring buffer of velocity samples, filled by
 * addVelocitySample and combined by updateVelocity, supplies the velocity used by clampedStep.
 */
package com.norvevio.quickcontact.view.widget;

public class RotationController {
	/**
	 * Item count after capping at MAX_ITEM_NUM; it stays 0 until setItemCount runs.
	 */
	private int count = 0;

	/**
	 * Offset that centers the items: 15 degrees for each displayed slot fewer than eight.
	 */
	private float baseAngle = 0;
	/**
	 * Scroll offset in degrees, kept between minAngle (zero or negative) and maxAngle (0).
	 */
	private float angle = 0;
	private float minAngle = 0;
	private float maxAngle = 0;
	
	private boolean initialized = false;
	
	private static final int INTER_ITEM_ANGLE = 30;
	private static final int MAX_ITEM_NUM = 11;
	private static final int MIN_ITEM_NUM = 2;
	
	//--->>>	Related to scrolling motion	<<<---//
	private long lastSampleTime = 0L;
	private static final int MAX_SAMPLE_COUNT = 5;
	private float velocitySamples[] = new float[MAX_SAMPLE_COUNT];
	private long sampleTimes[] = new long[MAX_SAMPLE_COUNT];
	/**
	 * Index of the newest sample in the ring buffer; -1 means there is none yet.
	 */
	private int sampleIndex = -1;
	private float velocity = 0;
	//--->	Related to scrolling motion	<---//
	
	private float angleForIndex(int iItem) {
		// iItem is clamped to 1..10. The result is baseAngle + angle + 30 for each step past the
		// first, wrapped into 0..360; for example, base 75, angle 0 and iItem 3 give 135.
		iItem = Math.max(iItem, 1);
		final int maxCount = 10;
		iItem = Math.min(iItem, maxCount);
		float baseTheta = this.baseAngle + this.angle;
		float ret = (baseTheta + INTER_ITEM_ANGLE * (iItem-1)) % 360;
		// Negative remainders are moved into 0..360, and a zero result is stored as positive zero.
		if(ret < 0)
			ret += 360;
		else if(ret == -0.0f)
			ret = 0.0f;
		return ret;
	}
	
	public float getAngle(){
		return this.angle;
	}
	
	/**
	 * steps times the current velocity, capped above at upper; there is no lower cap.
	 */
	public float clampedStep(int steps,float upper) {
		float upstep = (float)steps*velocity;
		if (upstep > upper) {
			upstep = upper;
		}
		return upstep;
	}

	/**
	 * Recomputes the range and base angle only when the capped count changes, then maps iItem
	 * through angleForIndex.
	 */
	public float computeAngle(int numItem, int iItem) {		
		int min_num = Math.min(numItem, MAX_ITEM_NUM);
		if(min_num != this.count) {
			//set max scroll angle if item count changed
			this.setItemCount(min_num);
			this.angle = Math.max(this.angle, this.minAngle);
			this.angle = Math.min(this.angle, this.maxAngle);
		}
		
		return this.angleForIndex(iItem);
	}

	/**
	 * The first sample only records its time. Each later sample stores deltaX divided by the
	 * elapsed time in the next ring slot, wrapping after 5; a sample with no elapsed time is
	 * dropped.
	 */
	public void addVelocitySample(float deltaX, long time) {
		if (this.lastSampleTime == 0) {
			this.lastSampleTime = time;				   		
		} else {
			int newIdx = this.sampleIndex + 1;
			if(newIdx < 0 || newIdx >= MAX_SAMPLE_COUNT)
				newIdx = 0;
			
			long delta = time - this.lastSampleTime;
			if(delta > 0) {
				this.velocitySamples[newIdx] = (deltaX/delta);
				this.sampleTimes[newIdx] = time;
				this.sampleIndex = newIdx;
				this.lastSampleTime = time;
			}
		}	
	}

	/**
	 * Returns whether the clamped angle actually moved, so it is false at either end of the range.
	 */
	public boolean scrollBy(float delta) {
		float new_angle = this.angle + delta;
		new_angle = Math.max(new_angle, this.minAngle);
		new_angle = Math.min(new_angle, this.maxAngle);
		
		boolean ret;
		if(new_angle != this.angle) {
			ret = true;
		} else {
			ret = false;
		}
		this.angle = new_angle;
		
		return ret;
	}

	/**
	 * Returns true only on the first call. Example: count 9 shows 7 slots, so baseAngle = 15*(8-7)
	 * = 15 and minAngle = -30*(9-7) = -60; count 3 gives baseAngle 75 and no scrolling range.
	 */
	public boolean setItemCount(int count) {
		boolean firstTime = false;
		if(!this.initialized) {
			firstTime = true;
		}
		
		this.count = Math.min(count, MAX_ITEM_NUM);
		
		int display_count = Math.max(this.count, MIN_ITEM_NUM);
		display_count = Math.min(display_count, MIN_ITEM_NUM+5);
		
		// INTER_ITEM_ANGLE/2 is integer division, giving 15.
		this.baseAngle = (INTER_ITEM_ANGLE/2) * ((MIN_ITEM_NUM+6) - display_count);
		
		if(this.count <= MIN_ITEM_NUM+5) {
			this.maxAngle = 0;
			this.minAngle = 0;
		} else {
			this.maxAngle = 0;
			this.minAngle = -INTER_ITEM_ANGLE * (this.count - (MIN_ITEM_NUM+5));
		}
			
		this.angle = Math.max(this.angle, this.minAngle);
		this.angle = Math.min(this.angle, this.maxAngle);
		
		this.initialized = true;
		return firstTime;
	}

	/**
	 * Converts angle to a 1-based index: -45 gives (int)-1.5 = -1, which becomes 2. The result is
	 * clamped to 1..count-1.
	 */
	public int getSelectedIndex() {
		float s_angle = this.angle;
		int center_index = (int)(s_angle/INTER_ITEM_ANGLE);
		center_index = Math.abs(center_index) + 1;
		center_index = Math.max(center_index, 1);
		center_index = Math.min(center_index, this.count-1);
		return center_index;
	}

	public boolean scrollBackBy(float delta) {
		float new_angle = this.angle - delta;
		new_angle = Math.max(new_angle, this.minAngle);
		new_angle = Math.min(new_angle, this.maxAngle);
		
		boolean ret;
		if(new_angle != this.angle) {
			ret = true;
		} else {
			ret = false;
		}
		this.angle = new_angle;
		
		return ret;
	}

	/**
	 * The selected index plus 5, clamped to 1..count-1.
	 */
	public int getOppositeIndex() {
		final int half_menu_count = 5;
		int index = this.getSelectedIndex();
		int ret = index + half_menu_count;
		ret = Math.max(ret, 1);
		ret = Math.min(ret, this.count - 1);
		return ret;
	}

	/**
	 * The returned flag compares the requested value before clamping.
	 */
	public boolean setAngle(float newAngle) {
		boolean ret;
		if(newAngle != this.angle) {
			ret = true;
		} else {
			ret = false;
		}
		this.angle = newAngle;
		this.angle = Math.max(this.angle, this.minAngle);
		this.angle = Math.min(this.angle, this.maxAngle);
		return ret;
	}

	/**
	 * Returns, without storing, angle + delta clamped to the range and rounded to the nearest multiple
	 * of 30 with halves away from zero; for example, -40 gives -30 and -46 gives -60.
	 */
	public float snapForward(float delta) {
		float s_angle = this.angle;
		s_angle += delta;
		s_angle = Math.max(s_angle, this.minAngle);
		s_angle = Math.min(s_angle, this.maxAngle);
		float adjustedAngle;
		if(s_angle < 0) {
			float reverse_angle = -1 * s_angle;
			int compensated = (int)((reverse_angle + INTER_ITEM_ANGLE/2)/INTER_ITEM_ANGLE);
			adjustedAngle = -(compensated * INTER_ITEM_ANGLE);
		} else {
			int compensated = (int)((s_angle + INTER_ITEM_ANGLE/2)/INTER_ITEM_ANGLE);
			adjustedAngle = (compensated * INTER_ITEM_ANGLE);
		}
		return adjustedAngle;
	}

	/**
	 * Empties the sample buffer and sets the index back to -1, so the next sample goes to slot 0;
	 * the time is forgotten too, so the next sample only records its time.
	 */
	public void resetVelocity() {
		this.velocity = 0;
		this.sampleIndex = -1;
		this.lastSampleTime = 0;
		int i;
		for(i=0;i<MAX_SAMPLE_COUNT;i++) {
			this.velocitySamples[i] = 0;
			this.sampleTimes[i] = 0;
		}		
	}

	/**
	 * Works like snapForward but starts from angle - delta.
	 */
	public float snapBackward(float delta) {
		float s_angle = this.angle;
		s_angle -= delta;
		s_angle = Math.max(s_angle, this.minAngle);
		s_angle = Math.min(s_angle, this.maxAngle);
		float adjustedAngle;
		if(s_angle < 0) {
			float reverse_angle = -1 * s_angle;
			int compensated = (int)((reverse_angle + INTER_ITEM_ANGLE/2)/INTER_ITEM_ANGLE);
			adjustedAngle = -(compensated * INTER_ITEM_ANGLE);
		} else {
			int compensated = (int)((s_angle + INTER_ITEM_ANGLE/2)/INTER_ITEM_ANGLE);
			adjustedAngle = (compensated * INTER_ITEM_ANGLE);
		}
		return adjustedAngle;
	}
	
	/**
	 * Velocity is the newest sample plus its change from the previous one, divided by their time
	 * gap. If the older slot holds 0, the newest is used for both; vDelta is then 0 and acc is
	 * forced to 0 instead of 0/0.
	 */
	public void updateVelocity() {
		int prevIdx = this.sampleIndex - 1;
		if(prevIdx < 0 || prevIdx >= MAX_SAMPLE_COUNT) {
			prevIdx = MAX_SAMPLE_COUNT - 1;
		}
		int lastIdx = this.sampleIndex;
		if(lastIdx < 0 || lastIdx >= MAX_SAMPLE_COUNT) {
			lastIdx = 0;
		}
		if(this.velocitySamples[prevIdx] == 0) {
			prevIdx = lastIdx;
		}
		float vDelta = this.velocitySamples[lastIdx] - this.velocitySamples[prevIdx];
		float tDelta = this.sampleTimes[lastIdx] - this.sampleTimes[prevIdx];
		float acc = vDelta/tDelta;
		if(vDelta == 0) {
			acc = 0;
		}
		this.velocity = this.velocitySamples[lastIdx] + acc;
	}
}
