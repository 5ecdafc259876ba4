package com.talnora.android.followme.DataTypes;

/**
 * An attendee of the show
 */
public class AttendeeData
{
	/**
	 * Reached from meetings through MeetingParticipant.attendeeData.
	 */
	public String name;
}
