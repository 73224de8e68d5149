/*
 * Gathers values from views that deliver them asynchronously and runs a callback once all of them
 * have answered. process keeps only the views that are LazyView and asks each one for its value.
 * Each non-null answer is added to the shared form value, and the answering view is removed from a
 * pending list. When that list becomes empty, the callback runs. If none of the views is lazy, the
 * callback runs at once, before process returns.
 */
package com.solrafen.snappii.utils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LazyViewsProcessor {
    public static void process(List<SView> views, final SFormValue formValue, final Runnable processCallback) {
        if (processCallback == null) {
            throw new IllegalArgumentException("ProcessCallback can not be null");
        }
        Collection<SView> lazyViews =  Collections2.filter(views, new Predicate<SView>() {
            @Override
            public boolean apply(SView sView) {
                return sView instanceof LazyView;
            }
        });
        if (lazyViews.isEmpty()) {
            processCallback.run();
        }

        // The pending list starts with every lazy view, and each answer removes only its own view.
        // The removal happens under a lock on the list itself.
        final List<LazyView> pendedValueRequests = new ArrayList<>();
        for (final SView sView : lazyViews) {
            pendedValueRequests.add((LazyView) sView);
        }

        for (SView lazyView : lazyViews) {
            ((LazyView) lazyView).getLazyValue(new LazyView.LazyValueCallback() {
                // The callback holds its view only weakly, so it does not keep the view alive. Its
                // entry is removed only while the view is still reachable.
                private WeakReference<LazyView> viewReference = new WeakReference<LazyView>((LazyView) lazyView);
                @Override
                public void onValueReceived(SValue value) {
                    // A null value still counts as an answer: the view leaves the pending list,
                    // but nothing is added to the form value.
                    if (value != null) {
                        formValue.addControlValue(value);
                    }

                    synchronized (pendedValueRequests) {
                        if (viewReference.get() != null) {
                            pendedValueRequests.remove(viewReference.get());
                        }
                    }

                    if (pendedValueRequests.isEmpty() && processCallback != null) {
                        processCallback.run();
                    }
                }
            });
        }
    }
}
