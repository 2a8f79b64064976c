/*
 * Fetches advertising entries from a SOAP web service and asks the same service to email a book to
 * an address. Both methods send their request through the AppUtils singleton, encode their
 * arguments with encodeQuotedParams, and pass the raw reply through ResponseDecoder.decode before
 * parsing it as JSON. The advertising list maps each element of the "advertising" array onto an
 * Advertising object. The email request reduces the reply's HResult code to a boolean.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.ResponseDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingClient {
    public List<Advertising> listAdvertising() {
        // The service takes no arguments, so an empty array is encoded.
        String result = AppUtils.getInstance().callSoapService("http://www.bookservice.example:2632/Services/MultimediaBookService.asmx", "GuangGao", AppUtils.getInstance().encodeQuotedParams(new String[0]), "GuangGaoResult");
        // Returning null means there was no response at all, while an empty list means the reply
        // arrived but held no entries or failed before the first one.
        if (!TextUtils.isEmpty(result)) {
            List<Advertising> adList = new ArrayList();
            try {
                JSONArray jsonAdArray = new JSONObject(ResponseDecoder.decode(result)).getJSONArray("advertising");
                int i = 0;
                while (i < jsonAdArray.length()) {
                    Advertising advertising = new Advertising();
                    JSONObject job = jsonAdArray.getJSONObject(i);
                    // Each field uses getString, so a missing key throws and ends the loop at that
                    // entry.
                    advertising.setAdvertisingId(job.getString("ID"));
                    advertising.setAdvertisingTitle(job.getString("Title"));
                    advertising.setAdvertisingIntroduction(job.getString("Introduction"));
                    advertising.setAdvertisingIcon(job.getString("Icon"));
                    advertising.setAdvertisingBackground(job.getString("BackGround"));
                    advertising.setAdvertisingType(job.getString("Type"));
                    advertising.setAdvertisingLinkData(job.getString("LinkData"));
                    adList.add(advertising);
                    i++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Entries parsed before a failure are still returned
            return adList;
        }
        return null;
    }

    public boolean sendBookToEmail(String bookGUID, String email) {
        if (TextUtils.isEmpty(bookGUID) || TextUtils.isEmpty(email)) {
            return false;
        }
        boolean success = false;
        String result = AppUtils.getInstance().requestSoapJson("http://www.bookservice.example:2632/Services/MultimediaBookService.asmx", "BookSendToEmail", AppUtils.getInstance().encodeQuotedParams(new String[]{bookGUID, email}), "BookSendToEmailResult");
        if (!TextUtils.isEmpty(result)) {
            try {
                String resultJsonStr = ResponseDecoder.decode(result);
                // A missing HResult defaults to "1", which counts as failure.
                String errorCode = new JSONObject(resultJsonStr).optString("HResult", "1");
                // The minus sign is not a digit, so negative codes return false here. Only an
                // all-zero code such as "0" reaches success: "0" gives true, while "3" and "-1"
                // give false.
                if (!TextUtils.isDigitsOnly(errorCode)) {
                    return false;
                }
                if (Integer.parseInt(errorCode) <= 0) {
                    success = true;
                }
                return success;
            } catch (JSONException e) {
            } catch (NumberFormatException e2) {
                return false;
            }
        }
        return false;
    }
}
