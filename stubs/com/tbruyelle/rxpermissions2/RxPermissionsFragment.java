// Stand-in for RxPermissions 2's headless com.tbruyelle.rxpermissions2.RxPermissionsFragment: makes the platform
// permission request and hands each answer back to the RxPermissions call that asked.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

/**
 * Unlike the library's fragment, this one never calls setRetainInstance(true), so answers still
 * pending when the activity is recreated are dropped.
 */
public class RxPermissionsFragment extends Fragment {
    interface Answer {
        void onAnswer(boolean allGranted);
    }

    private final SparseArray<Answer> pending = new SparseArray<>();
    private int nextRequestCode = 42;

    void request(String[] permissions, Answer answer) {
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode >= 0xff ? 42 : nextRequestCode + 1;
        pending.put(requestCode, answer);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Answer answer = pending.get(requestCode);
        if (answer == null) return;
        pending.remove(requestCode);
        boolean allGranted = grantResults.length == permissions.length && grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
        }
        answer.onAnswer(allGranted);
    }
}
