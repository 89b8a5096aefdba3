/*
 * Plain data carrier for a browser notification: text, title, redirect, alert timeout in
 * milliseconds, and flags for alert placement, speech and beep.
 */
package com.telnovia.messages;

public class MessageToBrowser
{
    public String Message;
    public String Tag;
    public String RedirectUrl;
    public String Title;
    public int AlertTimeOutMillisec;
    public String BeepSound;
    public String Icon;

    public int ActionID;

    public boolean IsAlertMessage;
    public boolean IsAlertMessageOnBottom;
    public boolean IsTextToSpeech;
    public boolean IsBeep;

}
