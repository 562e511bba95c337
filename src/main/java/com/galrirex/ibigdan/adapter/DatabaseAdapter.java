/*
 * Saves EventModel and CommentModel objects as rows through the ContentResolver and reads them
 * back. Two content URIs share one authority: one for entries and one for comments. Writes copy
 * each model field into ContentValues under its column constant. Reads turn cursor rows back into
 * models by position, so each index must match the column order of the projection, or of the
 * provider's table when the projection is null. Queries filter entries by logtime, local flag,
 * tag-list flag or a keyword, and filter comments by post id and dtalkid. getTags folds the
 * comma-separated tags of every entry into per-tag counts, ordered by frequency.
 */
package com.galrirex.ibigdan.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galrirex.ibigdan.model.CommentModel;
import com.galrirex.ibigdan.model.EventModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads and writes cached entries and comments through the content provider
 *
 */
public class DatabaseAdapter {
	
	private static final String DATABASE_NAME = "cacheManager";
	
	// Table names
	private static final String TABLE_ENTRIES = "entries";
	private static final String TABLE_ENTRIES_RAW = "entries_raw";
	private static final String TABLE_COMMENTS = "comments";
	private static final String TABLE_COMMENTS_RAW = "comments_raw";
	
	// Entries Table Columns names
    private static final String KEY_ID = "ditemid";
	private static final String KEY_EVENTTIME = "eventtime";
	private static final String KEY_LOGTIME = "logtime";
	private static final String KEY_REPLY_COUNT = "reply_count";
	private static final String KEY_EVENT = "event";
	/**
	 * Holds a lowercased copy of the event text. addEntry writes it, and searchEntries matches
	 * keywords against it and against subject_low.
	 */
	private static final String KEY_EVENT_LOW = "event_low";
	private static final String KEY_SUBJECT = "subject";
	private static final String KEY_SUBJECT_LOW = "subject_low";
	private static final String KEY_USERPIC = "userpic";
	private static final String KEY_ITEMID = "itemid";
	private static final String KEY_ANUM = "anum";
	private static final String KEY_POSTER = "poster";
	private static final String KEY_URL = "url";
	private static final String KEY_EVENT_TIMESTAMP = "event_timestamp";
	private static final String KEY_THUMBNAIL = "thumbnail";
	private static final String KEY_TAGS = "tags";
	private static final String KEY_SYNC_TIME = "sync_time";
	private static final String KEY_LOCAL = "local";
	private static final String KEY_OFFLINE_EVENT = "offline_event";
	/**
	 * Written as 1 or 0 from addEntry's inTagList flag. getAllEntries filters on exactly these two
	 * values when local is not requested.
	 */
	private static final String KEY_IN_TAG_LIST = "in_tag_list";
	private static final String KEY_ENTRY_POSTERNAME = "postername";
	private static final String KEY_ORIGINAL_URL = "original_url";
	
	// Comments Table Columns names
	private static final String KEY_COMMENT_PRIMARY = "id";
	/**
	 * Comment rows carry the provider's own primary key, used only to order getComments results,
	 * and separately the externalId copied from the model.
	 */
	private static final String KEY_COMMENT_ID = "externalId";
	private static final String KEY_POST_ID = "postId";
	private static final String KEY_BODY = "body";
	private static final String KEY_DATEPOST = "datepost";
	private static final String KEY_STATE = "state";
	private static final String KEY_DATEPOSTUNIX = "datepostunix";
	private static final String KEY_LOADED = "loaded";
	private static final String KEY_SHOW = "show";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_POSTERNAME = "posterName";
	private static final String KEY_POSTERUSERPICURL = "posterUserpicUrl";	
	private static final String KEY_PARENTCOMMENTID = "parentCommentId";	
	private static final String KEY_POSTERID = "posterid";
	private static final String KEY_IDENTITYTYPE = "identityType";
	private static final String KEY_IDENTITYURL = "identityUrl";
	private static final String KEY_IDENTITYDISPLAY = "identityDisplay";
	private static final String KEY_READABLEDATE = "readableDate";
	/**
	 * Null for a post's top-level comments. getComments and deleteComments turn a null argument
	 * into an IS NULL clause, because "= ?" cannot match a null.
	 */
	private static final String KEY_DTALKID = "dtalkid";
	
	private static final int DATABASE_VERSION = 1;
	
	private static final String ENTRIES_URI_PATH = "entries";
	private static final String COMMENTS_URI_PATH = "comments";
	private static final String AUTHORITY = "com.galrirex.ibigdan.database.DatabaseProvider";
	
	/**
	 * Every entry read, insert and delete parses this string, and every comment operation parses
	 * the one below.
	 */
	private static final String CONTENT_URI = "content://" + AUTHORITY + "/" + ENTRIES_URI_PATH;
	private static final String COMMENTS_CONTENT_URI = "content://" + AUTHORITY + "/" + COMMENTS_URI_PATH;
	
	/**
	 * Inserts one entries row built from the model. getEvent() and getSubject() must be non-null,
	 * because both are lowercased with the default locale for the search columns.
	 */
	public static void addEntry(Context context, EventModel event, boolean inTagList) {
		// Create a new map of values
        ContentValues newValues = new ContentValues();
        
        // Assign values for each column.
        newValues.put(KEY_ID, event.getDitemid());
        newValues.put(KEY_EVENTTIME, event.getEventtime());
        newValues.put(KEY_LOGTIME, event.getLogtime());
        newValues.put(KEY_REPLY_COUNT, event.getReply_count());
        newValues.put(KEY_EVENT, event.getEvent());
        // The lowercased copies let searchEntries match on event_low and subject_low.
        newValues.put(KEY_EVENT_LOW, event.getEvent().toLowerCase());        
        newValues.put(KEY_SUBJECT, event.getSubject());
        newValues.put(KEY_SUBJECT_LOW, event.getSubject().toLowerCase());        
        newValues.put(KEY_ITEMID, event.getItemid());
        newValues.put(KEY_ANUM, event.getAnum());
        newValues.put(KEY_POSTER, event.getPoster());
        newValues.put(KEY_URL, event.getUrl());
        newValues.put(KEY_EVENT_TIMESTAMP, event.getEvent_timestamp());
        newValues.put(KEY_THUMBNAIL, event.getThumbnailUrl());
        newValues.put(KEY_TAGS, event.getTagslist());
        newValues.put(KEY_SYNC_TIME, event.getSynctime());
        // local goes into the insert only when it is neither -1 nor 0. For example, 1 is stored,
        // while 0 or -1 leaves the column out, so its value then comes from the table rather than
        // from the model.
        if (event.getLocal() != -1 && event.getLocal() != 0)
        	newValues.put(KEY_LOCAL, event.getLocal());     
        newValues.put(KEY_OFFLINE_EVENT, event.getOfflineEvent());
        // The boolean is stored as an integer so that the "= 1" and "= 0" clauses in getAllEntries
        // match it.
        newValues.put(KEY_IN_TAG_LIST, inTagList?1:0);
        newValues.put(KEY_ENTRY_POSTERNAME, event.getPostername());
        newValues.put(KEY_ORIGINAL_URL, event.getOriginalEntryUrl());
       
        Uri myUri = Uri.parse(CONTENT_URI);
        
        ContentResolver cr = context.getContentResolver();
        cr.insert(myUri, newValues);
	}
	
	/**
	 * Inserts one comments row. postId and dtalkid come from the caller, not from the comment. A
	 * row inserted with a null dtalkid is later found by getComments and deleteComments with a
	 * null dtalkid.
	 */
	public static void addComment(Context context, CommentModel comment, int postId, String dtalkid) {
		// Create a new map of values
        ContentValues newValues = new ContentValues();
        
        // Assign values for each column.
        newValues.put(KEY_COMMENT_ID, comment.getExternalId());
        newValues.put(KEY_POST_ID, postId);
        newValues.put(KEY_BODY, comment.getBody());
        newValues.put(KEY_DATEPOST, comment.getDatepost());
        newValues.put(KEY_STATE, comment.getState());
        newValues.put(KEY_DATEPOSTUNIX, comment.getDatepostunix());
        // Stored as 1 or 0, and getComments parses it back as an int for setLoaded.
        newValues.put(KEY_LOADED, comment.isLoaded()?1:0);
        newValues.put(KEY_USERPIC, comment.getUserpic());
        newValues.put(KEY_SHOW, comment.getShow());
        newValues.put(KEY_LEVEL, comment.getLevel());
        newValues.put(KEY_POSTERNAME, comment.getPosterName());        
        newValues.put(KEY_POSTERUSERPICURL, comment.getPosterUserpicUrl());    
        newValues.put(KEY_PARENTCOMMENTID, comment.getParentCommentId()); 
        newValues.put(KEY_POSTERID, comment.getPosterid());
        newValues.put(KEY_IDENTITYTYPE, comment.getIdentityType());
        newValues.put(KEY_IDENTITYURL, comment.getIdentityUrl());
        newValues.put(KEY_IDENTITYDISPLAY, comment.getIdentityDisplay());
        newValues.put(KEY_READABLEDATE, comment.getReadableDate());
        newValues.put(KEY_DTALKID, dtalkid);
      
        Uri myUri = Uri.parse(COMMENTS_CONTENT_URI);
        ContentResolver cr = context.getContentResolver();
        cr.insert(myUri, newValues);
	}
	
	/**
	 * Loads the entry whose ditemid equals id, binding id as a selection argument. Callers must
	 * pass an id that exists, because the reads below run on the first row without checking the
	 * result of moveToFirst.
	 */
	public static EventModel getEntry(Context context, int id) {
		// The indexes read below are positions in this array, not in the table. For example, 7 is
		// itemid, 11 is event_timestamp and 16 is offline_event.
		String[] projection = new String[] {
				KEY_ID,
				KEY_EVENTTIME,
				KEY_LOGTIME,
				KEY_REPLY_COUNT,
				KEY_EVENT,
				KEY_SUBJECT,
				KEY_SUBJECT_LOW,
				KEY_ITEMID,
				KEY_ANUM,
				KEY_POSTER,
				KEY_URL,
				KEY_EVENT_TIMESTAMP,
				KEY_THUMBNAIL,
				KEY_TAGS,
				KEY_SYNC_TIME,
				KEY_LOCAL,
				KEY_OFFLINE_EVENT
				};
		Uri myUri = Uri.parse(CONTENT_URI);
		
		// Making query 
		ContentResolver cr = context.getContentResolver();		
		Cursor cursor = cr.query(myUri, projection, KEY_ID + "=?", new String[] { String.valueOf(id)}, null);
		if (cursor != null) cursor.moveToFirst();
		
        EventModel event = new EventModel();
        event.setDitemid(Integer.parseInt(cursor.getString(0)));
        event.setEventtime(cursor.getString(1));
        event.setLogtime(cursor.getString(2));
        event.setReply_count(Integer.parseInt(cursor.getString(3)));
        event.setEvent(cursor.getString(4));
        event.setSubject(cursor.getString(5));
        event.setItemid(Integer.parseInt(cursor.getString(7)));
        // anum may be null in the row. In that case the model's anum is left unset instead of
        // being parsed.
        if (cursor.getString(8) != null)
        	event.setAnum(Integer.parseInt(cursor.getString(8)));
        event.setPoster(cursor.getString(9));
        event.setUrl(cursor.getString(10));
        event.setEvent_timestamp(Integer.parseInt(cursor.getString(11)));
        event.setThumbnailUrl(cursor.getString(12));
        event.setTags(cursor.getString(13));
        // sync_time is parsed as a long, while the other numeric columns are parsed as int.
        event.setSynctime(Long.parseLong(cursor.getString(14)));
        event.setLocal(Integer.parseInt(cursor.getString(15)));     
        event.setOfflineEvent(cursor.getString(16));
        
        cursor.close();
		
		return event;
	}
	
	/**
	 * beforeLogtime is compared with logtime, so only rows with logtime strictly before it are returned.
	 * local takes precedence over inTagList; with neither set, only rows with in_tag_list = 0 are
	 * returned.
	 */
	public static List<EventModel> getAllEntries(Context context, int limit, String beforeLogtime, boolean local, boolean inTagList) {
		List<EventModel> entries = new ArrayList<EventModel>();
		String selection = null;
		String[] selection_args = null;
		// Builds the WHERE clause step by step. For example, with beforeLogtime "X" and local true
		// it becomes "logtime < ? AND local = 1", with the single argument "X".
		if (beforeLogtime != null){
			selection = KEY_LOGTIME + " < ?";
			selection_args = new String[] { beforeLogtime };
		}
		if (local) {
			if (selection != null) selection = selection + " AND " + KEY_LOCAL + " = 1";
			else selection = KEY_LOCAL + " = 1";
		}
		else if (inTagList) {
			if (selection != null) selection = selection + " AND " + KEY_IN_TAG_LIST + " = 1";
			else selection = KEY_IN_TAG_LIST + " = 1";
		}
		else{
			if (selection != null) selection = selection + " AND " + KEY_IN_TAG_LIST + " = 0";
			else selection = KEY_IN_TAG_LIST + " = 0";
		}
		Uri myUri = Uri.parse(CONTENT_URI);
		ContentResolver cr = context.getContentResolver();
		// A null projection returns every column, so the indexes below follow the table's column
		// order. Rows come back with the highest ditemid first.
		Cursor cursor = cr.query(myUri, null, selection, selection_args, KEY_ID + " DESC");
				
		if (cursor.moveToFirst()) {
           do {
        	   EventModel event = new EventModel();
        	   event.setDitemid(Integer.parseInt(cursor.getString(0)));
        	   event.setEventtime(cursor.getString(1));
        	   event.setLogtime(cursor.getString(2));
        	   event.setReply_count(Integer.parseInt(cursor.getString(3)));
        	   event.setEvent(cursor.getString(4));
        	   event.setSubject(cursor.getString(6));
        	   event.setItemid(Integer.parseInt(cursor.getString(8)));
        	   if (cursor.getString(9) != null)
        		   event.setAnum(Integer.parseInt(cursor.getString(9)));
        	   event.setPoster(cursor.getString(10));
        	   event.setUrl(cursor.getString(11));
        	   event.setEvent_timestamp(Integer.parseInt(cursor.getString(12)));
        	   event.setThumbnailUrl(cursor.getString(13));
        	   event.setTags(cursor.getString(14));
        	   event.setSynctime(Long.parseLong(cursor.getString(15)));
        	   event.setLocal(Integer.parseInt(cursor.getString(16)));     
        	   event.setOfflineEvent(cursor.getString(17));
        	   // Only this method fills postername and the original URL. The search methods stop
        	   // at offline_event.
        	   event.setPostername(cursor.getString(19));
        	   event.setOriginalEntryUrl(cursor.getString(20));
               entries.add(event);
           } while (cursor.moveToNext());
       }
       cursor.close();
       // limit is applied after reading every matching row and must be non-negative. With 50 rows
       // and limit 20, the 20 highest ditemids are returned; with 5 rows, all 5. subList returns a
       // view backed by the full list.
       int toIndex = entries.size() > limit?limit:entries.size();
       entries = entries.subList(0, toIndex);
       return entries;
	}
	
	/**
	 * Returns every entry whose lowercased event or subject contains keyword, newest ditemid
	 * first, with no row limit. Any % or _ in keyword act as LIKE wildcards.
	 */
	public static List<EventModel> searchEntries(Context context, String keyword) {
		List<EventModel> entries = new ArrayList<EventModel>();
		String limit = " WHERE " + KEY_SUBJECT + " LIKE '%" + keyword + "%' " +
				"COLLATE NOCASE ORDER BY " + KEY_ID + " DESC";
		Uri myUri = Uri.parse(CONTENT_URI);
		ContentResolver cr = context.getContentResolver();
		// For keyword "cat", the pattern "%cat%" is bound to both placeholders, so a row matches
		// if either column contains "cat" in any case.
		String pattern = "%" + keyword + "%";
		Cursor cursor = cr.query(myUri, null, KEY_EVENT_LOW + " LIKE ? " +
				"COLLATE NOCASE OR " + KEY_SUBJECT_LOW + " LIKE ? " + 
				"COLLATE NOCASE", new String[] { pattern, pattern }, KEY_ID + " DESC");
				
		if (cursor.moveToFirst()) {
           do {
        	   EventModel event = new EventModel();
        	   event.setDitemid(Integer.parseInt(cursor.getString(0)));
        	   event.setEventtime(cursor.getString(1));
        	   event.setLogtime(cursor.getString(2));
        	   event.setReply_count(Integer.parseInt(cursor.getString(3)));
        	   event.setEvent(cursor.getString(4));
        	   event.setSubject(cursor.getString(6));
        	   event.setItemid(Integer.parseInt(cursor.getString(8)));
        	   if (cursor.getString(9) != null)
        		   event.setAnum(Integer.parseInt(cursor.getString(9)));
        	   event.setPoster(cursor.getString(10));
        	   event.setUrl(cursor.getString(11));
        	   event.setEvent_timestamp(Integer.parseInt(cursor.getString(12)));
        	   event.setThumbnailUrl(cursor.getString(13));
        	   event.setTags(cursor.getString(14));
        	   event.setSynctime(Long.parseLong(cursor.getString(15)));
        	   event.setLocal(Integer.parseInt(cursor.getString(16)));     
        	   event.setOfflineEvent(cursor.getString(17));        	             	   
               entries.add(event);
           } while (cursor.moveToNext());
       }
       cursor.close();       
       return entries;
	}
	
	/**
	 * Returns entries whose tags column contains keyword as a substring, in any case. This is not
	 * a whole-tag match: "art" also matches a row tagged "party".
	 */
	public static List<EventModel> searchEntriesByTag(Context context, String keyword) {
		List<EventModel> entries = new ArrayList<EventModel>();
		String limit = " WHERE " + KEY_TAGS + " LIKE '%" + keyword + "%' " +
				"COLLATE NOCASE ORDER BY " + KEY_ID + " DESC";
		Uri myUri = Uri.parse(CONTENT_URI);
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(myUri, null, KEY_TAGS + " COLLATE NOCASE LIKE ? " +
				"COLLATE NOCASE", new String[] { "%" + keyword + "%" }, KEY_ID + " DESC");
				
		if (cursor.moveToFirst()) {
           do {
        	   EventModel event = new EventModel();
        	   event.setDitemid(Integer.parseInt(cursor.getString(0)));
        	   event.setEventtime(cursor.getString(1));
        	   event.setLogtime(cursor.getString(2));
        	   event.setReply_count(Integer.parseInt(cursor.getString(3)));
        	   event.setEvent(cursor.getString(4));
        	   event.setSubject(cursor.getString(6));
        	   event.setItemid(Integer.parseInt(cursor.getString(8)));
        	   if (cursor.getString(9) != null)
        		   event.setAnum(Integer.parseInt(cursor.getString(9)));
        	   event.setPoster(cursor.getString(10));
        	   event.setUrl(cursor.getString(11));
        	   event.setEvent_timestamp(Integer.parseInt(cursor.getString(12)));
        	   event.setThumbnailUrl(cursor.getString(13));
        	   event.setTags(cursor.getString(14));
        	   event.setSynctime(Long.parseLong(cursor.getString(15)));
        	   event.setLocal(Integer.parseInt(cursor.getString(16)));     
        	   event.setOfflineEvent(cursor.getString(17));        	             	   
               entries.add(event);
           } while (cursor.moveToNext());
       }
       cursor.close();       
       return entries;
	}
	
	/**
	 * With a null dtalkid this returns the post's top-level comments, stored with a null dtalkid.
	 * Otherwise dtalkid is bound as an argument. Rows come back in ascending primary id order.
	 */
	public static List<CommentModel> getComments(Context context, int postId, String dtalkid) {
		List<CommentModel> comments = new ArrayList<CommentModel>();
		String limit = " WHERE " + KEY_POST_ID + "=" + postId + " AND " + KEY_DTALKID + "=" + dtalkid +  
				" ORDER BY " + KEY_COMMENT_PRIMARY + " ASC";
		Uri myUri = Uri.parse(COMMENTS_CONTENT_URI);
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;
		// postId is an int, so putting it straight into the clause needs no quoting. Only dtalkid,
		// a string, is bound.
		if (dtalkid == null)
			cursor = cr.query(myUri, null, KEY_POST_ID + "=" + postId + " AND " + KEY_DTALKID + " IS NULL", null, KEY_COMMENT_PRIMARY + " ASC");
		else
			cursor = cr.query(myUri, null, KEY_POST_ID + "=" + postId + " AND " + KEY_DTALKID + "=?", new String[] { dtalkid }, KEY_COMMENT_PRIMARY + " ASC");
				
		if (cursor.moveToFirst()) {
           do {
        	   CommentModel comment = new CommentModel();
        	   comment.setExternalId(cursor.getString(0));
        	   comment.setBody(cursor.getString(2));
        	   comment.setDatepost(cursor.getString(3));
        	   comment.setState(cursor.getString(4));
        	   // datepostunix, loaded, show, level and posterid are parsed with Integer.parseInt,
        	   // so those columns must hold numeric text.
        	   comment.setDatepostunix(Integer.parseInt(cursor.getString(5)));        	
        	   comment.setLoaded(Integer.parseInt(cursor.getString(6)));    
        	   comment.setUserpic(cursor.getString(7));
        	   comment.setShow(Integer.parseInt(cursor.getString(8)));
        	   comment.setLevel(Integer.parseInt(cursor.getString(9)));
        	   comment.setPosterName(cursor.getString(10));
        	   comment.setPosterUserpicUrl(cursor.getString(11));
        	   comment.setParentCommentId(cursor.getString(12));
        	   comment.setPosterid(Integer.parseInt(cursor.getString(13)));
        	   comment.setIdentityType(cursor.getString(14));
        	   comment.setIdentityUrl(cursor.getString(15));
        	   comment.setIdentityDisplay(cursor.getString(16));
        	   comment.setReadableDate(cursor.getString(17));
        	               	   
        	   comments.add(comment);
           } while (cursor.moveToNext());
       }
       cursor.close();
       return comments;
	}
    /**
     * Reads the tags column of every entry row and returns each distinct tag with the number of
     * times it occurs, most frequent first.
     */
    public static LinkedHashMap<String, Integer> getTags(Context context) {
    	List<String> rawTags = new ArrayList<String>();
    	ArrayList<String> tags = new ArrayList<String>();
    	
    	Uri myUri = Uri.parse(CONTENT_URI);
    	ContentResolver cr = context.getContentResolver();
    	Cursor cursor = cr.query(myUri, null, null, null, null);
				 
    	if (cursor.moveToFirst()) {
    		int columnIndex = cursor.getColumnIndex(KEY_TAGS);
    		do {
    			rawTags.add(cursor.getString(columnIndex));
  		    }
    		while (cursor.moveToNext());
    	}
       	cursor.close();
    
       	if (rawTags.size() > 0) {
       		for (String tag : rawTags) {
       			if (tag != null) {
       				// A row's tags are one comma-separated string. For example, "a, b" splits into
       				// "a" and " b", and the trim below turns the second into "b".
       				String[] values = tag.split(",");
       				for (int i =0; i< values.length; i++) {
       					String st = values[i].trim();
       					// tags prefixed with "s_" are hidden in the fastcult build
       					if (st.startsWith("s_") && "sampleblog".equalsIgnoreCase("fastcult"))
       						continue;
       					tags.add(st);
       				}
       			}
       		}
       	}
       	// Sorting groups equal tags next to each other, which countTags depends on to count each
       	// tag as one run.
       	Collections.sort(tags);
       	return countTags(tags);
    }
    
    /**
     * First pass: a is the sorted input. For [a,a,b,c,c,c], cur 0 finds last 1, so a=2; cur 2
     * finds last 2, so b=1; cur 3 finds last 5, so c=3. The loop stops when last reaches size-1.
     * An empty list skips the loop, because -1 is not less than -1, and yields an empty map.
     */
    private static LinkedHashMap<String, Integer> countTags(ArrayList<String> tagsArr) {
    	int cur = 0,last = -1;
    	LinkedHashMap<String, Integer> tagsMap = new LinkedHashMap<String, Integer> ();
        
    	// tagsArr is sorted, so equal tags form one run from cur to last
    	while (last < tagsArr.size()-1) {
    		String tagName = tagsArr.get(cur);
    		last = tagsArr.lastIndexOf(tagName);
    		tagsMap.put(tagName, last-cur+1);
    		cur = last+1;
    	}
    	
    	// Second pass orders the map by count, highest first. Counts [3,2,1] give c, a, b. With a
    	// tie, such as {a:2, b:2, c:1}, both 2s insert a then b. Putting a key again keeps its
    	// LinkedHashMap position, so ties stay in alphabetical order.
    	LinkedHashMap<String, Integer> tagsMapSorted = new LinkedHashMap<String, Integer>();
    	ArrayList<Integer> mapValues = new ArrayList<Integer>(tagsMap.values());
    	Collections.sort(mapValues, Collections.reverseOrder());
    	for (Integer i : mapValues) {
    		for (String key : tagsMap.keySet()) {
    			if (tagsMap.get(key).equals(i)) {
    				tagsMapSorted.put(key, i);
    			}
    		}
    	}    	
    	return tagsMapSorted;
    }
    
    /**
     * Removes every row at the entries URI, because the selection is null. Comment rows are not
     * touched by this call.
     */
    public static void deleteAll(Context context) {
    	Uri myUri = Uri.parse(CONTENT_URI);    	
        ContentResolver cr = context.getContentResolver();
		cr.delete(myUri, null, null);
    }
    
    /**
     * Removes exactly the rows that getComments returns for the same postId and dtalkid.
     */
    public static void deleteComments(Context context, int postId, String dtalkid) {
    	Uri myUri = Uri.parse(COMMENTS_CONTENT_URI);    	
        ContentResolver cr = context.getContentResolver();
		// As in getComments, a null dtalkid takes the post's top-level comments; otherwise both are
		// bound as arguments.
		if (dtalkid == null)
			cr.delete(myUri, KEY_POST_ID + "=? AND " + KEY_DTALKID + " IS NULL", new String[] { Integer.toString(postId) });
		else
			cr.delete(myUri, KEY_POST_ID + "=? AND " + KEY_DTALKID + "=?", new String[] { Integer.toString(postId), dtalkid });
    }
}
