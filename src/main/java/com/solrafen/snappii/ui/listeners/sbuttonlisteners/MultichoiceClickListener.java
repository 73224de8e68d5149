/*
 * Handles a tap on a multiple-choice control inside a form. It looks the control up in the app
 * config by its id. When that control takes its options from a database, it recalculates the
 * control's value. Then it opens the choice dialog on the view. Nothing happens unless the parent
 * is a FormView and the configured control is a MultipleChoiceList.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

import timber.log.Timber;

public class MultichoiceClickListener implements Executor {

	private SFormValue formValue;
	private String controlId;
	private View parentView;
	private SView view;
	private List<Control> buttons;
	
	public MultichoiceClickListener(String controlId, List<Control> buttons, View parentView, SView view, SFormValue formValue) {
		this.controlId = controlId;
		this.parentView = parentView;
		this.formValue = formValue;
		this.buttons = buttons;
		this.view = view;
	}
	
	@Override
	public void execute() {
		// The listener only acts inside forms; any other parent logs an error and returns before
		// the config is even read.
		if (!(parentView instanceof FormView)) {
			Timber.e("Invalid parent view for select button");
			return;
		}
		
		Control button = SnappiiApplication.getConfig().getControlById(controlId);
		if (button instanceof MultipleChoiceList) {
		    
		    if (((MultipleChoiceList) button).getDbOptions() != null) {
		        
		        // Recalculating here means the control's value has been refreshed from its
		        // formulas before the dialog below is shown; the two flags are passed to the
		        // manager as given.
		        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(buttons, formValue, true, false);
                formulasManager.recalculateControl(controlId);
		        
		    }
		    
		    // The dialog opens only for an SMultiChoiceView; any other view still gets the
		    // recalculation but no dialog.
		    if (view instanceof SMultiChoiceView) {
		        ((SMultiChoiceView) view).showChoicesDialog();                
		    }
			
		}
	}

}
