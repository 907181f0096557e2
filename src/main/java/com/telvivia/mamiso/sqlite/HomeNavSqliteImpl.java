/*
 * Reads and rewrites the home navigation JSON kept in the home_nav table.
 */
package com.telvivia.mamiso.sqlite;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

public class HomeNavSqliteImpl {

	private DBManager db = null;
	private String TAG = "";
	public HomeNavSqliteImpl(Context context) {
		this.db = DBManager.getInstance(context);
		TAG = this.getClass().getSimpleName();
	}
	
	public JSONObject getDefaultHomeNav(){
		Cursor cursor = null;
		try {
			// Only the first row is read; null comes back when the table is empty, when the text
			// is not valid JSON, or when the query fails.
			cursor = db.rawQuery("select json from home_nav limit 0,1", new String[]{});
			if(cursor!=null){
				if(cursor.moveToNext()){
					return new JSONObject(cursor.getString(0).toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) cursor.close();
		}
		return null;
	}
	
	public boolean updateDefaultHomeNav(String json){
		try {
			 // Without a WHERE clause every row gets the new json; an empty table stores nothing,
			 // yet the method still returns true.
			 db.executeSql("update home_nav set json=?", new String[]{json});
			 return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
