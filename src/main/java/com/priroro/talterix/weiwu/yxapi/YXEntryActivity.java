/*
 * Empty Activity that adds nothing beyond a default constructor.
 */
package com.priroro.talterix.weiwu.yxapi;

import android.app.Activity;

public class YXEntryActivity extends Activity {
    public YXEntryActivity() {
        super();
    }
}
