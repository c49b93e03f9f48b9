/*
 * Turns a decimal-degree coordinate into a degrees, minutes, seconds string followed by the
 * hemisphere letter the caller passes for positive or negative values; 45.5 with "N" and "S" gives
 * "45.0°30.0'0 N", and 0 takes the positive letter.
 */
package sky.tech.skywalkermobile.utils;

/**
 * Utility class
 */
public final class LatLongFormater {
	public static String formatLatLong(double coordianate,
			String firstLetterPositive, String firstLetterNegative) {
		String letter = "";
		String formattedString = "";

		if (coordianate >= 0) {
			letter = firstLetterPositive;
		} else {
			letter = firstLetterNegative;
		}

		coordianate = Math.abs(coordianate);

		double degrees = Math.floor(coordianate);
		double decimalMinutes = ((coordianate - degrees) * 60);
		double minutes = Math.floor(decimalMinutes);
		double seconds = (decimalMinutes - minutes) * 60;

		formattedString += degrees + "°";
		formattedString += minutes + "'";
		formattedString += String.format("%.0f", seconds) + " ";
		formattedString += letter;

		return formattedString;
	}
}
