package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.submit.actionResult.ActionResult;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the results of a submit that ran with no screen of its own into what the window tells
 * the user.
 */
public final class FormSubmitResultsHandler {
    private FormSubmitResultsHandler() {
    }

    /**
     * The message to post: whether every action succeeded, and the actions' texts. Null when
     * there is nothing to tell: no action ran, or all succeeded without a text.
     */
    public static Object getEventBusMessage(List<ActionResult> results) {
        if (results == null || results.isEmpty()) {
            return null;
        }
        boolean success = true;
        List<String> messages = new ArrayList<>();
        for (ActionResult result : results) {
            success &= result.isSuccess();
            if (StringUtils.isNotBlank(result.getResult())) {
                messages.add(result.getResult());
            }
        }
        if (success && messages.isEmpty()) {
            return null;
        }
        return new BusMessages.FormSubmitResults(success, messages);
    }
}
