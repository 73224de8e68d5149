/*
 * Turns a tap on a configured control into the Executor that carries out its action. getListener
 * looks the control up in the application config by the tapped view's id, then tests it against a
 * chain of type checks in which the first match wins. The matching listener is built from the
 * control's static settings, or from values in the current form value's data-source item where
 * field ids point there. The fluent setters store the form value, sibling controls, parent view,
 * requestor and key, which every branch reads, so they must be called before getListener. Some
 * branches change the stored form value in place.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SettingsBroadcastReceiver;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AddToCartButton;
import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SCustomButtonViewProgressWrapper;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.STrackingButtonViewContract;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.LogUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Holds the context set through the setters and, per click, picks and builds the Executor for the
 * tapped control.
 */
public class SButtonActionFactory {

    /**
     * Values of the screen the button sits on; many branches read its data-source item without a
     * null check, so most button types need it set.
     */
    private SFormValue formValue;
    /**
     * Sibling controls of the screen; share, calculate, select and multiple-choice listeners read
     * it, and a share button throws when it is null.
     */
    private List<Control> buttons;
    /**
     * View holding the button; several branches hand it to the listener or test its type to choose
     * extra behavior.
     */
    private View parentView;
    /**
     * Network requestor passed on unchanged to the remove-account and forgot-password listeners.
     */
    private NewSnappiiRequestor requestor;
    /**
     * Key passed to form clicks, the invisible submit and filter readiness checks; getKey returns
     * it.
     */
    private String key;

    /**
     * Builds the action for one click, reporting the click first and then choosing the listener.
     * The sView must also be an android View, because its context is taken through a cast, and
     * some branches cast it further to the view type their listener needs.
     */
    public Executor getListener(SView sView) {
        // Reports the click before any listener is chosen, so the activity is sent even for
        // buttons that later end up with an alert or a thrown exception.
        UserActivitySender.sendActivity("ClickedTabNative", sView.getControlId());
        // The control is resolved from the global config by id, so the tapped view only has to
        // carry its control id.
        Control button = SnappiiApplication.getConfig().getControlById(sView.getControlId());

        Timber.i("Action on control: " + LogUtils.makeLogInfoForControl(button));

        // This context is cast to Activity for the login and sign-up listeners and to
        // TabBottomAppActivity for remove account, so those buttons only work when hosted in such
        // a window.
        Context context = ((View) sView).getContext();

        Executor result;
        // The subscription check comes before every type check, so any control that needs a
        // subscription gets the subscription listener whatever its type.
        if (Utils.needSubscription(button)) {
            result = new NeedSubscriptionListener(button.getControlId());
        } else if (button instanceof ShareButton) {
            // Sharing needs the sibling controls, so a factory without setButtons fails here with
            // InvalidParameterException instead of building a broken listener.
            if (buttons == null) {
                throw new InvalidParameterException();
            }
            result = new ShareSubmit((ShareButton) button, sView, formValue, buttons, parentView);
        } else if (button instanceof SelectContactButton) {
            result = new SelectContactListener(context, button.getControlId());
        } else if (button instanceof AddToContactsButton) {
            AddToContactsButton contactsButton = (AddToContactsButton) button;
            // Without an item the contact fields come straight from the button's static settings;
            // with one, each field is read from the item by its configured field id.
            if (formValue.getDatasourceItem() == null) {
                result = new AddToContactListener(context, contactsButton.getName(), contactsButton.getAddress(),
                        contactsButton.getPhone(), contactsButton.getEmail(), contactsButton.getCompany());
            } else {
                // A field missing from the item yields null here; the checks below turn each
                // missing value into an empty string, so the contact listener never receives null
                // from this path.
                SValue name = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getNameFieldId());
                SValue address = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getAddressFieldId());
                SValue phone = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getPhoneFieldId());
                SValue email = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getEmailFieldId());
                SValue company = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getCompanyFieldId());
                String nameString = "";
                if (name != null) {
                    nameString = name.getTextValue();
                }
                String addressString = "";
                if (address != null) {
                    addressString = address.getTextValue();
                }
                String phoneString = "";
                if (phone != null) {
                    phoneString = phone.getTextValue();
                }
                String emailString = "";
                if (email != null) {
                    emailString = email.getTextValue();
                }
                String companyString = "";
                if (company != null) {
                    companyString = company.getTextValue();
                }
                result = new AddToContactListener(context, nameString, addressString,
                        phoneString, emailString, companyString);
            }
        } else if (button instanceof PostTwitterButton) {
            // The Twitter listener gets the whole form value and works out its post from it.
            result = new PostTwitterListener(context, (PostTwitterButton) button, formValue);
        } else if (button instanceof EmailButton) {
            EmailButton emailButton = (EmailButton) button;
            String emailText = emailButton.getEmailText();
            String emailAddress = emailButton.getEmailAddress();
            String emailFieldId = emailButton.getEmailFieldId();
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            // Without a data source item, the configured address and text are kept. With one, each
            // non-blank field id replaces the configured value with the value from the item, when
            // the item has it.
            if (datasourceItem != null) {
                if (StringUtils.isNotBlank(emailFieldId) && datasourceItem.getValues().containsKey(emailFieldId)) {
                    SValue sValue = datasourceItem.getValues().get(emailFieldId);
                    emailAddress = sValue.getTextValue();
                }

                String emailTextFieldId = emailButton.getEmailTextFieldId();
                if (StringUtils.isNotBlank(emailTextFieldId) && datasourceItem.getValues().containsKey(emailTextFieldId)) {
                    SValue sValue = datasourceItem.getValues().get(emailTextFieldId);
                    emailText = sValue.getTextValue();
                }
            }
            result = new SendEmailListener(context, emailText, emailAddress);
        } else if (button instanceof PostFacebookButton) {
            PostFacebookButton facebookButton = (PostFacebookButton) button;
            result = new PostFacebookListener(context, facebookButton, formValue);
        } else if (button instanceof EmailPhotoButton) {
            // An email photo button always offers both sources, camera and library, as choices in
            // one action picker.
            CompositeListener compositeListener = new ChooseActionListener(context);
            compositeListener.add(new TakePhotoListener(context, button));
            compositeListener.add(new ChooseFromLibraryListener(context, button));
            result = compositeListener;
        } else if (button instanceof PDFButton) {
            PDFButton pdfButton = (PDFButton) button;
            // Falls back to the static URL when there is no item, the field is marked as not
            // used, or the item has no value for it.
            if (formValue.getDatasourceItem() == null || pdfButton.getFieldId().isDontUse()) {
                result = new PDFRunListener(context, pdfButton.getUrl(), sView);
            } else {
                SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(),
                        pdfButton.getFieldId().getId());
                // An item that lacks the field still gets the static URL; for example, an item
                // with no value for the configured field opens the button's own URL.
                result = new PDFRunListener(context, value != null ? value.getTextValue() : pdfButton.getUrl(), sView);
            }
        } else if (button instanceof LoginButton) {
            // The cast requires the context to be an Activity; the parent view is passed along to
            // the login listener.
            result = new LoginClickListener((Activity) context, (LoginButton) button, parentView);
        } else if (button instanceof LoginControl) {
            // the window's SettingsBroadcastReceiver opens the control's login and sign-up form
            final Intent settings = new Intent(SettingsBroadcastReceiver.SETTINGS_ACTION).putExtra("controlId", button.getControlId());
            // Copied to a final local so the anonymous executor below can capture it.
            final Context sender = context;
            // Sending happens only when execute is called, not when the listener is built, so
            // creating the action has no side effect.
            result = new Executor() {
                @Override
                public void execute() {
                    LocalBroadcastManager.getInstance(sender).sendBroadcast(settings);
                }
            };
        } else if (button instanceof SignupButton) {
            // Sign-up needs only the activity; no button settings are passed.
            result = new SignupClickListener((Activity) context);
        } else if (button instanceof LogoutButton) {
            result = new LogoutClickListener((LogoutButton) button, context);
        } else if (button instanceof RemoveAccountButton) {
            // Requires the context to be a TabBottomAppActivity and uses the requestor set through
            // setRequestor.
            result = new RemoveAccountButtonListener((TabBottomAppActivity) context, requestor);
        } else if (button instanceof SubmitButton) {
            // Submit, reset and clear all work on the parent view, so a factory without
            // setParentView gives them a null view.
            result = new SubmitButtonListener((SubmitButton) button, parentView);
        } else if (button instanceof ResetButton) {
            result = new ResetButtonListener(parentView);
        } else if (button instanceof ClearButton) {
            result = new ClearButtonListener(parentView);
        } else if (button instanceof TrackingButton) {
            // The sView is cast to STrackingButtonViewContract so the listener can update the
            // tracking button itself.
            result = new TrackingButtonListener(context, parentView, (STrackingButtonViewContract) sView, (TrackingButton) button);
        } else if (button instanceof StopTrackingButton) {
            result = new StopTrackingButtonListener((StopTrackingButton) button, context, parentView);
        } else if (button instanceof ForgotPasswordButton) {
            result = new ForgotPasswordListener(sView, formValue, requestor);
        } else if (button instanceof CallButton) {
            DatasourceItem item = formValue.getDatasourceItem();
            // The item's phone value is used only when a phone field id is configured and the item
            // has it; otherwise the static number is used.
            if (item != null && StringUtils.isNotBlank(((CallButton) button).getPhoneFieldId())) {
                final SValue value = DataSourceUtils.getValueFromDSByFiledId(item, ((CallButton) button).getPhoneFieldId());
                // A configured field that the item lacks still falls back to the static phone
                // number, so a number is always passed when the button has one.
                result = new CallButtonClick(context, value != null ? value.getTextValue() : ((CallButton) button).getPhoneNumber());
            } else {
                result = new CallButtonClick(context, ((CallButton) button).getPhoneNumber());
            }
        } else if (button instanceof SendSMSButton) {
            SendSMSButton sendSMSButton = (SendSMSButton) button;
            String phoneNumber = sendSMSButton.getPhoneNumber();
            String messageText = sendSMSButton.getMessageText();
            String textFieldId = sendSMSButton.getMessageTextFieldId();
            String phoneFieldId = sendSMSButton.getPhoneFieldId();
            // Each of phone and text is replaced separately, so an item can supply only the
            // message and keep the static number.
            if (formValue.getDatasourceItem() != null) {
                // A field id that is empty or equal to "_dontuse_" counts as unset; for example
                // phoneFieldId "_dontuse_" keeps the button's own number even when the item has
                // values.
                if (StringUtils.isNotEmpty(phoneFieldId) && !"_dontuse_".equals(phoneFieldId)) {
                    if (formValue.getDatasourceItem().getValues().containsKey(phoneFieldId)) {
                        phoneNumber = formValue.getDatasourceItem().getValues().get(phoneFieldId).getTextValue();
                    }
                }
                if (StringUtils.isNotEmpty(textFieldId) && !"_dontuse_".equals(textFieldId)) {
                    if (formValue.getDatasourceItem().getValues().containsKey(textFieldId)) {
                        messageText = formValue.getDatasourceItem().getValues().get(textFieldId).getTextValue();
                    }
                }
            }
            result = new SendSMSListener(context, phoneNumber, messageText);
        } else if (button instanceof QRCodeButton) {
            result = new QrCodeButtonListener(context, (QRCodeButton) button);
        } else if (button instanceof UniversalForm && ((UniversalForm) button).isUseInvisibleFormMode()) {
            // This is the same object as the factory's formValue, not a copy, so setting the key
            // and parent id here also changes the stored form value for later calls.
            SFormValue valueForListener = formValue;
            valueForListener.setKey(key);
            // Inside an advanced list the list's control id is recorded as the parent, so the
            // invisible submit knows which list the row belongs to.
            if (parentView instanceof SAdvancedListView) {
                valueForListener.setParentControlId(((SAdvancedListView) parentView).getControlId());
            }
            InvisibleSubmitListener submitListener = new InvisibleSubmitListener(context, (UniversalForm) button,
                    valueForListener, getKey(), (SCustomButtonViewProgressWrapper) sView);
            // When the parent view can be refreshed, the submit listener is given it so the parent
            // can be invalidated after submitting.
            if (parentView instanceof InvalidateListener) {
                submitListener.setInvalidateListener((InvalidateListener) parentView);
            }
            result = submitListener;
        } else if (button instanceof CalculateButton) {
            result = new CalculateButtonListener((CalculateButton) button, parentView, buttons, formValue);
        } else if (button instanceof GetDirectionsButton) {
            result = new GetDirectionsButtonListener(context, formValue, (GetDirectionsButton) button);
        } else if (button instanceof SubscriptionButton) {
            result = new SubscriptionButtonClick((SubscriptionButton) button, context);
        } else if (button instanceof NavigationButton) {
            // The navigation listener gets the parent only when it is a FormView; any other parent
            // is passed as null.
            result = new SNavigationButtonClick(context, (NavigationButton) button, parentView instanceof FormView ? (FormView) parentView : null);
        } else if (button instanceof AddToFavoritesButton && sView instanceof SAddToFavoritesButtonView) {
            result = new SAddToFavoritesClick(context, (SAddToFavoritesButtonView) sView, parentView, button, formValue);
        } else if (PdfFormControl.isPdfFormControl(button)) {
            result = new SPdfButtonFormClick(context, button.getControlId(), formValue);
        } else if (BrowserButton.isBrowserControl(button) && BrowserButton.getBrowserControl(button).isFileDownload()) {
            result = new SBrowserDownloadFileListener(context, button.getControlId(), formValue);
        } else if (button instanceof SelectButton) {
            result = new SelectButtonClick(context, button, parentView, buttons, formValue);
        } else if (button instanceof FileUploadInput) {
            result = new DataUploadButtonListener(context, sView, button, formValue);
        } else if (button instanceof TableInput) {
            result = new TableInputAddClick(context, (STableInputView) sView, (TableInput) button, formValue);
        } else if (button instanceof PhotoInput) {
            PhotoInput photoInput = (PhotoInput) button;
            // Only the options the photo input allows are added, so the picker can hold one to
            // four entries.
            CompositeListener compositeListener = new ChooseActionListener(context);
            if (photoInput.isAllowTakePhoto()) {
                compositeListener.add(new TakePhotoListener(context, photoInput));
            }
            if (photoInput.isAllowChooseFromLibrary()) {
                compositeListener.add(new ChooseFromLibraryListener(context, photoInput));
            }
            // Memo drawing needs the view as SImageInputView so the drawing is stored back in it.
            if (photoInput.isAllowMemos()) {
                DrawListener listener = new DrawListener(context, photoInput, (SImageInputView) sView);
                // A drawing over a PDF frame uses a transparent canvas, so the frame stays visible
                // under the strokes.
                listener.setTransparent(photoInput.getPdfFrame() != null);
                compositeListener.add(listener);
            }
            // A clear option is offered only when the view already holds a non-empty value; an
            // empty input never shows it.
            SValue value = sView.getValue();
            if (value != null && !value.isEmpty()) {
                compositeListener.add(new ClearListener((SCanBeCleared) sView));
            }
            result = compositeListener;
        } else if (button instanceof DrawingInput) {
            DrawListener listener = new DrawListener(context, button, (SImageInputView) sView);
            listener.setTransparent(((DrawingInput) button).getPdfFrame() != null);
            // A drawing input always has the draw action; add returns the composite, so the
            // listener can be chained in one line.
            CompositeListener compositeListener = new ChooseActionListener(context).add(listener);
            final SValue value = sView.getValue();
            if (value != null && !value.isEmpty()) {
                compositeListener.add(new ClearListener((SCanBeCleared) sView));
            }
            result = compositeListener;
        } else if (button instanceof AudioInput) {
            result = new AudioInputClickListener(context, (AudioInput) button, (SAudioInputView) sView);
        } else if (button instanceof DocumentUploadInput) {
            // PDF documents get their own input listener; every other document type shares the
            // generic one.
            if (((DocumentUploadInput) button).getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                result = new PdfDocumentInputClickListener(context, (DocumentUploadInput) button, (SDocumentInputView) sView);
            } else {
                result = new AnyDocumentInputClickListener(context, (DocumentUploadInput) button, (SDocumentInputView) sView);
            }
        } else if (button instanceof LocationInput) {
            result = new LocationInputClickListener(context, (LocationInput) button, (SLocationInputView) sView);
        } else if (button instanceof CodeInput) {
            result = new CodeInputClickListener(context, (CodeInput) button);
        } else if (button instanceof VideoInput) {
            result = new VideoInputClickListener(context, (VideoInput) button, (SVideoInputView) sView);
        } else if (button instanceof ReminderButton || button.getWrappedControl() instanceof ReminderButton) {
            result = new RemindersClickListener(context, button.getControlId(), formValue);
        } else if (button instanceof DataPreloadButton) {
            DataPreloadButton dataPreloadButton = (DataPreloadButton) button;
            // A preload button with offline mode gets the listener that can switch modes;
            // otherwise the plain preload listener is used.
            if (dataPreloadButton.hasOfflineMode()) {
                result = new DataPreloadSwitchableClickListener(context, dataPreloadButton, sView);
            } else {
                result = new DataPreloadClickListener(context, dataPreloadButton, sView);
            }
        } else if (!(button instanceof ServerFilteredControl) && !(button.getWrappedControl() != null &&
                button.getWrappedControl() instanceof ServerFilteredControl)) {
            if (button instanceof AddToCartButton) {
                result = new SAddToCartClickListener(context, (AddToCartButton) button, formValue.getDatasourceItem());
            } else if (formValue != null) {
                // Inside an advanced list the form value may have its item swapped for an empty
                // child item before the form opens.
                SFormValue valueForClickListener = formValue;
                if (parentView instanceof SAdvancedListView) {
                    valueForClickListener = prepareFormValueForAdvancedListButton(button, formValue);
                }
                // A form value is passed only when one was set; otherwise the form click below
                // opens without one.
                result = new SFormButtonClick(button.getControlId(), valueForClickListener, getKey());
            } else {
                result = new SFormButtonClick(button.getControlId(), null, getKey());
            }
        } else {
            // Here the control is server filtered either itself or through its wrapped control,
            // and the code below takes whichever one is.
            ServerFilteredControl control;
            if (button instanceof ServerFilteredControl) {
                control = (ServerFilteredControl) button;
            } else {
                control = (ServerFilteredControl) button.getWrappedControl();
            }

            // Multiple-choice lists skip the filter readiness check and always get their own click
            // listener.
            if (control instanceof MultipleChoiceList) {
                result = new MultichoiceClickListener(((MultipleChoiceList) control).getControlId(), buttons, parentView, sView, formValue);
            } else {
                // The search filter must be ready for this key before the form opens; if it is
                // not, the user gets an alert instead of an action.
                if (control.isFilterReady(getKey())) {
                    // This test runs on the original button, not on the unwrapped control.
                    if (TableSelectionControl.isTableSelectionControl(button)) {
                        result = new TableSelectionClick(button.getControlId(), formValue);
                    } else if (control instanceof PaymentControl) {
                        result = new SPaymentFormButtonClick(context, button.getControlId(), formValue, getKey());
                    } else {
                        result = new SFormButtonClick(button.getControlId(), formValue, getKey());
                    }
                } else {
                    // The alert text is looked up by key, with the English sentence as its
                    // fallback.
                    result = new AlertExecutor(context, Utils.getLocalString("emptyRequieredSearchFilter",
                            "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."));
                }
            }
        }
        // Every branch assigns result, so a non-null Executor is returned whenever no exception is
        // thrown.
        return result;
    }

    /**
     * Prepares the form value for a button in an advanced list whose form submits to a data source
     * other than the row's own. In that case the item is replaced, in place, with an empty child
     * item built from the row's item for the target data source, and the same form value is
     * returned, so the factory's stored value changes as well.
     */
    private SFormValue prepareFormValueForAdvancedListButton(Control button, SFormValue formValue) {
        // Both the config and the control come from the global application config; the control
        // found is the same one the caller passed in by id.
        Config config = SnappiiApplication.getConfig();
        String formId = button.getControlId();
        Control control = SnappiiApplication.getConfig().getControlById(formId);
        if (control instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) control;
            FormAction dsAction = formControl.getDataSourceAction();
            // Forms without a data-source action, or whose data source is not found, leave the
            // form value untouched.
            if (dsAction != null) {
                DataSource datasourceToSubmit = config.getDataSourceById(dsAction.getDataSourceId());
                if (datasourceToSubmit != null) {
                    // When the form submits to the row's own data source, the row's item is kept
                    // and nothing changes.
                    if (datasourceToSubmit.getId() != formValue.getDatasourceItem().getDataSourceId()) {
                        boolean submitToChild = false;
                        // Looks for a relationship in which the target data source is the child
                        // and the row's data source is the parent, and stops at the first match.
                        for (Relationship relationship : datasourceToSubmit.getRelationships()) {
                            if (relationship.getChildDataSourceId() == datasourceToSubmit.getId()
                                    && relationship.getParentDataSourceId() == formValue.getDatasourceItem().getDataSourceId()) {
                                formValue.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), datasourceToSubmit.getId()));
                                submitToChild = true;
                                break;
                            }
                        }
                        // The empty child item is also set when no such relationship is found.
                        if (!submitToChild) {
                            formValue.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), datasourceToSubmit.getId()));
                        }
                    }
                }
            }
        }
        // The argument itself is returned, changed or not, so callers can use it in place of the
        // original.
        return formValue;
    }

    /**
     * Each setter stores one value and returns this, so a factory can be set up in one chained
     * expression before getListener.
     */
    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons;
        return this;
    }

    /**
     * The form value given here may be changed by later getListener calls, through the invisible
     * submit and advanced-list branches.
     */
    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    /**
     * Needed only by the remove-account and forgot-password branches.
     */
    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    /**
     * Some branches test this view's type to enable extra behavior, such as the list parent id or
     * invalidation.
     */
    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * Used by the form clicks and filter checks, and written into the form value by the invisible
     * submit branch.
     */
    public SButtonActionFactory setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * The branches read the key through this getter rather than through the field.
     */
    public String getKey() {
        return key;
    }

    /**
     * Action that only shows a message dialog; it is used when a search filter is not ready.
     */
    private static class AlertExecutor implements Executor {
        private final Context context;
        /**
         * Message shown as the dialog body; it is set once in the constructor.
         */
        String text;

        /**
         * Stores the context and text; no dialog is built until execute runs.
         */
        public AlertExecutor(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        @Override
        public void execute() {
            // A new dialog is built and shown on each execute, with a single localized OK button.
            new AlertDialog.Builder(context)
                    .setMessage(text)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The OK button only closes the dialog; no other action
                                    // follows.
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }
    }
}
