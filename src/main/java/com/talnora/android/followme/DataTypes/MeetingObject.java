package com.talnora.android.followme.DataTypes;

import java.util.Date;
import java.util.List;

/**
 * A meeting the user set up
 */
public class MeetingObject
{
	public String subject;
	public Date start;
	/**
	 * Stays null until set.
	 */
	public List<MeetingParticipant> participants;
}
