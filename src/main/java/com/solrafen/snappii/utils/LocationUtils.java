/*
 * Converts between coordinates, addresses and text, decides which of two location fixes is better,
 * and builds static map image URLs. Geocoder lookups use the application context. The
 * single-address helpers log their failures and return null or an empty string instead of
 * throwing; only the list lookup passes IOException to its caller. Coordinates as text use the
 * "lat,lng" form, both when written by getLocationStringByAddress and when read by parseLocation.
 */
package com.solrafen.snappii.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SLocationValue;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LocationUtils {
    public static Location getDefaultLocation() {
        return new Location(LocationManager.PASSIVE_PROVIDER);
    }

    public static Address getAddressFromString(String addressString) {
        Address address = null;
        try {
            // Any exception from the lookup is caught here and logged. Null is returned when the
            // lookup fails or finds nothing.
            List<Address> list = getAddressFromString(addressString, 1);
            if (list != null && !list.isEmpty()) {
                address = list.get(0);
            }
        } catch (Exception exc) {
            Timber.e(exc, "On coordinates to address convert");
        }
        return address;
    }

    public static List<Address> getAddressFromString(String addressString, int count)
                                                throws IOException {
        Geocoder geoCoder = new Geocoder(SnappiiApplication.getContext());
        // Unlike the single-result helper, this one lets IOException reach the caller. count caps
        // the number of results returned.
        return geoCoder.getFromLocationName(addressString, count);
    }

    public static Address getAddressByLocation(Location location) {
        // location must not be null, because its coordinates are read directly.
        return getAddressByLocation(location.getLatitude(), location.getLongitude());
    }

    public static Address getAddressByLocation(double latitude, double longitude) {
        Address address = null;
        try {
            // Without a network connection no lookup is tried and the result is null.
            if (Utils.isConnected()) {
                Geocoder geoCoder = new Geocoder(SnappiiApplication.getContext());
                List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            }
        } catch (Exception e) {
            Timber.w("On location to address convert");
        }
        return address;
    }

    public static String getAddressStringByLocation(double latitude, double longitude) {
        Address adr = getAddressByLocation(latitude, longitude);
        // A failed lookup gives a null address, which addressToString turns into an empty string.
        return addressToString(adr);
    }

    public static String getLocationStringByAddress(String address) {
        String result = "";
        try {
            Address adr = getAddressFromString(address);
            if (adr != null) {
                double latitude = adr.getLatitude();
                double longitude = adr.getLongitude();
                // A geocoded point with a zero latitude or a zero longitude is treated as missing
                // and yields an empty string.
                if (longitude != 0 && latitude != 0) {
                    DecimalFormat df = getDecimalFormat();
                    // Each coordinate keeps up to six decimals, with trailing zeros dropped. For
                    // example, with a dot separator, 48.8583701 and 2.2944813 become
                    // "48.85837,2.294481".
                    result = df.format(latitude) + "," + df.format(longitude);
                }
            }
        } catch (Exception exc) {
            Timber.e(exc, "On address to location convert");
        }
        return result;
    }

    private static DecimalFormat getDecimalFormat() {
        return StringUtils.createFormatWithDecimalSeparator("###.######");
    }

    public static SLocationValue parseLocation(String locationValue, String pinFieldValue) {
        SLocationValue sLocationValue = null;
        if (locationValue != null) {
            // Exactly two comma-separated parts are needed. "48.8,2.3" parses, while "48.8" or
            // "48.8,2.3,5" return null. Double.parseDouble trims surrounding whitespace, so "48.8,
            // 2.3" also parses.
            String loc[] = locationValue.split(",");
            if (loc.length == 2) {
                sLocationValue = new SLocationValue();
                try {
                    sLocationValue.setLatitude(Double.parseDouble(loc[0]));
                    sLocationValue.setLongitude(Double.parseDouble(loc[1]));

                    if (pinFieldValue != null) {
                        sLocationValue.setDescription(pinFieldValue);
                    }
                } catch (NumberFormatException e) {
                    // If either part fails to parse, the partly filled value is thrown away and
                    // null is returned.
                    sLocationValue = null;
                }
            }
        }

        return sLocationValue;
    }

    public static String addressToString(Address address) {
        String addressInfo = "";
        if (address != null) {
            int maxAddressLineIndex = address.getMaxAddressLineIndex();
            List<String> addressLines = new ArrayList<>();
            // A maximum index below zero means the loop never runs, and the result is an empty
            // string.
            for (int i = 0; i <= maxAddressLineIndex; i++) {
                addressLines.add(address.getAddressLine(i));
            }
            // The lines are joined with a comma and no space.
            addressInfo = TextUtils.join(",", addressLines);
        }
        return addressInfo;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // 120000 milliseconds is two minutes, so both thresholds are a two-minute window
            // either side of the current fix.
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Accuracy is a radius, so a smaller number is better, and the delta is truncated
                // to an int. For example, 12.5 against 12.9 gives -0.4, truncated to 0, so the new
                // fix is neither more nor less accurate. As another example, a fix 30 seconds
                // newer with accuracy 50 against 20 has a delta of 30: it is less accurate but not
                // by more than 200, so it wins only when both fixes come from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                isBetter = isMoreAccurate
                        || isNewer && !isLessAccurate
                        || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return isBetter;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // A null provider matches only another null provider.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    public static String getMapImageUrl(double latitude, double longitude, final String controlId) {
        // A position of exactly 0,0 is treated as no location, and no URL is built.
        if (latitude == 0 && longitude == 0) {
            return "";
        }
        final int defaultSize = 200;
        int width = defaultSize;
        int height = defaultSize;
        final float maxSize = 640f;
        // Without a control id, or when the config has no control with that id, the image stays
        // 200 by 200.
        final Control button = controlId == null ? null : SnappiiApplication.getConfig().getControlById(controlId);
        if (button != null) {
            width = (int) button.getFrame().getWidth();
            height = (int) button.getFrame().getHeight();

            // The larger side is scaled down to 640 and the aspect ratio is kept. For example, a
            // 1280 by 320 frame gives a scale of 0.5 and an image of 640 by 160.
            if (width > maxSize || height > maxSize) {
                float scale;
                if (width > height) {
                    scale = maxSize / width;
                } else {
                    scale = maxSize / height;
                }
                width = (int) (width * scale);
                height = (int) (height * scale);
            }
        }
        // Double.toString always writes a dot as the decimal separator. The same position string
        // is used for both the map centre and the marker.
        final String pos = Double.toString(latitude) + "," + Double.toString(longitude);
        return "http://maps.google.com/maps/api/staticmap?center=" + pos + "&zoom=12&size=" + width + "x" + height + "&sensor=false&markers=color:blue%7Clabel:%7C" + pos + "&key=YOUR_GOOGLE_MAPS_API_KEY";
    }

    public static String getMapImageUrl(SLocationValue value) {
        return getMapImageUrl(value.getLatitude(), value.getLongitude(), value.getControlId());
    }
}
