/*
 * Turns updater callbacks into SharePlus events through postEventFromNative. Every update error is
 * logged with its code and then posts event 70. A direct-download report posts 133 only when
 * isDownload is true. The posted events carry zeros and null, so the error code itself is not
 * passed on.
 */
package net.qualeren.sdk.shareplus;

import android.util.Log;

import qualeren.sharep.update.Updater;

class UpdateListenerAdapter implements Updater.UpdateListener {
	final SharePlus sharePlus;
	
	UpdateListenerAdapter(SharePlus sharePlus) {
		this.sharePlus = sharePlus;
	}

        @Override
        public void onUpdateError(int error) {
            Log.d(SharePlus.TAG, "update error code: " + error);
            SharePlus.postEventFromNative(70, 0, 0, null);
        }

        @Override
        public void onUpdateDirectDownload(boolean isDownload) {
            Log.d(SharePlus.TAG, "update ok is direct download " + isDownload);
            if (isDownload) {
                SharePlus.postEventFromNative(133, 0, 0, null);
            }
        }
    }
