/*
 * Places items at positions read from integer array resources, with one pair of x and y arrays per
 * item count, given in density-independent units and converted to pixels. The y values are
 * measured from the middle of the screen height and shifted by the container height and a fixed
 * vertical offset. getEdgeOffset uses the middle item's x to tell how far that item sits from the
 * right screen edge.
 */
package com.norvevio.quickcontact.view.widget.layout;

import android.content.res.Resources;
import android.graphics.Point;

import com.norvevio.quickcontact.R;

public class LinearLayoutStrategy extends LayoutStrategy {

	private int containerHeight = -1;
	private int verticalOffset = 0;
	
	public LinearLayoutStrategy(Resources resources) {
		super(resources);
		
		this.containerHeight = resources.getDimensionPixelSize(R.dimen.item_icon_container_height);		
		
		// minimized buttons
		this.verticalOffset = resources.getDimensionPixelOffset(R.dimen.minimized_button_verical_offset);	
	}
	
	/**
	 * Indexed by count-1: counts 1 and 2 both use the two-item arrays, and any count above 7 uses
	 * the seven-item arrays.
	 */
	private static final int[] xOffsets= new int[] {
		R.array.item_cnt_2_offset_x,
		R.array.item_cnt_2_offset_x, //dummy item
		R.array.item_cnt_3_offset_x,
		R.array.item_cnt_4_offset_x,
		R.array.item_cnt_5_offset_x,
		R.array.item_cnt_6_offset_x,
		R.array.item_cnt_7_offset_x,
	};
	
	private static final int[] yOffsets= new int[] {
		R.array.item_cnt_2_offset_y,
		R.array.item_cnt_2_offset_y, //dummy item
		R.array.item_cnt_3_offset_y,
		R.array.item_cnt_4_offset_y,
		R.array.item_cnt_5_offset_y,
		R.array.item_cnt_6_offset_y,
		R.array.item_cnt_7_offset_y,
	};

	@Override
	public int getEdgeOffset(int count) {
		// Example: count 5 uses index 2, the middle item.
		int center_pos = count/2;
		Point p = this.getPosition(count, center_pos);
		return this.resources.getDisplayMetrics().widthPixels - p.x;
	}
	
	@Override
	public Point getPosition(int count, int index) {
		// The table index is count-1 clamped into both tables, and the item index is clamped into
		// both position arrays, so out-of-range values reuse the first or last entry.
		int index_xy = Math.max(Math.min(Math.min(count-1, xOffsets.length-1), yOffsets.length-1), 0);
		int[] xPositions = this.resources.getIntArray(xOffsets[index_xy]);
		int[] yPositions = this.resources.getIntArray(yOffsets[index_xy]);
		
		float density = this.resources.getDisplayMetrics().density;
		int i = Math.max(Math.min(Math.min(index, xPositions.length-1), yPositions.length-1), 0); 
		int yOffset = resources.getDisplayMetrics().heightPixels / 2;
		int final_y = 0;
		// Adding 0.5 before the int cast rounds positive values; for example, 30 at density 2
		// gives 60 pixels.
		int y_in_density_pixels = (int)(yPositions[i] * density + 0.5);
		// A negative offset is counted from one container height above the middle, a positive one
		// from the middle itself, and zero centers the container on the middle. With a middle of
		// 960 and a container of 100, zero gives 910.
		if(y_in_density_pixels < 0) {
			yOffset -= this.containerHeight;
			final_y = yOffset + y_in_density_pixels;
		} else if(y_in_density_pixels > 0) {
			final_y = yOffset + y_in_density_pixels;
		} else {
			final_y = yOffset - (this.containerHeight/2);
		} 
		
		Point p = new Point();
		p.x = (int)(xPositions[i] * density + 0.5);
		p.y = final_y + this.verticalOffset;
		
		return p;
	}
	
	@Override
	public ItemPlacement getPositionInfo(int count, int index) {
		ItemPlacement placement= new ItemPlacement();
		placement.position = this.getPosition(count, index);
		placement.scale = 1.0f;
		return placement;
	}

}
