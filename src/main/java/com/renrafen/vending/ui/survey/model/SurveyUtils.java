package com.renrafen.vending.ui.survey.model;

import com.renrafen.vending.model.dto.NotificationElement;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The surveys waiting for the user and the state of the survey sheet: where it was opened from
 * (mode), the notification that offered it, what runs when it closes, and whether one was shown.
 */
public class SurveyUtils {

    public static final SurveyUtils INSTANCE = new SurveyUtils();

    private List<SurveyInAppModel> surveyList;
    private String mode;
    private NotificationElement notification;
    private Function0<Unit> dismissCallBack;
    private boolean surveyShown;
    private boolean cancelPagoPa;

    public List<SurveyInAppModel> getSurveyList() {
        return surveyList;
    }

    public void setSurveyList(List<SurveyInAppModel> surveyList) {
        this.surveyList = surveyList;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setNotification(NotificationElement notification) {
        this.notification = notification;
    }

    public Function0<Unit> getDismissCallBack() {
        return dismissCallBack;
    }

    public void setDismissCallBack(Function0<Unit> dismissCallBack) {
        this.dismissCallBack = dismissCallBack;
    }

    public boolean getSurveyShown() {
        return surveyShown;
    }

    public void setSurveyShown(boolean surveyShown) {
        this.surveyShown = surveyShown;
    }

    public boolean getCancelPagoPa() {
        return cancelPagoPa;
    }

    public void setCancelPagoPa(boolean cancelPagoPa) {
        this.cancelPagoPa = cancelPagoPa;
    }
}
