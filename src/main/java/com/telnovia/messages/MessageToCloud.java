/*
 * Holds a message sent toward the cloud: protocol, message, problem and car-status codes, a trip
 * id, a timestamp, a string data array, free text and a GPS location string. The no-argument
 * constructor zeroes the codes, sets both strings empty, uses an empty data array and stamps the
 * current time. The other constructors copy their arguments as given.
 */
package com.telnovia.messages;

import java.util.Calendar;
import java.util.Date;

public class MessageToCloud
{
    public Date     time;
    public int      TripID;

    public int      ProtocolID;
    public int      MessageID;

    public int      ProblemID;
    public int      CarStatus;
    public String []DataArray;
    public String	TextMessage;
    public String	GpsLocation;

    public  MessageToCloud()
    {
        ProtocolID = 0;
        MessageID = 0;
        ProblemID = 0;
        CarStatus = 0;
        TextMessage = "";
        GpsLocation = "";
        // Calendar.getInstance().getTime() yields the current moment as a Date.
        time =  Calendar.getInstance().getTime();
        // An empty array rather than null, so iterating DataArray sees zero elements instead of
        // failing.
        DataArray = new String[0];
    }

    /**
     * Keeps the caller's array reference itself and leaves TextMessage and GpsLocation null,
     * unlike the no-argument form.
     */
    public  MessageToCloud( String [] dataArray )
    {
        ProtocolID = 0;
        MessageID = 0;
        ProblemID = 0;
        CarStatus = 0;
        time =  Calendar.getInstance().getTime();
        DataArray = dataArray;
    }

    // protocolID, MessageID, time, problemID, carStatus, DataArray
    public  MessageToCloud(  int protID, int msgID, Date _time, int problem, int carStatus, String [] dataArr )
    {
        // TripID stays 0, and TextMessage and GpsLocation stay null, in this constructor.
        ProtocolID =protID  ;
        MessageID   = msgID ;
        ProblemID   = problem ;
        CarStatus   = carStatus ;
        time        = _time ;
        DataArray   = dataArr ;
    }

    public  MessageToCloud
    (
            int tripID ,
            int protID,
            int _messageID ,
            Date _time ,
            int _problemID ,
            int _carStatus ,
            String [] dataArr,
            String _textMessage ,
            String _gpsLocation
    )
    {
        TripID = tripID ;
        ProtocolID = protID;
        MessageID = _messageID ;
        ProblemID = _problemID ;
        CarStatus = _carStatus ;
        time = _time ;
        DataArray = dataArr;
        TextMessage = _textMessage ;
        GpsLocation = _gpsLocation ;
    }

    /**
     * Matches the nine-argument form without a trip id, so TripID stays 0.
     */
    public  MessageToCloud
    (
            int protID,
            int _messageID ,
            Date _time ,
            int _problemID ,
            int _carStatus ,
            String [] dataArr,
            String _textMessage ,
            String _gpsLocation
    )
    {
        ProtocolID = protID;
        MessageID = _messageID ;
        ProblemID = _problemID ;
        CarStatus = _carStatus ;
        time = _time ;
        DataArray = dataArr;
        TextMessage = _textMessage ;
        GpsLocation = _gpsLocation ;
    }


}
