/*
 * Stand-in for the Optimove SDK (com.optimove.android), which no registry serves. It keeps what the app
 * gives it (user, email, events, screen visits, push opt-in) in public fields where a run can read them.
 */
package com.optimove.android.optimobile;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** An opened push: the data it carried. */
public class PushMessage implements Parcelable
{
    private final Bundle data;

    PushMessage(Bundle data)
    {
        this.data = data;
    }

    public Bundle getData()
    {
        return data;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeBundle(data);
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>()
    {
        @Override
        public PushMessage createFromParcel(Parcel parcel)
        {
            return new PushMessage(parcel.readBundle(PushMessage.class.getClassLoader()));
        }

        @Override
        public PushMessage[] newArray(int size)
        {
            return new PushMessage[size];
        }
    };
}
