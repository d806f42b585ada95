/*
 * Points Firebase Analytics at the current session. The user ID is dsnBis joined directly to
 * userSeq, with no separator. The Company user property holds dsnBis.
 */
package kr.co.lanleto.companity.common;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.session.UserValues;

public class AnalyticsHelper
{
    public static void initAnalytics(Context context)
    {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.setUserId(null);
        analytics.setUserId(UserValues.dsnBis + String.valueOf(UserValues.userSeq));
        analytics.setUserProperty("Company", String.valueOf(UserValues.dsnBis));
    }
}
