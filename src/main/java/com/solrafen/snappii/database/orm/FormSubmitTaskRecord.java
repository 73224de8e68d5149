package com.solrafen.snappii.database.orm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.json.adapters.values.SValueClassAdapterFactory;
import com.solrafen.snappii.values.SFormValue;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A form's submit kept on the device until all its actions have run: the form (by id, or whole
 * as JSON when the config doesn't hold it, as for the forms that the app builds), the values
 * submitted, and the actions still to run, all as JSON.
 */
@DatabaseTable(tableName = "form_submit_tasks")
public class FormSubmitTaskRecord {
    static final String FINISHED = "finished";

    private static final Gson GSON = Config.createGson().newBuilder()
            .registerTypeAdapterFactory(new SValueClassAdapterFactory())
            .registerTypeAdapterFactory(new AbstractControlAdapterFactory())
            .create();

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String formControlId;
    @DatabaseField
    private String formClass;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String form;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String formValue;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String actions;
    @DatabaseField(columnName = FINISHED)
    private boolean finished;

    private transient SFormValue formValueObject;
    private transient Actions actionsObject;

    FormSubmitTaskRecord() {
    }

    /**
     * A submit of the form's values with these actions; keepForm says to keep the form itself,
     * for a form that the config doesn't hold.
     */
    public FormSubmitTaskRecord(UniversalForm formControl, boolean keepForm, SFormValue formValue, List<FormAction> actions) {
        this.formControlId = formControl.getControlId();
        if (keepForm) {
            this.formClass = formControl.getClass().getName();
            this.form = GSON.toJson(formControl, formControl.getClass());
        }
        this.formValueObject = formValue;
        this.actionsObject = new Actions(new ArrayList<>(actions));
    }

    public long getId() {
        return id;
    }

    public String getFormControlId() {
        return formControlId;
    }

    /**
     * The form as it was kept; null when only its id was, for a form of the config.
     */
    public UniversalForm getKeptForm() {
        if (form == null) {
            return null;
        }
        try {
            return (UniversalForm) GSON.fromJson(form, Class.forName(formClass));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public SFormValue getFormValue() {
        if (formValueObject == null && formValue != null) {
            formValueObject = GSON.fromJson(formValue, SFormValue.class);
        }
        return formValueObject;
    }

    /**
     * The actions still to run; removing one from the list leaves it out when the record is kept
     * again.
     */
    public Actions getActions() {
        if (actionsObject == null) {
            List<FormAction> list = new ArrayList<>();
            if (actions != null) {
                list = GSON.fromJson(actions, new TypeToken<ArrayList<FormAction>>() {
                }.getType());
            }
            actionsObject = new Actions(list);
        }
        return actionsObject;
    }

    /**
     * Whether every action ran while the device was online.
     */
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Writes the values and actions, as they are now, into the fields that the database keeps.
     */
    void prepareToStore() {
        formValue = GSON.toJson(getFormValue(), SFormValue.class);
        actions = GSON.toJson(getActions().getList());
    }

    /**
     * The actions of a kept submit.
     */
    public static class Actions {
        private final List<FormAction> list;

        Actions(List<FormAction> list) {
            this.list = list;
        }

        public List<FormAction> getList() {
            return list;
        }
    }

    /**
     * Reads a control declared as an abstract kind (a list input of a form, say) as the class that
     * its "type" names, as the config's controls are read.
     */
    private static class AbstractControlAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            final Class<? super T> raw = type.getRawType();
            if (raw.isInterface() || !Modifier.isAbstract(raw.getModifiers()) || !Control.class.isAssignableFrom(raw)) {
                return null;
            }
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    gson.toJson(value, Control.class, out);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement element = gson.getAdapter(JsonElement.class).read(in);
                    return (T) raw.cast(gson.fromJson(element, Control.class));
                }
            };
        }
    }
}
