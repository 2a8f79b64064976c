package com.syviria.dreambook.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.UserDeviceStore;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A JSON request as the app builds it (MxrJsonRequest with its mxr-key header and a body from
 * encodeBody), queued through RequestQueueManager, answered by the stand-in server and read back
 * through ResponseChecker and ResponseDecoder; and the SOAP-like login answered from the accounts
 * the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRoundTripTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void postedAgeIsStoredForTheDeviceAndAnswered() throws Exception {
        JSONObject reply = post(URLS.SAVE_AGE, "age", "7");

        assertFalse(ResponseChecker.hasError(reply));
        assertEquals("7", new JSONObject(ResponseDecoder.decode(reply.optString("Body"))).getString("age"));
        // The server read the mxr-key header (it refuses requests without one) and filed the age
        // under the device it names.
        String deviceId = UserDeviceStore.getInstance().getDeviceId(MainApplication.getInstance(), "0");
        JSONObject record = StandInServer.get().clients.get("device:" + (deviceId == null ? "" : deviceId));
        assertEquals("7", record.getString("age"));
    }

    @Test
    public void aRefusedRequestReadsAsAnErrorWithTheServersMessage() throws Exception {
        JSONObject reply = post(URLS.UPLOAD_LABELS, "tagIds", "99");

        assertTrue(ResponseChecker.hasError(reply));
        assertEquals(400, ResponseChecker.getHeader(reply).getErrCode());
        assertEquals("unknown label 99", ResponseChecker.getHeader(reply).getErrMsg());
    }

    @Test
    public void soapLoginAnswersFromTheServersAccounts() throws Exception {
        JSONObject account = new JSONObject().put("password", "secret").put("userID", 42).put("userType", 1)
                .put("userNickName", "Kid").put("userIcon", "").put("userSex", "1").put("userProvince", "")
                .put("userCity", "").put("userArea", "").put("userSchool", "").put("userClass", "")
                .put("userFullName", "").put("userAgeRange", "6");
        StandInServer.get().accounts.put("kid@example.org", account);

        User user = DataServiceFacade.getInstance().loadUser(new String[] {"kid@example.org", "secret"});
        assertEquals(0, user.getUserBackCode());
        assertEquals(42, user.getUserID());
        assertEquals("Kid", user.getName());
        assertEquals("6", user.getAge());

        User refused = DataServiceFacade.getInstance().loadUser(new String[] {"kid@example.org", "wrong"});
        assertEquals(1, refused.getUserBackCode());
        assertEquals("account or password wrong", refused.getErrorMsg());
    }

    private static JSONObject post(String url, final String name, final String value) {
        final AtomicReference<Object> result = new AtomicReference<>();
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        result.set(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result.set(error);
                    }
                }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put(name, value);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no reply within 10 s", result.get());
        assertTrue("request failed: " + result.get(), result.get() instanceof JSONObject);
        return (JSONObject) result.get();
    }
}
