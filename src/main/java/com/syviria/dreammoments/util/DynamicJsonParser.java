package com.syviria.dreammoments.util;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.model.BookStoreCategory;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.Topic;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads posts, topics and store categories from the server's JSON and keeps lists of them in
 * local files. Fields map onto the models by property name (fastjson), so the files hold the same
 * JSON as the server sends. A null object gives null.
 */
public class DynamicJsonParser {

    public static Dynamic parseDynamic(JSONObject json) {
        return json == null ? null : JSON.parseObject(json.toString(), Dynamic.class);
    }

    public static Dynamic parse(JSONObject json) {
        return parseDynamic(json);
    }

    public static Topic parseTopic(JSONObject json) {
        return json == null ? null : JSON.parseObject(json.toString(), Topic.class);
    }

    public static BookStoreCategory parseCategory(JSONObject json) {
        return json == null ? null : JSON.parseObject(json.toString(), BookStoreCategory.class);
    }

    /**
     * Overwrites the file with {key: [items]}, which readers take apart with optJSONArray(key).
     */
    public static void saveList(List<?> items, String fileName, String key) {
        TextFileUtil.writeFile(fileName, JSON.toJSONString(Collections.singletonMap(key, items)));
    }

    public static void writeList(List<?> items, String fileName, String key) {
        saveList(items, fileName, key);
    }
}
