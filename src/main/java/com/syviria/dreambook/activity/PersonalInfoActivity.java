/*
 * Shows the logged-in user's profile and lets them change avatar, gender, age, grade and interest
 * labels, with nickname edits handed to a NicknameDialog. On creation, initViews paints the
 * locally stored user through refreshUserInfo and then requests the grade list. That request's
 * handler chains fetchUserProfile, which pulls the server profile, writes it to DatabaseHelper and
 * repaints. Gender, age and grade share one bottom popup list: pickerType names the open list,
 * onItemClick stores selectedId and selectedValue, and tv_complete sends the matching change
 * request, whose success handler updates the database and calls updateFieldDisplay, which picks
 * the row by editField. Avatar changes go from camera or gallery, through an optional crop under
 * request code 3, to an ImageUploader upload, and end with changeAvatar in the upload's complete
 * callback.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.GradeAdapter2;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ChildLabel;
import com.syviria.dreambook.model.Grade;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.upload.ImageUploader;
import com.syviria.dreambook.view.dialog.NicknameDialog;
import com.syviria.dreambook.view.widget.DynamicPopupWindow;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import me.nereo.multi_image_selector.MultiImageSelector;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Implements three callback sets: view clicks for the editable rows and popup buttons, item clicks
 * for the shared picker list, and upload progress and completion from the ImageUploader created in
 * initUploader.
 */
public class PersonalInfoActivity extends ToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ImageUploader.UploadCallback {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * stay distinct from the literal 3 used for the crop request.
     */
    private final int cameraRequestCode = 1;
    private final int galleryRequestCode = 2;
    private final int phoneEditCode = 4;
    private final int gradeEditCode = 5;
    private final int labelRequestCode = 6;
    private GradeAdapter2 adapter;
    private Dialog nicknameDialog;
    private Dialog errorDialog;

    /**
     * Which row the most recently opened editor belongs to: 1 nickname, 2 gender, 3 age, 4 phone,
     * 5 grade. updateFieldDisplay reads it when a change succeeds, so it must be set before the
     * change request is sent.
     */
    private int editField = 0;

    /**
     * Gender as shown on screen; showUserInfo maps stored value 0 to FEMALE and anything else to
     * MALE, and a click on the gender row re-reads it from the database.
     */
    private MXRConstant.GENDER_TYPE_ENUM gender = MXRConstant.GENDER_TYPE_ENUM.MALE;
    /**
     * 0 means the user signs in with their own phone number or email; 1, 2 and any other value
     * select a third-party login icon in showUserInfo, which then hides the phone and email rows.
     */
    private int accountSource = 0;
    /**
     * Login user id read from the database in initViews; used in the profile URL, in upload keys
     * and when saving the grade id with saveIntByKey.
     */
    private int userId;

    /**
     * photoPath holds the last camera or gallery source file; uploadPath holds the server key of
     * the most recent upload, built in uploadAvatar.
     */
    private String photoPath;
    private String uploadPath;
    /**
     * One of "AgeType", "GenderType" or "GradeType", set when the popup opens and read by
     * onItemClick and tv_complete to pick the list and the request. Both readers sit inside the
     * popup, so it is set before either runs.
     */
    private String pickerType;
    private List<ChildLabel> labels;

    private ImageUploader uploader;
    /**
     * pickerView is the inflated grade_listview layout used as popup content; pickerContainer is
     * its inner container, which gets the slide-in and slide-out animations.
     */
    private View pickerContainer;
    private View pickerView;
    private TextView completeButton;
    private ListView listView;

    private ImageView avatarImage;
    private View avatarLayout;
    private View nicknameLayout;
    private View genderLayout;
    private View ageLayout;
    private View gradeLayout;
    private View attentionLayout;
    private View informationLayout;
    private View phoneLayout;
    private View emailLayout;
    private View labelLayout;
    private View currentAccountLayout;
    private ImageView accountTypeIcon;
    private TextView currentNickName;
    private TextView nicknameText;
    private TextView genderText;
    private TextView ageText;
    private TextView phoneText;
    private TextView emailText;
    private TextView gradeText;
    private TextView labelCountText;
    private ImageView rightArrow;
    private ImageView noBindIcon;
    private View divider;
    private PopupWindow popupWindow;
    private String originalGrade;
    /**
     * Item lists behind the shared picker. gradeList comes from the server in loadGrades, while
     * ageList and genderList are rebuilt in setupPicker each time their popup opens. onItemClick
     * indexes into whichever list matches pickerType.
     */
    private ArrayList<Grade> gradeList;
    private ArrayList<Grade> ageList;
    private ArrayList<Grade> genderList;
    /**
     * Fixed file at MXRConstant.PHOTO_TAKE_NAME; the camera writes to it through EXTRA_OUTPUT, and
     * the camera result reads it back.
     */
    private File photoFile;
    private ImageView screenBackground;
    /**
     * Main-thread handler used to delay popup dismissal until the slide-out animation has played.
     */
    private Handler handler = new Handler();
    /**
     * Id of the picked item: the server grade id for grades, and the fixed id 1 for age and gender
     * items. changeGrade sends it as gradeID.
     */
    private int selectedId;
    /**
     * Output location of the crop activity; set by cropImage and read when request code 3 returns.
     */
    Uri cropUri;

    /**
     * Label of the chosen picker item. It is cleared whenever setConfirmEnabled(false) runs, so
     * tv_complete acts on either the item tapped since the popup opened or the original value the
     * popup was opened with.
     */
    private String selectedValue;
    /**
     * Position of the current value in the active list, or -1 when indexOf finds none; only
     * positive positions trigger a scroll.
     */
    private int gradeIndex = -1;

    /**
     * Age in its stored form, digits such as "7" or the special value "15+"; pendingAge is what
     * fetchUserProfile copies into its User object.
     */
    private String age;
    private String pendingAge;

    /**
     * Grade name cached by setPendingValue from the profile response.
     */
    private String pendingValue;

    private View parentAvatarLayout;

    /**
     * Returns a TextView's current text as a String; used to seed pickers with the value on
     * screen.
     */
    private String getTextValue(TextView textView) {
        return textView.getText().toString();
    }

    /**
     * Fills the rows from a User, normally the one DatabaseHelper returns. Does nothing for a null
     * user, and leaves the nickname row untouched when the name is empty or the literal text
     * "null".
     */
    private void showUserInfo(User user) {
        if (user != null) {
            String name = user.getName();
            if (!TextUtils.isEmpty(name) && !"null".equals(name)) {
                nicknameText.setText(name);
            }

            if (user.getGender() == 0) {
                gender = MXRConstant.GENDER_TYPE_ENUM.FEMALE;
                genderText.setText(R.string.login_female);
            } else {
                gender = MXRConstant.GENDER_TYPE_ENUM.MALE;
                genderText.setText(R.string.login_male);
            }

            age = user.getAge();
            accountSource = user.getAccountSource();
            // "15+" is shown as "15", then the year string, then a trailing "+", so the plus comes
            // after the unit; any other age is shown as digits followed by the year string.
            if (!"15+".equals(age)) {
                ageText.setText(age + getString(R.string.year));
            } else {
                ageText.setText("15" + getString(R.string.year) + "+");
            }

            // Own-account branch: an all-digit account is treated as a phone login; anything else
            // is treated as an email login, which may also have a bound phone.
            if (accountSource == 0) {
                String account = user.getAccount();
                if (!TextUtils.isEmpty(account) && TextUtils.isDigitsOnly(account) && !"null".equals(account)) {
                    phoneText.setText(user.getAccount());
                    // Once the login phone is known, the email row is hidden and the phone row is
                    // made non-clickable and loses its arrow and unbound marker, the same state
                    // updateFieldDisplay sets after a bind.
                    emailLayout.setVisibility(View.GONE);
                    phoneLayout.setClickable(false);
                    rightArrow.setVisibility(View.INVISIBLE);
                    noBindIcon.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    // Masks the phone in the account header as the first three and the last four
                    // of eleven characters, e.g. "12345678901" becomes "123****8901"; the end
                    // index 11 requires the account to have at least eleven digits.
                    String userName = account.substring(0, 3) + "****" + account.substring(7, 11);
                    currentNickName.setText(userName);
                    accountTypeIcon.setVisibility(View.GONE);
                } else {
                    if (account != null && account.contains("@")) {
                        // Masks an email as its first character, four asterisks and everything
                        // from the "@" onward, e.g. "ab@host" becomes "a****@host".
                        String userName = account.substring(0, 1) + "****" + account.substring(account.indexOf("@"), account.length());
                        currentNickName.setText(userName);
                    }
                    accountTypeIcon.setVisibility(View.GONE);
                    emailText.setText(user.getAccount());
                    String bindPhone = user.getBindPhone();
                    // A bound phone on an email account locks the phone row the same way a phone
                    // login does.
                    if (!TextUtils.isEmpty(bindPhone) && !"null".equals(bindPhone)) {
                        noBindIcon.setVisibility(View.GONE);
                        phoneText.setText(user.getBindPhone());
                        rightArrow.setVisibility(View.INVISIBLE);
                        phoneLayout.setClickable(false);
                    }
                }
            } else {
                // Third-party accounts show neither phone nor email; the header shows the
                // login-type icon and the plain nickname instead of a masked account.
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                if (user.getAccountSource() == 1) {
                    accountTypeIcon.setImageResource(R.drawable.select_qq_login);
                } else if (user.getAccountSource() == 2) {
                    accountTypeIcon.setImageResource(R.drawable.select_weibo_login);
                } else {
                    accountTypeIcon.setImageResource(R.drawable.select_wechat_login);
                }
                currentNickName.setText(user.getName());
            }
        }
    }

    /**
     * Opens the shared bottom list for tag over the parent layout. A non-empty originalValue
     * becomes the starting selection with confirm enabled, so confirming without a tap resends the
     * current value; an empty one keeps confirm disabled until an item is tapped. Grades arrive
     * asynchronously through loadGrades, so that list may fill after the popup is shown, while age
     * and gender lists are built at once.
     */
    private void showPickerPopup(String tag, View receptor, final View containerView, String originalValue) {
        pickerType = tag;
        if (TextUtils.isEmpty(originalValue)) {
            setConfirmEnabled(false);
        } else {
            setConfirmEnabled(true);
            selectedValue = originalValue;
        }
        if ("GradeType".equals(tag)) {
            loadGrades();
        } else {
            setupPicker(tag, originalValue);
        }

        popupWindow = new DynamicPopupWindow(this, receptor);
        containerView.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.push_bottom_in));
        popupWindow.showAtLocation((View) findViewById(R.id.ll_parent_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                0);
        // Every dismissal, by any path, disables confirm and clears selectedValue, so a stale
        // choice never carries into the next popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PersonalInfoActivity.this.setConfirmEnabled(false);
            }
        });
        // A click that reaches the receptor view itself plays the slide-out animation and
        // dismisses 200 ms later; dismissing at once would cut the animation off.
        receptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerView.startAnimation(AnimationUtils.loadAnimation(PersonalInfoActivity.this, R.anim.push_bottom_out));
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }
                }, 200);
            }
        });

    }

    /**
     * Builds the fixed age or gender list, binds a new GradeAdapter2 that highlights
     * originalValue, and records that value's position. Any other tag leaves the list and adapter
     * as they were.
     */
    private void setupPicker(String tag, String originalValue) {
        if ("AgeType".equals(tag)) {
            // Sixteen entries: ages 1 to 15 followed by a "15 years plus" entry. Every entry gets
            // id 1, because only the name is sent when the age changes.
            ageList = new ArrayList<Grade>();
            ageList.add(new Grade(1, "1" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "2" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "3" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "4" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "5" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "6" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "7" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "8" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "9" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "10" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "11" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "12" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "13" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "14" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "15" + getResources().getString(R.string.year)));
            ageList.add(new Grade(1, "15" + getResources().getString(R.string.year) + "+"));
            // Replaces the shared adapter field, so later onItemClick highlights are applied to
            // this list.
            adapter = new GradeAdapter2(this, ageList, originalValue);
            listView.setAdapter(adapter);
            // indexOf compares with equals, so whether originalValue is found depends on how Grade
            // defines equality; no match gives -1.
            gradeIndex = ageList.indexOf(new Grade(1, originalValue));
        } else if ("GenderType".equals(tag)) {
            genderList = new ArrayList<Grade>();
            // tv_complete maps the woman label to sex 0 and any other label to 1, so these strings
            // must match R.string.woman and R.string.man exactly.
            genderList.add(new Grade(1, getResources().getString(R.string.man)));
            genderList.add(new Grade(1, getResources().getString(R.string.woman)));
            adapter = new GradeAdapter2(this, genderList, originalValue);
            listView.setAdapter(adapter);
            gradeIndex = genderList.indexOf(new Grade(1, originalValue));
        }
        // Scrolls so the row before the current one sits at the top, leaving the current row
        // second; e.g. index 5 calls setSelection(4), while index 0 or -1 leaves the list
        // unscrolled.
        if (gradeIndex > 0) {
            scrollToGrade(gradeIndex - 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 3 is the crop request started in cropImage.
                case cameraRequestCode:
                    AnalyticsTracker.getInstance(this).trackChangeUserHeadImage();
                    photoPath = photoFile.getAbsolutePath();
                    // The photo is already in photoFile. Crop is tried first; only when no crop
                    // activity exists is the camera's inline "data" bitmap shown and the full file
                    // at photoPath uploaded.
                    if (!cropImage(this, photoFile.getAbsolutePath()) && data != null) {
                        Bitmap imageBitmap = data.getParcelableExtra("data");
                        if (imageBitmap != null) {
                            avatarImage.setImageBitmap(imageBitmap);
                            uploadAvatar(photoPath);
                        }
                    }
                    break;
                case galleryRequestCode:
                    AnalyticsTracker.getInstance(this).trackChangeUserHeadImage();
                    if (data != null) {
                        // The image selector returns its paths under "select_result"; it runs in
                        // single mode, and only the first path is used.
                        List<String> path = data.getStringArrayListExtra("select_result");
                        if (path == null || path.size() == 0) {
                            Toast.makeText(this, getString(R.string.resource_path_not_found), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        photoPath = path.get(0);
                        // Without a crop activity the file is used directly, but only if its name
                        // ends in "jpg" or "png" and it exists on disk.
                        if (!cropImage(this, photoPath) && !TextUtils.isEmpty(photoPath)
                            && (photoPath.endsWith("jpg") || photoPath.endsWith("png"))
                            && new File(photoPath).exists()) {
                            Bitmap fromFileBitmap = AppUtils.getInstance().loadBitmapFromFile(photoPath);
                            if (fromFileBitmap != null) {
                                // Rotates the preview by the angle getImageRotation reports when
                                // that angle is 90, 180 or 270 degrees; any other value leaves the
                                // bitmap as decoded. Only the on-screen bitmap is rotated; the
                                // original file at photoPath is what gets uploaded.
                                int rotateDegree = AppUtils.getInstance().getImageRotation(photoPath);
                                if (rotateDegree == 90) {
                                    fromFileBitmap = AppUtils.getInstance().rotateBitmap(fromFileBitmap, 90);
                                } else if (rotateDegree == 180) {
                                    fromFileBitmap = AppUtils.getInstance().rotateBitmap(fromFileBitmap, 180);
                                } else if (rotateDegree == 270) {
                                    fromFileBitmap = AppUtils.getInstance().rotateBitmap(fromFileBitmap, 270);
                                }
                            }
                            avatarImage.setImageBitmap(fromFileBitmap);
                            uploadAvatar(photoPath);
                        }
                    }
                    break;
                case 3:
                    if (data != null) {
                        // When the crop activity returns the bitmap inline, it is written to
                        // cropUri's path first, so the uploader always reads a file; the upload
                        // happens only if saveBitmap reports success.
                        Bitmap bitmap = data.getParcelableExtra("data");
                        if (bitmap != null) {
                            avatarImage.setImageBitmap(bitmap);
                            if (AppUtils.getInstance().saveBitmap(cropUri.getPath(), bitmap)) {
                                uploadAvatar(cropUri.getPath());
                            }
                        } else {
                            // Otherwise the crop result should be at cropUri. It is decoded only
                            // to check and display it, any exception counts as no image, and the
                            // stream is closed either way.
                            Bitmap bit;
                            InputStream in = null;
                            try {
                                in = getContentResolver().openInputStream(cropUri);
                                bit = BitmapFactory.decodeStream(in);
                            } catch (Exception e) {
                                bit = null;
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (bit != null) {
                                avatarImage.setImageBitmap(bit);
                                uploadAvatar(cropUri.getPath());
                            }
                        }
                    }
                    break;
                case labelRequestCode:
                    // The label editor returns the full selected list under "list". The count is
                    // shown at once, and the attention ids are sent in list order, e.g. labels
                    // with ids 3 and 8 give {3, 8}.
                    List<ChildLabel> labels = (List<ChildLabel>) data.getSerializableExtra("list");
                    showLabelCount(labels);
                    Integer[] idList = new Integer[labels.size()];
                    for (int i = 0; i < labels.size(); i++) {
                        idList[i] = labels.get(i).getAttentionId();
                    }
                    saveLabels(idList);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests the user's own profile, identified by the encrypted, Base64-encoded userId appended
     * to GET_MY_GRADE. It takes the grade list from loadGrades because the profile holds only a
     * grade id, and the grade name has to be looked up there. Without a connected network it shows
     * an error dialog and sends nothing.
     */
    private void fetchUserProfile(final List<Grade> gradeList) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(PersonalInfoActivity.this) == null) {
            showError(getString(R.string.network_error));
            return;
        }

        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET,
            URLS.GET_MY_GRADE + Base64.encode(ResponseDecoder.encrypt(String.valueOf(userId), true)), null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // Responses that arrive while isActivityAlive is false are dropped before any view or
                    // database work.
                    if (!isActivityAlive) {
                        return;
                    }
                    if (ResponseChecker.isError(jsonObject)) {
                        return;
                    }
                    // The response envelope carries the encrypted payload in "Body"; decrypt
                    // yields the profile's JSON object text.
                    String encodeResponse = jsonObject.optString("Body");
                    String body = ResponseDecoder.decrypt(encodeResponse);
                    // The labels field is reset to a new empty list on each profile response.
                    labels = new ArrayList<>();
                    int gradeId;
                    int userID;
                    String userName;
                    String userFullName;
                    String userIconImg;
                    int userGender;
                    String userBirthday;
                    String userPhone;
                    int userLevel;
                    User user = new User();
                    try {
                        JSONObject profile = new JSONObject(body);
                        // optInt and optString give 0 or "" for missing keys instead of throwing.
                        gradeId = profile.optInt("userGrade");
                        userID = profile.optInt("userID");
                        userFullName = profile.optString("userFullName");
                        userName = profile.optString("userNickName");
                        userIconImg = profile.optString("userIcon");
                        userGender = profile.optInt("userSex");
                        userBirthday = profile.optString("userBirthday");
                        userPhone = profile.optString("userPhone");
                        userLevel = jsonObject.optInt("userLevel");
                        user.setUserID(userID);
                        user.setName(userName);
                        user.setImagePath(userIconImg);
                        user.setGender(userGender);
                        user.setAccount(userPhone);
                        user.setAge(pendingAge);

                        String attentionStr = profile.optString("attention");
                        // An empty or malformed "attention" value makes this constructor throw
                        // JSONException, which skips the grade lookup and every database write
                        // below.
                        JSONArray array = new JSONArray(attentionStr);

                        // 显示用户grade
                        for (Grade grade : gradeList) {
                            if (gradeId == grade.getGradeID()) {
                                gradeText.setText(grade.getGradeName());
                                user.setGrade(grade.getGradeName());
                                AppUtils.getInstance().saveIntByKey(PersonalInfoActivity.this, gradeId, userId);
                                PersonalInfoActivity.this.setPendingValue(grade.getGradeName());
                                selectedId = gradeId;
                            }
                        }

                        // The server profile overwrites the stored avatar, name, gender and grade,
                        // while the age written comes from this activity's age field rather than
                        // the response. refreshUserInfo then re-reads the database so the screen
                        // reflects these writes.
                        DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserImgPath(user.getImagePath());
                        DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserName(user.getName());
                        DatabaseHelper.getInstance(PersonalInfoActivity.this).updateUserGenderAndGrade(
                            user.getGender(), PersonalInfoActivity.this.age, user.getGrade()
                        );
                        refreshUserInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Enabling only makes confirm clickable at alpha 0.8. Disabling also clears selectedValue, so
     * a caller that wants a preset selection must assign selectedValue after calling this.
     */
    private void setConfirmEnabled(boolean enabled) {
        if (enabled) {
            completeButton.setClickable(true);
            completeButton.setAlpha(0.8f);
        } else {
            selectedValue = "";
            completeButton.setClickable(false);
            completeButton.setAlpha(0.4f);
        }
    }

    /**
     * Posts the attention ids as "attentionList" in the encoded body. Nothing on screen changes on
     * response, since the caller has already shown the count; a network error is only logged.
     */
    private void saveLabels(final Integer[] list) {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.HANDLE_LABELS, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (ResponseChecker.isError(jsonObject)) {
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("attentionList", list);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Offers camera or gallery as the avatar source in a cancelable list dialog. The camera writes
     * straight into photoFile and returns under cameraRequestCode. The gallery opens the
     * multi-image selector in single mode without a camera tile and returns under
     * galleryRequestCode. If no app handles the request, the error is logged and nothing else
     * happens.
     */
    private void showAvatarPicker(String tag, String originalValue) {
        setConfirmEnabled(false);
        setupPicker(tag, originalValue);
        String methods[] = {
            getResources().getString(R.string.camera_get),
            getResources().getString(R.string.gallery_get)};

        DialogHelper.defaultDialog(this)
            .getBuilder()
            .cancelable(true)
            .canceledOnTouchOutside(true)
            .items(methods)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                    if (position == 0) {
                        try {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, cameraRequestCode);
                        } catch (ActivityNotFoundException e) {
                            Log.e("DreamBook", "IMAGE_CAPTURE ActivityNotFoundException error");
                        }
                    } else if (position == 1) {
                        try {
                            MultiImageSelector.create()
                                .showCamera(false)
                                .single()
                                .origin(new ArrayList<String>())
                                .start(PersonalInfoActivity.this, galleryRequestCode);
                        } catch (ActivityNotFoundException e) {
                            Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Hides the count for a null or empty list; otherwise formats num_label with the size, e.g.
     * three labels pass 3 to the format string.
     */
    private void showLabelCount(List<ChildLabel> labels) {
        if (labels == null || labels.size() == 0) {
            labelCountText.setVisibility(View.GONE);
        } else {
            labelCountText.setText(String.valueOf(getResources().getString(R.string.num_label, labels.size())));
            labelCountText.setVisibility(View.VISIBLE);
        }
    }

    private long lastClickTime = 0;
    @Override
    public void onClick(View v) {
        // Ignores any click within 800 ms of the last accepted one, so a double tap cannot open
        // two popups or send a change twice. The time updates only on accepted clicks: taps at 0
        // and 500 ms run only the first, and a third tap at 900 ms runs.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v == null) {
            return;
        }
        // Defaults for the picker cases; each case fills in only what it needs.
        String gradeListTag = "";
        String originalValue = "";
        View picker = null;
        View container = null;
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.iv_screen_background:
            case R.id.tv_dismiss:
                dismissPopup();
                break;
            case R.id.ll_img:
                showAvatarPicker("AvatarType", "");
                break;
            case R.id.ll_edit_nickname:
                editField = 1;
                // Nickname edits use a dialog instead of the shared popup; editField 1 routes the
                // later display update.
                showNicknameDialog(nicknameText.getText().toString());
                break;
            case R.id.ll_edit_gender:
                editField = 2;
                gradeListTag = "GenderType";
                picker = pickerView;
                container = pickerContainer;
                originalValue = getTextValue(genderText);
                // The gender row re-reads gender from the database instead of relying on the last
                // displayed value.
                gender = DatabaseHelper.getInstance(this).getLoginUserGender() == 0 ? MXRConstant.GENDER_TYPE_ENUM.FEMALE : MXRConstant.GENDER_TYPE_ENUM.MALE;
                showPickerPopup(gradeListTag, picker, container, originalValue);
                break;
            case R.id.ll_edit_age:
                editField = 3;
                gradeListTag = "AgeType";
                picker = pickerView;
                container = pickerContainer;
                // The age popup is seeded with the raw stored age, such as "7" or "15+", not the
                // formatted row text.
                originalValue = age;
                showPickerPopup(gradeListTag, picker, container, originalValue);
                break;
            case R.id.ll_edit_attention:
                AnalyticsTracker.getInstance(this).trackChangeUserAttention();
                openLabelEditor();
                break;
            case R.id.ll_edit_grade:
                editField = 5;
                originalGrade = DatabaseHelper.getInstance(this).getLoginUserGrade();
                gradeListTag = "GradeType";
                picker = pickerView;
                container = pickerContainer;
                // The grade popup is seeded with the row text, which fetchUserProfile or an
                // earlier change has set.
                originalValue = getTextValue(gradeText);
                showPickerPopup(gradeListTag, picker, container, originalValue);
                break;
            case R.id.tv_complete:
                // Confirm dispatches on pickerType. Age sends the label with every occurrence of
                // that literal character removed. Grade sends the id and name that were tapped or
                // preset by fetchUserProfile. Gender sends 0 for the woman label and 1 for
                // anything else, matching showUserInfo's reading of 0 as female.
                if (pickerType.equals("AgeType")) {
                    changeAge(selectedValue.replace("岁", ""));
                } else if (pickerType.equals("GradeType")) {
                    changeGrade(selectedId, selectedValue);
                } else if (pickerType.equals("GenderType")) {
                    if (getResources().getString(R.string.woman).equals(selectedValue)) {
                        changeGender(0);
                    } else {
                        changeGender(1);
                    }
                }
                break;
        }
        
    }

    private void openLabelEditor() {
        Intent intent = new Intent(this, EditMyLabelActivity.class);
        startActivityForResult(intent, labelRequestCode);
    }

    /**
     * Builds a server key of "userIcon/", the user id, an underscore and the current milliseconds,
     * e.g. user 42 gives "userIcon/42_" followed by the time. It then queues the file; the outcome
     * arrives later through complete.
     */
    private void uploadAvatar(String path) {
        uploadPath = "userIcon" + "/" + userId + "_" + System.currentTimeMillis();
        uploader.enqueue(path, uploadPath);
    }

    /**
     * Uses the stored avatar path unless it is empty or one of the markers "register" or "login",
     * which fall back to the default head image; Picasso also shows that default while loading and
     * on failure.
     */
    private void loadAvatar() {
        String imagePath = DatabaseHelper.getInstance(this).getLoginUserImgPath();
        if (!TextUtils.isEmpty(imagePath) && !imagePath.equals("register") && !imagePath.equals("login"))
            Picasso.with(this)
                .load(imagePath)
                .placeholder(R.drawable.head_default)
                .error(R.drawable.head_default)
                .into(avatarImage);
        else {
            avatarImage.setImageResource(R.drawable.head_default);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.lv_grade:
                if (pickerType.equals("GradeType")) {
                    selectedId = gradeList.get(position).getGradeID();
                    selectedValue = gradeList.get(position).getGradeName();
                } else if (pickerType.equals("AgeType")) {
                    selectedId = ageList.get(position).getGradeID();
                    selectedValue = ageList.get(position).getGradeName();
                } else if (pickerType.equals("GenderType")) {
                    selectedId = genderList.get(position).getGradeID();
                    selectedValue = genderList.get(position).getGradeName();
                }
                adapter.setSelectedGrade(selectedValue);
                adapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(selectedValue)) {
                    setConfirmEnabled(true);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews both binds views and starts the first loads, so the layout must be set before
        // it runs.
        setContentView(R.layout.activity_personal_info_layout);
        initViews();
        initUploader();
    }

    @Override
    protected void onDestroy() {
        // Unregisters this activity from the uploader before teardown, then dismisses any error
        // dialog still showing.
        uploader.removeCallback(this);
        super.onDestroy();
        closeErrorDialog();
    }
    
    /**
     * Replaces any nickname dialog still showing with a new one prefilled with the given name.
     */
    private void showNicknameDialog(String initialName) {
        dismissNicknameDialog();
        nicknameDialog = new NicknameDialog(this, initialName);
        nicknameDialog.show();
    }

    private void dismissPopup() {
        // Acts only while the popup is showing; it also hides the dim background and resets
        // confirm.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            screenBackground.setVisibility(View.GONE);
            setConfirmEnabled(false);
        }
    }

    /**
     * Posts the uploaded avatar URL as "logo". Success only shows a toast, because complete writes
     * the URL to the database without waiting for this response.
     */
    private void changeAvatar(final String avatarUrl) {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.CHANGE_AVATAR_ICON, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isActivityAlive) {
                        return;
                    }
                    if (ResponseChecker.isError(jsonObject)) {
                        return;
                    }
                    Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("logo", avatarUrl);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        dismissPopup();
        finish();
    }

    
    private void dismissNicknameDialog() {
        if (nicknameDialog != null && nicknameDialog.isShowing()) {
            nicknameDialog.dismiss();
        }
    }
    
    /**
     * Re-reads the login user from the database and repaints the avatar and fields; showUserInfo
     * skips a null user.
     */
    private void refreshUserInfo() {
        User user = DatabaseHelper.getInstance(this).getLoginUser();
        loadAvatar();
        showUserInfo(user);
    }

    /**
     * Fetches the user's labels only to show how many there are; each array item supplies
     * attentionId and attentionName.
     */
    private void loadLabels() {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_MY_LABEL, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (ResponseChecker.isError(jsonObject)) {
                        return;
                    }
                    String encodeResponse = jsonObject.optString("Body");
                    String body = ResponseDecoder.decrypt(encodeResponse);
                    List<ChildLabel> labels = new ArrayList<ChildLabel>();
                    String labelName = "";
                    try {
                        JSONArray array = new JSONArray(body);
                        for (int i = 0; i < array.length(); i++) {
                            ChildLabel label = new ChildLabel();
                            int labelId = array.optJSONObject(i).optInt("attentionId");
                            labelName = array.optJSONObject(i).optString("attentionName");
                            label.setAttentionId(labelId);
                            label.setAttentionName(labelName);
                            labels.add(label);
                        }
                        showLabelCount(labels);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * 如果errorDialog存在，就关闭
     * 
     */
    public void closeErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    public void scrollToGrade(int index) {
        // setSelection scrolls so the item at index sits at the top of the list.
        listView.setSelection(index);
    }

    /**
     * Posts the userID from the database and the gradeID. On success it stores the grade name and
     * the grade id, updates the row through updateFieldDisplay (which expects editField 5, as set
     * by the grade row), and closes the popup. A server error leaves everything unchanged.
     */
    public void changeGrade(final int gradeId, final String gradeName) {
        MxrJsonRequest changeGradeRequest = new MxrJsonRequest(Request.Method.POST, URLS.CHANGE_GRADE, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isActivityAlive) {
                        return;
                    }
                    if (ResponseChecker.isError(jsonObject)) {
                        return;
                    }

                    // Stores the grade name, not the id, in the login user record; the id is saved
                    // separately through saveIntByKey.
                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserGrade(gradeName);
                    AppUtils.getInstance().saveIntByKey(PersonalInfoActivity.this, gradeId, userId);

                    updateFieldDisplay(gradeName);
                    Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                    dismissPopup();
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // userID is read from the database when the body is built, not from the userId
                // field.
                params.put("userID", DatabaseHelper.getInstance(PersonalInfoActivity.this).getLoginUserId());
                params.put("gradeID", gradeId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(changeGradeRequest);
    }

    /**
     * 缓存用户选择的年级
     * 
     * @param pendingValue
     */
    public void setPendingValue(String pendingValue) {
        this.pendingValue = pendingValue;
        // An empty name keeps the previous selection.
        if (!TextUtils.isEmpty(pendingValue)) {
            selectedValue = pendingValue;
        }
    }

    /**
     * Starts the system crop activity on srcPath, asking for a square 300 by 300 JPEG, with the
     * result returned under request code 3. Returns true if the activity started and false if none
     * handles the crop action; in that case callers use the image uncropped.
     */
    public boolean cropImage(Activity activity, String srcPath) {
        Uri file = Uri.fromFile(new File(srcPath));
        if (file == null) {
            return false;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(file, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // cropUri is the same small.jpg at the root of external storage every time, so each crop
        // overwrites the previous file.
        cropUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        try {
            activity.startActivityForResult(intent, 3);
            return true;
        } catch (ActivityNotFoundException e) {

        }

        return false;
    }

    /**
     * 从服务器读取年级。
     * 
     */
    public void loadGrades() {
        // 检测网络是否连接
        if (DataServiceFacade.getInstance().findConnectedNetwork(PersonalInfoActivity.this) == null) {
            showError(getString(R.string.network_error));
            return;
        }

        // Fetches every grade, rebuilds gradeList and binds it to the shared list with the grade
        // row's text highlighted. It then chains fetchUserProfile, so the profile request runs
        // only after a grade list has been parsed. This runs at start and again each time the
        // grade popup opens.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_GRADE, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isActivityAlive) {
                        return;
                    }
                    if (ResponseChecker.isError(jsonObject)) {
                        return;
                    }
                    String encodeResponse = jsonObject.optString("Body");
                    String body = ResponseDecoder.decrypt(encodeResponse);
                    gradeList = new ArrayList<Grade>();

                    try {
                        JSONArray array = new JSONArray(body);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject gradeJson = array.getJSONObject(i);
                            Grade grade = new Grade();
                            grade.setGradeID(gradeJson.optInt("gradeID"));
                            grade.setGradeName(gradeJson.optString("gradeName"));
                            gradeList.add(grade);
                        }

                        adapter = new GradeAdapter2(PersonalInfoActivity.this, gradeList, getTextValue(gradeText));
                        listView.setAdapter(adapter);
                        // Same positioning as setupPicker: the row before the match goes to the
                        // top, e.g. position 3 calls scrollToGrade(2).
                        gradeIndex = gradeList.indexOf(new Grade(1, getTextValue(gradeText)));
                        if (gradeIndex > 0) {
                            scrollToGrade(gradeIndex - 1);
                        }
                        fetchUserProfile(gradeList);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Posts the userId as a string and the sex as 0 or 1 to the user service's sex endpoint. On
     * success the gender row shows the woman label for 0 or the man label otherwise, the database
     * stores the number, and the popup closes.
     */
    public void changeGender(final int gender) {
        MxrJsonRequest changeGenderRequest = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/update/sex",
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isActivityAlive) {
                        return;
                    }
                    if (ResponseChecker.isError(jsonObject)) {
                        return;
                    }
                    updateFieldDisplay(gender == 0 ? getResources().getString(R.string.woman) : getResources().getString(R.string.man));
                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserGender(gender);
                    Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                    dismissPopup();
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", String.valueOf(DatabaseHelper.getInstance(PersonalInfoActivity.this).getLoginUserId()));
                params.put("sex", gender);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(changeGenderRequest);
    }

    private void initUploader() {
        // One uploader for the activity, registered with this activity as its callback and started
        // at creation.
        uploader = new ImageUploader("userIcon");
        uploader.addCallback(this);
        uploader.start();
    }

    /**
     * 初始化设置图片等
     * 
     */
    private void initViews() {

        divider = findViewById(R.id.line);
        // userId is read here, before any request or upload, since fetchUserProfile, changeGrade's
        // saved id and uploadAvatar all use it.
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        // The picker layout is inflated once and reused for every popup; its buttons and list
        // report to this activity.
        pickerView = LayoutInflater.from(this).inflate(R.layout.grade_listview, null, false);
        pickerContainer = pickerView.findViewById(R.id.ll_listView_view);
        pickerView.findViewById(R.id.fl_edit).setOnClickListener(this);
        listView = (ListView) pickerView.findViewById(R.id.lv_grade);
        listView.setOnItemClickListener(this);
        completeButton = (TextView) pickerView.findViewById(R.id.tv_complete);
        // The toolbar's up arrow finishes with RESULT_OK like back does, but without dismissing
        // the popup.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        photoFile = new File(MXRConstant.PHOTO_TAKE_NAME);
        avatarLayout = findViewById(R.id.ll_img);
        avatarImage = (ImageView) findViewById(R.id.civ_img);
        nicknameLayout = findViewById(R.id.ll_edit_nickname);
        nicknameText = (TextView) findViewById(R.id.tv_edit_nickname);
        genderLayout = findViewById(R.id.ll_edit_gender);
        genderText = (TextView) findViewById(R.id.tv_edit_gender);
        ageLayout = findViewById(R.id.ll_edit_age);
        ageText = (TextView) findViewById(R.id.tv_age);
        phoneLayout = findViewById(R.id.fl_edit_phonenum);
        phoneText = (TextView) findViewById(R.id.tv_edit_phonenum);
        noBindIcon = (ImageView) findViewById(R.id.iv_no_bind);
        rightArrow = (ImageView) findViewById(R.id.iv_right);
        emailLayout = findViewById(R.id.fl_edit_email);
        emailText = (TextView) findViewById(R.id.tv_edit_email);
        gradeLayout = findViewById(R.id.ll_edit_grade);
        gradeText = (TextView) findViewById(R.id.tv_edit_grade);
        attentionLayout = findViewById(R.id.ll_edit_attention);
        labelCountText = (TextView) findViewById(R.id.tv_edit_attention1);
        labelLayout = findViewById(R.id.ll_label);
        informationLayout = findViewById(R.id.ll_edit_information);

        pickerView.findViewById(R.id.tv_dismiss).setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        gradeLayout.setOnClickListener(this);
        attentionLayout.setOnClickListener(this);
        informationLayout.setOnClickListener(this);
        currentAccountLayout = findViewById(R.id.fl_current_account);
        accountTypeIcon = (ImageView) findViewById(R.id.iv_account_type);
        currentNickName = (TextView) findViewById(R.id.tv_current_nick_name);
        screenBackground = (ImageView) findViewById(R.id.iv_screen_background);
        screenBackground.setOnClickListener(this);
        parentAvatarLayout = findViewById(R.id.ll_parent_avatar);
        // Starts with confirm disabled, shows the locally stored user, then begins the grade
        // request (with the chained profile request) and the label request.
        setConfirmEnabled(false);
        refreshUserInfo();
        loadGrades();
        loadLabels();
    }

    @Override
    public void progress(String key, double percent) {

    }

    @Override
    public void complete(String key, boolean success) {
        // On success, builds the public URL from AVATAR_IMAGE_URL plus key, sends it to the server
        // and stores it locally at once. A failed upload changes nothing, and the preview set
        // earlier stays on screen.
        if (success) {
            changeAvatar(MXRConstant.AVATAR_IMAGE_URL + key);
            DatabaseHelper.getInstance(this).updateLoginUserImgPath(MXRConstant.AVATAR_IMAGE_URL + key);
        }
    }

    /**
     * Applies a successful change to the row that editField selects and records an analytics
     * event; values outside 1 to 5 change nothing.
     */
    public void updateFieldDisplay(String newValue) {
        switch (editField) {
            case 1:
                AnalyticsTracker.getInstance(this).trackChangeUserNickName();
                nicknameText.setText(newValue);
                // Third-party accounts also show the nickname in the account header, as
                // showUserInfo does.
                if (accountSource != 0) {
                    currentNickName.setText(newValue);
                }
                return;
            case 2:
                AnalyticsTracker.getInstance(this).trackChangeUserGender();
                genderText.setText(newValue);
                return;
            case 3:
                AnalyticsTracker.getInstance(this).trackChangeUserAge();
                // age is updated so a reopened age popup is seeded with the new value; "15+" gets
                // the same formatting as in showUserInfo.
                age = newValue;
                if ("15+".equals(newValue)) {
                    ageText.setText("15" + getString(R.string.year) + "+");
                } else {
                    ageText.setText(age + getString(R.string.year));
                }
                return;
            case 4:
                AnalyticsTracker.getInstance(this).trackBindPhone();
                phoneText.setText(newValue);
                // A newly bound phone locks the row exactly as showUserInfo does for a known
                // phone.
                phoneLayout.setClickable(false);
                rightArrow.setVisibility(View.INVISIBLE);
                noBindIcon.setVisibility(View.GONE);
                return;
            case 5:
                AnalyticsTracker.getInstance(this).trackChangeUserGrade();
                gradeText.setText(newValue);
                return;
        }
    }

    public void showError(String error) {
        // Empty messages are ignored; the dialog reference is kept so closeErrorDialog can dismiss
        // it.
        if (!TextUtils.isEmpty(error)) {
            errorDialog = AppUtils2.getInstance().showToast(this, error);
        }
    }

    /**
     * When no network is connected this shows a toast, where the grade and profile loads show an
     * error dialog. On success the age is stored and shown, the popup closes, and a
     * "refresh_banner" broadcast goes out for any receiver that depends on age.
     */
    public void changeAge(final String age) {
        // 检测网络是否连接
        if (DataServiceFacade.getInstance().findConnectedNetwork(PersonalInfoActivity.this) == null) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.SAVE_AGE, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isActivityAlive) {
                        return;
                    }
                    if (ResponseChecker.isError(jsonObject)) {
                        // On a server error the message from the response header is shown, and
                        // nothing is stored.
                        ResponseHeader header = ResponseChecker.parseHeader(jsonObject);
                        AppUtils2.getInstance().showToast(PersonalInfoActivity.this, header.getErrMsg());
                        return;
                    }

                    // Stores the raw value, e.g. "15+" rather than the "16" that was posted.
                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserExtStr2(age);
                    updateFieldDisplay(age);
                    Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                    dismissPopup();
                    Intent intent = new Intent();
                    intent.setAction("refresh_banner");
                    sendBroadcast(intent);

                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // "15+" is posted as "16" and other values are posted unchanged; e.g. "7" posts 7.
                String realAge = age.equals("15+") ? "16" : age;
                params.put("age", realAge);

                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent's pause and resume calls bracket each visible period of this screen for
        // session analytics.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
