/*
 * Records error texts in three ways: it writes them to a log file through a background writer
 * thread, shows them as a toast or snackbar once handshake settings exist, and posts them to the
 * server when they are high priority or detailed logging is enabled. getAllFiles lists the files
 * in the minidriverlogs folder of the cache directory. LogException runs all its steps inside a
 * catch that only logs, so reporting an error never throws to its caller.
 */
package ralleren.driver.common;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

import ralleren.driver.utils.network.HttpVolleyRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocalExceptions {

    Context mcontext;

    FileWriter_ITC fileWriterItc;


    /**
     * Returns null, not an empty array, when the folder is missing or empty; listFiles also
     * includes any subfolders.
     */
    public static File[] getAllFiles(Context mcontext) {
        String DocumentDirectoryPath = "/minidriverlogs/";
        File FileDocDirectoryPath = new File(mcontext.getCacheDir() + DocumentDirectoryPath);
        return (FileDocDirectoryPath.list() != null && (FileDocDirectoryPath.list().length > 0)) ? FileDocDirectoryPath.listFiles() : null;
    }


    CoordinatorLayout coordinatorLayout;

    public void LogException(Context mcontext, final CoordinatorLayout coordinatorLayout, String exceptionText, boolean isHighPriority) {
        try {
            this.coordinatorLayout = coordinatorLayout;
            this.mcontext = mcontext;


            // File logging is skipped for text containing WriteinLogFile and when there is no
            // context. Display and upload wait until handshake settings have arrived.
            if (exceptionText != null) {
                if (!exceptionText.contains("WriteinLogFile") && mcontext != null) {
                    this.WriteinLogFile(mcontext, "Exception", exceptionText);
                }
                if (StaticDeclarations.handShakeResponse != null && StaticDeclarations.handShakeResponse.getSDGeneralSettings() != null) {
                    // A null layout falls back to a toast; otherwise an indefinite snackbar with a
                    // DISMISS action is shown.
                    if (coordinatorLayout == null) {
                        if (mcontext != null) {
                            StaticFunctions.showToast(mcontext, exceptionText, Toast.LENGTH_LONG);
                        }
                    } else {
                        StaticFunctions.createSnackBar(coordinatorLayout, exceptionText, "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
                    }


                    // Upload also needs a global callback. The message is tagged with the current
                    // time and the device id.
                    if (isHighPriority || StaticDeclarations.handShakeResponse.getSDGeneralSettings().isAllowDetailedLogInFileAndSQL()) {
                        if (StaticDeclarations.globalCallBack != null) {
                            HttpVolleyRequests mhttpRequest = new HttpVolleyRequests(mcontext, StaticDeclarations.globalCallBack, null);

                            Map<String, String> data = new HashMap<>();
                            data.put("MsgTag", StaticFunctions.getDateTime());
                            data.put("DeviceNum", StaticFunctions.getDeviceID(mcontext));
                            data.put("ExceptionDetail", exceptionText);
                            mhttpRequest.postHttp(15, data, false, 180);

                        }
                    }

                }
            }
        } catch (Exception mex) {
            Log.w("LogException", mex.toString());
            mex.printStackTrace();
        }
    }


    /**
     * Starts a writer thread on first use, and again once the previous one has finished, then
     * hands it the message. The thread belongs to this instance, so each new LocalExceptions that
     * logs starts its own.
     */
    public void WriteinLogFile(Context mcontext, String msgType, String pMessage) {
        if (fileWriterItc == null || fileWriterItc.getState() == Thread.State.TERMINATED) {
            fileWriterItc = new FileWriter_ITC(mcontext);
            fileWriterItc.start();
        }
        fileWriterItc.WriteinLogFile(msgType, pMessage);
    }


}
