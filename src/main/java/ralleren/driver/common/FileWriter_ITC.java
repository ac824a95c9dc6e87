package ralleren.driver.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Appends queued log lines to the day's file in the cache folder's minidriverlogs/, on its own
 * thread; the thread ends once no line has come for two seconds.
 */
public class FileWriter_ITC extends Thread {
    private final File logFile;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public FileWriter_ITC(Context mcontext) {
        File folder = new File(mcontext.getCacheDir() + "/minidriverlogs/");
        folder.mkdirs();
        logFile = new File(folder, "log_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt");
    }

    public void WriteinLogFile(String msgType, String pMessage) {
        lines.add(StaticFunctions.getDateTime() + " [" + msgType + "] " + pMessage + "\n");
    }

    @Override
    public void run() {
        try {
            String line;
            while ((line = lines.poll(2, TimeUnit.SECONDS)) != null) {
                FileWriter writer = new FileWriter(logFile, true);
                writer.write(line);
                writer.close();
            }
        } catch (Exception mex) {
            Log.w("FileWriter_ITC", mex.toString());
        }
    }
}
