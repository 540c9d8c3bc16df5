/*
 * An integer rectangle stored as a top-left corner plus a width and height, with the right and
 * bottom edges always worked out from these rather than stored. The four-edge constructor and
 * getRect convert between the edge form and the size form. contains tests a point against
 * half-open ranges, and getBoundingBox merges the RenRect entries of a list into one rectangle.
 * toJSON and fromJSON write and read the four stored fields under fixed keys. No setter checks its
 * values, so negative sizes are kept as given.
 */
package uk.co.obvetia.ravlib.common.renderer;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.obvetia.ravlib.common.interfaces.RavJsonSerializable;
import uk.co.obvetia.ravlib.common.json.JsonHelper;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class RenRect implements RavJsonSerializable{

    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";

    protected int mX = 0;
    protected int mY = 0;

    protected int mWidth = 0;
    protected int mHeight = 0;

    public RenRect(){
    }

    public RenRect(int aWidth, int aHeight){
        setWidth(aWidth);
        setHeight(aHeight);
    }

    /**
     * Edges become a size: (10, 20, 30, 50) gives position (10, 20), width 20 and height 30; a
     * right edge smaller than the left gives a negative width.
     */
    public RenRect(int aLeft, int aTop, int aRight, int aBottom){
        setPosition(aLeft,aTop);
        setWidth(aRight - aLeft);
        setHeight(aBottom - aTop);
    }

    public RenRect(RenRect aRect){
        setRect(aRect);
    }

    public void setWidth(final int aWidth){
        mWidth = aWidth;
    }

    public void setHeight(final int aHeight){
        mHeight = aHeight;
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    public int getLeft(){
        return mX;
    }

    public int getTop(){
        return mY;
    }

    /**
     * Derived on each call, so changing the width or the position moves the right edge too.
     */
    public int getRight(){
        return mX + getWidth();
    }

    public int getBottom() {
        return mY + getHeight();
    }

    public void setPosition(final int aX, final int aY){
        mX = aX;
        mY = aY;
    }

    public void setSize(final int aWidth, final int aHeight){
        setWidth(aWidth);
        setHeight(aHeight);
    }

    public void setRect(final RenRect aRect){
        mX = aRect.mX;
        mY = aRect.mY;
        mWidth = aRect.mWidth;
        mHeight = aRect.mHeight;
    }

    /**
     * Returns a new rectangle rebuilt through the edge constructor, so the caller can change it
     * without affecting this one.
     */
    public RenRect getRect(){
        return new RenRect(mX, mY, mX + mWidth, mY + mHeight);
    }

    /**
     * Left and top are inclusive, right and bottom exclusive: with x 0 and width 10, aX 0 is
     * inside but aX 10 is not, and a zero or negative size contains no point.
     */
    public boolean contains (final int aX, final int aY){
        boolean contains = false;
        if ((getLeft() <= aX) && (aX < getRight())
                && (getTop() <= aY) && (aY < getBottom()))
            contains = true;
        return contains;
    }

    /**
     * This overload takes a RenRect, not an Object, so collections calling equals(Object) do not
     * use it.
     */
    public boolean equals(final RenRect aRect){
        return mX == aRect.mX && mY == aRect.mY &&
                mWidth == aRect.mWidth && mHeight == aRect.mHeight;
    }

    @Override
    public String toString(){
        return "RenRect x: " + mX + " y: " + mY + " width " + mWidth + " height " + mHeight;
    }

    /**
     * Takes the smallest left and top and the largest right and bottom over the RenRect elements,
     * skipping other objects; for example, (0,0,10,10) and (5,-2,20,4) give left 0, top -2, right
     * 20 and bottom 10.
     */
    public static RenRect getBoundingBox(RavArrayList mChildren){
        int l = Integer.MAX_VALUE, r = Integer.MIN_VALUE, t = Integer.MAX_VALUE, b = Integer.MIN_VALUE;
        for (int i= 0;i<mChildren.size();i++){
            Object o = mChildren.get(i);
            if (o instanceof RenRect){
                RenRect rect = (RenRect) o;
                if (rect.getLeft() < l) l = rect.getLeft();
                if (rect.getRight() > r) r = rect.getRight();
                if (rect.getTop() < t) t = rect.getTop();
                if (rect.getBottom() > b) b = rect.getBottom();
            }
        }
        RenRect rect = new RenRect(l, t, r, b);
        return rect;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put(KEY_X, mX);
        ret.put(KEY_Y, mY);

        ret.put(KEY_WIDTH, mWidth);
        ret.put(KEY_HEIGHT, mHeight);

        return ret;
    }

    /**
     * Passes 0 as the default for each of the four fields read.
     */
    @Override
    public void fromJSON(JSONObject aObject) {
        mX = JsonHelper.getInt(aObject, KEY_X, 0);
        mY = JsonHelper.getInt(aObject, KEY_Y, 0);
        mWidth = JsonHelper.getInt(aObject, KEY_WIDTH, 0);
        mHeight = JsonHelper.getInt(aObject, KEY_HEIGHT, 0);
    }

    /**
     * Builds an all-zero rectangle, then overwrites its fields from the object.
     */
    public static RenRect createFromJSON(JSONObject aObject){
        RenRect r = new RenRect();
        r.fromJSON(aObject);
        return r;
    }
}
