/*
 * Empty Activity that adds nothing beyond a default constructor.
 */
package com.priroro.talterix.weiwu.apshare;

import android.app.Activity;

public class ShareEntryActivity extends Activity {
    public ShareEntryActivity() {
        super();
    }
}
