package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentUnread implements Serializable {

    /**
     * A fixed value lets objects serialized before a field change still deserialize.
     */
    private static final long serialVersionUID = -10330003510086189L;
    /**
     * 书评数量
     */
    private String bookComment;
    /**
     * 读后感数量
     */
    private String dreamComment;
    private String articleComment;

    /**
     * 获取CommentUnread对象
     */
    public static CommentUnread parseItem(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        CommentUnread item = new CommentUnread();

        item.bookComment = JsonUtils.getString(obj, "coinNum");
        item.dreamComment = JsonUtils.getString(obj, "presentCause");
        item.articleComment = JsonUtils.getString(obj, "presentCause");

        return item;
    }

    /**
     * 获取CommentUnread列表数据
     */
    public static List<CommentUnread> parseList(JSONObject obj, String member) {
        // Returns null both when obj is null and when member is missing or not an array. Inside
        // the array, only non-object entries are skipped.
        if (obj == null) {
            return null;
        }

        JSONArray array = obj.optJSONArray(member);
        if (array == null) {
            return null;
        }

        List<CommentUnread> list = new ArrayList<CommentUnread>();

        for (int i = 0; i < array.length(); i++) {
            CommentUnread commentUnread = CommentUnread.parseItem(array.optJSONObject(i));
            if (commentUnread != null) {
                list.add(commentUnread);
            }
        }

        return list;
    }

}
