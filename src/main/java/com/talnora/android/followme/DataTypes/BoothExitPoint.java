/*
 * Reads booth exit points from the boothExitPoints table and pairs each one with a description of
 * its booth. Both public lookups run a raw query for boothId, x and y, then hand each result row
 * to loadBoothExitPoint. That method copies the coordinates and then looks up the booth in a
 * second database by its serverId. If the lookup fails, the point is still returned, with no booth
 * attached.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class BoothExitPoint {
	public BoothWrapper boothWrapper;
	public float x;
	public float y;

    /**
     * Returns every row in table order; an empty table yields an empty list.
     */
    public static List<BoothExitPoint> getAllBoothExitPoints(Context context) {
        List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();
        QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT boothId, x, y FROM boothExitPoints", null);
        while (results.moveToNext()) {
        	boothExitPoints.add(loadBoothExitPoint(context, results));
        }
        
        return boothExitPoints;
    }
    
    private static BoothExitPoint loadBoothExitPoint(Context context, QueryResults results) {
    	BoothExitPoint newEntry = new BoothExitPoint();
        // Columns 1 and 2 are x and y, following the SELECT order boothId, x, y used by both
        // callers; column 0 holds the booth id.
        newEntry.x = results.getFloat(1);
        newEntry.y = results.getFloat(2);
        
        // Look up the booth this exit point belongs to.
        try {
        	// Only booths whose type is null, 'booth' or 'room' match, so an exit point tied to
        	// another type gets no wrapper.
        	List<Booth> matching_booths = CoreAppsDatabase.getInstance(context).query(
                    Booth.class, "(type is null or type = 'booth' or type = 'room') AND serverId = ?",
                    new String[] {results.getString(0)}, null, null, "1");
            // When several booths match, only the first is used.
            if (matching_booths.size() > 0) {
                BoothWrapper booth = new BoothWrapper();
                Booth boothData = matching_booths.get(0);
                booth.serverId = boothData.serverId;
                booth.number = boothData.number;
                booth.backgroundColor = boothData.backgroundColor;
                booth.requiredCaption = boothData.requiredCaption;
                
                try {
                    booth.fullCaption = boothData.fullCaption;
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
                
                booth.boundsX = boothData.boundsX.floatValue();
                booth.boundsY = boothData.boundsY.floatValue();
                booth.boundsWidth = boothData.boundsWidth.floatValue();
                booth.boundsHeight = boothData.boundsHeight.floatValue();
                booth.captionX = boothData.captionX.floatValue();
                booth.captionY = boothData.captionY.floatValue();
                booth.captionWidth = boothData.captionWidth.floatValue();
                booth.captionHeight = boothData.captionHeight.floatValue();
                booth.isRectangular = boothData.isRectangular.intValue() != 0;
                booth.image = boothData.image;
                booth.primaryExhibitorId = boothData.exhibitorId;
                // A null type becomes an empty string, so readers of the wrapper can compare it
                // without a null check.
                if (boothData.type != null)
                	booth.type = boothData.type;
                else
                	booth.type = "";
                // Attaching the wrapper is the last step, so an exception in any earlier line
                // leaves boothWrapper null rather than partly filled.
                newEntry.boothWrapper = booth;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	FMApplication.handleSilentException(e);
        }
        
        return newEntry;
    }
    
    public static List<BoothExitPoint> getBoothExitPointsMatching(Context context, String qualifier, String[] bindings) {
        List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();
        // The qualifier is pasted straight after WHERE, so it must be a valid SQL condition; its ?
        // placeholders are filled in order from bindings.
        QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT boothId, x, y FROM boothExitPoints WHERE " + qualifier, bindings);
        while (results.moveToNext()) {
        	boothExitPoints.add(loadBoothExitPoint(context, results));
        }
        
        return boothExitPoints;
    }

}
