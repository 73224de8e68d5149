/*
 * Holds a QR code coupon's fields and turns server strings into coupon objects and dates.
 * getCouponFromString parses a JSON string whose "qrCode" object carries the coupon fields, reads
 * each field through QRCodeUtils.getFieldByName, and converts the two counters from text to int.
 * getDateFromCouponString reads either a full UTC timestamp or a plain date. Both static methods
 * log failures through Timber instead of throwing.
 */
package com.solrafen.snappii.network.transferobjects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.utils.QRCodeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

public class QRCodeCoupon {

    private String showQRCodeImage = "";
    private String content = "";
    private String decodedContent = "";
    private int scansToUnlock;
    private int scanCount;
    private String redeemed = "";
    private String tag = "";
    private String url = "";
    private String couponUrl = "";

    public String toString(){
        return "content: " + this.content + " decodedContent: " + this.decodedContent + ", url: " + this.url + ", contentUrl: " + this.couponUrl;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public int getScanCount() {
        return this.scanCount;
    }

    public void setShowQRCodeImage(String showQRCodeImage) {
        this.showQRCodeImage = showQRCodeImage;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public void setDecodedContent(String decodedContent) {
        this.decodedContent = decodedContent;
    }

    public String getDecodedContent() {
        return this.decodedContent;
    }

    public void setScansToUnlock(int scansToUnlock) {
        this.scansToUnlock = scansToUnlock;
    }

    public int getScansToUnlock() {
        return this.scansToUnlock;
    }

    public void setRedeemed(String redeemed) {
        this.redeemed = redeemed;
    }

    public String getRedeemed() {
        return this.redeemed;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * Returns null whenever the string isn't JSON, lacks a "qrCode" object, or any later step
     * throws, so callers must check for null.
     */
    public static QRCodeCoupon getCouponFromString(String couponString) {
        QRCodeCoupon coupon = null;

        try {
            JsonObject jsonObject = new JsonParser().parse(couponString).getAsJsonObject();
            JsonObject couponObj = jsonObject.get("qrCode").getAsJsonObject();
            coupon = new QRCodeCoupon();

            coupon.setContent(QRCodeUtils.getFieldByName(couponObj, "content"));
            coupon.setDecodedContent(QRCodeUtils.getFieldByName(couponObj, "decodedContent"));
            coupon.setRedeemed(QRCodeUtils.getFieldByName(couponObj, "redeemed"));
            // Non-numeric counter text is swallowed here so that one bad counter doesn't discard
            // the whole coupon; the field keeps its default of 0.
            try {
                coupon.setScanCount(Integer.parseInt(QRCodeUtils.getFieldByName(couponObj, "scanCount")));
            } catch (NumberFormatException nfe) {
            }
            try {
                coupon.setScansToUnlock(Integer.parseInt(QRCodeUtils.getFieldByName(couponObj, "scansToUnlock")));
            } catch (NumberFormatException nfe) {
            }
            coupon.setShowQRCodeImage(QRCodeUtils.getFieldByName(couponObj, "showQRCodeImage"));
            coupon.setTag(QRCodeUtils.getFieldByName(couponObj, "tag"));
        } catch (Exception e) {
            Timber.e(e, "On parse coupon response. String: " + couponString);
            coupon = null;
        }
        return coupon;
    }

    /**
     * Accepts eight date digits, then 'T', six time digits and 'Z', or the eight date digits
     * alone. On a parse error or null input it logs and returns the current time, so it never
     * returns null.
     */
    public static Date getDateFromCouponString(String dateString) {
        Date date = null;

        try {
            String gmtPattern = "yyyyMMdd'T'HHmmss'Z'";
            String datePattern = "yyyyMMdd";
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(gmtPattern);
            // The 'Z' form is UTC.
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Without a 'Z', the date-only parser replaces the UTC one, so such dates are read in
            // the device's default time zone.
            if (dateString.indexOf('Z') < 0) {
                dateTimeFormat = new SimpleDateFormat(datePattern);
            }
            date = dateTimeFormat.parse(dateString);
        } catch (Exception e) {
            Timber.e(e, "On date parsing. Date: " + dateString);
            Calendar calendar = Calendar.getInstance();
            date = calendar.getTime();
        }
        return date;
    }
}
