/*
 * Manages a local SQLite database with four tables: cached entries, entries saved for offline
 * reading, comments and an image cache, though only the two entry tables are read or written here.
 * Writers map an EventModel onto ContentValues and upsert by ditemid. Readers walk a cursor by
 * column position to build EventModel objects, marking local 1 for saved rows and 0 for cached
 * ones. Each data method opens the helper's database and closes it before returning normally.
 * getAllEntries matches the two entry tables in memory, and getTags turns the comma-separated tags
 * of saved entries into a frequency map.
 */
package com.galrirex.ibigdan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class DatabaseHandler extends SQLiteOpenHelper{

    // All Static variables
    private static final int DATABASE_VERSION = 1; // Database Version
    private static final String DATABASE_NAME = "cacheManager"; // Database Name
    private static final String TABLE_ENTRIES = "entries"; // Entries table name
    /**
     * Saved entries share the ditemid key with cached ones, which lets getAllEntries match a
     * cached row to its saved copy.
     */
    private static final String TABLE_SAVED_ENTRIES = "savedentries"; 
    private static final String TABLE_COMMENTS = "comments"; // Comments table name
    private static final String TABLE_IMG_CACHE = "image_cache";

    // Entries Table Columns names
    private static final String KEY_ID = "ditemid";
    private static final String KEY_EVENTTIME = "eventtime";
    private static final String KEY_LOGTIME = "logtime";
    private static final String KEY_REPLY_COUNT = "reply_count";
    private static final String KEY_EVENT = "event";
    private static final String KEY_EVENT_LOW = "event_low";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_SUBJECT_LOW = "subject_low";
    private static final String KEY_ITEMID = "itemid";
    private static final String KEY_ANUM = "anum";
    private static final String KEY_POSTER = "poster";
    private static final String KEY_URL = "url";
    private static final String KEY_EVENT_TIMESTAMP = "event_timestamp";
    private static final String KEY_THUMBNAIL = "thumbnail";
    private static final String KEY_TAGS = "tags";
    /**
     * sync_time and the other extra entry columns (event_low, subject_low, in_tag_list, local,
     * offline_event, postername, original_url) are created in the entries table, but no method
     * here writes or reads them there, so rows written here leave them null, except local, which
     * defaults to 0.
     */
    private static final String KEY_SYNC_TIME = "sync_time";
    private static final String KEY_IN_TAG_LIST = "in_tag_list";
    private static final String KEY_LOCAL = "local";
    private static final String KEY_OFFLINE_EVENT = "offline_event";
    private static final String KEY_ENTRY_POSTERNAME = "postername";
    private static final String KEY_ORIGINAL_URL = "original_url";
    
    // Comments Table Columns names
    private static final String KEY_COMMENT_ID = "externalId";
    private static final String KEY_POST_ID = "postId";
    private static final String KEY_BODY = "body";
    private static final String KEY_DATEPOST = "datepost";
    private static final String KEY_STATE = "state";
    private static final String KEY_DATEPOSTUNIX = "datepostunix";
    private static final String KEY_LOADED = "loaded";
    private static final String KEY_USERPIC = "userpic";
    private static final String KEY_SHOW = "show";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_POSTERNAME= "posterName";
    private static final String KEY_POSTERUSERPICURL = "posterUserpicUrl";
    private static final String KEY_PARENTCOMMENTID = "parentCommentId";
    private static final String KEY_COMMENT_PRIMARY = "id";
    private static final String KEY_POSTERID = "posterid";
    private static final String KEY_IDENTITYTYPE = "identityType";
    private static final String KEY_IDENTITYURL = "identityUrl";
    private static final String KEY_IDENTITYDISPLAY = "identityDisplay";
    private static final String KEY_READABLEDATE = "readableDate";
    private static final String KEY_DTALKID = "dtalkid";

    //Cache Images Table Columns names
    public static final String KEY_IMGURL = "url"; 
    public static final String KEY_IMGPATH = "path";
    public static final String KEY_IMGDATE = "date";
    public static final String KEY_IMGTYPE = "type";
    public static final String KEY_CACHE_ID = "_id";
    public static final String KEY_IMGSMALLPATH = "small_path";
    public static final String KEY_IMGISLOCAL = "is_local";


    /**
     * The entry columns in the order that the readers below take them by position.
     */
    private static final String ENTRY_COLUMNS = KEY_ID + "," + KEY_EVENTTIME + "," + KEY_LOGTIME + "," + KEY_REPLY_COUNT + ","
            + KEY_EVENT + "," + KEY_SUBJECT + "," + KEY_ITEMID + "," + KEY_ANUM + "," + KEY_POSTER + "," + KEY_URL + ","
            + KEY_EVENT_TIMESTAMP + "," + KEY_THUMBNAIL + "," + KEY_TAGS;

    public DatabaseHandler(Context context) {
        // With DATABASE_VERSION 1, SQLiteOpenHelper runs onCreate on first open and runs onUpgrade
        // only once this constant is raised above the version stored on the device; the null
        // factory gives default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // subject is declared COLLATE NOCASE, the same collation as the index created at the end
        // of onCreate and the LIKE clause in searchEntries.
        String CREATE_ENTRIES_TABLE = "CREATE TABLE " + TABLE_ENTRIES + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_EVENTTIME + " TEXT,"
                + KEY_LOGTIME + " TEXT,"
                + KEY_REPLY_COUNT + " INTEGER,"
                + KEY_EVENT + " TEXT,"
                + KEY_EVENT_LOW + " TEXT,"
                + KEY_SUBJECT + " TEXT COLLATE NOCASE,"
                + KEY_SUBJECT_LOW + " TEXT,"
                + KEY_ITEMID + " INTEGER,"
                + KEY_ANUM + " INTEGER,"
                + KEY_POSTER + " TEXT,"
                + KEY_URL + " TEXT,"
                + KEY_EVENT_TIMESTAMP + " INTEGER,"
                + KEY_THUMBNAIL + " TEXT,"
                + KEY_TAGS + " TEXT,"
                + KEY_SYNC_TIME + " INTEGER,"
                + KEY_LOCAL + " INTEGER DEFAULT 0,"
                + KEY_OFFLINE_EVENT + " TEXT,"
				+ KEY_IN_TAG_LIST + " INTEGER,"
                + KEY_ENTRY_POSTERNAME + " TEXT,"
                + KEY_ORIGINAL_URL + " TEXT" + ")";
        db.execSQL(CREATE_ENTRIES_TABLE);
        
		// No method in this class reads or writes this table; its key is the trailing INTEGER
		// PRIMARY KEY id, so externalId, a plain TEXT column, may repeat.
		String CREATE_COMMENTS_TABLE = "CREATE TABLE " + TABLE_COMMENTS + "("
			    + KEY_COMMENT_ID + " TEXT,"
				+ KEY_POST_ID + " INTEGER,"
			    + KEY_BODY + " TEXT,"
			    + KEY_DATEPOST + " TEXT,"
			    + KEY_STATE + " TEXT,"
			    + KEY_DATEPOSTUNIX + " INTEGER,"
			    + KEY_LOADED + " INTEGER,"
			    + KEY_USERPIC + " TEXT,"
			    + KEY_SHOW + " INTEGER,"
			    + KEY_LEVEL + " INTEGER,"
			    + KEY_POSTERNAME +" TEXT,"
			    + KEY_POSTERUSERPICURL +" TEXT,"
			    + KEY_PARENTCOMMENTID + " TEXT,"
			    + KEY_POSTERID + " TEXT,"
			    + KEY_IDENTITYTYPE + " TEXT,"
			    + KEY_IDENTITYURL +" TEXT,"
			    + KEY_IDENTITYDISPLAY +" TEXT,"
			    + KEY_READABLEDATE +" TEXT,"
			    + KEY_DTALKID +" TEXT,"
			    + KEY_COMMENT_PRIMARY +" INTEGER PRIMARY KEY" +")";
		db.execSQL(CREATE_COMMENTS_TABLE);

		// Like the comments table, this one is only created and dropped here; _id is the INTEGER
		// PRIMARY KEY and url is not unique.
		String CREATE_IMG_CACHE = "CREATE TABLE " + TABLE_IMG_CACHE + "("
				+ KEY_CACHE_ID + " INTEGER PRIMARY KEY," 
				+ KEY_IMGURL + " TEXT,"
				+ KEY_IMGPATH + " TEXT,"
				+ KEY_IMGSMALLPATH + " TEXT,"
				+ KEY_IMGISLOCAL + " INTEGER,"
				+ KEY_IMGTYPE + " TEXT,"
				+ KEY_IMGDATE + " TEXT" + ")";
		db.execSQL(CREATE_IMG_CACHE);

        // Saved entries keep the columns that saveEntry writes, in the order getLocalEntries reads.
        db.execSQL("CREATE TABLE " + TABLE_SAVED_ENTRIES + "(" + ENTRY_COLUMNS.replace(KEY_ID, KEY_ID + " INTEGER PRIMARY KEY")
                + "," + KEY_OFFLINE_EVENT + ")");


        // Indexes
        db.execSQL("CREATE INDEX subject_entries_Index ON " + TABLE_ENTRIES + "(" + KEY_SUBJECT + " COLLATE NOCASE)"); //создание индекса на subject
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRIES);
        // Every table is dropped, saved offline entries included, so raising DATABASE_VERSION
        // discards all stored data before onCreate rebuilds the schema; the subject index is
        // dropped with its table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAVED_ENTRIES);
  		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMENTS);
  		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMG_CACHE);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
    
    // Adding new entry
    public void addEntry(EventModel entry) {
        // Upserts one entry into the cached table; the connection opened here is closed at the
        // end, so the caller holds none afterwards.
        SQLiteDatabase db = this.getWritableDatabase();
 
        // Only the thirteen ENTRY_COLUMNS are filled. replace resolves a clash on the ditemid
        // primary key by deleting the old row and inserting this one, so columns this method never
        // writes, such as sync_time, end up null and local returns to its default 0.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, entry.getDitemid()); // Entry Ditemid
        values.put(KEY_EVENTTIME, entry.getEventtime()); // Entry Eventtime
        values.put(KEY_LOGTIME, entry.getLogtime()); // Entry LogTime
        values.put(KEY_REPLY_COUNT, entry.getReply_count()); // Entry Reply count
        values.put(KEY_EVENT, entry.getEvent()); // Entry Event
        values.put(KEY_SUBJECT, entry.getSubject()); // Entry Subject
        values.put(KEY_ITEMID, entry.getItemid()); // Entry Itemid
        values.put(KEY_ANUM, entry.getAnum()); // Entry Anum
        values.put(KEY_POSTER, entry.getPoster()); // Entry poster
		values.put(KEY_URL, entry.getUrl()); // Entry url
		values.put(KEY_EVENT_TIMESTAMP, entry.getEvent_timestamp()); // Entry timestamp
		values.put(KEY_THUMBNAIL, entry.getThumbnailUrl()); // Entry thumbnail
		values.put(KEY_TAGS,entry.getTagslist());

		
        // Inserting Row
        db.replace(TABLE_ENTRIES, null, values); // Inserting or replace (if same ditemid) row
		db.close(); // Closing database connection
    }

    // Saving entry for offline reading
    public void saveEntry(EventModel entry) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        // Same mapping as addEntry plus offline_event, written to the saved table, whose columns
        // are exactly these fourteen; saving the same ditemid again replaces the earlier row.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, entry.getDitemid()); // Entry Ditemid
        values.put(KEY_EVENTTIME, entry.getEventtime()); // Entry Eventtime
        values.put(KEY_LOGTIME, entry.getLogtime()); // Entry LogTime
        values.put(KEY_REPLY_COUNT, entry.getReply_count()); // Entry Reply count
        values.put(KEY_EVENT, entry.getEvent()); // Entry Event
        values.put(KEY_SUBJECT, entry.getSubject()); // Entry Subject
        values.put(KEY_ITEMID, entry.getItemid()); // Entry Itemid
        values.put(KEY_ANUM, entry.getAnum()); // Entry Anum
        values.put(KEY_POSTER, entry.getPoster()); // Entry poster
		values.put(KEY_URL, entry.getUrl()); // Entry url
		values.put(KEY_EVENT_TIMESTAMP, entry.getEvent_timestamp()); // Entry timestamp
		values.put(KEY_THUMBNAIL, entry.getThumbnailUrl()); // Entry thumbnail
		values.put(KEY_TAGS,entry.getTagslist());
		values.put(KEY_OFFLINE_EVENT,entry.getOfflineEvent()); //offline event
		
        // Inserting Row
        db.replace(TABLE_SAVED_ENTRIES, null, values); // Inserting or replace (if same ditemid) row
		db.close(); // Closing database connection
    }

    /**
     * Looks up one cached entry by ditemid. The result of moveToFirst is ignored, so the id must
     * exist: with no matching row the cursor stays before the first row and getString throws.
     */
    public EventModel getEntry(int entryid) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.query(TABLE_ENTRIES, new String[] { KEY_ID, KEY_EVENTTIME, KEY_LOGTIME,KEY_REPLY_COUNT,
                KEY_EVENT,KEY_SUBJECT,KEY_ITEMID,KEY_ANUM,KEY_POSTER,KEY_URL,KEY_EVENT_TIMESTAMP,KEY_THUMBNAIL,KEY_TAGS}, KEY_ID + "=?",
                new String[] { String.valueOf(entryid) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
 
        EventModel model = new EventModel();
        // ditemid, reply_count, itemid and event_timestamp must hold numeric text, since a null
        // column makes getString return null and parseInt(null) throws NumberFormatException; only
        // anum is checked, and when it is null the model keeps its own default anum.
        model.setDitemid(Integer.parseInt(cursor.getString(0)));
        model.setEventtime(cursor.getString(1));
        model.setLogtime(cursor.getString(2));
        model.setReply_count(Integer.parseInt(cursor.getString(3)));
        model.setEvent(cursor.getString(4));
        model.setSubject(cursor.getString(5));
        model.setItemid(Integer.parseInt(cursor.getString(6)));
        if (cursor.getString(7) != null){
            model.setAnum(Integer.parseInt(cursor.getString(7)));
        }
        model.setPoster(cursor.getString(8));
        model.setUrl(cursor.getString(9));
        model.setEvent_timestamp(Integer.parseInt(cursor.getString(10)));
        model.setThumbnailUrl(cursor.getString(11));
        model.setTags(cursor.getString(12));
        // local 0 here only reflects the table read; unlike getAllEntries, getEntry does not check
        // whether the entry is also saved.
        model.setLocal(0);

        cursor.close();
        db.close();
        return model;
    }
    
    /**
     * Reads one saved entry by ditemid with the same positional reads as getEntry plus
     * offline_event at position 13, and it needs the id to exist in the saved table.
     */
    public EventModel getLocalEntry(int entryid) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.query(TABLE_SAVED_ENTRIES, new String[] { KEY_ID, KEY_EVENTTIME, KEY_LOGTIME,KEY_REPLY_COUNT,
                KEY_EVENT,KEY_SUBJECT,KEY_ITEMID,KEY_ANUM,KEY_POSTER,KEY_URL,KEY_EVENT_TIMESTAMP,KEY_THUMBNAIL,KEY_TAGS,KEY_OFFLINE_EVENT}, KEY_ID + "=?",
                new String[] { String.valueOf(entryid) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
 
        EventModel model = new EventModel();
        model.setDitemid(Integer.parseInt(cursor.getString(0)));
        model.setEventtime(cursor.getString(1));
        model.setLogtime(cursor.getString(2));
        model.setReply_count(Integer.parseInt(cursor.getString(3)));
        model.setEvent(cursor.getString(4));
        model.setSubject(cursor.getString(5));
        model.setItemid(Integer.parseInt(cursor.getString(6)));
        if (cursor.getString(7) != null){
            model.setAnum(Integer.parseInt(cursor.getString(7)));
        }
        model.setPoster(cursor.getString(8));
        model.setUrl(cursor.getString(9));
        model.setEvent_timestamp(Integer.parseInt(cursor.getString(10)));
        model.setThumbnailUrl(cursor.getString(11));
        model.setTags(cursor.getString(12));
        model.setOfflineEvent(cursor.getString(13));
        model.setLocal(1);
        
        cursor.close();
        db.close();
        return model;
    }

    // Getting All entries
    public List<EventModel> getAllEntries() {
        // Returns every cached entry, highest ditemid first, then flags those also present in the
        // saved table.
        List<EventModel> entriesList = new ArrayList<EventModel>();

        // Select All Query
        String selectQuery = "SELECT " + ENTRY_COLUMNS + " FROM " + TABLE_ENTRIES + " ORDER BY " + KEY_ID + " DESC";
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
                EventModel model = new EventModel();
                // Columns are read by position, in the order of ENTRY_COLUMNS.
                model.setDitemid(Integer.parseInt(cursor.getString(0)));
                model.setEventtime(cursor.getString(1));
                model.setLogtime(cursor.getString(2));
                model.setReply_count(Integer.parseInt(cursor.getString(3)));
                model.setEvent(cursor.getString(4));
                model.setSubject(cursor.getString(5));
                model.setItemid(Integer.parseInt(cursor.getString(6)));
                if (cursor.getString(7) != null){
                    model.setAnum(Integer.parseInt(cursor.getString(7)));
                }
                model.setPoster(cursor.getString(8));
                model.setUrl(cursor.getString(9));
                model.setEvent_timestamp(Integer.parseInt(cursor.getString(10)));
                model.setThumbnailUrl(cursor.getString(11));
                model.setTags(cursor.getString(12));
                model.setLocal(0);

                entriesList.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        
        // getLocalEntries runs after the cursor and database above are closed and opens its own
        // connection. Each cached entry is compared by ditemid with every saved entry and gets
        // local 1 on the first match; for cached ids 9, 5, 2 and saved ids 5 and 7, only 5 becomes
        // local, and 7, which is only saved, is not added.
        List<EventModel> localEntries = getLocalEntries();
        for (int i =0; i < entriesList.size();i++){
        	for (int j =0; j< localEntries.size(); j++){
        		if (entriesList.get(i).getDitemid() == localEntries.get(j).getDitemid()){
        			entriesList.get(i).setLocal(1);
        			break;
        		}
        	}
        }
        return entriesList;
    }

    // Search entries in DB
    public List<EventModel> searchEntries(String searchStr) {
        // Substring search on subject only, newest ditemid first. searchStr is bound as a
        // parameter wrapped in %, so "cat" becomes %cat% and matches "Concatenate"; NOCASE folds
        // only ASCII letters, % and _ in searchStr act as wildcards, and an empty searchStr
        // matches every row whose subject is not null.
        List<EventModel> entriesList = new ArrayList<EventModel>();

        // Search Query
        String selectQuery = "SELECT " + ENTRY_COLUMNS + " FROM " + TABLE_ENTRIES + " WHERE " + KEY_SUBJECT + " LIKE ? COLLATE NOCASE"  + " ORDER BY " + KEY_ID + " DESC";
        
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + searchStr + "%" });
 
        if (cursor.moveToFirst()) {
            do {
                EventModel model = new EventModel();
                model.setDitemid(Integer.parseInt(cursor.getString(0)));
                model.setEventtime(cursor.getString(1));
                model.setLogtime(cursor.getString(2));
                model.setReply_count(Integer.parseInt(cursor.getString(3)));
                model.setEvent(cursor.getString(4));
                model.setSubject(cursor.getString(5));
                model.setItemid(Integer.parseInt(cursor.getString(6)));
                if (cursor.getString(7) != null){
                    model.setAnum(Integer.parseInt(cursor.getString(7)));
                }
                model.setPoster(cursor.getString(8));
                model.setUrl(cursor.getString(9));
                model.setEvent_timestamp(Integer.parseInt(cursor.getString(10)));
                model.setThumbnailUrl(cursor.getString(11));
                model.setTags(cursor.getString(12));

                // Search results get no local value, so they keep the EventModel default and are
                // not matched against saved entries.
                entriesList.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return entriesList;
    }

    // Search entries in DB by Tags
    public List<EventModel> searchEntriesByTag(String searchTag) {
        // Matches any entry whose raw tags string contains searchTag anywhere, not whole tags:
        // searching "art" returns an entry tagged "party, news". Rows with null tags never match,
        // and % and _ keep their LIKE wildcard meaning.
        List<EventModel> entriesList = new ArrayList<EventModel>();

        // Search Query
        String selectQuery = "SELECT " + ENTRY_COLUMNS + " FROM " + TABLE_ENTRIES + " WHERE " + KEY_TAGS + " LIKE ? COLLATE NOCASE"  + " ORDER BY " + KEY_ID + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + searchTag + "%" });
 
        if (cursor.moveToFirst()) {
            do {
                EventModel model = new EventModel();
                model.setDitemid(Integer.parseInt(cursor.getString(0)));
                model.setEventtime(cursor.getString(1));
                model.setLogtime(cursor.getString(2));
                model.setReply_count(Integer.parseInt(cursor.getString(3)));
                model.setEvent(cursor.getString(4));
                model.setSubject(cursor.getString(5));
                model.setItemid(Integer.parseInt(cursor.getString(6)));
                if (cursor.getString(7) != null){
                    model.setAnum(Integer.parseInt(cursor.getString(7)));
                }
                model.setPoster(cursor.getString(8));
                model.setUrl(cursor.getString(9));
                model.setEvent_timestamp(Integer.parseInt(cursor.getString(10)));
                model.setThumbnailUrl(cursor.getString(11));
                model.setTags(cursor.getString(12));

                entriesList.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return entriesList;
    }
    
    public List<EventModel> getLocalEntries() {
        // SELECT * returns the saved table's columns in the order onCreate declares them, the
        // thirteen ENTRY_COLUMNS then offline_event, so positions 0 to 13 line up with the reads
        // below; reordering that table's columns would shift them.
        List<EventModel> entriesList = new ArrayList<EventModel>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SAVED_ENTRIES + " ORDER BY " + KEY_ID + " DESC";
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
                EventModel model = new EventModel();
                model.setDitemid(Integer.parseInt(cursor.getString(0)));
                model.setEventtime(cursor.getString(1));
                model.setLogtime(cursor.getString(2));
                model.setReply_count(Integer.parseInt(cursor.getString(3)));
                model.setEvent(cursor.getString(4));
                model.setSubject(cursor.getString(5));
                model.setItemid(Integer.parseInt(cursor.getString(6)));
                if (cursor.getString(7) != null){
                    model.setAnum(Integer.parseInt(cursor.getString(7)));
                }
                model.setPoster(cursor.getString(8));
                model.setUrl(cursor.getString(9));
                model.setEvent_timestamp(Integer.parseInt(cursor.getString(10)));
                model.setThumbnailUrl(cursor.getString(11));
                model.setTags(cursor.getString(12));
                model.setOfflineEvent(cursor.getString(13));
                model.setLocal(1);

                entriesList.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return entriesList;
    }
    
	/**
	 * Builds a tag frequency map from the saved entries table only; cached entries are not
	 * counted. For saved tags "news, art" and "art", the sorted list is [art, art, news] and the
	 * result is {art=2, news=1}.
	 */
	public LinkedHashMap<String,Integer> getTags() {
		List<String> rawTags = new ArrayList<String>();

		ArrayList<String> tags = new ArrayList<String>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query(TABLE_SAVED_ENTRIES, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			// The tags column is found by name because this query asks for all columns without a
			// projection.
			int tagsIndex = cursor.getColumnIndex(KEY_TAGS);
			do {
				rawTags.add(cursor.getString(tagsIndex));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		
		if(rawTags.size()>0) {
			for(String s : rawTags) {
				if (s!=null) {
					// An empty tags string splits into one empty token, which is then counted as
					// the tag ""; a trailing comma adds nothing because split drops trailing empty
					// strings.
					String[] splittedTags = s.split(",");
					
					for (int i=0; i<splittedTags.length; i++) {
						splittedTags[i]= splittedTags[i].trim();
					}
					Collections.addAll(tags, splittedTags);
				}
			}
		}
		// Sorting puts equal tags next to each other, which countTags needs; String order is
		// case-sensitive, so "Art" and "art" are counted separately and uppercase sorts first.
		Collections.sort(tags);

		db.close();
		return countTags(tags);
	}

	// Counts occurrences in a sorted tag list, ordered by count descending
	private LinkedHashMap<String, Integer> countTags(ArrayList<String> tags) {
		// Walks the sorted list one run at a time: i marks the first index of a run, lastIndexOf
		// finds its last, and j-i+1 is the run length. For [a, b, b, c] this gives {a=1, b=2, c=1}
		// in alphabetical order; an empty list yields an empty map.
		LinkedHashMap<String, Integer> tagsMap = new LinkedHashMap<String, Integer>();
		int i=0;
		int j=0;
		while( j < tags.size()) {
			i=j;
			String currentTag = tags.get(i);
			// lastIndexOf marks the end of the current run only because the input is sorted;
			// unsorted input like [a, b, a] would record a=3 and then skip b.
			j=tags.lastIndexOf(currentTag);
			tagsMap.put(currentTag, j-i+1);
			j++;
		}
		LinkedHashMap<String, Integer> sortedTagsMap = new LinkedHashMap<String,Integer>();
		// Counts are sorted descending, and for each count every key holding it is put into the
		// final map in alphabetical order. {a=1, b=2, c=1} gives counts [2, 1, 1] and the result
		// {b=2, a=1, c=1}; the repeated 1 puts a and c again, which leaves their positions
		// unchanged in a LinkedHashMap.
		ArrayList<Integer> orderedCounts = new ArrayList<Integer>(tagsMap.values());
		Collections.sort(orderedCounts, Collections.reverseOrder());

		for(Integer count : orderedCounts) {
			//находим где в мапе значение = count и кладем в финальную мапу в первоначальном порядке
			for(String key : tagsMap.keySet()) {
				// equals compares Integer values, so any count matches regardless of boxing.
				if(tagsMap.get(key).equals(count))
					sortedTagsMap.put(key, count);
			}
		}
		return sortedTagsMap;
	}
    
    
    // Deleting all entries
    public void deleteAll() {
        // Empties only the cached entries table; saved offline entries, comments and the image
        // cache stay.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ENTRIES, null, null);
        db.close();
    }

	// Deleting all saved entries
	public void deleteSavedEntries() {
		SQLiteDatabase db = this.getWritableDatabase();
		// delete returns a row count, which is only logged; nothing is returned to the caller.
		int deletedRows = db.delete(TABLE_SAVED_ENTRIES, null, null);
		Utils.log(String.valueOf(deletedRows) + "- counts");
		db.close();
	}

	// Deleting saved by id entries
	public void deleteSavedEntry(EventModel savedEntry) {
		// Removes the saved row whose ditemid matches the model; the cached copy in entries, if
		// any, is untouched, and an id that is not saved deletes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_SAVED_ENTRIES, KEY_ID + " = ?", new String[] {
				String.valueOf(savedEntry.getDitemid()) });
		db.close();
	}
	

	
}
