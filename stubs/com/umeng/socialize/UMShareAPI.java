// Stand-in for Umeng share's UMShareAPI (com.umeng.umsdk:share-core): the share service is not rebuilt here; no
// third-party screen is ever opened, so there is no activity result for it to take.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
