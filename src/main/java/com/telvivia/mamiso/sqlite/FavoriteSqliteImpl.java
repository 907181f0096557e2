/*
 * Reads and writes rows of the favorite table through the instance returned by
 * DBManager.getInstance. Rows are inserted, tested by shareId, paged newest first by createTime,
 * counted and deleted. Every method catches and prints exceptions, so a failure shows up as false,
 * null, zero or a silent no-op rather than a thrown error.
 */
package com.telvivia.mamiso.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telvivia.mamiso.entity.Favorite;

import java.util.ArrayList;
import java.util.List;

public class FavoriteSqliteImpl {

	private String TAG = "";
	private DBManager db = null;
	public FavoriteSqliteImpl(Context context) {
		TAG = this.getClass().getSimpleName();
		this.db = DBManager.getInstance(context);
	}
	
	//判断记录是否已经存在
	public boolean isExist(String shareId){
		Cursor c = null;
		try {
			// count(*) yields exactly one row, so the answer is whether it exceeds zero; a failed
			// query also gives false.
			c = db.rawQuery("select count(*) from favorite where shareId=?",new String[]{shareId});
			if(c.moveToNext()){
				if(c.getInt(0)>0){
					return true;
				}else{
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
		}
		return false;
	}
	
	//插入记录
	public void insert(Favorite favorite) {
		// isExist is not consulted here, so preventing a second row with the same shareId is left
		// to the caller.
		try {
			Log.d(TAG, "insert:"+favorite.getTitle());
			ContentValues cv = new ContentValues();
			cv.put("shareId", favorite.getShareId());
			cv.put("title", favorite.getTitle());
			cv.put("source", favorite.getSource());
			cv.put("type", favorite.getType());
			cv.put("html", favorite.getHtml());
			cv.put("createTime", favorite.getCreateTime());
			db.insert("favorite", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<Favorite> findList(int page,int limit) {
		// page is 1-based: page 3 with limit 10 gives offset 20 and rows 21 to 30, while page 0
		// would give -10, which is clamped to 0 below.
		int start = (page - 1) * limit;
		Cursor cursor = null;
		try {
			if(start < 0){
				start = 0;
			}
			List<Favorite> resultList = new ArrayList<Favorite>();
			cursor = db.rawQuery("select shareId,title,source,type,html,createTime from favorite order by createTime desc limit ?,?", new String[]{start+"",limit+""});
			Log.d(TAG, "Favorite findList ->"+start +"," +limit+","+cursor.getCount());
			while (cursor.moveToNext()) {
				long shareId = cursor.getLong(0);
				String title = cursor.getString(1);
				String source = cursor.getString(2);
				int type = cursor.getInt(3);
				String html = cursor.getString(4);
				Long createTime = cursor.getLong(5);
				Favorite favorite = new Favorite();
				favorite.setShareId(shareId);
				favorite.setTitle(title);
				favorite.setSource(source);
				favorite.setType(type);
				favorite.setHtml(html);
				favorite.setCreateTime(createTime);
				resultList.add(favorite);
			}
			// An empty page yields null rather than an empty list, the same as a failed query, so
			// callers must check for null.
			if(resultList.size() > 0){
				return resultList;
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) cursor.close();
		}
		return null;
	}
	
	public boolean delete(long shareId) {
		try {
			// Returns true whenever the statement does not throw, even when no row had that
			// shareId.
			db.executeSql("delete from favorite where shareId="+shareId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean deleteAll(){
		try {
			 db.executeSql("delete from favorite");
			 return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getCount(){
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from favorite", null);
			if(cursor != null && cursor.moveToNext()){
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return count;
	}
}
