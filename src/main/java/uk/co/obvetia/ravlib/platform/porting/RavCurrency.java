package uk.co.obvetia.ravlib.platform.porting;

import java.text.NumberFormat;
import java.util.Currency;

public class RavCurrency
{
	/**
	 * Returns number formatted with the current locale and applicable currency
	 * @param aValueStr value to format.
	 * @param aCurrencyStr currency code according to ISO 4217.
	 * @return formatted currency number
	 */
	public static String format(String aValueStr, String aCurrencyStr)
	{
		if (aValueStr == null) { aValueStr = ""; }
		if (aCurrencyStr == null) { aCurrencyStr = ""; }
		
		String formatted;
		// An empty currency code means no formatting at all, so the value comes back exactly as
		// given, even when it is empty.
		if (aCurrencyStr.length() == 0)
		{
			formatted = aValueStr;
		}
		else
		{ 		
			Currency curr = null;
			NumberFormat nf = NumberFormat.getCurrencyInstance();		
			try	{
				curr = Currency.getInstance(aCurrencyStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (curr == null){
				// For a code that Currency does not recognise, the raw code is put in front of the
				// value, so "XYZ" and "12" give "XYZ12".
				formatted = aCurrencyStr + aValueStr; 
			} else {
				try	{
					// A value that does not parse as a number falls back to the currency symbol
					// followed by the raw text.
					double val = Double.parseDouble(aValueStr);
					nf.setCurrency(curr);
					formatted = nf.format(val);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					formatted = curr.getSymbol() + aValueStr; 
				}
			}
			
			// Fall back to the raw value if formatting produced nothing
			if (formatted.length() == 0){
				formatted = aValueStr; 
			}
		}
		
		return formatted;
	}
}
