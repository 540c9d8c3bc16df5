package lanvotec.magictowers.graphics.opengl;

import lanvotec.magictowers.graphics.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A quad of the given size with its bottom-left at the origin, textured with the whole texture,
 * the bitmap's top row at the top. Made with Helper.createGrid; no GL call is made until draw.
 */
public class Grid
{
	private final Size mSize;
	private final FloatBuffer mVertices;
	private final FloatBuffer mTexCoords;

	public Grid(Size aSize)
	{
		mSize = new Size(aSize);
		float w = aSize.width;
		float h = aSize.height;
		mVertices = buffer(new float[] { 0, 0, 0, w, 0, 0, 0, h, 0, w, h, 0 });
		mTexCoords = buffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });
	}

	private static FloatBuffer buffer(float[] aValues)
	{
		FloatBuffer buffer = ByteBuffer.allocateDirect(aValues.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(aValues).position(0);
		return buffer;
	}

	public Size size()
	{
		return new Size(mSize);
	}

	/**
	 * Draws in the current colour; without aTexture the quad is plain.
	 */
	public void draw(GL10 gl, boolean aTexture, boolean aColour)
	{
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
		if (aTexture)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		}
		else
		{
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
}
