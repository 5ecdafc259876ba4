/*
 * Keeps a per-metro SQLite store of ads downloaded as JSON from the sync server, and picks one to
 * show by weighted random choice. getDatabase opens the connection, and reopens it whenever the
 * abbreviation reported by SyncEngine differs from the one it last served. synchronize downloads
 * the ad list inside one transaction, upserts each ad by its serverId, rebuilds its creatives and
 * regions, and marks ads that are not listed as no longer live. It then calls reload, which caches
 * the live ads and the sum of their biases in static fields. getNextAd draws from that cache, so
 * the static state is shared by every caller.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEngine {
	
	/**
	 * The open connection. It belongs to the metro named in dbAbbr.
	 */
	private static SQLiteDatabase mDB;
	/**
	 * Abbreviation that mDB was last returned for. Null forces getDatabase to open the file again.
	 */
	private static String dbAbbr;
	
	/**
	 * Created lazily on the first draw in getNextAd.
	 */
	private static Random adGenerator;
	/**
	 * Live ads read by reload. Null means not loaded yet, and getNextAd then calls reload before
	 * drawing.
	 */
	private static ArrayList<Ad> activeAds;
	/**
	 * Sum of the bias of every ad in activeAds. It is the exclusive upper bound of the random draw
	 * in getNextAd.
	 */
	private static int totalBias;
	
	/**
	 * When false, reload and getNextAd return at once and the cached ads are left as they are.
	 */
	static boolean isEnabled;
	
	/**
	 * The file name contains the metro abbreviation, so each metro keeps its own ads database.
	 */
	public static File getDatabasePath(Context context) {
		return ShellUtils.getDatabasePath(context, "advertising-" + SyncEngine.abbreviation(context) + ".sqlite3");
	}
	
	/**
	 * Clearing dbAbbr as well as mDB makes the next getDatabase call open the file again.
	 */
	public static void resetDatabase() {
		
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
		dbAbbr = null;
	}
	
	/**
	 * The next getNextAd call sees null and rebuilds the list from the database.
	 */
	public static void resetActiveAds() {
		activeAds = null;
		totalBias = 0;
	}
	
	public static void setEnabled(boolean enabled) {
		
		isEnabled = enabled;
	}
	
	 /**
	  * Opens the file when there is no connection, no recorded abbreviation, or the current metro
	  * differs from the recorded one; otherwise it returns the cached connection.
	  */
	 public static SQLiteDatabase getDatabase(Context context) {
		
		if (mDB == null || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(context))) {
			
			mDB = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(context), null);
		    
		    // Every statement uses IF NOT EXISTS, so running them on each open leaves existing
		    // tables and rows untouched.
		    mDB.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
		    mDB.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT COLLATE NOCASE, bannerImageURL TEXT COLLATE NOCASE, metro TEXT COLLATE NOCASE, vendor TEXT COLLATE NOCASE, isFavorite INTEGER, listingId TEXT COLLATE NOCASE, show TEXT COLLATE NOCASE, platform TEXT COLLATE NOCASE, live INTEGER, bias INTEGER, landingPageURL TEXT COLLATE NOCASE, exhibitorId TEXT COLLATE NOCASE, serverId TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE, action TEXT)");
		    mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreatives (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, name TEXT COLLATE NOCASE, imageURL TEXT COLLATE NOCASE, width REAL, height REAL)");
		    mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreativeRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adCreativeId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");

		    // Older databases may lack the action column on ads
		    try {
		    	// Only whether the query throws matters here, so the cursor is closed at once.
		    	mDB.rawQuery("SELECT action FROM ads LIMIT 1", null).close();
			} catch (Exception e) {
				mDB.execSQL("ALTER TABLE ads ADD COLUMN action TEXT");
			}
		}
		
		// Recording the abbreviation lets later calls for the same metro reuse the connection.
		dbAbbr = SyncEngine.abbreviation(context);
		
		return mDB;
	}
	
	public static void synchronize(Context context) {
		
		// A null context returns before anything runs, including the final reload.
		if (context == null) {
			return;
		}
		
		SQLiteDatabase db = getDatabase(context);
		
		if (db == null) {
			return;
		}
		else {
			// All deletes, inserts and updates below share this transaction. Any exception skips
			// setTransactionSuccessful, so endTransaction rolls the whole sync back.
			db.beginTransaction();
		}
		
		HttpURLConnection conn = null;
		try {
			// Request path is the server URL, then the metro abbreviation, then /ads/android.json.
			URL url = new URL(SyncEngine.getServerUrl(context) + "/" + 
							  SyncEngine.abbreviation(context) + "/ads/android.json");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
	        byte[] buf = new byte[1024];
	        while (true) {
	            // read returns -1 at end of stream, so any result at or below zero ends the loop.
	            int read = in.read(buf);
	            if (read <= 0) {
	                break;
	            }
	            body.write(buf, 0, read);
	        }
	        
	        String jsonString = body.toString("UTF-8");
		    
		    JSONObject json = new JSONObject(jsonString);
		    
		    // Ads without a server id can never match a row in the answer, so they are removed
		    // before matching.
		    db.execSQL("DELETE FROM ads WHERE serverId IS NULL OR serverId = ?", new String[] {""});
		    
		    // A missing rows array, or a row without id or value, throws and rolls back the whole
		    // sync.
		    JSONArray rows = json.getJSONArray("rows");
		    // The server ids of the ads stored from this answer
		    List<String> listed = new ArrayList<String>();
		    
		    for (int i = 0; i < rows.length(); i++) {
		    	
		    	JSONObject row = rows.getJSONObject(i);
		    	
		    	String serverId = row.getString("id");
		    	JSONObject value = row.getJSONObject("value");
		    	
		    	long adId = -1;
		        Cursor c = null;
		        try {
			    	// A match means the ad is updated, not inserted. Its regions, creatives and
			    	// creative regions are deleted first so they can be rebuilt from this answer.
			    	c = db.rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] {serverId});
			    	if (c.moveToFirst()) {
			    		adId = c.getLong(0);
			    		
			    		// A failure while clearing child rows is only reported; the ad itself is
			    		// still upserted below.
			    		try {
			    			db.execSQL("DELETE FROM adRects WHERE adId = ?", new String[] {Long.toString(adId)});
			    			
				    		Cursor c2 = db.rawQuery("SELECT rowid FROM adCreatives WHERE adId = ?", new String[] {Long.toString(adId)});
				    		while (c2.moveToNext()) {
				    			
				    			long rowid = c2.getLong(0);
				    			db.execSQL("DELETE FROM adCreativeRects WHERE adCreativeId = ?", new String[] {Long.toString(rowid)});
				    			db.execSQL("DELETE FROM adCreatives WHERE adId = ?", new String[] {Long.toString(adId)});
				    		}
				    		c2.close();
			    		
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
			    	}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
		        finally{
			        if(c!=null)c.close();
		        }
		    	
		    	String abbreviation = value.optString("metro_id");
		    	String show = value.optString("show_id");
		    	
		    	String exhibitorId  = value.optString("exhibitor_id");
		    	String type  		= value.optString("ad_type");
		    	String status		= value.optString("status");
		    	// An absent live key counts as live, because the default is 1.
		    	boolean live 		= value.optInt("live", 1) != 0;
		    	String vendor		= value.optString("vendor");
		    	int bias 			= value.optInt("bias");
		    	
		    	// banner_url is preferred. Only when that key is absent is banner_320x55_url used;
		    	// if both are absent the value stays null.
		    	String bannerImageURL = value.has("banner_url") ? value.optString("banner_url") : null;
		    	if (bannerImageURL == null && value.has("banner_320x55_url")){
		    		bannerImageURL = value.optString("banner_320x55_url");
		    	}
		    	String landingPageURL = value.has("landing_page_320x417_url") ? value.optString("landing_page_320x417_url") : null;
		    	
		    	String bannerAction	= value.optString("banner_action");
		    	
		    	// Ads without a banner are not added to listed, so the update after the loop marks
		    	// them not live.
		    	if (bannerImageURL == null || bannerImageURL.length() < 1) {
		    		continue;
		    	}
		    	listed.add(serverId);
		    	
		    	ImageCaching.cacheURL(context, bannerImageURL, null);
		    	
		    	// adId is still -1 only when no row matched serverId above.
		    	if (adId == -1) {
		    		db.execSQL("INSERT INTO ads (metro, show, exhibitorId, type, status, live, vendor, bias, bannerImageURL, landingPageURL, action, serverId) values " +
		   				   			 	  "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
		   				   				new String[] {abbreviation, show, exhibitorId, type, status, live ? "1" : "0", vendor, Integer.toString(bias), bannerImageURL,
		   													landingPageURL, bannerAction, serverId});
		    		Cursor c2 = null;
		    		try {
		    			// The new rowid becomes the parent key for the creatives and regions
		    			// stored below.
		    			c2 = db.rawQuery("SELECT last_insert_rowid()", null);
		    			c2.moveToFirst();
		    			adId = c2.getLong(0);
					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					}
					finally {
						if(c2!=null)c2.close();
					}
				}
		    	else {
		    		// isFavorite and serverId are not in this update, so a stored favorite flag
		    		// survives a sync.
		    		db.execSQL("UPDATE ads SET metro = ?, show = ?, exhibitorId = ?, type = ?, status = ?, live = ?, vendor = ?, bias = ?, bannerImageURL = ?, landingPageURL = ?, action = ? WHERE rowid = ?",
	    				   new String[] {abbreviation, show, exhibitorId, type, status, live ? "1" : "0", vendor, Integer.toString(bias), bannerImageURL,
	    						   			landingPageURL, bannerAction, Long.toString(adId)});
				}
		    	
		    	// When creatives are present, landing_page_regions is ignored; regions are stored
		    	// on the ad itself only when creatives is absent.
		    	JSONArray creatives = value.optJSONArray("creatives");
		    	if (creatives != null) {
		    		for (int j = 0; j < creatives.length(); j++) {
			    		synchronizeAdCreative(context, db, adId, creatives.optJSONObject(j));
					}
				} else {
					JSONArray regions = value.optJSONArray("landing_page_regions");
					if (regions != null) {
						for(int j = 0; j < regions.length(); j++) {
							synchronizeAdRect(context, db, adId, regions.getJSONObject(j), false);
						}
					}
				}
		    }
		    // An ad the server no longer lists, or lists without a banner, is no longer served.
		    db.execSQL("UPDATE ads SET live = 0 WHERE serverId NOT IN (" + QueryBuilder.createQueryPlaceholders(listed.size()) + ")", listed.toArray());

		    // Reached only when every row was handled without an exception.
		    db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			SyncEngine.filterExceptions(e);
			System.out.println("Exception occurred while downloading ads.");
		} finally {
			db.endTransaction();
			// Disconnecting also closes the response stream.
			if (conn != null) conn.disconnect();
		}
		
		// Runs whether or not the sync succeeded, so the cache always reflects what the database
		// holds after the commit or rollback.
		reload(context);
		
	}
	
	/**
	 * Requests caching of every stored banner, landing page and creative image, including images
	 * of ads that are not live. Null and empty URLs are skipped. The two queries have separate try
	 * blocks, so a failure in the first does not stop the second.
	 */
	public static void cacheAdImages(Context context) {
		
		Cursor c = null;
		try {
			
			c = getDatabase(context).rawQuery("SELECT bannerImageURL, landingPageURL FROM ads", null);
			while (c.moveToNext()) {
				
				if (!c.isNull(0) && c.getString(0).length() > 0) {
					ImageCaching.cacheURL(context, c.getString(0), null);
				}
				
				if (!c.isNull(1) && c.getString(1).length() > 0) {
					ImageCaching.cacheURL(context, c.getString(1), null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		c = null;
		try {
			
			c = getDatabase(context).rawQuery("SELECT imageURL FROM adCreatives", null);
			while (c.moveToNext()) {
				
				if (!c.isNull(0) && c.getString(0).length() > 0) {
					ImageCaching.cacheURL(context, c.getString(0), null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Replaces the cache with every live ad and sums their biases. For example, biases 3, 0 and 5
	 * give a totalBias of 8. An exception keeps whatever rows were added before it.
	 */
	public static void reload(Context context) {
		
		if(!isEnabled) {
			return;
		}
		
		activeAds = new ArrayList<Ad>();
		totalBias = 0;
		
		Cursor c = null;
		try {
			// platform, status, metro and show are not selected, so they stay null on the cached
			// ads.
			c = getDatabase(context).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, " +
											  "live, bias, action FROM ads WHERE live <> 0", null);
			while (c.moveToNext()) {
				
				Ad ad = new Ad();
				ad.rowid			= c.getLong(0);
				ad.bannerImageURL	= c.getString(1);
				ad.vendor			= c.getString(2);
				ad.landingPageURL	= c.getString(3);
				ad.exhibitorId		= c.getString(4);
				ad.serverId			= c.getString(5);
				ad.type				= c.getString(6);
				ad.isFavorite		= c.getInt(7) != 0;
				ad.isLive			= c.getInt(8) != 0;
				ad.bias				= c.getInt(9);
				ad.action			= c.getString(10);
				
				activeAds.add(ad);
				
				totalBias += ad.bias;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if(c!=null) c.close();
		}
	}
	
	/**
	 * Reads one ad by rowid whether or not it is live. Returns null when no row matches or the
	 * query fails.
	 */
	public static Ad load(Context context, long adId) {
		Ad ad = null;
		Cursor c = null;
		try {
			c = getDatabase(context).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, " +
											  "live, bias, action FROM ads WHERE rowid = ?", new String[] {Long.toString(adId)});
			if (c.moveToFirst()) {
				
				ad = new Ad();
				ad.rowid			= c.getLong(0);
				ad.bannerImageURL	= c.getString(1);
				ad.vendor			= c.getString(2);
				ad.landingPageURL	= c.getString(3);
				ad.exhibitorId		= c.getString(4);
				ad.serverId			= c.getString(5);
				ad.type				= c.getString(6);
				ad.isFavorite		= c.getInt(7) != 0;
				ad.isLive			= c.getInt(8) != 0;
				ad.bias				= c.getInt(9);
				ad.action			= c.getString(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if(c!=null) c.close();
		}
		
		return ad;
	}
	
	/**
	 * Returns an empty array, never null, when the ad has no creatives or the query fails.
	 */
	public static AdCreative[] loadCreatives(Context context, long adId) {
		
		ArrayList<AdCreative> creatives = new ArrayList<AdCreative>();
		
		Cursor c = null;
		try {
			c = getDatabase(context).rawQuery("SELECT rowid, name, imageURL, width, height FROM adCreatives WHERE adId = ?", new String[] {Long.toString(adId)});
			while (c.moveToNext()) {
				
				AdCreative creative = new AdCreative();
				creative.rowid 		= c.getLong(0);
				creative.name 		= c.getString(1);
				creative.image_url 	= c.getString(2);
				creative.width 		= c.getDouble(3);
				creative.height 	= c.getDouble(4);
				
				creatives.add(creative);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if(c!=null) c.close();
		}
		
		AdCreative[] array = new AdCreative[creatives.size()];
		creatives.toArray(array);
		return array;
	}
	
	/**
	 * Returns zero both when there are no creatives and when the query fails.
	 */
	public static long creativesCount(Context context, Ad ad) {
		long count = 0;
		
		Cursor c = null;
		try {
			c = getDatabase(context).rawQuery("SELECT count(rowid) FROM adCreatives WHERE adId = ?", new String[] {Long.toString(ad.rowid)});
			if (c.moveToFirst()) {
				count = c.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if(c != null) c.close();
		}
		
		return count;
	}
	
	
	
	public static AdRect[] getAdRects(Context context, Ad ad) {
		
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		
		Cursor c = null;
		try {
			c = getDatabase(context).rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[] {Long.toString(ad.rowid)});
			while (c.moveToNext()) {
				
				AdRect rect = new AdRect();
				rect.x = c.getDouble(0);
				rect.y = c.getDouble(1);
				rect.width = c.getDouble(2);
				rect.height = c.getDouble(3);
				rect.action = c.getString(4);
				
				// Regions with a null or empty action are dropped, so every returned rect has an
				// action.
				if (rect.action != null && rect.action.length() > 0) {
					rects.add(rect);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if(c != null) c.close();
		}
		
		AdRect[] array = new AdRect[rects.size()];
		rects.toArray(array);
		return array;
	}
	

	/**
	 * Unlike getAdRects, this keeps every row, including rects whose action is null or empty.
	 */
	public static AdRect[] getAdCreativeRects(Context context, AdCreative creative) {
		
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		
		Cursor c = null;
		try {
			c = getDatabase(context).rawQuery("SELECT x, y, width, height, action FROM adCreativeRects WHERE adCreativeId = ?", new String[] {Long.toString(creative.rowid)});
			while (c.moveToNext()) {
				
				AdRect rect = new AdRect();
				rect.x = c.getDouble(0);
				rect.y = c.getDouble(1);
				rect.width = c.getDouble(2);
				rect.height = c.getDouble(3);
				rect.action = c.getString(4);
				
				rects.add(rect);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if(c!=null) c.close();
		}
		
		AdRect[] array = new AdRect[rects.size()];
		rects.toArray(array);
		return array;
	}
	
	/**
	 * True when the query yields at least one row. Errors are reported and give false.
	 */
	public static boolean queryHasResults(Context context, String query, String[] selArgs) {
		
		Cursor c = null;
		boolean results = false;
		try {
			c = getDatabase(context).rawQuery(query, selArgs);
			results = c.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if(c != null) c.close();
		}
		
		return results;
	}
	
	public static Ad getNextAd(Context context) {
		
		if (!isEnabled) {
			return null;
		}
		
		if (activeAds == null) {
			reload(context);
		}
		
		// Random.nextInt needs a positive bound, so an empty or zero-weight cache returns null
		// before the draw.
		if (totalBias == 0 || activeAds.size() == 0) {
			return null;
		}
		
		if (adGenerator == null) {
			adGenerator = new Random();
		}
		
		// Draws a value from 0 to totalBias - 1. Each ad's bias is subtracted in list order, and
		// the first ad that takes the value below zero wins. With biases 3, 0 and 5, a draw of 2
		// picks the first ad (2-3 = -1). A draw of 4 picks the third ad (4-3 = 1, 1-0 = 1, 1-5 =
		// -4). An ad with bias 0 never takes the value below zero on its own turn.
		int winningValue = adGenerator.nextInt(totalBias);
		
		for (int i = 0; i < activeAds.size(); i++) {
			
			Ad ad = activeAds.get(i);
			winningValue -= ad.bias;
			if (winningValue < 0) {
				
				// The value stays negative after a skip, so the next ad in the list wins at once
				// if it has a banner.
				if (ad.bannerImageURL == null || ad.bannerImageURL.length() <= 0) {
					continue;
				}
				
				return ad;
			}
		}
		
		
		if (activeAds.size() > 0) {
			
			// Reached only when the winner and every ad after it lacked a banner. The last ad is
			// then returned without a banner check.
			return activeAds.get(activeAds.size() - 1);
		}
		
		return null;
	}
	
	
	/// Private Methods
	
	
	private static void synchronizeAdCreative(Context context, SQLiteDatabase db, long adId, JSONObject creative) throws Exception {
		
		// Creatives with fewer than four keys are skipped. Otherwise name, image_url, width and
		// height must all be present, or getString and getDouble throw and roll back the whole
		// sync.
		if(creative.length() < 4) {
			return;
		}
		
		if (db == null) {
			db = getDatabase(context);
		}
		
		db.execSQL("INSERT INTO adCreatives (adId, name, imageURL, width, height) values (?, ?, ?, ?, ?)",
				   new String[] {Long.toString(adId), creative.getString("name"), 
								 creative.getString("image_url"), Double.toString(creative.getDouble("width")), Double.toString(creative.getDouble("height"))});
		
		// The rowid of the creative just inserted is the parent key for its regions in
		// adCreativeRects.
		Cursor c = db.rawQuery("SELECT last_insert_rowId()", null);
		long creativeId;
		try {
			c.moveToFirst();
			creativeId = c.getLong(0);
		} finally {
			c.close();
		}
		
		JSONArray regions = creative.optJSONArray("regions");
		if (regions != null) {
			for (int j = 0; j < regions.length(); j++) {
				synchronizeAdRect(context, db, creativeId, regions.optJSONObject(j), true);
			}
		}
		
	}
	
	/**
	 * isCreative selects both the table and its parent-key column. Only these two fixed table and
	 * column names are ever concatenated into the SQL. A region missing x, y, width, height or
	 * action throws out to the caller.
	 */
	private static void synchronizeAdRect(Context context, SQLiteDatabase db, long adId, JSONObject region, boolean isCreative) throws Exception {
		
		String table, field;
		if (isCreative) {
			
			table 	= "adCreativeRects";
			field 	= "adCreativeId";
		}
		else {
			
			table 	= "adRects";
			field 	= "adId";
		}
		
		if (db == null) {
			db = getDatabase(context);
		}
		
		db.execSQL("INSERT INTO " + table + " (" + field + ", x, y, width, height, action) values " + 
				   "(?, ?, ?, ?, ?, ?)", new String[] {Long.toString(adId), Double.toString(region.getDouble("x")), Double.toString(region.getDouble("y")), 
				   									   Double.toString(region.getDouble("width")), Double.toString(region.getDouble("height")), region.getString("action")});
	}
	
	
	/**
	 * One row of the ads table. reload and load fill every field except platform, status, metro
	 * and show.
	 */
	public static class Ad {
		
		public String platform;
		
		public long rowid;
		public String bannerImageURL;
		public String vendor;
		public String landingPageURL;
		public String exhibitorId;
		public String serverId;
		public String type;
		public String status;
		public String metro;
		public String show;
		public String action;
		
		public boolean isFavorite;
		public boolean isLive;
		
		public int bias;
	}
	
	
	/**
	 * One row of adCreatives, as read by loadCreatives. width and height are the creative's size
	 * from the server JSON.
	 */
	public static class AdCreative {
		
		public long rowid;
		public String name;
		public String image_url;
		public double width;
		public double height;
	}
	
	
	/**
	 * One region, read from either adRects or adCreativeRects. Coordinates and size are the
	 * numbers stored from the server JSON.
	 */
	public static class AdRect {
		public double x;
		public double y;
		public double width;
		public double height;
		public String action;
	}
}
