/*
 * Wraps a card held by the native gamelogic2 library. The constructor binds to a native pointer
 * with initCpp, then fills the cached suit, value and face-up fields from the native getters.
 * suit(), value() and faceUp() query native code on every call and refresh that cache. toString()
 * and hash() read only the cached fields, so they may be stale. fastLookupIndex turns the suit and
 * value into a sprite index.
 */
package lanvotec.magictowers.jni;

import lanvotec.magictowers.Helper;

// card
public class Card
{

    static
    {
        System.loadLibrary("gamelogic2");
    }
    private int 	mPointer = 0;
    private Suit	mSuit = Suit.ESuitNone;
    private Value	mValue = Value.ECardNone;
    private boolean   mFaceUp = false;
    
    public enum Value
    { 
      ECardNone(-1),
      ECardWild(0), // wild cards
      ECardA(1),
      ECard2(2),
      ECard3(3),
      ECard4(4),
      ECard5(5),
      ECard6(6),
      ECard7(7),
      ECard8(8),
      ECard9(9),
      ECard10(10),
      ECardJack(11),
      ECardQueen(12),
      ECardKing(13),
      ECardCount(14),
      ;
      
      private int iValue = 0;
  
      Value(int aVal)
      {
        iValue = aVal;
      }
      
      /**
       * Linear scan over all constants; returns null when no constant has that number.
       */
      public static Value fromIndex(int aIndex) 
      {
          for (Value s: Value.values())
          {
              if (s.Index() == aIndex)
                  return s;
          }
          return null;
      }
      
      public int Index() 
      {
        return iValue;
      }
  };
    
  public enum Suit
  {
      ESuitNone(-5),
      ESuitClubs(1),
      ESuitDiamonds(2),
      ESuitSpades(3),
      ESuitHearts(4),
      ESuitCount(5),
    ;
    
    private int iValue = 0;

    Suit(int aVal)
    {
      iValue = aVal;
    }
    
    public static Suit fromIndex(int aIndex) 
    {
        for (Suit s: Suit.values())
        {
            if (s.Index() == aIndex)
                return s;
        }
        return null;
    }
    
    public int Index() 
    {
      return iValue;
    }
  };  
    
  
  protected Card(int aCppPtr) 
  {
      // initCpp runs first because the three getters below read through the native binding.
      initCpp(aCppPtr);
      mSuit = suit();
      mValue = value();
      mFaceUp = isFaceup();
  }
  
  protected native void initCpp(int aCppPtr);

  protected native int getSuit();
  protected native int getValue();
  protected native boolean isFaceup();
    
  public int hash()
  {
      // Built from the cached enums only, so two cards with the same suit and value hash alike
      // whatever their face-up state.
      return (""+mSuit+"x"+mValue).hashCode();
  }
  
  public Suit suit()
  {
    int suit = getSuit();
    mSuit = Suit.fromIndex(suit);
    return mSuit;
  }
  
  public Value value()
  {
    int value = getValue();
    mValue = Value.fromIndex(value);
    return mValue;
  }
  
  public boolean faceUp()
  {
      mFaceUp = isFaceup();
      return mFaceUp;
  }
  
  public int fastLookupIndex()
  {
      int cardidx;
      Suit suit = suit(); // ESuitNone(-5) to ESuitHearts(4)
      Value val = value(); // ECardWild(0) to ECardKing(13)
      // Example: ESuitSpades(3) with ECardQueen(12) gives (3-1)*13+(12-1) = 37; the clubs ace
      // gives 0 and the hearts king 51.
      if (suit == Suit.ESuitNone && val == Value.ECardWild)
      {
          // the wild card sprite is the last card in the list
          cardidx = Helper.CARD_SPRITE_COUNT - 1;
      }
      else
      {
          // 13 card values in each suit 
          cardidx = (suit.Index() - 1) * 13 + (val.Index() - 1);
      }
      return cardidx;
  }

  public String dump()
  {
      return "Suit "+suit()+" Value "+value()+" faceup "+faceUp();
  }
  
  public native void reset();

  public native void setFaceUp(boolean aFaceUp);

  public native boolean equals(Card aCard);
  
  public native void detach();

  /**
   * Only zeroes the Java-side field; no native call is made.
   */
  public void clear()
  {
      mPointer = 0;
  }
  
  public String toString()
  {
      return "Card: "+mFaceUp+", "+mSuit+", "+mValue;
  }

}
