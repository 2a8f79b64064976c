/*
 * Builds a new Book, StoreBook or PurchaseBook from another book object by first copying the
 * shared BookInfo fields through copyInfo and then adding the extra fields that the source's
 * concrete type carries, picked by instanceof checks. A DIYBook has its own getter names, so it is
 * mapped field by field instead of through copyInfo. Each public method returns null for null
 * input and otherwise a newly created target object.
 */
package com.syviria.dreambook.util;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.StoreBook;

/**
 * Copies a book between its store, purchase, DIY and shelf forms: the common BookInfo fields,
 * plus the fields both forms hold.
 */
public class BookConverter {

    /**
     * A store/purchase/detail book as a shelf Book, ready to download or open.
     */
    public static Book toBook(BookInfo info) {
        // Null in gives null out, so a caller can pass a missing book straight through.
        if (info == null) {
            return null;
        }
        Book book = new Book();
        // Shared fields go in first; the type branches below only add or overwrite the fields that
        // differ between forms.
        copyInfo(info, book);
        if (info instanceof StoreBook) {
            StoreBook storeBook = (StoreBook) info;
            // A StoreBook names its id getBookId and keeps its publisher id as text; both are
            // mapped here onto the shelf Book's own field names.
            book.setBookID(storeBook.getBookId());
            // Stores the text id and, when it parses, the numeric publisher id as well; for
            // example "105" gives pressID "105" and bookPublisherID 105.
            setPublisherId(book, storeBook.getPressID());
            book.setPressName(storeBook.getPublisher());
            book.setDescription(storeBook.getBookDesc());
            book.setBookTagList(storeBook.getBookTagList());
            book.setBookListID(storeBook.getBookListID());
            book.setBookIconRealPath(storeBook.getBookIconRealPath());
            book.setBookMailURL(storeBook.getBookMailUrl());
            book.setSerialNum(storeBook.getSerialNum());
            book.setSerialLock(storeBook.isSerialLock());
            book.setStar(storeBook.getStars());
        } else if (info instanceof PurchaseBook) {
            // A purchase record carries only publisher name, description, tags and list id, so the
            // book id, press id, serial and stars keep the defaults of a new Book.
            PurchaseBook purchaseBook = (PurchaseBook) info;
            book.setPressName(purchaseBook.getPublisherName());
            book.setDescription(purchaseBook.getBookDesc());
            book.setBookTagList(purchaseBook.getBookTagList());
            book.setBookListID(purchaseBook.getBookListID());
        } else if (info instanceof Book) {
            // A shelf Book as input yields a second Book holding the same values, including its
            // path and load type.
            copyShelfFields((Book) info, book);
        }
        return book;
    }

    /**
     * Same as toBook: the form BookActivationStore keeps.
     */
    public static Book convert(BookInfo info) {
        // Delegates to toBook, so both names give the same result for the same input.
        return toBook(info);
    }

    /**
     * A DIYBook is mapped by hand; fields such as book type, price and unlock type are not set and
     * keep the defaults of a new Book.
     */
    public static Book toBook(DIYBook diyBook) {
        if (diyBook == null) {
            return null;
        }
        Book book = new Book();
        book.setGUID(diyBook.getBookGUID());
        book.setBookName(diyBook.getBookName());
        book.setBookAuthor(diyBook.getBookAuthor());
        try {
            // The DIY size arrives as text: "2048" becomes 2048, while null or non-numeric text
            // throws NumberFormatException and the size falls back to 0.
            book.setBookSize(Long.parseLong(diyBook.getBookSize()));
        } catch (NumberFormatException e) {
            book.setBookSize(0);
        }
        book.setBookListID(diyBook.getBookListID());
        // The DIY cover URL goes into the shelf cover image path field.
        book.setCoverImagePath(diyBook.getBookCoverURL());
        book.setPressID(diyBook.getBookPublisherID());
        book.setPressName(diyBook.getBookPublisherName());
        book.setDescription(diyBook.getBookDesc());
        book.setFileListURL(diyBook.getBookFileList());
        book.setCreateDate(diyBook.getBookCreateTime());
        book.setBookTagList(diyBook.getBookTagList());
        book.setLoadType(diyBook.getLoadType());
        book.setLoadState(diyBook.getLoadState());
        book.setDownloadPercent(diyBook.getDownloadPercent());
        book.setHasRead(diyBook.hasRead());
        return book;
    }

    /**
     * Reverse of toBook: BookInfo fields first, then the store fields mapped from whichever form
     * the input is.
     */
    public static StoreBook toStoreBook(BookInfo info) {
        if (info == null) {
            return null;
        }
        StoreBook storeBook = new StoreBook();
        copyInfo(info, storeBook);
        if (info instanceof Book) {
            Book book = (Book) info;
            storeBook.setBookId(book.getBookID());
            storeBook.setPressID(book.getPressID());
            storeBook.setPublisher(book.getPressName());
            storeBook.setBookDesc(book.getDescription());
            storeBook.setBookTagList(book.getBookTagList());
            storeBook.setBookListID(book.getBookListID());
            storeBook.setBookIconRealPath(book.getBookIconRealPath());
            storeBook.setBookMailUrl(book.getBookMailURL());
            storeBook.setSerialNum(book.getSerialNum());
            storeBook.setStars(book.getStar());
        } else if (info instanceof StoreBook) {
            // A StoreBook input is copied field by field into a separate StoreBook with the same
            // values.
            StoreBook source = (StoreBook) info;
            storeBook.setBookId(source.getBookId());
            storeBook.setPressID(source.getPressID());
            storeBook.setPublisher(source.getPublisher());
            storeBook.setBookDesc(source.getBookDesc());
            storeBook.setBookTagList(source.getBookTagList());
            storeBook.setBookListID(source.getBookListID());
            storeBook.setBookIconRealPath(source.getBookIconRealPath());
            storeBook.setBookMailUrl(source.getBookMailUrl());
            storeBook.setSerialNum(source.getSerialNum());
            storeBook.setSerialLock(source.isSerialLock());
            storeBook.setStars(source.getStars());
        } else if (info instanceof PurchaseBook) {
            // Only the four fields a purchase record holds are carried over; id, press id, serial
            // and stars keep their defaults.
            PurchaseBook purchaseBook = (PurchaseBook) info;
            storeBook.setPublisher(purchaseBook.getPublisherName());
            storeBook.setBookDesc(purchaseBook.getBookDesc());
            storeBook.setBookTagList(purchaseBook.getBookTagList());
            storeBook.setBookListID(purchaseBook.getBookListID());
        }
        return storeBook;
    }

    /**
     * A shelf book as a purchase record.
     */
    public static PurchaseBook toPurchaseBook(Book book) {
        // Null in gives null out.
        if (book == null) {
            return null;
        }
        PurchaseBook purchaseBook = new PurchaseBook();
        // Takes the shared fields, then maps the Book's press name and description onto the
        // purchase record's names.
        copyInfo(book, purchaseBook);
        purchaseBook.setPublisherName(book.getPressName());
        purchaseBook.setBookDesc(book.getDescription());
        purchaseBook.setBookTagList(book.getBookTagList());
        purchaseBook.setBookListID(book.getBookListID());
        return purchaseBook;
    }

    /**
     * Copies only the fields declared on BookInfo, so it works for any pair of forms; callers run
     * it before their type-specific steps so those steps win.
     */
    private static void copyInfo(BookInfo from, BookInfo to) {
        to.setGUID(from.getGUID());
        to.setBookName(from.getBookName());
        to.setBookSize(from.getBookSize());
        to.setBookType(from.getBookType());
        to.setCoverImagePath(from.getCoverImagePath());
        to.setCreateDate(from.getCreateDate());
        to.setFileListURL(from.getFileListURL());
        to.setLoadState(from.getLoadState());
        to.setUnlockType(from.getUnlockType());
        to.setLockedPage(from.getLockedPage());
        to.setBookPrice(from.getBookPrice());
        to.setBookCategory(from.getBookCategory());
        to.setDownloadPercent(from.getDownloadPercent());
        to.setFreeByScan(from.isFreeByScan());
        to.setQaId(from.getQaId());
    }

    /**
     * Copies the Book-only fields that copyInfo does not cover, used when both sides are shelf
     * Books.
     */
    private static void copyShelfFields(Book from, Book to) {
        to.setBookID(from.getBookID());
        to.setPressID(from.getPressID());
        to.setBookPublisherID(from.getBookPublisherID());
        to.setPressName(from.getPressName());
        to.setBookAuthor(from.getBookAuthor());
        to.setDescription(from.getDescription());
        to.setBookTagList(from.getBookTagList());
        to.setBookListID(from.getBookListID());
        to.setBookIconRealPath(from.getBookIconRealPath());
        to.setBookMailURL(from.getBookMailURL());
        to.setSerialNum(from.getSerialNum());
        to.setStar(from.getStar());
        to.setLoadType(from.getLoadType());
        to.setPath(from.getPath());
    }

    /**
     * Keeps the text id in every case and fills the numeric id only when the text is all digits
     * and fits in an int.
     */
    private static void setPublisherId(Book book, String pressId) {
        book.setPressID(pressId);
        // The digit check avoids trying to parse text such as "abc"; digits beyond int range still
        // reach the catch below.
        if (StringUtils.isNumeric(pressId)) {
            try {
                book.setBookPublisherID(Integer.parseInt(pressId));
            } catch (NumberFormatException e) {
                // too long for an int: only the text id is kept
            }
        }
    }
}
