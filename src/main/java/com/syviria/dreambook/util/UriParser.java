package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syviria.dreambook.model.Curriculum;

/**
 * A curriculum book's saved progress, per book GUID, in the "curriculum" preferences file: the
 * index of the page to scan next and whether that progress is still alive.
 */
public class UriParser {

    private static final String CURRICULUM_PRE = "curriculum";

    private static UriParser instance;

    // The marker count of the book last synced; a curriculum is finished at its last marker.
    private int markerSize = 0;

    public static synchronized UriParser getInstance() {
        if (instance == null) {
            instance = new UriParser();
        }
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(CURRICULUM_PRE, Context.MODE_MULTI_PROCESS);
    }

    public Curriculum getCurriculum(Context context, String guid) {
        SharedPreferences preferences = preferences(context);
        Curriculum curriculum = new Curriculum();
        curriculum.setScanIndex(preferences.getInt(guid + "_scanIndex", 0));
        curriculum.setIsAlive(preferences.getBoolean(guid + "_isAlive", true));
        return curriculum;
    }

    public void saveCurriculum(Context context, String guid, Curriculum curriculum) {
        preferences(context).edit()
                .putInt(guid + "_scanIndex", curriculum.getScanIndex())
                .putBoolean(guid + "_isAlive", curriculum.isAlive())
                .commit();
    }

    public int getScanIndex(Context context, String guid) {
        return getCurriculum(context, guid).getScanIndex();
    }

    /**
     * The page the curriculum has reached is the one it scans next.
     */
    public int getCurrentPageIndex(Context context, String guid) {
        return getScanIndex(context, guid);
    }

    /**
     * Keeps the book's marker count; a saved index beyond it (the book changed) starts over.
     */
    public void syncMarkerSize(Context context, String guid, int markerSize) {
        this.markerSize = markerSize;
        Curriculum curriculum = getCurriculum(context, guid);
        if (curriculum.getScanIndex() >= markerSize) {
            saveCurriculum(context, guid, new Curriculum());
        }
    }

    public boolean isFinished(Curriculum curriculum) {
        return markerSize > 0 && curriculum.getScanIndex() >= markerSize - 1;
    }
}
