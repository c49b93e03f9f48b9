/*
 * Stateless math helpers for the app: geographic distance and bearing, angle and unit conversion,
 * pace, a calorie estimate and picking the extreme spot from a list. The calorie estimate chains a
 * resting daily energy figure from the user's body data with an activity multiplier chosen by
 * transport type id and speed, then scales it to the activity's duration.
 */
package sky.tech.skywalkermobile.utils;

import android.location.Location;

import java.util.List;

import sky.tech.skywalkermobile.model.Gender;
import sky.tech.skywalkermobile.model.Spot;

/**
 * Utility class
 */
public final class SWMath {
	public static float distance(double sLat, double sLng, double eLat,
			double eLng) {
		// distanceBetween writes the distance in meters into element 0 of this array.
		float[] distance = new float[1];

		Location.distanceBetween(sLat, sLng, eLat, eLng, distance);

		return distance[0];
	}

	/**
	 * Initial great-circle bearing from start to end in radians, in the range -π to π as returned
	 * by atan2; pass it through radianToDegree for a 0 to 360 compass value.
	 */
	public static double bearing(double sLat, double sLng, double eLat,
			double eLng) {
		double startLat = Math.toRadians(sLat);
		double endLat = Math.toRadians(eLat);
		double deltaLng = Math.toRadians(eLng - sLng);
		double y = Math.sin(deltaLng) * Math.cos(endLat);
		double x = Math.cos(startLat) * Math.sin(endLat) - Math.sin(startLat)
				* Math.cos(endLat) * Math.cos(deltaLng);

		return Math.atan2(y, x);
	}

	public static double radianToDegree(double rad) {
		double deg = Math.toDegrees(rad);

		// Shifts negative angles into range, so -90 degrees becomes 270.
		return (deg + 360) % 360;
	}

	public static float speedToPace(float speed) {
		// Minutes per distance unit from a per-hour speed, so 12 km/h gives 5 min/km; zero speed
		// returns 0 instead of dividing by zero.
		return (0 != speed ? 60 / speed : 0);
	}

	public static float metersToFeet(float meters) {
		return meters * 3.28084f;
	}

	public static float kilometersToMiles(float kms) {
		return kms * 0.6213712f;
	}

	public static float kilometersToNauticalMiles(float kms) {
		return kms * 0.5399568f;
	}

	public static double caloriesBurned(int userHeight, int userWeight,
			int userAge, double durationInMn, Gender userGender,
			int currentTransportTypeId, float averageSpeedInKmh) {
		double caloriesBurned = -1;

		// A zero field counts as unknown and is replaced by a fixed default so the estimate can
		// still be computed.
		if (0 == userHeight) {
			userHeight = 180;
		}
		if (0 == userWeight) {
			userWeight = 70;
		}
		if (0 == userAge) {
			userAge = 25;
		}
		if (Gender.UNKNOWN == userGender) {
			userGender = Gender.MALE;
		}

		double mets = getMetsFromTransportTypeId(currentTransportTypeId,
				averageSpeedInKmh);

		// Transport types with no activity value propagate -1 to the caller.
		if (-1 == mets) {
			caloriesBurned = -1;
		} else {
			// Compute calories burn per day
			double bmr;

			if (userGender == Gender.MALE) {
				bmr = 66.5 + (13.75 * userWeight) + (5.003 * userHeight)
						- (6.775 * userAge);
			} else {
				bmr = 655.1 + (9.563 * userWeight) + (1.85 * userHeight)
						- (4.676 * userAge);
			}

			// Compute calories burn per day for current activity
			caloriesBurned = ((bmr * mets) / 24) * durationInMn / 60;
		}

		return caloriesBurned;
	}

	/**
	 * Activity multiplier for a transport type id, banded by speed for some types; ids with no
	 * case, such as 1 to 9 and 27, return -1.
	 */
	private static double getMetsFromTransportTypeId(int currentTransportTypeId,
			float averageSpeedInKmh) {
		double mets = -1;

		switch (currentTransportTypeId) {
		case 10:
			mets = 8.5;
			break;
		case 11:
			// Each band is checked in rising order, so 20 km/h fails the first two tests and gets
			// 8.
			if (16.1 > averageSpeedInKmh) {
				mets = 4;
			} else if (19.2 > averageSpeedInKmh) {
				mets = 6;
			} else if (22.4 > averageSpeedInKmh) {
				mets = 8;
			} else if (25.6 > averageSpeedInKmh) {
				mets = 10;
			} else if (30.6 > averageSpeedInKmh) {
				mets = 12;
			} else if (32.2 > averageSpeedInKmh) {
				mets = 14;
			} else {
				mets = 16;
			}
			break;
		case 12:
		case 13:
		case 14:
			mets = 7;
			break;
		case 15:
			mets = 9;
			break;
		case 16:
			// Thresholds are in min/km, and a lower pace is faster. Zero speed has no pace and
			// lands in the slowest band.
			float pace = SWMath.speedToPace(averageSpeedInKmh);
			if (0 == pace) {
				pace = Float.MAX_VALUE;
			}

			// Faster runners have lower pace, so bands rise in value as pace falls; 12 km/h gives
			// pace 5.0, which misses the strict 5.0 test and gets 11.
			if (3.43 > pace) {
				mets = 18;
			} else if (3.73 > pace) {
				mets = 16;
			} else if (4.15 > pace) {
				mets = 15;
			} else if (4.33 > pace) {
				mets = 14;
			} else if (4.67 > pace) {
				mets = 13.5;
			} else if (5.0f > pace) {
				mets = 12.5;
			} else if (5.5 > pace) {
				mets = 11;
			} else if (6.2 > pace) {
				mets = 10;
			} else if (7.17 > pace) {
				mets = 9;
			} else {
				mets = 8;
			}
			break;
		case 17:
		case 18:
			// Walking and hiking share one set of speed bands, from 2.5 below 3.2 km/h up to 8 at
			// 7.24 km/h or more.
			if (3.2 > averageSpeedInKmh) {
				mets = 2.5;
			} else if (4.02 > averageSpeedInKmh) {
				mets = 3;
			} else if (4.82 > averageSpeedInKmh) {
				mets = 3.3;
			} else if (5.6 > averageSpeedInKmh) {
				mets = 3.8;
			} else if (6.4 > averageSpeedInKmh) {
				mets = 5;
			} else if (7.24 > averageSpeedInKmh) {
				mets = 6.3;
			} else {
				mets = 8;
			}
			break;
		case 19:
			mets = 11;
			break;
		case 20:
		case 21:
			mets = 4;
			break;
		case 22:
			mets = 4;
			break;
		case 23:
			mets = 7;
			break;
		case 24:
			mets = 5;
			break;
		case 25:
			mets = 4;
			break;
		case 26:
			mets = 5;
			break;
		case 28:
			mets = 7;
			break;
		default:
			break;
		}

		return mets;
	}

	public static Spot getMaxFromArray(List<Spot> spots, int dataType) {
		// An empty list throws here; any dataType other than 0 or 1 returns this first element.
		Spot maxSpot = spots.get(0);

		switch (dataType) {
		case 0:// ALTITUDE
			for (Spot spot : spots) {
				// The strict comparison keeps the earliest spot when several share the maximum.
				if (maxSpot.getAltitude() < spot.getAltitude()) {
					maxSpot = spot;
				}
			}
			break;
		case 1:// SPEED
			for (Spot spot : spots) {
				if (maxSpot.getSpeed() < spot.getSpeed()) {
					maxSpot = spot;
				}
			}
			break;
		default:
			break;
		}

		return maxSpot;
	}
}
