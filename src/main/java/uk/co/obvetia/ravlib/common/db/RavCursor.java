/*
 * Index-based access to a set of objects, with removal by index and close.
 */
package uk.co.obvetia.ravlib.common.db;

public interface RavCursor
{
    int getCount();

    Object getObject(int iIndex);

    void removeObject(int iIndex);

    void close();
}
