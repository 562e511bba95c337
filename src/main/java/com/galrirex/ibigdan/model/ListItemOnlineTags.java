/*
 * Represents a tag list item as a string map under the keys id, value and used, with toString
 * giving the value so that views rendering items through toString show the tag text.
 */
package com.galrirex.ibigdan.model;

import java.util.HashMap;

public class ListItemOnlineTags extends HashMap<String, String> {
	public static final String ID = "id";
	public static final String VALUE = "value";
	public static final String USED = "used";
	
	private static final long serialVersionUID = 1L;

	public ListItemOnlineTags(String tags_id, String tags_value, String tags_used) {
		super();
		super.put(ID, tags_id);
		super.put(VALUE, tags_value);
		super.put(USED, tags_used);
	}
	
	/**
	 * Gives null if the value key was removed or was given a null value.
	 */
	public String toString() {
		return super.get(VALUE);
	}

}
