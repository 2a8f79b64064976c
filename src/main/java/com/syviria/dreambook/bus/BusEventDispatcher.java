package com.syviria.dreambook.bus;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.squareup.otto.Subscribe;

/**
 * An event dispatcher for bus
 * There should be only one BusEventDispatcher instance in the application
 * when you need listen EventBus callback , please use this
 */
public class BusEventDispatcher {

    /**
     * Each listener kind has a single slot. Setting a new listener replaces the previous one
     * rather than adding to it.
     */
    public static interface SyncListener {
        void onSyncStart();

        void onSyncEnd();
    }

    public static interface BookListener {
        public boolean canHandleUnlock(BookInfo book);

        public void onBookUnlocked(BookInfo book);

        public void onBookLocked(BookInfo book);
    }

    public static interface InviteListener {
        public void onInviteChanged();
    }

    public static interface LoginListener {
        public void onLogin();

        public void onLoginFail();
    }

    private BookListener bookListener;

    private LoginListener loginListener;

    private InviteListener inviteListener;

    private SyncListener syncListener;

    private boolean registered;

    private static BusEventDispatcher instance;
    private static final Object lock = new Object();

    
    /**
     * Creates the one shared dispatcher on first use. The null check outside the lock skips
     * locking once the instance exists.
     */
    public static BusEventDispatcher getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BusEventDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * set the sync listener
     *
     * @param listener listener
     */
    public void setSyncListener(SyncListener listener) {
        synchronized (lock) {
            this.syncListener = listener;
        }
    }

    /**
     * set the invite listener
     *
     * @param listener listener
     */
    public void setInviteListener(InviteListener listener) {
        synchronized (lock) {
            this.inviteListener = listener;
        }
    }

    /**
     * set the login listener
     *
     * @param listener listener
     */
    public void setLoginListener(LoginListener listener) {
        synchronized (lock) {
            this.loginListener = listener;
        }

    }

    /**
     * set the book listener
     *
     * @param listener listener
     */
    public void setBookListener(BookListener listener) {
        synchronized (lock) {
            this.bookListener = listener;
        }
    }

    /**
     * register bus for this class
     */
    public void registerBus() {
        // The @Subscribe handlers below receive BusBookUnlocked, BusLogin and BusLoginFail events
        // only after this call. Otto refuses a second registration, which a host that creates the
        // application again in the same process (the tests) would make.
        if (registered) {
            return;
        }
        registered = true;
        EventBus.getInstance().register(this);
    }

    /**
     * remove listener for sync
     *
     * @param listener listener
     */
    public void removeSyncListener(SyncListener listener) {
        // Clears the slot only if it still holds this same listener, so a screen that leaves
        // cannot remove a listener that another screen set afterwards. The check is repeated under
        // the lock because the slot may change between the two reads.
        if (syncListener == listener) {
            synchronized (lock) {
                if (syncListener == listener) {
                    syncListener = null;
                }
            }
        }
    }

    /**
     * remove the invite listener
     *
     * @param listener invite listener
     */
    public void removeInviteListener(InviteListener listener) {
        if (inviteListener == listener) {
            synchronized (lock) {
                if (inviteListener == listener) {
                    inviteListener = null;
                }
            }
        }
    }

    /**
     * remove login listener
     *
     * @param listener
     */
    public void removeLoginListener(LoginListener listener) {
        if (loginListener == listener) {
            synchronized (lock) {
                if (loginListener == listener) {
                    loginListener = null;
                }
            }
        }
    }

    /**
     * remove book listener
     *
     * @param listener
     */
    public void removeBookListener(BookListener listener) {
        if (bookListener == listener) {
            synchronized (lock) {
                if (bookListener == listener) {
                    bookListener = null;
                }
            }
        }
    }

    /**
     * bus handler for book unlocked event
     *
     * @param busBookUnlocked event
     */
    @Subscribe
    public void bookUnlocked(BusBookUnlocked busBookUnlocked) {
        BookInfo bookInfo = busBookUnlocked.getBookInfo();
        // Events without a BookInfo are dropped, as are events that arrive while no book listener
        // is set.
        if (bookInfo != null) {
            if (bookListener == null)  {
                return;
            }
            // Unlock state 0 calls canHandleUnlock and ignores its result. State 1 reports the
            // unlock, and any other value is treated as locked.
            if (busBookUnlocked.getUnlockState() == 0) {
                bookListener.canHandleUnlock(bookInfo);
            } else if (busBookUnlocked.getUnlockState() == 1) {
                bookListener.onBookUnlocked(bookInfo);
            } else {
                bookListener.onBookLocked(bookInfo);
            }
        }
    }

    /**
     * notify invite state changed
     */
    public void notifyInviteChanged() {
        // These notify methods call the listener on the caller's thread and do nothing when no
        // listener is set.
        if (inviteListener != null)
            inviteListener.onInviteChanged();
    }

    /**
     * notify sync start
     */
    public void notifySyncStart() {
        SyncListener listener = syncListener;
        if (listener != null) {
            listener.onSyncStart();
        }
    }

    /**
     * notify sync end
     */
    public void notifySyncEnd() {
        SyncListener listener = syncListener;
        if (listener != null) {
            listener.onSyncEnd();
        }
    }

    @Subscribe
    public void loginFail(BusLoginFail fail) {
        if (loginListener != null) {
            loginListener.onLoginFail();
        }
    }

    @Subscribe
    public void logined(BusLogin busLogin) {
        if (loginListener != null) {
            loginListener.onLogin();
        }
    }
}
