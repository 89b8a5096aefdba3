/*
 * Maps int codes to event types. A static map built from values() lets from() turn a code received
 * through an intent back into a constant, and any unknown code gives UNDEFINED.
 */
package com.telnovia.g2.core.user.fusepoints;

import java.util.HashMap;
import java.util.Map;

public enum UserFusepointsEventEnum
{
	POSITIVE_TRIP_END_EVENT (0),
	POSITIVE_TEXT_BLOCKED_EVENT (1),
	POSITIVE_NOTIFICATION_PICKED_EVENT (2),
	POSITIVE_ROAD_SIDE_REQUESTED_EVENT (3),
	POSITIVE_ERROR_CODE_EVENT (4),
	UNDEFINED (100);
	
	public final int Value;

    private static final Map<Integer, UserFusepointsEventEnum> _map = new HashMap<Integer, UserFusepointsEventEnum>();
    
    static 
    {
        for (UserFusepointsEventEnum r : UserFusepointsEventEnum.values())
            _map.put(r.Value, r);
    }

    private UserFusepointsEventEnum(final int value) 
    { 
    	Value = value; 
    }

    public static UserFusepointsEventEnum from(int i) 
    {
    	// Example: from(3) returns POSITIVE_ROAD_SIDE_REQUESTED_EVENT, while from(7) and from(-1)
    	// return UNDEFINED.
    	if (_map.containsKey(i))
    		return _map.get(i);
    	
        return UNDEFINED;
    }
}
