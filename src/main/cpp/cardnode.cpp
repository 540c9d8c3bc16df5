// cardnode
#include "cardnode.h"

#include <cstddef>

CardNode::CardNode() : mCard(-1), mRemoved(false), mRow(0), mTower(-1)
{
}

static int place(int aRow, int aTower, int aIndex)
{
    // Rows 0 to 2 hold 1, 2 and 3 cards a tower; row 3 holds the 10 shared cards.
    static const int KRowStart[] = { 0, 3, 9, 18 };
    if (aRow == 3)
        return KRowStart[3] + aIndex;
    return KRowStart[aRow] + aTower * (aRow + 1) + aIndex;
}

std::vector<CardNode> CardNode::buildTowers()
{
    std::vector<CardNode> nodes(KNodeCount);
    for (int row = 0; row < 3; row++)
    {
        for (int tower = 0; tower < KTowers; tower++)
        {
            for (int j = 0; j <= row; j++)
            {
                int p = place(row, tower, j);
                nodes[p].mRow = row;
                nodes[p].mTower = tower;
                // A row-r card with index j overlaps the next row's j and j + 1 of its tower;
                // the bottom row is indexed across all three towers.
                for (int k = 0; k < 2; k++)
                {
                    int child = (row == 2) ? place(3, 0, tower * 3 + j + k) : place(row + 1, tower, j + k);
                    nodes[p].mChildren.push_back(child);
                }
            }
        }
    }
    for (int k = 0; k < 10; k++)
    {
        nodes[place(3, 0, k)].mRow = 3;
    }
    for (int p = 0; p < KNodeCount; p++)
    {
        for (std::size_t c = 0; c < nodes[p].mChildren.size(); c++)
            nodes[nodes[p].mChildren[c]].mParents.push_back(p);
    }
    return nodes;
}
