/*
 * Tests the event and exhibitor suggesters on a synced show. Seeds come from user rows: schedule
 * items seed events and exhibitor tags seed exhibitors. Each seed's track or category forms a
 * collection. Candidates are the other entities in those collections, minus seeds and rejected
 * entities. setUp opens the bundled show and syncs it from the fixture server, so each test starts
 * from the fixture data; one test then builds its own show database.
 */
package com.talnora.android.followme.Suggest;

import static org.junit.Assert.*;

import com.talnora.android.followme.AppTest;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShowFixture;
import com.talnora.android.followme.UserDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestTest extends AppTest
{

	@Before
	public void setUp() throws Exception
	{
		ShowFixture.openBundledShow();
		assertTrue(ShowFixture.syncShow(context));
	}

	/**
	 * Keeps the sample's order, so assertions against a list also check the order of the
	 * suggestions.
	 */
	private static List<String> ids(List<EntitySuggest.SelectedEntity> entities)
	{
		List<String> ids = new ArrayList<String>();
		for (EntitySuggest.SelectedEntity e : entities)
		{
			ids.add(e.id);
		}
		return ids;
	}

	@Test
	public void eventsAreSeededByTrackAndSampledFromThem()
	{
		// With no schedule items there are no seeds, so the sample is empty.
		assertTrue(new EventSuggest(context).sample(5).isEmpty());

		// Scheduling E2 makes it a seed, which places it in T-silicon's collection and indexes
		// words from its text, such as "lasers".
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isDeleted) VALUES ('E2', 0)");
		EventSuggest suggest = new EventSuggest(context);
		assertEquals(2, suggest.entityCount);
		assertEquals(1, suggest.collections.get("T-silicon").entities.size());
		assertTrue(suggest.entityWords.get("E2").contains("lasers"));
		List<EntitySuggest.SelectedEntity> sample = suggest.sample(5);
		// E3 is the only suggestion: it shares a track with the seed, and the seed itself is never
		// suggested.
		assertEquals(java.util.Arrays.asList("E3"), ids(sample));
		// The selected event carries the date, duration and location taken from the show data.
		EntitySuggest.SelectedEvent e3 = (EntitySuggest.SelectedEvent) sample.get(0);
		assertEquals(1809959400000L, e3.date.getTime());
		assertEquals(120, e3.duration);
		assertEquals("Ballroom A", e3.location);

		// add makes E3 a seed, so T-silicon grows to two entities and no candidate is left to
		// sample.
		suggest.add("E3");
		assertEquals(2, suggest.collections.get("T-silicon").entities.size());
		assertTrue(suggest.sample(5).isEmpty());

		// A rejectedEntities row of type event removes E3 from the candidates of a new suggester.
		UserDatabase.getDatabase(context).execSQL("INSERT INTO rejectedEntities (serverId, type) VALUES ('E3', 'event')");
		assertTrue(new EventSuggest(context).sample(5).isEmpty());
	}

	@Test
	public void exhibitorsAreSampledWithBoothsAndVisibleLogos()
	{
		// Tagging X3 seeds exhibitors, and X2 comes back with its booth as the location and its
		// logo URL built from the server URL.
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES ('X3', 0)");
		List<EntitySuggest.SelectedEntity> sample = new ExhibitorSuggest(context).sample(5);
		assertEquals(java.util.Arrays.asList("X2"), ids(sample));
		EntitySuggest.SelectedEvent x2 = (EntitySuggest.SelectedEvent) sample.get(0);
		assertEquals("205", x2.location);
		assertEquals(server.url() + "/files/logo-coherent.png", x2.image);

		// X3 gains a second category, and X5 has none, so adding X5 files it under
		// NULL_COLLECTION.
		FMDatabase.getDatabase(context).execSQL("INSERT INTO categoryAssignments VALUES ('X3', 'C-integration')");
		FMDatabase.getDatabase(context).execSQL("INSERT INTO exhibitors (serverId, name) VALUES ('X5', 'Uncategorized')");
		ExhibitorSuggest suggest = new ExhibitorSuggest(context);
		suggest.add("X5");
		assertTrue(suggest.collections.containsKey("NULL_COLLECTION"));
		for (EntitySuggest.SelectedEntity e : suggest.sample(5))
		{
			// Only X2 has a logo, so the image is non-null exactly when the id is X2.
			assertEquals(e.id.equals("X2"), ((EntitySuggest.SelectedEvent) e).image != null);
		}
		assertEquals(2, suggest.sample(5).size());
	}

	@Test
	public void theLargestCollectionsAreSampled() throws Exception
	{
		// The largest track is the one a map of the tracks lists last, so that it is sampled only
		// when the collections are sorted by size
		java.util.Map<String, Boolean> tracks = new java.util.HashMap<String, Boolean>();
		for (int t = 0; t < 7; t++)
		{
			tracks.put("T" + t, true);
		}
		// The key in the seventh position of the HashMap's key order becomes the largest track.
		String largest = new ArrayList<String>(tracks.keySet()).get(6);
		List<String> rows = new ArrayList<String>();
		for (String track : tracks.keySet())
		{
			// Each track gets one candidate event, C plus the track, and one candidate exhibitor,
			// CX plus the track.
			rows.add("INSERT INTO events (serverId, title, date, unlisted) VALUES ('C" + track + "', 'Candidate', 1900000000, 0)");
			rows.add("INSERT INTO eventTracks VALUES ('C" + track + "', '" + track + "')");
			// The tracks stand for exhibitor categories too
			rows.add("INSERT INTO exhibitors (serverId, name) VALUES ('CX" + track + "', 'Candidate')");
			rows.add("INSERT INTO categoryAssignments VALUES ('CX" + track + "', '" + track + "')");
			// The largest track gets three seeds and each other track one, which gives 6 + 3 = 9
			// seeds, the entityCount checked below.
			for (int s = 0; s < (track.equals(largest) ? 3 : 1); s++)
			{
				rows.add("INSERT INTO events (serverId, title, date, unlisted) VALUES ('S" + track + s + "', 'Seed', 1900000000, 0)");
				rows.add("INSERT INTO eventTracks VALUES ('S" + track + s + "', '" + track + "')");
				UserDatabase.getDatabase(context).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isDeleted) VALUES ('S" + track + s + "', 0)");
				rows.add("INSERT INTO exhibitors (serverId, name) VALUES ('SX" + track + s + "', 'Seed')");
				rows.add("INSERT INTO categoryAssignments VALUES ('SX" + track + s + "', '" + track + "')");
				UserDatabase.getDatabase(context).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES ('SX" + track + s + "', 0)");
			}
		}
		// The show database is built from these rows alone, while the seed rows were written
		// straight into the user database.
		ShowFixture.createShowDatabase(context, rows.toArray(new String[0]));
		EventSuggest suggest = new EventSuggest(context);
		assertEquals(9, suggest.entityCount);
		List<String> sampled = ids(suggest.sample(10));
		// Seven tracks each offer a candidate, yet sample(10) returns 5, and the largest track's
		// candidate must be among them.
		assertEquals(5, sampled.size());
		assertTrue(sampled.contains("C" + largest));
		sampled = ids(new ExhibitorSuggest(context).sample(10));
		assertEquals(5, sampled.size());
		assertTrue(sampled.contains("CX" + largest));
		// 10 × 3/9 ≈ 3.33 gives 4, and 1 × 0.01 gives 1, so a collection's share of the sample is
		// rounded up.
		assertEquals(4, suggest.sampleSize(10, 3f / 9, 5));
		assertEquals(1, suggest.sampleSize(1, 0.01f, 5));
	}
}
