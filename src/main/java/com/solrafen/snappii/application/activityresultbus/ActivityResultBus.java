package com.solrafen.snappii.application.activityresultbus;

import android.util.SparseArray;

import com.solrafen.snappii.ui.view.SBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity results that controls wait for, by the request code that each was asked with.
 */
public class ActivityResultBus {
    /** Request codes of FragmentActivity keep to the lower 16 bits; these start above the app's own. */
    private static final int FIRST_CODE = 10000;
    private static final int LAST_CODE = 0xffff;
    private static final ActivityResultBus INSTANCE = new ActivityResultBus();

    private final SparseArray<SBundle> waiting = new SparseArray<>();
    private int nextCode = FIRST_CODE;

    public static ActivityResultBus getInstance() {
        return INSTANCE;
    }

    /**
     * A new request code for the bundle's result.
     */
    public synchronized int generateRequestCode(SBundle bundle) {
        int code = nextCode;
        nextCode = nextCode == LAST_CODE ? FIRST_CODE : nextCode + 1;
        waiting.put(code, bundle);
        return code;
    }

    /**
     * The bundle that waits for this request code's result; null for a code that the bus didn't
     * give.
     */
    public synchronized SBundle getData(int requestCode) {
        return waiting.get(requestCode);
    }

    /**
     * The results that came for the control, no longer waited for.
     */
    public synchronized List<SBundle> takeResults(String controlId) {
        List<SBundle> results = new ArrayList<>();
        for (int i = waiting.size() - 1; i >= 0; i--) {
            SBundle bundle = waiting.valueAt(i);
            if (bundle.isAnswered() && bundle.getControlId().equals(controlId)) {
                results.add(0, bundle);
                waiting.removeAt(i);
            }
        }
        return results;
    }
}
