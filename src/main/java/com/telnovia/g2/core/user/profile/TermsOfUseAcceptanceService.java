/*
 * Records on the server that the current user accepted the terms of use, on the IntentService
 * worker thread. The intent's contents are not read. Every outcome is only logged, and no
 * broadcast is sent, so callers get no reply.
 */
package com.telnovia.g2.core.user.profile;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class TermsOfUseAcceptanceService extends IntentService {
    /**
     * Obtained from Utils for each intent; when it is null, nothing is sent to the server.
     */
    private TelnoviaClient fpc = null;

    public TermsOfUseAcceptanceService() {
        super("TermsOfUseAcceptanceService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Utils.saveToLog(LogTypeEnum.DEBUG, "TermsOfUseAcceptanceService.onHandleIntent() started.");

            if (Utils.isConnected) {
                fpc = Utils.getTelnoviaClient(this);

                if (fpc != null) {

                    try {
                        // An empty return counts as the acceptance being registered; any other
                        // text is logged as the reason it was not.
                        String result1 = fpc.setIsAcceptedTermsOfUseForUser(true);
                        if (result1.equals(""))
                            Utils.saveToLog(LogTypeEnum.DEBUG, "TermsOfUseAcceptanceService.onHandleIntent(): Terms Of Use Acceptance registered on server");
                        else
                            Utils.saveToLog(LogTypeEnum.DEBUG, "TermsOfUseAcceptanceService.onHandleIntent(): Terms Of Use Acceptance NOT registered on server: " + result1);
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION TermsOfUseAcceptanceService.onHandleIntent(): " + ex.getMessage());
                    }
                } else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "TermsOfUseAcceptanceService.onHandleIntent(): fpc = null");
                }
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "TermsOfUseAcceptanceService.onHandleIntent(): Phone not connected. cannot process request");
                String result = getString(R.string.internet_error);
            }
        } catch (Exception e) {
            // Catches anything thrown outside the inner try, so the worker thread ends without
            // propagating the error.
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION TermsOfUseAcceptanceService.onHandleIntent(): " + e.getMessage());
        }
    }
}
