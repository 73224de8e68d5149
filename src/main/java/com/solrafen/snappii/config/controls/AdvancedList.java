package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.List;

/**
 * An advanced control that shows its data source's rows as a list of cells: how the list is
 * sorted, searched, shared and e-mailed, and what the user may change in it.
 */
public interface AdvancedList extends AdvancedControl, ServerFilteredControl {

    /**
     * Where the cell's check box sits.
     */
    int getCheckboxPosition();

    String getViewMode();

    boolean isShowHeaderPanel();

    boolean isShowShareButton();

    /**
     * The controls that a row's cell shows.
     */
    List<Control> getCellControls();

    boolean isAllowChangeToOwner();

    String getEmailAddress();

    String getSubject();

    boolean isShowRefreshButton();

    String getMessage();

    String getEmailButtonTitle();

    String getEmailSuccessMessage();

    int getEmailFormat();

    int getCellViewHeight();

    int getCellViewWidth();

    /**
     * The order that the user chose on the device.
     */
    void setClientSortOptions(List<SortOption> clientSortOptions);

    List<SortOption> getClientSortOptions();

    List<String> getShareOptions();

    boolean isSortable();

    boolean isSearchable();

    boolean isUserHasAddPermission();

    boolean isUserHasUpdatePermission();

    boolean isUserHasDeletePermission();

    /**
     * The conditions of the user's advanced search.
     */
    List<WhereItem> getAdvancedSearchWhereItems();

    /**
     * The query of a simple search for the value, made from the list's default query.
     */
    SelectDataQuery getSimpleSearchQuery(String value, SelectDataQuery defaultQuery);

    /**
     * The order that the config gives.
     */
    List<SortOption> getSortOptions();

    boolean isAlwaysApplyServerSortOptions();

    String getReportFileName();

    String getAddFormControlId();

    String getUpdateFormControlId();

    String getEmptyDataMessage();

    boolean isShowAdvancedSearchButton();

    boolean isShowSimpleSearch();

    DataSource.Scope getSearchScope();

    /**
     * The conditions that pick the list's rows on the server.
     */
    ServerSearchConditions getServerSearchOptions();

    String getSharingBinding();

    Optional<Integer> getEmailFormatForSharingFromApp();

    String getDetailViewTitle();

    /**
     * The controls of the form that shows one row.
     */
    List<Control> getDetailViewControls();

    /**
     * The name of the field as the list shows it, in the device's language.
     */
    String getLocalizedFieldName(DataField field);

    boolean hasPdfReportTemplate();

    int getPdfReportTemplateId();

    String getIncludeUserInfoToShare();
}
