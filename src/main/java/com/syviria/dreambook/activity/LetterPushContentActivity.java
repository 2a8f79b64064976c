/*
 * Shows one private-letter conversation as a chat-style list, lets the user reply with text or
 * images, and lets them copy, save, scan or delete messages. onCreate reads the user, the
 * conversation id and an optional shared image path, then runs initViews, initData and
 * bindListeners in that order. Server pages are reversed and put at the head of letterList, which
 * the adapter shows, and a pull-down asks for the next page. Image replies go through the
 * LetterSender singleton's uploader and are tracked in pendingLetters by upload key until progress
 * and complete report on them. After changes to the list, it is put back into the activity result.
 */
package com.syviria.dreambook.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.LetterMessageAdapter;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.bus.LetterSender;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseReplyContent;
import com.syviria.dreambook.model.BookReplyContent;
import com.syviria.dreambook.model.ImageReplyContent;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.model.MessageInfo;
import com.syviria.dreambook.model.MutableMediaReplyContent;
import com.syviria.dreambook.model.MyLink;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.SingleMediaReplyContent;
import com.syviria.dreambook.model.TextReplyContent;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.upload.ImageUploader;
import com.syviria.dreambook.view.widget.MyPullToRefreshView;
import com.syviria.dreambook.view.widget.RecyclerViewImplementsContextMenu;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

import me.nereo.multi_image_selector.MultiImageSelector;

/**
 * Acts as its own text watcher, click listener, LetterSender listener, upload callback and
 * pull-to-refresh listener, so bindListeners can register this one object with every source.
 */
public class LetterPushContentActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener,
		LetterSender.LetterListener, ImageUploader.UploadCallback, MyPullToRefreshView.OnHeaderRefreshListener {

	private Button imageReplyButton;
	private Button replyButton;

	private RecyclerViewImplementsContextMenu recyclerView;
	private LetterMessageAdapter adapter;
	private EditText inputEditText;
	private LinearLayoutManager layoutManager;
	private MyPullToRefreshView refreshView;
	private TextView borderLine;

	/**
	 * Codes for the handler below: worker threads send these so that toasts, scrolling and
	 * starting the scanner happen on the main thread.
	 */
	private final int MSG_SHOW_SCAN = 1;
	private final int MSG_SAVE_SUCCESS = 2;
	private final int MSG_SAVE_FAILED = 3;
	private final int MSG_SCROLL_BOTTOM = 4;
	private final int MSG_OPEN_SCAN = 5;
	private final int MSG_DISCRIMINATE_FAILED = 6;

	/**
	 * Stays 0 until onCreate reads the logged-in user from the database, so every request that
	 * sends it must be built after onCreate has started.
	 */
	private int userId = 0;
	private String userName;
	private String userSign = null;
	/**
	 * "0" marks a conversation that has no server list yet. initData then skips paging, and
	 * onLetterSent swaps in the id that LetterSender reports.
	 */
	private String messageListId;
	private String titleName;
	private LetterContent selectedLetter;
	private File imageDir;
	private View deleteView;
	private int receiverId;
	/**
	 * Image path passed in as "image_path". It is queued once, either from initData for a new
	 * conversation or after the first page response, and is cleared after that.
	 */
	private String pendingImagePath;

	private static int shareType;

	private String replyType;
	/**
	 * Stays -1 unless setSelectedIndex is called, and getPendingMessageId returns it, which is
	 * what hides the context menu for letters that have no id yet.
	 */
	private int selectedIndex = -1;
	private String imageFileName;
	private String selectedImageUrl = null;
	/**
	 * pageNo is 1-based and goes up by one on each refresh. lastPageCount is the size of the last
	 * page received, and only a full page (equal to pageSize) allows another refresh.
	 */
	private int pageNo = 1;
	private int pageSize = 5;
	private int lastPageCount;
	private boolean multiSelectEnabled = false;
	/**
	 * Set by finish so onDestroy knows the result was already set and does not post the bus event
	 * as well.
	 */
	private boolean finishing = false;

	private List<LetterContent> letterList;
	/**
	 * Local letters whose image upload has not finished, keyed by the remote path
	 * "letter/<key><suffix>" that the uploader reports back in progress and complete.
	 */
	private Map<String, LetterContent> pendingLetters;
	private ImageUploader imageUploader;
	/**
	 * File names uploaded in this session. loadMessages skips server messages whose payload
	 * contains one of them, so an image already shown locally is not added a second time.
	 */
	private List<String> sentImageNames;
	/**
	 * List size just before a page is inserted at the head; it is used to scroll back to the row
	 * the user was looking at.
	 */
	private int newItemStartIndex;
	private int screenWidth;
	private int screenHeight;

	private Bitmap scaledBitmap;
	private ImageView tempImageView;

	private RelativeLayout replyLayout;
	/**
	 * Time of the last accepted click, used by onClick to ignore taps that come within 800 ms of
	 * it.
	 */
	private long lastClickTime = 0;

	/**
	 * Made as a field, so it is bound to the main thread that creates the activity. That is what
	 * lets saveBitmap's worker thread hand UI work to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SAVE_SUCCESS:
				Toast.makeText(
						LetterPushContentActivity.this,
						getResources().getString(R.string.picture_has_save)
								+ imageDir.getAbsolutePath() + File.separator
								+ getResources().getString(R.string.file_message), Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_SAVE_FAILED:
				Toast.makeText(
						LetterPushContentActivity.this,
						getResources().getString(R.string.save_failure), Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_SCROLL_BOTTOM:
				// Sent with zero delay so the scroll runs after the current adapter change has
				// been applied.
				layoutManager.scrollToPosition(adapter.getItemCount() - 1);
				break;
			case MSG_DISCRIMINATE_FAILED:
				Toast.makeText(
						LetterPushContentActivity.this,
						getResources().getString(R.string.save_failure), Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_OPEN_SCAN:
				// The absolute path of the saved or reused image file, which ScanActivity receives
				// as an extra.
				String filePath = (String) msg.obj;
				Intent openScanIntent = new Intent(LetterPushContentActivity.this,
						ScanActivity.class);
				openScanIntent.putExtra("private_letter_image_path", filePath);
				openScanIntent.putExtra("fromwhere", "fromPrivateLetter");
				startActivity(openScanIntent);
				break;
			}
		}
	};

	private void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * "deleteMessage" deletes the whole conversation and "deleteItemMessage" deletes
	 * selectedLetter, which onCreateContextMenu set. Any other action closes the dialog and does
	 * nothing.
	 */
	private void showDeleteConfirm(final String action) {
		DialogHelper.defaultDialog(this).getBuilder().content(R.string.ensure_delete)
				.positiveText(getResources().getString(R.string.confirm_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if ("deleteMessage".equals(action)) {
							deleteAllMessages();
						} else if ("deleteItemMessage".equals(action)) {
							deleteLetter(selectedLetter);
						}
					}
				}).negativeText(getResources().getString(R.string.cancel))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Builds one MessageInfo per array element. Fields that are missing become empty strings, and
	 * the star grade becomes 0, through the opt defaults.
	 */
	private List<MessageInfo> parseMessageInfos(JSONArray jsonArray) {
		List<MessageInfo> messageInfoList = new ArrayList<MessageInfo>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			MessageInfo messageInfo = new MessageInfo(
					jsonObject.optString("messageContent"),
					jsonObject.optString("imagePosition"),
					jsonObject.optString("imageExplanation"),
					jsonObject.optInt("bookStarGrade", 0),
					jsonObject.optString("imageClickType"),
					jsonObject.optString("imageClickContent"));
			messageInfoList.add(messageInfo);
		}
		return messageInfoList;
	}

	private void deleteLetter(final LetterContent content) {
		// The message id is encoded with ResponseDecoder and then Base64, and the result is added
		// as the last path segment of the delete URL.
		String key = String.valueOf(content.getMessageID());
		byte[] postfixUrl = ResponseDecoder.encode(key, true);
		String url = URLS.PRIVATE_LETTER_CONTENT_DELETE + "/" + Base64.encode(postfixUrl);
		MxrJsonRequest deleteContentRequest = new MxrJsonRequest(Request.Method.POST,
				url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (ResponseChecker.isError(jsonObject)) {
							return;
						}
						// The local list changes only after the server accepts the delete. Each
						// letter with the same id is removed, and each match gives its own notify,
						// toast and result update.
						for (Iterator<LetterContent> iterator = letterList.iterator(); iterator
								.hasNext();) {
							LetterContent tempContent = iterator.next();
							if (tempContent.getMessageID() == content.getMessageID()) {
								iterator.remove();
								adapter.notifyDataSetChanged();
								Toast.makeText(
										LetterPushContentActivity.this,
										getResources().getString(
												R.string.delete_success),
										Toast.LENGTH_SHORT).show();
								notifyResult();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						LogUtil.logDebug("error");
						Toast.makeText(
								LetterPushContentActivity.this,
								getResources().getString(
										R.string.delete_failed),
								Toast.LENGTH_SHORT).show();
					}
				});
		RequestQueueManager.getInstance().add(deleteContentRequest);
	}

	/**
	 * Empty text is dropped before any request. onClick sets replyType to "text" before calling
	 * this, and getBody reads it when the request is sent.
	 */
	private void sendReply(final String content) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		String replyUrl = URLS.PRIVATE_LETTER_REPLY;

		MxrJsonRequest replyRequest = new MxrJsonRequest(Request.Method.POST,
				replyUrl, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (ResponseChecker.isError(jsonObject)) {
							return;
						}
						// The reply body comes back encoded, so it is decoded with ResponseDecoder
						// before it is parsed as JSON.
						String body = ResponseDecoder.decode(jsonObject.optString("Body"));
						JSONObject newJsonObject;
						try {
							newJsonObject = new JSONObject(body);
							int messageContentId = newJsonObject
									.optInt("messageContentId");
							// Keeps the server's id for the new message on its local copy below.
							// A local copy is added only for text replies. Its time is the device
							// time when the response arrives, not a server time.
							if (replyType.equals("text")) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								String messageTime = sdf.format(new Date());
								List<BaseReplyContent> baseReplyContents = new ArrayList<>();
								BaseReplyContent baseReplyContent = new TextReplyContent(
										"text", content);
								baseReplyContents.add(baseReplyContent);
								LetterContent sentLetter = new LetterContent(messageListId,
										userId, userName, baseReplyContents,
										messageTime, false,
										100);
								sentLetter.setMessageID(messageContentId);
								letterList.add(sentLetter);
								// The box is cleared only if it still holds exactly the sent text,
								// so anything typed while the request was running is kept.
								if (inputEditText.getText().toString().trim().equals(content)) {
									inputEditText.setText("");
								}
								// The adapter is made here if no page has loaded yet, for example
								// in a new conversation whose first message is this reply.
								if (adapter == null) {
									adapter = new LetterMessageAdapter(
											LetterPushContentActivity.this, letterList,
											screenWidth, screenHeight);
									recyclerView.setAdapter(adapter);
									handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM,
											0);
								} else {
									adapter.notifyDataSetChanged();
									handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM, 0);
								}
								notifyResult();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						LogUtil.logDebug("error");
						LogUtil.logVolleyError(volleyError,
								URLS.COMMENT_REPLY_MESSAGE);
					}
				}) {
			@Override
			public byte[] getBody() {
				// The replier id is sent as a string through concatenation, and the conversation
				// id is sent as it stands.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("messageListID", messageListId);
				params.put("replierID", userId + "");
				params.put("replyContent", content);
				params.put("replyContentType", replyType);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().add(replyRequest);
	}

	/**
	 * Used by onDestroy for the bus event. The list goes in only when it is non-empty, and
	 * otherwise the intent has no extras.
	 */
	private Intent buildResultIntent() {
		Intent intent = new Intent();
		if (letterList != null && letterList.size() > 0) {
			intent.putExtra("mLetterContentList",
					(Serializable) letterList);
		}
		return intent;
	}

	/**
	 * 提取文本中用于显示的文本
	 */
	private String extractPlainText(String content) {
		// Splitting on the link markers leaves plain runs and link bodies. For a link body only
		// the text between the TEXT markers is kept, so "Hi
		// [LINK-S][TEXT-S]docs[TEXT-E][TYPE-S]web[TYPE-E][LINK-E]!" becomes "Hi docs!".
		String[] linkContents = content.split("\\[LINK-S\\]|\\[LINK-E\\]");
		StringBuilder plainText = new StringBuilder();
		// 超链接结构{文本,类型,对应值,起始位置}
		List<MyLink> links = new ArrayList<>();
		for (String myLinkContent : linkContents) {
			String eachLinkText;
			if (myLinkContent.contains("[TEXT-S]")) {
				// The link's start offset is the length of the visible text before it; in the
				// example above "docs" starts at 3.
				int start = plainText.length();
				eachLinkText = myLinkContent.split("\\[TEXT-S\\]|\\[TEXT-E\\]").length >= 2 ? myLinkContent
						.split("\\[TEXT-S\\]|\\[TEXT-E\\]")[1] : "";
				// If no TYPE marker is found, the type is "web", and if no FUN marker is found,
				// the link value is empty.
				String type = myLinkContent.split("\\[TYPE-S\\]|\\[TYPE-E\\]").length >= 2 ? myLinkContent
						.split("\\[TYPE-S\\]|\\[TYPE-E\\]")[1] : "web";
				String linkValue = myLinkContent.split("\\[FUN-S\\]|\\[FUN-E\\]").length >= 2 ? myLinkContent
						.split("\\[FUN-S\\]|\\[FUN-E\\]")[1] : "";
				links.add(new MyLink(eachLinkText, type, linkValue, start));
				plainText.append(eachLinkText);
			} else {
				eachLinkText = myLinkContent;
				plainText.append(eachLinkText);
			}
		}
		return plainText.toString();
	}

	/**
	 * layoutManager must already exist, which onCreate ensures. Registering the list for a context
	 * menu makes a long press on a row go through onCreateContextMenu.
	 */
	private void initViews() {
		refreshView = (MyPullToRefreshView) findViewById(R.id.ptrv_letter_content);
		refreshView.setScrollSensitive(25);
		recyclerView = (RecyclerViewImplementsContextMenu) findViewById(R.id.listview);
		recyclerView.setLayoutManager(layoutManager);
		registerForContextMenu(recyclerView);
		replyButton = (Button) findViewById(R.id.btn_private_letter_reply);
		imageReplyButton = (Button) findViewById(R.id.btn_image_reply);
		inputEditText = (EditText) findViewById(R.id.et_sendmessage);
		deleteView = findViewById(R.id.tv_delete);
		tempImageView = (ImageView) findViewById(R.id.iv_temp);
		replyLayout = (RelativeLayout) findViewById(R.id.rl_reply);
		borderLine = (TextView) findViewById(R.id.tv_border_line);
	}

	/**
	 * The file name is the last segment of the URL. The download runs on a new thread because it
	 * blocks on network I/O, and saveBitmap then writes the file on another thread.
	 */
	private void saveImage(final String imagePath) {
		String[] strings = imagePath.split("/");
		imageFileName = strings[strings.length - 1];
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If the download fails the bitmap is null, and saveBitmap then returns without
				// sending any message, so the user sees no toast.
				scaledBitmap = downloadBitmap(imagePath + "-scale.w.800");
				// 将图片保存到本地
				saveBitmap(scaledBitmap, imageFileName, true);
			}
		}).start();
	}

	/**
	 * Marks the conversation read first and then creates empty collections. A new conversation
	 * ("0") loads no history and only queues the shared image, if there is one, over an empty
	 * adapter. Any other id loads the first page.
	 */
	private void initData() {
		markUnreadRead();
		pendingLetters = new HashMap<>();
		sentImageNames = new ArrayList<>();
		letterList = new ArrayList<>();

		if ("0".equals(messageListId)) {
			if (pendingImagePath != null) {
				if (adapter == null) {
					adapter = new LetterMessageAdapter(LetterPushContentActivity.this,
							letterList, screenWidth, screenHeight);
					recyclerView.setAdapter(adapter);
					handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM, 0);
				}
				uploadImage(pendingImagePath, true);
			}
		} else {
			loadMessages();
		}
	}

	/**
	 * Works like saveImage but with isSave false, so the image is written under DiscriminateImages
	 * and ScanActivity is then opened on it.
	 */
	private void discriminateImage(final String imagePath) {
		String[] strings = imagePath.split("/");
		imageFileName = strings[strings.length - 1];

		new Thread(new Runnable() {
			@Override
			public void run() {
				scaledBitmap = downloadBitmap(imagePath + "-scale.w.800");
				saveBitmap(scaledBitmap, imageFileName, false);
			}
		}).start();
	}

	/**
	 * Blocking HTTP GET, so it has to run off the main thread. It returns null when an IOException
	 * is thrown or when the stream cannot be decoded as an image.
	 */
	private Bitmap downloadBitmap(String imagePath) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(imagePath);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The uploader gets two callbacks, this activity and LetterSender. onDestroy removes only this
	 * activity, so LetterSender keeps receiving upload results.
	 */
	private void bindListeners() {
		deleteView.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		imageReplyButton.setOnClickListener(this);
		inputEditText.addTextChangedListener(this);
		recyclerView.setOnCreateContextMenuListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		LetterSender.getInstance().setListener(this);
		imageUploader.addCallback(this);
		imageUploader.addCallback(LetterSender.getInstance());
	}

	private void setResultWithList() {
		Intent intent = new Intent();
		if (letterList.size() != 0 && letterList != null) {
			intent.putExtra("mLetterContentList",
					(Serializable) letterList);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
	}

	/**
	 * Page number, page size and conversation id are each encoded with ResponseDecoder.encodeParam
	 * before being put in the query string of the GET.
	 */
	private void loadMessages() {

		String paramMessageListID = ResponseDecoder.encodeParam(messageListId, true);
		String paramPageNo = ResponseDecoder.encodeParam(pageNo + "", true);
		String paramPageSize = ResponseDecoder.encodeParam(pageSize + "", true);

		String url = URLS.PRIVATE_LETTER_CONTENT_PAGE
				+ "?messageListId=" + paramMessageListID
				+ "&pageNo=" + paramPageNo
				+ "&pageSize=" + paramPageSize;

		MxrJsonRequest privateContentRequest = new MxrJsonRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// The refresh spinner is stopped first, on the success path and on the
						// error-response path alike.
						refreshView.finishRefresh();
						if (ResponseChecker.isError(jsonObject)) {
							// A server error undoes the pageNo increment made in onHeaderRefresh,
							// stops further refreshes, and still queues the shared image so that
							// it is not lost.
							pageNo--;
							refreshView.setmHasNoNewMessage(true);
							if (pendingImagePath != null) {
								if (adapter == null) {
									adapter = new LetterMessageAdapter(LetterPushContentActivity.this, letterList, screenWidth, screenHeight);
									recyclerView.setAdapter(adapter);
									handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM, 0);
								}
								uploadImage(pendingImagePath, true);
								pendingImagePath = null;
							}
							return;
						}
						String bodyJsonString = ResponseDecoder.decode(jsonObject.optString("Body"));
						List<LetterContent> pageContents = new ArrayList<>();
						JSONObject newObject;
						try {
							newObject = new JSONObject(bodyJsonString);
							newObject.optInt("hasNextPage");
							JSONArray arrayObject = newObject.optJSONArray("dataList");
							// A page shorter than pageSize means there is nothing older. For
							// example, with pageSize 5 a page of 3 disables refreshing.
							lastPageCount = arrayObject.length();
							if (lastPageCount < pageSize) {
								refreshView.setmHasNoNewMessage(true);
							}

							for (int i = 0; i < arrayObject.length(); i++) {
								JSONObject oneObject = arrayObject.optJSONObject(i);
								// Only entries whose JSON text contains "[{" are read; that is,
								// those whose replyContent holds an array of objects. Others are
								// skipped.
								if (oneObject.toString().contains("[{")) {
									JSONArray replyArray = new JSONArray(
											oneObject.optString("replyContent"));
									int replierId = oneObject.optInt("replierID");
									int readStatus = oneObject.optInt("readStatus", 1);
									int messageId = oneObject.optInt("messageContentId");
									if (replyArray.length() == 0) {
										continue;
									}
									// Only the first element of replyContent is read for the type,
									// comment and click fields, as in parseReplyContents.
									JSONObject content = replyArray.optJSONObject(0);
									String messageType = content.optString("messageType");
									int canComment = content.optInt("canComment");
									String topicName = content.optString("topicName");

									String imageClickType = content.optString("imageClickType");
									String imageClickContent = content.optString("imageClickContent");

									// mutableMedia entries are left out of this list, even though
									// parseReplyContents can build them.
									if ("mutableMedia".equals(messageType)) {
										continue;
									}
									// A message whose id is already in letterList is skipped, so a
									// page that overlaps what is shown adds nothing twice.
									boolean duplicate = false;
									for (int j = 0; j < letterList.size(); j++) {
										if (messageId == letterList.get(j).getMessageID()) {
											duplicate = true;
											break;
										}
									}
									if (duplicate) {
										continue;
									}
									String payloadString = replyArray.toString();
									boolean isBroadCastMessage = false;
									for (int j = 0; j < sentImageNames.size(); j++) {
										if (payloadString.contains(sentImageNames.get(j))) {
											isBroadCastMessage = true;
											break;
										}
									}
									if (isBroadCastMessage) {
										continue;
									}
									LetterContent letterContent = new LetterContent(messageId, messageListId, readStatus, replierId,
											oneObject.optString("replierIcon"), parseReplyContents(replyArray),
											oneObject.optString("replyTime"), userId != replierId, 100);
									letterContent.setTopicName(topicName);
									letterContent.setCanComment(canComment);
									letterContent.setImageClickType(imageClickType);
									letterContent.setImageClickContent(imageClickContent);
									pageContents.add(letterContent);
								}
							}

							// 当第一次加载时
							if (pageNo == 1) {
								// On the first page, letters that LetterSender still holds for
								// this conversation are shown. They are also put in
								// pendingLetters, so progress and complete update them here.
								Map<String, LetterContent> letters = LetterSender
										.getInstance().getPendingLetters();

								Set<Map.Entry<String, LetterContent>> entrySet = letters.entrySet();
								Iterator<Map.Entry<String, LetterContent>> iterator = entrySet.iterator();
								int k = 0;
								while (iterator.hasNext()) {
									k++;
									Log.i("TAG", "-----------------" + k);
									Map.Entry<String, LetterContent> entry = iterator.next();
									if (entry.getValue().getMessageListId().equals(messageListId)) {
										letterList.add(entry.getValue());
										pendingLetters.put(entry.getKey(),
												entry.getValue());
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (pageContents.size() == 0) {
							// 本次返回结果为空，则不刷新界面
						} else {
							// Reversing the page and inserting it at index 0 puts the whole page
							// ahead of everything already shown.
							Collections.reverse(pageContents);
							// 记录添加前的消息数量
							newItemStartIndex = letterList.size();
							letterList.addAll(0, pageContents);

							if (letterList.size() != 0) {
								// The first successful page creates the adapter and jumps to the
								// bottom. Later pages keep the position instead.
								if (adapter == null) {
									adapter = new LetterMessageAdapter(LetterPushContentActivity.this, letterList, screenWidth, screenHeight);
									recyclerView.setAdapter(adapter);
									handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM, 0);
								} else {
									adapter.notifyDataSetChanged();
									recyclerView.postDelayed(new Runnable() {
										@Override
										public void run() {
											recyclerView.scrollToPosition(letterList.size() - newItemStartIndex);
										}
									}, 0);
								}
							}
						}

						// This runs on the first page response that finds pendingImagePath set,
						// and then clears it so the shared image is queued only once.
						if (pendingImagePath != null) {
							if (adapter == null) {
								adapter = new LetterMessageAdapter(LetterPushContentActivity.this, letterList, screenWidth, screenHeight);
								recyclerView.setAdapter(adapter);
								handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM, 0);
							}
							uploadImage(pendingImagePath, true);
							pendingImagePath = null;
						}

						// The reply controls are shown once there is at least one message to reply
						// to.
						if (letterList != null && letterList.size() > 0) {
							inputEditText.setVisibility(View.VISIBLE);
							replyLayout.setVisibility(View.VISIBLE);
							borderLine.setVisibility(View.VISIBLE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A network error only stops the spinner and logs; the list is left as it
						// was.
						refreshView.finishRefresh();
						LogUtil.logDebug("error");
						LogUtil.logVolleyError(volleyError,
								URLS.COMMENT_REPLY_MESSAGE);
					}
				});
		RequestQueueManager.getInstance().add(privateContentRequest);
	}

	/**
	 * Called after a deleted message, a text reply and onLetterSent, so the result already carries
	 * the current list whenever the activity closes.
	 */
	private void notifyResult() {
		Intent intent = new Intent();
		if (letterList.size() != 0 && letterList != null) {
			intent.putExtra("mLetterContentList", (Serializable) letterList);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
	}

	/**
	 * Allows up to 9 images, with a camera option. Request code 1 is matched in onActivityResult,
	 * and dialog mode is on only when the activity was started with a shared image.
	 */
	private void pickImages() {
		MultiImageSelector.create().showCamera(true).showCheckmark(true).count(9)
				.multi().origin((List<String>) new ArrayList()).dialogMode(multiSelectEnabled)
				.origin(new ArrayList<String>()).start(this, 1);
	}

	private void returnResult() {
		setResultWithList();
	}

	/**
	 * Reads the first reply content of selectedLetter. Book copies its message content and
	 * singleMedia its explanation, and either one returns with no toast when empty. Any other type
	 * is cast to TextReplyContent and its link markup is removed by extractPlainText.
	 */
	private void copyText() {
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		String messageType = selectedLetter.getReplyContent()
				.get(0).getmMessageType();
		if ("book".equals(messageType)) {
			String text = ((BookReplyContent) selectedLetter.getReplyContent()
					.get(0)).getmMessageContent();
			if (TextUtils.isEmpty(text)) {
				return;
			}
			cmb.setPrimaryClip(ClipData.newPlainText(getText(R.string.app_name), text));
		} else if ("singleMedia".equals(messageType)) {
			String text = ((SingleMediaReplyContent) selectedLetter.getReplyContent().get(0)).getmImageExplanation();
			if (TextUtils.isEmpty(text)) {
				return;
			}
			cmb.setPrimaryClip(ClipData.newPlainText(
					getText(R.string.app_name), text));
		} else {
			String contentText = ((TextReplyContent) selectedLetter
					.getReplyContent().get(0)).getmMessageContent();
			cmb.setPrimaryClip(ClipData.newPlainText(
					getText(R.string.app_name), extractPlainText(contentText)));

		}
		Toast.makeText(LetterPushContentActivity.this,
				getResources().getString(R.string.copy_success),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns selectedIndex, so the result is -1 until setSelectedIndex is called.
	 */
	private int getPendingMessageId() {
		return selectedIndex;
	}

	/**
	 * Posts the user id and type 4 to the unread-count endpoint. On success it sets RESULT_OK with
	 * no data, and later setResult calls replace that.
	 */
	public void markUnreadRead() {
		MxrJsonRequest updateUnReadRequest = new MxrJsonRequest(
				Request.Method.POST, URLS.UPDATE_UNREAD_COUNT, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (ResponseChecker.isError(jsonObject)) {
							return;
						}
						setResult(RESULT_OK);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						LogUtil.logDebug("error");
					}
				}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<>();
				params.put("userId", userId);
				params.put("type", 4);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().add(updateUnReadRequest);
	}

	/**
	 * The returned list always holds exactly one item, built from the first array element. text,
	 * linkText and url share TextReplyContent, and an unknown type becomes a text item holding the
	 * not_support_msg string.
	 */
	public List<BaseReplyContent> parseReplyContents(JSONArray jsonArray) {

		BaseReplyContent baseReplyContent;
		List<BaseReplyContent> result = new ArrayList<>();
		JSONObject contentObject = jsonArray.optJSONObject(0);
		String messageType = contentObject.optString("messageType");
		switch (messageType) {
		case "text":
		case "linkText":
		case "url":
			baseReplyContent = new TextReplyContent(messageType,
					contentObject.optString("messageContent"));
			break;
		case "image":
			baseReplyContent = new ImageReplyContent(messageType,
					contentObject.optString("messageContent"),
					contentObject.optString("imagePosition"),
					contentObject.optString("imageExplanation"),
					contentObject.optString("imageClickType"),
					contentObject.optString("imageClickContent"));
			break;
		case "book":
			JSONArray bookArray = null;
			// messageInfo holds a JSON array stored as a string, so it is parsed a second time
			// here.
			try {
				bookArray = new JSONArray(
						contentObject.optString("messageInfo"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			baseReplyContent = new BookReplyContent(messageType,
					contentObject.optString("messageContent"),
					contentObject.optString("messageKeyword"),
					parseMessageInfos(bookArray));
			result.add(baseReplyContent);
			return result;
		case "singleMedia":
			baseReplyContent = new SingleMediaReplyContent(messageType,
					contentObject.optString("messageContent"),
					contentObject.optString("imagePosition"),
					contentObject.optString("imageExplanation"),
					contentObject.optString("imageClickType"),
					contentObject.optString("imageClickContent"));
			break;
		case "mutableMedia":
			JSONArray mutableMediaArray = null;
			try {
				mutableMediaArray = new JSONArray(
						contentObject.optString("messageInfo"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			baseReplyContent = new MutableMediaReplyContent(messageType,
					parseMessageInfos(mutableMediaArray));
			result.add(baseReplyContent);
			return result;
		default:
			baseReplyContent = new TextReplyContent(messageType,
					getResources().getString(R.string.not_support_msg));
			result.add(baseReplyContent);
			return result;
		}

		result.add(baseReplyContent);
		return result;
	}

	/**
	 * A null bitmap returns at once without a message. Otherwise a new thread writes a PNG. isSave
	 * true overwrites the file in LetterImages and reports success. isSave false writes to
	 * DiscriminateImages and then opens the scanner on the file.
	 */
	public void saveBitmap(final Bitmap bm, final String picName,
			final boolean isSave) {
		if (bm == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream out = null;
				try {
					if (isSave) {
						imageDir = new File(
								MXRConstant.IMAGE_ROOT_PATH + "LetterImages");
						if (!imageDir.exists()) {
							// mkdir creates only the last directory. If the root path is missing,
							// opening the stream throws and the failure message for the current
							// mode is sent.
							imageDir.mkdir();
						}
						File file = new File(imageDir.getAbsolutePath()
								+ File.separator + picName);
						out = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.PNG, 80, out);
						out.flush();
						handler.sendEmptyMessage(MSG_SAVE_SUCCESS);
					} else {
						imageDir = new File(
								MXRConstant.IMAGE_ROOT_PATH + "DiscriminateImages");
						if (!imageDir.exists()) {
							imageDir.mkdir();
						}
						File file = new File(imageDir.getAbsolutePath()
								+ File.separator + picName);
						// An image already saved under this name is reused as it is, and the
						// scanner opens on it without writing again.
						if (file.exists()) {
							Message message = new Message();
							message.what = MSG_OPEN_SCAN;
							message.obj = file.getAbsolutePath();
							handler.sendMessage(message);
						} else {
							out = new FileOutputStream(file);
							bm.compress(Bitmap.CompressFormat.PNG, 80, out);
							out.flush();
							Message message = new Message();
							message.what = MSG_OPEN_SCAN;
							message.obj = file.getAbsolutePath();
							handler.sendMessage(message);
						}
					}
				} catch (Exception e) {
					// Any exception is reported through the message that matches the mode: the
					// save-failed toast for saving, or the discriminate-failed toast for scanning.
					if(isSave){
						handler.sendEmptyMessage(MSG_SAVE_FAILED);
					}else{
						handler.sendEmptyMessage(MSG_DISCRIMINATE_FAILED);
					}
					e.printStackTrace();
				} finally {
					// The stream is closed in finally so it is released even when compress or
					// flush throws.
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * When LetterSender reports a sent letter for a conversation that was new, its server list id
	 * is adopted, so later page loads and deletes use that id.
	 */
	@Override
	public void onLetterSent(LetterContent selectedLetter) {
		if (selectedLetter != null) {
			this.selectedLetter = selectedLetter;
			if ((messageListId == null || "0".equals(messageListId))
					&& !TextUtils.isEmpty(this.selectedLetter.getMessageListId())) {
				messageListId = this.selectedLetter.getMessageListId();
			}
			notifyResult();
		}
	}

	/**
	 * Does nothing without a network. Otherwise, on the main thread, it loads the next page only
	 * if the last page was full. For example, 5 of 5 moves to page 2, while 3 of 5 just stops the
	 * spinner.
	 */
	@Override
	public void onHeaderRefresh(final MyPullToRefreshView view) {
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// 当恰好要刷新的这一页有pageSize条私信时才可以刷新否则不可以刷新
					if (lastPageCount == pageSize) {
						pageNo++;
						loadMessages();
					} else {

						refreshView.finishRefresh();
					}
				}
			});
		} else {
			refreshView.finishRefresh();
		}
	}

	/**
	 * The path must contain a '.', because the suffix is everything from the last dot on. For
	 * example, "/sdcard/a.jpg" is uploaded as "letter/<32 uppercase hex>.jpg". Callers have to
	 * notify the adapter themselves.
	 */
	public void uploadImage(String path, boolean isShare) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String suffix = path.substring(path.lastIndexOf("."));
		String key = UUID.randomUUID().toString().replace("-", "")
				.toUpperCase();
		String fileName = key + suffix;
		String filePath = "letter/" + fileName;
		// The remote name is recorded so that loadMessages can skip the server's copy of this
		// image.
		imageUploader.enqueue(path, filePath);
		sentImageNames.add(fileName);
		List<BaseReplyContent> replyContents = new ArrayList<>();
		BaseReplyContent content = new ImageReplyContent("image", path, "left",
				"", "web", "");
		replyContents.add(content);
		// The local path is shown as the image until the upload finishes. The same key ties this
		// letter to pendingLetters and to LetterSender.
		LetterContent letterContent = new LetterContent(filePath, messageListId,
				userId, userName, replyContents, sDateFormat.format(new Date()),
				false, 0, isShare);
		pendingLetters.put(filePath, letterContent);
		letterList.add(letterContent);
		LetterSender.getInstance().addLetter(filePath, letterContent, this, receiverId);
	}

	/**
	 * Non-blank input shows the send button in place of the image button, and blank input switches
	 * back.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s.toString().trim().length() > 0) {
			replyButton.setVisibility(View.VISIBLE);
			imageReplyButton.setVisibility(View.GONE);
		} else {
			replyButton.setVisibility(View.GONE);
			imageReplyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Once the server accepts, the list is cleared, the conversation id and a deleteAll flag are
	 * put in the result, and the activity finishes.
	 */
	public void deleteAllMessages() {
		MxrJsonRequest deleteAllMessageRequest = new MxrJsonRequest(
				Request.Method.POST, URLS.PRIVATE_LETTER_DELETE, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (ResponseChecker.isError(jsonObject)) {
							return;
						}
						letterList.clear();
						Intent intent = new Intent();
						intent.putExtra("MessageListID", messageListId);
						intent.putExtra("deleteAll", 1);
						setResult(RESULT_OK, intent);
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						LogUtil.logDebug("error");
					}
				}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<>();
				params.put("messageListID", messageListId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().add(deleteAllMessageRequest);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
		Log.d("TAG_Text", "变化前");
	}

	/**
	 * On success the uploaded URL is loaded into tempImageView. A share upload shows a centred
	 * custom toast and clears the shared path. Only a successful upload leaves pendingLetters; a
	 * failed one stays there with its last progress.
	 */
	@Override
	public void complete(String resultKey, boolean success) {
		LetterContent pendingContent = pendingLetters.get(resultKey);
		if (success) {
			String url = URLS.LETTER_IMAGE_URL
					+ resultKey;
			Picasso.with(this).load(url).into(tempImageView);
			if (pendingContent != null && pendingContent.getIsShare()) {
				Toast toast = new Toast(this);
				View view = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
				toast.setView(view);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				pendingImagePath = null;
			}
			pendingLetters.remove(resultKey);
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.send_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The flag is set before the result so onDestroy does not also post the bus event.
	 */
	@Override
	public void finish() {
		finishing = true;
		returnResult();
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				List<String> paths = data.getStringArrayListExtra("select_result");
				for (String path : paths) {
					uploadImage(path, false);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM, 0);
			}
		}
	}

	/**
	 * Clicks that come less than 800 ms after the last one are dropped; for example, a second tap
	 * 500 ms later does nothing. abs also drops a click if the clock has gone back by less than
	 * 800 ms.
	 */
	@Override
	public void onClick(View view) {
		if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();

		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.btn_private_letter_reply:
			replyType = "text";
			sendReply(inputEditText.getText().toString().trim());
			break;
		case R.id.btn_image_reply:
			pickImages();
			break;
		case R.id.tv_delete:
			showDeleteConfirm("deleteMessage");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_discriminate_picture:
			// selectedImageUrl was set by onCreateContextMenu when the long-pressed item was an
			// image.
			discriminateImage(selectedImageUrl);
			break;
		case R.id.action_copy:
			copyText();
			break;
		case R.id.action_save_picture:
			saveImage(selectedImageUrl);
			break;
		case R.id.action_delete:
			// This case has no break, but it falls into default, which only breaks.
			showDeleteConfirm("deleteItemMessage");
		default:
			break;
		}
		adapter.setSuppressLinkClick(true);
		return super.onContextItemSelected(item);
	}

	/**
	 * layoutManager and imageUploader have to exist before initViews and bindListeners use them,
	 * and the user id has to be read before initData sends requests with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_content_push_layout);
		layoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		imageUploader = LetterSender.getInstance().getUploader();

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		userId = dbHelper.getLoginUserId();
		userName = dbHelper.getLoginUserImgPath();
		userSign = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));

		Intent currentIntent = getIntent();
		messageListId = currentIntent.getStringExtra("MessageListID");
		titleName = currentIntent.getStringExtra("mTitleName");
		pendingImagePath = currentIntent.getStringExtra("image_path");
		// A shared image turns on dialog mode for the picker.
		if (pendingImagePath != null) {
			multiSelectEnabled = true;
		}
		receiverId = currentIntent.getIntExtra("receiver_id", 0);
		shareType = getIntent().getIntExtra("shareType", 0);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		initViews();
		initData();
		bindListeners();
		// The uploader is started last, after both callbacks are registered.
		imageUploader.start();
	}

	/**
	 * A negative position opens no menu. Text-like types get the word menu and images get the
	 * picture menu, which also records the URL that save and scan will use.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		RecyclerViewImplementsContextMenu.ContextMenuPosition info = (RecyclerViewImplementsContextMenu.ContextMenuPosition) menuInfo;
		int pos = info.position;
		if (pos < 0) {
			return;
		}

		selectedLetter = letterList.get(pos);
		// A locally added letter has messageID 0 until the server gives one. The pending id stays
		// -1, so no menu is shown for it.
		if (selectedLetter.getMessageID() == 0) {
			if (this.getPendingMessageId() == -1) {
				return;
			}
			selectedLetter.setMessageID(this.getPendingMessageId());
		}
		if ("text".equals(selectedLetter.getReplyContent().get(0)
				.getmMessageType())
				|| "linkText".equals(selectedLetter.getReplyContent().get(0)
				.getmMessageType())
				|| "book".equals(selectedLetter.getReplyContent().get(0)
				.getmMessageType())
				|| "singleMedia".equals(selectedLetter.getReplyContent().get(0).getmMessageType())) {
			getMenuInflater().inflate(R.menu.menu_letter_word, menu);
		} else if ("image".equals(selectedLetter.getReplyContent().get(0)
				.getmMessageType())) {
			getMenuInflater().inflate(R.menu.menu_letter_picture, menu);
			String messageContent = ((ImageReplyContent) selectedLetter.getReplyContent().get(0)).getmMessageContent();
			// An absolute http or https URL is used as it stands. Anything else is treated as an
			// uploaded key under LETTER_IMAGE_URL.
			if (messageContent.startsWith("http:") || messageContent.startsWith("https:")) {
				selectedImageUrl = messageContent;
			} else {
				selectedImageUrl = MXRConstant.LETTER_IMAGE_URL
						+ selectedLetter.getUUIDKey();
			}
		}
	}

	/**
	 * If the activity ends without finish, for example when the system destroys it, and the list
	 * is non-empty, a bus event carries the red-dot refresh flag and the result intent instead.
	 */
	@Override
	protected void onDestroy() {
		unregisterForContextMenu(recyclerView);
		imageUploader.removeCallback(this);
		// 当前Activity销毁时需要报告消息红点消失
		if (!finishing && letterList.size() > 0) {
			MyOttoEvent event = new MyOttoEvent();
			event.setRefreshInnerLetterRedDot(true);
			event.setmIntent(buildResultIntent());
			BusProvider.getInstance().post(event);
		}
		super.onDestroy();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d("TAG_Text", "变化时");
	}

	/**
	 * The fraction is turned into a whole percentage; for example, 0.375 becomes 37. Keys that are
	 * not in pendingLetters are ignored, and the whole adapter is refreshed for each report.
	 */
	@Override
	public void progress(String resultKey, double progress) {
		LetterContent pendingContent = pendingLetters.get(resultKey);
		if (pendingContent == null) {
			return;
		}
		pendingContent.setProgress((int) (progress * 100.0));
		adapter.notifyDataSetChanged();
	}
}
