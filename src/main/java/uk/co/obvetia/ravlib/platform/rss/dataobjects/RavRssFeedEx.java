/*
 * Adds nothing to RavRssFeed; only its implicit no-arg constructor exists.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

public class RavRssFeedEx extends RavRssFeed {
	
}  //  RavRssFeedEx
