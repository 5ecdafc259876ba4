/*
 * Suggests exhibitors from the categories of the exhibitors the user has tagged. The constructor's
 * populate call clears the inherited maps and counter, groups the tagged exhibitors into
 * CollectionData entries keyed by categoryId, with "NULL_COLLECTION" for uncategorised ones, and
 * loads rejected exhibitor ids. sample queries random exhibitors from up to five of the largest
 * categories and fills in booth locations and logo images. Unlike events, there is no date or
 * listing filter, and results are kept in query order.
 */
package com.talnora.android.followme.Suggest;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.ExhibitorsListFragment;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Language;
import com.talnora.android.followme.Utils.Units;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExhibitorSuggest extends EntitySuggest {

	/**
	 * Tagged exhibitor ids, read from userExhibitorTags only while the list is still null; later
	 * populate calls reuse it together with ids appended by add.
	 */
	protected List<String> bookmarked;

	public ExhibitorSuggest(Context context) {
		super(context);
		this.TYPE = "exhibitor";
		populate();
	}
	
	@Override
	public void populate() {
		// Cleared before populateBookmarkedItems adds to collections and entityCount, so repeating
		// populate does not double the counts.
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
		
		// Kept in the list so the exhibitor is grouped by its categories on the next populate,
		// which does not reread the tags.
		bookmarked.add(entity);
	}
	
	@Override
	protected List<SelectedEntity> collections(String entity) {
		// One row per category assignment; an exhibitor without any category still gives one row
		// whose categoryId is null and becomes "NULL_COLLECTION".
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT e.name, c.categoryId " +
				"FROM exhibitors e " +
				"LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId " +
				"WHERE e.serverId = ?",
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
		// Largest categories first, so the loop below uses the five most-tagged ones; ties follow
		// the HashMap's order.
		Collections.sort(collectionList, new Comparator<CollectionData>() {
			@Override
			public int compare(CollectionData cd1, CollectionData cd2) {
				if (cd1.entities.size() > cd2.entities.size()) return -1;
				if (cd2.entities.size() > cd1.entities.size()) return 1;
				return 0;
			}
		});
		
		// Exhibitor ids whose logos must not be shown; only the presence of a key is checked
		// below.
		Map<String,Boolean> attribs = ExhibitorsListFragment.getExhibitorAttriHideLogos(ctx);
		
		int collectionCount = Math.min(collections.size(), 5);
		List<SelectedEntity> entities = new ArrayList<SelectedEntity>();
		Set<String> ids = new HashSet<String>();

		for (int i = 0; i < collectionCount; i++) {
			CollectionData cd = collectionList.get(i);
			// This number tells us roughly, "how many entities do I need
			// to sample from this collection?"
			int samplingCount = sampleSize(max, (float)cd.entities.size() / entityCount, collectionCount);
			
			String excludeString = null;
			
			Set<String> excludeSet = new HashSet<String>();
			excludeSet.addAll(rejected);
			// Excludes rejected exhibitors and those already tagged in this category.
			excludeSet.addAll(cd.entities);
			excludeString = Units.joinWithQuotes(excludeSet, ", ");

			QueryResults results;
			
			// Uncategorised exhibitors need their own "IS NULL" query, since "= ?" never matches a
			// NULL categoryId.
			if (!"NULL_COLLECTION".equals(cd.id)) {
				results = FMDatabase.getDatabase(ctx).rawQuery(String.format(
						"SELECT DISTINCT e.serverId, e.name, c.categoryId, e.boothNumbers, e.logoUrl " +
						"FROM exhibitors e "
						+ "LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId "
						+ "WHERE c.categoryId = ? AND e.serverId NOT IN (%s) "
						+ "ORDER BY RANDOM() "
						+ "LIMIT ?",
						excludeString),
						new String[] { cd.id, String.valueOf(samplingCount) });
			}
			
			else {
				results = FMDatabase.getDatabase(ctx).rawQuery(String.format(
						"SELECT DISTINCT e.serverId, e.name, c.categoryId, e.boothNumbers, e.logoUrl " +
						"FROM exhibitors e "
						+ "LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId "
						+ "WHERE c.categoryId IS NULL AND e.serverId NOT IN (%s) "
						+ "ORDER BY RANDOM() "
						+ "LIMIT ?",
						excludeString),
						new String[] { String.valueOf(samplingCount) });
			}
			
			while (results.moveToNext()) {
				String id = results.getString(0);
				
				// If we encounter an entity that we've seen from a different category,
				// we don't want to double-count it
				if (ids.contains(id)) {
					continue;
				}
				
				ids.add(id);
				
				// The SelectedEvent type is reused for exhibitors; it carries the location and
				// image fields set below.
				SelectedEvent e = new SelectedEvent();
				e.id = id;
				e.title = results.getString(1);
				e.collectionId = !results.isNull(2) ? results.getString(2) : "NULL_COLLECTION";
				e.type = this.TYPE;
				if (!results.isNull(3)) {
					// The stored booth numbers are split on commas and joined again with ","; if
					// that fails the location becomes an empty string.
					ArrayList<String> booths = new ArrayList<String>(Arrays.asList(results.getString(3).split(",")));
					try{
						e.location = Units.join(booths, ",");
					}catch(Exception ex){
						ex.printStackTrace();
						e.location = "";
					}
				}
				// A logo is shown only when a URL exists and the exhibitor is not in the
				// hidden-logo map; otherwise image is null.
				if(!results.isNull(4) && !attribs.containsKey(e.id)){
					String logo_url = results.getString(4);
					Uri localUri = ImageCaching.localURLForURL(ctx, logo_url, false);
					// When ImageCaching returns no local Uri, the remote logo URL is used
					// directly.
					if(localUri == null){
						e.image = logo_url;
					}
					else{
						e.image = localUri.toString();
					}
				}else{
					e.image = null;
				}

				entities.add(e);
			}
		}
		
		// The list keeps the categories' order and each query's random order.
		return entities;
	}
	
	protected void populateBookmarkedItems() {
		if (bookmarked == null) {
			bookmarked = new ArrayList<String>();
	    	Cursor c = null;
	    	try { 
	    		c = UserDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted <> 1 AND exhibitorServerId IS NOT NULL", null);
	    		while (c.moveToNext()) {
	    			bookmarked.add(c.getString(0));
	    		}
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	} 
	    	finally {
	    		// The cursor is closed on success and on failure; exceptions are only printed,
	    		// leaving whatever ids were read.
	    		if (c != null) { IoUtils.closeSilently(c); }
	    	}
		}
    	
    	
		// No tags means no collections, so sample returns an empty list.
		if (bookmarked.size() < 1) {
			return;
		}
		
		String joined = Units.joinWithQuotes(bookmarked, ", ");
		
		QueryResults result = FMDatabase.getDatabase(ctx).rawQuery("SELECT e.serverId, e.name, c.categoryId " +
				"FROM exhibitors e " +
				"LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId " +
				"WHERE e.serverId IN (" + joined + ")", null);
		
		while (result.moveToNext()) {
			
			String exhibitorId = result.getString(0);
			String title = result.getString(1);
			String category = null;
			if (!result.isNull(2)) {
				category = result.getString(2);
			} else {
				category = "NULL_COLLECTION";
			}
			
			// Counted once per category row, so an exhibitor in three categories adds 3 and is
			// stored in three collections.
			entityCount += 1;
			CollectionData data = collections.get(category);
			
			if (data == null) {
				data = new CollectionData(category);
			}
			
			data.add(exhibitorId);
			collections.put(category, data);
			
			// Title words are registered only once per exhibitor, even across several category
			// rows.
			if (!entityWords.containsKey(exhibitorId)) {
				addWords(exhibitorId, Language.words(title));
			}
					
		}
	}

	
	protected void populateRejectedItems() {
		rejected = new HashSet<String>();
		
		Cursor c = null;
		
		try {
			// TYPE was set to "exhibitor" before populate ran, so only exhibitor rejections are
			// loaded.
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
