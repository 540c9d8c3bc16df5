/*
 * Lists three image URL sources, then COUNT, whose ordinal is three.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

enum EImageUrlType {
	Original,
	LatestFeedItem,
	Default,
	COUNT
}  //	EImageUrlType
