/*
 * Base for strategies that map an item count and index to a screen position. ItemPlacement adds a
 * scale and alpha for each item, both 1 by default.
 */
package com.norvevio.quickcontact.view.widget.layout;

import android.content.res.Resources;
import android.graphics.Point;

public abstract class LayoutStrategy {

	public static class ItemPlacement {
		public Point position = null;
		public float scale = 1.0f;
		public float alpha = 1.0f;
	}
	
	protected Resources resources = null;
	
	public LayoutStrategy(Resources resources) {
		this.resources = resources;
	}
	
	abstract public int getEdgeOffset(int count);
	
	abstract public Point getPosition(int count, int index);

	abstract public ItemPlacement getPositionInfo(int count, int index);

}
