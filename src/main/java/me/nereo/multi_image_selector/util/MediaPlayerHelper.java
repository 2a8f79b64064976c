/*
 * Holds one lazily created instance whose seekIfAllowed checks a requested clip range and shows a
 * toast when the range is invalid. Otherwise it seeks the given MediaPlayer, and playback resumes
 * once the seek finishes.
 */
package me.nereo.multi_image_selector.util;

import android.content.Context;
import android.media.MediaPlayer;

import me.nereo.multi_image_selector.R;

public class MediaPlayerHelper {

    private static MediaPlayerHelper instance;

    /**
     * synchronized so that two threads calling at first use cannot create two instances.
     */
    public synchronized static MediaPlayerHelper getInstance() {
        if (instance == null) {
            instance = new MediaPlayerHelper();
        }
        return instance;
    }

    //拖动进度
    public boolean seekIfAllowed(Context context, final float startMs, float endMs, float limitMs, MediaPlayer player, int mode) {

        // Set before validation, so it stays on the player even when the request is rejected, and
        // every later completed seek restarts playback.
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() { //重新调用setOnSeekCompleteListener
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.start();
            }
        });

        // -1 means no end point yet, so only the start is checked against limitMs: start 9000 with
        // limit 8000 is refused.
        if (endMs == -1) {
            // set start,not finish
            if (startMs > limitMs) {

                // mode 1 selects the audio message; any other value selects the video message.
                if (mode == 1) {
                    ToastHelper.getInstance().showToast(context, context.getResources().getString(R.string.mis_audio_error), 2000);
                } else {
                    ToastHelper.getInstance().showToast(context, context.getResources().getString(R.string.mis_vedio_error), 2000);
                }
                return false;
            }
        } else {
            //set finish,not start
            if (startMs >= endMs) {
                if (mode == 1) {
                    ToastHelper.getInstance().showToast(context, context.getResources().getString(R.string.mis_audio_error), 2000);
                } else {
                    ToastHelper.getInstance().showToast(context, context.getResources().getString(R.string.mis_vedio_error), 2000);
                }
                return false;
            }
        }

        // Drops fractional milliseconds; true is returned as soon as the seek is requested, before
        // it completes.
        player.seekTo((int) startMs);

        return true;
    }


}
