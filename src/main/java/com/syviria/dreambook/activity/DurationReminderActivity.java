/*
 * Runs a full-screen rest break that counts reward coins on a timer and pays them out when the
 * user leaves. onCreate starts the break, plays an opening sound and starts a one-shot Timer. Each
 * tick bumps elapsedSeconds on the timer thread and messages messageHandler, which updates the
 * shown count on the main thread and schedules the next tick until the count reaches
 * targetSeconds. Back and the lock image both go through showRestConfirmDialog. It either claims
 * the reward by a POST for a logged-in user, or stores the count locally and offers a login. The
 * text of mxbNumText is the coin amount that every payout path reads.
 */
package com.syviria.dreambook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.view.dialog.RestMindDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DurationReminderActivity extends AppCompatActivity implements View.OnClickListener
{
    private TextView mxbNumText;//美学币数
    private TextView nextNoticeText;
    private ImageView lockImage;
    private MediaPlayer mediaPlayer = null;
    /**
     * Number of timer ticks so far, one every timerDelay ms; it is written on the timer thread and
     * read on the main thread.
     */
    private int elapsedSeconds = 0;
    /**
     * Ticking stops, and the exit path skips the keep-resting prompt, once this many ticks are
     * reached; at 6000 ms per tick the full count takes about 120 seconds.
     */
    private int targetSeconds = 20;//美学币奖励上限
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Delay in milliseconds before each single-shot tick; ticks repeat only because each handled
     * tick schedules the next one.
     */
    private int timerDelay = 6000;
    /**
     * Count view inside whichever confirm or login dialog was shown last; it stays null until one
     * is shown, and each tick keeps it in step with the screen count.
     */
    private TextView dialogMxbNum;
    private RestMindDialog restMindDialog;
    public int userId = 0;//用户账号id
    public String deviceId = null;
    public String statusText = "";
    private String restStartTime;//本次休息的起始时间
    private String restEndTime;//本次休息的结束时间
    /**
     * Set once a claim starts, so a second exit tap cannot upload the reward twice.
     */
    private boolean rewardClaimed = false;

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there;
     * the timer thread and the network callbacks use it to reach the UI. What 1 is a tick, 2 a
     * successful claim, 3 a failed claim.
     */
    private Handler messageHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            switch(message.what)
            {
                case 1://计时更新美学币
                {
                    // The shown text must parse as an integer. Worked case: with text 19, a tick
                    // raises elapsedSeconds to 20, so the text becomes 20 and one more tick is
                    // scheduled; that tick makes elapsedSeconds 21, but 20 is not below the cap,
                    // so nothing changes and no further tick is scheduled.
                    if(Integer.parseInt(mxbNumText.getText().toString()) < targetSeconds)
                    {
                        mxbNumText.setText(elapsedSeconds + "");
                        if(dialogMxbNum!=null)
                        {
                            dialogMxbNum.setText(mxbNumText.getText().toString());
                        }
                        // Sound defaults to on when the preference is absent; onCreate also writes
                        // it as true.
                        boolean soundPlay  = PreferenceUtil.getBoolean(DurationReminderActivity.this, "is_voice", true);
                        if(soundPlay)
                        {
                            playSound(R.raw.gold);
                        }
                        // Chains the next single tick; after the first tick from onCreate, this is
                        // the only place ticking continues.
                        startTimer();
                    }
                    // Exact equality, so the image swaps only on the tick that lands on the cap.
                    if(elapsedSeconds == targetSeconds)
                    {
                        lockImage.setImageResource(R.drawable.get_mxb);
                    }
                    break;
                }

                //美学币请求成功后的处理
                case 2:
                {
                    // Waits 1.6 s so the reward dialog shown by claimRewardAndFinish stays visible
                    // before the screen closes.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Intent intent =new Intent();
                            // Announces the finished claim to any receiver registered for this
                            // action before closing.
                            intent.setAction("novice_root");
                            sendBroadcast(intent);
                            finish();
                        }
                    }, 1600);
                    break;
                }

                //美学币请求失败后的处理
                case 3:
                {
                    // Reached on a server error flag or a network failure; the screen closes with
                    // no reward.
                    Toast.makeText(DurationReminderActivity.this, getResources().getString(R.string.get_mxb_fail), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
            }
        }
    };

    private void initViews()
    {
        mxbNumText = (TextView) findViewById(R.id.mxb_num);
        nextNoticeText = (TextView) findViewById(R.id.next_notice_text);
        lockImage = (ImageView) findViewById(R.id.lock_image);
        nextNoticeText.setOnClickListener(this);
        lockImage.setOnClickListener(this);
    }

    private void playSound(int soundId)
    {
        // Releases any player still running, so only one sound plays at a time.
        stopSound();
        // MediaPlayer.create returns null when the resource cannot be prepared, in which case
        // nothing plays.
        mediaPlayer = MediaPlayer.create(this, soundId);
        if (mediaPlayer != null)
        {
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        public void onCompletion(
                                MediaPlayer mediaPlayer)
                        {
                            // Frees the player as soon as the clip ends.
                            stopSound();
                        }
                    });
            try
            {
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(0.8f, 0.8f);
                mediaPlayer.start();
            } catch (Exception e)
            {
                // A start failure releases the player rather than leaving it half set up.
                stopSound();
            }
        }
    }

    /**
     * 获取用户登陆信息
     */
    private void loadUserInfo() {
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(this,
                String.valueOf(userId));

    }

    //美学币奖励dialog
    private void showRewardDialog(int rewardCount)
    {
        GatherGoldDialog gatherGoldDialog=new GatherGoldDialog(this, getString(R.string.get_mxb_sucess, rewardCount));
        gatherGoldDialog.show();
    }

    private void stopSound()
    {
        if (mediaPlayer != null)
        {
            // Pause and stop come before release; the field is nulled so later calls skip the
            // released player.
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** 开始休息时间统计和美学币奖励次数的检测 **/
    private void startTimer()
    {
        // Each tick gets a fresh Timer, scheduled once with timerDelay and no period.
        timer=new Timer();
        timerTask=new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's thread, so the UI change is handed to messageHandler rather
                // than done here.
                elapsedSeconds++;
                Message message=new Message();
                message.what=1;
                messageHandler.sendMessage(message);
            }
        };
        timer.schedule(timerTask, timerDelay);
    }

    /** 取消时间统计和美学币奖励 **/
    private void cancelTimer()
    {
        // Cancels only the most recent Timer and task; both are nulled, so repeat calls do
        // nothing.
        if(timer!=null)
        {
            timer.cancel();
            timer=null;
        }

        if(timerTask!=null)
        {
            timerTask.cancel();
            timerTask=null;
        }
    }

    /** 退出本页面 **/
    private void tryExit()
    {
        // Every exit, by back or by the lock image, goes through the same confirm logic.
        showRestConfirmDialog();
    }

    private void claimRewardAndFinish()
    {
        // The first call wins; later calls return at once.
        if (rewardClaimed)
        {
            return;
        }
        rewardClaimed = true;
        // The amount paid is the displayed count, not elapsedSeconds, which can be one higher
        // after the last tick.
        int rewardCount=Integer.parseInt(mxbNumText.getText().toString());
        // The rest and the timer stop before payout, so the count cannot change while the request
        // is in flight.
        stopRest();
        if (rewardCount>0)
        {
            showRewardDialog(rewardCount);
            uploadRestReward();
        }else {
            // With nothing earned the screen just closes, with no request or dialog.
            finish();
        }
    }

    /** 结束休息时间统计和美学币奖励检测 同时请求服务器增加美学币 **/
    private void uploadRestReward()
    {
        restEndTime = AppUtils2.getInstance().getCurrentTime();
        // Duration from restStartTime to now, computed by AppUtils2 with argument 4; it goes both
        // to analytics and into the seconds field.
        final String time = AppUtils2.getInstance().getTimeDiff(restStartTime, restEndTime, 4);
        AnalyticsTracker.getInstance(this).trackRemindTime(time);
        // Only a logged-in user triggers the request.
        if(AppUtils2.getInstance().isLoggedIn(this))
        {
            MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.GET_REST_MXB, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            // Responses flagged as errors take the failure path (message 3).
                            if (ResponseChecker.isError(response))
                            {
                                messageHandler.sendEmptyMessage(3);
                                return;
                            }
                            // Success requires the Header field to be a JSON string whose ErrCode
                            // is "0". Any other code, or a header that fails to parse, sends no
                            // message and leaves the screen open.
                            String header = response.optString("Header");
                            try {
                                JSONObject headerJson = new JSONObject(header);
                                String errCode = headerJson.getString("ErrCode");
                                if (errCode.equals("0")) {
                                    messageHandler.sendEmptyMessage(2);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }, new Response.ErrorListener()
                    {

                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            messageHandler.sendEmptyMessage(3);
                            LogUtil.logDebug("error");
                        }
                    })
            {
                @Override
                public byte[] getBody()
                {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("coin", mxbNumText.getText().toString());
                    params.put("type", 1);
                    params.put("seconds", time);
                    return encodeBody(params);
                }
            };

            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    private void showLoginPrompt()
    {
        final int rewardCount=Integer.parseInt(mxbNumText.getText().toString());
        final String time = AppUtils2.getInstance().getCurrentTime();
        String restTime = AppUtils2.getInstance().getTimeDiff(restStartTime, time, 4);
        // A positive count is added to the stored rest_count total and the duration is stored as
        // rest_time; for example, a stored 5 plus 20 earned becomes 25. A zero count stores
        // nothing.
        if(rewardCount>0)
        {
            PreferenceUtil.putInt(this, "rest_count", PreferenceUtil.getInt(this, "rest_count") + rewardCount);
            PreferenceUtil.putString(this, "rest_time", restTime);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_remind_view);
        // Going to login stops the rest, opens the login screen and closes this one.
        builder.setPositiveButton(getResources().getString(R.string.goto_login), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                stopRest();
                dialog.dismiss();
                Intent intent=new Intent(DurationReminderActivity.this,LoginNewActivity.class);
                DurationReminderActivity.this.startActivity(intent);
                DurationReminderActivity.this.finish();
            }
        });
        // Cancelling still stops the rest and shows the reward dialog with the count, even 0, then
        // closes after 1.6 s; no request is sent.
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int dialogId)
            {
                stopRest();
                showRewardDialog(rewardCount);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, 1600);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The dialog's views exist only after show(), so the count view is looked up afterwards
        // and kept for tick updates.
        dialogMxbNum = (TextView)alertDialog.findViewById(R.id.dialog_mxb_num);
        if (mxbNumText.getText().toString()!=null)
        {
            dialogMxbNum.setText(mxbNumText.getText().toString());
        }
    }

    /** 显示没有达到获取美学币条件的确认退出页面 **/
    @SuppressWarnings("static-access")
    private void showRestConfirmDialog()
    {
        // Below the cap the user is asked to confirm; at or above it, the claim or the login
        // prompt runs directly.
        final boolean canAquireReward = elapsedSeconds >= targetSeconds ? true : false;
        if (!canAquireReward)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(R.layout.dialog_remind_view);
            // Continuing the rest just closes the dialog; the timer keeps ticking.
            builder.setPositiveButton(getResources().getString(R.string.continue_rest), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });

            builder.setNegativeButton(getResources().getString(R.string.en_rest), new
                                              DialogInterface
                                              .OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if(AppUtils2.getInstance().isLoggedIn(DurationReminderActivity.this))
                    {
                        claimRewardAndFinish();
                    }else{
                        showLoginPrompt();
                    }

                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            dialogMxbNum = (TextView)alertDialog.findViewById(R.id.dialog_mxb_num);
            if (mxbNumText.getText().toString()!=null)
            {
                dialogMxbNum.setText(mxbNumText.getText().toString());
            }
        } else
        {
            if(AppUtils2.getInstance().isLoggedIn(this))
            {
                claimRewardAndFinish();
            }else{
                showLoginPrompt();
            }
        }
    }

    /** 停止休息计时 **/
    private void stopRest()
    {
        // Tells ApiClient the rest ended, pairing the onRestStart call in onCreate, then stops
        // ticking.
        ApiClient.onRestStop(this);
        cancelTimer();
    }

    @Override
    public void onBackPressed()
    {
        tryExit();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.lock_image:
            {
                tryExit();
                break;
            }
            case R.id.next_notice_text:
            {
                // A new dialog instance is created on every tap.
                restMindDialog = RestMindDialog.newInstance();
                restMindDialog.show(getSupportFragmentManager(),"RestMindDialog");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dur_reminder_layout);
        ApiClient.onRestStart(this);
        initViews();
        loadUserInfo();
        playSound(R.raw.reset_audio);
        startTimer();
        // The start time recorded here is the base for every duration computed on exit.
        restStartTime = AppUtils2.getInstance().getCurrentTime();
        PreferenceUtil.putBoolean(this,"is_voice", true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops ticking and sound so that neither outlives the screen.
        cancelTimer();
        stopSound();
    }

}
