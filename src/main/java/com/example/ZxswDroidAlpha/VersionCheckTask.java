/*
 * Extends UpdateLogTask so that the same log read drives the splash check. When the read finishes,
 * onPostExecute takes the highest entry type above the installed version code and reports it
 * through one of the two abstract callbacks.
 */
package com.example.ZxswDroidAlpha;

import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.PrinterInfo;
import com.example.ZxswDroidAlpha.session.TemplateInfo;

/**
 * Version check of the splash screen: reads the update log and reports the newest version above
 * this one. updateSteps is 1 when there is a newer version, 0 when there is none.
 */
public abstract class VersionCheckTask extends UpdateLogTask {

    @Override
    protected void onPostExecute(Boolean result) {
        // A failed read reports onError with zero steps and skips the scan.
        if (!result) {
            onError(0);
            return;
        }
        TemplateInfo info = null;
        for (PrinterInfo log : updateLogs) {
            // For example, with installed code 5 and entries of type 3, 7 and 6: 3 is skipped, 7
            // is taken, and 6 loses to 7, so info.version is 7.
            if (log.type > AppState.getInstance().getVersionCode() && (info == null || log.type > info.version)) {
                info = new TemplateInfo();
                info.version = log.type;
            }
        }
        onUpdateAvailable(info == null ? 0 : 1, info);
    }

    public abstract void onUpdateAvailable(int updateSteps, TemplateInfo info);

    public abstract void onError(int updateSteps);
}
