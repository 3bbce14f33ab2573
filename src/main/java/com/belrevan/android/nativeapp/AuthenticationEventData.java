/*
 * Holds a message id and its text for one authentication event.
 */
package com.belrevan.android.nativeapp;

public class AuthenticationEventData  {

	public int MsgId;
	public CharSequence Message;

	public AuthenticationEventData(){}

	public AuthenticationEventData(int msgId, CharSequence errString) {
		MsgId=msgId;
		Message=errString;
	}
}
