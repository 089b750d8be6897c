/*
 * Declares one class of public static String fields and no methods, so nothing in it links one
 * field to another or requires any order of use. Most values are lower-case, underscore-separated
 * tokens starting with "wn_". Later groups use "menu_", bare words, digit strings, Chinese words,
 * or values with capitals or a hyphen. Several fields share one string, so a value seen at run
 * time does not identify the field that supplied it. No field is final or volatile, so an
 * assignment changes what later reads return, and a write on one thread is not guaranteed to be
 * seen at once by another.
 */
package com.iqiyi.amoeba.common.stats;

/**
 * All members are static, so an instance made through the implicit constructor carries nothing.
 * Because the fields are not final they are not constant expressions: their text is not inlined
 * into other classes, and none can be a switch case label. Callers have to compare them with
 * equals or look them up in a map.
 */
public class TrackingKeys {
    /**
     * Longer keys extend a shorter one with "_" and a segment: yqaz holds "wn_yqaz", and this
     * field, yqazQdh and yqazYdh add "_rd", "_qdh" and "_ydh". So startsWith("wn_yqaz") matches
     * all four, startsWith("wn_yqaz_") matches only the three longer ones, and equals picks
     * exactly one.
     */
    public static String yqazRd = "wn_yqaz_rd";

    /**
     * wycXzwj, wycTjfx, wycQhms, wycDirect and wycYjsan begin with this value plus "_". fsWyc
     * ("wn_fs_wyc") and zcdWyc ("wn_zcd_wyc") only end with "_wyc", so grouping by prefix and
     * grouping by suffix give different sets.
     */
    public static String wyc = "wn_wyc";

    public static String wycXzwj = "wn_wyc_xzwj";

    /**
     * The "wn_bdwj_" keys have parallels that swap the second segment for "fswj" or "yjswj", such
     * as fswjTpXjzp ("wn_fswj_tp_xjzp"). The image key of the "yjswj" set is "wn_yjswj_tp", with
     * no "_xjzp". Swapping only the second segment of this value therefore gives
     * "wn_yjswj_tp_xjzp", which no field holds.
     */
    public static String bdwjTpXjzp = "wn_bdwj_tp_xjzp";

    public static String bdwjSp = "wn_bdwj_sp";

    public static String bdwjYp = "wn_bdwj_yp";

    /**
     * Differs from bdwjYyWaz ("wn_bdwj_yy_waz") only in the first letter of the last segment, so
     * startsWith("wn_bdwj_yy_") matches both. The same yaz/waz pairing recurs in
     * fswjYyYaz/fswjYyWaz and yjswjYyYaz/yjswjYyWaz.
     */
    public static String bdwjYyYaz = "wn_bdwj_yy_yaz";

    public static String bdwjWj = "wn_bdwj_wj";

    /**
     * Starts with "wm_" where its neighbours start with "wn_", so startsWith("wn_") does not match
     * it. It also shares no prefix with fsWyc ("wn_fs_wyc").
     */
    public static String wmFs = "wm_fs";

    /**
     * These four "wn_rpage_sy_" endings (bf, kc, ll, xz) recur under "wn_rseat_sy_" from rseatSyBf
     * on. No value appears in both sets, so a startsWith test on one prefix never picks up a key
     * of the other.
     */
    public static String rpageSyBf = "wn_rpage_sy_bf";

    public static String rpageSyKc = "wn_rpage_sy_kc";

    public static String rpageSyLl = "wn_rpage_sy_ll";

    public static String rpageSyXz = "wn_rpage_sy_xz";

    public static String rpageXzlb = "wn_rpage_xzlb";

    /**
     * Holds the same text as rpageSySubxzEntry. The two are separate variables, so reassigning one
     * leaves the other unchanged. While both keep this text, equals cannot tell which field
     * supplied a value, and a count keyed by the string merges the two.
     */
    public static String rpageSySubxz = "wn_rpage_sy_subxz";

    public static String pop = "wn_pop";

    public static String jlu = "wn_jlu";

    public static String ys = "wn_ys";

    public static String ss = "wn_ss";

    public static String spgl = "wn_spgl";

    public static String yd = "wn_yd";

    public static String rpageSySubxzEntry = "wn_rpage_sy_subxz";

    public static String ysSubys = "wn_ys_subys";

    public static String ysYyzz = "wn_ys_yyzz";

    /**
     * The last segment is upper case, and String.equals is case-sensitive. "wn_ys_xtqxsz" is not
     * equal to this value, and lower-casing keys before comparing yields a string no field holds.
     * startsWith("wn_ys_") still matches it together with ysSubys and ysYyzz.
     */
    public static String ysXtqxsz = "wn_ys_XTQXSZ";

    public static String wt = "wn_wt";

    public static String hy = "wn_hy";

    public static String fswjSbq = "wn_fswj_sbq";

    public static String fswjWjq = "wn_fswj_wjq";

    public static String yjswjWjq = "wn_yjswj_wjq";

    public static String bdwjWjq = "wn_bdwj_wjq";

    public static String zcd = "wn_zcd";

    public static String sj = "wn_sj";

    public static String jinduFuceng = "wn_jindu_fuceng";

    public static String jindu = "wn_jindu";

    //接收通知
    public static String jieshoutz = "wn_jieshoutz";

    /**
     * fasongltAccept and fasongltCancel extend this value with "_accept" and "_cancel".
     * jieshoutzJies and jieshoutzJujue extend jieshoutz in the same way, so each of these base
     * keys is a prefix of its two longer keys.
     */
    public static String fasonglt = "wn_fasonglt";

    public static String shancts = "wn_shancts";

    //点赞
    public static String praise = "wn_praise";

    //反馈
    public static String feedback = "wn_feedback";

    //百度网盘弹窗
    public static String baiducloudTstc = "wn_baiducloud_tstc";

    public static String bdwjDownloadlist = "wn_bdwj_downloadlist";

    public static String bdwjNolist = "wn_bdwj_nolist";

    public static String tccd = "wn_tccd";

    public static String bzcd = "wn_bzcd";

    public static String px = "wn_px";

    public static String bfcd = "wn_bfcd";

    public static String xztjsc = "wn_xztjsc";

    public static String qdh = "wn_qdh";

    public static String qyq = "wn_qyq";

    /**
     * The three jsz values differ only in the last segment (android, ios, web). rseatFsAndroid,
     * rseatFsIos and rseatFsWeb repeat that trio under "wn_rseat_fs_", and no value appears in
     * both trios.
     */
    public static String jszAndroid = "wn_jsz_android";

    public static String jszIos = "wn_jsz_ios";

    public static String jszWeb = "wn_jsz_web";

    public static String whyk = "wn_whyk";

    public static String whykYtj = "wn_whyk_ytj";

    /**
     * Holds "wn_gxq", the same text as gxqPlain. With no trailing underscore, startsWith("wn_gxq")
     * also matches every "wn_gxq_" key, such as gxqLj and gxqWdgxTjan. equals matches only this
     * value, which both fields hold.
     */
    public static String gxq = "wn_gxq";

    public static String wdgx = "wn_wdgx";

    public static String gxqTjgxwj = "wn_gxq_tjgxwj";

    public static String gxqFjdGxnr = "wn_gxq_fjd_gxnr";

    public static String gxqShebFxjl = "wn_gxq_sheb_fxjl";

    //图片查看
    public static String tupChakan = "wn_tup_chakan";

    //扫一扫页面曝光
    public static String rpageScan = "wn_rpage_scan";

    public static String rpageSpgl = "wn_rpage_spgl";

    /**
     * startsWith("wn_notelist_near") matches four fields: this one, notelistNearNote,
     * notelistNearPlay and notelistNearDelect. startsWith("wn_notelist_source") matches nine
     * fields. Its narrower form "wn_notelist_source_note" matches four of them:
     * notelistSourceNote, notelistSourceNoteqy, notelistSourceNotePlay and
     * notelistSourceNoteDelect.
     */
    public static String notelistNear = "wn_notelist_near";

    public static String notelistSource = "wn_notelist_source";

    public static String notelistSourceNote = "wn_notelist_source_note";

    public static String notelistNoteexit = "wn_notelist_noteexit";

    public static String fswjTpQbxc = "wn_fswj_tp_qbxc";

    public static String fswjYyWaz = "wn_fswj_yy_waz";

    public static String bdwjTpQbxc = "wn_bdwj_tp_qbxc";

    public static String bdwjYyWaz = "wn_bdwj_yy_waz";

    public static String yjswjYyWaz = "wn_yjswj_yy_waz";

    public static String jluYijies = "wn_jlu_yijies";

    public static String jluYifas = "wn_jlu_yifas";

    public static String ytpZjjz = "wn_ytp_zjjz";

    public static String ytpGrsz = "wn_ytp_grsz";

    /**
     * startsWith("wn_ytp_tpsz") matches seven fields: this one, ytpTpszan, ytpTpszHzyx,
     * ytpTpszZdhz, ytpTpszLcyx, ytpTpszAudioOn and ytpTpszAudioOff. This happens because
     * "wn_ytp_tpszan" has no underscore after "tpsz". Testing for "wn_ytp_tpsz_" leaves out this
     * field and ytpTpszan. ytpXsjcan likewise begins with ytpXsjc's text.
     */
    public static String ytpTpsz = "wn_ytp_tpsz";

    public static String ytpXsjc = "wn_ytp_xsjc";

    public static String xyzcys = "wn_xyzcys";

    public static String sy = "wn_sy";

    /**
     * Codes are strings: "2".equals(2) is false because the argument is an Integer. A number has
     * to be turned into text, as with String.valueOf(2), before comparing. Four fields hold "2":
     * this one, codeTwoAlt, ACTION_EXIT and APP_WARM_START.
     */
    public static String codeTwo = "2";

    /**
     * The only field holding "3". codeFour and codeFourB both hold "4".
     */
    public static String codeThree = "3";

    public static String codeFour = "4";

    public static String xthtan = "wn_xthtan";

    public static String btlhtan = "wn_btlhtan";

    /**
     * "wn_zcdan" begins with zcd's "wn_zcd" with no underscore in between. So startsWith("wn_zcd")
     * matches this key as well as zcdBz, zcdSz and the other "wn_zcd_" keys, and only a test for
     * "wn_zcd_" excludes it.
     */
    public static String zcdan = "wn_zcdan";

    public static String yjsan = "wn_yjsan";

    public static String wyfsan = "wn_wyfsan";

    public static String yqhyan = "wn_yqhyan";

    public static String dkbzan = "wn_dkbzan";

    public static String dkqxglan = "wn_dkqxglan";

    public static String grxxbcan = "wn_grxxbcan";

    public static String qkyxan = "wn_qkyxan";

    public static String djcsan = "wn_djcsan";

    /**
     * contains("sbq") matches this field, sbqqx and fswjSbq ("wn_fswj_sbq"). startsWith("wn_sbq")
     * matches only the first two.
     */
    public static String sbqfs = "wn_sbqfs";

    public static String sbqqx = "wn_sbqqx";

    public static String yjsbjan = "wn_yjsbjan";

    public static String yjsqxan = "wn_yjsqxan";

    public static String yjsscan = "wn_yjsscan";

    public static String gxwjan = "wn_gxwjan";

    public static String qxgxwjan = "wn_qxgxwjan";

    public static String grxxan = "wn_grxxan";

    public static String grxxtxxg = "wn_grxxtxxg";

    public static String grxxncxg = "wn_grxxncxg";

    public static String zcdBz = "wn_zcd_bz";

    public static String zcdSz = "wn_zcd_sz";

    public static String jszList = "wn_jsz_list";

    /**
     * The "wn_wdgx_" keys and the "wn_wd_" keys (wdTp to wdWj) end in the same five segments: tp,
     * sp, yp, yy and wj. startsWith("wn_wd") matches both sets and wdgx itself.
     * startsWith("wn_wd_") matches only the five "wn_wd_" keys.
     */
    public static String wdgxTp = "wn_wdgx_tp";

    public static String wdgxSp = "wn_wdgx_sp";

    public static String wdgxYp = "wn_wdgx_yp";

    public static String wdgxYy = "wn_wdgx_yy";

    public static String wdgxWj = "wn_wdgx_wj";

    /**
     * startsWith("wn_fxjl_") matches this field, fxjlZjfx and the later fxjl keys. zcdFxjl
     * ("wn_zcd_fxjl") and gxqShebFxjl ("wn_gxq_sheb_fxjl") end in "fxjl" but do not start with it.
     */
    public static String fxjlLgpy = "wn_fxjl_lgpy";

    public static String fxjlZjfx = "wn_fxjl_zjfx";

    public static String llyGd = "wn_lly_gd";

    public static String guideSyFilter = "wn_guide_sy_filter";

    public static String guideSelectAll = "wn_guide_select_all";

    public static String downloadNoList = "wn_download_no_list";

    public static String selected = "wn_selected";

    /**
     * startsWith("wn_block_default_player") matches this field and blockDefaultPlayerGuide.
     * blockCancelDefaultPlayer begins "wn_block_cancel_" and falls outside that test.
     */
    public static String blockDefaultPlayer = "wn_block_default_player";

    public static String blockDefaultPlayerGuide = "wn_block_default_player_guide";

    public static String blockCancelDefaultPlayer = "wn_block_cancel_default_player";

    /**
     * Same text as BLOCK_CANCEL_DEFAULT_FAILED. CANCEL_DEFAULT_FAILED has no "block_" segment and
     * holds a different value.
     */
    public static String blockCancelDefaultFailed = "wn_block_cancel_default_failed";

    public static String blockQsvRenameWarning = "wn_block_qsv_rename_warning";

    public static String videoNote = "wn_video_note";

    public static String videoNoteYl = "wn_video_note_yl";

    public static String notelistNearNote = "wn_notelist_near_note";

    public static String notelistSourceSply = "wn_notelist_source_sply";

    public static String notelistSourceNoteqy = "wn_notelist_source_noteqy";

    /**
     * Five fields hold "1": this one, codeOneAlt, codeOneB, APP_COLD_START and APP_EXIT. A
     * received "1" cannot be traced back to any one of them.
     */
    public static String codeOne = "1";

    public static String codeTwoAlt = "2";

    public static String codeOneAlt = "1";

    public static String syCard = "wn_sy_card";

    public static String rseatYsAqyyszc = "wn_rseat_ys_aqyyszc";

    public static String rseatYsAqyfwxy = "wn_rseat_ys_aqyfwxy";

    public static String rseatYsYyzc = "wn_rseat_ys_yyzc";

    public static String rseatYsYssz = "wn_rseat_ys_yssz";

    /**
     * Begins with PLAYER_SETTING's "wn_player_setting" plus "_jzxz", as PLAYER_SETTING_SHOW does
     * with "_show". So startsWith("wn_player_setting") matches all three.
     */
    public static String playerSettingJzxz = "wn_player_setting_jzxz";
    public static String settingsShareClearCache = "wn_settings_share_clear_cache";
    public static String settingsDownloadClearCache = "wn_settings_download_clear_cache";
    public static String settingsDownloadAutoPopup = "wn_settings_download_auto_popup";

    /**
     * The pair differs only in the last segment, "_on" or "_off". The same form recurs in
     * defaultPlayerOn/Off, ytpAudioOn/Off, HISTORY_SWITCH_ON/OFF, ONLINE_PLAY_ON/OFF and
     * playerSwitchOn/Off.
     */
    public static String bxbbOn = "wn_bxbb_on";

    public static String bxbbOff = "wn_bxbb_off";

    /**
     * Same text as CLEAR_PLAY_CACHE. clearAllCache is a prefix of clearAllCacheEnsure, so
     * startsWith("wn_clear_all_cache") matches both.
     */
    public static String clearPlayCache = "wn_clear_play_cache";

    public static String clearAllCache = "wn_clear_all_cache";

    public static String clearAllCacheEnsure = "wn_clear_all_cache_ensure";

    public static String rseatSyBf = "wn_rseat_sy_bf";

    public static String rseatSyKc = "wn_rseat_sy_kc";

    public static String rseatSyXz = "wn_rseat_sy_xz";

    public static String rseatSyLl = "wn_rseat_sy_ll";

    /**
     * These two differ only in the final letter, "k" or "g". With rseatSyKcWyc they share the
     * prefix "wn_rseat_sy_kc_".
     */
    public static String rseatSyKcKqcsK = "wn_rseat_sy_kc_kqcs_k";

    public static String rseatSyKcKqcsG = "wn_rseat_sy_kc_kqcs_g";

    public static String rseatSyKcWyc = "wn_rseat_sy_kc_wyc";

    public static String rseatSyOpen = "wn_rseat_sy_open";

    public static String rseatSyMore = "wn_rseat_sy_more";

    /**
     * startsWith("wn_rseat_sy_card_") matches exactly the four card keys here. syCard
     * ("wn_sy_card") has no "rseat" segment and is not matched.
     */
    public static String rseatSyCardSwitchCard = "wn_rseat_sy_card_switch_card";

    public static String rseatSyCardSwitchList = "wn_rseat_sy_card_switch_list";

    public static String rseatSyCardDelete = "wn_rseat_sy_card_delete";

    public static String rseatSyCardSelectall = "wn_rseat_sy_card_selectall";

    public static String zcdGy = "wn_zcd_gy";

    public static String yqhyLyfx = "wn_yqhy_lyfx";

    public static String yqhyRdfx = "wn_yqhy_rdfx";

    /**
     * 邀请短信分享
     */
    public static String yqhyMessageShare = "wn_yqhy_message_share";

    /**
     * xyzcysTy ends in "_ty" and xyzcysBty in "_bty". So endsWith("ty") matches both, while
     * endsWith("_ty") matches only xyzcysTy.
     */
    public static String xyzcysTy = "wn_xyzcys_ty";

    public static String xyzcysBty = "wn_xyzcys_bty";

    public static String xyzcysFank = "wn_xyzcys_fank";

    public static String zcdFxjl = "wn_zcd_fxjl";

    public static String zcdGxq = "wn_zcd_gxq";

    public static String zcdWyc = "wn_zcd_wyc";

    public static String zcdSys = "wn_zcd_sys";

    public static String zcdJmlb = "wn_zcd_jmlb";

    public static String zcdYtp = "wn_zcd_ytp";

    public static String zcdWlzd = "wn_zcd_wlzd";

    public static String zcdGuide = "wn_zcd_guide";

    public static String zcdHelp = "wn_zcd_help";

    public static String fsWyc = "wn_fs_wyc";

    public static String ylwjian = "wn_ylwjian";

    public static String ckbdWj = "wn_ckbd_wj";

    public static String fxan = "wn_fxan";

    /**
     * The six keys from sjJcgx to sjYs extend sj's "wn_sj" with "_" and one segment. sjQx's
     * "wn_sj_qx" is also a prefix of sjQxsj's "wn_sj_qxsj", so startsWith on sjQx matches both.
     */
    public static String sjJcgx = "wn_sj_jcgx";

    public static String sjQx = "wn_sj_qx";

    public static String sjSj = "wn_sj_sj";

    public static String sjQxsj = "wn_sj_qxsj";

    public static String sjAz = "wn_sj_az";

    public static String sjYs = "wn_sj_ys";

    public static String yqaz = "wn_yqaz";

    public static String rseatFsAndroid = "wn_rseat_fs_android";

    public static String rseatFsIos = "wn_rseat_fs_ios";

    public static String rseatFsWeb = "wn_rseat_fs_web";

    public static String wjllSpDj = "wn_wjll_sp_dj";

    public static String wjllSpChangan = "wn_wjll_sp_changan";

    public static String gxqLj = "wn_gxq_lj";

    public static String gxqShuaxin = "wn_gxq_shuaxin";

    /**
     * endsWith("yichu") matches all three of these keys. wdgxQxyichu has no underscore before
     * "yichu", so endsWith("_yichu") matches only wdgxYichu and wdgxQrYichu.
     */
    public static String wdgxYichu = "wn_wdgx_yichu";

    public static String wdgxQrYichu = "wn_wdgx_qr_yichu";

    public static String wdgxQxyichu = "wn_wdgx_qxyichu";

    public static String wdgxTiaomuDj = "wn_wdgx_tiaomu_dj";

    public static String wdgxCheckbox = "wn_wdgx_checkbox";

    /**
     * "wn_gxq_wdgx" ends with "wdgx", so contains("wdgx") matches it together with the "wn_wdgx"
     * keys. startsWith("wn_gxq_wdgx_tj") matches both gxqWdgxTj and gxqWdgxTjan.
     */
    public static String gxqWdgx = "wn_gxq_wdgx";

    public static String gxqWdgxTj = "wn_gxq_wdgx_tj";

    public static String gxqWdgxTjan = "wn_gxq_wdgx_tjan";

    public static String gxqXz = "wn_gxq_xz";

    public static String gxqQx = "wn_gxq_qx";

    public static String gxqChongs = "wn_gxq_chongs";

    public static String gxqXlsx = "wn_gxq_xlsx";

    public static String fxjl = "wn_fxjl";

    public static String fxjlLxdpy = "wn_fxjl_lxdpy";

    public static String fxjlLxdpyShanchu = "wn_fxjl_lxdpy_shanchu";

    public static String fxjlLxgdpyDj = "wn_fxjl_lxgdpy_dj";

    public static String fxjlAll = "wn_fxjl_all";

    public static String fxjlAllItemClick = "wn_fxjl_all_item_click";

    public static String fxjlAllDelete = "wn_fxjl_all_delete";

    /**
     * startsWith("wn_rseat_sy_sort") matches nine fields: this one, four plain orders and their
     * four "_asc" forms. Each plain value is a prefix of its "_asc" form, for example
     * "wn_rseat_sy_sort_time" of "wn_rseat_sy_sort_time_asc". So with startsWith the "_asc" key
     * has to be tested first.
     */
    public static String rseatSySort = "wn_rseat_sy_sort";

    public static String rseatSySortTime = "wn_rseat_sy_sort_time";

    public static String rseatSySortName = "wn_rseat_sy_sort_name";

    public static String rseatSySortDuration = "wn_rseat_sy_sort_duration";

    public static String rseatSySortSize = "wn_rseat_sy_sort_size";

    public static String rseatSySortSizeAsc = "wn_rseat_sy_sort_size_asc";

    public static String rseatSySortTimeAsc = "wn_rseat_sy_sort_time_asc";

    public static String rseatSySortNameAsc = "wn_rseat_sy_sort_name_asc";

    public static String rseatSySortDurationAsc = "wn_rseat_sy_sort_duration_asc";

    public static String rseatSySearch = "wn_rseat_sy_search";

    public static String rseatSyFilter = "wn_rseat_sy_filter";

    public static String rseatSyHelp = "wn_rseat_sy_help";

    public static String rseatSyDownloading = "wn_rseat_sy_downloading";

    public static String rseatSyDownloaded = "wn_rseat_sy_downloaded";

    public static String rseatSyScan = "wn_rseat_sy_scan";

    public static String rseatSyYtp = "wn_rseat_sy_ytp";

    /**
     * "wn_sy_gdan" does not begin with "wn_sy_gd_", so a test on that prefix matches only the four
     * keys below. startsWith("wn_sy_gd") takes in all five.
     */
    public static String syGdan = "wn_sy_gdan";

    public static String syGdScan = "wn_sy_gd_scan";

    public static String syGdYtp = "wn_sy_gd_ytp";

    public static String syGdSs = "wn_sy_gd_ss";

    public static String syGdSpgl = "wn_sy_gd_spgl";

    /**
     * contains("hide_card") matches four keys: this one, blockHideCard, CLICK_HIDE_CARD and
     * BLOCK_HIDE_CARD_DIALOG. Their second segments differ (rseat, block, click), so no single
     * prefix groups them.
     */
    public static String rseatHomeHideCard = "wn_rseat_home_hide_card";

    public static String blockHideCard = "wn_block_hide_card";

    public static String rseatVideoFilterLength = "wn_rseat_video_filter_length";

    public static String rseatVideoFilterSize = "wn_rseat_video_filter_size";

    public static String gxqPlain = "wn_gxq";

    public static String grxx = "wn_grxx";

    public static String tupianShare = "wn_tupian_share";

    public static String tupianShareZoneAdd = "wn_tupian_share_zone_add";

    public static String tupianShareZoneCancel = "wn_tupian_share_zone_cancel";

    public static String tupianDeletefile = "wn_tupian_deletefile";

    public static String jinduTingz = "wn_jindu_tingz";

    public static String jinduGuanbi = "wn_jindu_guanbi";

    public static String jinduShouqi = "wn_jindu_shouqi";

    public static String rseatJdxfq = "wn_rseat_jdxfq";

    /**
     * 接收通知
     */
    public static String jieshoutzJies = "wn_jieshoutz_jies";

    public static String jieshoutzJujue = "wn_jieshoutz_jujue";

    /**
     * startsWith("wn_jlu_bj") matches six fields, jluBj through jluBjshanc, since the later ones
     * add letters without an underscore. startsWith("wn_jlu_bjqu") narrows this to jluBjquanx and
     * jluBjqux.
     */
    public static String jluBj = "wn_jlu_bj";

    public static String jluBjxz = "wn_jlu_bjxz";

    public static String jluBjqxxz = "wn_jlu_bjqxxz";

    public static String jluBjquanx = "wn_jlu_bjquanx";

    public static String jluBjqux = "wn_jlu_bjqux";

    public static String jluBjshanc = "wn_jlu_bjshanc";

    public static String fasongltAccept = "wn_fasonglt_accept";

    public static String fasongltCancel = "wn_fasonglt_cancel";

    public static String wycTjfx = "wn_wyc_tjfx";

    public static String wycQhms = "wn_wyc_qhms";

    public static String wycDirect = "wn_wyc_direct";

    public static String wycYjsan = "wn_wyc_yjsan";

    public static String givepraiseAppstore = "wn_givepraise_appstore";

    public static String givepraiseFeedback = "wn_givepraise_feedback";

    public static String nopraise = "wn_nopraise";

    public static String complaint = "wn_complaint";

    public static String fxjlAllPreview = "wn_fxjl_all_preview";

    /**
     * startsWith("wn_fxjl_sjx") matches six fields: this one plus the five that add "_sp", "_yp",
     * "_yy", "_tp" or "_qt".
     */
    public static String fxjlSjx = "wn_fxjl_sjx";

    public static String fxjlSjxSp = "wn_fxjl_sjx_sp";

    public static String fxjlSjxYp = "wn_fxjl_sjx_yp";

    public static String fxjlSjxYy = "wn_fxjl_sjx_yy";

    public static String fxjlSjxTp = "wn_fxjl_sjx_tp";

    public static String fxjlSjxQt = "wn_fxjl_sjx_qt";

    public static String wdTp = "wn_wd_tp";

    public static String wdSp = "wn_wd_sp";

    public static String wdYp = "wn_wd_yp";

    public static String wdYy = "wn_wd_yy";

    public static String wdWj = "wn_wd_wj";

    /**
     * startsWith("wn_lly_gd_") matches the twelve keys here. llyGdTupDj and llyGdTupBiaotiDj split
     * after "tup_", so neither is a prefix of the other.
     */
    public static String llyGdWjDj = "wn_lly_gd_wj_dj";

    public static String llyGdShipDj = "wn_lly_gd_ship_dj";

    public static String llyGdYinpDj = "wn_lly_gd_yinp_dj";

    public static String llyGdTupDj = "wn_lly_gd_tup_dj";

    public static String llyGdTupBiaotiDj = "wn_lly_gd_tup_biaoti_dj";

    public static String llyGdSsd = "wn_lly_gd_ssd";

    public static String llyGdWodexh = "wn_lly_gd_wodexh";

    public static String llyGdLllfx = "wn_lly_gd_lllfx";

    public static String llyGdSjfx = "wn_lly_gd_sjfx";

    public static String llyGdChmm = "wn_lly_gd_chmm";

    public static String llyGdSc = "wn_lly_gd_sc";

    public static String llyGdSx = "wn_lly_gd_sx";

    public static String tupianGoux = "wn_tupian_goux";

    public static String tupianTransfer = "wn_tupian_transfer";

    public static String bz = "wn_bz";

    public static String helpTransfer = "wn_help_transfer";

    /**
     * 如何连接
     */
    public static String helpConnect = "wn_help_connect";

    /**
     * 如何管理文件
     */
    public static String helpFile = "wn_help_file";

    /**
     * 怎么播放
     */
    public static String helpPlay = "wn_help_play";

    public static String helpFeedback = "wn_help_feedback";

    public static String feedbackSubmit = "wn_feedback_submit";

    /**
     * SEARCH ("wn_search") is a prefix of the nine "wn_search_" keys here, so startsWith on it
     * matches ten fields. TAG_VIDEO ("wn_tag_video") and the other TAG_ keys share some last words
     * with these keys, but no value appears in both sets.
     */
    public static String searchLastWeek = "wn_search_last_week";

    public static String searchThreeMonth = "wn_search_three_month";

    public static String searchLargeFile = "wn_search_large_file";

    public static String searchVideo = "wn_search_video";

    public static String searchAudio = "wn_search_audio";

    public static String searchPhoto = "wn_search_photo";

    public static String searchFile = "wn_search_file";

    public static String searchExpand = "wn_search_expand";

    public static String searchShrink = "wn_search_shrink";

    /**
     * 二级菜单
     */
    public static String submenuTransfer = "wn_submenu_transfer";

    /**
     * startsWith("wn_submenu_share") matches submenuShare, submenuShareZoneAdd and
     * submenuShareZoneCancel. The "_share_zone_add" and "_share_zone_cancel" endings recur under
     * "wn_tupian_".
     */
    public static String submenuShare = "wn_submenu_share";

    public static String submenuShareZoneAdd = "wn_submenu_share_zone_add";

    public static String submenuShareZoneCancel = "wn_submenu_share_zone_cancel";

    public static String submenuMergefile = "wn_submenu_mergefile";

    public static String submenuRenamefile = "wn_submenu_renamefile";

    public static String submenuDeletefile = "wn_submenu_deletefile";

    public static String submenuShowdetail = "wn_submenu_showdetail";

    public static String favorite = "wn_favorite";

    public static String whykSqdh = "wn_whyk_sqdh";

    public static String qdhDj = "wn_qdh_dj";

    public static String nexttime = "wn_nexttime";

    public static String givepraiseMenu = "wn_givepraise_menu";

    public static String clickUrl = "wn_click_url";

    public static String addFavoriteUrl = "wn_add_favorite_url";

    public static String clickRefresh = "wn_click_refresh";

    /**
     * Same text as CLICK_HOME, just as clickRefresh equals CLICK_REFRESH. Each pair consists of
     * separate variables that share only their current value.
     */
    public static String clickHome = "wn_click_home";

    public static String addFavoriteSub = "wn_add_favorite_sub";

    /**
     * 下载
     */
    public static String clickDownload = "wn_click_download";

    /**
     * clickDownload and CLICK_DOWNLOAD both hold "wn_click_download". That text is a prefix of
     * this value, clickDownloadHelp, clickDownloadMenuHelp, clickDownloadedlist, CLICK_DOWNLOADED
     * and CLICK_DOWNLOADING, so startsWith on it matches all of them.
     */
    public static String clickDownloadready = "wn_click_downloadready";

    public static String clickDownloadHelp = "wn_click_download_help";

    public static String clickDownloadMenuHelp = "wn_click_download_menu_help";

    public static String clickDownloadedlist = "wn_click_downloadedlist";

    //百度网盘下载埋点
    public static String rseatNetdiskDownload = "wn_rseat_netdisk_download";

    //百度网盘在线播放埋点
    public static String rseatNetdiskOnlinePlay = "wn_rseat_netdisk_online_play";

    public static String baiducloudTstcDone = "wn_baiducloud_tstc_done";

    /**
     * CLICK_DOWNLOADING ("wn_click_downloading") is a prefix of these four keys. They add
     * "_pause", "_continue", "_redownload" or "_delete".
     */
    public static String clickDownloadingPause = "wn_click_downloading_pause";

    public static String clickDownloadingContinue = "wn_click_downloading_continue";

    public static String clickDownloadingRedownload = "wn_click_downloading_redownload";

    public static String clickDownloadingDelete = "wn_click_downloading_delete";

    /**
     * 收藏
     */
    public static String downloadColloectConfirm = "wn_download_colloect_confirm";
    public static String downloadColloectCancel = "wn_download_colloect_cancel";

    /**
     * startsWith("wn_click_tab_download") matches three fields: CLICK_TAB_DOWNLOAD, this one and
     * clickTabDownloadeding. Each longer value extends the shorter one without a separator.
     */
    public static String clickTabDownloaded = "wn_click_tab_downloaded";

    public static String clickTabDownloadeding = "wn_click_tab_downloadeding";

    /**
     * 网络
     */
    public static String netdoctorDiagnose = "wn_netdoctor_diagnose";

    public static String netdoctorSendResult = "wn_netdoctor_send_result";

    public static String netdoctorRetry = "wn_netdoctor_retry";

    public static String gy = "wn_gy";

    /**
     * startsWith("wn_video_note") matches nine fields: videoNote, videoNoteYl, the five
     * "wn_video_note_yl_" keys, videoNoteCancel and videoNoteDone. startsWith("wn_video_note_yl")
     * drops videoNote and the last two.
     */
    public static String videoNoteYlPlay = "wn_video_note_yl_play";

    public static String videoNoteYlEdit = "wn_video_note_yl_edit";

    public static String videoNoteYlDelete = "wn_video_note_yl_delete";

    public static String clNote = "wn_cl_note";

    public static String notelistNearPlay = "wn_notelist_near_play";

    public static String notelistNearDelect = "wn_notelist_near_delect";

    /**
     * 点更多
     */
    public static String notelistSourceMore = "wn_notelist_source_more";

    public static String notelistSourceMeunRename = "wn_notelist_source_meun_rename";

    public static String notelistSourceMeunDelect = "wn_notelist_source_meun_delect";

    /**
     * 点击笔记播放
     */
    public static String notelistSourceNotePlay = "wn_notelist_source_note_play";

    public static String notelistSourceNoteDelect = "wn_notelist_source_note_delect";

    public static String notelistNoteexitDone = "wn_notelist_noteexit_done";

    /**
     * 媒体库分类
     */
    public static String videoLabel = "视频";

    /**
     * The label fields from videoLabel to notInstalledLabel hold Chinese words rather than "wn_"
     * tokens. equals matches them only character for character, and none shares a value with a key
     * field.
     */
    public static String audioLabel = "音频";

    public static String imageLabel = "图片";

    public static String appLabel = "应用";

    public static String fileLabel = "文件";

    // 相机照片
    public static String cameraPhotosLabel = "相机照片";

    public static String allAlbumsLabel = "全部相册";

    /**
     * 应用分类
     */
    // 已安装
    public static String installedLabel = "已安装";

    // 未安装
    public static String notInstalledLabel = "未安装";

    /**
     * codeFourB repeats codeFour's "4". codeFive, codeSix and codeNine are the only fields holding
     * "5", "6" and "9".
     */
    public static String codeOneB = "1";

    public static String codeFourB = "4";

    public static String codeFive = "5";

    public static String codeSix = "6";

    public static String codeNine = "9";

    /**
     * Extends qyq's "wn_qyq" with "_dj", as qdhDj extends qdh's "wn_qdh".
     */
    public static String qyqDj = "wn_qyq_dj";

    public static String yqazQdh = "wn_yqaz_qdh";

    public static String yqazYdh = "wn_yqaz_ydh";

    /**
     * endsWith("select_all") matches this field, guideSelectAll and CLICK_SELECT_ALL. It does not
     * match rseatSyCardSelectall, which ends in "selectall", or SELECT_ALL_CLICK.
     */
    public static String llFolderSelectAll = "wn_ll_folder_select_all";

    /**
     * 扫一扫页面点击返回
     */
    public static String scanBack = "wn_scan_back";

    /**
     * 已选择中清空
     */
    public static String selectedClear = "wn_selected_clear";

    /**
     * selected's "wn_selected" is a prefix of selectedClear, this field and selectedOk.
     * startsWith("wn_selected_") matches those three but not selected itself.
     */
    public static String selectedRemove = "wn_selected_remove";

    public static String selectedOk = "wn_selected_ok";

    /**
     * Both rename keys share "wn_rseat_qsv_rename_". blockQsvRenameWarning has the same
     * "qsv_rename" words under "wn_block_".
     */
    public static String rseatQsvRenameCancel = "wn_rseat_qsv_rename_cancel";

    public static String rseatQsvRenameOk = "wn_rseat_qsv_rename_ok";

    public static String rseatShowVideoName = "wn_rseat_show_video_name";

    public static String rseatShowFileName = "wn_rseat_show_file_name";

    /**
     * 选择默认播放器
     */
    public static String defaultPlayerCancel = "wn_default_player_cancel";

    /**
     * startsWith("wn_default_player_") matches five fields: defaultPlayerCancel, this one,
     * defaultPlayerOn, defaultPlayerOff and defaultPlayerClear.
     */
    public static String defaultPlayerOk = "wn_default_player_ok";

    /**
     * 取消默认播放器
     */
    public static String cancelDefaultPlayerGuideCancel = "wn_cancel_default_player_guide_cancel";

    /**
     * startsWith("wn_cancel_default_player") matches the four cancel keys here, and
     * "wn_cancel_default_player_guide_" narrows that to the two guide keys. CANCEL_DEFAULT_FAILED
     * begins "wn_cancel_default_" but not "wn_cancel_default_player".
     */
    public static String cancelDefaultPlayerGuideOk = "wn_cancel_default_player_guide_ok";

    public static String cancelDefaultPlayerCancel = "wn_cancel_default_player_cancel";

    public static String cancelDefaultPlayerOk = "wn_cancel_default_player_ok";

    /**
     * 选择默认播放器
     */
    public static String defaultPlayerOn = "wn_default_player_on";

    public static String defaultPlayerOff = "wn_default_player_off";

    public static String defaultPlayerClear = "wn_default_player_clear";

    /**
     * 自带播放器
     */
    public static String rseatDownloadableBuiltIn = "wn_rseat_downloadable_built_in";

    public static String videoNoteCancel = "wn_video_note_cancel";

    public static String videoNoteDone = "wn_video_note_done";

    public static String videoNoteYlNext = "wn_video_note_yl_next";

    public static String videoNoteYlPrevious = "wn_video_note_yl_previous";

    /**
     * zcdFank's "wn_zcd_fank" is a suffix of this value but not equal to it. rpageZcdSz/zcdSz and
     * rpageZcdWlzd/zcdWlzd pair the same way.
     */
    public static String rpageZcdFank = "wn_rpage_zcd_fank";

    //----------------------------------------------------
    //                Menu  menu_xxxx
    //----------------------------------------------------
    public static String menuSubwoofer = "menu_subwoofer";

    // 定时关闭
    public static String menuTimeoff = "menu_timeoff";

    /**
     * The menu group above and many keys below carry no "wn_" prefix, so startsWith("wn_") leaves
     * them out. menuABRepeat differs from menuAbrepeat only in letter case, but Java names are
     * case-sensitive. It holds "wn_menu_abrepeat" where menuAbrepeat holds "menu_abrepeat".
     */
    public static String abrepeatConfirm = "abrepeat_confirm";

    public static String abrepeatExit = "abrepeat_exit";

    // 音轨选择
    public static String trackChoose = "track_choose";

    // 字幕选择
    public static String subtitleChoose = "subtitle_choose";

    // 列表队列
    public static String repeatAll = "repeat_all";

    // 列表随机
    public static String repeatShuffle = "repeat_shuffle";

    //单曲循环
    public static String repeatSingle = "repeat_single";

    public static String autoNextChecked = "auto_next_checked";

    public static String libraryDownload = "library_download";

    public static String libraryDownloadRetry = "library_download_retry";

    public static String killApp = "kill_app";

    public static String tzlClose = "wn_tzl_close";

    /**
     * notificationFastRewind holds "wn_notification_fast_rewind". That value differs from
     * notificationFastReword's in both its prefix and its last word, so the two are never equal.
     */
    public static String notificationFastForward = "notification_fast_forward";

    // 通知栏 - 快退
    public static String notificationFastReword = "notification_fast_reword";

    /**
     * Starts with a capital letter, and screenshotDjyl joins its parts with a hyphen. So
     * equals("screenshot") is false, and splitting on "_" leaves "Screenshot-djyl" whole.
     */
    public static String screenshot = "Screenshot";

    public static String screenshotDjyl = "Screenshot-djyl";

    // 播放界面播放超时关闭
    public static String rseatPlayerTimeoutClose = "wn_rseat_player_timeout_close";

    //----------------------------------------------------
    //                  player
    //----------------------------------------------------

    public static String note = "note";

    /**
     * These two end in capitalised words, so only that exact case matches. note's "note" is a
     * prefix of "note_paopao" but not of these values.
     */
    public static String menuNoteSelected = "menu_note_Selected";

    public static String menuNoteUnselected = "menu_note_Unselected";

    public static String notePaopao = "note_paopao";

    public static String wifiFb = "wifi_fb";

    /**
     * startsWith("tx_") matches txType, txListId, txEt and txConEt. isTx ("is_tx") and isWeb
     * ("is_web") share "is_" instead.
     */
    public static String txType = "tx_type";

    public static String isWeb = "is_web";

    //横向滑动
    public static String drag = "drag";

    public static String savmode = "savmode";

    public static String cmpmode = "cmpmode";

    //暂停、恢复、上一个、下一个，亮度调节、音量调节、全屏、退出全屏、投屏、更多（速度、定时、屏幕）
    public static String pause = "pause";

    /**
     * From pause through menu each value equals its field name exactly. resume holds "wn_resume",
     * a different string from "resumeply".
     */
    public static String resumeply = "resumeply";

    public static String previous = "previous";

    public static String next = "next";

    public static String setlight = "setlight";

    /**
     * volumeup and volumedown join their words, while volumeUpGesture and volumeDownGesture use
     * underscores after "wn_". So contains("volumeup") matches only this field.
     */
    public static String volumeup = "volumeup";

    public static String volumedown = "volumedown";

    public static String fullscreen = "fullscreen";

    public static String exitfull = "exitfull";

    public static String screening = "screening";

    public static String speed = "speed";

    public static String timer = "timer";

    public static String pictureinpicture = "pictureinpicture";

    /**
     * startsWith("menu") matches this field and every "menu_" value. It does not match
     * menuTransfer or the other "wn_menu_" values.
     */
    public static String menu = "menu";


    //================================================
    // 播放 更多
    //================================================
    public static String menuTransferShare = "menu_transfer_share";

    /**
     * menuTransferShare ("menu_transfer_share") and menuTransfer ("wn_menu_transfer") are not
     * prefixes of each other. Neither are this value and menuAddToMySharing
     * ("wn_menu_add_to_my_sharing").
     */
    public static String menuMySharing = "menu_my_sharing";

    public static String menuInternetShare = "menu_internet_share";

    public static String menuAbrepeat = "menu_abrepeat";

    public static String menuBackground = "menu_background";

    public static String menuTrack = "menu_track";

    public static String menuSubtitle = "menu_subtitle";

    public static String menuFavorite = "menu_favorite";

    public static String menuDolby = "menu_dolby";

    public static String rpageZcdWlzd = "wn_rpage_zcd_wlzd";

    /**
     * The last segment has a capital R, so equals("wn_ytp_zj_reload") is false. ytpZjjz
     * ("wn_ytp_zjjz") does not start with "wn_ytp_zj_".
     */
    public static String ytpZjReload = "wn_ytp_zj_Reload";

    public static String ytpGrszan = "wn_ytp_grszan";

    public static String ytpScan = "wn_ytp_scan";

    public static String ytpScreencast = "wn_ytp_screencast";
    public static String ytpEndscreencast = "wn_ytp_endscreencast";

    public static String ytpXfan = "wn_ytp_xfan";

    public static String ytpXsjcan = "wn_ytp_xsjcan";

    public static String ytpTpszan = "wn_ytp_tpszan";

    public static String ytpAudioOn = "wn_ytp_audio_on";

    public static String ytpAudioOff = "wn_ytp_audio_off";

    public static String ytpTpszHzyx = "wn_ytp_tpsz_hzyx";

    public static String ytpTpszZdhz = "wn_ytp_tpsz_zdhz";

    public static String ytpTpszLcyx = "wn_ytp_tpsz_lcyx";

    public static String ytpTpszAudioOn = "wn_ytp_tpsz_audio_on";

    public static String ytpTpszAudioOff = "wn_ytp_tpsz_audio_off";

    /**
     * These values, from result to isTx, are their field names in snake_case without "wn_", such
     * as txConEt as "tx_con_et". startsWith("result") matches both result and resultReason.
     */
    public static String result = "result";

    public static String resultReason = "result_reason";

    public static String nwType = "nw_type";

    public static String filesNum = "files_num";

    public static String totalSize = "total_size";

    public static String txListId = "tx_list_id";

    public static String txEt = "tx_et";

    public static String txConEt = "tx_con_et";

    public static String btEt = "bt_et";

    public static String isTx = "is_tx";

    /**
     * timeout, user, remote and deviceLost lack "fail_", so startsWith("fail_") excludes them.
     * That test matches the twelve keys from failConnect to failHms.
     */
    public static String timeout = "timeout";

    //--------------------------------
    //        fail_xxx  各种失败类型
    //--------------------------------

    //用户取消
    public static String user = "user";

    //对端发起
    public static String remote = "remote";

    //设备丢失
    public static String deviceLost = "device_lost";

    //连接失败
    public static String failConnect = "fail_connect";

    //建立lan链路失败
    public static String failLan = "fail_lan";

    //建立bt链路失败
    public static String failBt = "fail_bt";

    /**
     * failBt's "fail_bt" is a prefix of failBtConnect's "fail_bt_connect", so
     * startsWith("fail_bt") matches both.
     */
    public static String failJson = "fail_json";

    //接收到对端state关闭
    public static String failState = "fail_state";

    //通道异常关闭
    public static String failDisconnect = "fail_disconnect";

    //webserver启动失败
    public static String failWebserver = "fail_webserver";

    //下载失败
    public static String failDownload = "fail_download";

    //Http连接建立失败
    public static String failHttpConnect = "fail_http_connect";

    //Bt连接建立失败
    public static String failBtConnect = "fail_bt_connect";

    //对端离线
    public static String failPeerOffline = "fail_peer_offline";

    public static String failHms = "fail_hms";

    /**
     * Every "wn_ytp_" key begins with this value, so startsWith on it matches this field and all
     * of those keys.
     */
    public static String ytp = "wn_ytp";

    public static String rpageZcdSz = "wn_rpage_zcd_sz";

    public static String zcdBfsz = "wn_zcd_bfsz";

    /**
     * startsWith("wn_settings_download") matches settingsDownload, settingsDownloadClearCache and
     * settingsDownloadAutoPopup. settingsShare is likewise a prefix of settingsShareClearCache.
     */
    public static String settingsShare = "wn_settings_share";

    public static String settingsDownload = "wn_settings_download";

    public static String wjyl = "wn_wjyl";

    public static String bfq = "wn_bfq";

    public static String fswjTpXjzp = "wn_fswj_tp_xjzp";

    public static String fswjSp = "wn_fswj_sp";

    public static String fswjYp = "wn_fswj_yp";

    public static String fswjYyYaz = "wn_fswj_yy_yaz";

    public static String fswjWj = "wn_fswj_wj";

    public static String yjswjTp = "wn_yjswj_tp";

    public static String yjswjSp = "wn_yjswj_sp";

    public static String yjswjYp = "wn_yjswj_yp";

    public static String yjswjYyYaz = "wn_yjswj_yy_yaz";

    public static String yjswjWj = "wn_yjswj_wj";

    // Keys of the home, menu, sort, default-player, guide, note and transfer screens. The start and
    // exit types are codes like codeOne ("1" cold start, "2" warm start or user exit).
    public static String ACTION_EXIT = "2";
    /**
     * APP_COLD_START and APP_EXIT both hold "1", and APP_WARM_START and ACTION_EXIT both hold "2".
     * The value alone does not show whether a start or an exit was reported.
     */
    public static String APP_COLD_START = "1";
    public static String APP_EXIT = "1";
    public static String APP_WARM_START = "2";
    public static String BLOCK_BROWSER = "wn_block_browser";
    /**
     * This field equals blockCancelDefaultFailed. Likewise CLEAR_PLAY_CACHE, CLICK_DOWNLOAD,
     * CLICK_HOME, CLICK_REFRESH and BLOCK_FILE_MENU equal clearPlayCache, clickDownload,
     * clickHome, clickRefresh and blockFileMenu.
     */
    public static String BLOCK_CANCEL_DEFAULT_FAILED = "wn_block_cancel_default_failed";
    public static String BLOCK_FILE_MENU = "wn_block_file_menu";
    public static String BLOCK_FILTER_GUIDE = "wn_block_filter_guide";
    public static String BLOCK_HIDE_CARD_DIALOG = "wn_block_hide_card_dialog";
    public static String BLOCK_NETDISK_WARN = "wn_block_netdisk_warn";
    public static String BLOCK_PRIMARY = "wn_block_primary";
    public static String BLOCK_RECEIVER = "wn_block_receiver";
    public static String BLOCK_SECONDARY = "wn_block_secondary";
    public static String BLOCK_SELECT_ALL_GUIDE = "wn_block_select_all_guide";
    public static String BLOCK_SENDER = "wn_block_sender";
    public static String BLOCK_SET_DEFAULT_DIALOG = "wn_block_set_default_dialog";
    public static String BLOCK_SORT = "wn_block_sort";
    public static String BLOCK_SORT_SHEET = "wn_block_sort_sheet";
    public static String BLOCK_TERTIARY = "wn_block_tertiary";
    public static String BTN_BACK = "wn_btn_back";
    public static String CANCEL_DEFAULT_FAILED = "wn_cancel_default_failed";
    public static String CLEAR_DEFAULT_CANCEL = "wn_clear_default_cancel";
    public static String CLEAR_DEFAULT_DIALOG = "wn_clear_default_dialog";
    public static String CLEAR_OTHER_DEFAULT = "wn_clear_other_default";
    public static String CLEAR_PLAY_CACHE = "wn_clear_play_cache";
    public static String CLICK_CANCEL_DEFAULT_APP = "wn_click_cancel_default_app";
    public static String CLICK_CANCEL_SELECT = "wn_click_cancel_select";
    public static String CLICK_CHECK_UPGRADE = "wn_click_check_upgrade";
    public static String CLICK_CLEAR_RECENT = "wn_click_clear_recent";
    public static String CLICK_COLLECT = "wn_click_collect";
    public static String CLICK_DOWNLOAD = "wn_click_download";
    public static String CLICK_DOWNLOADED = "wn_click_downloaded";
    public static String CLICK_DOWNLOADING = "wn_click_downloading";
    public static String CLICK_EDIT_PROFILE = "wn_click_edit_profile";
    public static String CLICK_EXPERIENCE_EXCHANGE = "wn_click_experience_exchange";
    public static String CLICK_EXPERIENCE_INVITE = "wn_click_experience_invite";
    public static String CLICK_HIDE_CARD = "wn_click_hide_card";
    public static String CLICK_HOME = "wn_click_home";
    public static String CLICK_LAYOUT_GRID = "wn_click_layout_grid";
    public static String CLICK_LAYOUT_LIST = "wn_click_layout_list";
    public static String CLICK_MENU_ABOUT = "wn_click_menu_about";
    /**
     * startsWith("wn_click_menu_") also matches clickMenuDelete, clickMenuDetail,
     * clickMenuFavorite, clickMenuShare and clickMenuTransfer. Three of those equal
     * CLICK_MENU_DELETE, CLICK_MENU_FAVORITE and CLICK_MENU_SHARE, and CLICK_MENU_SHARE is a
     * prefix of CLICK_MENU_SHARE_ZONE.
     */
    public static String CLICK_MENU_DELETE = "wn_click_menu_delete";
    public static String CLICK_MENU_ENCRYPTION = "wn_click_menu_encryption";
    public static String CLICK_MENU_FAVORITE = "wn_click_menu_favorite";
    public static String CLICK_MENU_HELP = "wn_click_menu_help";
    public static String CLICK_MENU_LIVE_CAST = "wn_click_menu_live_cast";
    public static String CLICK_MENU_PLAY_NOTE = "wn_click_menu_play_note";
    public static String CLICK_MENU_PROPERTIES = "wn_click_menu_properties";
    public static String CLICK_MENU_RECORDS = "wn_click_menu_records";
    public static String CLICK_MENU_SCANNER = "wn_click_menu_scanner";
    public static String CLICK_MENU_SCORE = "wn_click_menu_score";
    public static String CLICK_MENU_SEND = "wn_click_menu_send";
    public static String CLICK_MENU_SETTING = "wn_click_menu_setting";
    public static String CLICK_MENU_SHARE = "wn_click_menu_share";
    public static String CLICK_MENU_SHARE_ZONE = "wn_click_menu_share_zone";
    public static String CLICK_MENU_WEB_SHARE = "wn_click_menu_web_share";
    public static String CLICK_NETDISK_DOWNLOAD = "wn_click_netdisk_download";
    public static String CLICK_NETDISK_PLAY = "wn_click_netdisk_play";
    public static String CLICK_NETDISK_WARN_OK = "wn_click_netdisk_warn_ok";
    public static String CLICK_OPEN_MENU = "wn_click_open_menu";
    public static String CLICK_PRIVACY = "wn_click_privacy";
    public static String CLICK_RECEIVE_EDIT_OFF = "wn_click_receive_edit_off";
    public static String CLICK_RECEIVE_EDIT_ON = "wn_click_receive_edit_on";
    public static String CLICK_REFRESH = "wn_click_refresh";
    public static String CLICK_RETRY = "wn_click_retry";
    public static String CLICK_SEARCH = "wn_click_search";
    public static String CLICK_SELECT_ALL = "wn_click_select_all";
    public static String CLICK_SET_DEFAULT_APP = "wn_click_set_default_app";
    /**
     * CLICK_SORT is a prefix of CLICK_SORT_MENU and of the eight order keys. Each plain order key
     * is a prefix of its "_asc" form, so with startsWith the "_asc" key has to be tested first.
     */
    public static String CLICK_SORT = "wn_click_sort";
    public static String CLICK_SORT_DURATION = "wn_click_sort_duration";
    public static String CLICK_SORT_DURATION_ASC = "wn_click_sort_duration_asc";
    public static String CLICK_SORT_MENU = "wn_click_sort_menu";
    public static String CLICK_SORT_NAME = "wn_click_sort_name";
    public static String CLICK_SORT_NAME_ASC = "wn_click_sort_name_asc";
    public static String CLICK_SORT_SIZE = "wn_click_sort_size";
    public static String CLICK_SORT_SIZE_ASC = "wn_click_sort_size_asc";
    public static String CLICK_SORT_TIME = "wn_click_sort_time";
    public static String CLICK_SORT_TIME_ASC = "wn_click_sort_time_asc";
    public static String CLICK_TAB_DOWNLOAD = "wn_click_tab_download";
    public static String CLICK_TAB_FILES = "wn_click_tab_files";
    public static String CLICK_TAB_PLAY = "wn_click_tab_play";
    public static String CLICK_TAB_TRANSFER = "wn_click_tab_transfer";
    public static String CLICK_TOP_LIVE_CAST = "wn_click_top_live_cast";
    public static String CLICK_TOP_MORE = "wn_click_top_more";
    public static String CLICK_TOP_SCANNER = "wn_click_top_scanner";
    public static String CLICK_TRANSFER_HELP = "wn_click_transfer_help";
    public static String DOWNLOADED_PAGE = "wn_downloaded_page";
    public static String FAVORITE_CLICK = "wn_favorite_click";
    public static String FILE_ITEM_CLICK = "wn_file_item_click";
    public static String GOTO_CLEAR_DEFAULT = "wn_goto_clear_default";
    public static String HISTORY_SWITCH_OFF = "wn_history_switch_off";
    public static String HISTORY_SWITCH_ON = "wn_history_switch_on";
    public static String MORE_CLICK = "wn_more_click";
    public static String MORE_MENU_CLICK = "wn_more_menu_click";
    public static String ONLINE_PLAY_OFF = "wn_online_play_off";
    public static String ONLINE_PLAY_ON = "wn_online_play_on";
    /**
     * contains("installed") matches these three and also TAG_APP_UNINSTALLED_CHILD and
     * TAG_APP_UNINSTALLED_MAIN, because "uninstalled" contains "installed".
     */
    public static String PAGE_APP_INSTALLED_CHILD = "wn_page_app_installed_child";
    public static String PAGE_APP_INSTALLED_EXCHANGE = "wn_page_app_installed_exchange";
    public static String PAGE_APP_INSTALLED_MAIN = "wn_page_app_installed_main";
    public static String PAGE_DEFAULT_APP = "wn_page_default_app";
    public static String PAGE_DEVICE_SHARE_LIST = "wn_page_device_share_list";
    public static String PAGE_DOWNLOAD = "wn_page_download";
    public static String PAGE_EXPERIENCE_DIALOG = "wn_page_experience_dialog";
    public static String PAGE_FILES = "wn_page_files";
    public static String PAGE_HOME = "wn_page_home";
    public static String PAGE_INFO = "wn_page_info";
    public static String PAGE_LAUNCH = "wn_page_launch";
    public static String PAGE_PLAY = "wn_page_play";
    public static String PAGE_SIDE_MENU = "wn_page_side_menu";
    public static String PAGE_SORT_RESULT = "wn_page_sort_result";
    public static String PAGE_TRANSFER = "wn_page_transfer";
    public static String PAGE_VIDEO_IN_CARD = "wn_page_video_in_card";
    public static String PAGE_WEB_VIEW = "wn_page_web_view";
    public static String PLAYER_PAGE = "wn_player_page";
    public static String PLAYER_SETTING = "wn_player_setting";
    public static String PLAYER_SETTING_SHOW = "wn_player_setting_show";
    public static String REMEMBER_POSITION = "wn_remember_position";
    public static String RPAGE_BROWSER = "wn_rpage_browser";
    public static String RPAGE_PRIMARY = "wn_rpage_primary";
    public static String RPAGE_RECEIVER = "wn_rpage_receiver";
    public static String RPAGE_SECONDARY = "wn_rpage_secondary";
    public static String RPAGE_SENDER = "wn_rpage_sender";
    public static String RPAGE_TERTIARY = "wn_rpage_tertiary";
    public static String RPAGE_WEB = "wn_rpage_web";
    public static String RPAGE_WEB_HOME = "wn_rpage_web_home";
    public static String RSEAT_ALBUM_FOLDER = "wn_rseat_album_folder";
    public static String RSEAT_APP_LIST = "wn_rseat_app_list";
    public static String RSEAT_CHILD_APP = "wn_rseat_child_app";
    public static String RSEAT_FILE_BROWSER = "wn_rseat_file_browser";
    public static String RSEAT_FILE_GRID = "wn_rseat_file_grid";
    public static String RSEAT_FILE_LIST = "wn_rseat_file_list";
    public static String RSEAT_IMAGE = "wn_rseat_image";
    public static String RSEAT_ITEM_CLICK = "wn_rseat_item_click";
    public static String RSEAT_ITEM_MENU = "wn_rseat_item_menu";
    public static String RSEAT_OPEN_IMAGE = "wn_rseat_open_image";
    /**
     * RSEAT_PHOTO is a prefix of RSEAT_PHOTO_CLICK and RSEAT_PHOTO_PREVIEW. contains("select")
     * matches both RSEAT_SELECT and RSEAT_UNSELECT.
     */
    public static String RSEAT_PHOTO = "wn_rseat_photo";
    public static String RSEAT_PHOTO_CLICK = "wn_rseat_photo_click";
    public static String RSEAT_PHOTO_PREVIEW = "wn_rseat_photo_preview";
    public static String RSEAT_SELECT = "wn_rseat_select";
    public static String RSEAT_UNSELECT = "wn_rseat_unselect";
    public static String RSEAT_VIDEO_LIST = "wn_rseat_video_list";
    public static String SEARCH = "wn_search";
    public static String SELECT_ALL_CLICK = "wn_select_all_click";
    /**
     * startsWith("wn_set_default_") matches the seven SET_DEFAULT_ fields, and
     * "wn_set_default_again_" narrows that to three. UNSET_DEFAULT_VIDEO contains
     * "set_default_video" without starting with it.
     */
    public static String SET_DEFAULT_AGAIN_CANCEL = "wn_set_default_again_cancel";
    public static String SET_DEFAULT_AGAIN_CONFIRM = "wn_set_default_again_confirm";
    public static String SET_DEFAULT_AGAIN_DIALOG = "wn_set_default_again_dialog";
    public static String SET_DEFAULT_CANCEL = "wn_set_default_cancel";
    public static String SET_DEFAULT_CONFIRM = "wn_set_default_confirm";
    public static String SET_DEFAULT_DIALOG = "wn_set_default_dialog";
    public static String SET_DEFAULT_VIDEO = "wn_set_default_video";
    public static String TAG_APP_UNINSTALLED_CHILD = "wn_tag_app_uninstalled_child";
    public static String TAG_APP_UNINSTALLED_MAIN = "wn_tag_app_uninstalled_main";
    public static String TAG_AUDIO = "wn_tag_audio";
    public static String TAG_EXPERIENCE_EXCHANGE = "wn_tag_experience_exchange";
    public static String TAG_EXPERIENCE_INVITE = "wn_tag_experience_invite";
    public static String TAG_FILE = "wn_tag_file";
    public static String TAG_LARGE_FILE = "wn_tag_large_file";
    public static String TAG_PHOTO = "wn_tag_photo";
    public static String TAG_RECENT_THREE_MONTH = "wn_tag_recent_three_month";
    public static String TAG_RECENT_WEEK = "wn_tag_recent_week";
    public static String TAG_VIDEO = "wn_tag_video";
    public static String UNSET_DEFAULT_VIDEO = "wn_unset_default_video";
    public static String VIDEO_ITEM_CLICK = "wn_video_item_click";
    public static String WIFI_SELF_SHARE_PAGE = "wn_wifi_self_share_page";
    public static String androidTypeBlock = "wn_android_type_block";
    public static String androidTypeClick = "wn_android_type_click";
    /**
     * endsWith("_tab_block") matches five fields: appTabBlock, imageTabBlock, musicTabBlock,
     * transferTabBlock and videoTabBlock. Each has a "_tab_element" partner.
     */
    public static String appTabBlock = "wn_app_tab_block";
    public static String appTabElement = "wn_app_tab_element";
    public static String avatarChanged = "wn_avatar_changed";
    public static String backClick = "wn_back_click";
    public static String blockFileMenu = "wn_block_file_menu";
    /**
     * These three pair with rpageNoteDialog, rpageNoteRecents and rpageNoteSource. The values
     * differ only in "block" versus "rpage".
     */
    public static String blockNoteDialog = "wn_block_note_dialog";
    public static String blockNoteRecents = "wn_block_note_recents";
    public static String blockNoteSource = "wn_block_note_source";
    public static String brightnessGesture = "wn_brightness_gesture";
    public static String cancelSendClick = "wn_cancel_send_click";
    public static String clearSelectionClick = "wn_clear_selection_click";
    public static String clickAddWebmark = "wn_click_add_webmark";
    public static String clickMenuDelete = "wn_click_menu_delete";
    public static String clickMenuDetail = "wn_click_menu_detail";
    public static String clickMenuFavorite = "wn_click_menu_favorite";
    public static String clickMenuShare = "wn_click_menu_share";
    public static String clickMenuTransfer = "wn_click_menu_transfer";
    public static String clickOpenImage = "wn_click_open_image";
    public static String clickSelectOff = "wn_click_select_off";
    public static String clickSelectOn = "wn_click_select_on";
    public static String connectClick = "wn_connect_click";
    public static String connectedDeviceItemClick = "wn_connected_device_item_click";
    public static String downloadPage = "wn_download_page";
    public static String fileChecked = "wn_file_checked";
    public static String fileScanFilter = "wn_file_scan_filter";
    public static String fileUnchecked = "wn_file_unchecked";
    public static String helpIssueConnect = "wn_help_issue_connect";
    public static String helpIssuePlay = "wn_help_issue_play";
    public static String helpIssueRestore = "wn_help_issue_restore";
    public static String helpIssueTransfer = "wn_help_issue_transfer";
    public static String imageTabBlock = "wn_image_tab_block";
    public static String imageTabElement = "wn_image_tab_element";
    public static String iosTypeBlock = "wn_ios_type_block";
    public static String iosTypeClick = "wn_ios_type_click";
    public static String licenseClick = "wn_license_click";
    public static String localSharePage = "wn_local_share_page";
    public static String localSharePickPage = "wn_local_share_pick_page";
    public static String localSharePickTag = "wn_local_share_pick_tag";
    public static String menuABRepeat = "wn_menu_abrepeat";
    public static String menuAddToMySharing = "wn_menu_add_to_my_sharing";
    public static String menuBackgroundPlay = "wn_menu_background_play";
    public static String menuShare = "wn_menu_share";
    public static String menuTimingOff = "wn_menu_timing_off";
    public static String menuTransfer = "wn_menu_transfer";
    public static String musicTabBlock = "wn_music_tab_block";
    public static String musicTabElement = "wn_music_tab_element";
    public static String nicknameChanged = "wn_nickname_changed";
    public static String notificationFastRewind = "wn_notification_fast_rewind";
    public static String pageDownloadList = "wn_page_download_list";
    public static String pageMyDownloads = "wn_page_my_downloads";
    public static String peerListBlock = "wn_peer_list_block";
    public static String permissionSettingsClick = "wn_permission_settings_click";
    public static String playState = "wn_play_state";
    public static String playerSwitchOff = "wn_player_switch_off";
    public static String playerSwitchOn = "wn_player_switch_on";
    public static String ppsPrivacyClick = "wn_pps_privacy_click";
    public static String privacyPage = "wn_privacy_page";
    public static String progressBack = "wn_progress_back";
    public static String qiyiPrivacyClick = "wn_qiyi_privacy_click";
    public static String ratingPage = "wn_rating_page";
    public static String ratingPageTag = "wn_rating_page_tag";
    public static String recordsDeleteClick = "wn_records_delete_click";
    public static String recordsFileClick = "wn_records_file_click";
    public static String recordsListPage = "wn_records_list_page";
    public static String recordsPeerClick = "wn_records_peer_click";
    public static String rescanClick = "wn_rescan_click";
    public static String resume = "wn_resume";
    public static String rpageNoteDialog = "wn_rpage_note_dialog";
    public static String rpageNoteRecents = "wn_rpage_note_recents";
    public static String rpageNoteSource = "wn_rpage_note_source";
    public static String rseatGroupMore = "wn_rseat_group_more";
    public static String rseatLastNote = "wn_rseat_last_note";
    public static String rseatNextNote = "wn_rseat_next_note";
    public static String seatDownload = "wn_seat_download";
    public static String seekGesture = "wn_seek_gesture";
    public static String selectModeBlock = "wn_select_mode_block";
    /**
     * The digits are part of the text, so "wn_select_mode_element1" equals none of these five.
     * startsWith("wn_select_mode_element1") matches all five.
     */
    public static String selectModeElement10 = "wn_select_mode_element10";
    public static String selectModeElement11 = "wn_select_mode_element11";
    public static String selectModeElement12 = "wn_select_mode_element12";
    public static String selectModeElement13 = "wn_select_mode_element13";
    public static String selectModeElement14 = "wn_select_mode_element14";
    public static String selectorPage = "wn_selector_page";
    public static String shareZonePage = "wn_share_zone_page";
    public static String sharedFilePickPage = "wn_shared_file_pick_page";
    public static String sortPanel = "wn_sort_panel";
    /**
     * The field name writes FLV in capitals, but the value is all lower case, so
     * equals("wn_spgl_find_FLV") is false.
     */
    public static String spglFindFLV = "wn_spgl_find_flv";
    public static String spglFindMp4 = "wn_spgl_find_mp4";
    public static String submenuSend = "wn_submenu_send";
    public static String switchToCompat = "wn_switch_to_compat";
    public static String switchToPower = "wn_switch_to_power";
    public static String tagDownloadable = "wn_tag_downloadable";
    public static String tagNoDownloadable = "wn_tag_no_downloadable";
    public static String transferTabBlock = "wn_transfer_tab_block";
    public static String transferTabElement = "wn_transfer_tab_element";
    public static String userProfile = "wn_user_profile";
    public static String videoTabBlock = "wn_video_tab_block";
    public static String videoTabElement = "wn_video_tab_element";
    public static String volumeDownGesture = "wn_volume_down_gesture";
    public static String volumeUpGesture = "wn_volume_up_gesture";
    public static String webShareClick = "wn_web_share_click";
    public static String webTypeBlock = "wn_web_type_block";
    public static String webTypeClick = "wn_web_type_click";
    public static String zcdFank = "wn_zcd_fank";

    public static String CLICK_EXCHANGE_SUBMIT = "wn_click_exchange_submit";
    /**
     * PAGE_VIP_CARD's value is a prefix of PAGE_VIP_CARD_EXCHANGED's, so
     * startsWith("wn_page_vip_card") matches both.
     */
    public static String PAGE_VIP_CARD = "wn_page_vip_card";
    public static String PAGE_VIP_CARD_EXCHANGED = "wn_page_vip_card_exchanged";
}
