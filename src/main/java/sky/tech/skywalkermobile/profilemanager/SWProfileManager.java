/*
 * Persists a single user profile in a private SharedPreferences file: read rebuilds a Profile from
 * the stored entries, and write replaces those entries from a given Profile. Both methods open the
 * same preferences file, so each field written under one key constant is read back under that same
 * key. Missing entries fall back to null strings, zero height and weight, Gender.UNKNOWN and no
 * birthday.
 */
package sky.tech.skywalkermobile.profilemanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import sky.tech.skywalkermobile.model.Gender;
import sky.tech.skywalkermobile.model.Profile;

public class SWProfileManager
{
  /**
   * Name of the preferences file, not an entry key; read and write must use the same name to see
   * each other's data.
   */
  private final static String PROFILE_MANAGER_KEY = "sky.tech.skywalkermobile.profilemanager.PROFILE_MANAGER_KEY";
  
  private final static String USERNAME_KEY = "sky.tech.skywalkermobile.profilemanager.USERNAME_KEY";
  private final static String EMAIL_KEY = "sky.tech.skywalkermobile.profilemanager.EMAIL_KEY";
  private final static String FIRST_NAME_KEY = "sky.tech.skywalkermobile.profilemanager.FIRST_NAME_KEY";
  private final static String LAST_NAME_KEY = "sky.tech.skywalkermobile.profilemanager.LAST_NAME_KEY";
  private final static String COUNTRY_KEY = "sky.tech.skywalkermobile.profilemanager.COUNTRY_KEY";
  private final static String ADDRESS_KEY = "sky.tech.skywalkermobile.profilemanager.ADDRESS_KEY";
  private final static String GENDER_KEY = "sky.tech.skywalkermobile.profilemanager.GENDER_KEY";
  private final static String HEIGHT_KEY = "sky.tech.skywalkermobile.profilemanager.HEIGHT_KEY";
  private final static String WEIGHT_KEY = "sky.tech.skywalkermobile.profilemanager.WEIGHT_KEY";
  private final static String BIRTHDAY_KEY = "sky.tech.skywalkermobile.profilemanager.BIRTHDAY_KEY";

  public static Profile read(Context context)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PROFILE_MANAGER_KEY, Context.MODE_PRIVATE);

    Profile profile = new Profile();

    profile.setUsername(sharedPreferences.getString(USERNAME_KEY, null));

    profile.setEmail(sharedPreferences.getString(EMAIL_KEY, null));

    profile.setFirstName(sharedPreferences.getString(FIRST_NAME_KEY, null));

    profile.setLastName(sharedPreferences.getString(LAST_NAME_KEY, null));

    profile.setCountry(sharedPreferences.getString(COUNTRY_KEY, null));

    profile.setAddress(sharedPreferences.getString(ADDRESS_KEY, null));

    // Gender is stored as its enum ordinal, so reordering the Gender constants would change how
    // previously saved profiles are read back.
    profile.setGender(Gender.values()[sharedPreferences.getInt(GENDER_KEY, Gender.UNKNOWN.ordinal())]);

    profile.setHeight(sharedPreferences.getInt(HEIGHT_KEY, 0));

    profile.setWeight(sharedPreferences.getInt(WEIGHT_KEY, 0));

    // Zero means no birthday: write removes the key when the birthday is null, so getLong returns
    // this default and the profile's birthday stays unset.
    long birthDayTime = sharedPreferences.getLong(BIRTHDAY_KEY, 0);
    if(0 != birthDayTime)
      profile.setBirthDay(new Date(birthDayTime));

    return profile;
  }

  public static void write(Context context, Profile profile)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PROFILE_MANAGER_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putString(USERNAME_KEY, profile.getUsername());

    editor.putString(EMAIL_KEY, profile.getEmail());

    editor.putString(FIRST_NAME_KEY, profile.getFirstName());

    editor.putString(LAST_NAME_KEY, profile.getLastName());

    editor.putString(COUNTRY_KEY, profile.getCountry());

    editor.putString(ADDRESS_KEY, profile.getAddress());

    editor.putInt(GENDER_KEY, profile.getGender().ordinal());

    editor.putInt(HEIGHT_KEY, profile.getHeight());

    editor.putInt(WEIGHT_KEY, profile.getWeight());

    Date date = profile.getBirthDay();
    if (date != null)
      editor.putLong(BIRTHDAY_KEY, date.getTime());
    else
      editor.remove(BIRTHDAY_KEY);

    // commit writes synchronously and returns only after the changes are stored; its boolean
    // result is not checked here.
    editor.commit();
  }

}
