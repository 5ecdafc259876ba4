/*
 * Links one participant of a meeting to the attendee's data.
 */
package com.talnora.android.followme.DataTypes;

public class MeetingParticipant
{
	public AttendeeData attendeeData;
}
