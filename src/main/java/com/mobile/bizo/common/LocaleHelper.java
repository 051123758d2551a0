package com.mobile.bizo.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class LocaleHelper {
	
	/**
     * Gets current language. If country is equal to language it returns only language.
     * Otherwise it returns language+_+country (lowercase)
     *
     * @return language or language + "_" + country
     */
    public static String getCurrentLanguage() {
    	// Locale.US makes the lowercase conversion independent of the device locale; Turkish
    	// casing, for example, would change "i".
    	String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        // Example: "pl"/"pl" gives "pl", "en"/"us" gives "en_us", and an empty country gives
        // "en_".
        if (!language.equals(country)) {
            language += "_" + country;
        }
        
        return language;
    }
	
    /** Gets user country from telephony. NULL if not available. */
	public static String getUserCountryFromTelephony(Context context) {
		try {
			TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String countryCode = telMgr.getSimCountryIso();
			
			// SIM country is preferred; only a two-letter value is accepted.
			if (countryCode != null && countryCode.length() == 2)
				return countryCode.toLowerCase(Locale.US);
			
			// Network country ISO is not used for CDMA phones
			if (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				countryCode = telMgr.getNetworkCountryIso();
				
				if (countryCode != null && countryCode.length() == 2)
					return countryCode.toLowerCase(Locale.US);
			}			
		} catch (Exception e) {
			// Any exception from the telephony lookup, such as a missing service, results in null.
			Log.e("LocaleHelper", "Failed to get country");
		}
		
		return null;
	}
}
