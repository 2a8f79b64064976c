package com.syviria.dreambook.constant;

import android.os.Environment;

import java.io.File;

/**
 * App-wide constants: the storage layout under external storage, ids and texts, and the enums the
 * reading, store and account code switch on.
 */
public class MXRConstant {

    // Every directory constant ends in "/", so callers append names directly.
    public static final String APP_ROOT_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "DreamBook" + File.separator;
    public static final String IMAGE_ROOT_PATH = APP_ROOT_PATH + "Images/";
    public static final String COMMON_PATH = APP_ROOT_PATH + "Common/";
    public static final String SCREEN_SHOT_PATH = APP_ROOT_PATH + "ScreenShots/";
    public static final String DREAM_COMMENT_ROOT_PATH = APP_ROOT_PATH + "DreamComment/";

    public static final String MARKERS_NAME = "markers";
    public static final String MARKER_CONFIG_PATH = MARKERS_NAME + File.separator + "config.json";

    public static final String SHARED_PICTURE = APP_ROOT_PATH + "shared_picture.jpg";
    public static final String PHOTO_TAKE_NAME = APP_ROOT_PATH + "photo_take.jpg";
    public static final String EXAM_DREAM = IMAGE_ROOT_PATH + "exam_dream.png";
    public static final String EXAM_TEXT_OUT = IMAGE_ROOT_PATH + "exam_text_out.png";
    public static final String EXAM_WORNG_OUT = IMAGE_ROOT_PATH + "exam_wrong_out.png";
    public static final String PASS_THROUGH_DREAM = IMAGE_ROOT_PATH + "pass_through_dream.png";
    public static final String PASS_THROUGH_OUT = IMAGE_ROOT_PATH + "pass_through_out.png";

    // Local data files. DYNAMIC_LOCAL_DATA_FILE is formatted with the user id. ClearCacheDialog
    // tells the topic file from the comment folders by the "TopicData" in its name.
    public static final String BOOK_STORE_DATA_FILE = APP_ROOT_PATH + "BookStoreData/bookstore.json";
    public static final String DYNAMIC_LOCAL_DATA_FILE = APP_ROOT_PATH + "DreamMoments/dynamic_%d.json";
    public static final String RECOMMEND_TOPIC_LOCAL_DATA_FILE = APP_ROOT_PATH + "DreamMoments/RecommendTopicData.json";
    public static final String UNUPLOAD_DYNAMIC_DATA_FILE = APP_ROOT_PATH + "Upload/unupload_dynamic.json";
    public static final String UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE = APP_ROOT_PATH + "Upload/unupload_dynamic_comment.json";
    public static final String UNUPLOAD_BOOK_COMMENT_DATA_FILE = APP_ROOT_PATH + "Upload/unupload_book_comment.json";
    public static final String UNUPLOAD_USER_COMMENT_DATA_FILE = APP_ROOT_PATH + "Upload/unupload_user_comment.json";

    // Image url prefixes: ImageUploader sets each from the cdnAddr and folder of the upload-token
    // reply before the upload whose key is appended to it.
    public static String DYNAIC_IMAGE_URL = "";
    public static String LETTER_IMAGE_URL = "";
    public static String VIDEO_IMAGE_URL = "";
    public static String AVATAR_IMAGE_URL = "";
    public static String SCREENSHOT_IMAGE_URL = "";

    // The exam share code carries the exam page address; the question id follows "qaId=".
    public static final String EXAM_qrcode = URLS.BASIC_URL + "/exam/share.html?qaId=";

    public static final String MXR_APPID = "10001";
    public static final String MXR_CORP_NAME = "Dream Book";
    public static final String SHARE_TITLE = "Dream Book";
    public static final String TOPIC_TITLE = "Dream Book - ";

    // Set when the application terminates.
    public static boolean exist = false;

    public enum READ_TYPE {
        ONLINE, OFFLINE, ONLINE_PAINT
    }

    public enum NORMAL_BOOK_READ_TYPE {
        UN_KOWN, OFFLINE, ONLINE, ONLINE_PAINT
    }

    public enum ACCOUNT_TYPE {
        ECNU_ACCOUNT
    }

    public enum ACCOUNT2_TYPE {
        UN_KNOW, ECNU_ACCOUNT, ECNU_RELATE_ACCOUNT
    }

    public enum BOOK_TYPE {
        NORMAL_BOOK, DIY_BOOK, HAND_DRAW_ACTIVE_BOOK, HAND_DRAW_INACTIVE_BOOK, CARD_DABAIKE,
        COLOR_EGG_BOOK, CURRICULUM_SCHEDULE
    }

    public enum BOOK_MODE_TYPE {
        UN_KNOW, OLD_BOOK, NEW_BOOK
    }

    public enum ACTION_TYPE {
        UN_KNOW, DE_ACTION_AUDIO, DE_ACTION_2D_IMAGE, DE_ACTION_2D_VIDEO, DE_ACTION_3D_BUTTON,
        DE_ACTION_3D_MODEL, DE_ACTION_3D_COMMON_MODEL, DE_ACTION_WEBSITE, DE_ACTION_360_SCENE_IMAGE,
        DE_ACTION_GAME, DE_ACTION_FACE_RECORD, DE_ACTION_COMMENT
    }

    // The names are also the prefixes of event keys ("DE_EVENT_TRACKED+<marker id>").
    public enum EVENT_TYPE {
        DE_EVENT_TRACKED, DE_EVENT_TOUCH_BUTTON, DE_EVENT_TOUCH_ZONE_BUTTON, DE_EVENT_TOUCH_MODEL,
        DE_EVENT_TOUCH_360_SCENE
    }

    public enum AD_TYPE {
        UN_KNOW, WEBSITE, APP
    }

    public enum AUDIO_TYPE {
        UN_KNOW, DEFAULT, CUSTOM, DIY_DEFAULT
    }

    public enum BANNER_TYPE {
        UN_KNOW, WEB, BANNER, SEARCH, TOPIC, SPECIAL_TOPIC, QA, FAIL
    }

    public enum CARD_TYPE {
        COGNITION, LISTEN, LOOK, BAIKE
    }

    public enum EDIT_TYPE {
        EDIT, UN_EDIT
    }

    public enum GENDER_TYPE_ENUM {
        MALE, FEMALE
    }

    public enum HELP_TYPE {
        HELP_01, HELP_02, HELP_03, HELP_05, HELP_07, HELP_08
    }

    public enum HINT_TYPE {
        HAND_DRAW_BOOK, FOUR_D_BOOK, PUZZLE_BOOK
    }

    public enum HTTP_STATE_TYPE {
    }

    public enum IMAGE_ANIM_TYPE {
        ADD_IMAGE, ADD_DIY, CHANGE_MARKER
    }

    public enum LINE_COUNT_TYPE {
        UN_KNOW, LINE_2
    }

    public enum MODEL_TYPE {
        UN_KNOW, MODEL, GAME
    }

    public enum RETURN_TYPE {
        UN_KNOW, OFFLINE_4D_CLICK, SHOW_TRAIN_MARKER
    }

    public enum UNITY_RECORD_TYPE {
        TAKE_PHOTO, TAKE_PHOTO_SHARE, RECORD_VIDEO
    }

    public enum UNITY_SHARE_TYPE {
        TAKE_PHOTO, SHOW_PHOTO, TAKE_PHOTO_SHARE
    }
}
