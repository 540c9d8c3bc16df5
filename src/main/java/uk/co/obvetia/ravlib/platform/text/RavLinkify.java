/*
 * Adds detected links to HTML but copies existing <a ...>...</a> spans verbatim, so only the text
 * between them goes through formatAsHTML and addLinksToHtml, which runs Android Linkify and
 * converts back to HTML.
 */
package uk.co.obvetia.ravlib.platform.text;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.Spannable;
import android.text.util.Linkify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.common.text.RavLinkifyBase;

public class RavLinkify extends RavLinkifyBase{
	
	private static final String TAG = "RavLinkify";
	
	@SuppressLint("DefaultLocale")
	public static String addLinksToHTML(String aHTML, int aDataDetectorTypesBitMask) {
		// The lowercased copy lets <A> and </A> match, and its offsets then cut the original
		// string.
		String testHtml = aHTML.toLowerCase();
		String strOutputHTML = "";

		int nFrom	 = 0;
		int nOpenTag = 0;
		
		// An anchor opens with "<a" and a space or '>', unlike a tag such as <abbr>
		Matcher openTags = Pattern.compile("<a[\\s>]").matcher(testHtml);
		// Each pass emits the linkified text before the next anchor, then the anchor unchanged;
		// "x.com <a>y</a>!" gives linkified "x.com ", then the anchor, leaving "!" for the tail.
		while (true) {
			nOpenTag = openTags.find(nFrom) ? openTags.start() : -1;
			if (nOpenTag < 0) break;

			int nCloseTag = testHtml.indexOf("</a>", nOpenTag);
			// An unclosed anchor stops the loop, so it is linkified as plain text along with the
			// tail.
			if (nCloseTag < 0) break;

			String strHtmlBeforeLink = "";
			if (nOpenTag > nFrom) {
				String strPart1 = formatAsHTML(aHTML.substring(nFrom, nOpenTag));
				strHtmlBeforeLink = addLinksToHtml(strPart1, aDataDetectorTypesBitMask);
			}

			nFrom = nCloseTag + 4;
			String strHtmlLink = aHTML.substring(nOpenTag, nFrom); 

			strOutputHTML += strHtmlBeforeLink + strHtmlLink;
		}
		
		if (nFrom < testHtml.length()) {
			String strPart2 = formatAsHTML(aHTML.substring(nFrom, aHTML.length()));
			strOutputHTML += addLinksToHtml(strPart2, aDataDetectorTypesBitMask);
		}
	   
		return strOutputHTML;
	}
	
	/**
	 * Bit 2 enables web and email links, bit 1 phone numbers and bit 4 map addresses; a mask of 3
	 * gives web, email and phone.
	 */
	private static String addLinksToHtml(String aHtml, int aDataDetectorTypesBitMask)
	{
		String strHtml = aHtml.trim();
		Spannable spannable = (Spannable)Html.fromHtml(strHtml, null, null);

		int nLinkifyMask = 0;
		if (2 == (aDataDetectorTypesBitMask & 2)) {
			nLinkifyMask |= Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES;
		}
		if (1 == (aDataDetectorTypesBitMask & 1)) {
			nLinkifyMask |= Linkify.PHONE_NUMBERS;
		}
		if (4 == (aDataDetectorTypesBitMask & 4)) {
			nLinkifyMask |= Linkify.MAP_ADDRESSES;
		}

		Linkify.addLinks(spannable, nLinkifyMask);
		
		String strHtmlOutput = Html.toHtml(spannable);
		final String kPrefix = "<p dir=\"ltr\">";
		// Any paragraph wrapper that Html.toHtml adds is stripped so the result can sit inline.
		if (strHtmlOutput.startsWith(kPrefix)) {
			strHtmlOutput = strHtmlOutput.substring(kPrefix.length());
		}
		final String kSuffix = "</p>\n";
		if (strHtmlOutput.endsWith(kSuffix)) {
			strHtmlOutput = strHtmlOutput.substring(0, strHtmlOutput.length() - kSuffix.length());
		}
		// Putting the result in place of the trimmed text keeps the original leading and trailing
		// whitespace.
		strHtmlOutput = aHtml.replace(strHtml, strHtmlOutput);
		
		RavLog.logV(TAG, "'" + aHtml + "' --> '" + strHtml + "' --> '" + spannable.toString() 
				+ "' --> '" + strHtmlOutput);
		return strHtmlOutput;
	}
	
}
