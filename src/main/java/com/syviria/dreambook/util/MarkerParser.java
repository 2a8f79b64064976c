/*
 * Reads marker description files from disk and turns them into JSONMarker objects holding Button3D
 * entries. Both public parsers read the whole file through readFileToString and return null on an
 * empty path, empty base path or empty file. parseMarkerFile expects one object with a btns array
 * and yields one marker; parseMarkerMapFile expects an object whose every key holds such an array
 * and yields one marker per key. Each button is filled the same way in both: action type, URL,
 * source, diy-default flag, ID and position.
 */
package com.syviria.dreambook.util;

import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.JSONMarker;
import com.syviria.dreambook.model.Vector3D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MarkerParser {

    private static MarkerParser instance;

    private MarkerParser() {
    }

    public static synchronized MarkerParser getInstance() {
        if (instance == null) {
            instance = new MarkerParser();
        }
        return instance;
    }

    public JSONMarker parseMarkerFile(String path, String urlBasePath) {
        // Both arguments are required, though only the button URLs use urlBasePath.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(urlBasePath)) {
            return null;
        }
        String data = readFileToString(path);
        // readFileToString returns "" for a missing or unreadable file, which this check turns
        // into null.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return parseMarker(new JSONTokener(data), urlBasePath);
    }

    private JSONMarker parseMarker(JSONTokener tokener, String urlBasePath) {
        JSONMarker jsonMarker = null;
        if (tokener != null) {
            String error = "";
            try {
                // A top-level value that is not an object, such as an array, throws
                // ClassCastException here and is caught below, so the result is null.
                JSONObject jsonObj = (JSONObject) tokener.nextValue();
                if (jsonObj != null) {
                    // Created before the buttons are read, so a failure partway through the array
                    // returns a marker holding the buttons pushed so far.
                    jsonMarker = new JSONMarker();
                    JSONArray btns = jsonObj.optJSONArray(BUTTON_LIST);
                    if (btns != null) {
                        for (int i = 0; i < btns.length(); i++) {
                            // A non-object element throws ClassCastException, skipping all
                            // remaining elements.
                            JSONObject obj = (JSONObject) btns.get(i);
                            if (obj != null) {
                                Button3D button3D = new Button3D();
                                // A missing type defaults to action type 1.
                                button3D.setActionType(obj.optInt("type", 1));
                                String url = obj.optString("url");
                                if (button3D.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE || button3D.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT) {
                                    //网页广告和评论Url不拼接本地路径
                                    button3D.setUrl(url);
                                } else {
                                    // Other actions point at files under the base path: base
                                    // "books/1/" and url "a.png" give "books/1/a.png"; a missing
                                    // url yields the base path alone.
                                    button3D.setUrl(urlBasePath + url);
                                }
                                button3D.setIsCustom(true);
                                //是否为自定义按钮
                                String source = obj.optString("source");
                                button3D.setSource(source);
                                // Both "diy_default" and "default" mark the button as a diy
                                // default; any other or missing source clears the flag.
                                if ("diy_default".equals(source)) {
                                    button3D.setIsDiyDefault(true);
                                }else if("default".equals(source)){
                                    button3D.setIsDiyDefault(true);
                                }else {
                                    button3D.setIsDiyDefault(false);
                                }
                                button3D.setID(obj.optString("actionId"));
                                // Missing coordinates default to 0.
                                float btn_x = (float) obj.optDouble("btn_x", 0.0f);
                                float btn_y = (float) obj.optDouble("btn_y", 0.0f);
                                button3D.setPosition(new Vector3D(btn_x, btn_y, btn_y));
                                jsonMarker.pushButton3D(button3D);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Errors are logged under tag DreamBook and not rethrown; the caller sees null or
                // a partial marker.
                error = "JSONParse parseMarker JSONException error.";
            } catch (Exception e) {
                error = "JSONParse parseMarker Exception error.";
            }
            if (!TextUtils.isEmpty(error)) {
                Log.e("DreamBook", error);
            }
        }
        return jsonMarker;
    }

    /**
     * The argument is parsed as JSON text itself, not read from a file; true only when it forms a
     * JSON object.
     */
    public boolean isValidJson(String path) {
        boolean valid = true;
        try {
            new JSONObject(path);
        } catch (JSONException ex) {
            ex.printStackTrace();
            valid = false;
        }
        return valid;
    }

    /**
     * Key of the button array read by parseMarker.
     */
    private static final String BUTTON_LIST = "btns";

    public String readFileToString(String path) {
        File file = new File(path);
        StringBuffer buffer = new StringBuffer();
        // A missing file skips reading and yields "".
        if (file != null && file.exists()) {
            try {
                // Read data
                FileInputStream fis = new FileInputStream(file);
                try {
                    // Bytes are decoded with the platform default charset.
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr);
                    int i = 0;
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with \r\n and nothing follows the last one, so a file
                        // holding a, newline, b, newline reads as a\r\nb.
                        if (i != 0) {
                            line = "\r\n" + line;
                        }
                        buffer.append(line);
                        i++;
                    }
                    br.close();
                } finally {
                    // Runs even when reading throws; on the normal path closing br has already
                    // closed this same stream.
                    fis.close();
                }
            } catch (IOException e) {
                // Any lines read before the failure are still returned.
                Log.e("DreamBook", "JSONParse getStringFromFilePath IOException error.");
            }
        }
        return buffer.toString();
    }

    public HashMap<String, JSONMarker> parseMarkerMapFile(String path, String urlBasePath) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(urlBasePath)) {
            return null;
        }
        String data = readFileToString(path);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        HashMap<String, JSONMarker> markerMap = null;
        try {
            // Text that is not a JSON object throws here and the method returns null.
            JSONObject jsonTree = new JSONObject(data);
            markerMap = parseMarkerMap(jsonTree, urlBasePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return markerMap;
    }

    private HashMap<String, JSONMarker> parseMarkerMap(JSONObject jsonTree,
            String urlBasePath) {
        HashMap<String, JSONMarker> markerMap = null;
        if (jsonTree != null) {
            if (jsonTree != null) {
                String error = "";
                try {
                    Iterator<String> iterator = jsonTree.keys();
                    // Created before iterating, so an exception on a later key returns the map
                    // with the keys finished so far; the failing key is not added.
                    markerMap = new HashMap<String, JSONMarker>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONMarker jsonMarker = new JSONMarker();
                        // A key whose value is not an array still gets an empty marker in the map.
                        JSONArray array = jsonTree.optJSONArray(key);
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = (JSONObject) array.get(i);
                                if (obj != null) {
                                    Button3D button3D = new Button3D();
                                    button3D.setActionType(obj.optInt("type", 1));
                                    String url = obj.optString("url");
                                    if (button3D.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE || button3D.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT) {
                                        //广告和评论Url不拼接本地路径
                                        button3D.setUrl(url);
                                    } else {
                                        // Same URL rule as parseMarker: only website and comment
                                        // actions keep their URL unprefixed.
                                        button3D.setUrl(urlBasePath + url);
                                    }
                                    button3D.setIsCustom(true);
                                    //是否为自定义按钮
                                    String source = obj.optString("source");
                                    button3D.setSource(source);
                                    if ("diy_default".equals(source)) {
                                        button3D.setIsDiyDefault(true);
                                    } else if ("default".equals(source)) {
                                        button3D.setIsDiyDefault(true);
                                    } else {
                                        button3D.setIsDiyDefault(false);
                                    }
                                    button3D.setID(obj.optString("actionId"));
                                    float btn_x = (float) obj.optDouble("btn_x", 0.0f);
                                    float btn_y = (float) obj.optDouble("btn_y", 0.0f);
                                    button3D.setPosition(new Vector3D(btn_x, btn_y, btn_y));
                                    jsonMarker.pushButton3D(button3D);
                                }
                            }
                        }
                        markerMap.put(key, jsonMarker);
                    }

                } catch (JSONException e) {
                    error = "JSONParse parseMarker JSONException error.";
                } catch (Exception e) {
                    error = "JSONParse parseMarker Exception error.";
                }
                if (!TextUtils.isEmpty(error)) {
                    Log.e("DreamBook", error);
                }
            }
        }
        return markerMap;
    }
}
