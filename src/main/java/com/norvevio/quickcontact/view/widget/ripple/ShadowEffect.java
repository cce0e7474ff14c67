/*
 * Holds one or two circles' centers and radii for ShadowView to draw.
 */
package com.norvevio.quickcontact.view.widget.ripple;

public class ShadowEffect {
	public boolean hasSecond;
	
	public float centerX;
	public float centerY;
	public float radius;
	public float secondCenterX;
	public float secondCenterY;
	public float secondRadius;
}
