/*
 * Wraps one platform Bitmap that every method reads or draws into. Scaling returns a new wrapper,
 * while setRoundedCorners swaps the wrapped bitmap in place.
 */
package uk.co.obvetia.ravlib.platform.porting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Wraps a platform Bitmap.
 */
public class RavBitmap
{
	private Bitmap mBitmap;
	
	private RavBitmap(Bitmap aBitmap)
	{
		mBitmap = aBitmap;
	}
	
	/**
	 * A blank, mutable bitmap.
	 */
	public RavBitmap(int aWidth, int aHeight)
	{
		// ARGB_8888 keeps an alpha channel, which lets the rounded corners become transparent.
		mBitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Null when the file does not decode.
	 */
	public static RavBitmap createFromPath(String aPath)
	{
		Bitmap bmp = BitmapFactory.decodeFile(aPath);
		return bmp == null ? null : new RavBitmap(bmp);
	}
	
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
	
	public int getWidth()
	{
		return mBitmap.getWidth();
	}
	
	public int getHeight()
	{
		return mBitmap.getHeight();
	}
	
	public int getByteCount()
	{
		return mBitmap.getByteCount();
	}
	
	public void recycle()
	{
		mBitmap.recycle();
	}
	
	public RavBitmap getScaledBitmap(int aWidth, int aHeight, boolean aFilter)
	{
		// The source is left unchanged, and the result is a separate bitmap.
		return new RavBitmap(Bitmap.createScaledBitmap(mBitmap, aWidth, aHeight, aFilter));
	}
	
	public void drawBitmap(RavBitmap aBitmap, int aX, int aY)
	{
		// Each call makes a new Canvas; the top-left of aBitmap lands at (aX, aY), drawn without a
		// Paint.
		new Canvas(mBitmap).drawBitmap(aBitmap.mBitmap, aX, aY, null);
	}
	
	public void drawColor(int aColour)
	{
		new Canvas(mBitmap).drawColor(aColour);
	}
	
	/**
	 * Clears the corners outside a rounded rectangle of the given radius.
	 */
	public void setRoundedCorners(int aRadius)
	{
		Bitmap rounded = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounded);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rounded rectangle is drawn first as a mask, and SRC_IN then keeps source pixels only
		// where the mask is opaque.
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), aRadius, aRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mBitmap, 0, 0, paint);
		// The wrapper now points at the new bitmap; any Bitmap obtained earlier from getBitmap
		// still refers to the old one.
		mBitmap = rounded;
	}
}
