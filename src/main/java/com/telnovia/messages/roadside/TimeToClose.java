/*
 * A message id with its open and close timestamps and a time-to-close value, all null until set.
 */
package com.telnovia.messages.roadside;

import java.sql.Timestamp;

public class TimeToClose{
    public Timestamp m_dateOpened;
    public Timestamp m_dateClosed;
    public Long m_msgID;
    public Long m_timeToClose;
}
