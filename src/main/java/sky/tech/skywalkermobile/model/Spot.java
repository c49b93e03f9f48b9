package sky.tech.skywalkermobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One recorded position of a flight: coordinates, altitude, bearing, speed and the date of the
 * fix. The altitude is only meaningful while hasAltitude() is true.
 */
public class Spot implements Cloneable, Parcelable {

    public static final Parcelable.Creator<Spot> CREATOR = new Parcelable.Creator<Spot>() {

        @Override
        public Spot createFromParcel(Parcel source) {
            return new Spot(source);
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }

    };

    private double latitude;
    private double longitude;
    private double altitude;
    private boolean hasAltitude = false;
    private float bearing;
    private float speed;
    private Date date = null;

    public Spot() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. A date written as -1 comes back
     * null.
     */
    private Spot(Parcel parcel) {
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        altitude = parcel.readDouble();
        hasAltitude = parcel.readInt() == 1;
        bearing = parcel.readFloat();
        speed = parcel.readFloat();
        long time = parcel.readLong();
        date = (time == -1) ? null : new Date(time);
    }

    /**
     * The date is copied too, so the clone does not follow later changes of this spot.
     */
    @Override
    public Object clone() {
        Spot spot;
        try {
            spot = (Spot) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        if (date != null) {
            spot.date = (Date) date.clone();
        }
        return spot;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    /**
     * Clears the altitude, as Location.removeAltitude does: the value goes back to 0.
     */
    public void removeAltitude() {
        this.altitude = 0;
        this.hasAltitude = false;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeInt(hasAltitude ? 1 : 0);
        dest.writeFloat(bearing);
        dest.writeFloat(speed);
        dest.writeLong(date == null ? -1 : date.getTime());
    }
}
