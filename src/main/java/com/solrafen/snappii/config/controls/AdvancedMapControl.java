/*
 * Gson reads most fields from the config's JSON. The two transient fields hold what the user does
 * on the device: the chosen order and the advanced search conditions. The add, update and delete
 * checks compare the application's current user type with the permission settings on every call,
 * so they follow a change of login. A simple search builds a new query from the caller's default
 * query and appends a bracketed group of equality conditions joined by OR. The
 * ServerFilteredControl methods all forward to the one serverSearchOptions object, so filter
 * values live there.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An advanced control that shows its data source's rows with locations on a map; the same rows
 * can be shown as a list (AdvancedMapLocationList), which takes the list's settings from here.
 */
public class AdvancedMapControl extends AdvancedControlImpl implements AdvancedList {
    @SerializedName("checkboxPosition")
    private int checkboxPosition;
    @SerializedName("viewMode")
    private String viewMode;
    @SerializedName("showHeaderPanel")
    private boolean showHeaderPanel;
    @SerializedName("showShareButton")
    private boolean showShareButton;
    @SerializedName("showRefreshButton")
    private boolean showRefreshButton;
    @SerializedName("showAdvancedSearchButton")
    private boolean showAdvancedSearchButton;
    @SerializedName("showSimpleSearch")
    private boolean showSimpleSearch;
    /**
     * Starts empty, so the getter gives an empty list when the JSON has no such key.
     */
    @SerializedName("cellControls")
    private List<Control> cellControls = new ArrayList<>();
    @SerializedName("cellViewHeight")
    private int cellViewHeight;
    @SerializedName("cellViewWidth")
    private int cellViewWidth;
    @SerializedName("allowChangeToOwner")
    private boolean allowChangeToOwner;
    @SerializedName("emailAddress")
    private String emailAddress;
    @SerializedName("subject")
    private String subject;
    @SerializedName("message")
    private String message;
    @SerializedName("emailButtonTitle")
    private String emailButtonTitle;
    @SerializedName("emailSuccessMessage")
    private String emailSuccessMessage;
    @SerializedName("emailFormat")
    private int emailFormat;
    /**
     * Boxed so that a missing key stays null, which the getter reports as an absent Optional
     * instead of 0.
     */
    @SerializedName("emailFormatForSharingFromApp")
    private Integer emailFormatForSharingFromApp;
    @SerializedName("shareOptions")
    private List<String> shareOptions = new ArrayList<>();
    @SerializedName("sharingBinding")
    private String sharingBinding;
    @SerializedName("includeUserInfoToShare")
    private String includeUserInfoToShare;
    @SerializedName("sortable")
    private boolean sortable;
    @SerializedName("searchable")
    private boolean searchable;
    /**
     * The fields that a simple search looks in.
     */
    @SerializedName("simpleSearchFields")
    private List<String> simpleSearchFields = new ArrayList<>();
    /**
     * Every row is searched unless the config names another scope.
     */
    @SerializedName("searchScope")
    private DataSource.Scope searchScope = DataSource.Scope.ALL;
    /**
     * This one object receives every filter call below and holds the filter values for this
     * control.
     */
    @SerializedName("serverSearchOptions")
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    @SerializedName("sortOptions")
    private List<SortOption> sortOptions = new ArrayList<>();
    @SerializedName("alwaysApplyServerSortOptions")
    private boolean alwaysApplyServerSortOptions;
    /**
     * The types of user who may add, change and remove rows; none given means nobody.
     */
    @SerializedName("addPermission")
    private UserTypeSettings addPermission;
    @SerializedName("updatePermission")
    private UserTypeSettings updatePermission;
    @SerializedName("deletePermission")
    private UserTypeSettings deletePermission;
    @SerializedName("addFormControlId")
    private String addFormControlId;
    @SerializedName("updateFormControlId")
    private String updateFormControlId;
    @SerializedName("detailViewTitle")
    private String detailViewTitle;
    @SerializedName("emptyDataMessage")
    private String emptyDataMessage;
    @SerializedName("reportFileName")
    private String reportFileName;
    /**
     * hasPdfReportTemplate treats 0, the value when the key is absent, as no template.
     */
    @SerializedName("pdfReportTemplateId")
    private int pdfReportTemplateId;

    /**
     * Transient, so Gson neither reads nor writes it. It comes only from setClientSortOptions.
     */
    private transient List<SortOption> clientSortOptions;
    /**
     * Transient and not taken from the config. The getter hands out this list itself, so callers
     * add and remove conditions in place.
     */
    private transient List<WhereItem> advancedSearchWhereItems = new ArrayList<>();

    @Override
    public int getCheckboxPosition() {
        return checkboxPosition;
    }

    @Override
    public String getViewMode() {
        return viewMode;
    }

    @Override
    public boolean isShowHeaderPanel() {
        return showHeaderPanel;
    }

    @Override
    public boolean isShowShareButton() {
        return showShareButton;
    }

    @Override
    public List<Control> getCellControls() {
        return cellControls;
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return allowChangeToOwner;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getEmailButtonTitle() {
        return emailButtonTitle;
    }

    @Override
    public String getEmailSuccessMessage() {
        return emailSuccessMessage;
    }

    @Override
    public int getEmailFormat() {
        return emailFormat;
    }

    @Override
    public int getCellViewHeight() {
        return cellViewHeight;
    }

    @Override
    public int getCellViewWidth() {
        return cellViewWidth;
    }

    @Override
    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    /**
     * Null until the user chose an order.
     */
    @Override
    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    @Override
    public List<String> getShareOptions() {
        return shareOptions;
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    /**
     * Evaluated on each call, not cached, so it reflects whoever is logged in now.
     */
    @Override
    public boolean isUserHasAddPermission() {
        return isAllowed(addPermission);
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return isAllowed(updatePermission);
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return isAllowed(deletePermission);
    }

    /**
     * Example: with a setting that lists only "admin", user type "admin" gives true and "guest"
     * false. A setting with an empty list gives true for every type. An absent setting gives false
     * even for "admin".
     */
    private static boolean isAllowed(UserTypeSettings permission) {
        return permission != null && permission.isAllowed(SnappiiApplication.getInstance().getUserInfo().getUserType());
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    /**
     * The default query and, in brackets, the rows whose simple search fields equal the value; the
     * default query itself for a blank value.
     */
    @Override
    public SelectDataQuery getSimpleSearchQuery(String value, SelectDataQuery defaultQuery) {
        // A blank value (null, empty or whitespace only) or an empty field list returns the same
        // default query object, not a new one.
        if (StringUtils.isBlank(value) || simpleSearchFields.isEmpty()) {
            return defaultQuery;
        }
        // A new query, so the caller's default query keeps its own conditions.
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(defaultQuery.getDataSourceId());
        query.setStart(defaultQuery.getStart());
        query.setPageSize(defaultQuery.getPageSize());
        query.setSortOptions(defaultQuery.getSortOptions());
        query.setAggregates(defaultQuery.getAggregates());
        query.setParentDataSourceItem(defaultQuery.getParentDataSourceItem());
        // The default conditions go into a new list before the brackets are added, so
        // defaultQuery's list is not changed. The brackets keep the ORs below from mixing with the
        // default conditions.
        List<WhereItem> where = new ArrayList<>(defaultQuery.getWhereItems());
        where.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        // The first field joins the opening bracket with AND and every later one with OR. Example:
        // default conditions [W], fields "name" and "city", value "Oslo". The result reads W AND (
        // name = Oslo OR city = Oslo ).
        String operator = "AND";
        for (String fieldId : simpleSearchFields) {
            // Only the id is set on this field, taken from simpleSearchFields.
            DataField field = new DataField();
            field.setId(fieldId);
            where.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, value, operator));
            // Set after the first field's condition, so only that one carries AND.
            operator = "OR";
        }
        where.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        query.setWhereItems(where);
        return query;
    }

    @Override
    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return alwaysApplyServerSortOptions;
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    @Override
    public String getAddFormControlId() {
        return addFormControlId;
    }

    @Override
    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    @Override
    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return searchScope;
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterKey) {
        // The filter key picks which set of values in serverSearchOptions is written.
        // getFilterValues and isFilterReady read by the same key.
        serverSearchOptions.setFilterValues(values, filterKey);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterKey) {
        return serverSearchOptions.getFilterValues(filterKey);
    }

    @Override
    public List<String> getFilterVariables() {
        // The variable names come from serverSearchOptions, not from a field of this class.
        return serverSearchOptions.getVariables();
    }

    @Override
    public boolean isFilterReady(String filterKey) {
        return serverSearchOptions.isFilterReady(filterKey);
    }

    @Override
    public void clearFilterValues() {
        // Forwards to serverSearchOptions, the same object the other filter methods use.
        serverSearchOptions.clearFilterValues();
    }

    @Override
    public String getSharingBinding() {
        return sharingBinding;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        // Absent when the JSON has no such key. A present value is passed on as given.
        return Optional.fromNullable(emailFormatForSharingFromApp);
    }

    @Override
    public String getDetailViewTitle() {
        return detailViewTitle;
    }

    /**
     * The controls of the detail view form; null when the config has no such form.
     */
    @Override
    public List<Control> getDetailViewControls() {
        // The form is looked up in the app's config on every call, by the id from
        // AdvancedControlImpl.
        Control detailView = SnappiiApplication.getConfig().getControlById(getDetailViewControlId());
        // Returns null when the config has no control with that id.
        return detailView != null ? detailView.getControls() : null;
    }

    /**
     * The app's text for the field's name, the name itself when the app has none.
     */
    @Override
    public String getLocalizedFieldName(DataField field) {
        // Falls back to the field id when the field has no name. Example: a field with id "f12"
        // and no name looks up "f12", and gets "f12" back when the app has no text for it.
        String name = field.getName() != null ? field.getName() : field.getId();
        return Utils.getLocalString(name, name);
    }

    @Override
    public boolean hasPdfReportTemplate() {
        // Only ids above 0 count. 0 and negative ids mean no template.
        return pdfReportTemplateId > 0;
    }

    @Override
    public int getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }
}
