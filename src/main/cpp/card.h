// card: one playing card of the game, as lanvotec.magictowers.jni.Card sees it.
#ifndef CARD_H
#define CARD_H

enum Suit
{
    ESuitNone = -5,
    ESuitClubs = 1,
    ESuitDiamonds = 2,
    ESuitSpades = 3,
    ESuitHearts = 4
};

enum Value
{
    ECardNone = -1,
    ECardWild = 0,
    ECardA = 1,
    ECardKing = 13
};

class Card
{
public:
    Card();
    Card(Suit aSuit, int aValue);

    Suit suit() const { return mSuit; }
    int value() const { return mValue; }
    bool faceUp() const { return mFaceUp; }
    void setFaceUp(bool aFaceUp) { mFaceUp = aFaceUp; }

    // Turns the card face down.
    void reset();

    bool equals(const Card& aOther) const;

    // True when the ranks are one apart; King and Ace adjoin.
    bool adjoins(const Card& aOther) const;

private:
    Suit mSuit;
    int mValue;
    bool mFaceUp;
};

#endif
