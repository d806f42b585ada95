package kr.co.lanleto.companity.common;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.session.UserValues;

public class AnalyticsHelper
{
    public static void initAnalytics(Context context)
    {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.a(null);
        analytics.a(UserValues.dsnBis + String.valueOf(UserValues.userSeq));
        analytics.a("Company", String.valueOf(UserValues.dsnBis));
    }
}
