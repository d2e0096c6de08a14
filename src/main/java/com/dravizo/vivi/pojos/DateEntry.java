/*
 * Sugar ORM record of one date request. It holds both members, the direction in type and the
 * answer state in confirmed.
 */
package com.dravizo.vivi.pojos;

import com.orm.SugarRecord;

/**
 * A date request: type 1 sent by this user, 2 received; confirmed is -1 until answered, then 1
 * or 0.
 */
public class DateEntry extends SugarRecord {

    private String uniqueid;
    /**
     * A new object starts at 0 because Java zero-initialises int fields, so a fresh request needs
     * setConfirmed(-1) or it reads as answered with 0.
     */
    private int confirmed;
    private MemberEntry recipient;
    private MemberEntry author;
    /**
     * Tells which of author and recipient is this user, using the 1 and 2 described above.
     */
    private int type;
    /**
     * A display name kept on the row itself, apart from the linked members' own fields.
     */
    private String fullname;

    public DateEntry() {
    }

    public void setUniqueid(String uniqueid) { this.uniqueid = uniqueid; }

    public int getConfirmed() { return confirmed; }
    public void setConfirmed(int confirmed) { this.confirmed = confirmed; }

    public MemberEntry getRecipient() { return recipient; }
    public void setRecipient(MemberEntry recipient) { this.recipient = recipient; }

    public MemberEntry getAuthor() { return author; }
    public void setAuthor(MemberEntry author) { this.author = author; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getFullname() { return fullname; }
    public void setFullname(String fullname) { this.fullname = fullname; }
}
