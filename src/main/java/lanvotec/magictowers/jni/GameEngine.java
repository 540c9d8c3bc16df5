/*
 * Java side of the native game engine from gamelogic2, with one shared instance per process.
 * getInstance builds it on the first call and the constructor binds it with initCpp. After that,
 * each method calls straight into native code for game flow, scoring, cards and the three root
 * layout nodes.
 */
package lanvotec.magictowers.jni;

// gameengine
public class GameEngine
{
    private static GameEngine mGameEngine = null;
	
    private int mPointer = 0;
    
    /**
     * Lazily creates the instance on the first call; later calls return that same object.
     */
    public static GameEngine getInstance()
    {
    	if (mGameEngine == null)
    	{
    		mGameEngine = new GameEngine();
    	}
    	return mGameEngine;
    }	
    
    static
    {
        System.loadLibrary("gamelogic2");
    }

    protected GameEngine() 
    {
        initCpp();
    }
    
    protected native void initCpp();

    public native void saveState();

    /**
     * The length is passed alongside the array rather than taken from it.
     */
    public native void loadGame(byte aData[], int aLength);
    
    public native boolean isGamePaused();

    public native void pauseGame();
    
    public native void resumeGame();

    public native void createNewGame();

    public native boolean cardSelected(Card aCard);

    public native long gameScore();

    public native int deckCardsLeftBonus();

    public native int timeBonus();

    public native int roundNumberBonus();

    public native int wildCardBonus();

    public native int cardRun();  
    
    public native int gameRound();  
    
    public native boolean isDeckEmpty();
    
    public native Card holeCard();

    public native Card wildCard();

    public native Card[] remainingDeck();

    public native Node rootLeftNode();

    public native Node rootCenterNode();

    public native Node rootRightNode();

    public native void showNextDeckCard();

    public native void revertLastMove();

    public native void createNextLevel();
    
    public native void restartGameTimer();

    public native void printLayout();

}
