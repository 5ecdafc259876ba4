/*
 * Holds one event record as public nullable fields and converts it between four forms: a database
 * Cursor row, a JSON object, a Parcel, and ContentValues for writing back to the database. The
 * Cursor and JSON constructors fill the fields, and getContentValues turns them back into column
 * values under the same names. writeToParcel, the Parcel constructor and CREATOR carry a copy
 * between Android components. Database and JSON hold date as whole seconds since the epoch while
 * the Parcel carries milliseconds, so each path scales it. GRAPH_FIELDS lists the same keys the
 * JSON constructor looks for as a newline-separated block in braces.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Event implements Parcelable, DbEntity {
    /**
     * Android finds this static CREATOR by name when unparcelling; it hands each Parcel to the
     * Event(Parcel) constructor, and newArray only allocates an empty array of the requested
     * length.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel parcel) {
            return new Event(parcel);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
    public String serverId;
    public Integer allowAddToSchedule;
    public Integer audienceResponseEnabled;
    public String checkInCode;
    public Integer checkInEnabled;
    /**
     * Held here as a java.util.Date in milliseconds, although the database column and the JSON key
     * hold seconds.
     */
    public Date date;
    public Integer deleted;
    public String description;
    public Integer duration;
    public String exhibitorId;
    public String listCellDefinition;
    public String locationBoothId;
    public String locationDescription;
    public String parentId;
    public Integer prepopulate;
    public Integer questionsEnabled;
    public Integer rowColor;
    public String sortText;
    public String sponsorImageUrl;
    public String sponsorLinkUrl;
    public String title;
    public String type;
    public Integer unlisted;
    public Integer version;

    /**
     * The field names appear one per line inside braces and match the keys read by the JSON
     * constructor and the columns written by getContentValues, so a field added to the class has
     * to be added in all three places.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "allowAddToSchedule\n" +
            "audienceResponseEnabled\n" +
            "checkInCode\n" +
            "checkInEnabled\n" +
            "date\n" +
            "deleted\n" +
            "description\n" +
            "duration\n" +
            "exhibitorId\n" +
            "listCellDefinition\n" +
            "locationBoothId\n" +
            "locationDescription\n" +
            "parentId\n" +
            "prepopulate\n" +
            "questionsEnabled\n" +
            "rowColor\n" +
            "sortText\n" +
            "sponsorImageUrl\n" +
            "sponsorLinkUrl\n" +
            "title\n" +
            "type\n" +
            "unlisted\n" +
            "version\n" +
            "}";

    /**
     * Leaves every field null, which getContentValues turns into a row of explicit NULL columns.
     */
    public Event() {

    }

    /**
     * Reads the row the cursor is currently on by column name, so the cursor must already be
     * positioned on a row and its projection must include every column read here.
     */
    public Event(Cursor cursor) {
        int serverIdIndex = cursor.getColumnIndex("serverId");
        // The isNull check runs before each read because getInt on a NULL column would yield 0 and
        // getString would yield null, so this keeps a missing number distinct from a stored 0.
        if (cursor.isNull(serverIdIndex)) {
            serverId = null;
        } else {
            serverId = cursor.getString(serverIdIndex);
        }
        int allowAddToScheduleIndex = cursor.getColumnIndex("allowAddToSchedule");
        if (cursor.isNull(allowAddToScheduleIndex)) {
            allowAddToSchedule = null;
        } else {
            allowAddToSchedule = cursor.getInt(allowAddToScheduleIndex);
        }
        int audienceResponseEnabledIndex = cursor.getColumnIndex("audienceResponseEnabled");
        if (cursor.isNull(audienceResponseEnabledIndex)) {
            audienceResponseEnabled = null;
        } else {
            audienceResponseEnabled = cursor.getInt(audienceResponseEnabledIndex);
        }
        int checkInCodeIndex = cursor.getColumnIndex("checkInCode");
        if (cursor.isNull(checkInCodeIndex)) {
            checkInCode = null;
        } else {
            checkInCode = cursor.getString(checkInCodeIndex);
        }
        int checkInEnabledIndex = cursor.getColumnIndex("checkInEnabled");
        if (cursor.isNull(checkInEnabledIndex)) {
            checkInEnabled = null;
        } else {
            checkInEnabled = cursor.getInt(checkInEnabledIndex);
        }
        // The column holds whole seconds since the epoch; multiplying by 1000 gives the
        // milliseconds Date expects, so a stored 90 becomes a Date 90,000 ms after the epoch.
        int dateIndex = cursor.getColumnIndex("date");
        if (cursor.isNull(dateIndex)) {
            date = null;
        } else {
            // The multiplication is done on the long value, so large second counts do not overflow
            // as they would in int arithmetic.
            date = new Date(cursor.getLong(dateIndex)*1000);
        }
        int deletedIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedIndex)) {
            deleted = null;
        } else {
            deleted = cursor.getInt(deletedIndex);
        }
        int descriptionIndex = cursor.getColumnIndex("description");
        if (cursor.isNull(descriptionIndex)) {
            description = null;
        } else {
            description = cursor.getString(descriptionIndex);
        }
        int durationIndex = cursor.getColumnIndex("duration");
        if (cursor.isNull(durationIndex)) {
            duration = null;
        } else {
            duration = cursor.getInt(durationIndex);
        }
        int exhibitorIdIndex = cursor.getColumnIndex("exhibitorId");
        if (cursor.isNull(exhibitorIdIndex)) {
            exhibitorId = null;
        } else {
            exhibitorId = cursor.getString(exhibitorIdIndex);
        }
        int listCellDefinitionIndex = cursor.getColumnIndex("listCellDefinition");
        if (cursor.isNull(listCellDefinitionIndex)) {
            listCellDefinition = null;
        } else {
            listCellDefinition = cursor.getString(listCellDefinitionIndex);
        }
        int locationBoothIdIndex = cursor.getColumnIndex("locationBoothId");
        if (cursor.isNull(locationBoothIdIndex)) {
            locationBoothId = null;
        } else {
            locationBoothId = cursor.getString(locationBoothIdIndex);
        }
        int locationDescriptionIndex = cursor.getColumnIndex("locationDescription");
        if (cursor.isNull(locationDescriptionIndex)) {
            locationDescription = null;
        } else {
            locationDescription = cursor.getString(locationDescriptionIndex);
        }
        int parentIdIndex = cursor.getColumnIndex("parentId");
        if (cursor.isNull(parentIdIndex)) {
            parentId = null;
        } else {
            parentId = cursor.getString(parentIdIndex);
        }
        int prepopulateIndex = cursor.getColumnIndex("prepopulate");
        if (cursor.isNull(prepopulateIndex)) {
            prepopulate = null;
        } else {
            prepopulate = cursor.getInt(prepopulateIndex);
        }
        int questionsEnabledIndex = cursor.getColumnIndex("questionsEnabled");
        if (cursor.isNull(questionsEnabledIndex)) {
            questionsEnabled = null;
        } else {
            questionsEnabled = cursor.getInt(questionsEnabledIndex);
        }
        int rowColorIndex = cursor.getColumnIndex("rowColor");
        if (cursor.isNull(rowColorIndex)) {
            rowColor = null;
        } else {
            rowColor = cursor.getInt(rowColorIndex);
        }
        int sortTextIndex = cursor.getColumnIndex("sortText");
        if (cursor.isNull(sortTextIndex)) {
            sortText = null;
        } else {
            sortText = cursor.getString(sortTextIndex);
        }
        int sponsorImageUrlIndex = cursor.getColumnIndex("sponsorImageUrl");
        if (cursor.isNull(sponsorImageUrlIndex)) {
            sponsorImageUrl = null;
        } else {
            sponsorImageUrl = cursor.getString(sponsorImageUrlIndex);
        }
        int sponsorLinkUrlIndex = cursor.getColumnIndex("sponsorLinkUrl");
        if (cursor.isNull(sponsorLinkUrlIndex)) {
            sponsorLinkUrl = null;
        } else {
            sponsorLinkUrl = cursor.getString(sponsorLinkUrlIndex);
        }
        int titleIndex = cursor.getColumnIndex("title");
        if (cursor.isNull(titleIndex)) {
            title = null;
        } else {
            title = cursor.getString(titleIndex);
        }
        int typeIndex = cursor.getColumnIndex("type");
        if (cursor.isNull(typeIndex)) {
            type = null;
        } else {
            type = cursor.getString(typeIndex);
        }
        int unlistedIndex = cursor.getColumnIndex("unlisted");
        if (cursor.isNull(unlistedIndex)) {
            unlisted = null;
        } else {
            unlisted = cursor.getInt(unlistedIndex);
        }
        int versionIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(versionIndex)) {
            version = null;
        } else {
            version = cursor.getInt(versionIndex);
        }
    }

    /**
     * Parcel values have no keys, so this constructor must read the fields in exactly the order
     * writeToParcel wrote them; inserting, removing or reordering a field on only one side shifts
     * every later value into the wrong field.
     */
    public Event(Parcel in) {
        serverId = in.readString();
        allowAddToSchedule = in.readInt();
        audienceResponseEnabled = in.readInt();
        checkInCode = in.readString();
        checkInEnabled = in.readInt();
        // The parcelled date is already in milliseconds, as written by writeToParcel from
        // getTime(), so unlike the Cursor and JSON paths there is no scaling by 1000.
        date = new Date(in.readLong());
        deleted = in.readInt();
        description = in.readString();
        duration = in.readInt();
        exhibitorId = in.readString();
        listCellDefinition = in.readString();
        locationBoothId = in.readString();
        locationDescription = in.readString();
        parentId = in.readString();
        prepopulate = in.readInt();
        questionsEnabled = in.readInt();
        rowColor = in.readInt();
        sortText = in.readString();
        sponsorImageUrl = in.readString();
        sponsorLinkUrl = in.readString();
        title = in.readString();
        type = in.readString();
        unlisted = in.readInt();
        version = in.readInt();
    }

    /**
     * Only keys present in the object are copied, so a partial object fills just those fields and
     * leaves the rest null.
     */
    public Event(JSONObject data) {
        // For text fields a JSON null is checked first and stored as a Java null rather than being
        // passed to optString.
        if (data.has("serverId")) {
            if (data.isNull("serverId")) {
                serverId = null;
            } else {
                serverId = data.optString("serverId");
            }
        }
        // Numeric fields are read with optInt without a null check, so a JSON null or a
        // non-numeric value becomes 0 rather than null, while a numeric string such as "5" is
        // coerced to 5.
        if (data.has("allowAddToSchedule")) {
            allowAddToSchedule = data.optInt("allowAddToSchedule");
        }
        if (data.has("audienceResponseEnabled")) {
            audienceResponseEnabled = data.optInt("audienceResponseEnabled");
        }
        if (data.has("checkInCode")) {
            if (data.isNull("checkInCode")) {
                checkInCode = null;
            } else {
                checkInCode = data.optString("checkInCode");
            }
        }
        if (data.has("checkInEnabled")) {
            checkInEnabled = data.optInt("checkInEnabled");
        }
        // The JSON value is in seconds and is scaled to milliseconds as in the Cursor constructor;
        // a JSON null here gives optLong's default of 0, which becomes a Date at the epoch rather
        // than a null date.
        if (data.has("date")) {
            date = new Date(data.optLong("date")*1000);
        }
        if (data.has("deleted")) {
            deleted = data.optInt("deleted");
        }
        if (data.has("description")) {
            if (data.isNull("description")) {
                description = null;
            } else {
                description = data.optString("description");
            }
        }
        if (data.has("duration")) {
            duration = data.optInt("duration");
        }
        if (data.has("exhibitorId")) {
            if (data.isNull("exhibitorId")) {
                exhibitorId = null;
            } else {
                exhibitorId = data.optString("exhibitorId");
            }
        }
        if (data.has("listCellDefinition")) {
            if (data.isNull("listCellDefinition")) {
                listCellDefinition = null;
            } else {
                listCellDefinition = data.optString("listCellDefinition");
            }
        }
        if (data.has("locationBoothId")) {
            if (data.isNull("locationBoothId")) {
                locationBoothId = null;
            } else {
                locationBoothId = data.optString("locationBoothId");
            }
        }
        if (data.has("locationDescription")) {
            if (data.isNull("locationDescription")) {
                locationDescription = null;
            } else {
                locationDescription = data.optString("locationDescription");
            }
        }
        if (data.has("parentId")) {
            if (data.isNull("parentId")) {
                parentId = null;
            } else {
                parentId = data.optString("parentId");
            }
        }
        if (data.has("prepopulate")) {
            prepopulate = data.optInt("prepopulate");
        }
        if (data.has("questionsEnabled")) {
            questionsEnabled = data.optInt("questionsEnabled");
        }
        if (data.has("rowColor")) {
            rowColor = data.optInt("rowColor");
        }
        if (data.has("sortText")) {
            if (data.isNull("sortText")) {
                sortText = null;
            } else {
                sortText = data.optString("sortText");
            }
        }
        if (data.has("sponsorImageUrl")) {
            if (data.isNull("sponsorImageUrl")) {
                sponsorImageUrl = null;
            } else {
                sponsorImageUrl = data.optString("sponsorImageUrl");
            }
        }
        if (data.has("sponsorLinkUrl")) {
            if (data.isNull("sponsorLinkUrl")) {
                sponsorLinkUrl = null;
            } else {
                sponsorLinkUrl = data.optString("sponsorLinkUrl");
            }
        }
        if (data.has("title")) {
            if (data.isNull("title")) {
                title = null;
            } else {
                title = data.optString("title");
            }
        }
        if (data.has("type")) {
            if (data.isNull("type")) {
                type = null;
            } else {
                type = data.optString("type");
            }
        }
        if (data.has("unlisted")) {
            unlisted = data.optInt("unlisted");
        }
        if (data.has("version")) {
            version = data.optInt("version");
        }
    }

    /**
     * Builds one ContentValues entry per field, keyed by the same column names the Cursor
     * constructor reads, so a value written here reads back into the same field.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // A null field is written with putNull instead of being left out, so an update explicitly
        // clears the column rather than leaving its old value in place.
        if (serverId != null) {
            contentValues.put("serverId", serverId);
        } else {
            contentValues.putNull("serverId");
        }
        if (allowAddToSchedule != null) {
            contentValues.put("allowAddToSchedule", allowAddToSchedule);
        } else {
            contentValues.putNull("allowAddToSchedule");
        }
        if (audienceResponseEnabled != null) {
            contentValues.put("audienceResponseEnabled", audienceResponseEnabled);
        } else {
            contentValues.putNull("audienceResponseEnabled");
        }
        if (checkInCode != null) {
            contentValues.put("checkInCode", checkInCode);
        } else {
            contentValues.putNull("checkInCode");
        }
        if (checkInEnabled != null) {
            contentValues.put("checkInEnabled", checkInEnabled);
        } else {
            contentValues.putNull("checkInEnabled");
        }
        // getTime() is in milliseconds and integer division by 1000 stores whole seconds, dropping
        // any fraction: a Date of 1,500 ms is stored as 1, and reads back through the Cursor
        // constructor as 1,000 ms.
        if (date != null) {
            contentValues.put("date", date.getTime()/1000);
        } else {
            contentValues.putNull("date");
        }
        if (deleted != null) {
            contentValues.put("deleted", deleted);
        } else {
            contentValues.putNull("deleted");
        }
        if (description != null) {
            contentValues.put("description", description);
        } else {
            contentValues.putNull("description");
        }
        if (duration != null) {
            contentValues.put("duration", duration);
        } else {
            contentValues.putNull("duration");
        }
        if (exhibitorId != null) {
            contentValues.put("exhibitorId", exhibitorId);
        } else {
            contentValues.putNull("exhibitorId");
        }
        if (listCellDefinition != null) {
            contentValues.put("listCellDefinition", listCellDefinition);
        } else {
            contentValues.putNull("listCellDefinition");
        }
        if (locationBoothId != null) {
            contentValues.put("locationBoothId", locationBoothId);
        } else {
            contentValues.putNull("locationBoothId");
        }
        if (locationDescription != null) {
            contentValues.put("locationDescription", locationDescription);
        } else {
            contentValues.putNull("locationDescription");
        }
        if (parentId != null) {
            contentValues.put("parentId", parentId);
        } else {
            contentValues.putNull("parentId");
        }
        if (prepopulate != null) {
            contentValues.put("prepopulate", prepopulate);
        } else {
            contentValues.putNull("prepopulate");
        }
        if (questionsEnabled != null) {
            contentValues.put("questionsEnabled", questionsEnabled);
        } else {
            contentValues.putNull("questionsEnabled");
        }
        if (rowColor != null) {
            contentValues.put("rowColor", rowColor);
        } else {
            contentValues.putNull("rowColor");
        }
        if (sortText != null) {
            contentValues.put("sortText", sortText);
        } else {
            contentValues.putNull("sortText");
        }
        if (sponsorImageUrl != null) {
            contentValues.put("sponsorImageUrl", sponsorImageUrl);
        } else {
            contentValues.putNull("sponsorImageUrl");
        }
        if (sponsorLinkUrl != null) {
            contentValues.put("sponsorLinkUrl", sponsorLinkUrl);
        } else {
            contentValues.putNull("sponsorLinkUrl");
        }
        if (title != null) {
            contentValues.put("title", title);
        } else {
            contentValues.putNull("title");
        }
        if (type != null) {
            contentValues.put("type", type);
        } else {
            contentValues.putNull("type");
        }
        if (unlisted != null) {
            contentValues.put("unlisted", unlisted);
        } else {
            contentValues.putNull("unlisted");
        }
        if (version != null) {
            contentValues.put("version", version);
        } else {
            contentValues.putNull("version");
        }
        return contentValues;
    }

    /**
     * Returns 0 because the parcelled form holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the same order the Event(Parcel) constructor reads them, Integer fields
     * via writeInt and date as its millisecond value from getTime().
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeInt(allowAddToSchedule);
        dest.writeInt(audienceResponseEnabled);
        dest.writeString(checkInCode);
        dest.writeInt(checkInEnabled);
        dest.writeLong(date.getTime());
        dest.writeInt(deleted);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(exhibitorId);
        dest.writeString(listCellDefinition);
        dest.writeString(locationBoothId);
        dest.writeString(locationDescription);
        dest.writeString(parentId);
        dest.writeInt(prepopulate);
        dest.writeInt(questionsEnabled);
        dest.writeInt(rowColor);
        dest.writeString(sortText);
        dest.writeString(sponsorImageUrl);
        dest.writeString(sponsorLinkUrl);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeInt(unlisted);
        dest.writeInt(version);
    }
}
