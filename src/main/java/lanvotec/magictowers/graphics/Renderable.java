package lanvotec.magictowers.graphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * Something drawn on the GL surface, at a position in GL coordinates (y grows upward), and what
 * Mover needs to animate it.
 */
public abstract class Renderable
{
	public int x;
	public int y;
	public float z;

	public float mAlpha = 1.0f;
	// Degrees
	public float mAngle;
	// -1 while not animating
	public long mAnimStartTime = -1;
	public int mAnimPeriodMs;
	// Degrees turned over the whole animation
	public int mAnimRotations;

	public int x()
	{
		return x;
	}

	public int y()
	{
		return y;
	}

	public float z()
	{
		return z;
	}

	public void setPosition(int aX, int aY)
	{
		x = aX;
		y = aY;
	}

	public abstract void draw(GL10 gl);
}
