/*
 * Keeps each book's info as a JSON string in one multi-process SharedPreferences file, keyed by
 * book GUID, and converts it to and from ResBookInfo objects. loadBookInfo merges the stored JSON
 * with the Book row from DatabaseHelper and can rebuild the resource file list; bookInfoToJson
 * builds JSON for saveBookInfo to store. updateFileStates and mergeFileStates rewrite per-file
 * fileState values inside the stored JSON, and the zip checks treat state 1 as ready. For common
 * resources, isFileOutdated compares server data with a per-file config JSON that saveFileInfo
 * writes, to decide whether a file must be fetched again.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.util.account.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookInfoStore {

    public BookInfoStore() {
    }
    
    /**
     * Name of the preferences file; every accessor in this class opens it with MODE_MULTI_PROCESS,
     * so all of them read and write the same GUID-keyed entries.
     */
    private static final String BOOKINFO_STORE = "BOOKS";
    
    /**
     * Returns null when nothing is stored for the GUID, or when the stored string is not valid
     * JSON. Preview books take name, icon, description, create time, type and size from the stored
     * JSON; other books take them from the database row, and if that row is missing those fields
     * stay unset. If a later JSON step throws, the partly filled object is still returned.
     */
    public ResBookInfo loadBookInfo(Context context, String bookGUID, boolean isLoadFileInfo) {
        SharedPreferences sp = context.getSharedPreferences(BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        String bookInfoJson = sp.getString(bookGUID, "");
        ResBookInfo bookInfo = null;
        // The database lookup runs before the stored string is checked, so it also happens when
        // the method returns null.
        Book book = DatabaseHelper.getInstance(context).getBookByGuid(bookGUID);
        if (!TextUtils.isEmpty(bookInfoJson)) {
            //解析BookInfo JSON字符串
            try {
                JSONObject obj = new JSONObject(bookInfoJson);
                boolean isPreviewBook = obj.optBoolean("isPreviewBook");
                bookInfo = new ResBookInfo();
                
                // Only preview books carry these descriptive fields in the stored JSON, because
                // bookInfoToJson writes a real icon URL for them only.
                if (isPreviewBook) {
                    //preview book
                    String bookCreateDate=obj.optString("createTime");
                    String bookName = obj.optString("bookName");
                    String bookIconUrl = obj.optString("bookIconUrl");
                    String bookDesc = obj.optString("bookDesc");
                    String bookType = obj.optString("bookType");
                    long bookSize = obj.optLong("totalSize");
                    bookInfo.setCreateTime(bookCreateDate);
                    bookInfo.setBookName(bookName);
                    bookInfo.setBookIconUrl(bookIconUrl);
                    bookInfo.setBookDesc(bookDesc);
                    bookInfo.setBookType(bookType);
                    bookInfo.setTotalSize(bookSize);
                }
                
                // For preview books the JSON values set above are kept, but GUID, barcode, series,
                // price and the other remaining fields still come from the database. The preview
                // flag itself is set only here, so it stays at its default when the book has no
                // database row.
                if (book != null) {
                	String guid = book.getGUID();
                	String barCode = book.getISBN();
                	String bookname = book.getBookName();
                	String bookcoverimgURL = book.getCoverImagePath();
                	String bookdesc = book.getDescription();
                	String bookseries = book.getSeries();
                	String bookMailURL = book.getBookMailURL();
                	String bookType = book.getBookType();
                	String bookCreateDate = book.getCreateDate();
                	String publishId = String.valueOf(book.getBookPublisherID());
                	long bookSize = book.getBookSize();
                	int bookReadType = book.getBookReadType();
                	String lockedPage = book.getLockedPage();
                	int unlockType = book.getUnlockType();
                	double bookPrice = book.getBookPrice();
                	String bookTagList = book.getBookTagList();
                	String bookListId = book.getBookListID();
                	
                	bookInfo.setBookGuid(guid);
                    bookInfo.setBarCode(barCode);
                    bookInfo.setBookSeries(bookseries);
                    bookInfo.setBookMailUrl(bookMailURL);
                    if (!isPreviewBook) {
                        bookInfo.setBookName(bookname);
                        bookInfo.setBookIconUrl(bookcoverimgURL);
                        bookInfo.setBookDesc(bookdesc);
                        bookInfo.setCreateTime(bookCreateDate);
                        bookInfo.setBookType(bookType);
                        bookInfo.setTotalSize(bookSize);
                    }
                    bookInfo.setPublishID(publishId);
                    bookInfo.setPreviewBook(isPreviewBook);
                    bookInfo.setBookReadType(bookReadType);
                    bookInfo.setLockedPage(lockedPage);
                    bookInfo.setUnlockType(unlockType);
                    bookInfo.setBookListID(bookListId);
                    bookInfo.setBookTagList(bookTagList);
                    bookInfo.setBookPrice(bookPrice);
                }

                //设置下载或解压路径
                List<ResFile> fileList = new ArrayList<ResFile>();
                // getJSONArray throws when fileList is missing, even when isLoadFileInfo is false;
                // the catch then returns the object without a file list.
                JSONArray jsArray = obj.getJSONArray("fileList");
                if(isLoadFileInfo){                    
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject jsObj = jsArray.getJSONObject(i);
                        String fileName = jsObj.optString("fileName");
                        // Entries without a name are skipped and never reach the returned list.
                        if (TextUtils.isEmpty(fileName)) {
                            continue;
                        }
                        // The URL is the bare file name; no host or path is added here.
                        String fileUrl = "" + fileName;
                        String fileMD5 = jsObj.optString("fileMD5");
                        long fileSize = jsObj.optLong("fileSize");
                        int fileState = jsObj.optInt("fileState");
                        
                        int fileType = jsObj.optInt("fileType");
                        String fileId = jsObj.optString("fileId");
                        String fileVersion = jsObj.optString("version");
                        String fileProducer = jsObj.optString("publisher");
                        
                        ResFile file = new ResFile();
                        file.setFileName(fileName);
                        file.setUrl(fileUrl);
                        file.setMd5(fileMD5);
                        file.setSize(fileSize);
                        file.setFileType(fileType);
                        file.setFileState(fileState);
                        
                        file.setFileId(fileId);
                        file.setVersion(fileVersion);
                        file.setPublisher(fileProducer);
                        
                        // For a common resource, state is forced to 1 when isFileOutdated finds a
                        // local config with the same fileId and MD5. For example, local config (id
                        // A, md5 X) and stored entry (A, X) give state 1, while (A, Y) keeps the
                        // stored state.
                        if (ResFile.PUBLISHER_COMMON.equals(file.getPublisher()) || ResFile.FILE_TYPE_COMMON == file.getFileType()) {
                            //如果是通用资源 要做增量判读
                            if (!isFileOutdated(file)) {
                                file.setFileState(1);
                            }
                        }
                        
                        fileList.add(file);
                    }
                    
                    bookInfo.setResFileList(fileList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return bookInfo;
    }
    
    /**
     * Returns null if any put fails. Both bookInfo and its file list must be non-null. barCode is
     * always written empty, and each file entry carries only index, name, MD5, size and type. No
     * fileState is written, so loadBookInfo reads such files as state 0 until updateFileStates or
     * mergeFileStates sets one.
     */
    public String bookInfoToJson(ResBookInfo bookInfo, boolean isPreviewBook) {
        JSONObject obj = new JSONObject();
        List<ResFile> resList = bookInfo.getResFileList();
        JSONArray array = new JSONArray();
        boolean isOk = true;
        try {
            if (isPreviewBook) {
                obj.put("isPreviewBook", true);
                obj.put("isNeedActivate", false);
            }
            obj.put("fileUrl", bookInfo.getFileUrl());
            obj.put("bookGuid", bookInfo.getBookGuid());
            obj.put("barCode", "");
            obj.put("bookName", bookInfo.getBookName());
            if (isPreviewBook) {
                obj.put("bookIconUrl", bookInfo.getBookIconUrl());
            }else {
                // Non-preview books store 0 here; loadBookInfo takes their icon from the database
                // row instead.
                obj.put("bookIconUrl", 0);
            }
            obj.put("bookDesc", bookInfo.getBookDesc());
            obj.put("ageGroup", bookInfo.getAgeGroup());
            obj.put("bookSeries", bookInfo.getBookSeries());
            obj.put("bookMailUrl", bookInfo.getBookMailUrl());
            obj.put("bookType", bookInfo.getBookType());
            obj.put("createTime",bookInfo.getCreateTime());
            obj.put("publishID",bookInfo.getPublishID());
            obj.put("totalSize", bookInfo.getTotalSize());
            // index records each file's position in the ResBookInfo list.
            for (int i = 0; i < resList.size(); i++) {
                JSONObject fileObj = new JSONObject();                
                ResFile file = resList.get(i);              
                fileObj.put("index", i);
                fileObj.put("fileName", file.getFileName());
                fileObj.put("fileMD5", file.getMd5());
                fileObj.put("fileSize", file.getSize());
                fileObj.put("fileType", file.getFileType());
                array.put(fileObj);
            }
            obj.put("fileList", array);
        } catch (JSONException e) {
            isOk = false;
            e.printStackTrace();
        }
        return !isOk ? null : obj.toString();
    }
    
    /**
     * commit writes synchronously, so a loadBookInfo call that follows sees the new JSON. The full
     * JSON is also sent to the debug log.
     */
    public void saveBookInfo(Context context, String bookGuid, String bookInfoJson) {
        SharedPreferences bookInfoStore = context.getSharedPreferences(
                BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = bookInfoStore.edit();
        edit.putString(bookGuid, bookInfoJson);
        edit.commit();
        LogUtil.logDebug(bookInfoJson);
    }
    
    public void removeBookInfo(Context context, String bookGuid) {
        SharedPreferences bookInfoStore = context.getSharedPreferences(
                BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = bookInfoStore.edit();
        edit.remove(bookGuid);
        edit.commit();
    }
    
    /**
     * Sets fileState to the given state on every stored file whose name matches any file in the
     * server list; other entries keep their state. For example, stored [a.zip, b.zip] with server
     * list [b.zip] and state 1 changes only b.zip. Returns false when no entry exists or parsing
     * or writing fails, and true after the commit.
     */
    public boolean updateFileStates(Context c, ResBookInfo serverBookInfo, int state) {
        String bookGuid = serverBookInfo.getBookGuid();
        List<ResFile> files = serverBookInfo.getResFileList();

        SharedPreferences bookInfoStore = c.getSharedPreferences(
                BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        String bookInfoJson = bookInfoStore.getString(bookGuid, "");
        if (!TextUtils.isEmpty(bookInfoJson)) {
            try {
                JSONObject obj = new JSONObject(bookInfoJson);
                JSONArray fileListJson = obj.getJSONArray("fileList");
                for (int i = 0; i < fileListJson.length(); i++) {
                    JSONObject fileJsonObj = fileListJson.getJSONObject(i);
                    String fileName = fileJsonObj.optString("fileName");
                    for (int j = 0; j < files.size(); j++) {
                        ResFile file = files.get(j);
                        if (fileName.equals(file.getFileName())) {
                            fileJsonObj.put("fileState", state);
                        }
                    }
                }

                SharedPreferences.Editor edit = bookInfoStore.edit();
                edit.putString(bookGuid, obj.toString());
                edit.commit();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * The first file whose base name from FileUtils.getBaseName equals bookId + ".zip" decides the
     * result. For example, bookId 42 matches 42.zip, and the result is true only if that file's
     * state is 1. A null bookInfo or no match gives false.
     */
    public boolean isZipReady(ResBookInfo bookInfo, String bookId) {
        if (bookInfo != null) {
            for (ResFile file : bookInfo.getResFileList()) {
                if (FileUtils.getBaseName(file.getFileName()).equals(bookId + ".zip")) {
                    return file.getFileState() == 1;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Same check as isZipReady, but loads the book info with its file list from the store through
     * the application context.
     */
    public boolean isZipReadyByGuid(String guid, String bookId) {
        ResBookInfo bookInfo = loadBookInfo(MainApplication.getInstance(), guid, true);
        if (bookInfo != null) {
            for (ResFile file : bookInfo.getResFileList()) {
                if (FileUtils.getBaseName(file.getFileName()).equals(bookId + ".zip")) {
                    return file.getFileState() == 1;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Reports only whether a matching zip entry exists, whatever its state.
     */
    public boolean hasZipFile(String guid, String bookId) {
        ResBookInfo bookInfo = loadBookInfo(MainApplication.getInstance(), guid, true);
        if (bookInfo != null) {
            for (ResFile file : bookInfo.getResFileList()) {
                if (FileUtils.getBaseName(file.getFileName()).equals(bookId + ".zip")) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns an empty string when no entry is stored for the GUID.
     */
    public String getBookJson(Context context, String bookGuid) {
        SharedPreferences bookInfoStore = context.getSharedPreferences(
                BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        return bookInfoStore.getString(bookGuid,"");
    }
    
    /**
     * Serializes the whole ResFile with fastjson to the config path from AppUtils2; isFileOutdated
     * reads this file back. Errors are only logged, so a failed write leaves later checks treating
     * the file as outdated. getBytes uses the platform default charset.
     */
    public void saveFileInfo(ResFile file) {
        String filePath = AppUtils2.getInstance().getConfigJsonPath(file);
        String fileJson = JSON.toJSONString(file);
        
        FileOutputStream fos = null;
        try {
            FileUtils.createFile(filePath);
            fos = new FileOutputStream(filePath);
            fos.write(fileJson.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * The server JSON becomes the new stored entry. Each server file copies fileState from the
     * local entry with the same name when it counts as current, and otherwise gets 0. For example,
     * with local a.zip (md5 X, state 1): server a.zip md5 X gives 1; md5 Y on a non-common file
     * gives 0; a server file missing locally gives 0. Returns false without saving if either JSON
     * fails to parse.
     */
    public boolean mergeFileStates(Context context, String bookInfoJson, String serverBookInfoJon, String guid) {
        try {
            JSONObject server = new JSONObject(serverBookInfoJon);
            JSONObject local = new JSONObject(bookInfoJson);
            
            JSONArray serverFileList = server.getJSONArray("fileList");
            JSONArray localFileList = local.getJSONArray("fileList");
            
            // find is reset for every server file
            boolean find = true;
            boolean isOutdated = false;
            for (int i = 0; i < serverFileList.length(); i++) {
                JSONObject serverFileJsonObject = serverFileList.getJSONObject(i);
                // find stays true until a local entry with the same name turns up, which marks the
                // server file as new.
                find = true;
                for (int j = 0; j < localFileList.length(); j++) {
                    JSONObject localFileJsonObject = localFileList.getJSONObject(j);
                    String serverFileName = serverFileJsonObject.optString("fileName");
                    String localFileName = localFileJsonObject.optString("fileName");
                    if (serverFileName.equals(localFileName)) {
                        find = false;
                        
                        String serverMd5Code = serverFileJsonObject.optString("fileMD5");
                        String localMD5Code = localFileJsonObject.optString("fileMD5");
                        // Changed MD5: keep the local state only for a common resource whose local
                        // config still matches.
                        if (!serverMd5Code.equals(localMD5Code)) {
                            String serverFileId = serverFileJsonObject.optString("fileId");
                            String serverFileVersion = serverFileJsonObject.optString("version");
                            String serverFileProducer = serverFileJsonObject.optString("publisher");
                            int filetype = serverFileJsonObject.optInt("fileType");
                            
                            //设置增量更新信息
                            ResFile f = new ResFile();
                            f.setFileName(serverFileName);
                            f.setMd5(serverMd5Code);
                            f.setFileId(serverFileId);
                            f.setVersion(serverFileVersion);
                            f.setPublisher(serverFileProducer);
                            f.setFileType(filetype);
                            
                            // Common resources use the local config check, so a file whose MD5
                            // differs in the book JSON can still keep its local state.
                            if (ResFile.PUBLISHER_COMMON.equals(f.getPublisher()) || ResFile.FILE_TYPE_COMMON == f.getFileType()) {
                                //如果是公共资源 进行增量判断
                                if (isFileOutdated(f)) {
                                    //文件需要增量更新
                                    isOutdated = true;
                                } else {
                                    int localFileState = localFileJsonObject.optInt("fileState");
                                    serverFileJsonObject.put("fileState", localFileState);
                                    isOutdated = false;
                                }
                                break;
                            }
                            
                            // A non-common file with a changed MD5 always has its state reset
                            // below.
                            isOutdated = true;
                            break;
                        }
                        
                        //如果找到且HASH未变化
                        int localFileState = localFileJsonObject.optInt("fileState");
                        serverFileJsonObject.put("fileState", localFileState);
                        
                        isOutdated = false;
                        break;
                    }
                }
                
                // Both flags are reset here so that the next server file starts clean.
                if (find || isOutdated) {
                    serverFileJsonObject.put("fileState", 0);
                    isOutdated = false;
                    find = true;
                }
            }
            
            // The merged server JSON replaces the local entry even when no state changed.
            saveBookInfo(context, guid, server.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns an empty string when the key is absent from the JSON, and null when no entry is
     * stored or the JSON cannot be parsed.
     */
    public String getLockedPage(Context context, String bookGuid) {
        SharedPreferences bookInfoStore = context.getSharedPreferences(
                BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        String bookJson = bookInfoStore.getString(bookGuid, "");
        if (!TextUtils.isEmpty(bookJson)) {
            try {
                JSONObject obj = new JSONObject(bookJson);
                return obj.optString("lockedPage", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
        return null;
    }
    
    /**
     * Returns "0" when no entry is stored, the key is absent, or the JSON cannot be parsed.
     */
    public String getPublishId(Context context, String bookGuid) {
        String json = getBookJson(context, bookGuid);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                return obj.optString("publishID", "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return "0";
    }
    
    /**
     * Returns false only when isNeedActivate reads as 0, which includes an absent key because of
     * the 0 fallback. It returns true when no entry is stored, the JSON fails to parse, or the
     * value is non-zero.
     */
    public boolean needsActivation(Context context, String bookGuid) {
        SharedPreferences bookInfoStore = context.getSharedPreferences(
                BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        String bookJson = bookInfoStore.getString(bookGuid, "");
        if (!TextUtils.isEmpty(bookJson)) {
            try {
                JSONObject obj = new JSONObject(bookJson);
                int needActivate = obj.optInt("isNeedActivate", 0);
                if (needActivate == 0) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
        return true;
    }
    
    /**
     * An entry counts only if the key exists and MarkerParser accepts its string as valid JSON.
     */
    public boolean checkBookInfo(Context context, String bookGuid) {
        SharedPreferences bookInfoStore = context.getSharedPreferences(
                BOOKINFO_STORE, Context.MODE_MULTI_PROCESS);
        if (bookInfoStore.contains(bookGuid)) {
            String bookInfoJson = bookInfoStore.getString(bookGuid, "");
            return MarkerParser.getInstance().isValidJson(bookInfoJson);
        }
        return false;
    }
    
    /**
     * Returns false only when the local config exists and has the same fileId and MD5 as the given
     * file. For example, local (A, X) against (A, X) gives false, (A, Y) gives true and (B, X)
     * gives true. A missing file, a read error, a parse failure or a null field is caught as an
     * exception and leaves the result true.
     */
    private boolean isFileOutdated(ResFile resFile) {
        boolean outdated = true;
        String path = AppUtils2.getInstance().getConfigJsonPath(resFile);
        
        FileInputStream fis = null;
        
        try {
            fis = new FileInputStream(path);
            // The config JSON is read in full before parsing.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Decoded with the platform default charset, which pairs with the getBytes call in
            // saveFileInfo.
            String resInfoJson = bos.toString();
            
            ResFile localResFile = JSON.parseObject(resInfoJson, ResFile.class);
            if (!localResFile.getFileId().equals(resFile.getFileId())) {
                return true;
            }
            String localMd5 = localResFile.getMd5();
            String serverMD5 = resFile.getMd5();
            if (localMd5.equals(serverMD5)) {
                //不能增量，还原状态
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return outdated;
    }
    
    /**
     * Returns false when no entry is stored, the JSON cannot be parsed, or the flag is absent.
     */
    public boolean isPreviewBook(Context context, String guid) {
        String bookInfoJson = context.getSharedPreferences(BOOKINFO_STORE, Context.MODE_MULTI_PROCESS)
                .getString(guid, "");
        if (!TextUtils.isEmpty(bookInfoJson)) {
            try {
                JSONObject obj = new JSONObject(bookInfoJson);
                return obj.optBoolean("isPreviewBook");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return false;
    }
    
    /**
     * A read type of 1 maps to OFFLINE and 2 to ONLINE; a null book or any other value gives
     * UN_KOWN.
     */
    public MXRConstant.NORMAL_BOOK_READ_TYPE getNormalReadType(Book book) {
    	MXRConstant.NORMAL_BOOK_READ_TYPE normalReadType = MXRConstant.NORMAL_BOOK_READ_TYPE.UN_KOWN;
    	if (book == null) {
    		return normalReadType;
    	}
    	switch (book.getBookReadType()) {
			case 1: //离线绘本
				normalReadType = MXRConstant.NORMAL_BOOK_READ_TYPE.OFFLINE;
				break;
			case 2: //在线绘本
				normalReadType = MXRConstant.NORMAL_BOOK_READ_TYPE.ONLINE;
				break;
			default:
				normalReadType = MXRConstant.NORMAL_BOOK_READ_TYPE.UN_KOWN;
				break;
		}
    	return normalReadType;
    }
}
