/*
 * Renders a millisecond duration as hours and minutes text, dropping leftover seconds; 3,720,000
 * ms gives "1 h 2 min", and a whole hour gives "1 h < 1 min".
 */
package sky.tech.skywalkermobile.utils;

import java.util.concurrent.TimeUnit;

public final class TimeFormater {
	public static String getFormatedDuration(long milliSecondsDuration) {
		String duration = new String();

		long hours = TimeUnit.MILLISECONDS.toHours(milliSecondsDuration);
		milliSecondsDuration = milliSecondsDuration
				- TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliSecondsDuration);
		milliSecondsDuration = milliSecondsDuration
				- TimeUnit.MINUTES.toMillis(minutes);

		if (hours >= 1) {
			duration += hours + " h ";
		}

		if (minutes >= 1) {
			duration += minutes + " min";
		} else {
			duration += "< 1 min";
		}

		return duration;
	}
}
