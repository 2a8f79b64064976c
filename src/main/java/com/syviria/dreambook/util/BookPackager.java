/*
 * Prepares a DIY book folder under the app root for upload by filling a sibling folder with a
 * _temp suffix. Top-level files are copied across. Images in a UserPicture subfolder go into the
 * same subfolder of the temp folder, and every other subfolder is zipped into the temp folder.
 * reading_log.json is left out, and config.json is neither copied nor listed. Each packaged item
 * gets a FileList entry with its path name, MD5 and size, and the list is saved into the original
 * folder's config.json. isOwnedLocalBook separately checks a book's creator against the logged-in
 * user and its load state.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.model.DIYBookInfo.FileList;
import com.syviria.dreambook.util.account.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;

public class BookPackager {

	private static final ArrayList<String> SKIPPED_FILE_NAMES = new ArrayList<String>();
	private static final ArrayList<String> CONFIG_FILE_NAMES = new ArrayList<String>();
	static {
		SKIPPED_FILE_NAMES.add("reading_log.json");
		CONFIG_FILE_NAMES.add("config.json");
	}

	/**
	 * Example: identity "/" and a file named page1.png give the name "/page1.png", and images get
	 * "/UserPicture/" as their prefix. The length is cast to int, so a file larger than
	 * Integer.MAX_VALUE bytes would get a wrapped size.
	 */
	private static FileList createFileEntry(String identity, File file) {
		FileList fl = new FileList();
		fl.setFileName(identity + file.getName());
		fl.setFileMD5(FileUtils.getFileMD5(file));
		fl.setFileSize((int) file.length());
		return fl;
	}

	private static void updateConfigFileList(String bookFolderName, ArrayList<FileList> files) {
		String jsonFilePath = MXRConstant.APP_ROOT_PATH + bookFolderName + File.separator
				+ "config.json";
		// Reads the original folder's config.json, not the temp copy, and replaces its whole file
		// list.
		DIYBookInfo diyBookInfo = BookJsonBuilder.getInstance().readDIYBookInfo(jsonFilePath);
		diyBookInfo.setFileList(files);
		BookJsonBuilder.getInstance().saveDIYInfo(jsonFilePath, diyBookInfo);
	}

	public static boolean isOwnedLocalBook(Context context, Book book) {
		String userID = book.getCreaterUserID();
		int bookSourceFlag = book.getBookSource();
		int loadState = book.getLoadState();
		if (TextUtils.isEmpty(userID)) {
			// An empty creator id is treated as user 0, so the digit check and parse below still
			// run.
			userID = "0";
		}

		// a fully downloaded book counts as loaded
		if (loadState == 2 && book.getDownloadPercent() == 100) {
			loadState = 3;
		}

		// isDigitsOnly keeps non-numeric ids away from parseInt. Because the last clause already
		// excludes loadState 3, the result is true for source 0 with any other state, or for
		// source 1 with a state other than 3 or -4. For example, source 1 with state 2 at 100
		// percent becomes state 3 and returns false.
		return TextUtils.isDigitsOnly(userID)
				&& (Integer.parseInt(userID) == DatabaseHelper.getInstance(context).getLoginUserId())
				&& (bookSourceFlag == 0 || (bookSourceFlag == 1 && loadState != 3 && loadState != -4))
				&& (loadState != 3);
	}

	public static boolean packageBook(String bookFolderName) {
		String swfTemplateDir = MXRConstant.APP_ROOT_PATH + bookFolderName;
		String tempDir = swfTemplateDir + "_temp";

		File tempFile = new File(tempDir);
		if (tempFile.exists()) {
			// Clearing an earlier temp folder keeps files from a previous run out of the new
			// package.
			FileUtils.deleteFolder(tempFile.getPath());
		}
		tempFile.mkdirs();

		ArrayList<File> existFiles = new ArrayList<File>();
		ArrayList<File> imageFiles = new ArrayList<File>();

		File[] files = new File(swfTemplateDir).listFiles();
		ArrayList<FileList> fileList = new ArrayList<FileList>();
		if (null != files) {

			for (File file : files) {
				if (SKIPPED_FILE_NAMES.contains(file.getName())) {
					continue;
				}

				if (file.isFile()) {
					existFiles.add(file);
					// config.json stays out of both the list and the temp folder; its file list is
					// rewritten after the loop.
					if (CONFIG_FILE_NAMES.contains(file.getName())) {
						continue;
					}
					fileList.add(createFileEntry(File.separator, file));

					try {
						FileUtils.copyFile(file.getPath(), tempDir);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed copy stops packaging with the temp folder partly filled and
						// config.json unchanged.
						return false;
					}
				} else {
					if (file.getName().equals("UserPicture")) {
						File[] imageList = file.listFiles();
						if (null == imageList) {
							continue;
						}

						for (File image : imageList) {
							imageFiles.add(image);
							fileList.add(createFileEntry(File.separator + "UserPicture"
									+ File.separator, image));

							try {
								FileUtils.copyFile(image.getPath(), tempDir + "/UserPicture/" + image.getName());
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}

					} else {
						// other folders are packed as zip archives
						String zipFileName = tempDir + File.separator + file.getName() + ".zip";
						// Each other subfolder becomes a zip named after it and is listed with the
						// same "/" prefix as top-level files.
						FileUtils.zipFolder(file.getPath(), zipFileName, true, null);
						File zipFile = new File(zipFileName);
						existFiles.add(zipFile);
						fileList.add(createFileEntry(File.separator, zipFile));
					}
				}
			}

			// The list is written back only when the book folder could be listed. A failed copy
			// has already returned false; otherwise the method returns true.
			updateConfigFileList(bookFolderName, fileList);
		}

		return true;
	}
}
