/*
 * Wraps a list input control as a full-screen add or edit form, so the list's child controls can
 * be filled in and saved through the ordinary form machinery. The four-argument constructor stores
 * the list input, the advanced control, the submission type and the id. It then calls init, which
 * takes the list input's controls for a single page and queues one submit action chosen by the
 * input's type. Submit and clear buttons and messages are shown, the submit button carries the
 * localized save label, and the form closes after a submit.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListInputAddEditForm extends BaseDynamicUniversalForm implements DynamicControl {

    private String controlId;
    private List<Control> controls;
    private List<FormAction> actions = new ArrayList<>();
    private AbstractListInput control;
    /**
     * Transient, so it is skipped when the form is serialized; only init uses it, when building an
     * address input action.
     */
    private transient AdvancedControl advancedControl;
    private SnappiiFrame frame;
    private DataSourceEnums.SubmissionType submissionType;

    /**
     * Leaves every field except actions null and does not run init, so getTitle would dereference
     * a null list input and getDataSourceAction finds no queued action.
     */
    public ListInputAddEditForm() {
    }

    public ListInputAddEditForm(AdvancedControl advancedControl, AbstractListInput control, DataSourceEnums.SubmissionType submissionType, String controlId) {
        this.advancedControl = advancedControl;
        this.control = control;
        this.submissionType = submissionType;
        this.controlId = controlId;
        init();
    }

    private void init(){
        frame = new SnappiiFrame(0, 0, -1, -1);
        // The form's controls are whatever the list input's getControls returns at construction
        // time; getPages and getControlByControlId both read this field.
        controls = control.getControls();

        // Card inputs are tested before address inputs; any other list input gets no action, which
        // leaves actions empty.
        if (control instanceof CardInput) {
            // Only ADD selects submitAddCard; EDIT, any other submission type, or null selects
            // submitEditCard.
            FormAction action = new FormAction(submissionType == DataSourceEnums.SubmissionType.ADD ? "submitAddCard" : "submitEditCard");
            action.setSubmissionType(submissionType);
            action.setDataSourceId(-5);
            actions.add(action);
        } else if (control instanceof AddressInput) {
            // The numeric mode passed is 1 for ADD and 2 for every other submission type.
            FormAction action = AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ? 1 : 2);
            action.setDataSourceId(-4);
            actions.add(action);
        }
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public List<SnappiiPage> getPages() {
        // Builds a new single-page list on every call, with the page titled after the list input.
        return Collections.singletonList(new SnappiiPage(getTitle(), controls));
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public int getControlViewType() {
        // 1 makes BaseDynamicUniversalForm.getControlView report BUTTON.
        return 1;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    /**
     * Linear search while holding a lock on the controls list. It returns the first control whose
     * id equals pControlId, or null when there are no controls or none match. pControlId must not
     * be null, because equals is called on it.
     */
    @Override
    public Control getControlByControlId(String pControlId) {
        if (controls != null) {
            synchronized (controls){
                Control resultControl = null;
                for (Control control : controls) {
                    if (pControlId.equals(control.getControlId())) {
                        resultControl = control;
                    }
                    if (resultControl != null) {
                        break;
                    }
                }
                return resultControl;
            }
        }
        return null;
    }

    @Override
    public Control getControl(Config config) {
        // The form serves as its own control, so the config argument is ignored.
        return this;
    }

    @Override
    public List<FormAction> getActions() {
        // Returns the live list, so changes made by a caller also change what getDataSourceAction
        // returns.
        return actions;
    }

    @Override
    public FormAction getDataSourceAction() {
        // Takes the action queued by init. If no action was queued, as for a list input that is
        // neither a card nor an address input, get(0) throws IndexOutOfBoundsException.
        return actions.get(0);
    }


    public AbstractListInput getListInputControl(){
        return control;
    }

    @Override
    public boolean isShowSubmitButton() {
       return true;
    }

    @Override
    public boolean isShowClearButton() {
        return true;
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return UniversalForm.ActionAfterSubmit.CLOSE;
    }

    @Override
    public boolean isShowMessages() {
        return true;
    }

    @Override
    public String getTitle() {
        return control.getTitle();
    }

    @Override
    public String getSubmitButtonLabel() {
        // Looks up the localized text under the key saveButton, passing the bundled
        // R.string.saveButton resource along with it.
        return Utils.getLocalString(SnappiiApplication.getContext(), "saveButton", R.string.saveButton);
    }
}
