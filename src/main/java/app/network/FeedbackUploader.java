/*
 * Uploads a saved feedback file as JSON to the feedback endpoint, and deletes the file once the
 * server answers with a feedback_id. A static running flag keeps uploads to one at a time.
 */
package app.network;

import android.content.Context;

import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.FileUtils;
import app.cache.ServerPool;
import app.stats.AppUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 上传反馈信息
 */

public class FeedbackUploader extends Thread {

    public Context context;

    public FeedbackUploader(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            final String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb";
            String response = HttpClients.getInstance().postJson(ServerPool.buildUrl(ServerPool.ApiEndpoint.Feedback),
                    AppUtils.buildAuthHeaders(context),
                    new JSONObject(FileUtils.readFile(filePath)));
            JSONObject result = new JSONObject(response);
            // Any failure, from a missing file to a bad response, is swallowed and leaves the file
            // for a later run.
            if (result.has("feedback_id")) {
                new File(filePath).delete();
            }
        } catch (Exception e) {
        }
        // Cleared on every path, so a new upload can start afterwards.
        running = false;
    }

    /************************************************************************************/
    public static boolean running = false;

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        super.start();
    }
}
