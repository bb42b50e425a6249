/*
 * Parses feed date text by trying a fixed list of formats in order and returning the first that
 * reads the whole string.
 */
package com.welvovio.qari.murottal.alquran;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RSS pubDate (RFC 822, with or without the weekday and the
 * seconds, a numeric or named zone), ISO 8601 date-times and plain dates.
 */
public final class DateParser {

	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm zzz",
		"d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm zzz",
		"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
	};

	private DateParser() {
	}

	/**
	 * @return the date, or null when the text has none of the forms above.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		// A 'T' at index 10 is the one right after yyyy-MM-dd, which marks the ISO form; the zone
		// rewrite is limited to it, e.g. "+05:30" becomes "+0530" and a final "Z" becomes "+0000".
		if (trimmed.indexOf('T') == 10) {
			// an ISO zone ("Z", "+05:30") in the form the patterns read ("+0000", "+0530")
			trimmed = trimmed.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		}
		for (String pattern : PATTERNS) {
			// A new US-locale format per pattern gives English month and weekday names whatever
			// the device locale, and avoids sharing a SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			// Requiring the whole text to be consumed stops a shorter pattern such as yyyy-MM-dd
			// from accepting a date-time by reading only its start.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
