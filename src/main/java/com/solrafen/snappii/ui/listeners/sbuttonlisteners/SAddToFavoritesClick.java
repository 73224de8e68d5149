/*
 * Toggles a data-source item in and out of the user's favorites from a two-state button. In the
 * positive state it builds a row name from the button's default name by replacing item, device and
 * user tags. It optionally lets the user edit that name, then inserts a favorites row on an I/O
 * thread. In the negative state it removes the item, but only in reference mode. Both paths turn
 * on the button's loading indicator, hand their Rx subscription to the view, deliver results on
 * the main thread and switch the button state on success. Reference mode stores a pointer and a
 * field mapping, while other modes copy raw field values.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.StatesSupporting;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SAddToFavoritesClick implements Executor {
    /**
     * Both the add and remove paths cast this to AddToFavoritesButton, so it has to be one.
     */
    private Control button;
    private SFormValue formValue;
    private View parentView;

    private Context context;
    private SAddToFavoritesButtonView currentView;

    public SAddToFavoritesClick(Context context, SAddToFavoritesButtonView currentView, View parentView, Control button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
        this.parentView = parentView;

        this.currentView = currentView;
    }

    @Override
    public void execute() {
        // POSITIVE means add and NEGATIVE means remove; any other state ignores the tap.
        switch (currentView.getButtonState()) {
            case POSITIVE: {
                addToFavorites();
                break;
            }
            case NEGATIVE: {
                removeFromFavorites();
                break;
            }
            default:
                break;
        }
    }

    private void removeFromFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();

        // Without a datasource item on the form, the tap has no effect.
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) button;

            // Removal is only done in REFERENCE mode; in any other mode this path does nothing.
            if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
                int userId = SnappiiApplication.getInstance().getUserInfo().getID();

                currentView.setLoadingIndicator(true);
                // The removal runs on the I/O scheduler and its result is delivered on the main
                // thread; the subscription is registered on the view through addSubscription.
                currentView.addSubscription(FavoritesUtils.removeFromFavoritesByParent(item, userId, control.getDataSourceId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {
                                currentView.setLoadingIndicator(false);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e);
                                currentView.setLoadingIndicator(false);
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                // Only a true result switches the button back to POSITIVE; false
                                // leaves it as it was, and the indicator is cleared in onCompleted
                                // or onError.
                                if (aBoolean) {
                                    currentView.setButtonState(StatesSupporting.ButtonState.POSITIVE);
                                }
                            }
                        })
                );
            }
        }
    }

    private void addToFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();

        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) button;

            // The name is built in three passes, item tags first, then device tags, then user
            // tags, and each pass works on the output of the one before.
            String rowName = ControlValueFormulasManager.replaceDataSourceItemTagsInString(control.getNameDefaultValue(),
                    formValue.getDatasourceItem());
            rowName = Utils.replaceDeviceTags(rowName);
            rowName = UserLoginInfo.replaceUserTags(rowName, SnappiiApplication.getInstance().getUserInfo());

            if (control.isAllowEnterName()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("Enter name");

                final EditText input = new EditText(context);
                alert.setView(input);

                input.setText(rowName);

                alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newRowName = input.getText().toString();
                        // An empty name skips the insert without any message.
                        if (!StringUtils.isEmpty(newRowName)) {
                            addToFavorites(item, control, input.getText().toString());
                        }
                    }
                });

                alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
            } else {
                // Without name editing, the tag-replaced default name is used directly.
                addToFavorites(item, control, rowName);
            }
        }
    }

    private void addToFavorites(final DatasourceItem item, final AddToFavoritesButton control, final String rowName) {
        currentView.setLoadingIndicator(true);
        // Building the values map inside the Observable means getValues, like the insert, runs on
        // the I/O scheduler chosen below.
        currentView.addSubscription(Observable.create(new Observable.OnSubscribe<Map<String, String>>() {
            @Override
            public void call(Subscriber<? super Map<String, String>> subscriber) {
                Map<String, String> values = getValues(item, control, rowName);

                // Values are emitted only while someone is still subscribed, so nothing is
                // delivered after the view has unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(values);
                    subscriber.onCompleted();
                }
            }
        }).concatMap(new Func1<Map<String, String>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Map<String, String> stringStringMap) {
                try {
                    DataSourceAddResult result = DataSourceManager.getInstance().add(control.getDataSourceId(), stringStringMap);
                    return Observable.just(result.isSuccess());
                } catch (Exception e) {
                    // Exceptions from add are turned into an error signal, so they reach
                    // ResultSubscriber.onError instead of escaping the stream.
                    return Observable.error(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultSubscriber(currentView, FavoritesUtils.FavoritesMode.REFERENCE.equals(control.getFavoritesMode())))
        );
    }

    private Map<String, String> getValues(DatasourceItem item, AddToFavoritesButton control, String rowName) {
        Map<String, String> valuesMap = new HashMap<>();

        // These four keys are written in every mode; the branch below adds the mode-specific
        // fields.
        valuesMap.put("favoritesRowName", rowName);
        valuesMap.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        valuesMap.put("favoritesMode", control.getFavoritesMode().toString());
        valuesMap.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));

        // In REFERENCE mode the row points at the source item by primary key and stores the
        // mapping itself as JSON from favorites field id to parent field id, for example
        // {"title":"name"}, instead of copying values.
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            valuesMap.put("referencePrimaryKey", item.getPrimaryKey());

            // With the PARENT detail view type, the element id comes from the FormView's parent
            // control, or otherwise from the parent's own control id; the else branch casts to
            // SView, so the parent must be one of the two. A blank id leaves the key out.
            if (control.getDetailViewType() == FavoritesUtils.DetailViewType.PARENT) {
                String parentControlId;
                if (parentView instanceof FormView) {
                    parentControlId = ((FormView) parentView).getParentControlId();
                } else {
                    parentControlId = ((SView) parentView).getControlId();
                }
                if (StringUtils.isNotBlank(parentControlId)) {
                    valuesMap.put("referenceElementId", parentControlId);
                }
            }

            JsonObject mappingJson = new JsonObject();
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                mappingJson.addProperty(mappingItem.favoritesFieldId, mappingItem.parentFieldId);
            }
            valuesMap.put("referenceMapping", mappingJson.toString());
        } else {
            // In other modes, each mapping with a non-empty parent field copies that raw value
            // under the favorites field id; mappings without a parent field are skipped.
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                if (!StringUtils.isEmpty(mappingItem.parentFieldId)) {
                    valuesMap.put(mappingItem.favoritesFieldId, item.getRawValues().get(mappingItem.parentFieldId));
                }
            }
        }

        return valuesMap;
    }

    /**
     * Holds the button weakly, so a pending insert does not keep the view alive; once the view is
     * gone, results are ignored apart from logging errors.
     */
    private static class ResultSubscriber extends Subscriber<Boolean> {
        private final WeakReference<SAddToFavoritesButtonView> viewRef;
        private final boolean isReference;

        ResultSubscriber(SAddToFavoritesButtonView view, boolean isReference) {
            this.viewRef = new WeakReference<>(view);
            this.isReference = isReference;
        }

        /**
         * The loading indicator is already cleared in onNext and onError, so nothing is left to do
         * here.
         */
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e);
            SAddToFavoritesButtonView view = viewRef.get();
            if (view != null) {
                view.setLoadingIndicator(false);
            }
        }

        @Override
        public void onNext(Boolean result) {
            SAddToFavoritesButtonView view = viewRef.get();
            if (view != null) {
                view.setLoadingIndicator(false);

                if (result) {
                    Toast.makeText(view.getContext(), Utils.getLocalString("addToFavoritesSuccess",
                            "Item was added on Favorites successfully"), Toast.LENGTH_LONG).show();

                    // Only reference-mode rows switch the button to NEGATIVE, which is the state
                    // execute removes from; in copy mode the button stays POSITIVE, so further
                    // taps add further rows.
                    if (isReference) {
                        view.setButtonState(StatesSupporting.ButtonState.NEGATIVE);
                    }
                } else {
                    Toast.makeText(view.getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
