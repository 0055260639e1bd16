// Stand-in for the GDT action SDK's GDTAction, written from this app's calls.
package com.qq.gdt.action;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ad action reporting: no ad network here, the actions are recorded (and logged) instead. */
public final class GDTAction {
    private static final List<String> actions = Collections.synchronizedList(new ArrayList<>());

    private GDTAction() {
    }

    public static void logAction(String actionType) {
        actions.add(actionType);
        Log.i("GDTAction", "action " + actionType);
    }

    /** The actions logged so far in this process, oldest first (for checks). */
    public static List<String> loggedActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }
}
