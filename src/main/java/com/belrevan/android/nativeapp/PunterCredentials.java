/*
 * Holds a user name and password in public fields, and the no-argument constructor leaves both
 * null.
 */
package com.belrevan.android.nativeapp;

public class PunterCredentials
{
    public String UserName;
    public String UserPassword;

    public PunterCredentials(){}

    public PunterCredentials(String userName, String userPassword)
    {
        UserName = userName;
        UserPassword = userPassword;
    }
}
