/*
 * Sugar ORM record for one conversation, linking the server's id to the other member's
 * MemberEntry. MessageEntry rows point back to it through their conversation field.
 */
package com.dravizo.vivi.pojos;

import com.orm.SugarRecord;

/**
 * A conversation with another member, keyed by the server's id.
 */
public class ConversationEntry extends SugarRecord {

    private String uniqueid;
    private String pseudo;
    private MemberEntry recipient;
    /**
     * Kept as the server's text time, in the format TimeUtils.parseToMillis reads.
     */
    private String createdAt;

    public ConversationEntry() {
    }

    public String getUniqueid() { return uniqueid; }
    public void setUniqueid(String uniqueid) { this.uniqueid = uniqueid; }

    public void setPseudo(String pseudo) { this.pseudo = pseudo; }

    public MemberEntry getRecipient() { return recipient; }
    public void setRecipient(MemberEntry recipient) { this.recipient = recipient; }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
