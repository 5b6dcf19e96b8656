package info.selmevia.age;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Detects whether the user appears to be in the United States or Brazil, using the network country,
 * SIM country, default time zone and default locale.
 */
public class AgeRegionDetector {

	/** US IANA time zones. */
	private static final Set<String> usTimeZones = new HashSet<>(Arrays.asList(
			"America/New_York",
			"America/Chicago",
			"America/Denver",
			"America/Phoenix",
			"America/Los_Angeles",
			"America/Anchorage",
			"America/Adak",
			"Pacific/Honolulu",
			"America/Boise",
			"America/Detroit",
			"America/Indiana/Indianapolis",
			"America/Indiana/Knox",
			"America/Indiana/Marengo",
			"America/Indiana/Petersburg",
			"America/Indiana/Tell_City",
			"America/Indiana/Vevay",
			"America/Indiana/Vincennes",
			"America/Indiana/Winamac",
			"America/Juneau",
			"America/Kentucky/Louisville",
			"America/Kentucky/Monticello",
			"America/Menominee",
			"America/Metlakatla",
			"America/Nome",
			"America/North_Dakota/Beulah",
			"America/North_Dakota/Center",
			"America/North_Dakota/New_Salem",
			"America/Sitka",
			"America/Yakutat"
	));

	/** Brazil IANA time zones. */
	private static final Set<String> brazilTimeZones = new HashSet<>(Arrays.asList(
			"America/Sao_Paulo",
			"America/Rio_Branco",
			"America/Manaus",
			"America/Cuiaba",
			"America/Campo_Grande",
			"America/Bahia",
			"America/Belem",
			"America/Fortaleza",
			"America/Recife",
			"America/Maceio",
			"America/Araguaina",
			"America/Porto_Velho",
			"America/Boa_Vista",
			"America/Noronha",
			"America/Santarem",
			"America/Eirunepe"
	));

	/**
	 * Signals are tried in the order network, SIM, time zone, locale, and the first match returns
	 * true; each sits in its own try so one failing source does not stop the rest.
	 */
	private static boolean matchesCountry(Context context, String isoLower, Set<String> timeZones) {
		try {
			// A null manager throws inside this try and falls through to the SIM check.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String netCountry = tm.getNetworkCountryIso();
			// The length test rejects empty or malformed codes; equalsIgnoreCase matches "US" and
			// "us" alike.
			if (netCountry != null && netCountry.length() == 2 && netCountry.equalsIgnoreCase(isoLower)) {
				return true;
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2 && simCountry.equalsIgnoreCase(isoLower)) {
				return true;
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			String timeZoneId = TimeZone.getDefault().getID();
			// Exact ID match: a zone ID not listed, such as the legacy "US/Eastern", counts as no
			// match.
			if (timeZones.contains(timeZoneId)) {
				return true;
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			String country = Locale.getDefault().getCountry();
			if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase(isoLower)) {
				return true;
			}
		} catch (Exception e) {
			// ignore
		}

		return false;
	}

	/**
	 * @return true if user is detected in United States
	 */
	public static boolean isUs(Context context) {
		return matchesCountry(context, "us", usTimeZones);
	}

	/**
	 * @return true if user is detected in Brazil
	 */
	public static boolean isBrazil(Context context) {
		return matchesCountry(context, "br", brazilTimeZones);
	}

	/** @return true if user is in the US or Brazil. */
	public static boolean isUsOrBrazil(Context context) {
		// Brazil is checked only when the US test fails.
		return isUs(context) || isBrazil(context);
	}
}
