/*
 * Holds a message received from the cloud: identifiers, a numeric type, title, text, an optional
 * list of data strings, and creation and send times. Five of the six constructors call Init, which
 * takes an id from UtilsCommon.GenerateUniqueID, stamps CreatedOn with the current time and clears
 * SentOn. The eight-argument constructor takes all of these values from its caller instead.
 */
package com.telnovia.messages;

import com.telnovia.utilsCommon.UtilsCommon;

import java.util.ArrayList;
import java.util.Date;

public class MessageFromCloud
{
    public String MessageID;
    public String VIN;
    public String ClubID;
    public String Title;
    public int MessageType;
    public ArrayList<String> DataArray;
    public int EventID;
    public String Text;
    public Date CreatedOn;
    public Date SentOn;
    public String vehicleID;


    void Init()
    {
        MessageID = UtilsCommon.GenerateUniqueID();
        CreatedOn = UtilsCommon.CurrentTime();
        SentOn = null;
    }


    public MessageFromCloud()
    {
        Init();
        MessageType = MessageDataType.UNDEFINED.Value;
        Text = "";
    }

    public MessageFromCloud(
            int messageType,
            String messageID,
            String text
    )
    {
        Init();
        MessageType = messageType;
        // Set after Init so the caller's id replaces the generated one; reversing the order would
        // lose it.
        MessageID = messageID;
        Text = text;
    }


    public MessageFromCloud( int messageType, String text )
    {
        MessageType = messageType;
        Init();
        Text = text;
    }

    public MessageFromCloud(
        String text,
        String title,
        int messageType
    )
    {
        MessageType = messageType;
        Init();
        Text = text;
        Title = title;
    }

    public MessageFromCloud( MessageDataType st, String text )
    {
        MessageType = st.Value;
        Init();
        Text = text;
    }


    /**
     * Skips Init, so MessageID, CreatedOn and SentOn are exactly as passed, possibly null.
     */
    public  MessageFromCloud(
            String messageID,
            String vin,
            String clubID,
            int messageType,
            String text,
            ArrayList<String> dataArray,
            Date createdOn,
            Date sentOn
    )
    {
        MessageID = messageID;
        VIN = vin;
        ClubID = clubID;
        MessageType = messageType;
        DataArray = dataArray;
        CreatedOn = createdOn;
        SentOn = sentOn;
    }


    public MessageDataType GetMessageType()
    {
        // Maps the stored int back to the enum through MessageDataType.from.
        return MessageDataType.from( MessageType );
    }

    public boolean IsResetEngineLightMessage()
    {
        return MessageDataType.ResetEngineLight.Value == MessageType;
    }
}
