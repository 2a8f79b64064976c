/*
 * Reads and rewrites small JSON files for books: marker lists, book and DIY book info, flag files,
 * action lists, page-url tables, and an app-wide dataCollection.json of usage records. Most public
 * methods do a full read-modify-write: readMarkerJSON loads and parses the file, the org.json tree
 * is edited in memory, and saveJSONFile writes the whole text back, with no locking across calls.
 * The create* methods write a fresh skeleton only when the file is missing, and later methods
 * expect those skeleton keys. readBookInfo combines readPageMarkers, the stored preview list and
 * click counts (through pickPreviewUrls and pickUrlsByCount) to choose a preview page and its
 * selected index. The parse* methods pass a JSONObject's text to fastjson to bind it to a model
 * class.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomMarker;
import com.syviria.dreambook.model.CustomMarkers;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.model.DIYBookInfo.FileList;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreammoments.model.DynamicComment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no per-book state, so one shared instance serves every book path passed in.
 */
public class BookJsonBuilder {
	private BookJsonBuilder() {
		
	}

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static BookJsonBuilder instance;
	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two
	 * instances.
	 */
	public static synchronized BookJsonBuilder getInstance() {
		if (instance == null) {
			instance = new BookJsonBuilder();
		}
		return instance;
	}
	
	/**
	 * Builds a new formatter on each call, using the device's default time zone and locale, with
	 * whole-second precision; every TIME field in dataCollection.json uses this format.
	 */
	private String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(time));
	}

	/**
	 * Returns the URL of the first marker, in list order, whose num in string form is not in
	 * alreadyUsedPages. Example: nums 2, 3, 4 with used ["2","3"] gives marker 4's URL. When every
	 * num is used, or the chosen URL is empty, it falls back to the first marker, so the list must
	 * hold at least one entry.
	 */
	private String findUnusedPageUrl(List<PageMarker> pageMarkers, ArrayList<String> alreadyUsedPages, String bookGuid) {
		String url = null;
		for (int i = 0; i < pageMarkers.size(); i++) {
			// Pages whose num already appears as a key in the click table are passed over.
			if (alreadyUsedPages.contains(String.valueOf(pageMarkers.get(i).getNum()))) {

			} else {
				url = pageMarkers.get(i).getURL(bookGuid);
				break;
			}
		}
		if (TextUtils.isEmpty(url)) {
			url = pageMarkers.get(0).getURL(bookGuid);
		}
		return url;
	}
	
	/**
	 * Builds a new array holding every entry except the one at index and leaves jsonArr itself
	 * unchanged; an index outside the range yields a full copy.
	 */
	private JSONArray removeJSONArrayItem(JSONArray jsonArr, int index) {
		JSONArray jsonNewArr = new JSONArray();
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				if (i != index) {
					jsonNewArr.put(jsonArr.get(i));
				}
			}
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild removeJSONArray Exception error.");
		}
		return jsonNewArr;
	}

	/**
	 * Inserts obj at index and shifts the later entries one place right. Example: [A,B,C] with
	 * index 1 copies the tail [B,C], writes X at 1 to give [A,X,C], then writes B at 2 and C at 3
	 * to give [A,X,B,C]. When index equals the length, the tail is empty and put simply appends.
	 * The tail copy reads entries with getJSONObject, so every entry from index on must be an
	 * object.
	 */
	private void insertJSONObject(JSONArray jsonArray, int index, JSONObject obj) {
		try {
	        JSONArray backArr = new JSONArray();
	        for (int i = index; i < jsonArray.length(); i++) {
	            backArr.put(jsonArray.getJSONObject(i));
			}
	        jsonArray.put(index, obj);
	        for (int i = 0; i < backArr.length(); i++) {
	            jsonArray.put(index+i + 1, backArr.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	/**
	 * Writes a CustomMarker into jsonMarker under the keys that getCustomMarkers reads back,
	 * including the "totolAddedNum" spelling used throughout this class. Marker URLs are taken
	 * with an empty book guid argument.
	 */
	private void fillMarkerJSON(JSONObject jsonMarker,
			CustomMarker markers) {
		
		if(jsonMarker == null && markers==null) {
			return;
		}
		try {
			jsonMarker.put("pageIndex", markers.getPageIndex());
			jsonMarker.put("curNum", markers.getCurTotalNum());
			jsonMarker.put("totolAddedNum", markers.getTotalAddedNum());
			JSONArray arrJsonMarkers = new JSONArray();
			// Null page markers are skipped, so the written array can be shorter than
			// getPageMarkersSize.
			for(int j=0;j<markers.getPageMarkersSize(); j++) {
				PageMarker marker = markers.getPageMarkerByIndex(j);
				if (marker != null) {
					JSONObject jsonPageMarkers = new JSONObject();
					if (jsonPageMarkers != null) {
						jsonPageMarkers.put("url", marker.getURL(""));
						jsonPageMarkers.put("num", marker.getNum());
					}
					arrJsonMarkers.put(jsonPageMarkers);
				}
			}
			jsonMarker.put("pageMarkers", arrJsonMarkers);
		} catch (JSONException e) {
			Log.e("DreamBook","addPageMarker JSONException error.");
		}
	}
	
	/**
	 * Chooses a single preview URL for a book with no stored previews. Always returns a
	 * one-element array, whose entry stays null when pageMarkers is empty.
	 */
	private String[] pickPreviewUrls(List<PageMarker> pageMarkers, String clickCountPath, String bookGuid) {
		String [] urls = new String[1];
		// Click counts are keyed by a page num in string form and are matched below against
		// String.valueOf(marker.getNum()).
		ClickStatistics clickStatistics = new ClickStatistics(clickCountPath);
		HashMap<String, Integer> clickCounts = clickStatistics.getClickCounts();
		// Returns before the list is changed, leaving the single entry null.
		if (pageMarkers.isEmpty()) {
			return urls;
		}
		if (pageMarkers.size() == 1) {
			urls[0] = pageMarkers.get(0).getURL(bookGuid);
		} else {
			// Removes the first entry from the caller's list. readBookInfo detects this change by
			// comparing list sizes, so the removal must stay here and must happen only in this
			// branch.
			pageMarkers.remove(0);
			// With no click data, the preview is the first remaining marker, which was the second
			// in the original list.
			if (clickCounts.size() == 0) {
				urls[0] = pageMarkers.get(0).getURL(bookGuid);
			} else {
				// 所有页的点击次数都不小于18时，按点击统计选择封面
				Iterator<Integer> values = clickCounts.values().iterator();
				// Reaches pickUrlsByCount only when every count is at least 18: the loop breaks at
				// the first smaller value and returns only after checking the last one. Example:
				// counts {20, 25} pick by count, while {20, 5} fall through. Because the test
				// covers all values, HashMap order does not matter.
				while (values.hasNext()) {
					if(values.next() >= 18) {
						if (!values.hasNext()) {
							return pickUrlsByCount(pageMarkers, clickCounts, bookGuid);
						}
					} else {
						break;
					}
				}
				// alternativeUrl holds a page num key, not a URL. It ends up as the key with the
				// highest count in the range 1 to 18; with equal counts, the first one in
				// iteration order wins. Example: {"2":5, "3":12, "4":30} gives "3". If every count
				// is 0 or above 18, it stays "" and matches no marker.
				String alternativeUrl = "";
				int maxCount = 0;
				for (String num : clickCounts.keySet()) {
					int click = clickCounts.get(num);
					if(click > maxCount && click <= 18) {
						maxCount = click;
						alternativeUrl = num;
					}
					// With only one marker left, any count above 18 returns that marker at once.
					if(pageMarkers.size() ==1 && click > 18) {
						urls[0] = pageMarkers.get(0).getURL(bookGuid);
						return urls;
					}
				}
				// Looks for the remaining marker whose num equals the chosen key; a key whose page
				// was removed or has no marker leaves urls[0] empty for the fallback below.
				for (PageMarker marker : pageMarkers) {
					if (alternativeUrl.equals(String.valueOf(marker.getNum()))) {
						urls[0] = marker.getURL(bookGuid);
						break;
					}
				}
				// 找不到一个合适的则选择第一页
				if(TextUtils.isEmpty(urls[0])) {
					urls[0] = pageMarkers.get(0).getURL(bookGuid);
				}
			}
		}
		return urls;
	}
	
	/**
	 * Called only when every click count is at least 18. It compares the number of counted pages
	 * with the number of markers, not which pages they are, to decide between the first marker and
	 * the first marker not yet counted.
	 */
	private String[] pickUrlsByCount(List<PageMarker> pageMarkers, HashMap<String, Integer> clickCounts, String bookGuid) {
		String [] urls = new String[1];
		// 根据点击次数获得封面
		Iterator<String> keys = clickCounts.keySet().iterator(); 
		// 取出已经统计过点击过的page url
		ArrayList<String> alreadyUsedPages = new ArrayList<String>();
		while (keys.hasNext()) {
			alreadyUsedPages.add(keys.next());
		}
		if (clickCounts.get("1") == null) {
			// 如果里面没有1的page，则判断是不是跟markers长度一样，如果一样就使用第一个做为封面，如果不一样的话就选择一个用的少的page做封面
			if(clickCounts.size() == pageMarkers.size()) {
				urls[0] = pageMarkers.get(0).getURL(bookGuid);
			} else {
				urls[0] = findUnusedPageUrl(pageMarkers,alreadyUsedPages, bookGuid);
			}
		} else {
			// 如果有1的page，则判断点击次数统计的事不是一个数，如果不是就选择一个用的少的page做封面
			if (pageMarkers.size() == clickCounts.size() - 1) {
				// click table has 1, so size of clickCounts is bigger than 1
				urls[0] = pageMarkers.get(0).getURL(bookGuid);
			} else {
				urls[0] = findUnusedPageUrl(pageMarkers,alreadyUsedPages, bookGuid);
			}
		}
		return urls;
	}

	/**
	 * Replaces the whole file with jsonStr. An empty path or empty text returns without writing,
	 * and IO errors are only logged, so callers that return true cannot tell whether the write
	 * happened.
	 */
	private void saveJSONFile(String path, String jsonStr) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		try {
			FileWriter fw = new FileWriter(path);
			try {
				fw.write(jsonStr);
				fw.flush();
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			Log.e("DreamBook","JSONBuild saveJSONFile IOException error.");
		}
	}
	
	/**
	 * Returns null for an empty path, a missing file, empty contents, text that fails to parse, or
	 * a top-level value that is not an object (the cast error is caught by the general catch).
	 * Every reader in this class treats all of these cases as the same null.
	 */
	private JSONObject readMarkerJSON(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File file = new File(path);
		if (file == null) {
			return null;
		}
		if (!file.exists()) {
			return null;
		}
		try {
			String jsonStr = MarkerParser.getInstance().readFileToString(path);
			if (TextUtils.isEmpty(jsonStr)) {
				return null;
			}
			JSONTokener jsonParser = new JSONTokener(jsonStr); 
			if (jsonParser != null) {
				return (JSONObject) jsonParser.nextValue();
			}
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild getMarkerJSON Exception error.");
		}
		return null;
	}

	/**
	 * Serializes the object to text so that fastjson can bind it to DynamicComment by field name;
	 * a null argument throws at toString.
	 */
	public DynamicComment parseDynamicComment(JSONObject jsonBook) {
		return JSON.parseObject(jsonBook.toString(), DynamicComment.class);
	}
	
	/**
	 * Fixes the references that point at a page: it finds the URL of the marker whose num equals
	 * pageNumNeedRemoved and, if any preview path contains that URL, deletes that preview file,
	 * empties the whole preview list and records the change through saveAlterPreviewPage. The
	 * pageMarkers array is not edited here; removePageMarkerAt drops an entry by position.
	 */
	public void removePage(Context context, String bookCoverPath, int pageNumNeedRemoved, int index) {
		if (TextUtils.isEmpty(bookCoverPath)) {
			return;
		}
		JSONObject jsonPages = readMarkerJSON(bookCoverPath);
		String deleteMarker = null;
		if (jsonPages != null) {
			try {
				JSONArray arrMarkers = jsonPages.optJSONArray("pageMarkers");
				for (int i = 0; i < arrMarkers.length(); i++) {
					JSONObject jsonPage = arrMarkers.getJSONObject(i);
					int num = jsonPage.optInt("num");
					if (pageNumNeedRemoved == num) {
						deleteMarker = jsonPage.optString("url");
						break;
					}
				}
				
				JSONArray arrPagePreviews = jsonPages.optJSONArray("bookPreviewPages");
				if (arrPagePreviews.length() != 0) {
					for (int i = 0; i < arrPagePreviews.length(); i++) {
						String pagePreview = (String) arrPagePreviews.get(i);
						if(pagePreview.contains(deleteMarker)) {
							FileUtils.deleteFile(pagePreview);
							jsonPages.put("bookPreviewPages" , new JSONArray());
							AppUtils.getInstance().saveAlterPreviewPage(context, false);
							break;
						}
					}
				}
				// Both selected fields are stored as strings, and optString gives "" when they are
				// absent, which skips the updates.
				String selectedIndex = jsonPages.optString("selectedIndex");
				String selectedPageIndex = jsonPages.optString("selectedPageIndex");
				// index is a position in pageMarkers: the selection is cleared when that position
				// is removed and moved down when an earlier one is. Example: selectedIndex "3"
				// with index 1 becomes "2"; with index 5 it stays "3".
				if (!TextUtils.isEmpty(selectedIndex)) {
					if(index == Integer.parseInt(selectedIndex)) {
						jsonPages.put("selectedIndex", "");
					} else if (index < Integer.parseInt(selectedIndex)){
						jsonPages.put("selectedIndex", String.valueOf(Integer.parseInt(selectedIndex)-1));
					}
				}
				if (!TextUtils .isEmpty(selectedPageIndex)) {
					if(pageNumNeedRemoved == Integer.parseInt(selectedPageIndex)){
						jsonPages.put("selectedPageIndex", "");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jsonPages != null) {
			saveJSONFile(bookCoverPath, jsonPages.toString());
		}
	}

	/**
	 * Rebuilds the DIY info object from scratch and overwrites the file, so any key not written
	 * here is lost. The keys match those read by readDIYBookInfo. A null info throws inside the
	 * try block and is only logged.
	 */
	public void saveDIYInfo(String jsonPath, DIYBookInfo info) {
		File file = new File(jsonPath);
		if (file == null) {
			return;
		}
		try {
			JSONObject jsonDIYBookInfo = new JSONObject();			
			if (jsonDIYBookInfo != null) {
				jsonDIYBookInfo.put("osType", "android");
				jsonDIYBookInfo.put("version_name", "1.3");
				jsonDIYBookInfo.put("bookName", info.getBookName());
				jsonDIYBookInfo.put("bookCreator", info.getBookCreator());
				jsonDIYBookInfo.put("bookCreatorName", info.getBookCreatorName());
				jsonDIYBookInfo.put("bookCover", info.getBookCover());
				jsonDIYBookInfo.put("bookSelectedPageIndex", info.getSelectedPageIndex());
				JSONArray arr = new JSONArray();
				if (info.getBookPreviewPage() != null) {
					for(int i=0;i< info.getBookPreviewPage().length; i++){
						arr.put(info.getBookPreviewPage()[i]);
					}
				}
				jsonDIYBookInfo.put("bookPreviewPage", arr);
				jsonDIYBookInfo.put("bookDESC", info.getBookDesc());
				JSONArray arrTags = new JSONArray();
				if (info.getBookTagList() != null) {
					for(int i=0; i<info.getBookTagList().length; i++) {
						arrTags.put(info.getBookTagList()[i]);
					}
				}
				jsonDIYBookInfo.put("bookTagList", arrTags);
				// The "filelist" key is put inside the loop, so it is written only when the list
				// has at least one entry; readDIYBookInfo then leaves the file list unset.
				JSONArray jsonFileArray = new JSONArray();
				List<FileList> FileList = info.getFileList();
				if (jsonFileArray != null && FileList != null) {
					for (FileList file2 : FileList) {
						JSONObject jsonFile = new JSONObject();
						if (jsonFile != null) {
							jsonFile.put("fileName", file2.getFileName());
							jsonFile.put("fileMD5", file2.getFileMD5());
							jsonFile.put("fileSize",file2.getFileSize());
							jsonFileArray.put(jsonFile);
						}
						jsonDIYBookInfo.put("filelist", jsonFileArray);
					}
				}
				saveJSONFile(jsonPath, jsonDIYBookInfo.toString());
			}
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild saveDIYInfoClickState Exception error.");
		}
	}

	/**
	 * Creates a skeleton with a zero counter and an empty list when the file is missing, then
	 * inserts a new marker at position index. The counter is incremented and its new value becomes
	 * the marker's num, so nums keep growing even after removals. Example: totolAddedNum 4 gives
	 * num 5. If an existing file cannot be parsed, jsonMarkers is null, toString throws, and the
	 * exception is logged without a write.
	 */
	public void insertPageMarker(String jsonPath, String path, int index) {
		File file = new File(jsonPath);
		if (file == null) {
			return;
		}
		try {
			JSONObject jsonMarkers = null;
			if (!file.exists()) {
				FileUtils.createFile(jsonPath);
				jsonMarkers = new JSONObject();
				if(jsonMarkers !=null) {
					jsonMarkers.put("totolAddedNum", 0);
					JSONArray arrPageMarkers = new JSONArray();
					jsonMarkers.put("pageMarkers",arrPageMarkers);
				}
			} else {
				jsonMarkers = readMarkerJSON(jsonPath);
			}
			if (jsonMarkers != null) {
				try {
					int totolAddedNum = jsonMarkers.optInt("totolAddedNum", 0);
					totolAddedNum += 1;
					jsonMarkers.put("totolAddedNum", totolAddedNum);
					
					JSONArray pageMarkers = jsonMarkers.optJSONArray("pageMarkers");
						
					JSONObject pageMarker = new JSONObject();
					pageMarker.put("num", totolAddedNum);
					// Keeps only the file name after the last slash: ".../img/a.jpg" becomes
					// "/markers/a.jpg". A path with no slash is used whole, since lastIndexOf
					// returns -1.
					String url = "/markers/" + path.substring(path.lastIndexOf("/") + 1);
					pageMarker.put("url", url);
					insertJSONObject(pageMarkers, index, pageMarker);
				} catch (JSONException e) {
					Log.e("DreamBook","addPageMarker JSONException error.");
				}
			}
			saveJSONFile(jsonPath, jsonMarkers.toString());
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild saveMarkerClickState Exception error.");
		}	
	}

	/**
	 * Keeps the existing counter and pageMarkers and overwrites the book metadata. Its keys differ
	 * from saveDIYInfo (author, bookTags, bookPreviewPages) and match those read by readBookInfo,
	 * removePage and updateMarkerUrl.
	 */
	public void saveBookInfo(String jsonPath, String bookGuid, DIYBookInfo info) {
		File file = new File(jsonPath);
		if (file == null) {
			return;
		}
		try {
			JSONObject jsonMarkers = null;
			if (!file.exists()) {
				FileUtils.createFile(jsonPath);
				jsonMarkers = new JSONObject();
				jsonMarkers.put("totolAddedNum", 0);
				JSONArray arrPageMarkers = new JSONArray();
				jsonMarkers.put("pageMarkers",arrPageMarkers);
			} else {
				jsonMarkers = readMarkerJSON(jsonPath);
				jsonMarkers.put("totolAddedNum", jsonMarkers.optInt("totolAddedNum", 0));
				jsonMarkers.put("pageMarkers",jsonMarkers.optJSONArray("pageMarkers"));
			}
			if (jsonMarkers != null) {
				jsonMarkers.put("bookGUID", bookGuid);
				jsonMarkers.put("bookName", info.getBookName());
				jsonMarkers.put("author", info.getBookCreatorName());
				jsonMarkers.put("bookCover", info.getBookCover());
				jsonMarkers.put("bookDESC",info.getBookDesc());
				jsonMarkers.put("selectedIndex",info.getSelectedIndex());
				jsonMarkers.put("selectedPageIndex", info.getSelectedPageIndex());
				JSONArray arr = new JSONArray();
				if (info.getBookTagList() != null) {
					for(int i=0;i<info.getBookTagList().length; i++){
						arr.put(info.getBookTagList()[i]);
					}
				}
				jsonMarkers.put("bookTags",arr);
				
				JSONArray arrPageMarkers = new JSONArray();
				// A null preview array is stored as an empty array, which makes readBookInfo
				// choose a preview from click counts.
				if (info.getBookPreviewPage() != null) {
					for(int j=0;j<info.getBookPreviewPage().length; j++){
						arrPageMarkers.put(info.getBookPreviewPage()[j]);
					}
					jsonMarkers.put("bookPreviewPages",arrPageMarkers);
				} else {
					jsonMarkers.put("bookPreviewPages",new JSONArray());
				}
			}
			saveJSONFile(jsonPath, jsonMarkers.toString());
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild saveMarkerClickState Exception error.");
		}	
	}

	/**
	 * Creates the file first when it is missing. With an empty path, nothing is created, and
	 * saveJSONFile returns without writing.
	 */
	public void saveJSON(JSONObject jsonFile, String curriculumNumberPath) {
		try {
			if (!TextUtils.isEmpty(curriculumNumberPath)) {
				File file = new File(curriculumNumberPath);
				if (file != null && !file.exists()) {
					FileUtils.createFile(curriculumNumberPath);
				}
			}
			saveJSONFile(curriculumNumberPath, jsonFile.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the file already exists or was just created with the skeleton
	 * {"markers":[]} used by saveCustomMarker, removeCustomMarker and getCustomMarkers. Returns
	 * false for an empty path or an exception; a failed write inside saveJSONFile is not reported.
	 */
	public boolean createCustomMarkerFile(String jsonPath) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		File file = new File(jsonPath);
		if (file != null) {
			if (!file.exists()) {
				try {
					FileUtils.createFile(jsonPath);
					JSONObject jsonMarkers = new JSONObject();
					if(jsonMarkers !=null) {
						JSONArray arrMarkers = new JSONArray();
						jsonMarkers.put("markers", arrMarkers);
					}
					
					saveJSONFile(jsonPath, jsonMarkers.toString());
					return true;
				} catch (JSONException e) {
					Log.e("DreamBook","JSONBuild createCustomMarkerJSONFile JSONException error.");
				} catch (Exception e) {
					Log.e("DreamBook","JSONBuild createCustomMarkerJSONFile Exception error.");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes an object that maps each number from 1 to lengh, in string form, to the same integer.
	 * Example: lengh 3 gives {"1":1,"2":2,"3":3}; lengh 0 or less gives {}, which is still written
	 * because its text is not empty. An existing file is left unchanged and reported as true.
	 */
	public boolean createNumberIndexFile(String jsonPath, int lengh) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		File file = new File(jsonPath);
		if (file != null) {
			if (!file.exists()) {
				try {
					FileUtils.createFile(jsonPath);
					JSONObject jsonIndex = new JSONObject();
					if(jsonIndex !=null) {
						for (int i = 0; i < lengh; i++) {
							jsonIndex.put(String.valueOf(i + 1), i + 1);
						}
					}
					saveJSONFile(jsonPath, jsonIndex.toString());
				} catch (Exception e) {
					Log.e("DreamBook","JSONBuild saveMarkerClickState Exception error.");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Maintains a "pages" array of {pageIndex, url} entries, as laid out by
	 * createChangeMarkerFile. Returns true without writing when the file is missing or unreadable,
	 * and false when an entry lacks pageIndex, because getInt throws and nothing is saved.
	 */
	public boolean setPageUrl(String jsonPath, int pageIndex, String url) {
		if (TextUtils.isEmpty(jsonPath) || TextUtils.isEmpty(url)) {
			return false;
		}
		if (pageIndex < 0) {
			return false;
		}

		JSONObject jsonMarkers = readMarkerJSON(jsonPath);
		if (jsonMarkers == null) {
			return true;
		}
		
		try {
			JSONArray arrMarkers = jsonMarkers.optJSONArray("pages");
			if(arrMarkers == null || 0 == arrMarkers.length()) {
				if (arrMarkers == null) {
					arrMarkers = new JSONArray();
					jsonMarkers.put("pages", arrMarkers);
				}
				JSONObject jsonEach = new JSONObject();
				jsonEach.put("pageIndex", pageIndex);
				jsonEach.put("url", url);
				arrMarkers.put(jsonEach);
			} else {
				boolean isPageExist = false;// 是否存在指定页
				for (int i = 0; i < arrMarkers.length(); i++) {
					JSONObject jsonEach = arrMarkers.getJSONObject(i);
					if (jsonEach != null) {
						int index = jsonEach.getInt("pageIndex");
						// Only the first entry with this pageIndex is updated; the image file at
						// its previous URL is deleted before the new URL is stored.
						if (index == pageIndex) {
							//如果修改图片路径，从原始路径删除文件
							FileUtils.deleteFile(jsonEach.optString("url"));
							jsonEach.put("url", url);
							isPageExist = true;
							break;
						}
					}
				}
				if (!isPageExist) {
					JSONObject jsonEach = new JSONObject();
					jsonEach.put("pageIndex", pageIndex);
					jsonEach.put("url", url);
					arrMarkers.put(jsonEach);
				}
			}
			saveJSONFile(jsonPath, jsonMarkers.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Updates or adds one entry in "markers", matched by pageIndex. A match is filled in place;
	 * otherwise a new entry is appended. Returns false for an empty path, a null marker, or an
	 * unreadable file.
	 */
	public boolean saveCustomMarker(String jsonPath, CustomMarker markers) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		if (markers == null) {
			return false;
		}
		JSONObject jsonMarkers = readMarkerJSON(jsonPath);
		if (jsonMarkers == null) {
			return false;
		}
		
		JSONArray arrMarkers = jsonMarkers.optJSONArray("markers");
		if (arrMarkers == null) {
			arrMarkers = new JSONArray();
		}
		
		JSONObject jsonMarker = null;
		if(0 < arrMarkers.length()) {
			int i = 0;
			for (; i < arrMarkers.length(); i++) {
				try {
					jsonMarker = arrMarkers.getJSONObject(i);
					if (jsonMarker != null && jsonMarker.optInt("pageIndex") == markers
							.getPageIndex()) {
						fillMarkerJSON(jsonMarker,	markers);
						break;
					}
				} catch (JSONException e) {
					Log.e("DreamBook","JSONBuild addPageMarker JSONException error1.");
				}
			}
			// The loop leaves i below the length only through the break, so i equal to the length
			// means no entry matched; an entry whose read throws is logged and skipped.
			if(i == arrMarkers.length()) {
				jsonMarker = new JSONObject();
				fillMarkerJSON(jsonMarker, markers);
				arrMarkers.put(jsonMarker);
			}
		} else {
			jsonMarker = new JSONObject();
			fillMarkerJSON(jsonMarker, markers);
			arrMarkers.put(jsonMarker);
		}
		try {
			jsonMarkers.put("markers", arrMarkers);
			saveJSONFile(jsonPath, jsonMarkers.toString());
		} catch (JSONException e) {
			Log.e("DreamBook","JSONBuild addPageMarker JSONException error2.");
			return false;
		}
		return true;
	}

	/**
	 * Sets flag to true, creating the file when it is missing; an existing file is rewritten even
	 * when the flag was already true. If an existing file cannot be parsed, jsonFlag stays null
	 * and the exception from toString makes this return false.
	 */
	public boolean markFlag(String jsonPath, String flag) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		File file = new File(jsonPath);
		if (file == null) {
			return true;
		}
		try {
			JSONObject jsonFlag = null;
			if (!file.exists()) {
				FileUtils.createFile(jsonPath);
				jsonFlag = new JSONObject();
				if(jsonFlag !=null) {
					jsonFlag.put(flag, true);
				}
			} else {
				jsonFlag = readMarkerJSON(jsonPath);
				if (jsonFlag != null) {
					if (!jsonFlag.optBoolean(flag, false)) {
						jsonFlag.put(flag, true);
						
					}
				}
			}
			saveJSONFile(jsonPath, jsonFlag.toString());
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild saveMarkerClickState Exception error.");
			return false;
		}
		return true;		
	}
	
	/**
	 * Same as markFlag, but it also stores value as a key whose content is the flag name. Example:
	 * flag "done" with value "abc" gives {"done":true,"abc":"done"}. Both keys are written only
	 * when the flag is not yet true, so a later value is never recorded.
	 */
	public boolean markFlagWithValue(String jsonPath, String flag, String value) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		File file = new File(jsonPath);
		if (file == null) {
			return true;
		}
		try {
			JSONObject jsonFlag = null;
			if (!file.exists()) {
				FileUtils.createFile(jsonPath);
				jsonFlag = new JSONObject();
				if(jsonFlag !=null) {
					jsonFlag.put(flag, true);
					jsonFlag.put(value, flag);
				}
			} else {
				jsonFlag = readMarkerJSON(jsonPath);
				if (jsonFlag != null) {
					if (!jsonFlag.optBoolean(flag, false)) {
						jsonFlag.put(flag, true);
						jsonFlag.put(value, flag);
					}
				}
			}
			saveJSONFile(jsonPath, jsonFlag.toString());
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild saveMarkerClickState Exception error.");
			return false;
		}
		return true;
	}

	/**
	 * Appends a record to the Para2 array of dataCollection.json. The file must already exist and
	 * parse, because nothing here creates it; otherwise this returns false. type is not checked
	 * for emptiness. Para1, Para3 and Para4 are filled by the sibling methods, and
	 * getDataCollection reads all four.
	 */
	public boolean addUGCClick(String bookGuid, String page, String type, String userID, String device) {
		if (TextUtils.isEmpty(bookGuid) || TextUtils.isEmpty(page)|| TextUtils.isEmpty(userID) || TextUtils.isEmpty(device)) {
			return false;
		}

		String dataCollectionPath = MXRConstant.APP_ROOT_PATH+"dataCollection.json";
		JSONObject jsonFile = readMarkerJSON(dataCollectionPath);
		if (jsonFile == null) {
			return false;
		}
		
		JSONArray jsonArray = jsonFile.optJSONArray("Para2");			
		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}		
		JSONObject jsonObject = new JSONObject();
		try {
			if(jsonObject != null) {
				jsonObject.put("BOOKGUID", bookGuid);
				jsonObject.put("USEID", userID);
				jsonObject.put("DEVICE", device);
				jsonObject.put("PAGE", page);
				jsonObject.put("UGCTYPE", type);
				jsonObject.put("TIME", formatTime(System.currentTimeMillis()));
				jsonArray.put(jsonObject);				
				jsonFile.put("Para2", jsonArray);
			} 
			saveJSONFile(dataCollectionPath, jsonFile.toString());
		} catch (JSONException e) {
			Log.e("DreamBook","JSONBuild addUGCClick JSONException error.");
			return false;
		}		
		return true;
	}
	
	/**
	 * Appends a record to Para3 of dataCollection.json, following the same rules as addUGCClick
	 * plus a flag taken from isLocal.
	 */
	public boolean addHotPointClick(String bookGuid, String page, String type,
			boolean isLocal, String userID, String device) {
		if (TextUtils.isEmpty(bookGuid) || TextUtils.isEmpty(page) || TextUtils.isEmpty(userID) || TextUtils.isEmpty(device)) {
			return false;
		}

		String dataCollectionPath = MXRConstant.APP_ROOT_PATH+"dataCollection.json";
		JSONObject jsonFile = readMarkerJSON(dataCollectionPath);
		if (jsonFile == null) {
			return false;
		}
		
		JSONArray jsonArray = jsonFile.optJSONArray("Para3");			
		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}		
		JSONObject jsonObject = new JSONObject();
		try {
			if(jsonObject != null) {
				jsonObject.put("BOOKGUID", bookGuid);
				jsonObject.put("USEID", userID);
				jsonObject.put("DEVICE", device);
				jsonObject.put("PAGE", page);
				jsonObject.put("BUTTONTYPE", type);
				jsonObject.put("ISONLINE", isLocal ? "1" : "0");
				jsonObject.put("TIME", formatTime(System.currentTimeMillis()));
				jsonArray.put(jsonObject);				
				jsonFile.put("Para3", jsonArray);
			} 
			saveJSONFile(dataCollectionPath, jsonFile.toString());
		} catch (JSONException e) {
			Log.e("DreamBook","JSONBuild addHotPointClick JSONException error.");
			return false;
		}		
		return true;
	}

	/**
	 * Replaces actionListKey in jsonAction with one entry per button. Every occurrence of value in
	 * the URL is removed: "/sd/book/a.png" with value "/sd/book" becomes "/a.png". A JSONException
	 * returns false before jsonAction is touched; an empty collection stores an empty array.
	 */
	public boolean addButton3DList(JSONObject jsonAction,
			String actionListKey, String value, Collection<Button3D> beButton3D) {
		JSONArray arrButton3D = new JSONArray();
		for (Button3D button3D : beButton3D) {
			try {
				JSONObject jsonButton3D = new JSONObject();
				if (jsonButton3D != null) {
					Vector3D pos = button3D.getPosition();
					String url = button3D.getUrl();
					url = url.replace(value, "");
					jsonButton3D.put("url",url);
					jsonButton3D.put("type",button3D.getType());
					jsonButton3D.put("btn_y",pos.getY());
					jsonButton3D.put("source",button3D.getSource());
					jsonButton3D.put("actionId",button3D.getID());
					jsonButton3D.put("btn_x",pos.getX());
					arrButton3D.put(jsonButton3D);
				}
			} catch (JSONException e) {
				Log.e("DreamBook","JSONBuild addButton3D JSONException error.");
				return false;
			}
		}
		try {
			jsonAction.put(actionListKey, arrButton3D);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Binds the object's text to BookComment with fastjson; a null argument throws at toString.
	 */
	public BookComment parseBookComment(JSONObject jsonBook) {
		return JSON.parseObject(jsonBook.toString(), BookComment.class);
	}

	/**
	 * Returns the url of the first entry in "pages" with this pageIndex, "" when that entry has no
	 * url, and null when there is no match, the file is unreadable, or an entry lacks pageIndex.
	 * The file is also written back with the content it was read with.
	 */
	public String getPageUrl(String jsonPath, int pageIndex) {
		if (TextUtils.isEmpty(jsonPath)) {
			return null;
		}
		if (pageIndex < 0) {
			return null;
		}

		JSONObject jsonMarkers = readMarkerJSON(jsonPath);
		if (jsonMarkers == null) {
			return null;
		}
		String url = null;
		try {
			JSONArray arrMarkers = jsonMarkers.optJSONArray("pages");
			if(arrMarkers != null) {
				if( 0 < arrMarkers.length() ) {
					for (int i = 0; i < arrMarkers.length(); i++) {
						JSONObject jsonEach = arrMarkers.getJSONObject(i);
						if (jsonEach != null) {
							int index = jsonEach.getInt("pageIndex");
							if (index == pageIndex) {
								url = jsonEach.optString("url", "");
								break;
							}
						}
					}
				}
			}
			saveJSONFile(jsonPath, jsonMarkers.toString());
		} catch (JSONException e) {
			return url;
		}
		return url;

	}

	/**
	 * Returns each ParaN array as JSON text, or null when dataCollection.json is missing or
	 * unreadable. A missing array maps to the two quote characters of an empty JSON string, so
	 * every one of the four keys is always present in the map.
	 */
	public Map<String, String> getDataCollection() {
		String dataCollectionPath = MXRConstant.APP_ROOT_PATH+"dataCollection.json";
		JSONObject jsonFile = readMarkerJSON(dataCollectionPath);
		if (jsonFile == null) {
			return null;
		}
		Map<String, String> dataCollection = new HashMap<String, String>();
		JSONArray jsonArray = jsonFile.optJSONArray("Para1");
		if (jsonArray != null) {
			dataCollection.put("Para1", jsonArray.toString());
		} else {
			dataCollection.put("Para1", "\"\"");
		}

		jsonArray = jsonFile.optJSONArray("Para2");
		if (jsonArray != null) {
			dataCollection.put("Para2", jsonArray.toString());
		} else {
			dataCollection.put("Para2", "\"\"");
		}

		jsonArray = jsonFile.optJSONArray("Para3");
		if (jsonArray != null) {
			dataCollection.put("Para3", jsonArray.toString());
		} else {
			dataCollection.put("Para3", "\"\"");
		}

		jsonArray = jsonFile.optJSONArray("Para4");
		if (jsonArray != null) {
			dataCollection.put("Para4", jsonArray.toString());
		} else {
			dataCollection.put("Para4", "\"\"");
		}
		return dataCollection;
	}

	/**
	 * Replaces the marker at index with one that keeps its num and takes the new file name under
	 * "/markers/". If the book cover or the first preview contains the old marker URL, they switch
	 * to the full url passed in. Example: url "/a/b/p.jpg" stores "/markers/p.jpg" in the marker
	 * but "/a/b/p.jpg" in the cover. The preview list is cut down to its first entry, and changes
	 * made before an exception are still saved.
	 */
	public void updateMarkerUrl(String jsonPath, String url, int index) {
		JSONObject jsonMarkers = readMarkerJSON(jsonPath);
		if (jsonMarkers == null) {
			return;
		}
		try {
			JSONArray arrMarkers = jsonMarkers.optJSONArray("pageMarkers");
			JSONObject jsonMarker = arrMarkers.optJSONObject(index);
			String oldCoverMarker= null;
			if (jsonMarker != null) {
				oldCoverMarker = jsonMarker.optString("url");
			}
			JSONObject jsonPageMarker = new JSONObject();
			jsonPageMarker.put("num",arrMarkers.getJSONObject(index).
					optInt("num"));
			String name = url.substring(url.lastIndexOf("/") + 1);
			String markerUrl = "/markers/" + name;
			jsonPageMarker.put("url", markerUrl);
			arrMarkers.put(index,jsonPageMarker);
			
			String oldBookCover = jsonMarkers.optString("bookCover");
			JSONArray arrPreviewPages = jsonMarkers.optJSONArray("bookPreviewPages");
			String previewPage = arrPreviewPages != null ? arrPreviewPages.optString(0) : "";
			if (!TextUtils.isEmpty(oldBookCover)) {
				if (oldBookCover.contains(oldCoverMarker)) {
					oldBookCover = url;
				}
				jsonMarkers.put("bookCover", oldBookCover);
			}
			if (!TextUtils.isEmpty(previewPage)) {
				if (previewPage.contains(oldCoverMarker)) {
					previewPage = url;
				}
				JSONArray arrayPreviewPage = new JSONArray();
				arrayPreviewPage.put(previewPage);
				jsonMarkers.put("bookPreviewPages", arrayPreviewPage);
				
			}
		} catch (JSONException e) {
			Log.e("DreamBook","addPageMarker JSONException error.");
		}
		saveJSONFile(jsonPath, jsonMarkers.toString());
	}

	/**
	 * Writes only when the file is readable; it uses the same keys that saveBookInfo and
	 * readBookInfo use.
	 */
	public void setBookNameAndAuthor(String jsonPath, String bookName, String author) {
		if (TextUtils.isEmpty(jsonPath)) {
			return;
		}
		JSONObject jsonBookInfo;
		try {
			jsonBookInfo = readMarkerJSON(jsonPath);
			if (jsonBookInfo != null) {
				jsonBookInfo.put("bookName", bookName);
				jsonBookInfo.put("author", author);
				saveJSONFile(jsonPath, jsonBookInfo.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the {"actions":[]} skeleton read by hasAction and addAction. An existing file
	 * returns true unchanged.
	 */
	public boolean createHotPointFile(String jsonPath) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		File file = new File(jsonPath);
		if (file == null) {
			return true;
		}
		if (file.exists()) {
			return true;
		}
		try {
			FileUtils.createFile(jsonPath);
			JSONObject jsonActions = new JSONObject();
			if(jsonActions !=null) {
				JSONArray arrActions = new JSONArray();
				jsonActions.put("actions", arrActions);
			}
			saveJSONFile(jsonPath, jsonActions.toString());
		} catch (JSONException e) {
			Log.e("DreamBook","JSONBuild createHotPointJSONFile JSONException error.");
			return false;
		} catch (Exception e) {
			Log.e("DreamBook","JSONBuild createHotPointJSONFile Exception error.");
			return false;
		}
		return true;
	}

	/**
	 * Reads a boolean from the file at getBookJsonPath; a missing path, file or key, or an
	 * unreadable file, all give false.
	 */
	public boolean isFlagSet(String bookGuid, String flag) {
		String jsonBook = AppUtils.getInstance().getBookJsonPath(bookGuid);
		if(TextUtils.isEmpty(jsonBook)) {
			return false;
		}
		boolean flagValue = false;
		if(FileUtils.isFileExists(jsonBook)) {
			JSONObject jsonFlags = readMarkerJSON(jsonBook);
			if(jsonFlags != null) {
				flagValue = jsonFlags.optBoolean(flag, false);
			}
		}
		return flagValue;
	}

	/**
	 * Returns -1 for a missing path, file or key, so -1 cannot be told apart from a stored -1.
	 */
	public int getIntField(String bookGuid, String field) {
		String jsonBook = AppUtils.getInstance().getBookJsonPath(bookGuid);
		if(TextUtils.isEmpty(jsonBook)) {
			return -1;
		}
		int intValue = -1;
		if(FileUtils.isFileExists(jsonBook)) {
			JSONObject jsonFlags = readMarkerJSON(jsonBook);
			if(jsonFlags != null) {
				intValue = jsonFlags.optInt(field, -1);
			}
		}
		return intValue;
	}	

	/**
	 * Binds the object's text to UserCommentContent with fastjson; a null argument throws at
	 * toString.
	 */
	public UserCommentContent parseUserComment(JSONObject jsonUserComment) {
		return JSON.parseObject(jsonUserComment.toString(), UserCommentContent.class);
	}

	/**
	 * Creates the {"pages":[]} skeleton used by setPageUrl, getPageUrl and clearPageUrl. An
	 * existing file returns true unchanged.
	 */
	public boolean createChangeMarkerFile(String jsonPath) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		File file = new File(jsonPath);
		if (file != null) {
			if (!file.exists()) {
				try {
					FileUtils.createFile(jsonPath);
					JSONObject jsonFile = new JSONObject();
					if(jsonFile !=null) {
						JSONArray arrChangeMarkers = new JSONArray();
						jsonFile.put("pages", arrChangeMarkers);
					}
					saveJSONFile(jsonPath, jsonFile.toString());
					return true;
				} catch (JSONException e) {
					Log.e("DreamBook","JSONBuild createChangeMarkerJSONFile JSONException error.");
				} catch (Exception e) {
					Log.e("DreamBook","JSONBuild createChangeMarkerJSONFile Exception error.");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes the image file of the first entry with this pageIndex and sets its url to "",
	 * keeping the entry, so getPageUrl then returns "". An unreadable file returns true without
	 * writing.
	 */
	public boolean clearPageUrl(String jsonPath, int pageIndex) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		if (pageIndex < 0) {
			return false;
		}
		JSONObject jsonPages = readMarkerJSON(jsonPath);
		if (jsonPages == null) {
			return true;
		}
		
		try {
			JSONArray arrChangeMarkers = jsonPages.optJSONArray("pages");
			if (arrChangeMarkers != null && 0< arrChangeMarkers.length()) {
				for (int i = 0; i < arrChangeMarkers.length(); i++) {
					JSONObject jsonPage = arrChangeMarkers.getJSONObject(i);
					if (jsonPage != null) {
						int index = jsonPage.getInt("pageIndex");
						if (index == pageIndex) {
							FileUtils.deleteFile(jsonPage.optString("url"));
							jsonPage.put("url", "");
							break;
						}
					}
				}
			}
			saveJSONFile(jsonPath, jsonPages.toString());
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Appends a download record to Para1 of dataCollection.json, following the same rules as
	 * addUGCClick.
	 */
	public boolean addDownloadClick(String bookGuid, String userID, String device) {
		if (TextUtils.isEmpty(bookGuid) || TextUtils.isEmpty(userID) || TextUtils.isEmpty(device)) {
			return false;
		}

		String dataCollectionPath = MXRConstant.APP_ROOT_PATH+"dataCollection.json";
		JSONObject jsonFile = readMarkerJSON(dataCollectionPath);
		if (jsonFile == null) {
			return false;
		}
		
		JSONArray jsonArray = jsonFile.optJSONArray("Para1");			
		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}		
		JSONObject jsonObject = new JSONObject();
		try {
			if(jsonObject != null) {
				jsonObject.put("BOOKGUID", bookGuid);
				jsonObject.put("USEID", userID);
				jsonObject.put("DEVICE", device);
				jsonObject.put("TIME", formatTime(System.currentTimeMillis()));
				jsonArray.put(jsonObject);
				jsonFile.put("Para1", jsonArray);
			} 
			saveJSONFile(dataCollectionPath, jsonFile.toString());
		} catch (JSONException e) {
			Log.e("DreamBook","JSONBuild addDownloadClick JSONException error.");
			return false;
		}
		return true;
	}
	
	/**
	 * Collects the integer value of every key in the file from getCurriculumPath, the layout
	 * createNumberIndexFile writes. Values that are not integers are skipped. Returns null when
	 * the path is empty or the file is missing or unreadable, and an empty list for {}.
	 */
	public List<Integer> getNumberList(String bookGuid) {
		String jsonIndex = AppUtils.getInstance().getCurriculumPath(bookGuid);
		if(TextUtils.isEmpty(jsonIndex)) {
			return null;
		}
		List<Integer> numberList= null;
		if(FileUtils.isFileExists(jsonIndex)) {
			JSONObject jsonFlags = readMarkerJSON(jsonIndex);
			if(jsonFlags != null) {
				numberList = new ArrayList<Integer>();
				Iterator<String> keys = jsonFlags.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					try {
						numberList.add(jsonFlags.getInt(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return numberList;
	}

	/**
	 * Works on the file from getCurriculumPath, the same file getNumberList reads, not the
	 * getBookJsonPath file that isFlagSet reads.
	 */
	public void removeFlag(String bookGuid, String flag) {
		String jsonBook = AppUtils.getInstance().getCurriculumPath(bookGuid);
		if(TextUtils.isEmpty(jsonBook)) {
			return;
		}
		if(FileUtils.isFileExists(jsonBook)) {
			JSONObject jsonFlags = readMarkerJSON(jsonBook);
			if(jsonFlags != null) {
				jsonFlags.remove(flag);
				saveJSONFile(jsonBook, jsonFlags.toString());
			}
		}
	}

	/**
	 * Removes the first entry whose pageIndex matches and returns true; returns false when none
	 * matches. An entry without pageIndex reads as 0, so pageIndex 0 also matches it.
	 */
	public boolean removeCustomMarker(String jsonPath, int pageIndex) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		if (pageIndex < 0) {
			return false;
		}
		
		JSONObject jsonMarkers = readMarkerJSON(jsonPath);
		if (jsonMarkers == null) {
			return false;
		}

		JSONArray arrMarkers = jsonMarkers.optJSONArray("markers");
		if (arrMarkers == null) {
			return false;
		}
		if(0< arrMarkers.length()) {
			for (int i = 0; i < arrMarkers.length(); i++) {
				try {
					JSONObject jsonEach = arrMarkers.getJSONObject(i);
					if (jsonEach != null) {
						int index = jsonEach.optInt("pageIndex");
						if (index == pageIndex) {
							jsonMarkers.put("markers", removeJSONArrayItem(arrMarkers, i));
							saveJSONFile(jsonPath, jsonMarkers.toString());
							return true;
						}
					}
				} catch (JSONException e) {
					Log.e("DreamBook","JSONBuild removeCustomMarker JSONException error.");
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for an empty path, an unreadable file, or a missing or empty "markers" array.
	 * An entry with no page markers is skipped entirely, because the continue comes before
	 * addCustomMarkerByOrder.
	 */
	public CustomMarkers getCustomMarkers(String jsonPath) {
		if (TextUtils.isEmpty(jsonPath)) {
			return null;
		}
		
		JSONObject jsonMarkers = readMarkerJSON(jsonPath);
		if (jsonMarkers == null) {
			return null; 
		}
		JSONArray jsonMarkersArray = jsonMarkers.optJSONArray("markers");
		if (jsonMarkersArray == null) {
			return null;
		}
		if(0== jsonMarkersArray.length()) {
			return null;
		}

		CustomMarkers markers = new CustomMarkers();
		for (int i = 0; i< jsonMarkersArray.length(); i++) {
			try {
				JSONObject jsonEachMarkers = jsonMarkersArray.getJSONObject(i);
				if(jsonEachMarkers != null) {
					CustomMarker markersElement = new CustomMarker();
					
					markersElement.setTotalAddedNum(jsonEachMarkers.
							optInt("totolAddedNum",0));
					markersElement.setPageIndex(jsonEachMarkers.optInt("pageIndex",0));
					
					JSONArray jsonPageMarkers = jsonEachMarkers.optJSONArray("pageMarkers");
					if (jsonPageMarkers == null) {
						continue;
					}
					if(0 == jsonPageMarkers.length()) {
						continue;
					}
					
					for (int j = 0; j < jsonPageMarkers.length(); j++) {
						JSONObject jsonPageMarker = (JSONObject) jsonPageMarkers.get(j);
						if (jsonPageMarker != null) {
							PageMarker pageMarker = new PageMarker();
							pageMarker.setNum(jsonPageMarker.optInt("num",0));
							pageMarker.setURL(jsonPageMarker.optString("url"));
							if(FileUtils.isFileExists(jsonPath)) {
								markersElement.addPageMarker(pageMarker,false);								
							} 
						}
					}
					markers.addCustomMarkerByOrder(markersElement);
					// The stored curNum is ignored; the current total is recounted from the page
					// markers just loaded.
					markersElement.setCurTotalNum(markersElement.getPageMarkersSize());
				}
			} catch (JSONException e) {
				Log.e("DreamBook","JSONBuild getCustomMarkers JSONException error.");
			}
		}
		return markers;
	}

	/**
	 * Drops the entry at position index and deletes its image file. An index out of range keeps
	 * every entry but still rewrites the file. totolAddedNum is not lowered, so insertPageMarker
	 * never reuses a num.
	 */
	public void removePageMarkerAt(String jsonPath, int index) {
		if (TextUtils.isEmpty(jsonPath)) {
			return;
		}
		JSONObject jsonMarkers = readMarkerJSON(jsonPath);
		JSONArray arrResult = new JSONArray();
		if (jsonMarkers != null) {
			JSONArray arrMarkers = jsonMarkers.optJSONArray("pageMarkers");
			for (int i = 0; i < arrMarkers.length(); i++) {
				try {
					JSONObject jsonEach = arrMarkers.getJSONObject(i);
					if (i != index) {
						arrResult.put(jsonEach);
					} else {
						//如果要删除的图片地址，从原始路径删除此jpg文件
						FileUtils.deleteFile(jsonEach.optString("url"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				jsonMarkers.put("pageMarkers",arrResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			saveJSONFile(jsonPath, jsonMarkers.toString());
		}
	}

	/**
	 * Linear search of "actions" for an entry whose actionId equals id; a read error ends the
	 * search with false.
	 */
	public boolean hasAction(String jsonPath, String id) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		if (TextUtils.isEmpty(id)) {
			return false;
		}
		JSONObject json = readMarkerJSON(jsonPath);
		if (json == null) {
			return false;
		}
		try {
			JSONArray jsonActions = json.optJSONArray("actions");
			if (jsonActions != null) {
				if (jsonActions.length() != 0) {
					for (int i = 0; i < jsonActions.length(); i++) {
						JSONObject jsonAction = jsonActions.getJSONObject(i);
						if (jsonAction != null) {
							if (id.equals(jsonAction.optString("actionId"))) {
								return true;
							}
						}
					}
				}
			}
		} catch (JSONException e) {

		}
		return false;
	}

	/**
	 * Appends the id even when it is already present, so a call to hasAction first prevents
	 * duplicates. An unreadable file returns true without writing.
	 */
	public boolean addAction(String jsonPath, String id) {
		if (TextUtils.isEmpty(jsonPath)) {
			return false;
		}
		if (TextUtils.isEmpty(id)) {
			return false;
		}
		JSONObject jsonActions = readMarkerJSON(jsonPath);
		if (jsonActions == null) {
			return true;
		}
		try {
			JSONArray jsonActionsArray = jsonActions.optJSONArray("actions");
			if (jsonActionsArray == null) {
				jsonActionsArray = new JSONArray();
				jsonActions.put("actions", jsonActionsArray);
			}
			JSONObject jsonAction = new JSONObject();
			jsonAction.put("actionId", id);
			jsonActionsArray.put(jsonAction);
			saveJSONFile(jsonPath, jsonActions.toString());
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty DIYBookInfo when the file is missing, but null when it is empty. All fields
	 * are assigned together at the end, so an exception while parsing returns the object without
	 * them. The defaults are the my_diybook and tourist string resources and creator 0.
	 */
	public DIYBookInfo readDIYBookInfo(String diyJSONPath) {
		if (TextUtils.isEmpty(diyJSONPath)) {
			return null;
		}
		File file = new File(diyJSONPath);
		if (file == null) {
			return null;
		}
		DIYBookInfo info = new DIYBookInfo();
		if (!file.exists()) {
			return info;
		}
		try {
			String jsonStr = MarkerParser.getInstance().readFileToString(diyJSONPath);
			if (TextUtils.isEmpty(jsonStr)) {
				return null;
			}
			JSONObject jsonAllDescription = new JSONObject(jsonStr);
			if (jsonAllDescription != null) {
				String bookName = jsonAllDescription.optString("bookName",
						AppContextHolder.getContext().getString(R.string.my_diybook));
				int bookCreator = jsonAllDescription.optInt("bookCreator", 0);
				String bookCreatorName = jsonAllDescription.optString("bookCreatorName", 
						AppContextHolder.getContext().getString(R.string.tourist));

				String bookCover = jsonAllDescription.optString("bookCover");
				String bookSelectedPageIndex = jsonAllDescription.optString("bookSelectedPageIndex");

				JSONArray previewImageUrlArray = jsonAllDescription.optJSONArray("bookPreviewPage");
				String[] bookPreviewPage = new String[previewImageUrlArray.length()];
				for (int k = 0; k < previewImageUrlArray.length(); k++) {
					bookPreviewPage[k] = (String) previewImageUrlArray.get(k);
				}

				String bookDESC = jsonAllDescription.optString("bookDESC", "");

				JSONArray tagList = jsonAllDescription.optJSONArray("bookTagList");
				int[] bookTagList = new int[tagList.length()];
				for (int k = 0; k < tagList.length(); k++) {
					// Goes through String.valueOf so that both numeric and string tag values
					// parse.
					bookTagList[k] = Integer.parseInt(String.valueOf(tagList.get(k)));
				}
				JSONArray jsonFileList = jsonAllDescription.optJSONArray("filelist");
				if (jsonFileList != null) {
					ArrayList<FileList> list = new ArrayList<FileList>();
					int len = jsonFileList.length();
					for (int j = 0; j < len; j++) {
						JSONObject jsonFile = jsonFileList.getJSONObject(j);
						if (jsonFile == null) {
							continue;
						}
						FileList element = new FileList();
						element.setFileName(jsonFile.optString("fileName", ""));
						element.setFileMD5(jsonFile.optString("fileMD5", ""));
						element.setFileSize(jsonFile.optInt("fileSize", 0));
						list.add(element);
					}
					info.setFileList(list);
				}
				info.setBookName(bookName);
				info.setBookCreator(bookCreator);
				info.setBookCreatorName(bookCreatorName);
				info.setBookCover(bookCover);
				info.setBookPreviewPage(bookPreviewPage);
				info.setBookDesc(bookDESC);
				info.setBookTagList(bookTagList);
				info.setSelectedPageIndex(bookSelectedPageIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Builds book info from the marker file. The stored preview list is used when it is present;
	 * otherwise one preview is chosen from click counts. selectedIndex is the position of the
	 * preview's marker in the full marker list, and selectedPageIndex is that marker's num.
	 */
	public DIYBookInfo readBookInfo(String markerJSONPath,String clickCountPath) {
		if (TextUtils.isEmpty(markerJSONPath)) {
			return null;
		}
		DIYBookInfo info = new DIYBookInfo();
		// A copy, so that pickPreviewUrls can remove the first entry while beans keeps the full
		// list for the size comparison below.
		List<PageMarker> pageMarkers = new ArrayList<PageMarker>();
		List<PageMarker> beans = readPageMarkers(markerJSONPath);
		pageMarkers.addAll(beans);
		try {
			JSONObject jsonAllDescription = readMarkerJSON(markerJSONPath);
			if (jsonAllDescription != null) {
				
				String bookGuid = jsonAllDescription.optString("bookGUID");
				String bookName = jsonAllDescription.optString("bookName");
				String author = jsonAllDescription.optString("author");
				String warpImageUrl = jsonAllDescription.optString("bookCover");
				String bookDesc = jsonAllDescription.optString("bookDESC");
				JSONArray tagList = jsonAllDescription.optJSONArray("bookTags");
				int[] bookTagList;
				if(tagList != null) {
					bookTagList = new int[tagList.length()];
					for (int j = 0; j < tagList.length(); j++) {
						bookTagList[j] = Integer.parseInt(String.valueOf(tagList
								.get(j)));
					}
				} else {
					bookTagList = new int[0];
				}
				
				boolean specifyPreviewPages = false;
				String[] previewImageUrl = null;
				JSONArray previewImageUrlArray = jsonAllDescription.optJSONArray("bookPreviewPages");
				if(previewImageUrlArray == null || previewImageUrlArray.length() == 0){
					// With no stored previews, one is chosen from click counts. The markers list
					// loses its first entry only when it holds more than one.
					previewImageUrl = pickPreviewUrls(pageMarkers, clickCountPath, bookGuid);
					// True only when pickPreviewUrls removed the first marker, that is, when there
					// were at least two; positions found in the shortened list are then shifted
					// back by one.
					specifyPreviewPages = pageMarkers.size() < beans.size();
				} else {
					previewImageUrl = new String[previewImageUrlArray.length()];
					for (int k = 0; k < previewImageUrlArray.length(); k++) {
						previewImageUrl[k] = (String) previewImageUrlArray.get(k);
					}
				}
				
				// previewImageUrl always has at least one element here, and its first entry is
				// null only when the marker list is empty, in which case neither loop runs.
				// Example: nums 1, 2, 3 with no stored previews and no counts pick marker 2; i = 0
				// in [2,3] gives selectedIndex "1" and selectedPageIndex "2".
				String selectedIndex = null;
				if (TextUtils.isEmpty(selectedIndex)) {
					for (int i = 0; i < pageMarkers.size(); i++) {
						if (previewImageUrl[0].contains(pageMarkers.get(i).getURL(bookGuid))) {
							selectedIndex = specifyPreviewPages ? String.valueOf(i+1) : String.valueOf(i);
							break;
						}
					}
				}
				String selectedPageIndex = null;
				if (TextUtils.isEmpty(selectedPageIndex)) {
					// With no break, the last marker whose URL is contained in the preview wins
					// here, while selectedIndex above takes the first.
					for (int i = 0; i < pageMarkers.size(); i++) {
						if (previewImageUrl[0].contains(pageMarkers.get(i).getURL(bookGuid))) {
							selectedPageIndex = String.valueOf(pageMarkers.get(i).getNum());
						}
					}
				}
				
				info.setBookName(bookName);
				info.setBookCreatorName(author);
				info.setBookCover(warpImageUrl);
				info.setBookDesc(bookDesc);
				info.setBookTagList(bookTagList);
				info.setBookPreviewPage(previewImageUrl);
				info.setSelectedIndex(selectedIndex);
				info.setSelectedPageIndex(selectedPageIndex);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;

	}
	
	/**
	 * Returns the markers in file order, an empty list when the file is missing or unreadable, and
	 * null only for an empty path. Missing fields read as "" and 0.
	 */
	public List<PageMarker> readPageMarkers(String markerJSONPath) {
		if (TextUtils.isEmpty(markerJSONPath)) {
			return null;
		}
		List<PageMarker> pageMarkerList = new ArrayList<PageMarker>();
		JSONObject jsonAllMarkers = readMarkerJSON(markerJSONPath);
		if (jsonAllMarkers != null) {
			JSONArray jsonMarkersArray = jsonAllMarkers.optJSONArray("pageMarkers");
			for (int i = 0; i < jsonMarkersArray.length(); i++) {
				try {
					JSONObject jsonMarker = jsonMarkersArray.getJSONObject(i);
					PageMarker pageMarker = new PageMarker();
					pageMarker.setURL(jsonMarker.optString("url"));
					pageMarker.setNum(jsonMarker.optInt("num"));
					pageMarkerList.add(pageMarker);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return pageMarkerList;
	}

	/**
	 * Returns 0 for an empty path, an unreadable file or a missing counter.
	 */
	public int getTotalAddedNum(String jsonPath) {
		if (TextUtils.isEmpty(jsonPath)) {
			return 0;
		}
		JSONObject pageNums = readMarkerJSON(jsonPath);
		int totolAddedNum = 0;
		if (pageNums != null) {
			totolAddedNum = pageNums.optInt("totolAddedNum",0);
		}
		return totolAddedNum;
	}

	/**
	 * Appends a Para4 record that holds only the book guid, with no time or user;
	 * dataCollection.json must already exist.
	 */
	public boolean addOpenBook(String bookGuid) {
		if (TextUtils.isEmpty(bookGuid)) {
			return false;
		}
		String dataCollectionPath = MXRConstant.APP_ROOT_PATH+"dataCollection.json";
		JSONObject jsonFile = readMarkerJSON(dataCollectionPath);
		if (jsonFile == null) {
			return false;
		}
		
		JSONArray jsonArray = jsonFile.optJSONArray("Para4");			
		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}		
		JSONObject jsonObject = new JSONObject();
		try {
			if(jsonObject != null) {
				jsonObject.put("BOOKGUID", bookGuid);
				jsonArray.put(jsonObject);				
				jsonFile.put("Para4", jsonArray);
			} 
			saveJSONFile(dataCollectionPath, jsonFile.toString());
		} catch (JSONException e) {
			Log.e("DreamBook","JSONBuild addOpenBook JSONException error.");
			return false;
		}		
		return true;
	}

}
