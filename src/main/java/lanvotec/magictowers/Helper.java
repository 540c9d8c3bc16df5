package lanvotec.magictowers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import lanvotec.magictowers.graphics.Size;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.graphics.opengl.Grid;
import lanvotec.magictowers.jni.Card;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for sizes, bitmaps, text and the card sprite slots.
 */
public class Helper
{
	/**
	 * Sprite slots: the deck from 0 upward, then the hole, then the pile cards up to 51, and the
	 * wild card last. GameViewActivity sets the hole slot from the number of pile cards.
	 */
	public static int CARD_INDEX_HOLE = 23;
	public static final int CARD_INDEX_WILD = 52;
	public static final int CARD_SPRITE_COUNT = 53;

	private static float sScreenDensity = 1.0f;

	// Card faces by suit (clubs, diamonds, spades, hearts, as Card.Suit numbers them) and value
	private static final int[][] CARD_FACES = {
		{ R.drawable.card_clubs_1, R.drawable.card_clubs_2, R.drawable.card_clubs_3, R.drawable.card_clubs_4, R.drawable.card_clubs_5, R.drawable.card_clubs_6, R.drawable.card_clubs_7, R.drawable.card_clubs_8, R.drawable.card_clubs_9, R.drawable.card_clubs_10, R.drawable.card_clubs_11, R.drawable.card_clubs_12, R.drawable.card_clubs_13 },
		{ R.drawable.card_diamonds_1, R.drawable.card_diamonds_2, R.drawable.card_diamonds_3, R.drawable.card_diamonds_4, R.drawable.card_diamonds_5, R.drawable.card_diamonds_6, R.drawable.card_diamonds_7, R.drawable.card_diamonds_8, R.drawable.card_diamonds_9, R.drawable.card_diamonds_10, R.drawable.card_diamonds_11, R.drawable.card_diamonds_12, R.drawable.card_diamonds_13 },
		{ R.drawable.card_spades_1, R.drawable.card_spades_2, R.drawable.card_spades_3, R.drawable.card_spades_4, R.drawable.card_spades_5, R.drawable.card_spades_6, R.drawable.card_spades_7, R.drawable.card_spades_8, R.drawable.card_spades_9, R.drawable.card_spades_10, R.drawable.card_spades_11, R.drawable.card_spades_12, R.drawable.card_spades_13 },
		{ R.drawable.card_hearts_1, R.drawable.card_hearts_2, R.drawable.card_hearts_3, R.drawable.card_hearts_4, R.drawable.card_hearts_5, R.drawable.card_hearts_6, R.drawable.card_hearts_7, R.drawable.card_hearts_8, R.drawable.card_hearts_9, R.drawable.card_hearts_10, R.drawable.card_hearts_11, R.drawable.card_hearts_12, R.drawable.card_hearts_13 },
	};

	public static void setScreenDensity(float aDensity)
	{
		sScreenDensity = aDensity;
	}

	/**
	 * The image's own size in pixels, unscaled, as TextureManager decodes it.
	 */
	public static Size bitmapSize(Context aContext, int aDrawable)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(aContext.getResources(), aDrawable, options);
		return new Size(options.outWidth, options.outHeight);
	}

	private static Bitmap decode(Resources aResources, int aDrawable, BitmapFactory.Options aOptions)
	{
		InputStream is = aResources.openRawResource(aDrawable);
		try
		{
			return BitmapFactory.decodeStream(is, null, aOptions);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				// Ignore.
			}
		}
	}

	/**
	 * The smallest power of two at least as large, e.g. 480 gives 512.
	 */
	public static int roundUpToPower2(int aValue)
	{
		int power = 1;
		while (power < aValue)
		{
			power <<= 1;
		}
		return power;
	}

	public static Size roundUpToPower2(Size aSize)
	{
		return new Size(roundUpToPower2(aSize.width), roundUpToPower2(aSize.height));
	}

	public static Bitmap.Config colourConfig()
	{
		return Bitmap.Config.ARGB_8888;
	}

	public static Paint paintForText(int aSize, boolean aAntiAlias, Typeface aFace)
	{
		Paint paint = new Paint();
		paint.setTextSize(aSize);
		paint.setAntiAlias(aAntiAlias);
		paint.setTypeface(aFace);
		return paint;
	}

	/**
	 * A textured quad of the given size.
	 */
	public static Grid createGrid(Size aSize)
	{
		return new Grid(aSize);
	}

	/**
	 * The bottom-left corner that centres a box of aSize in aRect. GL rectangles have their top
	 * above their bottom, so the lower edge is the smaller of the two.
	 */
	public static Point centerWithin(Size aSize, Rect aRect)
	{
		int lower = Math.min(aRect.top, aRect.bottom);
		return new Point(aRect.left + (aRect.width() - aSize.width) / 2,
				lower + (Math.abs(aRect.height()) - aSize.height) / 2);
	}

	/**
	 * A copy padded to power-of-two sides, with the image at the top-left.
	 */
	public static Bitmap createOpenGlBitmap(Bitmap aBitmap)
	{
		Bitmap texture = Bitmap.createBitmap(roundUpToPower2(aBitmap.getWidth()), roundUpToPower2(aBitmap.getHeight()), colourConfig());
		new Canvas(texture).drawBitmap(aBitmap, 0, 0, null);
		return texture;
	}

	/**
	 * The background image with the strings drawn over it, one line each, centred.
	 */
	public static Bitmap drawTextCenteredOnButton(int aOutlineColour, int aInnerColour, int aBackground, int[] aStrings, Paint aPaint, Resources aRes)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = colourConfig();
		Bitmap bitmap = decode(aRes, aBackground, options);
		drawLines(bitmap, new Size(bitmap.getWidth(), bitmap.getHeight()), aOutlineColour, aInnerColour, aStrings, aPaint, aRes);
		return bitmap;
	}

	/**
	 * A transparent bitmap of the texture's size with the strings centred on the card's area at
	 * its top-left.
	 */
	public static Bitmap drawTextCenteredOnNewBitmap(int aOuterColour, int aInnerColour, Size aTexture, int[] aStrings, Paint aPaint, Resources aRes, Size aCard)
	{
		Bitmap bitmap = Bitmap.createBitmap(aTexture.width, aTexture.height, colourConfig());
		drawLines(bitmap, aCard, aOuterColour, aInnerColour, aStrings, aPaint, aRes);
		return bitmap;
	}

	private static void drawLines(Bitmap aBitmap, Size aArea, int aOuterColour, int aInnerColour, int[] aStrings, Paint aPaint, Resources aRes)
	{
		Canvas canvas = new Canvas(aBitmap);
		Paint.FontMetrics fm = aPaint.getFontMetrics();
		float lineHeight = fm.bottom - fm.top;
		float top = (aArea.height - lineHeight * aStrings.length) / 2 - GLSprite.TEXT_MARGIN;
		for (int i = 0; i < aStrings.length; i++)
		{
			String text = aRes.getString(aStrings[i]);
			float x = (aArea.width - aPaint.measureText(text)) / 2 - GLSprite.TEXT_MARGIN;
			GLSprite.drawText(aRes.getColor(aOuterColour), aRes.getColor(aInnerColour), x, aPaint, canvas,
					(int) (top + lineHeight * i - fm.top), text);
		}
	}

	/**
	 * The face of the card: card_back with no card, card_wild for the wild card.
	 */
	public static int resourceForCard(Card aCard)
	{
		if (aCard == null)
		{
			return R.drawable.card_back;
		}
		Card.Suit suit = aCard.suit();
		Card.Value value = aCard.value();
		if (value == Card.Value.ECardWild)
		{
			return R.drawable.card_wild;
		}
		if (suit == null || value == null || suit.Index() < 1 || suit.Index() > 4 || value.Index() < 1 || value.Index() > 13)
		{
			return R.drawable.card_back;
		}
		return CARD_FACES[suit.Index() - 1][value.Index() - 1];
	}
}
