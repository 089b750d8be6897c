package com.iqiyi.amoeba.common.ui;

/**
 * 处理返回键的类
 * 根据实际的需求,处理返回键
 */
public interface BackHandler {

  /**
   * 处理返回键
   *
   * @return true 表示已处理返回键, 否则没有处理, 需要进行默认处理
   */
  boolean onBackPressed();
}
