// Stand-in for RxPermissions 3's RxPermissions, written from this app's calls.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

/** Runtime permissions as an Observable, through Android's own permission request. */
public class RxPermissions {
    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * On subscription asks for the permissions not yet granted (a headless fragment calls
     * requestPermissions) and emits once, on the main thread: true when all are granted. When all
     * already are, it emits at once without asking.
     */
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            Runnable ask = () -> {
                try {
                    List<String> missing = new ArrayList<>();
                    for (String p : permissions) {
                        if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(p);
                        }
                    }
                    if (missing.isEmpty()) {
                        emitter.onNext(true);
                        emitter.onComplete();
                        return;
                    }
                    requestFragment().request(missing.toArray(new String[0]), granted -> {
                        if (!emitter.isDisposed()) {
                            emitter.onNext(granted);
                            emitter.onComplete();
                        }
                    });
                } catch (RuntimeException e) {
                    emitter.tryOnError(e);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ask.run();
            } else {
                new Handler(Looper.getMainLooper()).post(ask);
            }
        });
    }

    private RxPermissionsFragment requestFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        RxPermissionsFragment f = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new RxPermissionsFragment();
            fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
        }
        return f;
    }
}
