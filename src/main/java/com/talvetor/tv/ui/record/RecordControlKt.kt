/*
 * Builds a RecordControl from the view model's scope and recording manager, with a callback that
 * asks for the notification permission when it is missing. The control is remembered per
 * recordings instance, so it keeps the first callback it was given.
 */
package com.talvetor.tv.ui.record

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.ui.MainViewModel

@Composable
fun rememberRecordControl(vm: MainViewModel): RecordControl {
    val scope = vm.viewModelScope
    val context = LocalContext.current
    val recordings = vm.container.recordings
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val ensureNotifications = remember(context, permission) {
        {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
            // versions nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // runCatching stops an exception from launch reaching the caller, and the
                // request's result is ignored.
                runCatching { permission.launch(Manifest.permission.POST_NOTIFICATIONS) }
                Unit
            }
        }
    }
    return remember(recordings) { RecordControl(scope, recordings, ensureNotifications) }
}
