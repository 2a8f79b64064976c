/*
 * Gives the app one entry point to its network helpers: a single lazily built instance owns one of
 * each client and hands every call straight to it. User, activation, tag-scan, data-collection and
 * raw service calls go to BookWebClient; reading, share and banner statistics to
 * ReadingStatsReporter; purchases to PurchaseHistoryUploader; adverts and e-mailing books to
 * AdvertisingClient. Each forwarding method first rebuilds its client if the field is null, then
 * returns the client's result unchanged. Whether a call blocks or runs on its own thread is up to
 * the client; purchase and banner-click reports start their own threads.
 */
package com.syviria.dreambook.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.model.PurchaseHistory;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ResponseDecoder;

import java.util.List;

import org.kobjects.base64.Base64;

public class DataServiceFacade {

    /**
     * volatile makes the instance assigned inside the synchronized block visible to threads doing
     * the unlocked first check.
     */
    private static volatile DataServiceFacade instance = null;

    private AdvertisingClient advertisingService = null;
    private ShelfService shelfService = null;
    private BookWebClient userBookService = null;
    private ScreenshotUploader screenshotUploader = null;
    private PurchaseHistoryUploader purchaseHistoryUploader = null;
    private GuidGenerator guidGenerator = null;
    private BannerParser bannerParser = null;
    private ReadingStatsReporter statsReporter = null;

    private DataServiceFacade() {
        shelfService = new ShelfService();
        userBookService = new BookWebClient();
        screenshotUploader = new ScreenshotUploader();
        purchaseHistoryUploader = new PurchaseHistoryUploader();
        advertisingService = new AdvertisingClient();
        guidGenerator = new GuidGenerator();
        bannerParser = new BannerParser();
        statsReporter = new ReadingStatsReporter();
    }

    /**
     * The unlocked check skips the lock once the instance exists; the second check inside the lock
     * stops two threads that both saw null from building two instances.
     */
    public static DataServiceFacade getInstance() {
        if (instance == null) {
            synchronized (DataServiceFacade.class) {
                if (instance == null) {
                    instance = new DataServiceFacade();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first entry of getAllNetworkInfo whose state is CONNECTED, or null when context
     * is null, no connectivity service is returned, or nothing is connected.
     */
    public NetworkInfo findConnectedNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] list = cm.getAllNetworkInfo();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].getState() == NetworkInfo.State.CONNECTED) {
                        return list[i];
                    }
                }
            }
        }
        return null;
    }

    public User loadUser(String[] args) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.login(args);
    }

    /**
     * Joins pre and four Base64 strings with dashes: time, device, bookId and userId are each
     * turned into text, encrypted with ResponseDecoder and Base64-encoded, in that order, giving
     * pre-T-D-B-U.
     */
    public String buildSignature(String pre, int time, String device, int bookId, String userId) {
        return pre + "-"
                + Base64.encode(ResponseDecoder.encrypt(String.valueOf(time), true)) + "-"
                + Base64.encode(ResponseDecoder.encrypt(device, true)) + "-"
                + Base64.encode(ResponseDecoder.encrypt(String.valueOf(bookId), true)) + "-"
                + Base64.encode(ResponseDecoder.encrypt(userId, true));
    }

    public String fetchStringForParams(String method, String[] args) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.callActivateService(method, args);
    }

    public List<Book> scanBookByTag(String barCode) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.scanBookByTag(barCode);
    }

    public void reportShare(Context context, String guid) {
        if (statsReporter == null) {
            statsReporter = new ReadingStatsReporter();
        }
        statsReporter.reportShareCount(context, guid);
    }

    /**
     * Only adds to the locally stored total for the book; nothing is sent until
     * flushReadingDurations runs.
     */
    public void addReadingDuration(Context context, String guid, int duration) {
        if (statsReporter == null) {
            statsReporter = new ReadingStatsReporter();
        }
        statsReporter.addReadingDuration(context, guid, duration);
    }

    /**
     * The channel ID is read from MainApplication on each call and passed to the generator along
     * with appId and deviceId.
     */
    public void generateGuid(GuidGenerator.GuidCallback callback, String appId, String deviceId) {
        if (guidGenerator == null) {
            guidGenerator = new GuidGenerator();
        }
        String channelID = (( MainApplication ) MainApplication.getInstance()).getChannelId();
        guidGenerator.generate(callback, appId, deviceId, channelID);
    }

    public void uploadPurchaseHistory(PurchaseHistoryUploader.PurchaseCallback callback, PurchaseHistory history) {
        if (purchaseHistoryUploader == null) {
            purchaseHistoryUploader = new PurchaseHistoryUploader();
        }
        purchaseHistoryUploader.uploadPurchaseHistory(callback, history);
    }

    /**
     * title and data are sent as the two parameters of the coin query; marker gets the coin count
     * or a failure message on a background thread.
     */
    public void reportPurchaseEmpty(PurchaseHistoryUploader.PurchaseMarker marker, String title, String data) {
        if (purchaseHistoryUploader == null) {
            purchaseHistoryUploader = new PurchaseHistoryUploader();
        }
        purchaseHistoryUploader.reportPurchaseEmpty(marker, title, data);
    }

    public boolean sendBookToEmail(String bookGuid, String email) {
        if (advertisingService == null) {
            advertisingService = new AdvertisingClient();
        }
        return advertisingService.sendBookToEmail(bookGuid, email);
    }

    public boolean collectData(String event, String firstParam, String status, String remarks) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.collectData(event, firstParam, status, remarks);
    }

    public User forgotPassword(String[] args) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.forgotPassword(args);
    }

    public List<Advertising> getAdvertisings() {
        if (advertisingService == null) {
            advertisingService = new AdvertisingClient();
        }
        return advertisingService.listAdvertising();
    }

    public List<PressBanner> getBanners(String json) {
        if (bannerParser == null) {
            bannerParser = new BannerParser();
        }
        return bannerParser.parseBanners(json);
    }

    /**
     * Sends every stored per-book reading time and then empties the store.
     */
    public void flushReadingDurations(Context context) {
        if (statsReporter == null) {
            statsReporter = new ReadingStatsReporter();
        }
        statsReporter.flushStoredDurations(context);
    }

    /**
     * Returns the server's pictureID, or null.
     */
    public String uploadScreenshot(String base64Image) {
        if (screenshotUploader == null) {
            screenshotUploader = new ScreenshotUploader();
        }
        return screenshotUploader.uploadScreenshot(base64Image);
    }

    /**
     * The three fetch methods differ only in which BookWebClient call they use: callOldServiceRaw,
     * callOldService or callOldServiceText.
     */
    public String fetchRawFromService(String methodName, String[] params) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.callOldServiceRaw(methodName, params);
    }

    public void reportBannerClick(String[] params) {
        if (statsReporter == null) {
            statsReporter = new ReadingStatsReporter();
        }
        statsReporter.reportBannerClick(params);
    }

    public String fetchStringFromService(String methodName, String[] args) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.callOldService(methodName, args);
    }

    public String fetchTextFromService(String methodName, String[] args) {
        if (userBookService == null) {
            userBookService = new BookWebClient();
        }
        return userBookService.callOldServiceText(methodName, args);
    }
}
