/*
 * Stand-in for the Airship SDK (com.urbanairship), which no registry serves: a plain stand-in that keeps
 * what it is given. The app only calls it while Airship.isAirshipSupportRequired() is true.
 */
package com.urbanairship.contacts;

public class Contact
{
    public String namedUserId;

    public void identify(String namedUserId)
    {
        this.namedUserId = namedUserId;
    }
}
