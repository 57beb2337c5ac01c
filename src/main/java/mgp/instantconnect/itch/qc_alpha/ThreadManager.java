package mgp.instantconnect.itch.qc_alpha;

import android.os.Handler;
import android.os.Looper;

public class ThreadManager {

    // Runs enSegundoPlano on a new thread, then enUi on the main thread once it has ended.
    public static void runInBackgroundThenUi(final Runnable enSegundoPlano, final Runnable enUi) {
        // Main looper, whatever the calling thread.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                enSegundoPlano.run();
                // Posted only after enSegundoPlano returns; if it throws, enUi never runs.
                ui.post(enUi);
            }
        }).start();
    }

}
