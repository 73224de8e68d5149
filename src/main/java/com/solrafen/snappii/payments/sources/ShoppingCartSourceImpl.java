/*
 * Builds payment details from the current user's shopping-cart rows in one data source, with the
 * source id and user id fixed at construction. getPaymentDetails runs a synchronous select for
 * rows whose user id field equals userId and drops deleted rows. Each remaining row is read for
 * item id, quantity and price and parsed through the base class into a PaymentItem with a text
 * description. The details get the currency settings, the shipping address when it is not empty,
 * and the computed amount.
 */
package com.solrafen.snappii.payments.sources;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ShoppingCartSourceImpl extends PaymentSourceImpl {
    private final String TAG = ShoppingCartSourceImpl.class.getSimpleName();

    /**
     * Data source holding the cart rows; userId is compared as text with the USER_ID field.
     */
    private int dataSourceId;
    private int userId;

    public ShoppingCartSourceImpl(PaymentSettings paymentSettings, int dataSourceId, int userId) {
        super(paymentSettings);
        this.dataSourceId = dataSourceId;
        this.userId = userId;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        Iterable<DatasourceItem> datasourceItems = selectProductsInShoppingCart();
        return makePaymentDetails(datasourceItems, shippingAddress);
    }

    /**
     * Returns null when the select throws, is unsuccessful or finds no rows; failures are logged
     * only at debug level. Otherwise it returns a lazy Guava view, so the null and deleted-row
     * filter runs again each time the result is iterated.
     */
    private Iterable<DatasourceItem> selectProductsInShoppingCart() {
        SelectDataQuery selectDataQuery = getQuery();
        DataSourceSelectResult result = null;
        try {
            result = DataSourceManager.getInstance().selectSync(selectDataQuery);
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
        Iterable<DatasourceItem> items = null;
        if (result != null && result.isSuccess() && result.getItems() != null && !result.getItems().isEmpty()) {
            items = result.getItems();
            items = FluentIterable.from(items).filter(new Predicate<DatasourceItem>() {
                @Override
                public boolean apply(DatasourceItem input) {
                    return null != input && !input.isSnappiiIsDeleted();
                }
            });
        }
        return items;
    }

    /**
     * One where condition, user id equals userId. The page size is the largest int, so no page
     * limit below that value applies.
     */
    private SelectDataQuery getQuery() {
        SelectDataQuery selectDataQuery = new SelectDataQuery();
        selectDataQuery.setDataSourceId(dataSourceId);

        List<WhereItem> where = new ArrayList<>();
        DataField userIdField = new DataField();
        userIdField.setId(DataField.USER_ID);
        where.add(new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));

        selectDataQuery.setWhereItems(where);

        selectDataQuery.setPageSize(Integer.MAX_VALUE);
        return selectDataQuery;
    }

    /**
     * shippingAddress must not be null, because isEmpty is called on it. An empty or null cart
     * still yields details, with an empty item list.
     */
    private PaymentDetails makePaymentDetails(Iterable<DatasourceItem> datasourceItems,
            SAddressInputValue.Address shippingAddress) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        PaymentDetails paymentDetails = new PaymentDetails(paymentSettings.getCurrency(),
                paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());

        if (!shippingAddress.isEmpty()) {
            paymentDetails.setShippingAddress(shippingAddress);
        }

        List<PaymentItem> paymentItems = new ArrayList<>();

        // the cart selection yields null when nothing was found
        if (datasourceItems != null) {
            for (DatasourceItem item : datasourceItems) {
                if (null != item) {
                    PaymentItem paymentItem = makePaymentItem(item);
                    paymentItems.add(paymentItem);
                }
            }
        }

        paymentDetails.setPaymentItems(paymentItems);
        // The amount is calculated only after the items are set, so that it covers them.
        paymentDetails.calculatePaymentAmount();
        return paymentDetails;
    }

    /**
     * Missing fields fall back to "" for id and price and "0" for quantity. For itemId "A1",
     * quantity "2", price "3.50" and symbol "$", the total is 3.50 × 2 = 7.00 and the description
     * is "A1 (2 - $7.00)". With no price field the total is 0, giving "A1 (2 - $0)".
     */
    private PaymentItem makePaymentItem(DatasourceItem item) {
        SValue itemIdSValue = DataSourceUtils.getValueFromDSByFiledId(item, "itemId");
        SValue quantitySValue = DataSourceUtils.getValueFromDSByFiledId(item, "quantity");
        SValue priceSValue = DataSourceUtils.getValueFromDSByFiledId(item, "price");

        String itemId = itemIdSValue != null ? itemIdSValue.getTextValue() : "";
        String quantity = quantitySValue != null ? quantitySValue.getTextValue() : "0";
        String price = priceSValue != null ? priceSValue.getTextValue() : "";

        PaymentItem paymentItem = getPaymentItem(itemId, price, quantity);
        // The total uses the parsed values, so unreadable text counts as zero. The description
        // below still shows the raw quantity text: for quantity "x", it reads "x" while the total
        // is 0.
        BigDecimal total = paymentItem.getPrice().multiply(new BigDecimal(paymentItem.getQuantity()));
        String description = itemId + " (" + quantity + " - " + paymentSettings.getCurrencySymbol() + total + ")";

        return paymentItem.setDescription(description);
    }
}
