// gameengine
#include "gameengine.h"

#include <algorithm>
#include <chrono>
#include <sstream>

GameEngine::GameEngine()
    : mNodes(CardNode::buildTowers()), mHole(0), mWildUsed(false), mScore(0), mRun(0), mRound(1),
      mElapsedMs(0), mRunningSince(-1), mTimerStarted(false), mStopped(false), mPaused(false),
      mRandom((unsigned)std::chrono::steady_clock::now().time_since_epoch().count())
{
    for (int suit = ESuitClubs; suit <= ESuitHearts; suit++)
    {
        for (int value = ECardA; value <= ECardKing; value++)
            mCards[(suit - 1) * 13 + value - 1] = Card((Suit)suit, value);
    }
    mCards[KWildCard] = Card(ESuitNone, ECardWild);
    createNewGame();
}

void GameEngine::createNewGame()
{
    mScore = 0;
    mRound = 1;
    deal();
}

void GameEngine::createNextLevel()
{
    mRound++;
    deal();
}

void GameEngine::deal()
{
    std::vector<int> order;
    for (int i = 0; i < KCardCount; i++)
        order.push_back(i);
    std::shuffle(order.begin(), order.end(), mRandom);

    // 28 to the towers, one to the hole and 23 to the deck.
    mNodes = CardNode::buildTowers();
    for (int p = 0; p < CardNode::KNodeCount; p++)
        mNodes[p].mCard = order[p];
    mHole = order[CardNode::KNodeCount];
    mDeck.assign(order.begin() + CardNode::KNodeCount + 1, order.end());

    mMoves.clear();
    mWildUsed = false;
    mRun = 0;
    mElapsedMs = 0;
    mRunningSince = -1;
    mTimerStarted = false;
    mStopped = false;
    mPaused = false;

    for (int i = 0; i <= KCardCount; i++)
        mCards[i].reset();
    updateFaces();
}

void GameEngine::updateFaces()
{
    for (int p = 0; p < CardNode::KNodeCount; p++)
    {
        if (!mNodes[p].mRemoved)
            mCards[mNodes[p].mCard].setFaceUp(isFaceUpPlace(p));
    }
    mCards[mHole].setFaceUp(true);
    if (!mWildUsed)
        mCards[KWildCard].setFaceUp(true);
}

bool GameEngine::isFaceUpPlace(int aPlace) const
{
    return !mNodes[aPlace].mRemoved && children(aPlace).empty();
}

int GameEngine::remainingLayoutCards() const
{
    int count = 0;
    for (int p = 0; p < CardNode::KNodeCount; p++)
    {
        if (!mNodes[p].mRemoved)
            count++;
    }
    return count;
}

void GameEngine::removeNode(int aPlace)
{
    mNodes[aPlace].mRemoved = true;
    updateFaces();
}

int GameEngine::root(int aTower) const
{
    return mNodes[aTower].mRemoved ? -1 : aTower;
}

std::vector<int> GameEngine::remaining(const std::vector<int>& aPlaces) const
{
    std::vector<int> result;
    for (size_t i = 0; i < aPlaces.size(); i++)
    {
        if (!mNodes[aPlaces[i]].mRemoved)
            result.push_back(aPlaces[i]);
    }
    return result;
}

std::vector<int> GameEngine::children(int aPlace) const
{
    return remaining(mNodes[aPlace].mChildren);
}

std::vector<int> GameEngine::parents(int aPlace) const
{
    return remaining(mNodes[aPlace].mParents);
}

int GameEngine::placeOf(int aCard) const
{
    for (int p = 0; p < CardNode::KNodeCount; p++)
    {
        if (mNodes[p].mCard == aCard && !mNodes[p].mRemoved)
            return p;
    }
    return -1;
}

bool GameEngine::cardSelected(int aCard, std::vector<GameEvent>& aEvents)
{
    if (aCard == KWildCard && !mWildUsed)
    {
        Move move = { Move::EWild, aCard, -1, mHole, mRun, 0 };
        mMoves.push_back(move);
        mWildUsed = true;
        mHole = KWildCard;
        mCards[KWildCard].setFaceUp(true);
        GameEvent moved = { GameEvent::EWildCardMovedToHole, KWildCard, 0 };
        aEvents.push_back(moved);
        return true;
    }

    int place = (aCard >= 0 && aCard < KCardCount) ? placeOf(aCard) : -1;
    if (place < 0 || !isFaceUpPlace(place) || (mHole != KWildCard && !mCards[aCard].adjoins(mCards[mHole])))
    {
        GameEvent invalid = { GameEvent::EInvalidCardSelected, -1, 0 };
        aEvents.push_back(invalid);
        return false;
    }

    Move move = { Move::ELayout, aCard, place, mHole, mRun, 0 };
    mNodes[place].mRemoved = true;
    mRun++;
    move.points = 100 * mRun;
    mScore += move.points;
    mHole = aCard;
    mMoves.push_back(move);
    updateFaces();

    GameEvent moved = { GameEvent::ELayoutCardMovedToHole, aCard, move.points };
    aEvents.push_back(moved);
    const std::vector<int>& above = mNodes[place].mParents;
    for (size_t i = 0; i < above.size(); i++)
    {
        if (isFaceUpPlace(above[i]))
        {
            GameEvent uncovered = { GameEvent::ELayoutCardChangedState, mNodes[above[i]].mCard, 1 };
            aEvents.push_back(uncovered);
        }
    }
    if (mNodes[place].mRow == 0)
    {
        GameEvent pile = { GameEvent::EPileRemoved, -1, mNodes[place].mTower };
        aEvents.push_back(pile);
    }
    if (remainingLayoutCards() == 0)
    {
        stopTimer();
        mStopped = true;
        GameEvent complete = { GameEvent::ELevelComplete, -1, 0 };
        aEvents.push_back(complete);
    }
    return true;
}

void GameEngine::showNextDeckCard(std::vector<GameEvent>& aEvents)
{
    if (mDeck.empty())
        return;
    int next = mDeck.front();
    mDeck.erase(mDeck.begin());
    Move move = { Move::EDeck, next, -1, mHole, mRun, 0 };
    mMoves.push_back(move);
    mHole = next;
    mRun = 0;
    mCards[next].setFaceUp(true);

    GameEvent moved = { GameEvent::EDeckCardMovedToHole, next, 0 };
    aEvents.push_back(moved);
    if (mDeck.empty())
    {
        GameEvent over = { GameEvent::EGameOver, -1, 0 };
        aEvents.push_back(over);
    }
}

void GameEngine::revertLastMove(std::vector<GameEvent>& aEvents)
{
    if (mMoves.empty())
        return;
    Move move = mMoves.back();
    mMoves.pop_back();
    mHole = move.previousHole;
    mRun = move.previousRun;

    if (move.kind == Move::EWild)
    {
        mWildUsed = false;
        updateFaces();
        GameEvent reverted = { GameEvent::EWildCardMoveReverted, KWildCard, 0 };
        aEvents.push_back(reverted);
    }
    else if (move.kind == Move::EDeck)
    {
        mDeck.insert(mDeck.begin(), move.card);
        mCards[move.card].setFaceUp(false);
        updateFaces();
        GameEvent reverted = { GameEvent::EDeckCardMoveReverted, move.card, 0 };
        aEvents.push_back(reverted);
    }
    else
    {
        bool wasComplete = remainingLayoutCards() == 0;
        // The parents that this card uncovered are covered again.
        std::vector<int> uncovered;
        const std::vector<int>& above = mNodes[move.place].mParents;
        for (size_t i = 0; i < above.size(); i++)
        {
            if (isFaceUpPlace(above[i]))
                uncovered.push_back(above[i]);
        }
        mNodes[move.place].mRemoved = false;
        mScore -= move.points;
        updateFaces();

        GameEvent reverted = { GameEvent::ELayoutCardMoveReverted, move.card, 0 };
        aEvents.push_back(reverted);
        for (size_t i = 0; i < uncovered.size(); i++)
        {
            GameEvent covered = { GameEvent::ELayoutCardChangedState, mNodes[uncovered[i]].mCard, 0 };
            aEvents.push_back(covered);
        }
        if (mNodes[move.place].mRow == 0)
        {
            GameEvent pile = { GameEvent::EPileRemoveReverted, -1, mNodes[move.place].mTower };
            aEvents.push_back(pile);
        }
        if (wasComplete)
        {
            mStopped = false;
            startTimerIfRunning();
        }
    }
}

long long GameEngine::now() const
{
    return std::chrono::duration_cast<std::chrono::milliseconds>(
        std::chrono::steady_clock::now().time_since_epoch()).count();
}

void GameEngine::stopTimer()
{
    if (mRunningSince >= 0)
    {
        mElapsedMs += now() - mRunningSince;
        mRunningSince = -1;
    }
}

void GameEngine::startTimerIfRunning()
{
    if (mTimerStarted && !mStopped && !mPaused && mRunningSince < 0)
        mRunningSince = now();
}

void GameEngine::restartGameTimer()
{
    mElapsedMs = 0;
    mRunningSince = -1;
    mTimerStarted = true;
    mStopped = false;
    startTimerIfRunning();
}

void GameEngine::pauseGame()
{
    stopTimer();
    mPaused = true;
}

void GameEngine::resumeGame()
{
    mPaused = false;
    startTimerIfRunning();
}

long long GameEngine::elapsedMs() const
{
    return mElapsedMs + (mRunningSince >= 0 ? now() - mRunningSince : 0);
}

int GameEngine::timeBonus() const
{
    long long bonus = KStartTimeBonus - 100 * (elapsedMs() / 1000);
    return bonus > 0 ? (int)bonus : 0;
}

// The saved state: a run of 64-bit numbers, in the order below.
static void put(std::vector<unsigned char>& aOut, long long aValue)
{
    for (int i = 0; i < 8; i++)
        aOut.push_back((unsigned char)((unsigned long long)aValue >> (8 * i)));
}

static bool get(const unsigned char*& aIn, const unsigned char* aEnd, long long& aValue)
{
    if (aEnd - aIn < 8)
        return false;
    unsigned long long value = 0;
    for (int i = 0; i < 8; i++)
        value |= (unsigned long long)aIn[i] << (8 * i);
    aIn += 8;
    aValue = (long long)value;
    return true;
}

static const long long KSaveVersion = 1;

std::vector<unsigned char> GameEngine::save() const
{
    std::vector<unsigned char> out;
    put(out, KSaveVersion);
    put(out, mRound);
    put(out, mScore);
    put(out, mRun);
    put(out, mHole);
    put(out, mWildUsed);
    put(out, elapsedMs());
    put(out, mTimerStarted);
    put(out, mStopped);
    put(out, mPaused);
    for (int i = 0; i <= KCardCount; i++)
        put(out, mCards[i].faceUp());
    for (int p = 0; p < CardNode::KNodeCount; p++)
    {
        put(out, mNodes[p].mCard);
        put(out, mNodes[p].mRemoved);
    }
    put(out, (long long)mDeck.size());
    for (size_t i = 0; i < mDeck.size(); i++)
        put(out, mDeck[i]);
    put(out, (long long)mMoves.size());
    for (size_t i = 0; i < mMoves.size(); i++)
    {
        put(out, mMoves[i].kind);
        put(out, mMoves[i].card);
        put(out, mMoves[i].place);
        put(out, mMoves[i].previousHole);
        put(out, mMoves[i].previousRun);
        put(out, mMoves[i].points);
    }
    return out;
}

bool GameEngine::load(const unsigned char* aData, int aLength)
{
    const unsigned char* in = aData;
    const unsigned char* end = aData + (aLength > 0 ? aLength : 0);
    long long v[10];
    for (int i = 0; i < 10; i++)
    {
        if (!get(in, end, v[i]))
            return false;
    }
    if (v[0] != KSaveVersion)
        return false;

    GameEngine loaded(*this);
    loaded.mRound = (int)v[1];
    loaded.mScore = v[2];
    loaded.mRun = (int)v[3];
    loaded.mHole = (int)v[4];
    loaded.mWildUsed = v[5] != 0;
    loaded.mElapsedMs = v[6];
    loaded.mTimerStarted = v[7] != 0;
    loaded.mStopped = v[8] != 0;
    loaded.mPaused = v[9] != 0;
    long long value;
    for (int i = 0; i <= KCardCount; i++)
    {
        if (!get(in, end, value))
            return false;
        loaded.mCards[i].setFaceUp(value != 0);
    }
    loaded.mNodes = CardNode::buildTowers();
    for (int p = 0; p < CardNode::KNodeCount; p++)
    {
        long long removed;
        if (!get(in, end, value) || !get(in, end, removed) || value < 0 || value >= KCardCount)
            return false;
        loaded.mNodes[p].mCard = (int)value;
        loaded.mNodes[p].mRemoved = removed != 0;
    }
    long long count;
    if (!get(in, end, count) || count < 0 || count > KCardCount)
        return false;
    loaded.mDeck.clear();
    for (long long i = 0; i < count; i++)
    {
        if (!get(in, end, value))
            return false;
        loaded.mDeck.push_back((int)value);
    }
    if (!get(in, end, count) || count < 0 || count > 2 * KCardCount)
        return false;
    loaded.mMoves.clear();
    for (long long i = 0; i < count; i++)
    {
        long long m[6];
        for (int k = 0; k < 6; k++)
        {
            if (!get(in, end, m[k]))
                return false;
        }
        Move move = { (Move::Kind)m[0], (int)m[1], (int)m[2], (int)m[3], (int)m[4], (int)m[5] };
        loaded.mMoves.push_back(move);
    }
    loaded.mRunningSince = -1;
    *this = loaded;
    startTimerIfRunning();
    return true;
}

std::string GameEngine::layoutText() const
{
    static const char* KRanks = "?A23456789TJQK";
    static const char* KSuits = "?CDSH";
    std::ostringstream text;
    for (int row = 0; row < 4; row++)
    {
        text << "row " << row << ":";
        for (int p = 0; p < CardNode::KNodeCount; p++)
        {
            if (mNodes[p].mRow != row)
                continue;
            const Card& c = mCards[mNodes[p].mCard];
            text << ' ';
            if (mNodes[p].mRemoved)
                text << "--";
            else
                text << KRanks[c.value()] << KSuits[c.suit()] << (c.faceUp() ? "" : "*");
        }
        text << '\n';
    }
    const Card& h = mCards[mHole];
    text << "hole: " << (mHole == KWildCard ? std::string("wild") : std::string(1, KRanks[h.value()]) + KSuits[h.suit()])
         << ", deck: " << mDeck.size() << ", score: " << mScore << ", run: " << mRun << ", round: " << mRound;
    return text.str();
}
