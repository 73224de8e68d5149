/*
 * Exposes an AdvancedMapControl as a full-screen list control. It answers a small set of calls
 * itself: getControl returns this wrapper, and the frame is its own, set at the origin by the
 * no-argument constructor. It also fixes the control type to FULL_SCREEN, the checkbox position to
 * 1 and the deprecated control view to BUTTON, and derives the control id by prefixing the map's
 * id. Every other getter and setter forwards to the wrapped map control, including permissions,
 * search, sorting, sharing, filters and email settings. So the setters for filters and client sort
 * options change state held by the map control itself.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

public class AdvancedMapLocationList implements AdvancedControl, AdvancedList, DynamicControl {
    /**
     * Every delegated call dereferences this field. The no-argument constructor leaves it null, so
     * only getControl, getFrame, getControlType, getCheckboxPosition and getControlView work
     * without it.
     */
    private AdvancedMapControl mapControl;
    private SnappiiFrame frame;

    public AdvancedMapLocationList() {
        frame = new SnappiiFrame(0,0,-1,-1);
    }

    public AdvancedMapLocationList(AdvancedMapControl mapControl) {
        // Chaining to the no-argument constructor ensures the frame exists before the map control
        // is stored.
        this();
        this.mapControl = mapControl;
    }

    @Override
    public Control getControl(Config config) {
        // The wrapper is its own control. The Config argument is not used.
        return this;
    }

    @Override
    public int getCheckboxPosition() {
        // The checkbox position is fixed at 1 and not read from the map control.
        return 1;
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String name) {
        // Filter values are kept per filter name in the map control, so this list and the map see
        // the same filters.
        return mapControl.getFilterValues(name);
    }

    @Override
    public List<String> getFilterVariables() {
        return mapControl.getFilterVariables();
    }

    @Override
    public String getViewMode() {
        return mapControl.getViewMode();
    }

    @Override
    public int getDataSourceId() {
        return mapControl.getDataSourceId();
    }

    @Override
    public boolean isShowHeaderPanel() {
        return mapControl.isShowHeaderPanel();
    }

    @Override
    public boolean isShowShareButton() {
        return mapControl.isShowShareButton();
    }

    @Override
    public List<Control> getCellControls() {
        return mapControl.getCellControls();
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return mapControl.isAllowChangeToOwner();
    }

    @Override
    public String getEmailAddress() {
        return mapControl.getEmailAddress();
    }

    @Override
    public String getSubject() {
        return mapControl.getSubject();
    }

    @Override
    public boolean isShowRefreshButton() {
        return mapControl.isShowRefreshButton();
    }

    @Override
    public String getMessage() {
        return mapControl.getMessage();
    }

    @Override
    public String getEmailButtonTitle() {
        return mapControl.getEmailButtonTitle();
    }

    @Override
    public String getEmailSuccessMessage() {
        return mapControl.getEmailSuccessMessage();
    }

    @Override
    public int getEmailFormat() {
        return mapControl.getEmailFormat();
    }

    @Override
    public int getCellViewHeight() {
        return mapControl.getCellViewHeight();
    }

    @Override
    public int getCellViewWidth() {
        return mapControl.getCellViewWidth();
    }

    @Override
    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        // The sort options are stored on the map control, so sorting chosen in this list also
        // changes the map's client sort state.
        mapControl.setClientSortOptions(clientSortOptions);
    }

    @Override
    public List<String> getShareOptions() {
        return mapControl.getShareOptions();
    }

    @Override
    public boolean isSortable() {
        return mapControl.isSortable();
    }

    @Override
    public boolean isSearchable() {
        return mapControl.isSearchable();
    }

    @Override
    public boolean isUserHasAddPermission() {
        return mapControl.isUserHasAddPermission();
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return mapControl.isUserHasUpdatePermission();
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return mapControl.isUserHasDeletePermission();
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return mapControl.getAdvancedSearchWhereItems();
    }

    @Override
    public List<SortOption> getClientSortOptions() {
        return mapControl.getClientSortOptions();
    }

    @Override
    public SelectDataQuery getSimpleSearchQuery(String value, SelectDataQuery defaultQuery) {
        // The map control decides how a simple search string changes the default query.
        return mapControl.getSimpleSearchQuery(value, defaultQuery);
    }

    @Override
    @Deprecated
    public List<SnappiiPage> getPages() {
        // The deprecated page list is the map's pages, not a list built by this wrapper.
        return mapControl.getPages();
    }

    @Override
    public List<SortOption> getSortOptions() {
        return mapControl.getSortOptions();
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return mapControl.isAlwaysApplyServerSortOptions();
    }

    @Override
    public String getReportFileName() {
        return mapControl.getReportFileName();
    }

    @Override
    public String getAddFormControlId() {
        return mapControl.getAddFormControlId();
    }

    @Override
    public String getUpdateFormControlId() {
        return mapControl.getUpdateFormControlId();
    }

    @Override
    public String getEmptyDataMessage() {
        return mapControl.getEmptyDataMessage();
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return mapControl.isShowAdvancedSearchButton();
    }

    @Override
    public boolean isShowSimpleSearch() {
        return mapControl.isShowSimpleSearch();
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return mapControl.getSearchScope();
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return mapControl.getServerSearchOptions();
    }

    @Override
    public boolean isFilterReady(String name) {
        // Readiness of a named filter is decided by the map control's stored filter values.
        return mapControl.isFilterReady(name);
    }

    @Override
    public void clearFilterValues() {
        // This clears the shared filter state, which affects the map control as well as this list.
        mapControl.clearFilterValues();
    }

    @Override
    public String getSharingBinding() {
        return mapControl.getSharingBinding();
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return mapControl.getEmailFormatForSharingFromApp();
    }

    @Override
    public String getDetailViewTitle() {
        return mapControl.getDetailViewTitle();
    }

    @Override
    public String getDetailViewControlId() {
        return mapControl.getDetailViewControlId();
    }

    @Override
    public List<Control> getDetailViewControls() {
        return mapControl.getDetailViewControls();
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        return mapControl.getLocalizedFieldName(field);
    }

    @Override
    public boolean hasPdfReportTemplate() {
        return mapControl.hasPdfReportTemplate();
    }

    @Override
    public int getPdfReportTemplateId() {
        return mapControl.getPdfReportTemplateId();
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return mapControl.getIncludeUserInfoToShare();
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues, String name) {
        // Values are stored under the given filter name in the map control, which this list
        // shares.
        mapControl.setFilterValues(filterValues, name);
    }

    @Override
    public SnappiiFrame getFrame() {
        // The frame belongs to this wrapper, not to the map control, so the list's placement stays
        // independent of the map's layout.
        return frame;
    }

    @Override
    public String getImageUrl() {
        return mapControl.getImageUrl();
    }

    @Override
    public String getTitle() {
        return mapControl.getTitle();
    }

    @Override
    public String getControlId() {
        // The prefix has no separator: map id "m12" gives "map-to-listm12". This keeps the list's
        // id different from the map's id.
        return "map-to-list" + mapControl.getControlId();
    }

    @Override
    public String getCustomFontName() {
        return mapControl.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle() {
        return mapControl.getCustomFontStyle();
    }

    @Override
    public String getName() {
        return mapControl.getName();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return mapControl.getAllowedUserTypes();
    }

    @Override
    public ControlType getControlType() {
        // This is always FULL_SCREEN, whatever type the map control reports.
        return ControlType.FULL_SCREEN;
    }

    @Override
    public List<Control> getControls() {
        return mapControl.getControls();
    }

    @Override
    public AdSettings getAdSettings() {
        return mapControl.getAdSettings();
    }

    @Override
    public String getControlTypeConfig() {
        return mapControl.getControlTypeConfig();
    }

    @Override
    public String getLabel() {
        return mapControl.getLabel();
    }

    @Override
    @Deprecated
    public ControlView getControlView() {
        // This is fixed to BUTTON rather than taken from the map control.
        return ControlView.BUTTON;
    }

    @Override
    public int getControlViewType() {
        // Unlike getControlType, the view type is taken from the map control.
        return mapControl.getControlViewType();
    }

    @Override
    public Formula getEnablingFormula() {
        return mapControl.getEnablingFormula();
    }

    @Override
    public Formula getViewingFormula() {
        return mapControl.getViewingFormula();
    }

    @Override
    public String getTableInputId() {
        return mapControl.getTableInputId();
    }

    @Override
    public boolean isSharingEnabled() {
        return mapControl.isSharingEnabled();
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return mapControl.isAutoMoveIfHidden();
    }


    @Override
    public ButtonTheme getTheme() {
        return mapControl.getTheme();
    }

    @Override
    public Control getControlByControlId(String controlId) {
        // The lookup runs against the map control's children, so controls generated for this list
        // are found only if the map holds them.
        return mapControl.getControlByControlId(controlId);
    }

    @Override
    public boolean isControlContainer() {
        return mapControl.isControlContainer();
    }

    @Override
    public Control getWrappedControl() {
        // This returns whatever the map control wraps. It is not this wrapper.
        return mapControl.getWrappedControl();
    }

    @Override
    public String getLinkedControlId() {
        return mapControl.getLinkedControlId();
    }
}
