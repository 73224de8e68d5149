package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that puts the row shown on its form into the user's favourites (a favorites data
 * source): as a copy of the mapped fields, or as a reference to the row. A reference can be
 * removed again: the button then shows its remove image and title.
 */
public class AddToFavoritesButton extends SnappiiButton {
    @SerializedName("dataSourceId")
    private int dataSourceId;
    /**
     * "Reference" or "Copy".
     */
    @SerializedName("favoritesMode")
    private String favoritesMode;
    /**
     * The favourite's name; it may hold the row's, the device's and the user's tags.
     */
    @SerializedName("nameDefaultValue")
    private String nameDefaultValue = "";
    @SerializedName("allowEnterName")
    private boolean allowEnterName;
    /**
     * "Custom", or the detail view of the row's own list ("Parent").
     */
    @SerializedName("detailViewType")
    private String detailViewType;
    @SerializedName("favoritesMapping")
    private List<FavoritesMappingItem> favoritesMapping = new ArrayList<>();
    @SerializedName("removeImageUrl")
    private String removeImageUrl = "";
    @SerializedName("removeTitle")
    private String removeTitle = "";

    /**
     * The favorites data source.
     */
    public int getDataSourceId() {
        return dataSourceId;
    }

    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return FavoritesUtils.FavoritesMode.fromString(favoritesMode);
    }

    public String getNameDefaultValue() {
        return nameDefaultValue;
    }

    /**
     * Whether the user may change the favourite's name before it is added.
     */
    public boolean isAllowEnterName() {
        return allowEnterName;
    }

    public FavoritesUtils.DetailViewType getDetailViewType() {
        return FavoritesUtils.DetailViewType.fromString(detailViewType);
    }

    public List<FavoritesMappingItem> getFavoritesMapping() {
        return favoritesMapping;
    }

    public String getRemoveImageUrl() {
        return removeImageUrl;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    /**
     * A field of the favorites data source and the row's field that fills it.
     */
    public static class FavoritesMappingItem {
        @SerializedName("favoritesFieldId")
        public String favoritesFieldId;
        @SerializedName("parentFieldId")
        public String parentFieldId;
    }
}
