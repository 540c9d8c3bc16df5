package lanvotec.magictowers.graphics;

import lanvotec.magictowers.graphics.opengl.GLSprite;

/**
 * A sprite that acts as a button which can be selected, enabled and switched on or off.
 */
public class ButtonSprite extends GLSprite {

	boolean mIsOn = false;
	boolean mIsSelected = false;
	boolean mIsEnabled = true;

	/**
	 * The texture array size is passed on to GLSprite, so subclasses size it to the number of
	 * textures they index.
	 */
	public ButtonSprite(ButtonClickedListener aListener, int aTextureArraySize)
	{
		super(aTextureArraySize);
		mListener = aListener;
	}

	public interface ButtonClickedListener
	{
		public void ButtonClicked(boolean aOn);
	}
	
	protected ButtonClickedListener mListener = null;

	
	public void setOn(boolean aOn)
	{
		if (aOn != mIsOn)
		{
			mIsOn = aOn;
		}
	}

	public boolean isOn(boolean aOn)
	{
		return mIsOn;
	}

	public void setIsSelected(boolean aSelected)
	{
		// Selection changes are ignored while disabled, so a disabled button keeps whatever
		// selection it had.
		if (isEnabled())
		{
			mIsSelected = aSelected;
		}
	}

	public boolean isSelected()
	{
		return mIsSelected;
	}

	public void setEnabled(boolean aEnabled)
	{
		mIsEnabled = aEnabled;
		// A disabled button stays drawn but at half alpha.
		if (mIsEnabled)
		{
			mAlpha = 1.0f;
		}
		else
		{
			mAlpha = 0.5f;
		}
	}

	public boolean isEnabled()
	{
		return mIsEnabled;
	}

	/**
	 * Clears the selection and notifies the listener, if the button is visible and enabled.
	 */
	public void setClicked()
	{
		if (isVisible() && mIsEnabled)
		{
			// do we need to explicitly clear selected?
			// should do anyway to make sure...
			setIsSelected(false); // better safe...
			
			if (mListener != null)
			{
				// The listener always receives true, whatever mIsOn is.
				mListener.ButtonClicked(true);
			}
		}
	}
}
