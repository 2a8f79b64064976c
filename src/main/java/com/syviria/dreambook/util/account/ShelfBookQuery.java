package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookshelf over DatabaseHelper's Book table. Book.shelfType is a bit set of the shelf tabs
 * a book shows on (bit 1 << type; 7 = all); each tab keeps its own order column.
 */
public class ShelfBookQuery {

    // Order column of shelf type 0 (recent), 1 (added) and 2 (liked).
    private static final String[] ORDER_COLUMNS = {"readIndex", "downloadIndex", "orderIndex"};

    private static ShelfBookQuery instance;

    private ShelfBookQuery() {
    }

    public static synchronized ShelfBookQuery getInstance() {
        if (instance == null) {
            instance = new ShelfBookQuery();
        }
        return instance;
    }

    /**
     * The books of one shelf tab, ascending by the tab's order column as getBooksByOrder sorts,
     * then most recently read first.
     */
    public ArrayList<Book> getBooksByType(Context context, int type) {
        List<Book> books = DatabaseHelper.getInstance(context)
                .queryBooksWithProgress(ORDER_COLUMNS[type] + " asc, readTime desc");
        ArrayList<Book> shelfBooks = new ArrayList<>();
        for (Book book : books) {
            if ((book.getShelfType() & (1 << type)) != 0) {
                shelfBooks.add(book);
            }
        }
        return shelfBooks;
    }

    public List<Book> getBooks(Context context) {
        return DatabaseHelper.getInstance(context).getBooksByOrder();
    }

    public void saveOrderByTime(Context context, List<Book> books) {
        saveOrder(context, books, ORDER_COLUMNS[0]);
    }

    public void saveOrderByDefault(Context context, List<Book> books) {
        saveOrder(context, books, ORDER_COLUMNS[1]);
    }

    public void saveOrderByCustom(Context context, List<Book> books) {
        saveOrder(context, books, ORDER_COLUMNS[2]);
    }

    private void saveOrder(Context context, List<Book> books, String column) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        for (int i = 0; i < books.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(column, i);
            helper.updateRows(DatabaseHelper.TableName.bookTable, values, "guid=?",
                    new String[]{books.get(i).getGUID()});
        }
    }

    public int getMaxOrderIndex(Context context) {
        return queryIndex(context, "max(orderIndex)");
    }

    public int getMinOrderIndex(Context context) {
        return queryIndex(context, "min(orderIndex)");
    }

    public int getMaxDownloadIndex(Context context) {
        return queryIndex(context, "max(downloadIndex)");
    }

    public int getMinDownloadIndex(Context context) {
        return queryIndex(context, "min(downloadIndex)");
    }

    // 0 when the shelf is empty.
    private int queryIndex(Context context, String aggregate) {
        Cursor cursor = DatabaseHelper.getInstance(context).queryRows(DatabaseHelper.TableName.bookTable,
                new String[]{aggregate}, null, null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes the book off the shelf: its folder links and its Book, BookCompat and part-two rows.
     * Its files stay.
     */
    public void removeFromShelf(Context context, String bookGuid) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        String[] args = {bookGuid};
        helper.deleteRows(DatabaseHelper.TableName.bookFolderRelevanceTable, "bookGuid=?", args);
        helper.deleteRows(DatabaseHelper.TableName.bookTable, "guid=?", args);
        helper.deleteRows(DatabaseHelper.TableName.bookCompatTable, "guid=?", args);
        helper.deleteRows(DatabaseHelper.TableName.bookPartTwoInfoTable, "guid=?",
                new String[]{DownloadCacheManager.toPartKey(bookGuid)});
    }

    /**
     * Takes the book off the shelf and deletes its downloaded files.
     */
    public void removeBook(Context context, String bookGuid) {
        removeFromShelf(context, bookGuid);
        DownloadManager2.getInstance(context).deleteBookFiles(bookGuid, false);
    }

    /**
     * Empties the shelf folders; DatabaseHelper.clearBookTables then clears the book tables.
     */
    public void clearAllBooks(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        helper.deleteRows(DatabaseHelper.TableName.bookFolderRelevanceTable, null, null);
        helper.deleteRows(DatabaseHelper.TableName.bookFolderTable, null, null);
    }
}
