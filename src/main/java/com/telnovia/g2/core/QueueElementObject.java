package com.telnovia.g2.core;

import android.os.Bundle;

import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;

import java.util.UUID;

/**
 * One request of the server queue. id is random so that ids stored for the end-trip retry queue
 * stay unique across restarts.
 */
public class QueueElementObject {

	public RequestType requestType;
	public RequestAction requestAction;
	public Bundle bundle;
	public int retryNumber = 0;
	public long id = UUID.randomUUID().getMostSignificantBits();

	public QueueElementObject(RequestType requestType, RequestAction requestAction, Bundle bundle) {
		this.requestType = requestType;
		this.requestAction = requestAction;
		this.bundle = bundle;
	}
}
