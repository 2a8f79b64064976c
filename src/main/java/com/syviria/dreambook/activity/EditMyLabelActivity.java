/*
 * Loads every label group from the server into parentLabels, which LabelAdapter displays, then
 * lets taps toggle each label's selected flag in place. The click handler repaints the tapped chip
 * itself instead of notifying the adapter, using the colour of the group that owns the label.
 * Finish walks the same in-memory groups and returns every label whose flag is 1.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.LabelAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ChildLabel;
import com.syviria.dreambook.model.ParentLabel;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the user's interest labels: every label group with its labels, the user's marked.
 * Tapping a label selects or unselects it; "finish" returns the selected labels under "list"
 * with RESULT_OK (PersonalInfoActivity saves them).
 */
public class EditMyLabelActivity extends ToolbarActivity implements LabelAdapter.OnLabelClickListener, View.OnClickListener {

    /**
     * Filled once by loadLabels and shared with the adapter; taps change its labels in place.
     */
    private final List<ParentLabel> parentLabels = new ArrayList<ParentLabel>();
    private LabelAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_my_label_layout);
        RecyclerView labelList = (RecyclerView) findViewById(R.id.rv_label);
        labelList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LabelAdapter(this, parentLabels);
        adapter.setListener(this);
        labelList.setAdapter(adapter);
        findViewById(R.id.tv_finish).setOnClickListener(this);
        // The list stays empty until the response arrives.
        loadLabels();
    }

    private void loadLabels() {
        // Every group with its labels; "selected" is 1 for the labels of the user the request
        // headers name.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.BASIC_URL + "/core/labels/all", null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // A server error or a finished activity leaves the list empty without a
                    // message.
                    if (!isActivityAlive || ResponseChecker.isError(jsonObject)) {
                        return;
                    }
                    // Body is decoded by ResponseDecoder first; the result must be a JSON array of
                    // groups.
                    String body = ResponseDecoder.decode(jsonObject.optString("Body"));
                    try {
                        JSONArray groups = new JSONArray(body);
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject group = groups.getJSONObject(i);
                            ParentLabel parent = new ParentLabel();
                            parent.setParentAttentionName(group.optString("parentAttentionName"));
                            parent.setParentAttentionIcon(group.optString("parentAttentionIcon"));
                            // Missing colour fields read as 0, so a group without any draws in
                            // black.
                            parent.setrRgb(group.optInt("rRgb"));
                            parent.setgRgb(group.optInt("gRgb"));
                            parent.setbRgb(group.optInt("bRgb"));
                            List<ChildLabel> children = new ArrayList<ChildLabel>();
                            JSONArray childArray = group.optJSONArray("childAttentions");
                            // A group without childAttentions gets an empty label list rather than
                            // null, which the finish loop and the contains check in onLabelClick
                            // rely on.
                            for (int j = 0; childArray != null && j < childArray.length(); j++) {
                                JSONObject child = childArray.getJSONObject(j);
                                ChildLabel label = new ChildLabel();
                                label.setAttentionId(child.optInt("attentionId"));
                                label.setAttentionName(child.optString("attentionName"));
                                // 1 marks a label the user already has; any other value counts as
                                // unselected for the toggle and the finish loop.
                                label.setSelected(child.optInt("selected"));
                                children.add(label);
                            }
                            parent.setChildLabelList(children);
                            parentLabels.add(parent);
                        }
                        // Notified once after all groups are added; a JSON error part way skips
                        // this call, leaving the earlier groups in the list but not yet drawn.
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MxrJsonRequest.handleNetworkError(EditMyLabelActivity.this, error);
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    public void onLabelClick(View v, Object obj) {
        ChildLabel label = (ChildLabel) obj;
        // Flips 1 to 0 and any other value to 1, so a stored 2 becomes 1.
        label.setSelected(label.getSelected() == 1 ? 0 : 1);
        for (ParentLabel parent : parentLabels) {
            // Finds the owning group through contains, which compares by ChildLabel's equals; the
            // first group that matches gives the colour.
            if (parent.getChildLabelList().contains(label)) {
                // The chip is redrawn as LabelAdapter draws a selected or an unselected one.
                int color = Color.rgb(parent.getrRgb(), parent.getgRgb(), parent.getbRgb());
                int transparent = getResources().getColor(R.color.transparent);
                float corner = getResources().getDimension(R.dimen.login_register_15);
                float stroke = getResources().getDimension(R.dimen.login_register_05);
                TextView chip = (TextView) v;
                // Selected shows white text with the group colour in the drawable's last colour
                // argument; unselected shows group-coloured text with the two colours swapped.
                if (label.getSelected() == 1) {
                    chip.setTextColor(getResources().getColor(R.color.white));
                    chip.setBackground(AppUtils2.getInstance().createRoundedDrawable(corner, stroke, transparent, color));
                } else {
                    chip.setTextColor(color);
                    chip.setBackground(AppUtils2.getInstance().createRoundedDrawable(corner, stroke, color, transparent));
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_finish) {
            // Labels come in group order, then in their order within each group.
            ArrayList<ChildLabel> selected = new ArrayList<ChildLabel>();
            for (ParentLabel parent : parentLabels) {
                for (ChildLabel label : parent.getChildLabelList()) {
                    if (label.getSelected() == 1) {
                        selected.add(label);
                    }
                }
            }
            Intent data = new Intent();
            data.putExtra("list", selected);
            // The result holds every selected label, including those already selected before the
            // edit, not just the changes.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
