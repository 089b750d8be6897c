/*
 * Reads a key=value file with java.util.Properties. loaded tracks only whether the file exists, so
 * it stays true even if reading fails, and getValue returns null when the file is absent or the
 * key missing.
 */
package com.iqiyi.amoeba.common.log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class IniFile {

  private boolean loaded = false;

  public boolean isLoaded() {
    return loaded;
  }

  public Properties properties = null;

  public IniFile(String path) {
    File file = new File(path);
    if (file.exists()) {
      loaded = true;
    } else {
      loaded = false;
      return;
    }
    try {
      properties = new Properties();
      try (FileInputStream fi = new FileInputStream(file)) {
        properties.load(fi);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public String getValue(String name) {
    return this.properties != null ? this.properties.getProperty(name) : null;
  }

}
