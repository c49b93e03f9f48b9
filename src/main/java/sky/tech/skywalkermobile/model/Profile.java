/*
 * Holds the profile fields as plain properties and flattens them into a Parcel so that a Profile
 * can travel in intents and bundles. The private Parcel constructor, reached through CREATOR,
 * rebuilds it. writeToParcel and that constructor must handle the same fields in the same order
 * with the same types, so adding a field means changing both. A missing birthday travels as -1,
 * and the gender travels as its ordinal.
 */
package sky.tech.skywalkermobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The user's profile as the server gives it and SWProfileManager stores it. Height is in
 * centimetres, weight in kilograms; a number of remaining rides of -1 means unlimited.
 */
public class Profile implements Parcelable {

    /**
     * Android finds this through the public static field named CREATOR when it unparcels a
     * Profile, so the name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {

        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }

    };

    private String username;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * Null means no birthday is known, and it stays null across parceling.
     */
    private Date birthDay = null;
    private String country;
    private String address;
    private int height;
    private int weight;
    /**
     * Defaults to UNKNOWN so that writeToParcel, which calls ordinal() on it, has a value. A
     * Profile given a null gender cannot be parceled.
     */
    private Gender gender = Gender.UNKNOWN;
    /**
     * Has no initializer, so a new Profile() starts with 0 remaining rides, not the unlimited
     * marker -1.
     */
    private int numberOfRemainingRides;

    public Profile() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. A birthday written as -1 comes back
     * null.
     */
    private Profile(Parcel parcel) {
        username = parcel.readString();
        email = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        // The long holds milliseconds since the epoch. For example, 0 becomes January 1, 1970 UTC,
        // and -1 becomes null.
        long time = parcel.readLong();
        birthDay = (time == -1) ? null : new Date(time);
        country = parcel.readString();
        address = parcel.readString();
        height = parcel.readInt();
        weight = parcel.readInt();
        // The int is used as an index into Gender.values(). It only decodes correctly if the order
        // of the Gender constants is the same when writing and reading.
        gender = Gender.values()[parcel.readInt()];
        numberOfRemainingRides = parcel.readInt();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getNumberOfRemainingRides() {
        return numberOfRemainingRides;
    }

    public void setNumberOfRemainingRides(int numberOfRemainingRides) {
        this.numberOfRemainingRides = numberOfRemainingRides;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        // Date.getTime gives milliseconds since the epoch, which the constructor turns back into a
        // Date.
        dest.writeLong(birthDay == null ? -1 : birthDay.getTime());
        dest.writeString(country);
        dest.writeString(address);
        dest.writeInt(height);
        dest.writeInt(weight);
        // Stored as the enum's position, not its name. Reordering the Gender constants therefore
        // changes what a written parcel decodes to.
        dest.writeInt(gender.ordinal());
        dest.writeInt(numberOfRemainingRides);
    }
}
