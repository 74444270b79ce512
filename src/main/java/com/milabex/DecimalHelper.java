/*
 * Formats floats to two decimals, parses them back, and compares values within a 0.01 tolerance.
 */
package com.milabex;

import java.util.Locale;

public class DecimalHelper {
	public static String getStringFromFloat(float price) {
		return String.format(Locale.getDefault(), "%.02f", price);
	}

	public static float getFloatFromString(String amountStr) {
		float amount = 0f;
		try {
			amount = Float.parseFloat(amountStr);
		} catch (NumberFormatException e) {
			try {
				// A comma decimal such as "3,50" is retried as "3.50"; if both parses fail, 0 is
				// returned.
				amount = Float.parseFloat(amountStr.replace(",", "."));
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
		}
		return amount;
	}

	public static boolean equalsFloats(float price, float price2) {
		return (Math.abs(price - price2) < 0.01f);
	}

	public static boolean isBigger(float price, float price2) {
		return (price - price2 > 0.01f);
	}
}
