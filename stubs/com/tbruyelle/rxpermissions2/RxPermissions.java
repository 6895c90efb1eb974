// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2.RxPermissions): asks the platform for permissions. Those
// already granted answer at once; the others are requested through a headless Fragment, and the answer comes when
// its onRequestPermissionsResult arrives. request() emits true only if every permission is granted.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            Runnable ask = () -> {
                Context context = activity != null ? activity : fragment.requireActivity();
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    // The library answers false at once for a permission revoked by policy, and
                    // true for every permission before Marshmallow; here any permission not
                    // granted at this moment is asked for.
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                headlessFragment().request(missing.toArray(new String[0]), granted -> {
                    emitter.onNext(granted);
                    emitter.onComplete();
                });
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ask.run();
            } else {
                new Handler(Looper.getMainLooper()).post(ask);
            }
        });
    }

    private RxPermissionsFragment headlessFragment() {
        FragmentManager manager = activity != null
                ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
        RxPermissionsFragment headless = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (headless == null) {
            headless = new RxPermissionsFragment();
            manager.beginTransaction().add(headless, TAG).commitNowAllowingStateLoss();
        }
        return headless;
    }
}
