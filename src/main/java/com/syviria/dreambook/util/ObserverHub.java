/*
 * Process-wide registry that fans a list of changed book IDs out to observers. Observers are keyed
 * by toString(), so removeObserver takes that string and a second observer with the same string
 * replaces the first; notifyObservers passes the same list to every observer while holding the
 * lock.
 */
package com.syviria.dreambook.util;

import java.util.HashMap;
import java.util.List;

public class ObserverHub {

    private static volatile ObserverHub instance;

    public static ObserverHub getInstance() {
        if (instance == null) {
            synchronized (ObserverHub.class) {
                if (instance == null) {
                    instance = new ObserverHub();
                }
            }
        }
        return instance;
    }

    private HashMap<String, ObserverHub.Observer> observers = new HashMap<String, Observer>();
    private Object lock = new Object();
    
    public void addObserver(ObserverHub.Observer observer) {
        if (observers == null) {
            observers = new HashMap<String, ObserverHub.Observer>();
        }
        synchronized (lock) {
            observers.put(observer.toString(), observer);
        }
    }
    
    public void removeObserver(String observerString) {
        synchronized (lock) {
            if (observers != null) {
                observers.remove(observerString);
            }
        }
    }
    
    public void notifyObservers(List<String> bookIds) {
        synchronized (lock) {
            if (observers != null) {
                // The live values view is iterated, so an observer must not add or remove
                // observers from inside onChanged2, since the HashMap iterator rejects such
                // changes.
                for (Observer observer : observers.values()) {
                    observer.onChanged2(bookIds);
                }
            }
        }
    }
    
    public void clearObservers() {
        synchronized (lock) {
            if (observers != null) {
                observers.clear();
            }
        }
    }
    
    public interface Observer {
        public void onChanged2(List<String> bookIds);
    }
}
