/*
 * Forwards game events to a GameViewActivity: each handler calls the activity to update card
 * views, score labels or castle visibility, and card move and revert handlers also play a sound.
 * The constructor stores both itself and the activity in static fields, so getInstance and every
 * handler use whichever callback was constructed last. A handler called before any construction
 * would find the activity null.
 */
package lanvotec.magictowers.jni;

import android.util.Log;

import lanvotec.magictowers.SoundPlayer;
import lanvotec.magictowers.activity.GameViewActivity;

public class GameEventCallback
{
	
    private static GameEventCallback mInstance = null;

    private static GameViewActivity mActivity = null;
    
    /**
     * Overwrites the static instance and activity, replacing any earlier callback.
     */
    public GameEventCallback(GameViewActivity aActivity)
    {
        mInstance = this;
        mActivity = aActivity;
        
    }
    
    public static GameEventCallback getInstance()
    {
        return mInstance;
    }

    void layoutCardMovedToHole(Card aCard, int aAddedScore)
    {
        Log.d("MT", "GameEventCallback layoutCardMovedToHole "+aCard.dump());
        mActivity.cardMovedToHole(aCard);
        // Only layout moves pass the added score on; deck and wild moves refresh the labels with
        // 0.
        mActivity.updateLabels(aAddedScore);
        SoundPlayer.getInstance().playSound(SoundPlayer.CARD_FROM_LAYOUT);
    }

    void deckCardMovedToHole(Card aCard)
    {
        Log.d("MT", "GameEventCallback deckCardMovedToHole "+aCard.dump());
        mActivity.cardMovedToHole(aCard);
        mActivity.updateLabels(0);
        SoundPlayer.getInstance().playSound(SoundPlayer.CARD_FROM_DECK_TURN);
    }

    void wildCardMovedToHole(Card aCard)
    {
        Log.d("MT", "GameEventCallback wildCardMovedToHole "+aCard.dump());
        mActivity.cardMovedToHole(aCard);
        mActivity.updateLabels(0);
        SoundPlayer.getInstance().playSound(SoundPlayer.WILD_CARD);
    }
    
    /**
     * Both state-change handlers delegate identically, passing aFaceUpChanged through to the
     * activity untouched.
     */
    void layoutCardChangedState(Card aCard, boolean aFaceUpChanged)
    {
        mActivity.cardStateChanged(aCard, aFaceUpChanged);
    }

    void deckCardChangedState(Card aCard, boolean aFaceUpChanged)
    {
        mActivity.cardStateChanged(aCard, aFaceUpChanged);
    }

    void wildCardMoveReverted()
    {
        mActivity.wildCardMoveReverted();
        mActivity.updateLabels(0);
        SoundPlayer.getInstance().playSound(SoundPlayer.BUTTON_SELECT);
    }

    void deckCardMoveReverted(Card aCard)
    {
    	mActivity.cardMoveReverted(aCard);
        mActivity.updateLabels(0);
        SoundPlayer.getInstance().playSound(SoundPlayer.BUTTON_SELECT);
    }

    void layoutCardMoveReverted(Card aCard)
    {
    	mActivity.cardMoveReverted(aCard);
    	mActivity.updateLabels(0);
    	SoundPlayer.getInstance().playSound(SoundPlayer.BUTTON_SELECT);
    }
    
    void levelComplete()
    {
    	mActivity.roundComplete();
    }

    void gameOver()
    {
    	mActivity.gameOver();
    }

    void invalidCardSelected()
    {
    	mActivity.invalidCardSelected();
    }
    
    /**
     * Shows the castle for that pile with true, while pileRemoveReverted calls it with false and
     * also plays the select sound.
     */
    void pileRemoved(int aPileIndx)
    {
    	mActivity.showCastle(aPileIndx, true);
    }

    void pileRemoveReverted(int aPileIndx)
    {
    	mActivity.showCastle(aPileIndx, false);
    	SoundPlayer.getInstance().playSound(SoundPlayer.BUTTON_SELECT);
    }
    
    /**
     * Passes the saved data and its length straight to the activity.
     */
    void saveGameState(byte[] data, int length)
    {
        mActivity.saveGameState(data, length);
    }
    
    
}
