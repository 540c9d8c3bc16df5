package uk.co.obvetia.ravlib.platform.porting;

import java.util.Comparator;

/**
 * Orders the elements of a RavArrayList.
 */
public interface RavComparator extends Comparator<Object>
{
}
