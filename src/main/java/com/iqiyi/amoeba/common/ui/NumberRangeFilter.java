package com.iqiyi.amoeba.common.ui;

import android.text.InputFilter;
import android.text.Spanned;

public class NumberRangeFilter implements InputFilter {
  private int minValue;
  private int maxValue;

  public NumberRangeFilter(int min, int max) {
    this.minValue = min;
    this.maxValue = max;
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    try {
      // The new text replaces the edited range of the existing text and the result is checked as a
      // number. For example, "1" + "5" gives 15.
      String input = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
          + dest.subSequence(dend, dest.length());

      // Empty or non-numeric input throws here and is rejected by returning "". Returning null
      // accepts the edit.
      int value = Integer.parseInt(input);
      if (this.isInRange(this.minValue, this.maxValue, value)) {
        return null;
      }
    } catch (NumberFormatException e) {
    }

    return "";
  }

  private boolean isInRange(int min, int max, int value) {
    // min and max may be given in either order.
    if (max > min) {
      return value >= min && value <= max;
    } else {
      return value >= max && value <= min;
    }
  }
}
