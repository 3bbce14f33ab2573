/*
 * Stand-in for the Airship SDK (com.urbanairship), which no registry serves: a plain stand-in that keeps
 * what it is given. The app only calls it while Airship.isAirshipSupportRequired() is true.
 */
package com.urbanairship.push;

public class PushManager
{
    public boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled)
    {
        userNotificationsEnabled = enabled;
    }
}
