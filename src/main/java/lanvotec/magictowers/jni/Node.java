package lanvotec.magictowers.jni;

import android.util.Log;

import java.util.ArrayList;

// cardnode
public class Node
{
	private int   mPointer = 0;

	private Card mCard = null;
	
	// a row number. The root row is 0 and the row number increases as
	// nodes are traversed from the root to the leaves
	int mRow = -1;
	
    /**
     * The log line calls aCard.dump(), so aCard must not be null.
     */
    private Node(Card aCard, int aCppPtr) 
    {
        initCpp(aCppPtr);
        Log.d("JNI", "java node cpp "+aCppPtr+" "+aCard.dump());
        mCard = aCard;
    }
    
    public Card card()
    {
    	return mCard;
    }
    
    /**
     * mRow -1 means unset. The row is then derived as the first parent's row plus one, walking up
     * on every call because nothing is cached. A node without parents is row 0.
     */
    public int row()
    {
    	int rowVal = 0;
    	if (mRow != -1) 
    	{
    		rowVal = mRow;
    	}
    	else
    	{
    		// recursively get the parent's row number
        	if (hasParents())
        	{
        		ArrayList<Node> parents = parents();
        		// Guards against an empty list even when hasParents() is true.
        		if (parents.size() != 0)
        		{
        			rowVal = parents.get(0).row()+1;
        		}
        	}
    	}
    	return rowVal;
    }
    
    public native boolean hasChildren();

    public native ArrayList<Node> children();
    
    public native boolean hasParents();
    
    public native ArrayList<Node> parents();
    
    protected native void initCpp(int aCppPtr);
    
    protected native Card getCard();
    
    public native void deleteNode(Node aNode);

}
