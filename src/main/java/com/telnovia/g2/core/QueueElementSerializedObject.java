package com.telnovia.g2.core;

import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;

import java.io.Serializable;

/**
 * The stored form of a QueueElementObject: its vehicle message JSON and MessageDataType Value
 * instead of the Bundle.
 */
public class QueueElementSerializedObject implements Serializable {

	public RequestType requestType;
	public RequestAction requestAction;
	public int retryNumber;
	public long id;
	public String vehicleMessageJson;
	public int messageType;

	public QueueElementSerializedObject(RequestType requestType, RequestAction requestAction, int retryNumber, long id, String vehicleMessageJson, int messageType) {
		this.requestType = requestType;
		this.requestAction = requestAction;
		this.retryNumber = retryNumber;
		this.id = id;
		this.vehicleMessageJson = vehicleMessageJson;
		this.messageType = messageType;
	}
}
