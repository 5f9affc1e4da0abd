package app.base.task;

import com.syterex.secure.vpn.secure.app.MainApp;

import app.stats.AppUtils;

/**
 * Tells the main screen (operation 106) that the traffic quota of the current server is used up.
 */
public class SchedulePromptTask implements Runnable {
    public int quota;

    public SchedulePromptTask(int quota) {
        this.quota = quota;
    }

    @Override
    public void run() {
        // Needs MainApp.instance to be set. The quota goes along as the "code" extra.
        MainApp.instance.sendBroadcast(AppUtils.createOperationIntent(106).putExtra("code", quota));
    }
}
