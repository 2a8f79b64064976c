/*
 * Forwards invite state changes to a single registered listener, held in one slot that each
 * setListener call replaces.
 */
package com.syviria.dreambook.bus;

import com.syviria.dreambook.model.InviteState;

public class InviteStateNotifier {
    private static InviteStateNotifier instance;
    private static final Object lock = new Object();
    private InviteStateListener listener;
    
    public static InviteStateNotifier getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new InviteStateNotifier();
                }
            }
        }
        return instance;
    }
    
    public void setListener(InviteStateListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }
    
    public void notifyInviteState(InviteState state) {
        // The field is read once, so a concurrent removal cannot null it between the check and the
        // call.
        InviteStateListener current = listener;
        if (current != null) {
            // An invite state of 1 counts as accepted; any other value is reported as declined.
            if (state.getInviteState() == 1) {
                current.onInviteAccepted(state);
            } else {
                current.onInviteDeclined(state);
            }
        }
    }
    
    public void removeListener(InviteStateListener listener) {
        // Clears the slot only while it still holds this exact listener, so an old owner cannot
        // remove a newer one.
        if (this.listener == listener) {
            synchronized (lock) {
                if (this.listener == listener) {
                    this.listener = null;
                }
            }
        }
    }
    
    public static interface InviteStateListener {
        public void onInviteAccepted(InviteState state);
        
        public void onInviteDeclined(InviteState state);
    }
}
