// cardnode: one place of the three towers, as lanvotec.magictowers.jni.Node sees it.
#ifndef CARDNODE_H
#define CARDNODE_H

#include <vector>

class CardNode
{
public:
    static const int KTowers = 3;
    static const int KNodeCount = 28;

    // Builds the 28 places: each tower has rows of 1, 2 and 3 cards, and the towers share a
    // bottom row of 10. Places are numbered row by row, left to right.
    static std::vector<CardNode> buildTowers();

    int mCard;       // index of the card dealt here
    bool mRemoved;   // moved to the hole
    int mRow;
    int mTower;      // -1 for the shared bottom row
    std::vector<int> mChildren;  // places of the next row that overlap this one, left to right
    std::vector<int> mParents;   // places of the row above that this one overlaps, left to right

    CardNode();
};

#endif
