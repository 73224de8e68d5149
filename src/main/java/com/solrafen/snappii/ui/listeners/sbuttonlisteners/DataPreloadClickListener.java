/*
 * Pulls every record of each data source listed on a preload button from the server, page by page.
 * A tap first checks connectivity. An atomic in-progress flag then lets only one run happen at a
 * time, and the view stays disabled while it runs. Sources go through OAuth one by one, and each
 * id that comes back feeds a LoaderSubscribe that pages through selectSync and reports progress.
 * Completion or error is handled on the main thread, where the flag is cleared and the view is
 * enabled again; the success and progress hooks are protected so subclasses can extend them.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.Utils;

import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class  DataPreloadClickListener implements Executor {

    protected final DataPreloadButton button;
    protected final SView view;
    protected final Context context;

     public DataPreloadClickListener(Context context, DataPreloadButton button, SView view) {
        this.button = button;
        this.view = view;
        this.context = context;
    }

    @Override
    public void execute() {
        // An offline tap only shows a toast; the flag and the view state are left untouched.
        if (Utils.isConnected()) {
            loadData();
        } else {
            Toast.makeText(((View) view).getContext(), Utils.getLocalString("noInternetConnection", "No internet connection."), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * compareAndSet claims the flag only when it is false, so taps made while a load is running do
     * nothing.
     */
    private void loadData() {
        //the in-progress flag is reset to false when loading succeeds or fails
        if (button.getInProgress().compareAndSet(false, true)) {
            updateLoadingProgress(true);
            final Map<Integer, ServerSearchConditions> dsFilteredOptions = button.getDsFilteredOptions();
            Observable.from(button.getDataSources())
                    .concatMap(new Func1<Integer, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(Integer integer) {
                            // concatMap calls this for one source at a time, in the order the
                            // button lists them.
                            return OAuthHelper.startOAuth(integer, context).toObservable().subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
                        }
                    })
                    .filter(new Func1<Integer, Boolean>() {
                        @Override
                        public Boolean call(Integer integer) {
                            // A source whose OAuth step emits null is dropped and not loaded.
                            return integer != null;
                        }
                    })
                    .observeOn(Schedulers.io())
                    .flatMap(new Func1<Integer, Observable<DownloadStatus>>() {
                        @Override
                        public Observable<DownloadStatus> call(Integer datasourceId) {
                            // A source gets its server filter from the map when one is set for it;
                            // with no map, or no entry for that id, the query runs unfiltered.
                            ServerSearchConditions searchConditions = dsFilteredOptions == null ? null :
                                    dsFilteredOptions.get(datasourceId);
                            return Observable.create(new LoaderSubscribe(datasourceId, searchConditions));
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DownloadStatus>() {
                        // These callbacks run on the main thread, set by the observeOn before
                        // subscribe, because they show toasts and change the view.
                        @Override
                        public void onCompleted() {
                            Timber.d("DS preloading complete");
                            onSuccessLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e);
                            onErrorLoading();
                        }

                        @Override
                        public void onNext(DownloadStatus progress) {
                            // Progress is only logged; one DownloadStatus object is reused for
                            // every page of a source, so its fields reflect the latest page.
                            Timber.d("From DS:" + progress.dsId + " loaded:" + progress.loaded + " of:" + progress.total);
                        }
                    });
        }
    }


    protected void onSuccessLoading() {
        updateLoadingProgressAndState(false);
        Toast.makeText(((View) view).getContext(), Utils.getLocalString("dataPreloadFinished", "Data loading has been successfully finished."), Toast.LENGTH_LONG).show();
    }

    private void onErrorLoading() {
        updateLoadingProgressAndState(false);
        Toast.makeText(((View) view).getContext(), Utils.getLocalString("error_app_internal", "Error."), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the shared flag before updating the view, so once loading ends a new tap is accepted.
     */
    private void updateLoadingProgressAndState(boolean progress) {
        button.getInProgress().set(progress);
        updateLoadingProgress(progress);
    }

    protected void updateLoadingProgress(boolean progress) {
        view.setViewEnabled(!progress);
    }


    /**
     * Progress for one source: the items received so far against the total the server reports.
     */
    static class DownloadStatus {
        int dsId;
        int loaded;
        int total;
    }

    private static class LoaderSubscribe implements Observable.OnSubscribe<DownloadStatus> {

        private final int datasourceId;
        private final ServerSearchConditions serverSearchConditions;

        LoaderSubscribe(int datasourceId, ServerSearchConditions serverSearchConditions) {
            this.datasourceId = datasourceId;
            this.serverSearchConditions = serverSearchConditions;
        }

        @Override
        public void call(Subscriber<? super DownloadStatus> subscriber) {
            subscriber.onStart();
            boolean loadingFinished = false;
            int start = 0;
            int loaded = 0;
            //build query
            SelectDataQuery query = new SelectDataQuery();
            query.setAllowSelectFromCache(false);
            query.setDataSourceId(datasourceId);
            query.setCanBePerformedOnCachedData(false);
            if (serverSearchConditions != null) {
                serverSearchConditions.assignToQuery(null, query);
            }
            DownloadStatus downloadStatus = new DownloadStatus();
            downloadStatus.dsId = datasourceId;
            //load all data from DS page by page
            while (!loadingFinished && !subscriber.isUnsubscribed()) {
                // Each pass requests up to 1000 items. The loop ends when the running count
                // reaches the reported total, when a page fails, or when the subscriber
                // unsubscribes. With a total of 2500 and full pages, loaded goes 1000, 2000, 2500
                // and stops after the third request; a total of 0 stops after the first.
                query.setPageSize(1000);
                query.setStart(start);
                try {
                    DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(query);
                    loaded += dataSourceSelectResult.getItems().size();
                    int total = dataSourceSelectResult.getTotal();
                    if (loaded >= total) {
                        loadingFinished = true;
                    } else {
                        start = start + 1;
                    }
                    downloadStatus.loaded = loaded;
                    downloadStatus.total = total;
                    subscriber.onNext(downloadStatus);
                } catch (Exception e) {
                    // A failing page reports the error and ends the loop instead of retrying.
                    subscriber.onError(e);
                    loadingFinished = true;
                }
            }
            subscriber.onCompleted();
        }
    }
}
