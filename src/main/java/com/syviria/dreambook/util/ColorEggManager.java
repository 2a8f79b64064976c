/*
 * Turns a reward event into an egg book for the user and tells interested screens about it.
 * handleColorEggReward asks EggBookFetcher for random books, excluding the recently read ones, and
 * on success uses the first book: if it is already stored locally each listener gets
 * onColorEggOpened, otherwise its download is restarted and each listener gets onColorEggObtained.
 * Either way one broadcast with action arprocess.coloregg.listener follows, its extras telling the
 * two cases apart. Listeners share one lock and are keyed by toString().
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.EggBookFetcher;
import com.syviria.dreambook.util.request.DownloadManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColorEggManager {

    private static volatile ColorEggManager instance;
    
    public static ColorEggManager getInstance() {
        if (instance == null) {
            synchronized (ColorEggManager.class) {
                if (instance == null) {
                    instance = new ColorEggManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Keyed by listener.toString(), so removeListener must be passed that same string, and adding
     * a listener whose toString() equals an existing key replaces it.
     */
    private HashMap<String, ColorEggManager.ColorEggListener> listeners = 
            new HashMap<String, ColorEggManager.ColorEggListener>();
    private Object lock = new Object();
    
    public void handleColorEggReward(final Context context, final int type) {
        // Read on the calling thread before the fetch starts, so the exclusion list reflects the
        // moment of the call.
        List<Book> excludedBooks = DatabaseHelper.getInstance(context).getRecentBooks();
        EggBookFetcher fetcher = EggBookFetcher.getInstance();
        fetcher.fetchRandomEggs(new EggBookFetcher.EggBookCallback() {
            
            @Override
            public void onSuccess(List<Book> books) {
                // Listeners run while the lock is held, over a copy of the map's values, so a
                // callback may remove or clear listeners without disturbing the
                // iteration.
                synchronized (lock) {
                    if (listeners != null) {
                        if (books != null && books.size() > 0) {
                            Book book = books.get(0);
                            // Set before either branch, so both the listeners and the download
                            // request receive the book with unlock type 1.
                            book.setUnlockType(1);
                            Intent intent = new Intent();
                            intent.setAction("arprocess.coloregg.listener");
                            boolean exists = DatabaseHelper.getInstance(context).isBookExists(book.getGUID());
                            if (exists) {
                                for (ColorEggListener l : new ArrayList<ColorEggListener>(listeners.values())) {
                                    l.onColorEggOpened(book);
                                }
                                intent.putExtra("onOpenColorEgg", true);
                                intent.putExtra("color_egg_guid", book.getGUID());
                            } else {
                                // Request book download
                                DownloadManager2.getInstance(context).restartBook(book, false, 0);
                                for (ColorEggListener l : new ArrayList<ColorEggListener>(listeners.values())) {
                                    l.onColorEggObtained(type, books);
                                }
                                intent.putExtra("onGetColorEgg", true);
                                intent.putExtra("color_egg_get_type", type);
                            }
                            // Sent only when the fetch returned at least one book; a null or empty
                            // list skips listeners and broadcast alike.
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
            
            // A failed fetch notifies no listener and sends no broadcast.
            @Override
            public void onError(String msg) {
            }
        }, excludedBooks);
    }
    
    public void setFirstDownloadFlag(Context context, boolean firstDownload) {
        SharedPreferences sp = context.getSharedPreferences("CAIDAN", Context.MODE_MULTI_PROCESS);
        // Stored as 1 for true and -1 for false; commit() writes synchronously.
        sp.edit().putInt("IS_FIRST_DOWNLOAD", (firstDownload ? 1 : -1)).commit();
    }
    
    public boolean isFirstDownload(Context context) {
        SharedPreferences sp = context.getSharedPreferences("CAIDAN", Context.MODE_MULTI_PROCESS);
        // A missing key reads as 1, so the flag is true until setFirstDownloadFlag(context, false)
        // has run.
        return sp.getInt("IS_FIRST_DOWNLOAD", 1) == 1;
    }
    
    public void addListener(ColorEggListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new HashMap<String, ColorEggManager.ColorEggListener>();
            }
            // A null listener throws NullPointerException here, since its toString() is called.
            listeners.put(listener.toString(), listener);
        }
    }
    
    public void removeListener(String listenerString) {
        synchronized (lock) {
            if (listeners != null) {
                listeners.remove(listenerString);
            }
        }
    }
    
    public void clearListeners() {
        synchronized (lock) {
            if (listeners != null) {
                listeners.clear();
            }
        }
    }
    
    /**
     * Both callbacks are called with the manager's lock held and after the book's unlock type is
     * set to 1.
     */
    public interface ColorEggListener {
        public void onColorEggObtained(int type, List<Book> books);
        public void onColorEggOpened(Book book);
    }
}
