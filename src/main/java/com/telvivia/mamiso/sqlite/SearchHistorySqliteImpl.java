/*
 * Keeps a capped list of search keywords in the search_history table. insert either refreshes the
 * searchTime of a keyword already stored or adds a new row, first evicting the row with the lowest
 * id once the count reaches maxCount. findList returns the newest entries by searchTime.
 * Exceptions are caught and printed, never thrown.
 */
package com.telvivia.mamiso.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telvivia.mamiso.entity.SearchHistory;

import java.util.ArrayList;
import java.util.List;

public class SearchHistorySqliteImpl {

	private String TAG = "";
	private DBManager db = null;
	public SearchHistorySqliteImpl(Context context) {
		TAG = this.getClass().getSimpleName();
		this.db = DBManager.getInstance(context);
	}
	
	//判断记录是否已经存在
	public boolean isExist(String keyword){
		Cursor c = null;
		try {
			c = db.rawQuery("select count(*) from search_history where keyword=?",new String[]{keyword});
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
	public void insert(SearchHistory searchHistory, int maxCount) {
		try {
			Log.d(TAG, "insert:"+searchHistory.getKeyword());
			// A repeated keyword only gets its searchTime updated, so it moves to the top of
			// findList without adding a row.
			if(!this.isExist(searchHistory.getKeyword())){
				int tmpCount = this.getCount();
				// One row is evicted per insert: with maxCount 10 and 10 rows, one is deleted and
				// the new row brings the total back to 10, but with 12 rows and maxCount 5 the
				// total stays at 12.
				if(tmpCount >= maxCount){
					this.deleteOlderOne();
				}
				ContentValues cv = new ContentValues();
				cv.put("keyword", searchHistory.getKeyword());
				cv.put("searchTime",searchHistory.getSearchTime());
				db.insert("search_history", null, cv);
			}else {
				ContentValues cv = new ContentValues();
				cv.put("id",searchHistory.getId());
				db.executeSql("update search_history set searchTime=? where keyword=?", new String[]{searchHistory.getSearchTime()+"",searchHistory.getKeyword()});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<SearchHistory> findList(int limit) {
		Cursor cursor = null;
		try {
			List<SearchHistory> resultList = new ArrayList<SearchHistory>();
			// Returns at most limit rows, newest first by searchTime; an empty result gives null,
			// as does a failed query.
			cursor = db.rawQuery("select id,keyword,searchTime from search_history order by searchTime desc limit 0,?", new String[]{limit+""});
			Log.d(TAG, cursor.getCount()+"");
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String keyword = cursor.getString(1);
				Long searchTime = cursor.getLong(2);
				SearchHistory sh = new SearchHistory();
				sh.setId(id);
				sh.setKeyword(keyword);
				sh.setSearchTime(searchTime);
				resultList.add(sh);
			}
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
	
	public void deleteOlderOne(){
		Cursor cursor = null;
		try {
			// Eviction picks the lowest id, which the update branch of insert never changes, so a
			// keyword searched again recently can still be removed first.
			cursor = db.rawQuery("select id from search_history order by id asc limit 0,1", null);
			String id = "";
			if(cursor != null){
				if(cursor.moveToNext()){
					id = cursor.getInt(0)+"";
					db.executeSql("delete from search_history where id=?", new String[]{id});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	public boolean delete(int id) {
		try {
			// true means only that no exception was thrown; an id with no matching row also gives
			// true.
			db.executeSql("delete from search_history where id="+id);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean deleteAll(){
		try {
			 db.executeSql("delete from search_history");
			 return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A failed count gives 0, so insert then skips eviction.
	 */
	public int getCount(){
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = db.rawQuery("select count(*) from search_history", null);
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
