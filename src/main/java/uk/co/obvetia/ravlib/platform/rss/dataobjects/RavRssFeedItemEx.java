/*
 * Adds nothing to RavRssFeedItem; only its implicit no-arg constructor exists.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

public class RavRssFeedItemEx extends RavRssFeedItem {


}  //  RavRssFeedItemEx
