package uk.co.obvetia.ravlib.platform.porting;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 *         Array list class
 *          to remain interoperable between Java apps and Android apps.
 */

public class RavArrayList extends ArrayList{
	private static final long serialVersionUID = 1L;

	public RavArrayList(){
		super();
	}
	
	public RavArrayList(int aLen){
		super(aLen);
	}
	
	/**
	 * These mirror size() and remove(Object) for callers written against other list APIs.
	 */
	public int length(){
		return super.size();
	}
	
	/**
	 * Only the first equal element is removed. Returns false if there is none.
	 */
	public boolean removeElement(Object aEl){
		return remove(aEl);
	}
	
	public void sort(RavComparator aComparator){
		Collections.sort(this, aComparator);
	}

}
