/*
 * Wraps one private SharedPreferences file with a typed getter and setter per key. The account,
 * the home state, the message and date balances, the sync stamps, the profile texts and six photo
 * slots all survive restarts this way. Each setter opens its own editor and applies it, so a new
 * value is visible to getters in memory at once while the disk write follows. reset wipes every
 * key, after which every getter falls back to its default.
 */
package com.dravizo.vivi.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The account and the app's state, kept in SharedPreferences. Numbers read 0 and most strings
 * null when unset.
 */
public class AppPreferences {

    /**
     * Any number of instances see the same data, because Android returns the same
     * SharedPreferences object for the same file name within a process.
     */
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("vivi_preferences", Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory map at once and writes to disk later, so a getter called right
     * after sees the new value even before it is persisted.
     */
    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Removes everything, including the account id and the balances. Afterwards getAccountCreated
     * returns 0 and getPseudo returns an empty string.
     */
    public void reset() {
        preferences.edit().clear().apply();
    }

    /**
     * The getters return boxed Integer and Long but never null, since a default is always
     * supplied. Unbox them or use equals when comparing two of them.
     */
    public Integer getFirstimeRun() { return preferences.getInt("firstime_run", 0); }
    public void setFirstimeRun(int value) { putInt("firstime_run", value); }

    public Integer getAccountCreated() { return preferences.getInt("account_created", 0); }
    public void setAccountCreated(int value) { putInt("account_created", value); }

    public Integer getGranted() { return preferences.getInt("granted", 0); }
    public void setGranted(int value) { putInt("granted", value); }

    /**
     * Written only; no homestate getter is declared here.
     */
    public void setHomestate(int value) { putInt("homestate", value); }

    public Integer getBalanceMessages() { return preferences.getInt("balance_messages", 0); }
    public void setBalanceMessages(int value) { putInt("balance_messages", value); }

    public Integer getBalanceDates() { return preferences.getInt("balance_dates", 0); }
    public void setBalanceDates(int value) { putInt("balance_dates", value); }

    public Long getMatchstamp() { return preferences.getLong("matchstamp", 0); }
    public void setMatchstamp(long value) { putLong("matchstamp", value); }

    public Long getConvstamp() { return preferences.getLong("convstamp", 0); }
    public void setConvstamp(long value) { putLong("convstamp", value); }

    /**
     * Has no setter in this class, so it reads 0 until something writes the key.
     */
    public Long getDatestamp() { return preferences.getLong("datestamp", 0); }

    public String getUniqueid() { return preferences.getString("uniqueid", null); }
    public void setUniqueid(String value) { putString("uniqueid", value); }

    public String getAppid() { return preferences.getString("appid", null); }
    public void setAppid(String value) { putString("appid", value); }

    /**
     * Unlike most string getters, pseudo, title and about default to an empty string, so callers
     * can show them without a null check.
     */
    public String getPseudo() { return preferences.getString("pseudo", ""); }
    public void setPseudo(String value) { putString("pseudo", value); }

    public String getPassword() { return preferences.getString("password", null); }
    public void setPassword(String value) { putString("password", value); }

    public String getEmail() { return preferences.getString("email", null); }
    public void setEmail(String value) { putString("email", value); }

    public String getGender() { return preferences.getString("gender", null); }
    public void setGender(String value) { putString("gender", value); }

    /**
     * datetype and objective are stored but have no getters here.
     */
    public void setDatetype(String value) { putString("datetype", value); }

    public void setObjective(String value) { putString("objective", value); }

    public String getIdentity() { return preferences.getString("identity", null); }
    public void setIdentity(String value) { putString("identity", value); }

    public String getTitle() { return preferences.getString("title", ""); }
    public void setTitle(String value) { putString("title", value); }

    public String getAbout() { return preferences.getString("about", ""); }
    public void setAbout(String value) { putString("about", value); }

    public String getTown() { return preferences.getString("town", null); }
    public void setTown(String value) { putString("town", value); }

    public String getHobbies() { return preferences.getString("hobbies", null); }
    public void setHobbies(String value) { putString("hobbies", value); }

    public String getAvatar() { return preferences.getString("avatar", null); }
    public void setAvatar(String value) { putString("avatar", value); }

    /**
     * Not stored: reads the device locale's country code on every call, so it follows system
     * settings and is empty when the locale names no country.
     */
    public String getLocale() { return Locale.getDefault().getCountry(); }

    /**
     * Six independent optional photo slots, each null by default; nothing here orders or compacts
     * them.
     */
    public String getSlot1() { return preferences.getString("slot1", null); }
    public void setSlot1(String value) { putString("slot1", value); }

    public String getSlot2() { return preferences.getString("slot2", null); }
    public void setSlot2(String value) { putString("slot2", value); }

    public String getSlot3() { return preferences.getString("slot3", null); }
    public void setSlot3(String value) { putString("slot3", value); }

    public String getSlot4() { return preferences.getString("slot4", null); }
    public void setSlot4(String value) { putString("slot4", value); }

    public String getSlot5() { return preferences.getString("slot5", null); }
    public void setSlot5(String value) { putString("slot5", value); }

    public String getSlot6() { return preferences.getString("slot6", null); }
    public void setSlot6(String value) { putString("slot6", value); }
}
