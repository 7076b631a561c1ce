/*
 * Formats numbers with the platform formatter for the country of the default locale, not the
 * country of the network or SIM, and falls back to the raw input.
 */
package com.belrito.android.utils;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class PhoneNumberFormatter {

	/**
	 * Formats the number for display in the device's country, e.g. "+14155550100" as
	 * "+1 415-555-0100"; a number that can't be formatted, such as a SIP address, is kept as it is.
	 */
	public static String formatNumber(String number) {
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return (formatted == null) ? number : formatted;
	}
}
