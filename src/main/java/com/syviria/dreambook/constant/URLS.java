/*
 * Holds every server endpoint the app calls, built once at class load by joining strings onto one
 * base. SERVER is resolved first, the private section bases (CORE, COMMUNITY, HTML, FILES,
 * SERVICES) hang under it, and each public constant hangs under one of those. All are static
 * finals fixed during initialisation, so setting the property after the class has loaded moves
 * none of them. route() is the one method used at run time: it swaps the host of a full url for
 * the raw property, apart from the fallback host the constants use.
 */
package com.syviria.dreambook.constant;

/**
 * Server addresses. Every base comes from the "dreambook.server" system property (for example
 * "http://127.0.0.1:43125"), read when this class loads; without it a placeholder host is used.
 * Some values are String.format patterns and some end inside a query, as their callers append.
 */
public class URLS {

    /**
     * Read twice at class load: once through server(), which falls back to a fixed host, and once
     * raw for ROUTE_BASE, which stays null when the property is unset.
     */
    private static final String SERVER_PROPERTY = "dreambook.server";

    /**
     * Static fields initialise in text order, so this must stay above every constant that
     * concatenates SERVER.
     */
    private static final String SERVER = server();
    /** The setting as the bases above read it, so that route keeps to the same server. */
    private static final String ROUTE_BASE = System.getProperty(SERVER_PROPERTY);
    /**
     * Section bases have no trailing slash, so every path joined to them starts with "/": for a
     * base B, CORE is B + "/core" and a route such as SIGN is B + "/core/sign".
     */
    private static final String CORE = SERVER + "/core";
    private static final String COMMUNITY = SERVER + "/community";
    private static final String HTML = SERVER + "/html";
    private static final String FILES = SERVER + "/files";
    private static final String SERVICES = SERVER + "/Services";

    /**
     * BASIC_URL is SERVER itself; MXRConstant.EXAM_qrcode appends "/exam/share.html?qaId=" to it,
     * so the exam share code follows the same server setting.
     */
    public static final String BASIC_URL = SERVER;
    public static final String USER_URL = SERVER + "/user";
    public static final String SEARCH_URL = SERVER + "/search";

    // SOAP-like services
    public static final String OLD_URL = SERVICES + "/UserService.asmx";
    /**
     * Like its neighbours, GET_CATEGORIES_BY_TAG resolves to an .asmx path under SERVICES, not to
     * a CORE route.
     */
    public static final String ACTIVATE = SERVICES + "/ActivateService.asmx";
    public static final String GET_CATEGORIES_BY_TAG = SERVICES + "/BookService.asmx";
    public static final String MY_URL = SERVICES + "/PurchaseService.asmx";
    public static final String AVATAR_URL = SERVICES + "/ImageService.asmx";

    // user and device
    public static final String FIRST_INSTALL = CORE + "/device/install";
    /**
     * Account routes sit directly under SERVER + "/user", while SAVE_AGE and the grade and label
     * routes below sit under CORE.
     */
    public static final String FIRST_LOGIN = USER_URL + "/login/first";
    public static final String BIND_DEVICE = USER_URL + "/bind/device";
    public static final String BIND_LOGIN = USER_URL + "/bind/login";
    public static final String UNBIND = USER_URL + "/unbind";
    public static final String CHECK_PASSWORD = USER_URL + "/check/password";
    public static final String CHANGE_USER_PHONE = USER_URL + "/update/mobile";
    public static final String CHANGE_AVATAR_ICON = USER_URL + "/update/icon";
    public static final String CHANGE_GRADE = USER_URL + "/update/grade";
    public static final String CHANGE_SEX_AGE_GRADE = USER_URL + "/update/info";
    /**
     * Ends at "uid=", so the caller appends the user id as the last query value; the same holds
     * for every constant here ending in "=", such as GET_MY_GRADE, GET_COIN_WAY and GETTAGLIST.
     */
    public static final String GET_USER_INFO = USER_URL + "/info?uid=";
    public static final String GET_USER_INFO_NEW = USER_URL + "/info/detail";
    public static final String SAVE_AGE = CORE + "/user/age";
    public static final String GET_GRADE = CORE + "/grade/list";
    public static final String GET_MY_GRADE = CORE + "/grade/my?uid=";
    public static final String GET_NAVIGATION_LABELS = CORE + "/labels/navigation";
    public static final String UPLOAD_LABELS = CORE + "/labels/upload";
    public static final String GET_MY_LABEL = CORE + "/labels/my";
    public static final String HANDLE_LABELS = CORE + "/labels/handle";
    public static final String SIGN = CORE + "/sign";
    public static final String GET_SING_DAYS = CORE + "/sign/days";
    public static final String NOTIFICATION_COUNT = CORE + "/notification/count";
    public static final String FEEDBACK = CORE + "/feedback";
    public static final String UPDATE_UNREAD_COUNT = CORE + "/message/unread/update";
    public static final String HANDLE_MESSAGE = CORE + "/message/handle";
    public static final String MAGIC_LAMP_URL = CORE + "/magic/lamp";
    /**
     * Two %s filled in order, user then type: String.format(QINIU_UPLOADTOKEN, "7", "avatar")
     * gives CORE + "/upload/token?user=7&type=avatar".
     */
    public static final String QINIU_UPLOADTOKEN = CORE + "/upload/token?user=%s&type=%s";
    public static final String UPLOAD_FILE = CORE + "/upload/file";

    // coins, diamonds, invites
    public static final String GET_REST_MXB = CORE + "/coin/rest";
    public static final String MYCOIN_READ = CORE + "/coin/read";
    public static final String GET_COIN_WAY = CORE + "/coin/way?userId=";
    public static final String COIN_MXZ_LIST = CORE + "/diamond/list";
    public static final String COIN_CHANGE_MXZ_LIST = CORE + "/diamond/exchange";
    public static final String COIN_ALIPAY_ORDER = CORE + "/diamond/order/alipay";
    public static final String MXZ_RODER_NUM = CORE + "/diamond/order/wechat";
    public static final String PAID_STANDARD_URL = CORE + "/diamond/paid";
    public static final String DIY_UPLOAD_COIN = CORE + "/diy/coin";
    public static final String DIY_UPLOAD_CANCEL_COIN = CORE + "/diy/coin/cancel";
    public static final String GET_INVITE_CONTENT = CORE + "/invite/content";
    public static final String INVITE_CHECK_MONEY = CORE + "/invite/check";
    public static final String GET_SHARE_CONTENT = CORE + "/share/content";
    public static final String STATISTIC_SHARE = CORE + "/share/statistic";
    public static final String TOPIC_SHARE_STATISTICS = CORE + "/share/topic";

    // books and store
    public static final String GETTAGLIST = CORE + "/bookstore/tags?appType=";
    /**
     * Entries ending in "/" (this, GET_FLOOR_BOOKS, GET_BOOK_DETAIL, EXAM and the like) take a
     * path segment such as an id appended directly, with no extra slash.
     */
    public static final String GET_BANNER_LIST = CORE + "/bookstore/banners/";
    /**
     * One %s inside the path: String.format(GET_CATEGORY_DATA, "12") gives CORE +
     * "/bookstore/category/12/books".
     */
    public static final String GET_CATEGORY_DATA = CORE + "/bookstore/category/%s/books";
    public static final String GET_BOOK_CATEGORY = CORE + "/bookstore/categories";
    public static final String GET_BOOKS_BY_TAGID = CORE + "/bookstore/tag";
    public static final String GET_BOOK_INFOS = CORE + "/bookstore/topic/books";
    public static final String GET_FLOOR_BOOKS = CORE + "/bookstore/floor/";
    public static final String SPECIAL_TOPIC_BOOK_URL = CORE + "/bookstore/special";
    public static final String GET_RECOMMEND_TOPIC = CORE + "/bookstore/recommend";
    public static final String NEW_SEARCH_HOME_DAZHONG = CORE + "/search/books";
    public static final String GET_SEARCH_LEAD = CORE + "/search/lead";
    public static final String GET_BOOK_DETAIL = CORE + "/book/detail/";
    public static final String GET_BOOK_FROM_BARCODE = CORE + "/book/barcode";
    public static final String GET_PREVIEW_BOOK_FROM_PLANAR_BARCODE = CORE + "/book/preview/";
    public static final String GET_BOOK_DOWNLOAD_BEFORE = CORE + "/book/predownload/";
    public static final String GET_NEW_DOWNLOAD_LIST = CORE + "/book/filelist/";
    public static final String GET_BOOK_PURCHASE_MODE = CORE + "/book/purchase/mode/";
    public static final String GET_BOOK_TIMES = CORE + "/book/times/";
    public static final String GET_RANK_INFO = CORE + "/book/rank/";
    public static final String PURCHASE_BOOK = CORE + "/book/purchase";
    public static final String CHECK_BOOK_STATUS = CORE + "/book/status";
    public static final String ADD_DOWNLOAD_RECORD = CORE + "/book/download/record";
    public static final String ADD_DOWNLOAD_RECORD_NEW = CORE + "/book/download/record/new";
    public static final String DOWNLOADED_LOG = CORE + "/book/download/log";
    public static final String BOOK_DELETE_PAGE_URL = CORE + "/book/page/";
    public static final String GET_DIY_BASE_INFO = CORE + "/diy/base";
    public static final String UNLOAD_DIYBOOK = CORE + "/diy/unload";
    public static final String DELETE_DIYBOOK = CORE + "/diy/delete";
    public static final String ADVERT_URL = CORE + "/advert";
    public static final String GET_KNOWLEDGE_TREE_INFO = CORE + "/knowledge/tree?bookGuid=";
    public static final String KNOWLEDGE_TEST_COUNT = CORE + "/knowledge/test/count";
    public static final String KNOWLEDGE_TEST_RECORD = CORE + "/knowledge/test/record";
    public static final String KNOWLEDGE_TEST_DELETE_RECORD = CORE + "/knowledge/test/record/delete";
    public static final String EXAM = CORE + "/exam/";

    // comments, replies, letters
    public static final String GET_COMMENT = CORE + "/comment/list";
    public static final String COMMENT_BOOK_MOBILE = CORE + "/comment/book";
    public static final String COMMENT_REPLY_MOBILE = CORE + "/comment/reply";
    public static final String COMMENT_MY_COMMENT = CORE + "/comment/my";
    public static final String COMMENT_COMMENT_DELETE = CORE + "/comment/delete";
    public static final String COMMENT_REPLY_DELETE = CORE + "/comment/reply/delete";
    public static final String COMMENT_REPLY_INFO = CORE + "/comment/reply/info";
    public static final String COMMENT_REPLY_MESSAGE = CORE + "/comment/reply/message";
    public static final String COMMENT_REPLY_REPORT = CORE + "/comment/reply/report";
    public static final String PRAISE_BOOK_COMMENT = CORE + "/comment/praise";
    public static final String CANCEL_PRAISE_BOOK_COMMENT = CORE + "/comment/praise/cancel";
    public static final String INFORM_BOOK = CORE + "/comment/inform";
    public static final String GET_INFORM = CORE + "/comment/inform/reasons";
    public static final String REPLY_MESSAGE = CORE + "/message/reply";
    public static final String MESSAGE_NOTICE_COMMENT_DELETE = CORE + "/message/comment/delete";
    public static final String MESSAGE_NOTICE_REPLY_DELETE = CORE + "/message/reply/delete";
    public static final String MESSAGE_NOTICE_PRAISE = CORE + "/message/praise";
    public static final String MESSAGE_NOTICE_PRAISE_CANCEL = CORE + "/message/praise/cancel";
    public static final String MESSAGE_NOTICE_PRAISE_CHECK = CORE + "/message/praise/check";
    public static final String FRIEND_LIST = CORE + "/letter/friends";
    public static final String PRIVATE_LETTER_LIST = CORE + "/letter/list";
    public static final String PRIVATE_LETTER_REPLY = CORE + "/letter/reply";
    public static final String PRIVATE_LETTER_DELETE = CORE + "/letter/delete";
    public static final String PRIVATE_LETTER_CONTENT_PAGE = CORE + "/letter/content";
    public static final String PRIVATE_LETTER_CONTENT_DELETE = CORE + "/letter/content/delete";
    public static final String SHARE_IMAGE_TO_LETTER = CORE + "/letter/share/image";
    public static final String SHARE_TO_FRIENDS = CORE + "/letter/share/friends";
    public static final String SHARE_TO_CIRCLE = CORE + "/letter/share/circle";

    // dream moments
    public static final String GET_DYNAMIC_LIST = COMMUNITY + "/dynamics?uid=";
    /**
     * The feed routes end in "?uid=" and take the user id appended; the "more" and "count"
     * variants differ only in their path.
     */
    public static final String LOAD_MORE_DYNAMIC = COMMUNITY + "/dynamics/more?uid=";
    public static final String REFRESH_DYNAMIC_COUNT = COMMUNITY + "/dynamics/count?uid=";
    public static final String GET_MT_DYNAMIC_LIST = COMMUNITY + "/dynamics/my?uid=";
    public static final String LOAD_MORE_MY_DYNAMIC = COMMUNITY + "/dynamics/my/more?uid=";
    public static final String MY_REFRESH_DYNAMIC_COUNT = COMMUNITY + "/dynamics/my/count?uid=";
    /**
     * Format first, then append: String.format(DELETE_DYNAMIC, "5") + "9" yields COMMUNITY +
     * "/dynamic/5?uid=9"; appending first would leave the id to be read as part of the format
     * pattern.
     */
    public static final String DELETE_DYNAMIC = COMMUNITY + "/dynamic/%s?uid=";
    /**
     * Two %s, filled in order: the dynamic id in the path, then the comment id in the query.
     */
    public static final String DELETE_DYNAMIC_COMMENT = COMMUNITY + "/dynamic/%s/comment?commentId=%s";
    /**
     * These three constants hold the same string, COMMUNITY + "/dynamic/"; each caller supplies
     * the rest of its route, so they differ only by name.
     */
    public static final String GET_DYNAMIC_COMMENT = COMMUNITY + "/dynamic/";
    public static final String GET_DYNAMIC_PRAISE_LIST = COMMUNITY + "/dynamic/";
    public static final String CANCEL_DYNAMIC_PRAISE_URL = COMMUNITY + "/dynamic/";
    public static final String DYNAMIC_PRAISE_URL = COMMUNITY + "/dynamic/praise";
    public static final String FORWARD_DYNAMIC_URL = COMMUNITY + "/dynamic/forward";
    public static final String PUBLISH_DYNAMIC_URL = COMMUNITY + "/dynamic/publish";
    public static final String PUBLISH_DYNAMIC_COMMENT = COMMUNITY + "/dynamic/comment";
    public static final String REPLY_DYNAMIC_COMMENT = COMMUNITY + "/dynamic/comment/reply";
    public static final String DYNAMIC_COMMENT_PRAISE = COMMUNITY + "/dynamic/comment/praise";
    public static final String CANCEL_DYNAMIC_COMMENT_PRAISE = COMMUNITY + "/dynamic/comment/praise/cancel";
    public static final String INFORM_DYNAMIC = COMMUNITY + "/dynamic/inform";
    public static final String INFORM_DYNAMIC_COMMENT = COMMUNITY + "/dynamic/comment/inform";
    public static final String NOT_INTEREST_USER_DYNAMIC = COMMUNITY + "/dynamic/uninterested?uid=";
    public static final String GET_PRAISE = COMMUNITY + "/praises?userId=";
    public static final String GET_HOT_TOPIC_URL = COMMUNITY + "/topics/hot";
    public static final String QUERY_TOPIC_URL = COMMUNITY + "/topics/query?name=";
    public static final String GET_SORT_DYNAMIC = COMMUNITY + "/topics/sort";
    public static final String GET_TOPIC_DATA_FROM_NAME_URL = COMMUNITY + "/topic/byname";
    /**
     * The %s is the topic in the path; the uid is appended after formatting, as with
     * DELETE_DYNAMIC.
     */
    public static final String REFRESH_TOPIC_DYNAMIC = COMMUNITY + "/topic/%s/dynamics?uid=";
    public static final String LOAD_MORE_TOPIC_DYNAMIC = COMMUNITY + "/topic/%s/dynamics/more?uid=";
    /**
     * The bare server root, like BASIC_URL; ACTIVATION_URL below is likewise the bare HTML base.
     */
    public static final String TOPIC_SHARE_URL = SERVER;

    // web pages and files
    public static final String ACTIVATION_URL = HTML;
    /**
     * Ends in "?", so the caller adds the whole query string with no leading "?" or "&";
     * ACTIVATE_SATETY_URL works the same way.
     */
    public static final String ACTIVATE_URL = HTML + "/activate.html?";
    public static final String ACTIVATE_SATETY_URL = HTML + "/activate/safety.html?";
    /**
     * Already carries a query parameter, so anything appended here must begin with "&"; the same
     * applies to RANK_URL, the two coupon pages, SHARE_CONTENT_HTML and SHARE_BOOKSTORE_HTML.
     */
    public static final String ACTIVATE_PAGE = HTML + "/activate/page.html?device_type=android";
    public static final String AGREEMENT_WEBSITE = HTML + "/agreement.html";
    public static final String DECLARE_WEBSITE = HTML + "/declare.html";
    public static final String UPLOAD_PROTOCOL_WEBSITE = HTML + "/upload/protocol.html";
    public static final String COIN_EARN_EXPLAIN = HTML + "/coin/explain.html";
    public static final String RECHARGE_DIAMONDS_LIST = HTML + "/diamond/recharge.html?diamonds=";
    public static final String RANK_URL = HTML + "/rank.html?device_type=android";
    public static final String USER_CHANNEL_URL = HTML + "/coupon.html?type=channel";
    public static final String USER_COUPON_URL = HTML + "/coupon.html?type=coupon";
    public static final String INVITE_LIST = HTML + "/invite/list.html?user_id=";
    public static final String JYS_UPLOAD_SUCCESS = HTML + "/diy/uploaded.html?result=";
    public static final String SHARE_CONTENT_HTML = HTML + "/share.html?device_type=android";
    public static final String SHARE_BOOKSTORE_HTML = HTML + "/bookstore.html?device_type=android";
    /**
     * A fixed FILES path, separate from MXRConstant.LETTER_IMAGE_URL, the field of the same name
     * that is reassigned at run time.
     */
    public static final String LETTER_IMAGE_URL = FILES + "/letter/";
    /** The upload host's folder that ShareActivity's videos go to (ImageUploader "bookShareVideo", "shareVideo/"). */
    public static final String SHARE_VIDEO = SERVER + "/qiniu/bookShareVideo/shareVideo/";

    /**
     * Null and "" both select the fallback host; any other value is used as given, with no check
     * of its form.
     */
    private static String server() {
        String base = System.getProperty(SERVER_PROPERTY);
        return base == null || base.isEmpty() ? "http://api.dreambook.example" : base;
    }

    /**
     * With the server setting present, replaces the scheme://host[:port] of any absolute url with
     * it, so the literal hosts the code names reach the same server; otherwise returns url as is.
     */
    public static String route(String url) {
        // Reads ROUTE_BASE, not SERVER, so with no property set the fallback host is never written
        // into urls and they pass through unchanged.
        String base = ROUTE_BASE;
        if (url == null || base == null || base.isEmpty()) {
            return url;
        }
        // A url without "://", such as a relative path or an empty string, has no host to swap and
        // is returned as is.
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int end = scheme + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        // When the url is only scheme and host, end reaches its length and the result is the base
        // alone; any path inside the base stays in front of the remainder.
        return base + url.substring(end);
    }
}
