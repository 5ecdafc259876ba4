/*
 * Reads one object's visible name/value attributes from the content database for the current sync
 * language, also keeping rows with no language, and returns them as ObjectAttribute entries in
 * query order.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;

import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.List;

public class AttributeConveniences {

    public static List<ObjectAttribute> getAttributes(Context context, String type, String objectId){
        String locale = SyncEngine.getLanguage(context);
        List<ObjectAttribute> attributes = new ArrayList<ObjectAttribute>();
        // A null or empty locale marks a row as shared by all languages. Rows with visible = 0, or
        // with a null name or value, are dropped. No match gives an empty list, never null.
        QueryResults attributeVals = FMDatabase.getDatabase(context).rawQuery(
                "SELECT name, value FROM objectAttributes " +
                        "WHERE objectId = ? " +
                        "AND (locale = ? OR locale IS NULL OR locale = '') " +
                        "AND visible <> 0 " +
                        "AND value IS NOT NULL " +
                        "AND name IS NOT NULL AND objectType = ?",
                new String[] { objectId, locale, type });
        while (attributeVals.moveToNext()) {
            ObjectAttribute attr = new ObjectAttribute();
            attr.name = attributeVals.getString(attributeVals.getColumnIndex("name"));
            attr.value = attributeVals.getString(attributeVals.getColumnIndex("value"));
            attributes.add(attr);
        }
        return attributes;
    }

}
