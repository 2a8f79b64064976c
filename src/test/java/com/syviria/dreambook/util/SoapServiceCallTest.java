package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syviria.dreambook.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The old SOAP-like calls: parameters encoded by AppUtils reach the stand-in server intact (quotes,
 * commas and non-ASCII text included), a literal host is routed to it, and the result element of
 * the reply decodes to {HResult, ResultMessage, ResultData}.
 */
@RunWith(RobolectricTestRunner.class)
public class SoapServiceCallTest {

    private static final String LITERAL_HOST_SERVICE =
            "http://www.bookservice.example:2632/Services/MultimediaBookService.asmx";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
        // Answers with the parameters as the server decoded them.
        StandInServer.get().onSoap("EchoParams", (params, call) -> new JSONArray(params));
    }

    @Test
    public void quotedParamsArriveIntactAndTheResultDecodes() throws Exception {
        String[] params = {"a,b", "say \"hi\" <&>", "\u4e66", ""};
        String result = AppUtils.getInstance().requestServiceWithVersion(LITERAL_HOST_SERVICE, "EchoParams",
                AppUtils.getInstance().encodeQuotedParams(params), "EchoParamsResult", 1);

        JSONObject reply = new JSONObject(ResponseDecoder.decode(result));
        assertEquals(0, reply.getInt("HResult"));
        JSONArray echoed = reply.getJSONArray("ResultData");
        assertEquals(params.length, echoed.length());
        for (int i = 0; i < params.length; i++) {
            assertEquals(params[i], echoed.getString(i));
        }
    }

    @Test
    public void anUnknownMethodIsAnErrorResultAndAMissingResultTagIsNull() throws Exception {
        String params = AppUtils.getInstance().encodeParams(new String[]{"x"});
        String result = AppUtils.getInstance().requestService(LITERAL_HOST_SERVICE, "NoSuchMethod", params, "NoSuchMethodResult");
        assertEquals(404, new JSONObject(ResponseDecoder.decode(result)).getInt("HResult"));

        assertNull(AppUtils.getInstance().requestService(LITERAL_HOST_SERVICE, "NoSuchMethod", params, "OtherResult"));
    }
}
