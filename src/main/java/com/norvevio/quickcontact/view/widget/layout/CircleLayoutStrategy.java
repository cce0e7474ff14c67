/*
 * Places items on a circle around a fixed center, whose x comes from a resource and whose y is
 * half the screen height, using the RotationController to turn an item's count and index into an
 * angle in degrees. Index 0 always sits at the center. Other items go on the circle with extra
 * vertical compensation near the top and bottom, and getPositionInfo shrinks and fades them as
 * they near 0 or 180 degrees. angleOf and positionOnCircle work in radians around actual points,
 * and alignment 2 mirrors the center to the right screen edge.
 */
package com.norvevio.quickcontact.view.widget.layout;

import android.content.res.Resources;
import android.graphics.Point;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.view.widget.RotationController;

public class CircleLayoutStrategy extends LayoutStrategy {

	private int radius = 0;
	private int itemWidth = -1;
	private int itemHeight = -1;
	private int verticalOffset = 0;
	private int radiusYCompensation = 0;

	/**
	 * Must be set before getPositionInfo is called for a nonzero index; getPosition falls back to
	 * the start position while it is null.
	 */
	private RotationController rotation;

	private int centerX = 0;
	/**
	 * Circle center in pixels, set once at construction from resources and the screen height.
	 */
	private Point center = new Point();
	
	public CircleLayoutStrategy(Resources resources) {
		super(resources);
		this.verticalOffset = resources.getDimensionPixelSize(R.dimen.minimized_button_verical_offset);

		this.centerX = resources.getDimensionPixelSize(R.dimen.revolving_item_center_x);

		this.itemHeight = resources.getDimensionPixelSize(R.dimen.item_icon_container_height);
		//set same value to height
		this.itemWidth = this.itemHeight;
		this.radius = resources.getDimensionPixelSize(R.dimen.revolving_item_radius);
		
		this.radiusYCompensation = resources.getDimensionPixelSize(R.dimen.revolving_item_radius_y_compensation);
		
		this.center.set(this.centerX, this.resources.getDisplayMetrics().heightPixels / 2);
	}
	
	/**
	 * Returns radians measured clockwise from straight up: deltaY is flipped because screen y
	 * grows downward, and atan2 gets x first. A point directly right of the center gives pi/2.
	 */
	public double angleOf(int x, int y, int alignment) {
		Point centerPoint = this.getCenterPoint(alignment);
		int deltaX = x - centerPoint.x;
		int deltaY = centerPoint.y - y;
		return Math.atan2(deltaX, deltaY);		
	}
	
	@Override
	public int getEdgeOffset(int count) {	
		// Independent of count: the screen width minus the circle's rightmost x, plus half an item
		// width.
		return this.resources.getDisplayMetrics().widthPixels - this.center.x - this.radius + (this.itemWidth/2);
	}
	
	/**
	 * Top-left corner that centers an item on the circle center, shifted by verticalOffset.
	 */
	public Point getStartPosition() {
		Point ret = new Point();
		ret.x = this.center.x - this.itemWidth/2;
		ret.y = this.center.y - this.itemHeight/2 + this.verticalOffset;
		return ret;
	}
	
	/**
	 * Takes radians and returns the point on the circle itself, not an item's top-left corner.
	 * Components are rounded half away from zero, and y is subtracted because screen y grows
	 * downward.
	 */
	public Point positionOnCircle(double angle, int alignment) {
		double x_component = Math.sin(angle) * this.radius;
		double y_component = Math.cos(angle) * this.radius;
	
		x_component = (x_component < 0) ? (x_component - 0.5) : (x_component + 0.5);
		y_component = (y_component < 0) ? (y_component - 0.5) : (y_component + 0.5);
		
		int iX = (int)x_component;
		int iY = (int)y_component;
		
		int base_x = this.center.x;
		int base_y = this.center.y;
		
		// alignment 2: mirrored to the right edge
		if(alignment == 2) {
			base_x = this.resources.getDisplayMetrics().widthPixels - base_x;
		}
		
		int final_x = base_x + iX;
		int final_y = base_y - iY + this.verticalOffset;
		
		Point p = new Point(final_x, final_y);
		
		return p;		
	}
	
	@Override
	public Point getPosition(int count, int index) {
		if(this.rotation == null) {
			return this.getStartPosition();
		} else {
			// Index 0 is always the center item, whatever the rotation.
			if(index == 0) {
				return this.getStartPosition();
			}
			float angle = this.rotation.computeAngle(count, index);
			return this.positionAtAngle(angle);
		}
	}
	
	/**
	 * Takes degrees and returns the top-left corner of an item centered on the circle point.
	 */
	public Point positionAtAngle(float angle) {
		float theta = (float) (Math.PI / 180.0f) * angle;
		double x_component = Math.sin(theta) * this.radius;
		double y_component = Math.cos(theta) * this.radius;
		
		// Within 40 degrees of the top or bottom, y moves by radiusYCompensation. It moves upward
		// by the full amount from 320 to 360 and fades to nothing from 0 to 40; it moves downward,
		// fading in from 140 to 180 and at the full amount from 180 to 220. Example: 20 degrees
		// adds half the compensation.
		float deg_base = 40.0f;
		if(angle >= 0 && angle < deg_base) {
			y_component += this.radiusYCompensation - (angle/deg_base) * this.radiusYCompensation;
		} else if(angle > (360.0f - deg_base) && angle <= 360.0f) {
			y_component += this.radiusYCompensation;
		} else if(angle > (180.0f - deg_base) && angle <= 180.0f) {
			y_component -= this.radiusYCompensation - ((180.0f - angle)/deg_base) * this.radiusYCompensation;
		} else if(angle >= 180.0f && angle < (180.0f + deg_base)) {
			y_component -= this.radiusYCompensation;
		}

		x_component = (x_component < 0) ? (x_component - 0.5) : (x_component + 0.5);
		y_component = (y_component < 0) ? (y_component - 0.5) : (y_component + 0.5);
		
		int iX = (int)x_component;
		int iY = (int)y_component;

		int base_x = this.center.x;
		int base_y = this.center.y;
		
		int final_x = base_x + iX - this.itemWidth/2;
		int final_y = base_y - iY - this.itemHeight/2 + this.verticalOffset;
		
		Point p = new Point(final_x, final_y);
		
		return p;
	}
	
	public void setRotation(RotationController rotation){
		this.rotation = rotation;
	}
	
	/**
	 * The circle center in pixels including verticalOffset; alignment 2 mirrors x to the right
	 * edge.
	 */
	public Point getCenterPoint(int alignment) {
		Point p = new Point();
		p.x = this.center.x;
		p.y = this.center.y + this.verticalOffset;
		// alignment 2: mirrored to the right edge
		if(alignment == 2) {
			p.x = this.resources.getDisplayMetrics().widthPixels - p.x;
		}
		return p;
	}
	
	@Override
	public ItemPlacement getPositionInfo(int count, int index) {
		float angle = 0.0f;
		ItemPlacement placement = new ItemPlacement();
		if(index == 0) {
			placement.position = this.getStartPosition();
		} else {
			angle = this.rotation.computeAngle(count, index);
			placement.position = this.positionAtAngle(angle);
		}
		
		placement.scale = 1.0f;
		placement.alpha = 1.0f;
		
		if(index == 0) {
			return placement;
		}
		
		// Scale is 0 at 0 and 180 degrees and reaches 1 at 15 and 165, with alpha going from 0.4
		// to 1 alongside it. Between 15 and 165 both stay 1, and above 180 the item gets scale 0
		// and alpha 0.4. Example: 6 degrees gives scale 0.4 and alpha 0.64.
		float deg_base = 15.0f;
		float base_scale = 0.4f;
		float scale_step = 1 - base_scale;
		if(angle >= 0 && angle < deg_base) {
			placement.scale = (angle/deg_base);
			placement.alpha = base_scale + scale_step * placement.scale;
		} else if(angle >=deg_base && angle <= 165) {
			//nothing to do
		} else if(angle > 165 && angle <= 180) {
			placement.scale = ((180.0f - angle)/deg_base);
			placement.alpha = base_scale + scale_step * placement.scale;
		} else {
			placement.scale = 0.0f;
			placement.alpha = base_scale;
		}
		
		return placement;
	}
}
