/*
 * Sends every message to Android's Log and, when an alogger.ini file exists at the external
 * storage root, also to disk through the orhanobut Logger with a DiskLogAdapter. init must run
 * first: it reads the file's "tag" and "level" keys into static filters that each level method
 * checks before the disk write. clearLogs deletes the log files and turns disk logging off until
 * init runs again.
 */
package com.iqiyi.amoeba.common.log;

import android.os.Environment;
import android.util.Log;

import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;

import java.io.File;

public class AlogLogger {

  /**
   * True only after init found alogger.ini; cleared by clearLogs.
   */
  public static boolean enabled;
  private static boolean logAllTags;
  /**
   * Lowest android.util.Log priority written to disk; an unknown "level" word leaves the previous
   * value, 0 at first, which is below every priority so all pass.
   */
  private static int level;
  /**
   * Comma-separated tag whitelist from the ini; each entry is trimmed and matched as a substring
   * of the log tag.
   */
  private static String[] tagFilters;

  public static String rootDir = Environment.getExternalStorageDirectory().getPath();
  public static String logDir = rootDir + "/logger/";
  public static String logFile = logDir + "WlanPlay.log";

  public static void init() {
    IniFile ini = new IniFile(rootDir + "/alogger.ini");
    enabled = ini.isLoaded();
    if (enabled) {
      Logger.clearLogAdapters();
      Logger.addLogAdapter(new DiskLogAdapter());
      String tag = ini.getValue("tag");
      String loglevel = ini.getValue("level");
      // A missing "tag" means log every tag, and a missing "level" means VERBOSE.
      if (tag == null) {
        tag = "ALL";
      }
      // Only the exact value "ALL" turns filtering off; e.g. "Card, Net" writes tags containing
      // "Card" or "Net", such as "AMB_FILE_CardConfigUtil".
      logAllTags = tag.equals("ALL");
      tagFilters = tag.split(",");
      if (loglevel == null) {
        loglevel = "VERBOSE";
      }
      switch (loglevel) {
        case "VERBOSE":
          level = Log.VERBOSE;
          break;
        case "DEBUG":
          level = Log.DEBUG;
          break;
        case "INFO":
          level = Log.INFO;
          break;
        case "WARN":
          level = Log.WARN;
          break;
        case "ERROR":
          level = Log.ERROR;
          break;
        case "ASSERT":
          level = Log.ASSERT;
          break;
      }
    }
  }

  public static boolean isConfigPresent() {

    return new File(rootDir + "/alogger.ini").exists();
  }

  /**
   * Removes the main log file and any logs_*.csv files in the logger folder, then disables and
   * detaches the disk adapters so later calls reach only Log.
   */
  public static void clearLogs() {
    File f = new File(logFile);
    if (f.exists()) {
      f.delete();
    }
    File[] files = new File(rootDir + "/logger").listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.getName().startsWith("logs_") && file.getName().endsWith(".csv")) {
          file.delete();
        }
      }
    }
    enabled = false;
    Logger.clearLogAdapters();
  }

  /**
   * Pattern shared by every level method: a null message becomes "msg is null", the Android log is
   * always written, and the disk copy needs enabled, a level at or below this priority, and either
   * logAllTags or a whitelist entry found in the tag; the loop breaks so a message is written once
   * even when several entries match.
   */
  public static void verbose(String tag, String content){
    if(content == null){
      content = "msg is null";
    }
    Log.v(tag, content);

    if (enabled && level <= Log.VERBOSE) {
      if (logAllTags) { //记录所有的TAG
        Logger.t(tag).v(content);
      } else if (tagFilters != null) { //TAG 白名单
        for (String str : tagFilters) {
          if (tag.contains(str.trim())) {
            Logger.t(tag).v(content);
            break;
          }
        }
      }
    }
  }

  public static void debug(String tag, String content) {
    if(content == null){
      content = "msg is null";
    }
    Log.d(tag, content);
    if (enabled && level <= Log.DEBUG) {
      if (logAllTags) {
        // The cast picks Logger's d(Object) overload rather than the format-string one.
        Logger.t(tag).d((Object) content);
      } else if (tagFilters != null) {
        for (String str : tagFilters) {
          if (tag.contains(str.trim())) {
            Logger.t(tag).d((Object) content);
            break;
          }
        }
      }
    }
  }

  public static void info(String tag, String content) {
    if(content == null){
      content = "msg is null";
    }
    Log.i(tag, content);
    if (enabled && level <= Log.INFO) {
      if (logAllTags) {
        Logger.t(tag).i(content);
      } else if (tagFilters != null) {
        for (String str : tagFilters) {
          if (tag.contains(str.trim())) {
            Logger.t(tag).i(content);
            break;
          }
        }
      }
    }
  }

  public static void warn(String tag, String content) {
    if(content == null){
      content = "msg is null";
    }
    Log.w(tag, content);
    if (enabled && level <= Log.WARN) {
      if (logAllTags) {
        Logger.t(tag).w(content);
      } else if (tagFilters != null) {
        for (String str : tagFilters) {
          if (tag.contains(str.trim())) {
            Logger.t(tag).w(content);
            break;
          }
        }
      }
    }
  }

  public static void error(String tag, String content) {
    if(content == null){
      content = "msg is null";
    }
    Log.e(tag, content);
    if (enabled && level <= Log.ERROR) {
      if (logAllTags) {
        Logger.t(tag).e(content, new Object[0]);
      } else if (tagFilters != null) {
        for (String str : tagFilters) {
          if (tag.contains(str.trim())) {
            Logger.t(tag).e(content, new Object[0]);
            break;
          }
        }
      }
    }
  }

  /**
   * Same filtering as error, with the throwable passed to both Log.e and the disk logger.
   */
  public static void errorWithThrowable(String tag, String content, Throwable t) {
    if(content == null){
      content = "msg is null";
    }
    Log.e(tag, content, t);
    if (enabled && level <= Log.ERROR) {
      if (logAllTags) {
        Logger.t(tag).e(t, content);
      } else if (tagFilters != null) {
        for (String str : tagFilters) {
          if (tag.contains(str.trim())) {
            Logger.t(tag).e(t, content);
            break;
          }
        }
      }
    }
  }
}
