package com.iqiyi.amoeba.filepicker;

import android.content.Context;

public final class GlideApp {

    /**
     * Both casts assume the returned manager is a PickerRequestManager; anything else throws
     * ClassCastException.
     */
    public static PickerRequestManager with(Context context) {
        return (PickerRequestManager) com.a.a.e_2.b(context);
    }

    public static PickerRequestManager with(androidx.fragment.app.e_2 fragment) {
        return (PickerRequestManager) com.a.a.e_2.a(fragment);
    }
}
