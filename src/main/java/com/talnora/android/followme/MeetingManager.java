/*
 * Reads the user's saved meetings from the user database in start order and turns each row into a
 * MeetingObject whose participants carry only a name.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeetingManager
{
	/**
	 * The meetings the user set up, with their participants
	 */
	public static List<MeetingObject> getAllMeetingObjects(Context context)
	{
		List<MeetingObject> meetings = new ArrayList<MeetingObject>();
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT subject, start, participants FROM userMeetingObjects ORDER BY start", null);
		try
		{
			while (c.moveToNext())
			{
				MeetingObject meeting = new MeetingObject();
				meeting.subject = c.isNull(0) ? "" : c.getString(0);
				// start is stored in seconds while Date wants milliseconds, e.g. 90 becomes 90000.
				meeting.start = new Date(c.getLong(1) * 1000);
				// A null participants column leaves participants as the object sets it; otherwise
				// the column is a JSON array of name strings.
				if (!c.isNull(2))
				{
					JSONArray names = new JSONArray(c.getString(2));
					meeting.participants = new ArrayList<MeetingParticipant>();
					for (int i = 0; i < names.length(); i++)
					{
						MeetingParticipant participant = new MeetingParticipant();
						participant.attendeeData = new AttendeeData();
						participant.attendeeData.name = names.getString(i);
						meeting.participants.add(participant);
					}
				}
				meetings.add(meeting);
			}
		} catch (Exception e)
		{
			// Any failure, such as bad participant JSON, is reported silently, and the meetings
			// read before it are still returned.
			FMApplication.handleSilentException(e);
		} finally
		{
			c.close();
		}
		return meetings;
	}
}
