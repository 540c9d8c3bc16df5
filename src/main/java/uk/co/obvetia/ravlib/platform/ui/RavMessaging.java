/*
 * Static helpers that start another app to send an email, an SMS or shared plain text. Each takes
 * the activity as an Object and builds an intent only if it is an Activity. Each returns true once
 * startActivity returns; a non-Activity argument or a caught exception gives false.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;

public class RavMessaging {
	
	public static boolean sendEmailTo(String aTo, String aEmailTitle, String bodyText, Object aActivity) {
		
		boolean res = false;
		
		if (aActivity instanceof Activity) {
			
			Activity act = (Activity) aActivity;
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{aTo});
			i.putExtra(Intent.EXTRA_SUBJECT, aEmailTitle);
			i.setType("text/html");
			// The body is parsed as HTML into styled text, to go with the "text/html" type set
			// above.
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyText));
			
			try {
				// True means only that an app was started, not that the message was sent.
				act.startActivity(i);
				res = true;
			} catch (ActivityNotFoundException e) {
				// No email client installed.
			}
			
		}
		
		return res;
	}
	
	public static boolean sendSmsTo(String aTo, String bodyText, Object aActivity) {
		
		boolean res = false;
		
		if (aActivity instanceof Activity) {
			
			Activity act = (Activity) aActivity;
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The number and text go in the "address" and "sms_body" extras under the MMS/SMS
			// directory type rather than in an sms: URI.
			i.setType("vnd.android-dir/mms-sms");
			i.putExtra("address", aTo);
			i.putExtra("sms_body",bodyText);
			
			try {
				act.startActivity(i);
				res = true;
			} catch (ActivityNotFoundException e) {
				// No messaging app installed.
			} catch (Exception e) {
			}
			
		}
		
		return res;
	}
	
	public static boolean sharePlainText(String text, Object aActivity) {
		
		boolean res = false;
		
		if (aActivity instanceof Activity) {

        	Activity act = (Activity) aActivity;
        	
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            try {
            	act.startActivity(sendIntent);
            	res = true;
            } catch (Exception e) {
            }
        }
		
		return res ;
	}

}
