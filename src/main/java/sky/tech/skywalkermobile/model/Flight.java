package sky.tech.skywalkermobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sky.tech.skywalkermobile.utils.SWMath;

/**
 * Representation for a finished or ongoing flight.
 */
public class Flight implements Cloneable, Parcelable {
	/**
	 * Every ELEVATIONS_FILTER spots, the altitude is averaged over that many spots, and changes
	 * under ELEVATIONS_THRESHOLD meters are ignored.
	 */
	private static int ELEVATIONS_FILTER = 6;
	private static int ELEVATIONS_THRESHOLD = 10;

	public static final Parcelable.Creator<Flight> CREATOR = new Parcelable.Creator<Flight>() {

		@Override
		public Flight createFromParcel(Parcel source) {
			return new Flight(source);
		}

		@Override
		public Flight[] newArray(int size) {
			return new Flight[size];
		}

	};

	private int id = -1;
	private int transportTypeId = -1;
	private String registrationPrefix = null;
	private String registrationMark = null;
	private List<Spot> spots = new ArrayList<Spot>();
	private Date startTime = null;
	/**
	 * ComputedData is an inner class bound to this Flight; the Parcel constructor fills this
	 * instance instead of replacing it.
	 */
	private ComputedData computedData = new ComputedData();
	/**
	 * Reference for elevation gain, meaningful only once hasPreviousAverageAltitude is true.
	 */
	private double previousAverageAltitude = 0;
	private boolean hasPreviousAverageAltitude = false;
	private int userAge;
	private Profile userProfile;
	private String username;
	private boolean isFlightPaused=false;
	private long lastPausedTime=-1;

	/**
	 * Default constructor that initializes an empty flight.
	 */
	public Flight() {

	}

	/**
	 * Private constructor used for creating a copy of another Flight from a saved state Parcel.
	 * 
	 * @param parcel The Parcel from which to get the state of the Flight
	 */
	private Flight(Parcel parcel) {
		// Fields must be read in the same order that writeToParcel writes them.
		id = parcel.readInt();
		transportTypeId = parcel.readInt();
		registrationPrefix = parcel.readString();
		registrationMark = parcel.readString();
		// A null start time is written as 0, so 0 comes back as null.
		long startTimeMillis = parcel.readLong();
		startTime = (0 == startTimeMillis) ? null : new Date(startTimeMillis);
		computedData.setDuration(parcel.readLong());
		computedData.setDistance(parcel.readFloat());
		computedData.setMaximumSpeed(parcel.readFloat());
		computedData.setMaximumAltitude(parcel.readDouble());
		computedData.setAscendingElevation(parcel.readDouble());
		computedData.setDescendingElevation(parcel.readDouble());
		computedData.setCaloriesBurned(parcel.readDouble());
		parcel.readList(spots, Spot.class.getClassLoader());
		userProfile = parcel.readParcelable(Profile.class.getClassLoader());
		userAge = parcel.readInt();
		username = parcel.readString();
		lastPausedTime=parcel.readLong();
		isFlightPaused=parcel.readInt()==1;
	}

	/**
	 * Constructor used for initializing a Flight instance that will receive new Spot instances. The
	 * given user profile is used for computing the calories burned during the flight.
	 * 
	 * @param userProfile The user profile of the user flying
	 */
	public Flight(Profile userProfile) {
		this.userProfile = userProfile;
		this.username = userProfile.getUsername();
		// If a birth day is provided, compute the user age from that date
		if (userProfile.getBirthDay() != null) {
			// The difference of calendar years, less one before this year's birthday. Without a
			// birth day the age defaults to 25.
			Calendar calendarBirthDay = Calendar.getInstance();
			calendarBirthDay.setTimeInMillis(this.userProfile.getBirthDay().getTime());
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			userAge = (now.get(Calendar.YEAR) - calendarBirthDay.get(Calendar.YEAR));
			calendarBirthDay.add(Calendar.YEAR, userAge);
			if (calendarBirthDay.after(now)) {
				userAge--;
			}
		} else {
			userAge = 25;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Spots, startTime and computedData are copied. userProfile is shared with the original.
		Flight flight = null;
		try {
			flight = (Flight) super.clone();
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}
		flight.spots = cloneSpots(spots);
		flight.computedData = computedData.clone();
		if (startTime != null) {
			flight.startTime = (Date) startTime.clone();
		}
		return flight;
	}

	/**
	 * Clones a list of spots.
	 * 
	 * @param spots The list of spots to clone
	 * @return A cloned list of spots
	 */
	private static List<Spot> cloneSpots(List<Spot> spots) {
		List<Spot> clone = new ArrayList<Spot>(spots.size());
		for (Spot item : spots) {
			clone.add((Spot) item.clone());
		}
		return clone;
	}

	/**
	 * Gets the unique identifier for the Flight.
	 * 
	 * @return The unique identifier for the Flight
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the unique identifier for the Flight.
	 * 
	 * @param id The unique identifier for the Flight
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Gets the id of the type of transport.
	 * 
	 * @return The id of the type of transport.
	 */
	public int getTransportTypeId() {
		return transportTypeId;
	}

	/**
	 * Sets the id of the type of transport.
	 * 
	 * @param transportTypeId The id of the type of transport.
	 */
	public void setTransportTypeId(int transportTypeId) {
		this.transportTypeId = transportTypeId;
	}

	/**
	 * Gets the registration prefix for the transport's registration.
	 * 
	 * @return The registration prefix for the transport's registration
	 */
	public String getRegistrationPrefix() {
		return registrationPrefix;
	}

	/**
	 * Sets the name of the user flying.
	 * 
	 * @param userName The name of the user flying.
	 */
	public void setUserName(String userName) {
		this.username = userName;
	}

	/**
	 * Gets the name of the user flying.
	 * 
	 * @return Name of the user flying.
	 */
	public String getUserName() {
		return this.username;
	}

	/**
	 * Sets the paused status of the Flight.
	 * 
	 * @param isFlightPaused The boolean indicating the status of the paused flight
	 */
	public void setFlightPaused(boolean isFlightPaused) {
		this.isFlightPaused = isFlightPaused;
	}

	/**
	 * Gets the paused status of the Flight.
	 * 
	 * @return the paused status of the Flight
	 */
	public boolean isFlightPaused() {
		return isFlightPaused;
	}

	/**
	 * Sets the registration prefix for the transport's registration.
	 * 
	 * @param registrationPrefix The prefix for the transport's registration
	 */
	public void setRegistrationPrefix(String registrationPrefix) {
		this.registrationPrefix = registrationPrefix;
	}

	/**
	 * Gets the registration mark for the transport's registration.
	 * 
	 * @return The registration mark for the transport's registration
	 */
	public String getRegistrationMark() {
		return registrationMark;
	}

	/**
	 * Sets the registration mark for the transport's registration.
	 * 
	 * @param registrationMark The registration mark for the transport's registration
	 */
	public void setRegistrationMark(String registrationMark) {
		this.registrationMark = registrationMark;
	}

	/**
	 * Gets the collected spots for this flight
	 * 
	 * @return A list containing all collected spots
	 */
	public List<Spot> getSpots() {
		// Returns the live list; changes made to it do not update computedData.
		return spots;
	}

	/**
	 * Gets the last collected spot for this flight.
	 * 
	 * @return The last collected spot for this flight
	 */
	public Spot getLastSpot() {
		int spotsSize = spots.size();
		// Returns null for a flight with no spots.
		return spotsSize > 0 ? spots.get(spotsSize - 1) : null;
	}

	/**
	 * Adds a new spot to the flight.
	 * 
	 * @param spot The spot to be added
	 * @param updateComputedData Flag indicating whether computed data should be updated in this flight
	 */
	public void addSpot(Spot spot, boolean updateComputedData) {
		// Clone the spot and add it to the list
		spots.add((Spot) spot.clone());
		// Totals are computed from the argument, not from the stored clone, so later changes to
		// the caller's spot do not reach the list.
		if (updateComputedData) {
			// The first spot resets every total and sets the maxima from itself.
			if (1 == spots.size()) {
				computedData.setDuration(0);
				computedData.setDistance(0);
				computedData.setMaximumSpeed(spot.getSpeed());
				computedData.setMaximumAltitude(spot.getAltitude());
				computedData.setAscendingElevation(0);
				computedData.setDescendingElevation(0);
				computedData.setCaloriesBurned(0);
			} else {
				// Get the second last spot
				Spot previousSpot = spots.get(spots.size() - 2);
				// The gap keeps its fraction: 2500 ms gives 2.5 s. The duration is the time since the
				// first spot in whole seconds, so fractions add up instead of being dropped at each
				// gap. Every spot must have a date.
				double bothLastSpotsDuration = (spot.getDate().getTime() - previousSpot.getDate().getTime()) / 1000.0;
				long fullDuration = (spot.getDate().getTime() - spots.get(0).getDate().getTime()) / 1000;
				computedData.setDuration(fullDuration);
				float distance = computedData.getDistance();
				computedData.setDistance(distance
						+ SWMath.distance(previousSpot.getLatitude(), previousSpot.getLongitude(), spot.getLatitude(), spot.getLongitude()));
				if (spot.getSpeed() > computedData.getMaximumSpeed()) {
					computedData.setMaximumSpeed(spot.getSpeed());
				}
				if (spot.getAltitude() > computedData.getMaximumAltitude()) {
					computedData.setMaximumAltitude(spot.getAltitude());
				}

				// Runs when the list reaches 6, 12, 18 spots and so on. The loop covers indices
				// size-1 down to size-6 and skips spots without altitude.
				if ((spots.size() % ELEVATIONS_FILTER) == 0) {

					// Compute average altitude, filtered
					double averageAltitude = 0;
					int nbSpots = 0;
					// Get the last ELEVATIONS_FILTER spots, skipping spots without altitude
					for (int i = spots.size() - 1; i > spots.size() - (ELEVATIONS_FILTER + 1); i--) {
						Spot currentSpot = spots.get(i);
						if (currentSpot.hasAltitude()) {
							averageAltitude += currentSpot.getAltitude();
							nbSpots++;
						}
					}
					// If none of the six spots has an altitude, this window counts no elevation
					// and the reference is kept.
					if (nbSpots != 0) {
						averageAltitude /= nbSpots;
					}

					// The reference average only moves when the change reaches the threshold, so
					// slow climbs add up. With a reference of 100 m, an average of 105 m is
					// ignored; a later 112 m adds 12 m of ascent and becomes the new reference.
					// The first average with any altitude only sets the reference.
					boolean thresholdCrossed = true;
					if (hasPreviousAverageAltitude && nbSpots != 0) {
						double altitudeDelta = (averageAltitude - previousAverageAltitude);
						if (ELEVATIONS_THRESHOLD <= altitudeDelta) {
							double ascendingElevation = computedData.getAscendingElevation();
							computedData.setAscendingElevation(ascendingElevation + altitudeDelta);
						} else if ((-ELEVATIONS_THRESHOLD) >= altitudeDelta) {
							double descendingElevation = computedData.getDescendingElevation();
							computedData.setDescendingElevation(descendingElevation + -1 * altitudeDelta);
						} else {
							thresholdCrossed = false;
						}
					}

					if (thresholdCrossed && nbSpots != 0) {
						previousAverageAltitude = averageAltitude;
						hasPreviousAverageAltitude = true;
					}
				}

				// The duration is passed in minutes and the speed in km/h, and a -1 result adds
				// nothing. userProfile must be non-null from the second spot on.
				double calories = SWMath.caloriesBurned(userProfile.getHeight(), userProfile.getWeight(), userAge, (bothLastSpotsDuration
						/ 60), userProfile.getGender(), transportTypeId, spot.getSpeed() * 3.6f);
				if (-1 != calories) {
					double caloriesBurned = computedData.getCaloriesBurned();
					computedData.setCaloriesBurned(caloriesBurned + calories);
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(transportTypeId);
		dest.writeString(registrationPrefix);
		dest.writeString(registrationMark);
		if (startTime == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(startTime.getTime());
		}
		dest.writeLong(computedData.getDuration());
		dest.writeFloat(computedData.getDistance());
		dest.writeFloat(computedData.getMaximumSpeed());
		dest.writeDouble(computedData.getMaximumAltitude());
		dest.writeDouble(computedData.getAscendingElevation());
		dest.writeDouble(computedData.getDescendingElevation());
		dest.writeDouble(computedData.getCaloriesBurned());
		dest.writeList(spots);
		dest.writeParcelable(userProfile, flags);
		dest.writeInt(userAge);
		if (null == username) {
			// A null username is replaced with an empty string in this object too, so it comes
			// back empty, not null.
			username = "";
		}
		dest.writeString(username);
		dest.writeLong(lastPausedTime);
		dest.writeInt(isFlightPaused?1:0);
	}
	

	/**
	 * Gets the date and time at which the flight was started
	 * 
	 * @return The start date and time of the flight
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Sets the date and time at which the flight was started
	 * 
	 * @param startTime The start date and time of the flight
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * Retrieve computed data for the flight (duration; distance, max speed, max altitude, elevation ascending and descending, calories
	 * burned)
	 * 
	 * @return The computed data (see class ComputedData
	 */
	public ComputedData getComputedData() {
		return computedData;
	}

	/**
	 * Set a given ComputedData for the flight
	 * 
	 * @param computedData The computed data to set for the flight
	 */
	public void setComputedData(ComputedData computedData) {
		this.computedData = computedData;
	}



	/**
	 * Class for computed data of a flight (duration; distance, max speed, max altitude, elevation ascending and descending, calories
	 * burned).
	 * 
	 */
	public class ComputedData implements Cloneable {
		private long duration;
		private float distance;
		private float maximumSpeed;
		private double maximumAltitude;
		private double ascendingElevation;
		private double descendingElevation;
		private double caloriesBurned;

		/**
		 * Gets the computed duration of the flight (in seconds)
		 * 
		 * @return The computed duration
		 */
		public long getDuration() {
			return duration;
		}

		/**
		 * Sets the computed duration of the flight (in seconds)
		 * 
		 * @param The computed duration
		 */
		public void setDuration(long duration) {
			this.duration = duration;
		}

		/**
		 * Gets the computed distance of the flight (in meters)
		 * 
		 * @return The computed distance
		 */
		public float getDistance() {
			return distance;
		}

		/**
		 * Sets the computed distance of the flight (in meters)
		 * 
		 * @param The computed distance
		 */
		public void setDistance(float distance) {
			this.distance = distance;
		}

		/**
		 * Gets the computed maximum speed of the flight
		 * 
		 * @return The computed maximum speed
		 */
		public float getMaximumSpeed() {
			return maximumSpeed;
		}

		/**
		 * Sets the computed maximum speed of the flight
		 * 
		 * @param The computed maximum speed
		 */
		public void setMaximumSpeed(float maximumSpeed) {
			this.maximumSpeed = maximumSpeed;
		}

		/**
		 * Gets the computed maximum altitude of the flight (in meters)
		 * 
		 * @return The computed maximum altitude
		 */
		public double getMaximumAltitude() {
			return maximumAltitude;
		}

		/**
		 * Sets the computed maximum altitude of the flight (in meters)
		 * 
		 * @param The computed maximum altitude
		 */
		public void setMaximumAltitude(double maximumAltitude) {
			this.maximumAltitude = maximumAltitude;
		}

		/**
		 * Gets the computed ascending elevation of the flight (in meters)
		 * 
		 * @return The computed ascending elevation
		 */
		public double getAscendingElevation() {
			return ascendingElevation;
		}

		/**
		 * Sets the computed ascending elevation of the flight (in meters)
		 * 
		 * @param The computed ascending elevation
		 */
		public void setAscendingElevation(double ascendingElevation) {
			this.ascendingElevation = ascendingElevation;
		}

		/**
		 * Gets the computed descending elevation of the flight (in meters)
		 * 
		 * @return The computed descending elevation
		 */
		public double getDescendingElevation() {
			return descendingElevation;
		}

		/**
		 * Sets the computed descending elevation of the flight (in meters)
		 * 
		 * @param The computed descending elevation
		 */
		public void setDescendingElevation(double descendingElevation) {
			this.descendingElevation = descendingElevation;
		}

		/**
		 * Gets the computed calories burned of the flight (in kcal)
		 * 
		 * @return The computed calories burned
		 */
		public double getCaloriesBurned() {
			return caloriesBurned;
		}

		/**
		 * Sets the computed calories burned of the flight (in kcal)
		 * 
		 * @param The computed calories burned
		 */
		public void setCaloriesBurned(double caloriesBurned) {
			this.caloriesBurned = caloriesBurned;
		}

		@Override
		protected ComputedData clone() throws CloneNotSupportedException {
			return (ComputedData) super.clone();
		}

	}

	/**
	 * Sets the last paused time of the flight
	 * 
	 * @param lastPausedTime Last paused time of the flight in Long
	 */
	public void setLastPausedTime(Long lastPausedTime) {
		// The argument is unboxed, so null throws NullPointerException.
		this.lastPausedTime = lastPausedTime;
	}

	/**
	 * Returns the last paused time of the flight
	 * 
	 * @return Last paused time of the flight in Long
	 */
	public long getLastPausedTime() {
		return lastPausedTime;
	}
}
