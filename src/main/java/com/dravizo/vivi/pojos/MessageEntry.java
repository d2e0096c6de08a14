/*
 * Sugar ORM record for one message. It is tied to its ConversationEntry, carries a cuid string
 * beside that link, and keeps the sender side in type and the server's creation time as text.
 */
package com.dravizo.vivi.pojos;

import com.orm.SugarRecord;

/**
 * A message of a conversation: type 1 written by this user, 2 by the other member.
 */
public class MessageEntry extends SugarRecord {

    private String uniqueid;
    private String content;
    private ConversationEntry conversation;
    private String cuid;
    /**
     * ConversationsTest expects a message written by the other member to be stored with type 2.
     */
    private int type;
    /**
     * Read by TimeUtils.parseToMillis. A null value parses as the current moment, so such a
     * message shows as just sent.
     */
    private String createdAt;

    public MessageEntry() {
    }

    public void setUniqueid(String uniqueid) { this.uniqueid = uniqueid; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public void setConversation(ConversationEntry conversation) { this.conversation = conversation; }

    public void setCuid(String cuid) { this.cuid = cuid; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
