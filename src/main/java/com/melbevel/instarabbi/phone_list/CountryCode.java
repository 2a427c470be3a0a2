/*
 * Builds, looks up and passes around phone dialing codes, each entry pairing a dial code with an
 * ISO country code and an English country name. createCountryCodeList parses a string-array
 * resource into entries sorted by name, and the two lookup methods search such a list, building
 * one from resources when handed null. getDefaultCountryCode works out the device's country and
 * maps it to an entry. Entries are immutable and Parcelable, so they can travel in intents and
 * saved state.
 */
package com.melbevel.instarabbi.phone_list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCode implements Parcelable {
    public final String code;
    public final String ISO;
    public final String name;

    /**
     * Rebuilds entries through the private Parcel constructor, which reads the fields in the same
     * order writeToParcel writes them.
     */
    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel p) {
            return new CountryCode(p);
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };

    private CountryCode(String c,String i,String n) {
        code = c;
        ISO = i;
        name = n;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal only when dial code, ISO and name all match; anything that is not
        // a CountryCode, null included, is unequal.
        if (obj instanceof CountryCode) {
            CountryCode other = (CountryCode) obj;
            return (other.name.equals(name) && other.ISO.equals(ISO) && other.code.equals(code));
        } else {
            return false;
        }
    }

    /**
     * Falls back from SIM country to network country to the default locale's country, then to
     * "US". Telephony reports lowercase codes such as "gb", which are uppercased to "GB" with the
     * locale-independent ROOT rules.
     */
    private static String getDefaultCountryISO(Activity activity) {
        String iso;

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        // Query first getSimCountryIso()
        iso = telephonyManager.getSimCountryIso();
        if (Util.isStringEmpty(iso)) { // SIM country code is not available
            iso = telephonyManager.getNetworkCountryIso();
        }
        if (Util.isStringEmpty(iso)) // network country code is not available
            iso = Locale.getDefault().getCountry();
        if (Util.isStringEmpty(iso))
            return "US";
        else {
            return iso.toUpperCase(Locale.ROOT);
        }
    }

    public static CountryCode getDefaultCountryCode(List<CountryCode> countryCodeList,Activity activity) {
        String defaultISO = getDefaultCountryISO(activity);
        return getCCFromCountryISO(defaultISO,countryCodeList, activity);
    }

    private static CountryCode getCCFromCountryISO(String countryISO,List<CountryCode> countryCodeList,Activity activity) {

        if (countryCodeList == null) {
            countryCodeList = createCountryCodeList(activity.getResources());
        }

        CountryCode retVal = null;
        for(CountryCode i : countryCodeList) {
            if(countryISO.equals(i.ISO)) {
                retVal = i;
                break;
            };
        }

        // No match: fall back to the first country in the list
        if (retVal == null && countryCodeList.size() > 0) {
            // Because the list is sorted by name, this is the alphabetically first country; an
            // empty list yields null.
            retVal = countryCodeList.get(0);
        }

        return retVal;
    }

    /**
     * Unlike the ISO lookup, a dial code can match several entries, so every match is returned in
     * list order, or an empty list when none match.
     */
    public static ArrayList<CountryCode> getCCFromCountryCode(String countryCode,List<CountryCode> countryCodeList,Activity activity) {
        ArrayList<CountryCode> retVal = new ArrayList<>();
        if (countryCodeList == null) {
            countryCodeList = createCountryCodeList(activity.getResources());
        }

        for(CountryCode i : countryCodeList) {
            if(countryCode.equals(i.code)) {
                retVal.add(i);
            };
        }

        return retVal;
    }

    public static ArrayList<CountryCode> createCountryCodeList(Resources res) {
        String[] countryCodes = res.getStringArray(R.array.CountryCodes);
        ArrayList<CountryCode> countryCodeList = new ArrayList<>();

        for(String ccStr : countryCodes) {
            // Each resource entry is "dialCode,ISO": for example, "44,GB" gives code "44", ISO
            // "GB" and the English display name "United Kingdom". An entry without a comma throws
            // on comps[1].
            String[] comps = ccStr.split(",");
            String code = comps[0];
            String ISO = comps[1];
            String name = new Locale("", ISO).getDisplayCountry(new Locale("en"));
            CountryCode cc = new CountryCode(code,ISO,name);
            countryCodeList.add(cc);
        }

        //sort on name
        Collections.sort(countryCodeList, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
        return countryCodeList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(ISO);
        dest.writeString(name);
    }

    private CountryCode(Parcel p) {
        code = p.readString();
        ISO = p.readString();
        name = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
