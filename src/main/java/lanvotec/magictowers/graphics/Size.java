/*
 * Mutable integer width and height pair with copying, in-place scaling and conversion from an
 * android Rect.
 */
package lanvotec.magictowers.graphics;

import android.graphics.Rect;

public class Size {
	public int width = 0;
	public int height = 0;
	
	public Size(){
		width = 0;
		height = 0;
	}
	
	public Size(int aW, int aH) {
		set(aW, aH);
	}

	public void set(int aW, int aH) {
		width = aW;
		height = aH;
	}
	
	public void set(Size aS){
		width = aS.width;
		height = aS.height;
	}
	
	public Size(Size aSize) {
		width = aSize.width;
		height = aSize.height;
	}
	
	/**
	 * Scales in place and returns this; compound assignment truncates back to int, so 5 * 1.5
	 * gives 7.
	 */
	public Size multiply(float aMul){
		width *= aMul;
		height *= aMul;
		return this;
	}

	public boolean equals(Size aS) {
		return (aS.width == width && aS.height == height);
	}
	
	public static Size fromRect(Rect aRect){
		return new Size( Math.abs(aRect.width()), Math.abs(aRect.height()));
	}

}
