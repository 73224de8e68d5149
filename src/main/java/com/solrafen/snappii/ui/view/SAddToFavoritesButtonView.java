/*
 * Shows an add-to-favourites button that swaps between an add look (POSITIVE) and a remove look
 * (NEGATIVE), and in REFERENCE mode learns which one applies by asking the favourites data source
 * about the current item. refresh() runs that request on an IO thread, handles the answer on the
 * main thread, sets the button state and keeps the primary key of the matching favourites record.
 * While attached, the view listens for invalidations of its data source and calls refresh() again
 * when a new record references this item or the remembered favourites record changes.
 * setDatasourceItem must be called first, or refresh() does nothing; every pending request is
 * cancelled on detach.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class SAddToFavoritesButtonView extends SCustomButtonViewProgressWrapper<SImageValue, AddToFavoritesButton> implements DataSourceInvalidateListener, Refreshable, StatesSupporting {

    /**
     * Primary key of the favourites record found by the last refresh, or empty when none was
     * found; needToRefresh only watches this record while it is non-empty.
     */
    private String favoritesItemPrimaryKey = "";

    /**
     * Holds refresh requests and any subscriptions given to addSubscription; onDetachedFromWindow
     * calls clear(), which unsubscribes them but leaves the composite usable after a later
     * reattach.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private DatasourceItem datasourceItem;
    /**
     * Changes only through setButtonState, and only when the view has a value; init starts it at
     * POSITIVE.
     */
    private StatesSupporting.ButtonState buttonState;

    public SAddToFavoritesButtonView(SCustomButtonView<SImageValue, AddToFavoritesButton> sCustomButtonView) {
        super(sCustomButtonView);
    }

    public void setDatasourceItem(DatasourceItem item) {
        this.datasourceItem = item;
    }

    /**
     * Wraps a new SCustomButtonView for the control, makes it fill its parent and sets the item
     * that refresh() looks up.
     */
    public static SAddToFavoritesButtonView createView(Context context, final AddToFavoritesButton control, DatasourceItem item) {
        SAddToFavoritesButtonView view = new SAddToFavoritesButtonView(new SCustomButtonView<SImageValue, AddToFavoritesButton>(context, control));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setDatasourceItem(item);
        return view;
    }

    @Override
    protected void init() {
        super.init();
        // The button starts in the add state until a refresh finds an existing favourites record.
        buttonState = ButtonState.POSITIVE;
    }

    @Override
    public void refresh() {
        AddToFavoritesButton control = getControl();
        // In any other mode, or with no item set, this does nothing and the current state stays.
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && datasourceItem != null) {
            // The indicator is turned off again in onCompleted or onError below.
            setLoadingIndicator(true);
            // Wraps the callback-based favourites request in an Observable, so the stored
            // subscription lets onDetachedFromWindow stop the result from reaching a detached
            // view.
            compositeSubscription.add(Observable.create(new Observable.OnSubscribe<DataSourceSelectResult>() {
                @Override
                public void call(final Subscriber<? super DataSourceSelectResult> subscriber) {
                    try {
                        // Looks the item up for the signed-in user's ID in the control's data
                        // source; an exception thrown here is caught below and sent to onError.
                        FavoritesUtils.requestFromFavorites(datasourceItem, SnappiiApplication.getInstance().getUserInfo().getID(), control.getDataSourceId(),
                                new AsyncHandler<DataSourceSelectResult>() {
                                    @Override
                                    public void onSuccess(DataSourceSelectResult result) {
                                        subscriber.onNext(result);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        subscriber.onError(e);
                                        subscriber.onCompleted();
                                    }
                                });
                    } catch (Exception e) {
                        subscriber.onError(e);
                        subscriber.onCompleted();
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DataSourceSelectResult>() {
                        @Override
                        public void onCompleted() {
                            setLoadingIndicator(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e);
                            setLoadingIndicator(false);
                        }

                        @Override
                        public void onNext(DataSourceSelectResult result) {
                            // A hit means the item is already a favourite, so the button offers
                            // removal and keeps the first record's key; with a total of 2, only
                            // the key of item 0 is kept. A failed or empty result puts the button
                            // back in the add state and clears the key.
                            if (result.isSuccess() && result.getTotal() > 0) {
                                setButtonState(ButtonState.NEGATIVE);
                                favoritesItemPrimaryKey = result.getItems().get(0).getPrimaryKey();
                            } else {
                                setButtonState(ButtonState.POSITIVE);
                                favoritesItemPrimaryKey = "";
                            }
                        }
                    })
            );
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for invalidations of the control's data source; onDetachedFromWindow
        // unregisters with the same id, so the pair must stay symmetric.
        int dataSourceId = getControl().getDataSourceId();
        DataSourceManager.getInstance().registerInvalidateListener(this, dataSourceId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //unsubscribe all requests
        compositeSubscription.clear();
        //Unregister listener
        int dataSourceId = getControl().getDataSourceId();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, dataSourceId);
    }

    /**
     * Without a value, this only logs and leaves buttonState unchanged. Otherwise NEGATIVE uses
     * the remove image and title; POSITIVE uses the normal image and takes its title from the
     * linked control when there is one, or else from this control. The value is edited in place
     * and set back, and a linked label gets the same title.
     */
    public void setButtonState(ButtonState buttonState) {
        SImageValue value = getValue();
        if (value == null) {
            Timber.d("Value of AddToFavoritesButton is null");
        } else {
            this.buttonState = buttonState;
            String imagePath;
            String title;
            AddToFavoritesButton control = getControl();
            if (buttonState == ButtonState.NEGATIVE) {
                imagePath = control.getRemoveImageUrl();
                title = control.getRemoveTitle();
            } else {
                imagePath = control.getImageUrl();
                if (getLinkedControl() != null) {
                    title = getLinkedControl().getTitle();
                } else {
                    title = control.getTitle();
                }
            }
            value.setPath(imagePath);
            value.setTextValue(title);
            setValue(value);
            SView linkedLabel = getLinkedLabel();
            if (linkedLabel != null) {
                SValue labelVal = linkedLabel.getValue();
                labelVal.setTextValue(title);
                linkedLabel.setValue(labelVal);
            }
        }
    }

    public ButtonState getButtonState() {
        return buttonState;
    }

    /**
     * Ignores other data sources and modes other than REFERENCE. Because refresh() touches views,
     * it runs directly on the UI thread and is posted to it from any other thread.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values) {
        AddToFavoritesButton control = getControl();
        if (dataSourceId == control.getDataSourceId() && control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            if (needToRefresh(reason, affectedRecordsPrimaryKeys, values)) {
                if (ViewUtils.isInUIThread()) {
                    refresh();
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }
    }

    /**
     * Two cases need a refresh. In the first, a RECORD_ADDED whose values hold
     * "referencePrimaryKey" equal to this item's key; for example, item key "42" with values
     * {"referencePrimaryKey": "42"} gives true. In the second, the remembered key, for example
     * "7", is among the affected keys ["7", "9"]. The second check only runs when a key was
     * remembered.
     */
    private boolean needToRefresh(Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values) {
        //for REFERENCE mode we should refresh the button if new item has been added with "referencePrimaryKey" equal to
        //the primary key of this item or if item for favorites with "primaryKey" equal to favoritesItemPrimaryKey has been affected
        String currentItemPrimaryKey = null;
        if (datasourceItem != null) {
            currentItemPrimaryKey = datasourceItem.getPrimaryKey();
        }
        return (reason == Reason.RECORD_ADDED && values != null && values.containsKey("referencePrimaryKey") && currentItemPrimaryKey != null && currentItemPrimaryKey.equals(values.get("referencePrimaryKey")))
                || (StringUtils.isNotEmpty(favoritesItemPrimaryKey) && affectedRecordsPrimaryKeys.contains(favoritesItemPrimaryKey));
    }

    /**
     * Ties another subscription to this view, so it is unsubscribed together with the refresh
     * requests on detach.
     */
    public void addSubscription(Subscription s) {
        compositeSubscription.add(s);
    }
}
