// Stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk): billing is not rebuilt here, so every payment answers
// unpaid ("6001", the user left the cashier). Only a test may set another answer, through answerForTest.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Set by a test's own call only; the app never sets it. Null means the unpaid answer. */
    public static volatile Map<String, String> answerForTest;

    public PayTask(Activity activity) {
    }

    /** Blocks like the SDK's cashier and returns its result map (resultStatus, result, memo). */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        // Returns at once; the real call blocks until the cashier closes.
        Map<String, String> answer = answerForTest;
        if (answer != null) {
            return new HashMap<>(answer);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
