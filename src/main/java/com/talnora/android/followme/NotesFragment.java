package com.talnora.android.followme;

/**
 * The notes screen; only the name of its e-mail template is here
 */
public class NotesFragment
{
	/**
	 * The same name for every show and user.
	 */
	public static String getNotesTemplateName()
	{
		return "group_notes_email";
	}
}
