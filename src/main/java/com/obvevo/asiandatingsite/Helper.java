/*
 * Date and form helpers shared by the profile and search screens. One method turns a yyyy-MM-dd
 * birth date into an age, and another turns an age back into a date bound. A third reads the
 * common profile form into request parameters.
 */
package com.obvevo.asiandatingsite;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Helper {

    // the form of birth_date that the profile update sends and the server gives back
    public static final String BIRTH_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Counts whole years and subtracts one if this year's birthday has not come yet. For example,
     * a June birthday seen in May of the thirtieth year gives 30-1=29, and seen on or after the
     * birthday it gives 30.
     */
    public static String BirthDateToAge(String birth_date) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.US).parse(birth_date));
        } catch (ParseException e) {
            // Text that cannot be parsed gives an empty string rather than an exception.
            return "";
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(age);
    }

    // the date that lies the given years and days before today
    public static String YearsAgo(int years, int days) {
        Calendar calendar = Calendar.getInstance();
        // Years are taken off before days, and a negative days value moves forward; YearsAgo(31,
        // -1) is today 31 years back, plus one day.
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    // the keys of layout form_profile that the profile update and the search send alike
    public static HashMap<String, String> ProfileForm(View form, List<ProfilePlace> profilePlaceList) {
        HashMap<String, String> map = new HashMap<>();
        // When no button is checked the id is -1, and gender is left out of the map.
        int gender = ((RadioGroup) form.findViewById(R.id.radioGender)).getCheckedRadioButtonId();
        if (gender == R.id.radioMale) {
            map.put("gender", "m");
        } else if (gender == R.id.radioFemale) {
            map.put("gender", "f");
        }
        // Both looking-for flags are always sent, as "1" or "0".
        map.put("looking_for_male", ((CheckBox) form.findViewById(R.id.checkBoxLookingForMale)).isChecked() ? "1" : "0");
        map.put("looking_for_female", ((CheckBox) form.findViewById(R.id.checkBoxLookingForFemale)).isChecked() ? "1" : "0");
        int place = ((Spinner) form.findViewById(R.id.spinnerPlace)).getSelectedItemPosition();
        // Position 0 is skipped, so the list's first entry means "no place". Other positions index
        // profilePlaceList directly, so it must be the same list, in the same order, that the
        // spinner's adapter shows.
        if (place > 0) {
            map.put("place", profilePlaceList.get(place).Code);
        }
        return map;
    }
}
