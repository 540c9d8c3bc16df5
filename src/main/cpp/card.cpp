// card
#include "card.h"

Card::Card() : mSuit(ESuitNone), mValue(ECardNone), mFaceUp(false)
{
}

Card::Card(Suit aSuit, int aValue) : mSuit(aSuit), mValue(aValue), mFaceUp(false)
{
}

void Card::reset()
{
    mFaceUp = false;
}

bool Card::equals(const Card& aOther) const
{
    return mSuit == aOther.mSuit && mValue == aOther.mValue;
}

bool Card::adjoins(const Card& aOther) const
{
    if (mValue < ECardA || aOther.mValue < ECardA)
        return false;
    int diff = mValue - aOther.mValue;
    if (diff < 0)
        diff = -diff;
    return diff == 1 || diff == ECardKing - ECardA;
}
