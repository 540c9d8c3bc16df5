/*
 * Adds nothing to RavRssFeedItemComment; only its implicit no-arg constructor exists.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

public class RavRssFeedItemCommentEx extends RavRssFeedItemComment {

  
  
}  //  RavRssFeedItemCommentEx
