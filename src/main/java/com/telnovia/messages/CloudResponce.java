package com.telnovia.messages;

/**
 * This class is used for gets the responce from the cloud and in the case of 0 erroe exist
 * if a error exists the error message if populated in the ErrorMessage. The NumberOfMessagesWaiting field holds the respond
 * from the cloud.
 */
public class CloudResponce
{
	public String ErrorMessage;
    public int NumberOfMessagesWaiting;

	/**
	 * Defaults to no error, meaning an empty message, and zero waiting messages.
	 */
	public CloudResponce() {
        ErrorMessage = "";
        NumberOfMessagesWaiting = 0;
    }

	/**
	 * Stores both values as given. A null message is kept as null.
	 */
	public CloudResponce(String _ErrorMessage, int _NumberOfMessagesWaiting) {
        ErrorMessage = _ErrorMessage;
        NumberOfMessagesWaiting = _NumberOfMessagesWaiting;
    }

}
