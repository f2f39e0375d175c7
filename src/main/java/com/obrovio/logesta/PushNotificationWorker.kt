/*
 * Routes each command this push worker receives: ones Logesta.isCustomCommand accepts go to
 * Logesta.dispatchCommand, and all others go to the base worker's handling.
 */
package com.obrovio.logesta

import android.content.Context
import androidx.work.WorkerParameters
import com.obrovio.core.managers.CommandManager

class PushNotificationWorker(
    context: Context,
    workerParams: WorkerParameters
) : com.obrovio.core.push.PushNotificationWorker(context, workerParams) {

    override fun onCommandReceived(context: Context, command: CommandManager.Command) {
        if (Logesta.isCustomCommand(command)) {
            Logesta.dispatchCommand(context, command)
            // Returning here keeps a custom command from also reaching the base worker.
            return
        }

        super.onCommandReceived(context, command)
    }

}
