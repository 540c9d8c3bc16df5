package uk.co.obvetia.ravlib.platform.common;

import java.util.Locale;

import uk.co.obvetia.ravlib.common.porting.RavLocaleBase;

/**
 * Provides access to all low-level locale implementations
 * that are required.
 */
public class RavLocale extends RavLocaleBase
{
	//------------------------------------------------------------------------
	//	STATICS
	//------------------------------------------------------------------------
	/**
	 * Constants for internal locale enum
	 */
	public static final int	ENGLISH_CANADA			= 0;
	public static final int	FRENCH_CANADA			= 1;
	public static final int	CHINESE_CHINA			= 2;
	public static final int	ENGLISH_UK				= 3;
	public static final int	TAIWANESE_TAIWAN		= 4;
	public static final int	FRENCH_FRANCE			= 5;
	public static final int	CHINESE_PRC				= 6;
	public static final int KOREAN_KOREA			= 7;
	public static final int	GERMAN_GERMANY			= 8;
	public static final int	JAPANESE_JAPAN			= 9;
	public static final int	ITALIAN_ITALY			= 10;
	public static final int	AMERICAN_USA			= 11;

	/**
	 * Language-only IDs start at 0x1000 so they never overlap the country IDs 0 to 11.
	 */
	public static final int	JAPANESE				= 0x1000;
	public static final int	GERMAN					= 0x1001;
	public static final int	KOREAN					= 0x1002;
	public static final int	FRENCH					= 0x1003;
	public static final int	ITALIAN					= 0x1004;
	public static final int ENGLISH					= 0x1005;
	public static final int LOCALE_CHINESE			= 0x1006; // avoid clash with 'chinese'
	public static final int	TRADITIONAL_CHINESE		= 0x1007;
	public static final int SIMPLIFIED_CHINESE		= 0x1008;

	//------------------------------------------------------------------------
	//	PUBLIC METHODS
	//------------------------------------------------------------------------
	/**
	 * Returns the 'real' locale object for the given internal
	 * locale constant. The return value is a plain object,
	 * which the platform will then cast appropriately.
	 * Unknown IDs fall back to Locale.US.
	 *
	 * @param aLocaleID	The internal locale ID
	 * @return java representation of that specific locale.
	 */
	public static Object getLocale(final int aLocaleID)
	{
		Locale	jLocale		= null;
		
		switch(aLocaleID)
		{
			case ENGLISH_CANADA: 		jLocale = Locale.CANADA; 		break;
			case FRENCH_CANADA: 		jLocale = Locale.CANADA_FRENCH; break;
			case CHINESE_CHINA: 		jLocale = Locale.CHINA; 		break;
			case ENGLISH_UK: 			jLocale = Locale.UK; 			break;
			case TAIWANESE_TAIWAN: 		jLocale = Locale.TAIWAN; 		break;
			case FRENCH_FRANCE: 		jLocale = Locale.FRANCE; 		break;
			// In Java, Locale.PRC and Locale.CHINA are both zh_CN, so CHINESE_CHINA and
			// CHINESE_PRC give the same result. Likewise TAIWAN and TRADITIONAL_CHINESE are both
			// zh_TW.
			case CHINESE_PRC: 			jLocale = Locale.PRC; 			break;
			case KOREAN_KOREA: 			jLocale = Locale.KOREA; 		break;
			case GERMAN_GERMANY: 		jLocale = Locale.GERMANY; 		break;
			case JAPANESE_JAPAN: 		jLocale = Locale.JAPAN; 		break;
			case ITALIAN_ITALY: 		jLocale = Locale.ITALY; 		break;
			case AMERICAN_USA: 			jLocale = Locale.US; 			break;
			
			// These carry no country, e.g. Locale.GERMAN is "de" where Locale.GERMANY is "de_DE".
			case JAPANESE: 				jLocale = Locale.JAPANESE; 		break;
			case GERMAN: 				jLocale = Locale.GERMAN; 		break;
			case KOREAN: 				jLocale = Locale.KOREAN; 		break;
			case FRENCH: 				jLocale = Locale.FRENCH; 		break;
			case ITALIAN: 				jLocale = Locale.ITALIAN; 		break;
			case ENGLISH: 				jLocale = Locale.ENGLISH; 		break;
			case LOCALE_CHINESE: 		jLocale = Locale.CHINESE; 		break;
			case TRADITIONAL_CHINESE: 	jLocale = Locale.TRADITIONAL_CHINESE; break;
			case SIMPLIFIED_CHINESE: 	jLocale = Locale.SIMPLIFIED_CHINESE; break;

			default:	jLocale = Locale.US; break;
		}
		
		return jLocale;
	}

	/**
	 * Returns only the language code of the device default, e.g. "en" for en_GB; the country is
	 * dropped.
	 */
	public static String getDefaultLocaleLanguage()
	{
		Locale locale = Locale.getDefault();

		String language = locale.getLanguage();

		return language;
	}

}
