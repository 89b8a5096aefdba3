/*
 * One history row for a car message: its id, the time it was opened, status, type, editor,
 * description and whether it was automatic. Each accessor reads or writes its m_-prefixed field
 * directly, with no checks or copying.
 */
package com.telnovia.messages.roadside;

import java.sql.Timestamp;

public class CarMsgsHistory {

    private long m_id;

    /**
     * java.sql.Timestamp extends Date and also keeps nanoseconds.
     */
    private Timestamp m_dateOpened;

    private String m_msgStatus;

    private String m_msgType;

    private String m_editorID;

    private String m_desc;

    /**
     * False by default, so a row counts as not automatic unless setIsAutomatic(true) is called.
     */
    private boolean m_isAutomatic;
    /*
     * getters and setters
     */

    public long getId() {
        return m_id;
    }

    public void setId(long id) {
        this.m_id = id;
    }

    public Timestamp getDateOpened() {
        return m_dateOpened;
    }

    /**
     * Stores the caller's Timestamp reference, so mutating it afterwards changes this row.
     */
    public void setDateOpened(Timestamp dateOpened) {
        this.m_dateOpened = dateOpened;
    }

    public String getMsgStatus() { return m_msgStatus; }

    public void setDateOpened(String msgStatus) { this.m_msgStatus = msgStatus; }

    public void setMsgStatus(String msgStatus) { this.m_msgStatus = msgStatus; }

    public String getMsgType() { return m_msgType; }

    public void setMsgType(String msgType) { this.m_msgType = msgType; }

    public String getEditorID() { return m_editorID; }

    public void setEditorID(String editorID) { this.m_editorID = editorID; }

    public String getDesc() { return m_desc; }

    public void setdesc(String desc) { this.m_desc = desc; }

    public boolean isAutomatic() { return m_isAutomatic; }

    public void setIsAutomatic(boolean ia) { this.m_isAutomatic = ia; }
}
