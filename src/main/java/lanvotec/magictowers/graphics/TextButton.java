/*
 * Draws a text view's label itself in two passes: a solid outline stroke, then a vertical gradient
 * fill, both centred in the view. setFont applies the typeface, pads left and right for the shadow
 * and stroke, and when a maximum width is set shrinks the text until it fits. setupColours
 * replaces the gradient and outline settings read in the constructor. The shadow goes on the
 * outline pass when there is an outline, otherwise on the fill.
 */
package lanvotec.magictowers.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import lanvotec.magictowers.R;

public class TextButton extends TextView {
	private Context mContext;
	private Paint mPaint = new Paint();
	private Shader mGradientShader;
	private int colour;
	/**
	 * Maximum text width in pixels; -1 means no limit. setFont(Typeface) reuses the last value set
	 * by setFont(Typeface, int).
	 */
	private int mMaxWidth = -1;
	
	private boolean mHasShadow = true;
	private int mShadowRadius = 3;
	
	private int stroke_width;
	private boolean mHasOutline = true;
	
	public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The gradient runs top to bottom from y 0 to the text size at construction time, in view
        // coordinates, and is clamped beyond that.
        mGradientShader = new LinearGradient(0, 0, 0, getTextSize(),
                new int[]{
                		context.getResources().getColor(R.color.gradient_1),
                		context.getResources().getColor(R.color.gradient_2)},
                new float[] {0, 1}, Shader.TileMode.CLAMP);
        
        mPaint.setTextAlign(Paint.Align.CENTER);
    	mPaint.setTextSize( getTextSize() );
    	mPaint.setAntiAlias(true);
    	mPaint.setDither(true);
    	
    	colour = context.getResources().getColor(R.color.textbutton_base_colour);
    	stroke_width = (int) context.getResources().getDimension(R.dimen.text_stroke_width);
        
    }
	
	public void setFont(Typeface font, int maxWidth){
		mPaint.setTypeface(font);
		mMaxWidth = maxWidth;
		
		super.setTypeface(font);
		super.setPadding((mHasShadow ? mShadowRadius : 0) + stroke_width,
				0,
				(mHasShadow ? mShadowRadius : 0) + stroke_width,
				0);
		
		if(mMaxWidth != -1){
			// Shrinks the paint by 2 pixels per pass until the measured width fits, keeping the
			// view's size in step. TextView.setTextSize(float) takes scaled pixels, so the dp
			// value is divided by fontScale to cancel the user's font scale.
			while(getTextWidth() > mMaxWidth){
				mPaint.setTextSize( mPaint.getTextSize() - 2 );
				setTextSize( convertPixelsToDp( mPaint.getTextSize() ) / getResources().getConfiguration().fontScale );
			}
		}
	}
	
	public void setFont(Typeface font){
		mPaint.setTypeface(font);
		super.setTypeface(font);
		super.setPadding((mHasShadow ? mShadowRadius : 0) + stroke_width, 0, (mHasShadow ? mShadowRadius : 0) + stroke_width, 0);
		
		if(mMaxWidth != -1){
			while(getTextWidth() > mMaxWidth){
				mPaint.setTextSize( mPaint.getTextSize() - 2 );
				setTextSize( convertPixelsToDp( mPaint.getTextSize() ) / getResources().getConfiguration().fontScale );
			}
		}
	}
	
	public void setupColours(int colour1, int colour2, int outline, boolean hasShadow, int shadowRadius, int outline_width, boolean useoutline){
		mGradientShader = new LinearGradient(0, 0, 0, getTextSize(),
                new int[]{
				colour1,
				colour2},
        new float[] {0, 1}, Shader.TileMode.CLAMP);		
		colour = outline;
		mHasShadow = hasShadow;
		mShadowRadius = shadowRadius;
		stroke_width = outline_width;
		mHasOutline = useoutline;
	}
	
	public float convertPixelsToDp(float px){
	    Resources resources = mContext.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // densityDpi / 160 is pixels per dp; for example, 48 px at 320 dpi gives 24 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	

	/**
	 * Measures with mPaint, whose size can differ from the view's, by summing per-character
	 * advances.
	 */
	private float getTextWidth(){
		String text = getText().toString();
		float[] widths = new float[text.length()];
		mPaint.getTextWidths(text, widths);
		float width = 0;
		for(float f : widths)
			width += f;
		return width;
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeMiter(10);
		mPaint.setColor(colour);
		mPaint.setStrokeWidth(stroke_width);
		mPaint.setShader(null);
		if(mHasShadow && mHasOutline)
			mPaint.setShadowLayer(mShadowRadius, -mShadowRadius, mShadowRadius, Color.GRAY);
		else
			mPaint.setShadowLayer(0, 0, 0, 0);
		if(mHasOutline)
			canvas.drawText(getText().toString(), (getWidth()/2), (getHeight()/2) + (mPaint.getTextSize()/4), mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setShader(mGradientShader);
		if(mHasShadow && !mHasOutline)
			mPaint.setShadowLayer(mShadowRadius, -mShadowRadius, mShadowRadius, Color.GRAY);
		else
			mPaint.setShadowLayer(0, 0, 0, 0);
		canvas.drawText(getText().toString(), (getWidth()/2), (getHeight()/2) + (mPaint.getTextSize()/4), mPaint);
	}
	
}
