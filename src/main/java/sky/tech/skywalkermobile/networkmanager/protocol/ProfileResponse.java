/*
 * Turns the server's profile reply, a flat JSON array of positional values, into a Profile. decode
 * fills a fresh Profile field by field. Each read sits in its own try, so a missing or mistyped
 * entry leaves only that field unset and the rest are still read. Indices 0 to 3 hold username,
 * email, first and last name, 4 the birthday, 5 and 6 country and address, 7 and 8 height and
 * weight, 9 gender and 10 the remaining ride count. getProfile returns the result of the last
 * decode.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import sky.tech.skywalkermobile.model.Gender;
import sky.tech.skywalkermobile.model.Profile;

public class ProfileResponse {
    private Profile profile;

    public ProfileResponse() {
    }

    public void decode(String response) {
        JSONArray json = null;
        try {
            json = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new Profile is made on each call, so no values carry over from an earlier decode.
        profile = new Profile();

        try {
            profile.setNumberOfRemainingRides(json.getInt(10));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            profile.setUsername(json.getString(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            profile.setEmail(json.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            profile.setFirstName(json.getString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            profile.setLastName(json.getString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date birthDay;
        try {
            // A birthday sent as the text "null" is stored as null rather than parsed. Any other
            // text must match yyyy-MM-dd, or the ParseException leaves the birthday unset.
            if (json.getString(4) != null && !json.getString(4).equals("null")) {
                birthDay = formatter.parse(json.getString(4));
                profile.setBirthDay(birthDay);
            } else {
                profile.setBirthDay(null);
            }
        } catch (ParseException | JSONException e) {
            e.printStackTrace();
        }

        try {
            profile.setCountry(json.getString(5));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            profile.setAddress(json.getString(6));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            profile.setHeight(json.getInt(7));
        }catch(JSONException e){
            e.printStackTrace();
        }

        try{
            profile.setWeight(json.getInt(8));
        }catch(JSONException e){
            e.printStackTrace();
        }

        // If index 9 can't be read or is empty, gender stays 0 and maps to UNKNOWN. Only a
        // lower-case 'm' or 'f' as the first character is recognised.
        char gender = 0;
        try{
            gender = json.getString(9).charAt(0);
        }catch(JSONException | StringIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        if('m' == gender)
            profile.setGender(Gender.MALE);
        else if ('f' == gender)
            profile.setGender(Gender.FEMALE);
        else
            profile.setGender(Gender.UNKNOWN);

    }


    public Profile getProfile(){
        return profile;
    }
}
