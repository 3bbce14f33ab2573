/*
 * Stand-in for the Airship SDK (com.urbanairship), which no registry serves: a plain stand-in that keeps
 * what it is given. The app only calls it while Airship.isAirshipSupportRequired() is true.
 */
package com.urbanairship;

import com.urbanairship.contacts.Contact;
import com.urbanairship.push.PushManager;

public class UAirship
{
    private static final UAirship instance = new UAirship();

    private final PushManager pushManager = new PushManager();
    private final Contact contact = new Contact();

    public static UAirship shared()
    {
        return instance;
    }

    public PushManager getPushManager()
    {
        return pushManager;
    }

    public Contact getContact()
    {
        return contact;
    }
}
