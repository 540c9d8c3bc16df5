// gameengine: the rules of the game, as lanvotec.magictowers.jni.GameEngine sees them.
#ifndef GAMEENGINE_H
#define GAMEENGINE_H

#include <random>
#include <string>
#include <vector>

#include "card.h"
#include "cardnode.h"

// What the engine tells the game screen; card is a card index, arg a number or a flag.
struct GameEvent
{
    enum Type
    {
        ELayoutCardMovedToHole,
        EDeckCardMovedToHole,
        EWildCardMovedToHole,
        ELayoutCardChangedState,
        EWildCardMoveReverted,
        EDeckCardMoveReverted,
        ELayoutCardMoveReverted,
        ELevelComplete,
        EGameOver,
        EInvalidCardSelected,
        EPileRemoved,
        EPileRemoveReverted
    };
    Type type;
    int card;
    int arg;
};

class GameEngine
{
public:
    static const int KCardCount = 52;
    static const int KWildCard = 52;       // index of the wild card, the 53rd
    static const int KStartTimeBonus = 20000;

    GameEngine();

    void createNewGame();
    void createNextLevel();

    // Each returns the events that the call caused, in order.
    bool cardSelected(int aCard, std::vector<GameEvent>& aEvents);
    void showNextDeckCard(std::vector<GameEvent>& aEvents);
    void revertLastMove(std::vector<GameEvent>& aEvents);

    void pauseGame();
    void resumeGame();
    bool isGamePaused() const { return mPaused; }
    void restartGameTimer();

    long long gameScore() const { return mScore; }
    int cardRun() const { return mRun; }
    int gameRound() const { return mRound; }
    bool isDeckEmpty() const { return mDeck.empty(); }
    int timeBonus() const;
    int deckCardsLeftBonus() const { return 500 * (int)mDeck.size(); }
    int roundNumberBonus() const { return 1000 * mRound; }
    int wildCardBonus() const { return mWildUsed ? 0 : 5000; }

    int hole() const { return mHole; }
    const std::vector<int>& deck() const { return mDeck; }
    Card& card(int aIndex) { return mCards[aIndex]; }
    const std::vector<CardNode>& nodes() const { return mNodes; }
    void removeNode(int aPlace);

    // Places, left to right, of the roots still standing; -1 for a cleared tower.
    int root(int aTower) const;
    // The remaining children or parents of a place, left to right.
    std::vector<int> children(int aPlace) const;
    std::vector<int> parents(int aPlace) const;
    // The place holding a card still in the layout, or -1.
    int placeOf(int aCard) const;

    std::vector<unsigned char> save() const;
    bool load(const unsigned char* aData, int aLength);
    std::string layoutText() const;

private:
    struct Move
    {
        enum Kind { ELayout, EDeck, EWild } kind;
        int card;
        int place;
        int previousHole;
        int previousRun;
        int points;
    };

    void deal();
    void updateFaces();
    bool isFaceUpPlace(int aPlace) const;
    int remainingLayoutCards() const;
    long long now() const;
    long long elapsedMs() const;
    std::vector<int> remaining(const std::vector<int>& aPlaces) const;
    void stopTimer();
    void startTimerIfRunning();

    Card mCards[KCardCount + 1];
    std::vector<CardNode> mNodes;
    std::vector<int> mDeck;      // the next card first
    std::vector<Move> mMoves;    // this round's moves not undone, oldest first
    int mHole;
    bool mWildUsed;
    long long mScore;
    int mRun;
    int mRound;

    // The clock: time played before mRunningSince, and since then while running.
    long long mElapsedMs;
    long long mRunningSince;     // -1 when not running
    bool mTimerStarted;
    bool mStopped;
    bool mPaused;

    std::mt19937 mRandom;
};

#endif
