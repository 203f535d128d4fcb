/*
 * Holds one video tag read from JSON; the JSON key id fills tag_id.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class CcVideoTagItem 
{
	public int priority;
	public int type;
	public String name;
	public String tag_id;
	public CcVideoTagItem()
	{}
	public CcVideoTagItem(JSONObject object)
	{
		// A null object leaves every field at its default, either 0 or null.
		if(object != null)
		{
			priority = object.optInt("priority");
			type = object.optInt("type");
			name = object.optString("name");
			tag_id = object.optString("id");
		}
	}
}
