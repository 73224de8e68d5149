/*
 * Collects the items of a purchase and computes its subtotal and total, fetching tax and shipping
 * from the server when a shipping address is set. calculatePaymentAmount is the entry point. It
 * checks the items and address, sums the subtotal, and then either totals at once or sends the
 * tax-and-shipping request, whose reply fills taxAmount and shippingAmount before the total is
 * summed. subtotal and total stay null until that call has run.
 */
package com.solrafen.snappii.payments;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.GetTaxAndShippingCommand;
import com.solrafen.snappii.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PaymentDetails {
    private final String TAG = PaymentDetails.class.getSimpleName();

    private String currencyCode;
    private String currencySymbol;
    private boolean useLiveMode;
    private SAddressInputValue.Address shippingAddress;
    private BigDecimal shippingAmount = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    private BigDecimal subtotal;
    private BigDecimal total;
    private List<PaymentItem> paymentItems = new ArrayList<>();

    public PaymentDetails(String currencyCode, String currencySymbol, boolean useLiveMode) {
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.useLiveMode = useLiveMode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isUseLiveMode() {
        return useLiveMode;
    }

    public BigDecimal getShippingAmount() {
        return shippingAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public List<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    /**
     * Appends to the existing list rather than replacing it, so calling it twice keeps both
     * batches.
     */
    public void setPaymentItems(List<PaymentItem> paymentItems) {
        this.paymentItems.addAll(paymentItems);
    }

    public void addPaymentItem(PaymentItem paymentItem) {
        this.paymentItems.add(paymentItem);
    }

    public String getCurrencySymbol() {
        return this.currencySymbol;
    }

    public SAddressInputValue.Address getShippingAddress() {
        return shippingAddress;
    }

    public PaymentDetails setShippingAddress(SAddressInputValue.Address shippingAddress) {
        this.shippingAddress = shippingAddress;
        return this;
    }

    public BigDecimal getSubtotal() {
        return this.subtotal;
    }

    public BigDecimal getTotal() {
        return this.total;
    }

    /**
     * A null address means no shipping: the total becomes the subtotal plus the tax and shipping
     * amounts currently held. A non-null but empty address is rejected. IOException and
     * WrongAddressException can only come from the server step.
     */
    public void calculatePaymentAmount() throws InsufficientPaymentInfoException, IOException, WrongAddressException {
        if (getPaymentItems().size() == 0) {
            throw new InsufficientPaymentInfoException("Lacks payment items to calculate payment amount");
        }

        if (getShippingAddress() != null && getShippingAddress().isEmpty()) {
            throw new InsufficientPaymentInfoException("Lacks shipping address to calculate payment amount");
        }

        this.subtotal = calculateSubtotal();

        if (getShippingAddress() == null) {
            this.total = calculateTotal();
            return;
        }

        calculateShippingAndTaxAmount();
    }

    private BigDecimal calculateSubtotal() {
        BigDecimal subtotal = BigDecimal.ZERO;
        for(PaymentItem item : getPaymentItems()) {
            // Each line adds price times quantity; for example, items of 2.50 x 3 and 1.00 x 2
            // give 7.50 + 2.00 = 9.50.
            subtotal = subtotal.add(item.getPrice().multiply(new BigDecimal(item.getQuantity())));
        }

        return subtotal;
    }

    /**
     * Must run after subtotal is set, because the subtotal is sent as the amount along with the
     * address's country and state.
     */
    private void calculateShippingAndTaxAmount() throws IOException, WrongAddressException {
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        long appId = SnappiiApplication.getInstance().getAppModule().getAppId();
        GetTaxAndShippingCommand taxAndShippingCommand = new GetTaxAndShippingCommand.GetTaxAndShippingCommandBuilder(String.valueOf(appId))
                .setAmount(this.getSubtotal())
                .setCountryName(getShippingAddress().getCountry())
                .setStateName(getShippingAddress().getState())
                .build();
        SyncCallResult result = requestor.getTaxAndShippingAmount(taxAndShippingCommand);

        // On a server error the total falls back to the subtotal before throwing, so getTotal then
        // returns the subtotal rather than null.
        if (result.hasError()) {
            total = subtotal;
            Timber.e("on calculateShippingAndTaxAmount: " + result.errorMessage);
            throw new WrongAddressException(result.errorMessage);
        }

        JsonObject jsonResult = new JsonParser().parse(result.validResponse).getAsJsonObject();

        // If the reply has no "result" object, tax and shipping keep their earlier values and the
        // total is summed from those.
        if (jsonResult != null) {
            if (jsonResult.has("result")) {
                JsonObject jsonAmounts = jsonResult.getAsJsonObject("result");
                shippingAmount = jsonAmounts.get("shippingAmount").getAsBigDecimal();
                taxAmount = jsonAmounts.get("taxAmount").getAsBigDecimal();
            }
        }

        total = calculateTotal();
    }

    private BigDecimal calculateTotal() {
        BigDecimal subTotal = getSubtotal();
        // For example, a subtotal of 9.50 with tax 0.76 and shipping 5.00 gives 15.26.
        return subTotal.add(getTaxAmount()).add(getShippingAmount());
    }

    /**
     * Inner, non-static exception classes, so creating one needs an enclosing PaymentDetails
     * instance.
     */
    public class InsufficientPaymentInfoException extends Exception {
        public InsufficientPaymentInfoException(String message) {
            super(message);
        }
    }

    public class WrongAddressException extends Exception {
        public WrongAddressException(String message) {
            super(message);
        }
    }
}
