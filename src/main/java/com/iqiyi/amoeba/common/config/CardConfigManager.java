/*
 * Loads a JSON card-merge config and turns its rules into lookup tables mapping folder path
 * patterns to merge keys and locale-specific card names. readConfig first fills the tables
 * synchronously from a cached file, falling back to a bundled asset, then downloads a copy in the
 * background. A download that differs is parsed, written to the same cache file, and raises
 * cardConfigChanged, which callers poll and clear with resetCardConfigChanged. Each parse rebuilds
 * the tables in initCardMerge and pushes the merge switch and post sampling into AppPreferences.
 * Lookups chain matchCardName (path to pattern), getMergeKey (pattern to key) and getCardNameFor
 * (key to name).
 */
package com.iqiyi.amoeba.common.config;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.iqiyi.amoeba.common.config.bean.CardConfigBean;
import com.iqiyi.amoeba.common.config.bean.CardMerge;
import com.iqiyi.amoeba.common.config.bean.MappingCard;
import com.iqiyi.amoeba.common.config.bean.MergeRule;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.AssetUtils;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.LocaleUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class CardConfigManager {

    /**
     * Last successfully parsed config; null until the first parse succeeds.
     */
    private static CardConfigBean config;

    /**
     * Merge key to the card name chosen for the current locale; rebuilt by initCardMerge.
     */
    private static HashMap<String, String> cardNames = new HashMap<>();
    /**
     * Pairs of (original pattern, regex from toPatternRegex) in rule order; matchCardName returns
     * the first pair whose regex matches.
     */
    private static List<Pair<String, String>> patternRegexes = new ArrayList<>();
    /**
     * Pattern to the merge key of its rule; a pattern listed in several rules keeps the key of the
     * last one, since put overwrites.
     */
    private static HashMap<String, String> mergeKeyByPattern = new HashMap<>();

    /**
     * Set true only when a downloaded config differs from the text already parsed.
     */
    private static boolean cardConfigChanged;

    /**
     * Raw text of the last parsed config; parseConfig compares against it to skip unchanged input,
     * and saveCardMergeToLocal writes it to the cache file.
     */
    private static String configJson;

    private static final String CONFIG_URL = "https://dl.static.cdn.example/product/wnplay/android/wlanplay_card_config.json";

    private static synchronized CardMerge getCardMerge() {
        if (config != null) {
            return config.getCardMerge();
        }
        return null;

    }

    public static synchronized boolean isCardConfigChanged() {
        return cardConfigChanged;
    }

    public static void resetCardConfigChanged() {
        cardConfigChanged = false;
    }


    /**
     * The local read finishes before the download is queued, so lookups work at once; the callback
     * runs later on an OkHttp thread, and its parseConfig waits on this same class lock.
     */
    public static synchronized void readConfig(Context context) {


        AlogLogger.info("AMB_FILE_CardConfigUtil", "start readConfig");

        final String localConfigFilePath = ConfigUtil.getCacheDir() + File.separator + "config_card_merge.json";
        // The system property "wlanplay.card.config.url" points the download at another server
        // (tests, the local stand-in).
        final String configUrl = System.getProperty("wlanplay.card.config.url", CONFIG_URL);

        readFromLocal(context, localConfigFilePath);

        OkHttpClient.Builder configHttpBuilder = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS);
        // The timestamp parameter makes each request URL unique, so caches along the way can't
        // hand back an older copy.
        String requestUrl = configUrl + "?t=" + System.currentTimeMillis();
        Call configCall = configHttpBuilder.build().newCall(new Request.Builder().get().url(requestUrl).build());
        // On failure or a non-2xx response nothing changes, so the config from the cache file or
        // asset stays in effect.
        configCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                AlogLogger.error("AMB_FILE_CardConfigUtil", "readConfig: onFailure: failed to get config: " + configUrl + ", will use local data");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AlogLogger.debug("AMB_FILE_CardConfigUtil", "readConfig: onResponse: " + response);
                String responseJsonString;
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        AlogLogger.error("AMB_FILE_CardConfigUtil", "readConfig: onResponse: failed: " + response + ", use config from local file");
                    } else {
                        responseJsonString = response.body().string();
                        // parseConfig returns false both for text identical to the current config
                        // and for text that fails to parse, so neither rewrites the cache nor
                        // raises the flag.
                        boolean isParsed = parseConfig(responseJsonString);
                        if (isParsed) {
                            saveCardMergeToLocal(localConfigFilePath);
                            cardConfigChanged = true;
                            AlogLogger.debug("AMB_FILE_CardConfigUtil", "readConfig: config changed");
                        }

                        AlogLogger.debug("AMB_FILE_CardConfigUtil", "readConfig: onResponse: success: "
                        		+ " isParsed " + isParsed
                        		+ ", cardConfigChanged " + cardConfigChanged
                        		+ ", responseJsonString: length: " + (responseJsonString == null ? 0 : responseJsonString.length()));
                    }
                } else {
                    AlogLogger.error("AMB_FILE_CardConfigUtil", "readConfig: onResponse: failed: " + response + ", use config from local file");
                    response.close();
                }
            }
        });

    }


    /**
     * Writes configJson, which parseConfig has just set to the downloaded text. Write errors are
     * only logged, leaving the old cache file for the next readFromLocal.
     */
    private static void saveCardMergeToLocal(String configFile) {
        AlogLogger.debug("AMB_FILE_CardConfigUtil", "saveCardMergeToLocal: ");
        try {
            MediaFileUtils.writeText(new File(configFile), configJson);
            AlogLogger.debug("AMB_FILE_CardConfigUtil", "saveCardMergeToLocal: update local card merge file");
        } catch (Exception e) {
            e.printStackTrace();
            AlogLogger.error("AMB_FILE_CardConfigUtil", "saveCardMergeToLocal: failed: " + e.getMessage());
        }
    }

    /**
     * Gson runs before configJson is assigned, so malformed JSON jumps to the catch with config,
     * configJson and the tables left as they were. Example: the same download parsed twice returns
     * true the first time and false the second.
     */
    private static synchronized boolean parseConfig(String configJsonToParse) {
        boolean isParsed = false;
        try {

            if (!StringUtil.isEqual(configJsonToParse, configJson)) {
                JsonElement json = new JsonParser().parse(configJsonToParse);
                config = new Gson().fromJson(json, CardConfigBean.class);
                configJson = configJsonToParse;
                initCardMerge();
                AlogLogger.debug("AMB_FILE_CardConfigUtil", "parseConfig: success, cardMerge: " + getCardMerge());
                isParsed = true;
            } else {
                AlogLogger.verbose("AMB_FILE_CardConfigUtil", "parseConfig: not changed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlogLogger.error("AMB_FILE_CardConfigUtil", "parseConfig: parse failed: " + configJsonToParse);
        }
        return isParsed;
    }

    /**
     * The file is gathered in 1 KB chunks and decoded as UTF-8 only once at the end, so a
     * multi-byte character split across two chunks still decodes correctly.
     */
    private static synchronized void readFromLocal(Context context, String filePath) {
        AlogLogger.debug("AMB_FILE_CardConfigUtil", "readFromLocal:");
        File local = new File(filePath);
        if (local.exists()) {
            AlogLogger.debug("AMB_FILE_CardConfigUtil", "readFromLocal: localConfigFile exists");
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(local);
                int len = -1;
                byte[] buf = new byte[1024];
                ByteArrayOutputStream cfg = new ByteArrayOutputStream();
                while ((len = inputStream.read(buf)) != -1) {
                    cfg.write(buf, 0, len);
                }
                parseConfig(cfg.toString("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
                AlogLogger.debug("AMB_FILE_CardConfigUtil", "readFromLocal: failed: " + e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            AlogLogger.debug("AMB_FILE_CardConfigUtil", "readFromLocal: local file not existed: " + filePath);
        }
        // The bundled asset is used when the cache file is missing, unreadable or unparsable, or
        // holds no merge rules; e.g. a cached config with an empty rule list is replaced by the
        // asset's, since its text differs.
        if (getCardMerge() == null || CollectionUtils.isEmpty(getCardMerge().getMergeRules())) {
            AlogLogger.debug("AMB_FILE_CardConfigUtil", "readFromLocal: will read card merge from assets");
            parseConfig(AssetUtils.readAssetText(context, "config_card_merge.json"));
        }


    }

    /**
     * All three tables are cleared first so rules dropped from a new config leave no stale
     * entries; with no cardMerge or no rule list they stay empty.
     */
    private static synchronized void initCardMerge() {
        AlogLogger.debug("AMB_FILE_CardConfigUtil", "start initCardMerge params");
        cardNames.clear();
        patternRegexes.clear();
        mergeKeyByPattern.clear();
        if ((getCardMerge() == null) || (getCardMerge().getMergeRules() == null)) {
            return;
        }
        for (final MergeRule rule : getCardMerge().getMergeRules()) {
            final String cardName = resolveCardName(rule);
            // A rule with no mapping for the current locale gets no name and is skipped entirely,
            // so its patterns never match anything.
            if (!StringUtil.isBlank(cardName)) {
                final String mergeKey = buildMergeKey(rule);
                cardNames.put(mergeKey, cardName);
                for (final String pattern : rule.getPattern()) {
                    patternRegexes.add(new Pair<>(pattern, toPatternRegex(pattern)));
                    mergeKeyByPattern.put(pattern, mergeKey);
                }
            }
        }
        // The preference is written only when it differs from the config value.
        if (isMergeSwitchOn() != AppPreferences.getInstance().isCardMergeSwitchOn()) {
            AppPreferences.getInstance().setCardMergeSwitchOn(isMergeSwitchOn());
            AlogLogger.info("AMB_FILE_CardConfigUtil", "isMergeSwitchOn changed to " + isMergeSwitchOn());
        }
        // The sampling draw happens only when the ratio changes, so the stored post decision holds
        // until then. Example: ratio 30 draws from 0 to 99 and turns posting on when the draw is
        // below 30, i.e. 30 of 100 values; ratio 0 never posts, 100 always does.
        if (getPostRatio() != AppPreferences.getInstance().getCardPostRatio()) {
            AppPreferences.getInstance().setCardPostRatio(getPostRatio());
            int random = new Random().nextInt(100);
            AppPreferences.getInstance().setCardPostOn(random < getPostRatio());
            AlogLogger.info("AMB_FILE_CardConfigUtil", "postRatio() changed to " + getPostRatio() + ", postOn will be " + (random < getPostRatio()));
        }

    }


    /**
     * Only a mergeSwitch of exactly 1 counts as on; 0, 2 or no config all give false.
     */
    private static synchronized boolean isMergeSwitchOn() {
        return getCardMerge() != null && getCardMerge().getMergeSwitch() == 1;
    }


    /**
     * Without a config this returns the stored ratio, so the comparison in initCardMerge sees no
     * change.
     */
    private static synchronized int getPostRatio() {
        return getCardMerge() != null ? getCardMerge().getPostRatio() : AppPreferences.getInstance().getCardPostRatio();
    }

    public static synchronized String getCardNameFor(String mergeKey) {
        return cardNames.get(mergeKey);
    }

    public static synchronized HashMap<String, String> getCardNames() {
        return cardNames;
    }

    public static synchronized String getMergeKey(String pattern) {
        return mergeKeyByPattern.get(pattern);
    }

    /**
     * Returns the matching pattern, not a card name; pass it to getMergeKey and then
     * getCardNameFor to reach the name. The path is lowercased to meet the lowercased regexes, and
     * since every regex ends in "/$" the path needs a trailing slash: "dcim/camera/" matches
     * pattern "DCIM/Camera", "dcim/camera" does not.
     */
    public static synchronized String matchCardName(String path) {
        path = path.toLowerCase();
        for (final Pair<String, String> rule : patternRegexes) {
            if (path.matches(rule.second)) {
                return rule.first;
            }
        }
        return null;
    }

    private static synchronized String toPatternRegex(String pattern) {
        pattern = pattern + (pattern.endsWith("/") ? "" : "/");
        pattern = pattern.replace("**", "AMB_PLACEHOLER_ANY_DIR_LEVELS");
        pattern = pattern.replace("*", "[^/]*");
        pattern = pattern + "$";
        pattern = pattern.replace("AMB_PLACEHOLER_ANY_DIR_LEVELS", ".*");
        return pattern.toLowerCase();
    }


    /**
     * Joins a rule's patterns in order with File.pathSeparator, ":" on Android, e.g.
     * ["DCIM/Camera", "Pictures"] gives "DCIM/Camera:Pictures"; a one-pattern rule uses that
     * pattern as its key.
     */
    private static synchronized String buildMergeKey(final MergeRule rule) {
        final StringBuilder mergeKey = new StringBuilder();
        for (int i = 0; i < rule.getPattern().size(); i++) {
            mergeKey.append(rule.getPattern().get(i));
            if (i < rule.getPattern().size() - 1) {
                mergeKey.append(File.pathSeparator);
            }
        }

        return mergeKey.toString();
    }

    /**
     * Tries mappings in order and returns the first whose locale, lowercased with "*" turned into
     * ".*", equals or fully matches the lowercased current locale tag; e.g. "EN*" becomes "en.*"
     * and accepts any tag starting with "en". Returns null when none fit.
     */
    private static synchronized String resolveCardName(final MergeRule rule) {
        for (final MappingCard mappingCard : rule.getMappingCard()) {
            final String locale = mappingCard.getLocale().toLowerCase().replace("*", ".*");
            if (LocaleUtils.getLocaleTag().toLowerCase().equals(locale) || (LocaleUtils.getLocaleTag().toLowerCase().matches(locale))) {
                return mappingCard.getCardName();
            }
        }
        return null;
    }


    /**
     * Integer division floors to whole hours, so a post is due only after 24 full hours; 23 h 59
     * min since the last post gives 23 and false. Always false while the sampled post flag is off.
     */
    public static boolean isPostDue() {
        boolean postResult = false;
        if (!AppPreferences.getInstance().isCardPostOn()) {
            return postResult;
        }
        long lastTime = AppPreferences.getInstance().getCardPostLastTime();
        long hours = (System.currentTimeMillis() - lastTime) / 1000 / 3600;
        postResult = hours >= 4 * 6;
        return postResult;
    }


}
