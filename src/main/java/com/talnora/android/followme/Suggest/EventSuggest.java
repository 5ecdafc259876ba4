/*
 * Suggests upcoming events from the tracks of the events the user has bookmarked. The constructor
 * calls populate, which clears the inherited maps and counter, then fills them from the user's
 * schedule and reads the rejected event ids. The bookmarked events are grouped into CollectionData
 * entries keyed by trackId, with "NULL_COLLECTION" for events that have no track. sample then
 * draws random events from the largest of these groups. collections(entity) looks up a single
 * event's tracks in the same way.
 */
package com.talnora.android.followme.Suggest;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Language;
import com.talnora.android.followme.Utils.Units;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventSuggest extends EntitySuggest {
	/**
	 * Ids of the user's bookmarked events; it is read from the user database only while still
	 * null, so later populate calls reuse it together with the ids appended by add.
	 */
	protected List<String> bookmarked;
	
	public EventSuggest(Context context) {
		super(context);
		this.TYPE = "event";
		populate();
	}
	
	@Override
	public void populate() {
		// The reset must happen before populateBookmarkedItems, which adds to collections and
		// increments entityCount; without it a second populate would count every bookmark twice.
		this.collections = new HashMap<String, EntitySuggest.CollectionData>();
		this.frequencies = new HashMap<String, Float>();
		this.entityWords = new HashMap<String, Set<String>>();
		this.entityCount = 0;
		this.rejected = new HashSet<String>();
		
		populateBookmarkedItems();
		populateRejectedItems();
	}
	
	@Override
	public void add(String entity) {
		super.add(entity);
		
		// Appended so that a later populate still groups this event, since the bookmark list is
		// not reread from the database once it exists.
		bookmarked.add(entity);
	}

	@Override
	protected List<SelectedEntity> collections(String entity) {
		// The LEFT JOIN gives one row per track, so an event in two tracks yields two
		// SelectedEntity objects, and an event with no track still yields one row with a null
		// trackId; an unknown id gives an empty list.
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT e.title, et.trackId "
				+ "FROM events e "
				+ "LEFT JOIN eventTracks et ON e.serverId = et.eventId "
				+ "WHERE e.serverId = ?",
				new String[] { entity });
		List<SelectedEntity> entities = new ArrayList<SelectedEntity>();
		while (results.moveToNext()) {
			SelectedEntity e = new SelectedEntity();
			e.type = this.TYPE;
			e.id = entity;
			e.title = results.getString(0);
			e.collectionId = !results.isNull(1) ? results.getString(1) : "NULL_COLLECTION";
			entities.add(e);
		}
		
		return entities;
	}
	
	@Override
	protected List<SelectedEntity> sample(int max) {
		List<CollectionData> collectionList = new ArrayList<CollectionData>();
		collectionList.addAll(collections.values());
		// Sorts by bookmark count, largest first, so the loop below visits the biggest groups;
		// ties keep the HashMap's iteration order.
		Collections.sort(collectionList, new Comparator<CollectionData>() {
			@Override
			public int compare(CollectionData cd1, CollectionData cd2) {
				if (cd1.entities.size() > cd2.entities.size()) return -1;
				if (cd2.entities.size() > cd1.entities.size()) return 1;
				return 0;
			}
		});
		
		// At most five collections are sampled: 8 collections give 5 iterations, 2 give 2, and
		// none leaves the result empty.
		int collectionCount = Math.min(collections.size(), 5);
		Set<SelectedEvent> entities = new HashSet<SelectedEvent>();
		Set<String> ids = new HashSet<String>();
		// Current time in seconds, matching e.date, which is stored in seconds as the conversion
		// below shows.
		String nowString = Long.toString((new Date().getTime() / 1000));

		for (int i = 0; i < collectionCount; i++) {
			CollectionData cd = collectionList.get(i);
			// This number tells us roughly, "how many entities do I need
			// to sample from this collection?"
			int samplingCount = sampleSize(max, (float)cd.entities.size() / entityCount, collectionCount);
			
			String excludeString = null;
			
			Set<String> excludeSet = new HashSet<String>();
			excludeSet.addAll(rejected);
			// Rejected events and the events already bookmarked in this track are left out of the
			// query.
			excludeSet.addAll(cd.entities);
			excludeString = Units.joinWithQuotes(excludeSet, ", ");
			
			QueryResults results;
			
			// A separate query is needed for the no-track group because "et.trackId = ?" can never
			// match NULL.
			if (!"NULL_COLLECTION".equals(cd.id)) {
				results = FMDatabase.getDatabase(ctx).rawQuery(String.format(
						"SELECT DISTINCT e.serverId, e.title, et.trackId, e.date, e.duration, e.locationDescription "
						+ "FROM events e "
						+ "LEFT JOIN eventTracks et ON e.serverId = et.eventId "
						+ "WHERE e.parentId IS NULL AND e.unlisted = 0 AND et.trackId = ? AND e.serverId NOT IN (%s)"
						+ " AND e.date >= ? "
						+ "ORDER BY RANDOM() "
						+ "LIMIT ?",
						excludeString),
						new String[] { cd.id, nowString, String.valueOf(samplingCount) });
			}
			
			else {
				results = FMDatabase.getDatabase(ctx).rawQuery(String.format(
						"SELECT DISTINCT e.serverId, e.title, et.trackId, e.date, e.duration, e.locationDescription "
						+ "FROM events e "
						+ "LEFT JOIN eventTracks et ON e.serverId = et.eventId "
						+ "WHERE e.parentId IS NULL AND e.unlisted = 0 AND et.trackId IS NULL AND e.serverId NOT IN (%s)"
						+ " AND e.date >= ? "
						+ "ORDER BY RANDOM() "
						+ "LIMIT ?",
						excludeString),
						new String[] { nowString, String.valueOf(samplingCount) });
			}
			
			while (results.moveToNext()) {
				String id = results.getString(0);
				
				// If we encounter an entity that we've seen from a different category,
				// we don't want to double-count it
				if (ids.contains(id)) {
					continue;
				}
				
				ids.add(id);
				
				SelectedEvent e = new SelectedEvent();
				e.type = this.TYPE;
				e.id = id;
				e.title = results.getString(1);
				e.collectionId = !results.isNull(2) ? results.getString(2) : "NULL_COLLECTION";
				e.date = new Date(results.getLong(3) * 1000);
				e.duration = results.getLong(4);
				e.location = !results.isNull(5) ? results.getString(5) : null;

				entities.add(e);
			}
		}
		
		// The returned order follows the HashSet, not the random order of the queries.
		return new ArrayList<SelectedEntity>(entities);
	}

	protected void populateBookmarkedItems() {
		if (bookmarked == null) {
			bookmarked = new ArrayList<String>();
	    	Cursor c = null;
	    	try {
	    		c = UserDatabase.getDatabase(ctx).rawQuery(
	    				"SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted <> 1 AND scheduleServerId IS NOT NULL",
	    				null);
	    		while (c.moveToNext()) {
	    			bookmarked.add(c.getString(0));
	    		}
	    	} 
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	} 
	    	finally {
	    		// The cursor is closed even if reading fails; errors are only printed, so the list
	    		// keeps any rows read before the failure.
	    		if (c != null) { IoUtils.closeSilently(c); }
	    	}
		}
    	
    	
		// With no bookmarks, collections stays empty and sample returns nothing.
		if (bookmarked.size() < 1) {
			return;
		}
		
		String joined = Units.joinWithQuotes(bookmarked, ", ");
		
		QueryResults result = FMDatabase.getDatabase(ctx).rawQuery("SELECT e.serverId, e.title, et.trackId FROM events e "
				+ "LEFT JOIN eventTracks et ON e.serverId = et.eventId WHERE e.serverId IN (" + joined + ")", null);
		
		while (result.moveToNext()) {
			
			String eventId = result.getString(0);
			String title = result.getString(1);
			String category = null;
			if (!result.isNull(2)) {
				category = result.getString(2);
			} else {
				category = "NULL_COLLECTION";
			}
			
			// Counted per joined row, so an event in two tracks adds 2 and is listed in both
			// collections.
			entityCount += 1;
			CollectionData data = collections.get(category);
			
			if (data == null) {
				data = new CollectionData(category);
			}
			
			data.add(eventId);
			collections.put(category, data);
			
			// An event repeated over several track rows has its title words added only once.
			if (!entityWords.containsKey(eventId)) {
				addWords(eventId, Language.words(title));
			}
					
		}
	}
	
	protected void populateRejectedItems() {
		rejected = new HashSet<String>();
		
		Cursor c = null;
		
		try {
			// TYPE is set in the constructor before populate runs, so only rows of type "event"
			// are read here.
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM rejectedEntities WHERE type = '" + TYPE + "'", null);
			while (c.moveToNext()) {
				rejected.add(c.getString(0));
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) { IoUtils.closeSilently(c); }
		}
	}
}
