/*
 * Builds a single-page, full-screen data entry form for the data source of an advanced control,
 * with one label and one input for each visible field that has no relationship. The constructor
 * stores the advanced control, the submission type and the id, then creates the frame.
 * generateControls runs lazily on the first getControl call, and getPages wraps its list in one
 * page titled by getTitle. Each generated control is registered in the Config control map under an
 * id derived from this form's id, so the next generation reuses it rather than building a new one.
 * The submit action is also built lazily, from the advanced control and the submission type.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdvancedControlDefaultForm extends BaseDynamicUniversalForm implements DynamicControl {
    private static final int FIELD_HEIGHT = 70;
    private List<Control> controls;
    private FormAction action;
    private SnappiiFrame frame;
    /**
     * Supplies the data source id used to build both the fields and the action. It is transient,
     * so Java serialization skips it. The no-argument constructor does not call init, so on that
     * path this field, frame and the others stay null.
     */
    private transient AdvancedControl advancedControl;
    private DataSourceEnums.SubmissionType submissionType;
    private String controlId;

    public AdvancedControlDefaultForm(AdvancedControl advancedControl, DataSourceEnums.SubmissionType submissionType, String controlId) {
        this.advancedControl = advancedControl;
        this.submissionType = submissionType;
        this.controlId = controlId;
        init();
    }

    public AdvancedControlDefaultForm() {
    }

    private void init() {
        // SnappiiFrame arguments follow the order used in generateControls: vertical position,
        // horizontal position, width, height. The frame starts at the origin with -1 for both
        // sizes.
        frame = new SnappiiFrame(0, 0, -1, -1);
    }

    private void initDataSourceAction() {
        // ADD maps to 1. Every other submission type, including null, maps to 2.
        action = AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ? 1 : 2);
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        // Update actions get no server-side filter, so callers receive null.
        return null;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public List<SnappiiPage> getPages() {
        // Each call builds a new page around the current controls list. That list stays null until
        // getControl(Config) has generated it.
        SnappiiPage snappiiPage = new SnappiiPage(getTitle(), controls);
        return Collections.singletonList(snappiiPage);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    @Override
    public Control getControlByControlId(String controlId) {
        // Before getControl has run, the list is null and the lookup returns null.
        if (controls != null) {
            Control resultControl = null;
            // The scan holds the list's monitor and stops at the first control whose id equals the
            // argument. It returns that control, or null when nothing matches.
            synchronized (controls) {
                for (Control control : controls) {
                    if (controlId.equals(control.getControlId())) {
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
        if (controls == null) {
            // Only the first call builds controls. Later calls ignore their Config argument and
            // keep the first result.
            controls = generateControls(config);
        }
        // The form itself is the control that callers render.
        return this;
    }

    @Override
    public List<FormAction> getActions() {
        // getActions and getDataSourceAction share one lazily created action, so both return the
        // same instance.
        if (action == null) {
            initDataSourceAction();
        }
        return Collections.singletonList(action);
    }

    @Override
    public FormAction getDataSourceAction() {
        if (action == null) {
            initDataSourceAction();
        }
        return action;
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
    public int getSubmitButtonType() {
        return 32;
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return UniversalForm.ActionAfterSubmit.CLOSE;
    }

    private List<Control> generateControls(Config config) {
        // Field definitions come from the data source named by the advanced control, looked up in
        // this Config.
        DataSource dataSourceById = config.getDataSourceById(getDataSourceId());
        List<DataField> fields = dataSourceById.getFields();
        List<Control> formControls = new ArrayList<>();
        // Fields that appear in any relationship of the data source get no label and no input.
        List<String> relationFieldIdList = RelationshipUtils.getFieldsWithRelations(dataSourceById);
        final int dx = 50;
        final int dy = dx;
        // Both horizontal margins are 50. For example, a screen width of 1080 gives a content
        // width of 980, and the first row starts at y = 50.
        final int width = config.getScreenWidth() - dx * 2;
        double y = dy;
        for (DataField field : fields) {
            if (!field.isHidden() && !relationFieldIdList.contains(field.getId())) {
                // Ids combine the form id and the field id. For form "f1" and field "7" they are
                // "f1-7-label" and "f1-7-input", which lets later runs find the controls in the
                // Config map.
                String ctrlId = getControlId() + "-" + field.getId();
                String labelId = ctrlId + "-label";
                // A label already registered under this id is reused as it is, and y does not
                // advance for it. Only newly created controls move the layout cursor.
                SnappiiButton labelControl = (SnappiiButton) config.getControlById(labelId);
                if (labelControl == null) {
                    labelControl = new SnappiiButton();
                    labelControl.setControlId(labelId);

                    SnappiiFrame labelFrame = new SnappiiFrame(y, dx, width, -2);
                    // The label is given 23 units of vertical space before its input.
                    y += 23;
                    labelControl.setFrame(labelFrame);

                    Label label = new Label(labelControl);
                    label.setText(field.getName());
                    label.setTextAlignment("left");
                    // The font size is the configured initial text size multiplied by the config
                    // scale.
                    label.setFontSize(config.getInitTextSize() * config.getScale());
                    label.setColor(SnappiiApplication.getAppTheme().getForegroundColor());
                    // The Label wrapper replaces the plain button, so the wrapper is the object
                    // that is registered and added to the form.
                    labelControl = label;
                    config.addControlToControlMap(labelControl);
                }
                formControls.add(labelControl);

                String inputId = ctrlId + "-input";
                SnappiiButton inputControl = (SnappiiButton) config.getControlById(inputId);

                if (inputControl == null) {

                    inputControl = new SnappiiButton();
                    inputControl.setControlId(inputId);


                    String fieldType = field.getFieldType();
                    // The field type selects the input kind. Location, image, audio and video
                    // inputs take height 280 and move y by 315. All other inputs move y by 35. For
                    // example, a boolean field whose label starts at y = 50 has its input at 73,
                    // and the next label starts at 108.
                    if ("location".equals(fieldType)) {
                        SnappiiFrame inputFrame = new SnappiiFrame(y, dx, width, 280);
                        // With the label at 50 and this input at 73, the next label starts at 73 +
                        // 315 = 388.
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        LocationInput input = new LocationInput(inputControl);
                        input.setLocationFieldId(FieldId.fromDataField(field));
                        inputControl = input;
                    } else if ("boolean".equals(fieldType)) {
                        SnappiiFrame inputFrame = new SnappiiFrame(y, dx, width, -2);
                        y += 35;
                        inputControl.setFrame(inputFrame);

                        BooleanInput input = new BooleanInput(inputControl);
                        input.setFieldId(FieldId.fromDataField(field));
                        // The switch shows ON and OFF but stores the strings "true" and "false".
                        input.setYesLabel("ON");
                        input.setNoLabel("OFF");
                        input.setYesValue(String.valueOf(true));
                        input.setNoValue(String.valueOf(false));
                        inputControl = input;
                    } else if ("image".equals(fieldType)) {
                        SnappiiFrame inputFrame = new SnappiiFrame(y, dx, width, 280);
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        PhotoInput input = new PhotoInput(inputControl);
                        input.setFieldId(FieldId.fromDataField(field));
                        input.setAllowMemos(true);
                        inputControl = input;

                    } else if ("audio".equals(fieldType)) {
                        SnappiiFrame inputFrame = new SnappiiFrame(y, dx, width, 280);
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        AudioInput input = new AudioInput(inputControl);
                        input.setFieldId(FieldId.fromDataField(field));
                        inputControl = input;
                    } else if ("video".equals(fieldType)) {
                        SnappiiFrame inputFrame = new SnappiiFrame(y, dx, width, 280);
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        VideoInput input = new VideoInput(inputControl);
                        input.setFieldId(FieldId.fromDataField(field));
                        inputControl = input;

                    } else if (DateTimeUtils.isDateDataField(fieldType)) {
                        SnappiiFrame inputFrame = new SnappiiFrame(y, dx, width, -2);
                        y += 35;
                        inputControl.setFrame(inputFrame);

                        DatetimeInput input = new DatetimeInput(inputControl);
                        DataType dataType = DateTimeUtils.convertDataFieldTypeToDateType(fieldType);
                        // The display format comes from the date-related field type, converted to
                        // a DataType.
                        input.setFormat(dataType);
                        input.setFieldId(FieldId.fromDataField(field));
                        inputControl = input;
                    } else {
                        SnappiiFrame inputFrame = new SnappiiFrame(y, dx, width, -2);
                        y += 35;
                        inputControl.setFrame(inputFrame);

                        TextInput input = new TextInput(inputControl);
                        input.setFieldId(FieldId.fromDataField(field));
                        input.setDefaultValue("");
                        input.setFieldId(FieldId.fromDataField(field));
                        // Only "numeric" fields get the NUMBER data type. Any other unrecognized
                        // type keeps the default of TextInput.
                        if ("numeric".equals(fieldType)) {
                            input.setDataType(DataType.NUMBER);
                        }
                        inputControl = input;
                    }
                    // Registering the input lets later generations and Config lookups resolve it
                    // by its derived id.
                    config.addControlToControlMap(inputControl);
                }
                formControls.add(inputControl);
            }
        }
        return formControls;
    }

    private int getDataSourceId() {
        return advancedControl.getDataSourceId();
    }
}
