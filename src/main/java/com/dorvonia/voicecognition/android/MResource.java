package com.dorvonia.voicecognition.android;

import android.content.Context;

/**
 * 按名称取资源id
 */
public class MResource {

	/** type: "layout", "id", "string", "drawable", "array" ... */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
