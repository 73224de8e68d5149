package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static List<DatasourceItem> select(int dataSourceId, String field, String value) throws Exception {
        DataField where = new DataField();
        where.setId(field);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setWhereItems(Collections.singletonList(new WhereItem(where, AdvancedSearchCondition.EQUALS, value, "AND")));
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }

    private static Set<String> names(List<DatasourceItem> items) {
        Set<String> names = new HashSet<>();
        for (DatasourceItem item : items) {
            names.add(item.getRawValues().get("name"));
        }
        return names;
    }

    private static int favoritesOf(DatasourceItem product) throws Exception {
        final DataSourceSelectResult[] found = new DataSourceSelectResult[1];
        FavoritesUtils.requestFromFavorites(product, 7, 5, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                found[0] = result;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        for (int i = 0; i < 250 && found[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // a removed favourite stays, flagged deleted
        int kept = 0;
        for (DatasourceItem item : found[0].getItems()) {
            kept += item.isSnappiiIsDeleted() ? 0 : 1;
        }
        return kept;
    }

    @Test
    public void aUsersFavouritesLeadToTheItemsTheyReferenceAndCanBeRemoved() throws Exception {
        AppLoadTest.launch();
        List<DatasourceItem> references = select(5, FavoritesUtils.FAV_FIELD_MODE, FavoritesUtils.FAV_MODE_REFERENCE);
        assertEquals(FavoritesUtils.FavoritesMode.REFERENCE, FavoritesUtils.getItemMode(references.get(0)));
        Set<String> expected = new HashSet<>(Arrays.asList("Green tea", "Cocoa"));
        assertEquals(expected, names(FavoritesUtils.loadReferencedItems(references)));
        // the same through one packed request
        assertEquals(expected, names(FavoritesUtils.loadObservableReferencedItems(references).toBlocking().single()));
        assertEquals(1, server.server().received("packedSelect").size());

        DatasourceItem tea = select(1, "name", "Green tea").get(0);
        DatasourceItem favorite = references.get(0).getRawValues().get(FavoritesUtils.FAV_FIELD_REF_PK).equals("product-tea")
                ? references.get(0) : references.get(1);
        assertEquals("Green tea", FavoritesUtils.getMappedItem(favorite, tea).getValues().get("title").getTextValue());

        assertEquals(1, favoritesOf(tea));
        assertTrue(FavoritesUtils.removeFromFavoritesByParent(tea, 7, 5).toBlocking().single());
        assertEquals(0, favoritesOf(tea));
    }
}
