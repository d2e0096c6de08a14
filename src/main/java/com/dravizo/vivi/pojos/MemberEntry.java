/*
 * Sugar ORM record for another member as received from the server. It holds profile texts, a type
 * that separates matches from admirers, and the avatar image bytes.
 */
package com.dravizo.vivi.pojos;

import com.orm.SugarRecord;

/**
 * A member stored from the server: type 1 for a match, 2 for an admirer.
 */
public class MemberEntry extends SugarRecord {

    private String uniqueid;
    private String identity;
    private String display;
    private String title;
    private String locale;
    private String town;
    private String description;
    private String hobbies;
    /**
     * Reads 0 until setType is called, which is neither the match nor the admirer value, so it
     * must be set before saving for the row to count as either kind.
     */
    private int type;
    /**
     * Raw encoded image bytes with no setter in this class. AppUtils.decodeBitmap turns them into
     * a Bitmap and needs them non-null.
     */
    private byte[] avatar;

    public MemberEntry() {
    }

    public String getUniqueid() { return uniqueid; }
    public void setUniqueid(String uniqueid) { this.uniqueid = uniqueid; }

    public String getIdentity() { return identity; }
    public void setIdentity(String identity) { this.identity = identity; }

    public void setDisplay(String display) { this.display = display; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }

    public String getTown() { return town; }
    public void setTown(String town) { this.town = town; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getHobbies() { return hobbies; }
    public void setHobbies(String hobbies) { this.hobbies = hobbies; }

    public void setType(int type) { this.type = type; }

    public byte[] getAvatar() { return avatar; }
}
