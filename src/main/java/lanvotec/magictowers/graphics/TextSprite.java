package lanvotec.magictowers.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.opengl.GLSprite;

import uk.co.obvetia.product.RuntimeConfiguration;

/**
 * A label and a number, drawn into a bitmap of its own, e.g. "Score: 1200".
 */
public class TextSprite extends GLSprite
{
	private final Context mContext;
	private final String mLabel;
	private final Paint mPaint;
	private final int mMaxChars;
	private long mValue = 0;

	/**
	 * aLabelString 0 shows the value alone; aMaxCharsInteger is the integer resource with the
	 * most digits the value takes.
	 */
	public TextSprite(int aX, int aY, int aLabelString, int aTextHeight, Context aContext, int aMaxCharsInteger)
	{
		super(1);
		x = aX;
		y = aY;
		mContext = aContext;
		mLabel = aLabelString == 0 ? "" : aContext.getString(aLabelString);
		mMaxChars = aContext.getResources().getInteger(aMaxCharsInteger);
		Typeface face = Typeface.createFromAsset(aContext.getAssets(), RuntimeConfiguration.getFontName());
		mPaint = Helper.paintForText(aTextHeight, true, face);
		mModifiesResources = true;
		safeGenerateBitmap();
	}

	public long value()
	{
		return mValue;
	}

	public void setValue(long aValue)
	{
		mValue = aValue;
		safeGenerateBitmap();
	}

	/**
	 * The widest this label gets, with the value at its longest.
	 */
	public int maxLabelWidth()
	{
		return maxLabelWidth(mLabel, widestValue(), mPaint);
	}

	private String widestValue()
	{
		StringBuilder widest = new StringBuilder();
		for (int i = 0; i < mMaxChars; i++)
		{
			widest.append('8');
		}
		return widest.toString();
	}

	/**
	 * The width of the label followed by aValue (which may be null), outline included.
	 */
	public static int maxLabelWidth(String aLabel, String aValue, Paint aPaint)
	{
		String text = aValue == null ? aLabel : aLabel + aValue;
		return (int) Math.ceil(aPaint.measureText(text)) + GLSprite.TEXT_MARGIN;
	}

	/**
	 * Where the value starts on screen.
	 */
	public Point getValuePoint()
	{
		return new Point(x + (int) mPaint.measureText(mLabel), y);
	}

	@Override
	public int getResourceId()
	{
		return 0;
	}

	@Override
	protected void generateBitmap()
	{
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		int width = Math.max(maxLabelWidth(), maxLabelWidth(mLabel, String.valueOf(mValue), mPaint)) + GLSprite.TEXT_MARGIN;
		int height = (int) Math.ceil(fm.bottom - fm.top) + GLSprite.TEXT_MARGIN * 2;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Helper.colourConfig());
		Canvas canvas = new Canvas(bitmap);
		int outline = mContext.getResources().getColor(R.color.game_label_text_outline1);
		int inner = mContext.getResources().getColor(R.color.game_label_text_inner1);
		GLSprite.drawText(outline, inner, 0, mPaint, canvas, (int) -fm.top, mLabel + mValue);

		Bitmap texture = Helper.createOpenGlBitmap(bitmap);
		setSize(new Size(texture.getWidth(), texture.getHeight()), new Size(width, height));
		bitmap.recycle();
		if (mBitmapArray[0] != null)
		{
			mBitmapArray[0].recycle();
		}
		mBitmapArray[0] = texture;
		mNeedTextureRefresh = true;
	}
}
