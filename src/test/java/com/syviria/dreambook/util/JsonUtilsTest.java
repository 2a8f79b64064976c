package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server replies are read through JsonUtils: missing and JSON null values become defaults. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void repliesWithMissingOrNullFieldsReadAsDefaults() throws Exception {
        JSONObject reply = new JSONObject("{\"bookName\":null,\"price\":\"12\",\"size\":12.9,\"time\":1500000000000}");
        assertEquals("", JsonUtils.getString(reply, "bookName"));
        assertEquals("", JsonUtils.getString(reply, "absent"));
        assertNull(JsonUtils.getString(null, "bookName"));
        assertEquals(12, JsonUtils.getInt(reply, "price"));
        assertEquals(12, JsonUtils.getInt(reply, "size"));
        assertEquals(0, JsonUtils.getInt(reply, "absent"));
        assertEquals(1500000000000L, JsonUtils.getLong(reply, "time"));
    }
}
