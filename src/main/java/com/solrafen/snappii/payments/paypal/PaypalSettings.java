/*
 * Holds the merchant's PayPal settings parsed from a JSON object, together with a shipping table
 * and a tax table. The tables answer shipping and tax lookups for a country, a state and an amount
 * string. Both lookups return a plain double and fall back to 0 when no row matches or when any
 * parse fails, so callers cannot tell these cases apart.
 */
package com.solrafen.snappii.payments.paypal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import timber.log.Timber;

public class PaypalSettings {
    /**
     * String settings start as empty strings rather than null, so getters return "" until
     * parseJson or a setter fills them.
     */
    private String environment = "";
    private String liveAppId = "";
    private String merchantPaypalId = "";
    private String merchantName = "";
    private String merchantCustomId = "";
    private String ipnUrl = "";
    private String currency = "";
    /**
     * Both tables stay null when the JSON has no matching key, and a null table makes the matching
     * lookup return 0.
     */
    private ShippingElement[] shippingTable = null;
    private TaxElement[] taxTable = null;


    public PaypalSettings() {
        super();
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setLiveAppId(String liveAppId) {
        this.liveAppId = liveAppId;
    }

    public String getLiveAppId() {
        return this.liveAppId;
    }

    public void setMerchantPaypalId(String merchantPaypalId) {
        this.merchantPaypalId = merchantPaypalId;
    }

    public String getMerchantPaypalId() {
        return this.merchantPaypalId;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public void setMerchantCustomId(String merchantCustomId) {
        this.merchantCustomId = merchantCustomId;
    }

    public void setIpnUrl(String ipnUrl) {
        this.ipnUrl = ipnUrl;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setShippingTable(ShippingElement[] shippingTable) {
        this.shippingTable = shippingTable;
    }

    public void setTaxTable(TaxElement[] taxTable) {
        this.taxTable = taxTable;
    }

    /**
     * Rows for the exact country code are tried first, in table order, then rows whose country
     * code is blank; the first row whose range holds the amount wins, so row order decides
     * overlaps. Example: rows US 0–50 at 5 and blank 0–1000 at 20 give 5 for US at 30 and 20 for
     * FR at 30.
     */
    public double getShippingByCountryCode(String countryCode, String amount) {
        double res = 0;

        try {
            if (shippingTable != null) {
                double am = Double.parseDouble(amount);
                for (ShippingElement s : shippingTable) {
                    // An empty bound counts as 0, so a row with an empty end bound only matches
                    // amounts from its start up to 0; both bounds are inclusive.
                    double min = 0;
                    if (s.getBeginPriceRange().length() > 0)
                        min = Double.parseDouble(s.getBeginPriceRange());

                    double max = 0;
                    if (s.getEndPriceRange().length() > 0)
                        max = Double.parseDouble(s.getEndPriceRange());


                    // A null countryCode throws here on the first row; the catch logs it and the
                    // method returns 0.
                    if (countryCode.equals(s.getCountryCode())) {
                        if
                                (am >= min &&
                                am <= max)
                            return Double.parseDouble(s.getShippingPrice());
                    }
                }

                // Fall back to entries that apply to any country
                for (ShippingElement s : shippingTable) {
                    double min = 0;
                    if (s.getBeginPriceRange().length() > 0)
                        min = Double.parseDouble(s.getBeginPriceRange());

                    double max = 0;
                    if (s.getEndPriceRange().length() > 0)
                        max = Double.parseDouble(s.getEndPriceRange());


                    String code = s.getCountryCode();
                    if ((code == null || code.length() == 0)) {
                        if (am >= min &&
                                am <= max)
                            return Double.parseDouble(s.getShippingPrice());
                    }
                }
            }
        } catch (Exception exc) {
            // Any parse failure, of the amount or of any row reached before a match, ends the
            // whole lookup with 0 instead of skipping that row.
            Timber.e(exc, "On shipping. Country code: " + countryCode + ", amount: " + amount);
        }
        return res;
    }

    /**
     * Only the first row whose country and state both match exactly counts; for example, amount
     * "20" with rate "8.25" gives about 1.65. No price range is checked, and there is no fallback
     * to a blank country or state.
     */
    public double getTaxByCountryCode(String countryCode, String state, String amount) {
        double res = 0;
        try {
            if (taxTable != null) {
                for (TaxElement t : taxTable) {
                    // A null state only throws once a row's country matches; the exception is then
                    // caught and the result is 0.
                    if (countryCode.equals(t.getCountryCode()) &&
                            state.equals(t.getState())) {

                        double taxRate = Double.parseDouble(t.getTaxRate());
                        return Double.parseDouble(amount) * taxRate / 100;
                    }
                }
            }
        } catch (Exception exc) {
            Timber.e(exc, "On tax. CC: " + countryCode + ", SC: " + state + ", a: " + amount);
        }
        return res;
    }

    /**
     * The seven scalar keys are required: Gson returns null for a missing key, getAsString then
     * throws, and nothing here catches it. Both table keys are optional, but each array element
     * must be an object holding every key its element parser reads.
     */
    public static PaypalSettings parseJson(JsonObject obj) {
        PaypalSettings settings = new PaypalSettings();
        settings.setCurrency(obj.get("currency").getAsString());
        settings.setEnvironment(obj.get("environment").getAsString());
        settings.setIpnUrl(obj.get("ipnUrl").getAsString());
        settings.setLiveAppId(obj.get("liveAppId").getAsString());
        settings.setMerchantCustomId(obj.get("merchantCustomId").getAsString());
        settings.setMerchantName(obj.get("merchantName").getAsString());
        settings.setMerchantPaypalId(obj.get("merchantPaypalId").getAsString());

        if (obj.get("shippingTable") != null) {
            JsonArray shipArray = obj.get("shippingTable").getAsJsonArray();
            ShippingElement[] shippingElements = new ShippingElement[shipArray.size()];
            for (int i = 0; i < shipArray.size(); i++) {
                shippingElements[i] = ShippingElement.GetFromJson(shipArray.get(i).getAsJsonObject());
            }
            settings.setShippingTable(shippingElements);
        }

        if (obj.get("taxTable") != null) {
            JsonArray taxArray = obj.get("taxTable").getAsJsonArray();
            TaxElement[] taxElements = new TaxElement[taxArray.size()];
            for (int i = 0; i < taxArray.size(); i++) {
                taxElements[i] = TaxElement.GetFromJson(taxArray.get(i).getAsJsonObject());
            }
            settings.setTaxTable(taxElements);
        }

        return settings;
    }

    /**
     * Only the exact, case-sensitive value "sandbox" counts; any other value, including the empty
     * default, is not sandbox.
     */
    public boolean isSandbox() {
        return environment.equals("sandbox");
    }

    /**
     * One shipping rule: a country code (blank means any country), an inclusive price range and a
     * price, all kept as strings and parsed again on each lookup.
     */
    private static class ShippingElement {
        private String countryCode = "";
        private String shippingType = "";
        private String beginPriceRange = "";
        private String endPriceRange = "";
        private String shippingPrice = "";

        public ShippingElement() {
            super();
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return this.countryCode;
        }

        public void setShippingType(String shippingType) {
            this.shippingType = shippingType;
        }

        public void setBeginPriceRange(String beginPriceRange) {
            this.beginPriceRange = beginPriceRange;
        }

        public String getBeginPriceRange() {
            return this.beginPriceRange;
        }

        public void setEndPriceRange(String endPriceRange) {
            this.endPriceRange = endPriceRange;
        }

        public String getEndPriceRange() {
            return this.endPriceRange;
        }

        public void setShippingPrice(String shippingPrice) {
            this.shippingPrice = shippingPrice;
        }

        public String getShippingPrice() {
            return this.shippingPrice;
        }

        public static ShippingElement GetFromJson(JsonObject object) {
            ShippingElement ship = new ShippingElement();

            ship.setBeginPriceRange(object.get("beginPriceRange").getAsString());
            ship.setCountryCode(object.get("countryCode").getAsString());
            ship.setEndPriceRange(object.get("endPriceRange").getAsString());
            ship.setShippingPrice(object.get("shippingPrice").getAsString());
            ship.setShippingType(object.get("shippingType").getAsString());

            return ship;
        }
    }

    /**
     * One tax rule matched on exact country and state; taxRate is a percentage string, so "7"
     * means 7% of the amount.
     */
    private static class TaxElement {
        private String countryCode = "";
        private String state = "";
        private String taxRate = "";

        public TaxElement() {
            super();
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return this.countryCode;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getState() {
            return this.state;
        }

        public void setTaxRate(String taxRate) {
            this.taxRate = taxRate;
        }

        public String getTaxRate() {
            return this.taxRate;
        }

        public static TaxElement GetFromJson(JsonObject object) {
            TaxElement tax = new TaxElement();

            tax.setCountryCode(object.get("countryCode").getAsString());
            tax.setState(object.get("state").getAsString());
            tax.setTaxRate(object.get("taxRate").getAsString());

            return tax;
        }
    }
}
