/*
 * Adds no state to RavRssFolder; both constructors forward to it, passing name, capacity and path
 * in that order.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

public class RavRssFolderEx extends RavRssFolder {
	public RavRssFolderEx(String strToken, int i, String iCurrentFolder) {
		super(strToken, i, iCurrentFolder);
	}

	public RavRssFolderEx() {
		
	}
}
