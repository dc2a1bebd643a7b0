/*
 * Stand-in for the ShareSDK share framework, which no registry here serves. It holds only the call
 * MusicPlayer makes; the share itself goes through OnekeyShare, which hands on to Android's own
 * share sheet, so there is nothing to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context, String appKey) {
    }
}
