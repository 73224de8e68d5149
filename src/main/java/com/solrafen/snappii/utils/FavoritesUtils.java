/*
 * Helpers for favorites rows that hold either a copy of an item or a reference to an item in
 * another data source, identified by parent data source id and parent primary key fields.
 * Reference rows are resolved back to their parent items either synchronously, one select per
 * parent data source, or as one packed request wrapped in an Observable. getMappedItem then writes
 * mapped parent values onto a copy of the favorites row. Other methods build user-scoped selects
 * and removes against a favorites data source through DataSourceManager and the app configuration,
 * and turn mode and detail view type strings into enums.
 */
package com.solrafen.snappii.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.PackedDataQuery;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import timber.log.Timber;

public class FavoritesUtils
{

	public static final String FAV_MODE_REFERENCE = "Reference";
	public static final String FAV_MODE_COPY = "Copy";
	public static final String FAV_FIELD_MODE = "favoritesMode";
	public static final String FAV_FIELD_REF_PK = "referencePrimaryKey";
	public static final String FAV_FIELD_REF_MAPPING = "referenceMapping";
	public static final String FAV_FIELD_REF_ID = "referenceElementId";
	public static final String FAV_FIELD_PARENT_DS_ID = "parentDataSourceId";
	public static final String FAV_DETAIL_VIEW_TYPE_CUSTOM = "Custom";
	/**
	 * Favorites field holding the owning user id; the remove and the select built below both
	 * filter on it.
	 */
	private static final String FIELD_SNAPPII_USER_ID = "snappii_userid";

	@Nullable
	public static FavoritesMode getItemMode(@NonNull DatasourceItem item)
	{
		// Null when the row has no mode field; any present value other than exactly Reference maps
		// to COPY through fromString.
		return !item.getValues().containsKey(FAV_FIELD_MODE) ? null : FavoritesMode.fromString(item.getValues().get(FAV_FIELD_MODE).getTextValue());
	}

	@Nullable
	public static String getDetailViewId(@NonNull DatasourceItem item)
	{
		// Stays null for copy rows, rows without a mode, and reference rows whose element id is
		// empty.
		String detailViewId = null;
		if (getItemMode(item) == FavoritesMode.REFERENCE)
		{
			String parentControlId = item.getRawValues().get(FAV_FIELD_REF_ID);
			if (!org.apache.commons.lang3.StringUtils.isEmpty(parentControlId))
			{
				// An element id exists, so the result changes from null to empty; empty is kept
				// when the config has no control with that id.
				detailViewId = "";
				AdvancedControl parentControl =
						(AdvancedControl) SnappiiApplication.getConfig().getControlById(parentControlId);
				if (parentControl != null)
				{
					detailViewId = parentControl.getDetailViewControlId();
				}
			}
		}
		return detailViewId;
	}

	public static boolean isFavoritesControl(@NonNull AdvancedControl control)
	{
		DataSource ds = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
		return ds != null && ds.getType() == DataSource.Type.FAVORITES;
	}

	/**
	 * Runs one blocking select per parent data source and concatenates the results. A failing or
	 * empty select adds nothing, so the list can be shorter than the input, and its order follows
	 * HashMap key iteration rather than input order.
	 */
	public static List<DatasourceItem> loadReferencedItems(Collection<DatasourceItem> items)
	{
		HashMap<Integer, List<DatasourceItem>> itemsToDSMap = new HashMap<>();
		for (DatasourceItem item : items)
		{
			// Throws NumberFormatException when the parent data source id field is missing or not
			// numeric, and that escapes this method because it sits outside the try.
			int parentDSId = getParentDataSourceId(item);
			if (!itemsToDSMap.containsKey(parentDSId))
			{
				itemsToDSMap.put(parentDSId, new ArrayList<DatasourceItem>());
			}
			itemsToDSMap.get(parentDSId).add(item);
		}

		List<DatasourceItem> resultList = new ArrayList<>();
		for (int dataSourceId : itemsToDSMap.keySet())
		{
			List<DatasourceItem> dsItems = itemsToDSMap.get(dataSourceId);
			List<WhereItem> queryFilter = new ArrayList<>();
			DataSource parentDs = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
			DataField parentPkField = parentDs.getPrimaryKeyField();
			DataField isSnappiiDeletedField = parentDs.getFieldById(DataField.IS_DELETED);

			// The filter is a bracketed group of primary key equals items, each carrying OR,
			// followed by an AND on the deleted flag equal to False; two rows with keys 7 and 9
			// give bracket, pk 7, pk 9, bracket, deleted False.
			queryFilter.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
			for (DatasourceItem item : dsItems)
			{
				String parentItemKey = getParentPk(item);
				queryFilter.add(new WhereItem(parentPkField, AdvancedSearchCondition.EQUALS, parentItemKey, "OR"));
			}
			queryFilter.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
			queryFilter.add(new WhereItem(isSnappiiDeletedField, AdvancedSearchCondition.EQUALS, "False", "AND"));

			SelectDataQuery query = new SelectDataQuery();
			query.setWhereItems(queryFilter);
			query.setDataSourceId(dataSourceId);

			try
			{
				// Blocking call; an exception is logged and the loop moves on, so the other data
				// sources still load.
				DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
				if (result.isSuccess() && result.getTotal() > 0)
				{
					resultList.addAll(result.getItems());
				}
			}
			catch (Exception e)
			{
				Timber.e(e);

			}
		}

		return resultList;
	}

	/**
	 * Builds the same per-data-source filters as loadReferencedItems but adds every select to one
	 * PackedDataQuery sent as a single request; both filter builders need changing together to
	 * keep the two loading paths consistent.
	 */
	private static PackedDataQuery createSelectReferencedItemsQuery(Collection<DatasourceItem> items)
	{
		HashMap<Integer, List<DatasourceItem>> itemsToDSMap = new HashMap<>();
		for (DatasourceItem item : items)
		{
			int parentDSId = getParentDataSourceId(item);
			if (!itemsToDSMap.containsKey(parentDSId))
			{
				itemsToDSMap.put(parentDSId, new ArrayList<DatasourceItem>());
			}
			itemsToDSMap.get(parentDSId).add(item);
		}

		PackedDataQuery packedDataQuery = new PackedDataQuery();
		for (int dataSourceId : itemsToDSMap.keySet())
		{
			List<DatasourceItem> dsItems = itemsToDSMap.get(dataSourceId);
			List<WhereItem> queryFilter = new ArrayList<>();
			DataSource parentDs = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
			DataField parentPkField = parentDs.getPrimaryKeyField();
			DataField isSnappiiDeletedField = parentDs.getFieldById(DataField.IS_DELETED);

			queryFilter.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
			for (DatasourceItem item : dsItems)
			{
				String parentItemKey = getParentPk(item);
				queryFilter.add(new WhereItem(parentPkField, AdvancedSearchCondition.EQUALS, parentItemKey, "OR"));
			}
			queryFilter.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
			queryFilter.add(new WhereItem(isSnappiiDeletedField, AdvancedSearchCondition.EQUALS, "False", "AND"));

			SelectDataQuery query = new SelectDataQuery();
			query.setWhereItems(queryFilter);
			query.setDataSourceId(dataSourceId);
			packedDataQuery.addQuery(query);

		}

		return packedDataQuery;
	}

	private static Observable<DataSourcePackedRequestResult> executeQuery(final PackedDataQuery query)
	{
		// Observable.create defers the blocking packed request until subscription and runs it
		// again for each subscriber, on whatever thread subscribes; it emits one result and
		// completes, or passes the exception to onError.
		return Observable.create(new Observable.OnSubscribe<DataSourcePackedRequestResult>()
		{
			@Override
			public void call(Subscriber<? super DataSourcePackedRequestResult> subscriber)
			{
				try
				{
					DataSourcePackedRequestResult result = DataSourceManager.getInstance().packedRequest(query);
					subscriber.onNext(result);
					subscriber.onCompleted();
				} catch (Exception e)
				{
					subscriber.onError(e);
				}
			}
		});
	}

	public static Observable<List<DatasourceItem>> loadObservableReferencedItems(final Collection<DatasourceItem> items)
	{

		// The query is built at call time, so a bad parent data source id throws from this method
		// itself, while the request runs only when the Observable is subscribed.
		final PackedDataQuery dataQuery = createSelectReferencedItemsQuery(items);

		return executeQuery(dataQuery).flatMap(new Func1<DataSourcePackedRequestResult, Observable<Collection<DataSourceOperationResult>>>()
		{
			@Override
			public Observable<Collection<DataSourceOperationResult>> call(DataSourcePackedRequestResult dataSourcePackedRequestResult)
			{
				// A null or unsuccessful packed result becomes an error with no message, ending
				// the stream before any item list is emitted.
				return dataSourcePackedRequestResult != null && dataSourcePackedRequestResult.isSuccess() ? Observable.just(dataSourcePackedRequestResult.getResultsMap().values()) : Observable.<Collection<DataSourceOperationResult>>error(new Exception());
			}
		}).flatMap(new Func1<Collection<DataSourceOperationResult>, Observable<List<DatasourceItem>>>()
		{
			@Override
			public Observable<List<DatasourceItem>> call(Collection<DataSourceOperationResult> dataSourceOperationResults)
			{
				List<DatasourceItem> resultList = new ArrayList<>();
				for (DataSourceOperationResult operationResult : dataSourceOperationResults)
				{
					DataSourceSelectResult selectResult = (DataSourceSelectResult) operationResult;
					// Unsuccessful or empty selects are skipped instead of failing the stream, so
					// one bad data source only drops its own items.
					if (selectResult.isSuccess() && selectResult.getTotal() > 0)
					{
						resultList.addAll(selectResult.getItems());
					}
				}
				return Observable.just(resultList);
			}
		});

	}

	public static String getParentPk(DatasourceItem item)
	{
		return item.getRawValues().get(FAV_FIELD_REF_PK);
	}

	public static int getParentDataSourceId(DatasourceItem item)
	{
		// Throws NumberFormatException when the field is absent or not an integer.
		return Integer.parseInt(item.getRawValues().get(FAV_FIELD_PARENT_DS_ID));
	}

	/**
	 * Deletes the given user's favorites rows that point at parentItem and emits the remove's
	 * success flag. When the favorites data source id is unknown the stream completes with no
	 * value. The remove runs synchronously inside the subscribe call.
	 */
	public static Observable<Boolean> removeFromFavoritesByParent(final DatasourceItem parentItem, final int userId, final int favoritesDataSourceId)
	{

		return Observable.create(new Observable.OnSubscribe<DataSourceRemoveResult>()
		{
			@Override
			public void call(Subscriber<? super DataSourceRemoveResult> subscriber)
			{

				String parentPKString = parentItem.getPrimaryKey();
				int parentDSId = parentItem.getDataSourceId();

				DataSource favoritesDataSource = SnappiiApplication.getConfig().getDataSourceById(favoritesDataSourceId);

				if (favoritesDataSource != null)
				{

					DataField parentDataSourceField = favoritesDataSource.getFieldById(FavoritesUtils.FAV_FIELD_PARENT_DS_ID);
					DataField parentPKField = favoritesDataSource.getFieldById(FavoritesUtils.FAV_FIELD_REF_PK);

					SelectDataQuery query = new SelectDataQuery();
					query.setDataSourceId(favoritesDataSourceId);

					List<WhereItem> searchQueryItems = new ArrayList<>();
					// Each of the three conditions carries AND, so a row matches on user id,
					// parent primary key and parent data source id together.
					searchQueryItems.add(new WhereItem(favoritesDataSource.getFieldById(FIELD_SNAPPII_USER_ID), AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
					searchQueryItems.add(new WhereItem(parentPKField, AdvancedSearchCondition.EQUALS, parentPKString, "AND"));
					searchQueryItems.add(new WhereItem(parentDataSourceField, AdvancedSearchCondition.EQUALS, String.valueOf(parentDSId), "AND"));

					query.setWhereItems(searchQueryItems);
					RemoveDataQuery removeQuery = new RemoveDataQuery(query);

					DataSourceRemoveResult result = DataSourceManager.getInstance().remove(removeQuery, null);

					subscriber.onNext(result);
				}

				// Completes even when nothing was emitted, so an unknown data source yields an
				// empty stream rather than an error.
				subscriber.onCompleted();
			}
		}).concatMap(new Func1<DataSourceRemoveResult, Observable<Boolean>>()
		{
			@Override
			public Observable<Boolean> call(DataSourceRemoveResult result)
			{
				return Observable.just(result.isSuccess());
			}
		});

	}

	/**
	 * Starts an asynchronous select of this user's Reference-mode favorites rows pointing at item
	 * and hands the result to handler; an item that fails isItemValid throws before any query is
	 * issued.
	 */
	public static void requestFromFavorites(DatasourceItem item, int userId, int favoritesDataSourceId, AsyncHandler<DataSourceSelectResult> handler) throws Exception
	{
		DataSource favoritesDataSource = SnappiiApplication.getConfig().getDataSourceById(favoritesDataSourceId);

		if (!DatasourceItem.isItemValid(item))
		{
			throw new Exception("DatasourceItem is not valid");
		}

		int itemDataSourceId = item.getDataSourceId();
		String pkValue = item.getPrimaryKey();

		SelectDataQuery selectDataQuery = new SelectDataQuery();
		selectDataQuery.setDataSourceId(favoritesDataSourceId);

		List<WhereItem> filterList = new ArrayList<>();
		filterList.add(new WhereItem(favoritesDataSource.getFieldById(FIELD_SNAPPII_USER_ID), AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
		filterList.add(new WhereItem(favoritesDataSource.getFieldById(FavoritesUtils.FAV_FIELD_MODE), AdvancedSearchCondition.EQUALS, FavoritesUtils.FAV_MODE_REFERENCE, "AND"));
		filterList.add(new WhereItem(favoritesDataSource.getFieldById(FavoritesUtils.FAV_FIELD_PARENT_DS_ID), AdvancedSearchCondition.EQUALS, String.valueOf(itemDataSourceId), "AND"));
		filterList.add(new WhereItem(favoritesDataSource.getFieldById(FavoritesUtils.FAV_FIELD_REF_PK), AdvancedSearchCondition.EQUALS, pkValue, "AND"));
		selectDataQuery.setWhereItems(filterList);
		// The page size is raised to Integer.MAX_VALUE so that a single page can hold every
		// matching row.
		selectDataQuery.setPageSize(Integer.MAX_VALUE);
		DataSourceManager.getInstance().select(selectDataQuery, handler);
	}

	/**
	 * Expects a JSON object whose keys are favorites field names and whose values are parent field
	 * names; {"title":"name"} gives title mapped to name. Non-object JSON fails the cast, and a
	 * nested object or JSON null value makes getAsString throw.
	 */
	public static Map<String, String> parseMapping(String mappingString)
	{
		Map<String, String> result = new HashMap<>();
		JsonObject mappingJson = (JsonObject) new JsonParser().parse(mappingString);
		Set<Map.Entry<String, JsonElement>> entrySet = mappingJson.entrySet();
		for (Map.Entry<String, JsonElement> mappingEntry : entrySet)
		{
			String favoritesFieldName = mappingEntry.getKey();
			String parentFieldName = mappingEntry.getValue().getAsString();
			result.put(favoritesFieldName, parentFieldName);
		}
		return result;
	}

	public static DatasourceItem getMappedItem(DatasourceItem favoritesItem, DatasourceItem parentItem)
	{
		String mappingString = favoritesItem.getRawValues().get(FAV_FIELD_REF_MAPPING);
		JsonObject object = (JsonObject) new JsonParser().parse(mappingString);

		DataSource favoritesDataSource = SnappiiApplication.getConfig().getDataSourceById(favoritesItem.getDataSourceId());

		// Mapped values go into the item returned by copy(), which is what this method returns;
		// mapping {"title":"name"} writes the parent's raw name value into the title field, and
		// entries with an empty parent field name are skipped.
		DatasourceItem mappedItem = favoritesItem.copy();

		for (Map.Entry<String, String> mappingEntry : parseMapping(mappingString).entrySet())
		{
			String favoritesFieldName = mappingEntry.getKey();
			String parentFieldName = mappingEntry.getValue();
			if (!org.apache.commons.lang3.StringUtils.isEmpty(parentFieldName))
			{
				DataSourceUtils.fillDataSourceItem(favoritesDataSource, mappedItem, favoritesFieldName, parentItem.getRawValues().get(parentFieldName));
			}
		}

		return mappedItem;
	}

	public enum FavoritesMode
	{
		REFERENCE, COPY;

		@NonNull
		@Override
		public String toString()
		{
			// Returns the stored mode strings, so toString and fromString round-trip for both
			// constants.
			return equals(REFERENCE) ? FAV_MODE_REFERENCE : FAV_MODE_COPY;
		}

		@NonNull
		public static FavoritesMode fromString(String modeString)
		{
			// Comparison is exact and case-sensitive; anything else, including null, is read as
			// COPY.
			return FAV_MODE_REFERENCE.equals(modeString) ? REFERENCE : COPY;
		}
	}

	public enum DetailViewType
	{
		CUSTOM, PARENT;

		@NonNull
		public static DetailViewType fromString(String typeString)
		{
			// Only the exact string Custom gives CUSTOM; null or any other value falls back to
			// PARENT.
			return FAV_DETAIL_VIEW_TYPE_CUSTOM.equals(typeString) ? CUSTOM : PARENT;
		}
	}

}
