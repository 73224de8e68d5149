/*
 * Adds a product row to the shopping cart for the signed-in user. Signed-out users are asked to
 * log in, either through the config's default login form or through a LoginFragment dialog. For a
 * signed-in user it first queries the cart data source (id -2) for a row with the same user,
 * product data source and primary key. Only when no such row exists does it insert a new one with
 * quantity 1 plus the fields copied through the button's mapping. The ids captured in the
 * constructor are shared by the query and the insert.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AddToCartButton;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SAddToCartClickListener implements Executor {

    private final AddToCartButton control;
    private final DatasourceItem datasourceItem;
    private final Context context;

    /**
     * The user id, product data source id and primary key are read once at construction as
     * strings; both the duplicate check and the inserted row use these same values.
     */
    private final String productDSId;
    private final String productPK;
    private final String userId;

    public SAddToCartClickListener(Context context, AddToCartButton control, DatasourceItem datasourceItem) {
        this.context = context;
        this.control = control;
        this.datasourceItem = datasourceItem;
        userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());
        productDSId = String.valueOf(datasourceItem.getDataSourceId());
        productPK = datasourceItem.getPrimaryKey();
    }

    @Override
    public void execute() {
        if (datasourceItem == null) {
            return;
        }

        if (!userIsAuthorized()) {
            showNeedToLoginDialog();
            return;
        }

        checkItemsInCart();
    }

    private boolean userIsAuthorized() {
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        // This is an identity check against the EMPTY_USER sentinel; any other UserLoginInfo
        // counts as signed in.
        return (userInfo != UserLoginInfo.EMPTY_USER);
    }

    private void showNeedToLoginDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(Utils.getLocalString("warning", "Warning"));
        alertBuilder.setMessage(Utils.getLocalString("loginAlertText", "Log in to your account to complete this action"));
        alertBuilder.setPositiveButton(Utils.getLocalString("loginButton", "Login"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showLoginForm();
            }
        }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).setCancelable(false).show();
    }

    private void showLoginForm() {
        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        Config config = SnappiiApplication.getConfig();
        // A non-blank default login form id makes login a pushed form; otherwise the built-in
        // LoginFragment is shown, and only that branch uses the fragment transaction.
        if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
            SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(sFormValue);
        } else {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.show(ft, "user_info_fragment");
        }
    }

    private void checkItemsInCart() {
        DataSourceManager.getInstance().select(composeItemInCartQuery(), new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                int total = result.getTotal();
                // Total is the number of matching cart rows; any value of 1 or more means the
                // product is already in the cart, so nothing is added and no message appears.
                // Query errors are only logged.
                if (total == 0) {
                    addToShoppingCart();
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e);
            }
        });
    }

    private SelectDataQuery composeItemInCartQuery() {
        SelectDataQuery resultQuery = new SelectDataQuery();
        // shopping cart data source
        resultQuery.setDataSourceId(-2);

        // If the config has no cart data source, the query is returned with no where items, so it
        // is not narrowed to this user or product.
        DataSource shoppingCartDS = SnappiiApplication.getConfig().getDataSourceById(resultQuery.getDataSourceId());
        if (shoppingCartDS != null) {
            List<WhereItem> whereItems = new ArrayList<>();

            DataField userIdField = shoppingCartDS.getFieldById("snappii_userid");
            // The three EQUALS conditions are joined with AND, so a row matches only on all three;
            // for example, user 7 adding row "15" of data source 3 matches only cart rows holding
            // 7, 3 and "15".
            whereItems.add(new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, userId, "AND"));

            DataField productDSIdField = shoppingCartDS.getFieldById("referenceDataSource");
            whereItems.add(new WhereItem(productDSIdField, AdvancedSearchCondition.EQUALS, productDSId, "AND"));

            DataField productPKField = shoppingCartDS.getFieldById("referenceRowPrimaryKey");
            whereItems.add(new WhereItem(productPKField, AdvancedSearchCondition.EQUALS, productPK, "AND"));

            resultQuery.setWhereItems(whereItems);
        }
        return resultQuery;
    }

    private void addToShoppingCart() {
        try {
            DataSourceAddResult result = DataSourceManager.getInstance().add(-2, composeShoppingCartValues());
            // An unsuccessful result shows nothing, and any exception from the add is logged
            // instead of being thrown.
            if (result.isSuccess()) {
                String message = Utils.getLocalString("addToCartMessage", "This item will be added to your shopping cart.");
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Timber.e(e, "on addToShoppingCart");
        }
    }

    private Map<String, String> composeShoppingCartValues() {
        Map<String, String> resultValues = new HashMap<>();
        resultValues.put("snappii_userid", userId);
        resultValues.put("referenceDataSource", productDSId);
        resultValues.put("referenceRowPrimaryKey", productPK);
        // A new cart row always starts with quantity 1.
        resultValues.put("quantity", "1");

        Map<String, SValue> itemValues = datasourceItem.getValues();
        // Mapping entries are written after the fixed keys, so a mapping that targets one of them,
        // such as "quantity", overwrites it.
        for (AddToCartButton.ShoppingCartMappingItem mappingItem : control.getShoppingCartMapping()) {
            String productFieldId = mappingItem.productsFieldId;
            // A mapped product field missing from the item's values is stored as an empty string
            // rather than left out, so each mapped cart field receives a value.
            if (itemValues.containsKey(productFieldId)) {
                resultValues.put(mappingItem.shoppingCartFieldId, itemValues.get(productFieldId).toString());
            } else {
                resultValues.put(mappingItem.shoppingCartFieldId, "");
            }
        }

        return resultValues;
    }

}
