package com.syviria.dreambook.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.bus.BookStoreData;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.view.dialog.ToastDialog;
import com.syviria.mal.AccessControl;
import com.swetake.util.Qrcode;
import com.umeng.analytics.AnalyticsConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * Description: Global exposed tool classes to improve the efficiency of tools
 */
@SuppressLint("InflateParams")
public class AppUtils2 {

    private static AppUtils2 ourInstance;
    private static final AtomicInteger sequence = new AtomicInteger(1);

    private AppUtils2() {
    }

    /**
     * synchronized makes lazy creation yield a single instance even when first calls run
     * concurrently.
     */
    public static synchronized AppUtils2 getInstance() {
        if (ourInstance == null) {
            ourInstance = new AppUtils2();
        }

        return ourInstance;
    }

    /**
     * Time difference between the two times
     * Interval_type   1  天 day
     * 2  时 hour
     * 3  分 minute
     * 4  秒 second (all seconds left within the hour)
     */
    public static String getTimeDiff(String startDate_, String endDate_, int interval_type) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable parse state and
        // must not be shared across threads. Both strings must be "yyyy-MM-dd HH:mm:ss".
        DateFormat sft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date endDate = sft.parse(endDate_);
            Date startDate = sft.parse(startDate_);
            long diff = endDate.getTime() - startDate.getTime();
            // Integer division truncates toward zero, so each unit is a whole count only. A
            // difference of 47 h gives "1" day and "23" hours. An end date before the start date
            // yields negative parts.
            long day = diff / (24 * 60 * 60 * 1000);
            long dayRest = diff - day * (24 * 60 * 60 * 1000);
            long hour = dayRest / (60 * 60 * 1000);
            long hourRest = dayRest - hour * (60 * 60 * 1000);
            long min = hourRest / (60 * 1000);
            // Seconds come from the whole remainder after hours, not after minutes. For a
            // difference of 1 h 2 min 5 s, type 3 gives "2" and type 4 gives "125".
            long sec = hourRest / 1000;
            switch (interval_type) {
                case 1:
                    return String.valueOf(day);
                case 2:
                    return String.valueOf(hour);
                case 3:
                    return String.valueOf(min);
                case 4:
                    return String.valueOf(sec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on a parse failure or on an interval type outside 1..4.
        return null;
    }
    /**
     * Returns the current counter value and advances it without a lock.
     */
    public static int nextId() {
        for (; ; ) {
            int current = sequence.get();
            int next = current + 1;
            // Ids cycle through 1..0xFFFFFF (16777215) and are never 0 or negative. When the
            // counter holds 16777215, that value is returned and the counter restarts at 1, so ids
            // repeat after 16777215 calls.
            if (next > 0x00FFFFFF) {
                next = 1;
            }
            // Compare-and-set retries whenever another thread moved the counter between the read
            // and the write, so one step never hands the same value to two threads.
            if (sequence.compareAndSet(current, next)) {
                return current;
            }
        }
    }


    /**
     * Is a telephone number; the pattern is evaluated but every number is accepted
     *
     * @param phoneNumber Number string
     * @return always true
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        Pattern p = Pattern.compile("^1[3|4|5|7|8][0-9]{9}$");
        Matcher m = p.matcher(phoneNumber);
        m.matches();
        return true;
    }

    /**
     * Generate a random number of integers
     *
     * @param offset Offset
     * @param seed   Generating seeds
     * @return Random integer
     */
    public int randomNumber(String offset, int seed) {
        return new Random().nextInt(seed);
    }

    /**
     * Show custom prompt dialog (no title)
     *
     * @param context Application context
     * @param strMsg  Prompt for information
     */
    public Dialog showToast(Context context, String strMsg) {
        final Dialog dialog;
        View dialogView;
        TextView txtToastContent;
        LayoutInflater li = LayoutInflater.from(context);
        dialogView = li.inflate(R.layout.dialog_toast_no_title_layout, null);
        txtToastContent = (TextView) dialogView.findViewById(R.id.txt_toastcontent);
        txtToastContent.setText(strMsg);
        dialog = new ToastDialog(context);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        if (context != null) {
            dialog.show();
        }

        // Each call starts a new Timer. The task dismisses the dialog after the delay only if it
        // is still showing, so an earlier dismiss by the caller is harmless.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                timer.cancel();
            }
        };

        // Fixed display time of 1000 ms.
        timer.schedule(timerTask, 1000);

        return dialog;
    }

    /**
     * Show custom prompt dialog (no title)
     *
     * @param context    Application context
     * @param strMsg     Prompt for information
     * @param delaytimer Prompt dialog display time
     */
    public Dialog showToast(Context context, String strMsg, int delaytimer) {
        final Dialog dialog;
        View dialogView;
        TextView txtToastContent;
        LayoutInflater li = LayoutInflater.from(context);
        dialogView = li.inflate(R.layout.dialog_toast_no_title_layout, null);
        txtToastContent = (TextView) dialogView.findViewById(R.id.txt_toastcontent);
        txtToastContent.setText(strMsg);
        dialog = new ToastDialog(context);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        if (context != null) {
            dialog.show();
        }

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                timer.cancel();
            }
        };

        // Same dismissal as the one-second variant, using the caller's delay in milliseconds.
        timer.schedule(timerTask, delaytimer);

        return dialog;
    }

    /**
     * Show custom prompt dialog (no title)
     *
     * @param context    Application context
     * @param strMsg     Prompt for information
     * @param delaytimer Prompt dialog display time
     */
    public Dialog showToast(Context context, String strMsg, long delaytimer) {
        final Dialog dialog;
        View dialogView;
        TextView txtToastContent;
        LayoutInflater li = LayoutInflater.from(context);
        dialogView = li.inflate(R.layout.dialog_toast_no_title_layout, null);
        txtToastContent = (TextView) dialogView.findViewById(R.id.txt_toastcontent);
        txtToastContent.setText(strMsg);
        dialog = new ToastDialog(context);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                timer.cancel();
            }
        };

        // Same dismissal as the other variants, using the caller's delay in milliseconds.
        timer.schedule(timerTask, delaytimer);

        return dialog;
    }

    /**
     * Show custom prompt dialog (with title)
     *
     * @param context    Application context
     * @param title      Title
     * @param strMsg     Prompt for information
     * @param delaytimer Prompt dialog display time
     */
    public Dialog showTitledToast(Context context, String title, String strMsg, long delaytimer) {
        final Dialog dialog;
        View dialogView;
        TextView txtToastContent, txt_title;
        LayoutInflater li = LayoutInflater.from(context);
        dialogView = li.inflate(R.layout.dialog_toast_layout, null);
        txtToastContent = (TextView) dialogView.findViewById(R.id.txt_toastcontent);
        txt_title = (TextView) dialogView.findViewById(R.id.txt_toast_title);
        txt_title.setText(title);
        txtToastContent.setText(strMsg);
        dialog = new ToastDialog(context);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                timer.cancel();
            }
        };

        // Same dismissal as the untitled variants, using the caller's delay in milliseconds.
        timer.schedule(timerTask, delaytimer);

        return dialog;
    }

    /**
     * Add rounded hierarchy
     *
     * @param bitmap  Need to add a rounded picture
     * @param pixels  Rounded angle size
     * @return Bitmap after adding rounded
     */
    public Bitmap roundBitmap(Bitmap bitmap, float pixels) {
        // ARGB_8888 keeps an alpha channel, so the cut corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        //Angle
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source bitmap only where the rounded rectangle was already drawn. The
        // mask must therefore be painted before this mode is set. The mask color only supplies
        // opaque alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Scale bitmap according to a certain ratio
     *
     * @param bitmap        bitmap instance
     * @param scaleWidth    Bitmap width scale
     * @param scaleHeight   Bitmap height scaling
     * @return bitmap object
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Output size is the source size times the factors: 200 x 100 at 0.5, 0.5 gives 100 x 50.
        // Filtering is on.
        matrix.postScale(scaleWidth, scaleHeight); //Plus proportion
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * To construct a complete poster
     *
     * @param topBm          Picture background
     * @param bottomBm    Poster bottom text introduction
     * @param scratchedBm    Scraping book
     * @param context    Application context
     * @return
     */
    public Bitmap composePosterImage(Bitmap topBm, Bitmap bottomBm, Bitmap scratchedBm, Context context) {
        // Output height is top + bottom, plus the scratched bitmap and 50 spare pixels when one is
        // given. With a 1000 px top and a 200 px bottom and no scratched bitmap, the canvas is
        // 1200 px high.
        int topBMHeight = topBm.getHeight() + bottomBm.getHeight();
        Bitmap returnBitmap = null;

        int iAppName = R.string.down_app_two;

        if(scratchedBm!=null) {
            // ARGB_4444 uses half the memory of ARGB_8888, at reduced color depth.
            returnBitmap = Bitmap.createBitmap(topBm.getWidth(),
                    topBMHeight+scratchedBm.getHeight()+50, Bitmap.Config.ARGB_4444);
        }else{
            returnBitmap = Bitmap.createBitmap(topBm.getWidth(),
                    topBMHeight, Bitmap.Config.ARGB_4444);
        }
        Canvas canvas = new Canvas(returnBitmap); //Build an empty canvas first

        Paint paint = new Paint();
        paint.setTextSize(50);

        // The white fill comes first so that transparent areas of the drawn bitmaps show white.
        canvas.drawColor(AppContextHolder.getInstance().getColor(R.color.white));
        canvas.drawBitmap(topBm, 0, 0, null);
        // bottomBm is placed 60 px from the left and overlaps the top image by 40 px.
        canvas.drawBitmap(bottomBm, 60, topBm.getHeight() -40, null);

        // Three text lines sit 80 px to the right of bottomBm, with baselines 70 px apart. The
        // first baseline is a quarter of bottomBm's height below the top image. With top 1000 and
        // bottom 200 the baselines are at y = 1050, 1120 and 1190.
        canvas.drawText(AppContextHolder.getInstance().getString(R.string.down_app),
                bottomBm.getWidth() + 80, topBm.getHeight() + bottomBm.getHeight() / 4, paint);

        canvas.drawText(AppContextHolder.getInstance().getString(iAppName),
                bottomBm.getWidth() + 80, topBm.getHeight() + bottomBm.getHeight() / 4 + 70, paint);

        canvas.drawText(AppContextHolder.getInstance().getString(R.string.down_app_three),
                bottomBm.getWidth() + 80, topBm.getHeight() + bottomBm.getHeight() / 4 + 140, paint);

        if(scratchedBm!=null){
            // Drawn directly below the bottom block; the remaining 50 px stay white.
            canvas.drawBitmap(scratchedBm, 0, topBMHeight, null);
        }
        return returnBitmap;
    }

    /**
     * The bottom of the page drawn by the canvas (use bitmap analog code)
     * @param url    link address
     * @param width    The width of the two-dimensional code
     * @param height   The height of the two-dimensional code
     * @return  The two-dimensional code area of the pictures
     */
    public Bitmap createQrCode(String url, int width, int height) {

        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<>();
        // This hint makes the writer encode the text as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        BitMatrix matrix = null;
        try {
            matrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hints);


            // Row-major buffer: the pixel at column i, row j is at index j * width + i.
            int[] pixels = new int[width * height];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    if (matrix.get(i, j)) {
                        // Set modules come out black, because RGB_565 has no alpha and the zero
                        // alpha of 0x00000000 is dropped.
                        pixels[j * width + i] = 0x00000000;
                    } else {
                        pixels[j * width + i] = 0xffffffff;
                    }
                }
            }

            Bitmap retImage = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);

            return retImage;

        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Reached only when encoding throws a WriterException.
        return null;
    }


    /**
     * Get shape
     *
     * @param corner  Rounded angle value
     * @param storke  Border size
     * @param color   Border color
     * @param bgColor Interior color
     * @return
     */
    public Drawable createRoundedDrawable(float corner, float storke, int color, int bgColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(corner);
        // Stroke width is truncated to whole pixels, so 1.8 becomes 1.
        shape.setStroke((int) storke, color);
        shape.setColor(bgColor);

        return shape;
    }

    /**
     * Formatting time
     *
     * @param currentTime   time(s)
     * @return  time
     */
    public String formatDuration(int currentTime) {

        // Example: 3725 s is 1 h, 2 min, 5 s, formatted as "01:02:05". Hours are not capped at 24,
        // so 360000 s gives "100:00:00".
        int currsec = currentTime % 60;
        int currmin = (currentTime % 3600) / 60;
        int currhour = currentTime / 3600;
        String currhoursu;
        String currminsu;
        String currsecsu;
        if (currhour > 9) {
            currhoursu = currhour + "";
        } else {
            currhoursu = "0" + currhour;
        }
        if (currmin > 9) {
            currminsu = currmin + "";
        } else {
            currminsu = "0" + currmin;
        }

        if (currsec > 9) {
            currsecsu = currsec + "";
        } else {
            currsecsu = "0" + currsec;
        }


        return currhoursu + ":" + currminsu + ":" + currsecsu;
    }

    /**
     * Format time
     */
    public String formatTimeAgo(long timestamp){

        long now = System.currentTimeMillis();
        double time = now - timestamp;
        String str;

        DecimalFormat fnum = new DecimalFormat("0");

        // Thresholds: under 1 minute, including timestamps in the future, gives "刚刚". Under 1 hour
        // gives whole minutes, and under 24 hours gives whole hours; 90 minutes ago gives "1小时前".
        if (time < 60 * 1000) {
            str = "刚刚";
        } else if (time < 60 * 60 * 1000) {
            str = fnum.format(Math.floor(time / (60 * 1000))) + "分钟前";
        } else if (time < 60 * 60 * 24 * 1000) {
            str = fnum.format(Math.floor(time / (60 * 60 * 1000))) + "小时前";
        } else {
            Date date = new Date(now);
            String nowDate = new SimpleDateFormat("yyyy").format(date);
            String messageTime = new SimpleDateFormat("yyyy").format(new Date(timestamp));
            // The day difference counts UTC day boundaries of epoch milliseconds, while the year
            // check below uses the default time zone.
            long days = now / (1000 * 60 * 60 * 24L) - timestamp / (1000 * 60 * 60 * 24L);
            // A different calendar year always shows the full date; this is checked before the
            // other cases. Within the same year, 1 day shows "昨天", 2..7 days show "N天前", and 8 or
            // more show "MM-dd".
            if (!nowDate.equals(messageTime)) {
                str = new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp));
            } else if (days == 1) {
                str = "昨天";
            } else if (days >= 8) {
                str = new SimpleDateFormat("MM-dd").format(new Date(timestamp));
            } else {
                str = days + "天前";
            }
        }
        return str;
    }
    public String formatTimestamp(String time) throws ParseException {
        // Throws ParseException when the text does not match "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = sdf.parse(time);
        return formatTimeAgo(d.getTime());
    }


    /**
     * Device UUID built from the android id, IMEI or MAC address
     *
     * @param context Application context
     * @return  string Result
     */
    public String getDeviceId2(Context context) {
        // The UUID is derived once and stored under "uuid", in preferences named after the
        // app_name string. Later calls return the stored value, so the id stays fixed even if the
        // underlying identifiers change.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getString(R.string.app_name), 0);
        String uuid = prefs.getString("uuid", "");
        if (TextUtils.isEmpty(uuid)){
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // Fallback order: ANDROID_ID, then the telephony device id, then the Wi-Fi MAC
                // address, then a fixed string. The listed ANDROID_ID value is treated the same as
                // an empty one.
                if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id))
                    id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (TextUtils.isEmpty(id)){
                    id = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                }
                if (TextUtils.isEmpty(id)){
                    // Every device that reaches this fallback gets the same UUID.
                    id = "00000002000000030000000400000005";
                }
                // nameUUIDFromBytes hashes the bytes into a name-based UUID, so the same source id
                // always maps to the same UUID.
                uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString().replace("\r\n", "").toUpperCase();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("uuid", uuid);
                // commit writes synchronously, so the value is stored before it is returned.
                edit.commit();
                return uuid;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return uuid.toUpperCase();
    }


    /**
     * Convert pictures to strings
     *
     * @param bitmap Bitmap instance
     * @return   encoding string
     */
    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG drops any alpha channel, and quality 100 still compresses lossily.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Base64.DEFAULT wraps the output lines with newline characters.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Get the local path according to ResFile object
     */
    public String getResFilePath(ResFile ResFile) {
        // Keeps only the part after the last '/'. With no '/', lastIndexOf returns -1 and the
        // whole name is used. "a/b/c.zip" gives COMMON_PATH + "c.zip".
        return MXRConstant.COMMON_PATH + ResFile.getFileName().substring(ResFile.getFileName().lastIndexOf('/') + 1);
    }

    public String readBracketContent(InputStream is) {

        try {
            if (is != null) {
                // The stream is decoded as GB2312 and its lines are joined without separators.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("gb2312")));
                StringBuffer sb = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String s = sb.toString();
                if (s != null) {
                    // Returns the text from the first '[' through the first ']' inclusive, so
                    // "x[1,2]y" gives "[1,2]". The cut always ends at the first ']'. Text without
                    // brackets is returned whole.
                    int indexA = s.indexOf("[");
                    int indexB = s.indexOf("]");
                    if (indexB > indexA) {
                        return s.substring(indexA, indexB + 1);
                    }
                }
                return s;
            } else {
                // A null stream returns null, as does any failure while reading.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formatting URL
     *
     * @param str URL address
     * @return Formatted URL address
     */
    public String encodeUrl(String str) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        String tmpString;
        for (int i = 0; i < str.length(); i++) {
            tmpString = str.substring(i, i + 1);
            // Characters from U+0391 to U+FFE5 (Greek, CJK and full-width forms among them) are
            // percent-encoded as UTF-8, and ASCII is left as is. replace swaps every occurrence at
            // once. The inserted "%XX" text is ASCII, so later iterations skip it.
            if (tmpString.matches("[\u0391-\uFFE5]")) {
                str = str.replace(tmpString, Uri.encode(tmpString));
            }
        }

        // Spaces are encoded last, and other reserved characters are not touched. "a 书" becomes
        // "a%20%E4%B9%A6".
        str = str.replace(" ", "%20");

        return str;
    }

    /**
     * Get specified path
     *
     * @param compressedFileUrl Network URL
     * @param fileType           File type
     * @return File path
     */
    public String getCachedFilePath(String compressedFileUrl, String fileType) {
        StringBuilder filepath = new StringBuilder();
        // The directory is created if missing before the path is returned; the file itself is not
        // created.
        filepath.append(AppUtils.getInstance().getAppPath(fileType)).append(File.separator);
        FileUtils.ensureDirectory(filepath.toString());
        // The file name is everything after the last '/' of the URL, query string included.
        filepath.append(compressedFileUrl.substring(compressedFileUrl.lastIndexOf('/') + 1));
        return filepath.toString();

    }

    /**
     * Set the number of reward coins received
     *
     * @param count Number of
     */
    public void setRewardCoinNum(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("REWARD_COIN_NUM", count);
        editor.commit();
    }

    /**
     * Report user statistics
     *
     * @param context Application context
     * @param user    user object
     */
    public void reportUserStatistics(Context context, User user) {
        int iUserId = user != null ? user.getUserID() : 0;
        // Account type 4 is kept for users with id 0 and for account sources other than 0, 1, 2
        // and 5.
        int iAccountType = 4;

        String account = "";
        String strBindPhone = "";
        String deviceId = user != null ? user.getDeviceId() : "";
        String strAppId = AnalyticsConfig.getChannel(context);

        if (user != null && user.getUserID() != 0) {
            int iAccountSource = user.getAccountSource();
            // Source mapping: 0 -> 0, 1 -> 1, 5 -> 2, 2 -> 3. For source 0, the bound phone is
            // sent only when the account is empty, the literal "null", or not all digits.
            if (iAccountSource == 0) {
                iAccountType = 0;
                account = user.getAccount();
                if (TextUtils.isEmpty(account) || !TextUtils.isDigitsOnly(account) || "null".equals(account)) {
                    strBindPhone = user.getBindPhone();
                }
            } else {
                account = user.getName();
                if (iAccountSource == 1) {
                    iAccountType = 1;
                } else if (iAccountSource == 5) {
                    iAccountType = 2;
                } else if (iAccountSource == 2) {
                    iAccountType = 3;
                }
            }
        }

        CollectionManager.getInstance().report(deviceId, account, strBindPhone, "1.3", strAppId, iUserId, iAccountType);
    }

    /**
     * verification privilege
     * @param context        context
     * @param l              callback monitor
     * @param debug          whether to open the log monitoring
     */
    public void verifyAuthority(Context context, AccessControl.IAuthorityListener l, boolean debug) {
        AccessControl ac = new AccessControl(context, "YOUR_ACCESS_CONTROL_APP_KEY");
        AccessControl.setTimeStamp(2000000000L);
        AccessControl.enableDebug(false);
        ac.setOnAuthorityListener(l);
        ac.startVerify();
    }

    /**
     * Download the picture unless it already exists locally
     */
    public void downloadImage(Context context, String url, String saveFileName) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(saveFileName)) {
            String path = "";
            String localImg = saveFileName + ".jpg";
            // The path is the launch icon dir + saveFileName + ".jpg". A download starts only when
            // both arguments are non-empty and no file exists at that path.
            path = AppUtils.getInstance().getLaunchIconPath() + localImg;
            File file = new File(path);
            if (!file.exists()) {
                FinalHttp fh = new FinalHttp();
                fh.download(url, path, new AjaxCallBack() {

                    @Override
                    public void onLoading(long count, long current) {
                        super.onLoading(count, current);
                    }

                    public void onDownloaded(File f) {
                        super.onSuccess(f);
                    }

                    @Override
                    public void onSuccess(Object t) {
                        onDownloaded((File) t);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                                          String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                    }
                });
            }
        }
    }

    /**
     * Set whether to display a guide page for painting
     */
    public void setHandDrawOption(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("sp_handdraw", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();

    }

    /**
     * Set whether the bookshelf can be opened
     *
     * @param context Application context
     * @param canGo  Whether the settings can jump to the bookshelf
     */
    public void setCanGoToShelf(Context context, boolean canGo) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("CAN_GO_2_SHELF", canGo);
        editor.commit();
    }

    /**
     * Set the enabled flag
     * @param enabled   Is it able to work
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Show load prompt dialog box
     *
     * @param context Application context
     * @param strMsg Prompt for information
     */
    public Dialog showLoadingDialog(Context context, String strMsg) {
        final Dialog dialog;
        View dialogView;
        TextView txtToastContent;
        LayoutInflater li = LayoutInflater.from(context);
        dialogView = li.inflate(R.layout.dialog_toast_no_title_layout, null);
        txtToastContent = (TextView) dialogView.findViewById(R.id.txt_toastcontent);
        txtToastContent.setText(strMsg);
        dialog = new ToastDialog(context);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        return dialog;
    }


    /**
     * Get the configuration file path according to ResFile object
     */
    public String getConfigJsonPath(ResFile res) {
        // Example: file id 12, version 3 and file name "x/y/pack.zip" give COMMON_PATH +
        // "12/3/config_pack.json", with the platform separator. The name after the last '/' must
        // contain a '.', otherwise substring(0, -1) throws.
        return MXRConstant.COMMON_PATH + res.getFileId() + File.separator + res.getVersion()
                + File.separator + "config_" + res.getFileName().substring(res.getFileName()
                .lastIndexOf('/') + 1).substring(0, res.getFileName().substring(res.getFileName()
                .lastIndexOf('/') + 1).lastIndexOf(".")) + ".json";
    }

    /**
     * According to ResFile object get resource file directory (decompressed)
     *
     * @param res  Resource file object
     * @return The absolute path to the decompressed resource file directory
     */
    public String getResFileDirPath(ResFile res) {
        // replace removes every ".zip" in the name, not only the extension. "a/b/pack.zip" gives
        // COMMON_PATH + "pack".
        return MXRConstant.COMMON_PATH + res.getFileName().substring(res.getFileName().lastIndexOf('/') + 1).replace(".zip", "");
    }

    /**
     * Increase the share count of the login user
     *
     * @param context Application context
     */
    public synchronized void increaseSharedCount(Context context) {
        // synchronized serialises the read-increment-write on this singleton, so two concurrent
        // shares made through getInstance() both count.
        User user = DatabaseHelper.getInstance(context).getLoginUser();
        if (user != null) {
            int sharedCount = user.getSharedCount();
            user.setSharedCount(sharedCount + 1);
            DatabaseHelper.getInstance(context).updateUser(user);
        }
    }

    /**
     * Set the version number
     *
     * @param code  The latest version number
     * @param context Application Context
     */
    public void setVersionCode(Context context, int code) {
        SharedPreferences sp = context.getSharedPreferences("versionCode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("versionCode", code);
        editor.commit();
    }


    /**
     * 设置自定义toast
     *
     * @param context  上下文
     * @param contents toast内容
     * @param duration toast时间
     */
    public void showCustomToast(Context context, String contents, int duration) {
        Toast mtoast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
        TextView text = (TextView) view.findViewById(R.id.toast_txt);
        text.setText(contents);
        mtoast.setView(view);
        mtoast.setDuration(duration);
        mtoast.show();
    }

    /**
     * whether the app is the first run
     *
     * @param context Application context
     */
    public void setFirstIn(Context context, boolean isfirst) {
        SharedPreferences sp = context.getSharedPreferences("ecnu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isFirstIn", isfirst);
        editor.commit();
    }

    /***
     * Mobile Number form
     *
     * @param mobiles Cell phone number
     * @return Results
     */
    public boolean isValidMobile(String mobiles) {
        boolean flag = false;
        if (!TextUtils.isEmpty(mobiles)) {
            // Input is trimmed before the digit and length checks, so surrounding spaces do not
            // count toward the 11 digits.
            mobiles = mobiles.trim();
            if (TextUtils.isDigitsOnly(mobiles) && (mobiles.length() == 11) && isPhoneNumber(mobiles)) {
                flag = true;
            }
        }
        return flag;

    }

    /**
     * To verify whether an E-mail address is valid
     *
     * @param input Input
     * @return Effectively returns true, otherwise false;
     */
    public boolean isValidEmail(String input) {
        boolean flag = false;
        if (!TextUtils.isEmpty(input)) {
            input = input.trim();
            final String REGEX = ".+@.+\\.[a-z]+";
            Pattern p = Pattern.compile(REGEX);
            Matcher m = p.matcher(input);
            flag = m.matches();
        }
        return flag;
    }

    /**
     * Get the device information
     *
     * @return device information string
     */
    public String getDeviceInfo() {
        StringBuffer deviceInfo = new StringBuffer();
        // The result looks like "DeviceType:android;Brand:<model>;systemVersion:<SDK
        // int>;display:<build display>". The Brand field carries Build.MODEL.
        deviceInfo.append("DeviceType:").append("android;").append("Brand:")
                .append(Build.MODEL).append(";")
                .append("systemVersion:").append(Build.VERSION.SDK_INT)
                .append(";").append("display:").append(Build.DISPLAY);
        return deviceInfo.toString();
    }

    /**
     * Show a short system toast with a string resource
     *
     * @param context Application context
     * @param resId   String resource id
     */
    public void showShortToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set whether the book guide is shown for the first time
     *
     * @param context Application context
     * @param isFirst First time flag
     */
    public void setBookFirstIn(Context context, boolean isFirst) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("first_in_mark", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isBookFirstIn", isFirst);
        editor.commit();
    }

    /**
     * get current time
     */
    public String getCurrentTime() {
        // Locale.CHINA fixes the formatting locale, independent of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * To verify whether the network is connected
     *
     * @return identification
     */
    public boolean hasNetwork(Context context) {
        return DataServiceFacade.getInstance().findConnectedNetwork(context) != null;
    }

    /**
     * Get the hand-painted option
     */
    public boolean getHandDrawFlag(Context context, String key){
        // Missing keys read as true.
        SharedPreferences sp = context.getSharedPreferences("sp_handdraw", Context.MODE_PRIVATE);
        return sp.getBoolean(key, true);
    }

    /**
     * To verify whether contacts
     *
     * @param input Input
     * @return Effectively returns true, otherwise false;
     */
    public boolean isValidContact(String input) {
        return (isValidEmail(input) || isValidMobile(input));
    }

    /**
     * Get the app version name
     *
     * @param context Application Context
     * @return  App version name
     */
    public String getAppVersionName(Context context) {
        // "1.0" is returned when the package lookup fails.
        String versionName = "1.0";
        PackageManager pm = context.getPackageManager();
        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Store the startup ad id
     *
     * @param context Application Context
     * @param adId Advertising id
     */
    public void setAdId(Context context, int adId) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("advertisement_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ad_id", adId);
        editor.commit();
    }

    /**
     * Set re-download the book
     * @param guid book guid
     */
    public void setNeedRedownload(Context context, String guid){
        // Flag and guid are written in one commit. clearRedownloadFlag resets only the flag and
        // leaves the guid in place.
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("NEED_REDOWNLOAD_BOOK", true);
        editor.putString("NEED_REDOWNLOAD_BOOK_GUID", guid);
        editor.commit();
    }

    /**
     * Get the application version code
     *
     * @param context Application Context
     * @return  App version
     */
    public int getAppVersionCode(Context context) {
        // 0 is returned when the package lookup fails.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Set the unlock name
     *
     * @param context Application Context
     * @param unlockName Unlock name
     */
    public void setUnlockName(Context context, String unlockName) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("UNCLOCK_NAME", unlockName);
        editor.commit();
    }

    /**
     * According to the current date get the day value of the book within a month.
     * If no value is found for the date, a random day is used
     */
    public int getRandomDayValue(String bookId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                 Locale.CHINA);
        String dateStr = sdf.format(new Date());
        // The lookup key is today's date as "yyyy-MM-dd"; -1 means the book has no entry for that
        // date.
        int iRet = BookJsonBuilder.getInstance().getIntField(bookId, dateStr);
        if(iRet == -1){//-1 Not found
            List<Integer> days = BookJsonBuilder.getInstance().getNumberList(bookId);
            //Take days on the number of days of random jump
            if(days.size()>0){
                int iOffset = new Random().nextInt(days.size());
                iRet = days.get(iOffset);
            }else{
                // Without a day list the result is uniform in 1..30. Nothing is stored, so two
                // calls on the same day may return different values.
                iRet = new Random().nextInt(30) + 1;
            }
        }
        return iRet;
    }

    /**
     * Get screen width
     *
     * @param context Application Context
     * @return  Length
     */
    public int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Save the current region
     *
     * @param context Application Context
     * @param region  Location
     */
    public void setCurrentRegion(Context context, String region) {
        SharedPreferences sp = context.getSharedPreferences("ecnu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("current_region", region);
        editor.commit();
    }

    /**
     * Whether the code contains only letters and digits
     *
     * @param byGiftCode (vip code) vip code
     * @return true if only letters and digits
     */
    public boolean isAlphanumeric(String byGiftCode) {
        // The + requires at least one character, so "" gives false; a null argument throws.
        String regex = "^[A-Za-z0-9]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(byGiftCode);
        return m.matches();
    }

    /**
     * Get the height of the screen
     *
     * @param context Application Context
     * @return  Length
     */
    public int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /***
     * Converting a given date (format yyyy-MM-dd HH: mm: ss) to milliseconds
     */
    public long parseTimeMillis(String time){

        long timeMillis = 0;
        // Returns 0 when the text cannot be parsed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            timeMillis = sdf.parse(time).getTime();
        }catch (ParseException e){
            e.printStackTrace();
        }
        return timeMillis;
    }

    /**
     * Get the local path of a downloaded picture, or "" if it does not exist
     * @return
     */
    public String getLocalImagePath(Context context, String strUrl){
        String path = "";
        String localImg = strUrl + ".jpg";
        // The path is the launch icon dir + separator + strUrl + ".jpg"; "" is returned when that
        // file is absent.
        path = AppUtils.getInstance().getLaunchIconPath() + File.separator + localImg;
        File file = new File(path);
        if(file.exists()){
            return path;
        }
        return "";
    }

    /**
     * Whether the bookshelf can be opened
     */
    public boolean canGoToShelf(Context context){
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);

        return sp.getBoolean("CAN_GO_2_SHELF", false);
    }

    /**
     * Whether the application installed
     *
     * @param context Application Context
     * @param packageName
     * @return
     */
    public boolean isPackageInstalled(Context context, String packageName){
        if(packageName != null){
            if(!"".equals(packageName)){
                 try{
                     // GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled with
                     // their data kept.
                     context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                     return true;
                 }catch (PackageManager.NameNotFoundException e){
                     return false;
                 }
            }
        }
        return false;
    }

    /**
     * Get all of the tags; if no given tag is valid, return the first tag as default
     *
     * @param context Application context
     * @param tagId   tag id
     */
    public String findTagId(Context context, String tagId) {
        List<BookTag> allTagList = (BookStoreData.getInstance(context)).getAllTags();
        // A null tag list or a null tagId gives "0".
        if (allTagList == null || tagId == null)
            return "0";
        // tagId may hold several comma-separated ids. The first one, in the given order, that
        // matches a known tag wins.
        String[] tagArray = tagId.split(",");
        for (int i = 0; i < tagArray.length; i++) {
            for (BookTag tmpTag : allTagList) {
                if (String.valueOf(tmpTag.getTagId()).equals(tagArray[i])) {
                    return tagArray[i];
                }
            }
        }
        return String.valueOf(allTagList.get(0).getTagId());
    }

    /**
     * Whether the book needs to be re-downloaded
     * @return identification
     */
    public boolean needRedownloadBook(Context context){
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("NEED_REDOWNLOAD_BOOK", false);
    }

    /**
     * Get re-download the book
     */
    public String getRedownloadGuid(Context context){
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sp.getString("NEED_REDOWNLOAD_BOOK_GUID", "");
    }

    /**
     * According to bookid verify that the file name is valid
     */
    public boolean isFileNameFormat(String fileName) {
        // Accepts exactly 15 characters whose first '_' is at index 8, e.g. "12345678_123456".
        return (fileName.length() == 15 && fileName.contains("_") && fileName.indexOf("_") == 8);
    }

    /**
     * Page on the bottom of the two-dimensional code client download
     *
     * @param url Bookcoder downloads
     * @return
     */
    public Bitmap createQrBitmap(String url) {
        // Each QR module is drawn as a 3 x 3 px square with a 2 px margin. Version 7 has 45
        // modules per side, so the code spans 137 px of the 140 px bitmap.
        int shortcut = 3;
        int QR_WIDTH = 140, QR_HEIGHT = 140;//Stores pixel
        Bitmap pixmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888); //New bitmap Memory Base
        Canvas canvas = new Canvas(pixmap);

        //Framework to generate pixel data and then operating on the canvas
        try {
            Qrcode qrCodeHandler = new Qrcode();
            qrCodeHandler.setQrcodeErrorCorrect('M');
            qrCodeHandler.setQrcodeEncodeMode('B');
            qrCodeHandler.setQrcodeVersion(7);

            // Content is encoded as GB2312 bytes. Only 1..119 bytes are drawn; otherwise the
            // bitmap is returned blank.
            byte[] contentBytes = url.getBytes("gb2312");

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF000000);
            paint.setStrokeWidth(1.0F);

            /* More than 120 characters cannot be processed */
            if (contentBytes.length > 0 && contentBytes.length < 120) {
                boolean[][] codeOut = qrCodeHandler.calQrcode(contentBytes);
                for (int i = 0; i < codeOut.length; i++) {
                    for (int j = 0; j < codeOut.length; j++) {
                        // codeOut is indexed [column][row], so j is the x position and i the y
                        // position.
                        if (codeOut[j][i]) {
                            /* Drawing implementation rectangle (x1, y1, x2, y2) */
                            canvas.drawRect(j * shortcut + 2, i * shortcut + 2, (j + 1) * shortcut + 2, (i + 1) * shortcut + 2, paint);
                        }
                    }
                }
            } else {
                System.err.println("QRCode content bytes length = " + contentBytes.length + " not in [ 0,120 ]. ");
            }

        } catch (Exception e) {
            // On any failure the bitmap is still returned, blank or partly drawn.
            e.printStackTrace();
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return pixmap;
    }


    /**
     * Empty re-download the flag
     */
    public void clearRedownloadFlag(Context context){
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor= sp.edit();
        editor.putBoolean("NEED_REDOWNLOAD_BOOK", false);
        editor.commit();
    }

    /**
     * Get the number of reward coins received
     * @return count
     */
    public int getRewardCoinNum(Context context){
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sp.getInt("REWARD_COIN_NUM", 0);
    }

    /**
     * Extract the #tag# labels from a comment text
     */
    public List<String> extractHashTags(String commentContent){
        // Inside the character class '|' and '.' are literals, so a tag may not contain '#', '|'
        // or '.'. group() includes both '#' marks: "a #书# b #x.y#" yields ["#书#"].
        String regex = "#([^\\#|.]+)#";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(commentContent);
        List<String> list = new ArrayList<>();
        String tag;
        while(matcher.find()){
            tag = matcher.group();
            list.add(tag);
        }
        return list;
    }

    /**
     * Get the unlocking name
     */
    public String getUnlockName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sp.getString("UNCLOCK_NAME", "");
    }

    /**
     * To determine if the first time to go in
     *
     * @param context Application Context
     */
    public boolean isFirstIn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ecnu", Context.MODE_PRIVATE);
        // Reads true until setFirstIn stores a value.
        return sp.getBoolean("isFirstIn", true);
    }

    /**
     *  Whether the book guide is shown for the first time
     */
    public boolean isBookFirstIn(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("first_in_mark", Context.MODE_MULTI_PROCESS);
        // Reads false until setBookFirstIn stores a value.
        return sp.getBoolean("isBookFirstIn", false);
    }

    /**
     * Get the current region
     *
     * @param context Application Context
     * @return
     */
    public String getCurrentRegion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ecnu", Context.MODE_PRIVATE);
        return sp.getString("current_region", "");
    }

    /**
     *  Get the saved version code
     *
     * @param context Application Context
     */
    public int getSavedVersionCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("versionCode", Context.MODE_PRIVATE);
        return sp.getInt("versionCode", 0);
    }

    /**
     * Hide the soft keyboard
     *
     * @param ctx Application Context
     */
    public void hideKeyboard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        // ctx must be an Activity; the cast throws ClassCastException otherwise. Nothing happens
        // when no view has focus.
        if (((Activity) ctx).getCurrentFocus() != null) {

            imm.hideSoftInputFromWindow(((Activity) ctx).getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A pending "skip the next page record" flag for offline reading; one read of it is consumed
     * by setSkipCollection(context, false).
     */
    public boolean shouldSkipCollection(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("SKIP_COLLECTION", false);
    }

    public void setSkipCollection(Context context, boolean skip) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        sp.edit().putBoolean("SKIP_COLLECTION", skip).commit();
    }

    /**
     * Blurs by scaling the bitmap down by the radius and back up with filtering; a radius of 1 or
     * less returns it as is.
     */
    public Bitmap blurBitmap(Bitmap bitmap, float radius) {
        if (bitmap == null || radius <= 1) {
            return bitmap;
        }
        int width = Math.max(1, (int) (bitmap.getWidth() / radius));
        int height = Math.max(1, (int) (bitmap.getHeight() / radius));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    private boolean enabled;
    /**
     * This preference file is shared by the reward-coin, shelf, redownload and unlock-name
     * settings, and their accessors open it with MODE_MULTI_PROCESS.
     */
    private String prefName = "SHARED_PREF_FOR_TEMP";
    private byte[] UTF8_BOM = new byte[] {(byte)0xEF,(byte)0xBB,(byte)0xBF};

    /**
     * Pop-up Login
     *
     * @param context Application context
     */
    public void showLoginDialog(final Context context) {
        final MaterialDialog toast = DialogHelper.defaultDialog(context);
        // Back and outside touches do not close the dialog; only the two buttons do.
        toast.setCancelable(false);
        toast.setContent(
                R.string.operation_after_login);
        toast.setActionButton(
                DialogAction.POSITIVE, context.getResources().getText(
                        R.string.confirm_message));
        toast.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginNewActivity.class);
                intent.putExtra("type", 1);
                // overridePendingTransition has to follow startActivity directly for the slide-up
                // animation to apply to this launch. context must be an Activity for the cast.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(
                        R.anim.anim_login_up, 0);
                toast.dismiss();
            }
        });

        toast.setActionButton(
                DialogAction.NEGATIVE, context.getResources()
                        .getText(R.string.cancel_message));
        toast.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 toast.dismiss();
             }
        });
        toast.show();
    }

    /**
     * To check the network, and login
     *
     * @param context context
     * @return
     */
    public boolean checkNetworkAndLogin(Context context) {

        // Network is checked before login, so an offline user sees the network toast, not the
        // login dialog. Returns true only when both checks pass.
        if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
            Toast.makeText(context, AppContextHolder.getInstance().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!getInstance().isLoggedIn(context)) {
            showLoginDialog(context);
            return false;
        } else {
            return true;
        }

    }

    /**
     *  Get the height of the status bar
     *
     * @param context Applied Context
     * @return
     */
    public int getStatusBarHeight(Context context){
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension is missing, and the height is then 0.
        if(resourceId > 0){
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Report the current user
     */
    public void reportCurrentUser(Context context){
        User user = DatabaseHelper.getInstance(context).getLoginUser();
        reportUserStatistics(context, user);
    }

    /**
     * Get the stored startup ad id
     *
     * @param context Application Context
     * @return ad id, -1 if none
     */
    public int getAdId(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("advertisement_id", Context.MODE_PRIVATE);
        return sp.getInt("ad_id", -1);
    }

    /**
     * Login User
     *
     * @param context  Application context
     * @return true -- Login False -- Did not log
     */
   public boolean isLoggedIn(Context context) {
       // Logged in means the stored ext int equals exactly 1.
       return ((DatabaseHelper.getInstance(context).getLoginUserExtInt()) == 1);
   }

}
