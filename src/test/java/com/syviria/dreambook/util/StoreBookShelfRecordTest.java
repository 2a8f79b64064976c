package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.request.DownloadCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A book picked in the store is converted for the shelf (BookDetailActivity, BookDownloader) and
 * the download queue stores that record: what the store knew about the book reaches the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreBookShelfRecordTest {

    @Test
    public void theStoreBooksDetailsReachTheShelfRecord() {
        Context context = RuntimeEnvironment.getApplication();
        StoreBook storeBook = new StoreBook();
        storeBook.setGUID("STORE-GUID-1");
        storeBook.setBookName("The Moon Rabbit");
        storeBook.setBookSize(2048L);
        storeBook.setBookType("1");
        storeBook.setFileListURL("http://files.example/list/STORE-GUID-1");
        storeBook.setCreateDate("2017-05-04 10:20:30");
        storeBook.setCoverImagePath("http://files.example/cover.png");
        storeBook.setUnlockType(2);
        storeBook.setLockedPage("3,4");
        storeBook.setBookPrice(6.5);
        storeBook.setPressID("12");
        storeBook.setPublisher("Star Press");
        storeBook.setBookTagList("10001");
        storeBook.setBookCategory(3);
        storeBook.setFreeByScan(true);

        Book book = BookConverter.toBook(storeBook);
        DownloadCacheManager.getInstance().setContext(context);
        assertTrue(DownloadCacheManager.getInstance().saveBookToShelf(book, 2, true));

        Book shelf = DatabaseHelper.getInstance(context).getBookByGuid("STORE-GUID-1");
        assertEquals("The Moon Rabbit", shelf.getBookName());
        assertEquals(2048L, shelf.getBookSize());
        assertEquals("1", shelf.getBookType());
        assertEquals("http://files.example/list/STORE-GUID-1", shelf.getFileListURL());
        assertEquals("2017-05-04 10:20:30", shelf.getCreateDate());
        assertEquals(2, shelf.getUnlockType());
        assertEquals("3,4", shelf.getLockedPage());
        assertEquals(6.5, shelf.getBookPrice(), 0.001);
        assertEquals("12", shelf.getPressID());
        assertEquals("Star Press", shelf.getPressName());
        assertEquals("10001", shelf.getBookTagList());
        assertEquals(3, shelf.getBookCategory());
        assertTrue(shelf.isFreeByScan());
    }
}
