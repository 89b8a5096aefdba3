/*
 * Reports changes in location availability. On each provider-change broadcast, location counts as
 * on when either the GPS or the network provider is enabled. The result goes to
 * MemberBehaviorAnalyticsService as a GPS action, but only when it differs from the last value
 * kept in Utils.lastLocationStatus.
 */
package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.user.profile.MemberBehaviorAnalyticsService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.DbEnums;

public class LocationProviderChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsLocationProv = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean networkLocationProv = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Non-short-circuit OR of two values already computed. For example, GPS off with network
        // on gives true.
        boolean anyLocationProv = gpsLocationProv | networkLocationProv;


        // Suppresses broadcasts with no net change, such as toggling one provider while the other
        // stays on. The stored status is updated only after the event has been started.
        if(Utils.lastLocationStatus != anyLocationProv)
        {
            sendMemberBehaviorAnalyticsLocationMessage(context, anyLocationProv);

            Utils.saveToLog(LogTypeEnum.DEBUG, "LocationProviderChangedReceiver.onReceive(): anyLocationProv = " + String.valueOf(anyLocationProv));
            Utils.lastLocationStatus = anyLocationProv;
        }
    }

    /**
     * The value is sent as the string "true" or "false".
     */
    private void sendMemberBehaviorAnalyticsLocationMessage(Context context, boolean anyLocationProv) {
        Intent memberBehaviorIntent = new Intent(context, MemberBehaviorAnalyticsService.class);
        memberBehaviorIntent.putExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE", DbEnums.DbEnumsMemberBehaviorActions.GPS.getNumVal());
        memberBehaviorIntent.putExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE", String.valueOf(anyLocationProv));
        context.startService(memberBehaviorIntent);
    }
}
