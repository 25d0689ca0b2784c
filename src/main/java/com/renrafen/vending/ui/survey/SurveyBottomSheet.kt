/*
 * Shows the first pending survey from the shared SurveyUtils state, and sends the server either
 * the rating or a dismissal. On a successful send, that survey is removed from the shared list.
 * Whether the send succeeds or fails, the sheet closes. Every close, including the one made when
 * no survey is pending, clears pending requests and runs the shared dismiss callback.
 */
package com.renrafen.vending.ui.survey

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.renrafen.vending.R
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.survey.model.SurveyInAppModel
import com.renrafen.vending.ui.survey.model.SurveyUtils
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The first survey waiting for the user (SurveyUtils): answered with a rating or closed; the server
 * is told which, the survey leaves the list and the sheet's dismiss callback runs.
 */
class SurveyBottomSheet() : BottomSheetDialogFragment() {

    constructor(activity: Activity) : this()

    /**
     * Holds the status request so that closing the sheet disposes it.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottomsheet_survey, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no list or an empty list, the sheet closes at once; onDismiss then still runs the
        // callback.
        val survey = SurveyUtils.INSTANCE.surveyList?.firstOrNull() ?: return dismiss()
        // Marked as soon as the survey is displayed, before any answer.
        SurveyUtils.INSTANCE.surveyShown = true
        view.findViewById<TextView>(R.id.surveyTitleTxt)!!.text = survey.surveyTitle
        view.findViewById<TextView>(R.id.surveyDescriptionTxt)!!.text = survey.surveyDescription
        val rating = view.findViewById<RatingBar>(R.id.surveyRating)!!
        view.findViewById<Button>(R.id.surveySendBtn)!!.setOnClickListener {
            // The rating is truncated to whole stars, so 3.5 is sent as 3.
            send(survey, SurveyInAppModel.SurveyStatus.COMPLETED, rating.rating.toInt())
        }
        // A dismissal sends no rating.
        view.findViewById<Button>(R.id.surveyCloseBtn)!!.setOnClickListener { send(survey, SurveyInAppModel.SurveyStatus.DISMISSED, null) }
    }

    private fun send(survey: SurveyInAppModel, status: SurveyInAppModel.SurveyStatus, result: Int?) {
        // The request runs on the io scheduler and its outcome is handled on the main thread,
        // where dismiss may be called.
        disposables.add(
            SmartVendingClient.updateSurveyStatus(requireContext(), UserDAO.getUserId(), survey.surveyId, status, result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The model has no equals of its own, so minus removes this same instance
                    // taken from the list. After a failure the survey stays first and is offered
                    // again next time.
                    SurveyUtils.INSTANCE.surveyList = SurveyUtils.INSTANCE.surveyList?.minus(survey)
                    dismiss()
                }, {
                    CrashlyticsManager.reportException(it)
                    dismiss()
                })
        )
    }

    /**
     * The sheet can also be closed before the server answers; clearing then disposes the request,
     * so the survey is not removed from the list.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        disposables.clear()
        SurveyUtils.INSTANCE.dismissCallBack?.invoke()
    }
}
