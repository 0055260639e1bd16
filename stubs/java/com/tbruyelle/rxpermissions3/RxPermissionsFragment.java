// Stand-in for RxPermissions 3's headless request fragment, written from this app's calls.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/** A fragment without a view that makes the system permission request and hears its result. */
public class RxPermissionsFragment extends Fragment {
    interface Result {
        void onResult(boolean allGranted);
    }

    private final Map<Integer, Result> pending = new HashMap<>();
    private int nextCode = 42;

    @SuppressWarnings("deprecation") // kept across configuration changes, so a pending answer still arrives
    public RxPermissionsFragment() {
        setRetainInstance(true);
    }

    @SuppressWarnings("deprecation")
    void request(String[] permissions, Result result) {
        int code = nextCode++ & 0xff; // request codes must fit in 16 bits
        pending.put(code, result);
        requestPermissions(permissions, code);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Result result = pending.remove(requestCode);
        if (result == null) {
            return;
        }
        boolean all = grantResults.length > 0;
        for (int g : grantResults) {
            all &= g == PackageManager.PERMISSION_GRANTED;
        }
        result.onResult(all);
    }
}
