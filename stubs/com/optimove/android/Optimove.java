/*
 * Stand-in for the Optimove SDK (com.optimove.android), which no registry serves. It keeps what the app
 * gives it (user, email, events, screen visits, push opt-in) in public fields where a run can read them.
 */
package com.optimove.android;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Optimove
{
    private static Optimove instance;

    public final OptimoveConfig config;
    public String userId;
    public String userEmail;
    /** Each reported event: its name, then its parameters (an empty map when none were given). */
    public final List<Object[]> events = new ArrayList<Object[]>();
    /** Each screen visit: its name, then its URL. */
    public final List<String[]> screenVisits = new ArrayList<String[]>();
    public boolean pushDeviceTokenRequested;

    private Optimove(OptimoveConfig config)
    {
        this.config = config;
    }

    public static void initialize(Application application, OptimoveConfig config)
    {
        instance = new Optimove(config);
    }

    public static Optimove getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("Optimove.initialize has not been called");
        }
        return instance;
    }

    public void registerUser(String userId, String email)
    {
        this.userId = userId;
        this.userEmail = email;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setUserEmail(String email)
    {
        this.userEmail = email;
    }

    public void reportEvent(String name)
    {
        reportEvent(name, Collections.<String, Object>emptyMap());
    }

    public void reportEvent(String name, Map<String, Object> parameters)
    {
        events.add(new Object[] {name, parameters});
    }

    public void reportScreenVisit(String screenName, String screenUrl)
    {
        screenVisits.add(new String[] {screenName, screenUrl});
    }

    public void pushRequestDeviceToken()
    {
        pushDeviceTokenRequested = true;
    }
}
