/*
 * Sugar ORM record holding a charm's server id and text. AppUtils.importCharms fills and saves
 * these records and skips ids that are already stored.
 */
package com.dravizo.vivi.pojos;

import com.orm.SugarRecord;

/**
 * A charm phrase from the server's list, which a member can send to another.
 */
public class CharmEntry extends SugarRecord {

    /**
     * The server id that importCharms looks up to avoid duplicates; no getter is declared for it.
     */
    private String uniqueid;
    private String content;

    public CharmEntry() {
    }

    public void setUniqueid(String uniqueid) { this.uniqueid = uniqueid; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
