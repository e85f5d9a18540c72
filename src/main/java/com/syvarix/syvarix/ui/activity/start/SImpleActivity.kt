/*
 * Shows a screen that wakes the device, keeps the display on and closes itself about one second
 * after each resume. onCreate sets up the turn-on and keep-on window behaviour. onResume repeats
 * the turn-on step and starts the timer, and timer errors go to ErrorLogConsumer.
 */
package com.syvarix.syvarix.ui.activity.start

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SImpleActivity : AppCompatActivity() {
    companion object {
        private val logTag = "SImpleActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple)
        AppLog.logger.e(logTag, " - onCreate - ")
        // API levels from O_MR1 use setTurnScreenOn, while older ones need the window flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.logger.e(logTag, " - onDestroy - ")
    }

    override fun onResume() {
        super.onResume()
        AppLog.logger.e(logTag, " - onResume - ")
        // Here only older API levels re-add the keep-screen-on flag, and newer ones rely on the
        // flag added in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The one-second timer counts on the computation scheduler and finish runs on the main
        // thread, where activity calls belong. Each resume starts its own timer.
        Observable.timer(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer<Long> {
                            AppLog.logger.e(logTag, " - finish - ")
                            finish()
                        },
                        ErrorLogConsumer
                )
    }

    object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printStackTrace()
            ErrorReporter.logError("SIMPLE_ACTIVITY", e)
        }

    }
}
