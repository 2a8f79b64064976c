/*
 * Dialog that lets a user pick one reason for reporting a book and submit it. onCreateView wraps
 * the layout through the toolbar base class, wires the list and the commit button, and requests
 * the list of reasons, whose response fills the adapter. Picking a non-empty reason enables the
 * commit button. Committing posts the device id, book guid and chosen text, then shows a thank-you
 * toast and dismisses the dialog two seconds later. Both requests stop early with a toast when no
 * network is connected; server errors are ignored or only logged.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.InformItemAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditInformDialog extends ToolbarDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Button commitButton;
    private ListView informList;

    private Context context;
    private InformItemAdapter adapter;
    private List<String> reportTexts;
    private String bookGuid;

    /**
     * Holds "0" until setupView reads the logged-in user id.
     */
    private String userId = "0";
    private String deviceId = "";
    private String selectedReport;
    /**
     * Posts the delayed dismiss after a successful report.
     */
    private Handler handler = new Handler();

    /**
     * The guid is stored in the arguments and read back in onAttach, so the dialog should be
     * created through this method.
     */
    public static EditInformDialog newInstance(String guid) {
        EditInformDialog fragment = new EditInformDialog();
        Bundle args = new Bundle();
        args.putString("guid", guid);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadInformTypes() {
    	if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
			AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
			return;
		}
        MxrJsonRequest informRequest = new MxrJsonRequest(
                Request.Method.GET,
                URLS.GET_INFORM,
                null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject obj) {
                        // On a server error the list stays empty and the commit button stays
                        // disabled.
                        if(ResponseChecker.isError(obj)){
                            return;
                        }
                        String str = ResponseDecoder.decode(obj.optString("Body"));
                        // A new list is built for each response; the adapter gets the same list,
                        // so positions in onItemClick index into reportTexts directly.
                        reportTexts = new ArrayList<String>();
                        try {
                            JSONArray jsonArray = new JSONArray(str);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object =  jsonArray.getJSONObject(i);
                                // An element without reportText yields an empty string, which
                                // onItemClick does not accept as a selection.
                                String report = object.optString("reportText");
                                reportTexts.add(report);
                            }
                            adapter = new InformItemAdapter(context, reportTexts);
                            informList.setAdapter(adapter);
                        } catch (JSONException e) {
                        	e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                    }
                });
        RequestQueueManager.getInstance().add(informRequest);
    }

    private void submitInform(final String reportContent) {
    	if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
			AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
			return;
		}
        MxrJsonRequest request = new MxrJsonRequest(
                Request.Method.POST,
                URLS.INFORM_BOOK,
                null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject obj) {
                        if(ResponseChecker.isError(obj)){
                        	return;
                        }
                        // The toast lasts 2000 ms and the dismiss is posted after 2000 ms, so the
                        // message is visible before the dialog closes.
                        AppUtils2.getInstance().showTitledToast(context,context.getResources().getString(R.string.info_message),context.getResources().getString( R.string.thanks_commit_message), 2000L);
                        handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									dismiss();
								}
							}, 2000);
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<String, Object>();
                // deviceId is set in setupView from the logged-in user id.
                params.put("deviceID", deviceId);
                params.put("bookGUID", bookGuid);
                params.put("reportContent", reportContent);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }
    
    private void setupView(final View rootView) {
    	initToolbar(rootView);
		toolbar.setTitle(context.getResources().getString(R.string.inform_message));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        userId = String.valueOf(DatabaseHelper.getInstance(context).getLoginUserId());
        // The device id is looked up for the current user, using the string form of the login id.
        deviceId = UserDeviceStore.getInstance().getDeviceId(context, userId);
        commitButton = (Button) rootView.findViewById(R.id.btn_commit);
        informList = (ListView) rootView.findViewById(R.id.lv_inform);
        commitButton.setOnClickListener(this);
        informList.setOnItemClickListener(this);
        // Commit starts dimmed and unclickable until a non-empty reason is chosen.
        commitButton.setAlpha(0.4f);
        commitButton.setClickable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // getArguments must already hold the guid set in newInstance.
        bookGuid = getArguments().getString("guid");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // selectedReport is non-empty here, because the button only becomes clickable after
            // such a selection.
            case R.id.btn_commit:
                submitInform(selectedReport);
                break;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent and put in the sliding wrapper by addContentView. The wrapper
		// this.rootView is returned, not the local rootView.
		View rootView = inflater.inflate(R.layout.dialog_inform_layout, null, false);
		addContentView(rootView);
		setupView(rootView);
		loadInformTypes();
		return this.rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps before the reasons have loaded are ignored, because the adapter is still null.
        if(adapter != null){
            selectedReport = reportTexts.get(position);
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
            // Only a non-empty reason enables the button; choosing an empty one highlights the row
            // but leaves the button as it was.
            if(!TextUtils.isEmpty(selectedReport)){
                commitButton.setAlpha(1f);
                commitButton.setClickable(true);
            }
        }
    }
}
