/*
 * Opens OpenMgExperienceActivity for the first book that BookStoreData returns for tag 12, at most
 * once per triggering book GUID per instance, when download progress is reported for book type
 * "105". The lazily created singleton needs a Context through setContext before
 * showExperienceIfNeeded or the listener methods are called, since all of them use it.
 * experienceActive is refreshed from AppUtils on each showExperienceIfNeeded call and also gates
 * onDownLoading.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.Intent;

import com.syviria.dreambook.activity.OpenMgExperienceActivity;
import com.syviria.dreambook.bus.BookStoreData;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.request.DownloadManager2;

import java.util.HashSet;

public class ExperienceManager implements IDownloadListener {
    private Context context;
    
    private static ExperienceManager instance;
    public static ExperienceManager getInstance() {
        if(instance == null) {
            instance = new ExperienceManager();
        }
        return instance;
    }
    
    private boolean experienceActive = false;
    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * Returns early when tag 12 has no books, when the given book is the tagged book itself, or
     * when the tagged book is missing from the database, already read, or the experience is
     * already done. It also returns when this GUID was shown before. FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start the activity.
     */
    public void showExperienceIfNeeded(String bookGuid) {
        experienceActive = AppUtils.getInstance().isMagicGlassExperienced(context);
        
        String[] guids = BookStoreData.getInstance(context).getTagBookGuids(12);
        if (guids == null || guids.length <= 0) {
            return;
        }
        if (bookGuid.equals(guids[0])) {
            return;
        }
        Book b = DatabaseHelper.getInstance(context).getBookByGuid(guids[0]);
        if (b != null) {
            if (b.hasRead() || experienceActive) {
                return;
            } else {
                if (shownGuids.contains(bookGuid)) {
                    return;
                } else {
                    shownGuids.add(bookGuid);
                    Intent intent = new Intent(context, OpenMgExperienceActivity.class);
                    intent.putExtra("guid", guids[0]);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * GUIDs for which the activity was started; held in memory only, so the set is empty again
     * after the process restarts.
     */
    private HashSet<String> shownGuids = new HashSet<String>();

    public void registerDownloadListener() {
        DownloadManager2.getInstance(context).registerDownloadListener(instance);
    }

    public void unregisterDownloadListener() {
        DownloadManager2.getInstance(context).unregisterDownloadListener(instance.toString());
    }

    @Override
    public void onDownLoading(LoadInfor loadInfor) {
        if (loadInfor == null || experienceActive) {
            return;
        }
        // Only this book type value triggers the check; other downloads are ignored.
        boolean magicflag = "105".equals(loadInfor.getBookType());
        if (magicflag) {
            showExperienceIfNeeded(loadInfor.getBookGUID());
        }
    }

    @Override
    public void onUpdateQueueView() {

    }

    @Override
    public void onDownloadSuccessful(LoadInfor lastLoadInfor) {

    }
}
