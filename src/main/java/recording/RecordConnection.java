/*
 * Binds the recording service, keeps the service object once the binder arrives and registers
 * itself as its listener, then forwards start and stop requests to it. Until onServiceConnected
 * runs, service is null, so startRecord and stopRecord do nothing and isRecording answers false.
 * unbindService removes the listener before unbinding.
 */
package recording;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenvatro.flutter_screen_recording.ScreenRecordService;

/**
 * A plugin's connection to the recording service: it binds the service, receives its events as a
 * {@link RecordListener} and passes the plugin's requests on to it.
 */
public abstract class RecordConnection implements ServiceConnection, RecordListener {
    /**
     * Kept so that unbindService unbinds from the same context that bound.
     */
    protected Context context;
    protected ScreenRecordService service;
    /**
     * True only when bindService succeeded; it keeps unbindService from unbinding a failed bind.
     */
    private boolean bound;

    public void bindService(Context context, Class<?> serviceClass) {
        this.context = context;
        bound = context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
    }

    public void bindDefaultService(Context context) {
        bindService(context, ScreenRecordService.class);
    }

    /**
     * Both fields are cleared, so a second call does nothing.
     */
    public void unbindService() {
        if (service != null) {
            service.removeListener(this);
            service = null;
        }
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
    }

    public void startRecord(String mp4Dir, int maxRecordSecond, long serverTime, boolean flag,
                            boolean recording, int macState, String digest) {
        if (service != null) {
            service.startRecord(mp4Dir, maxRecordSecond, serverTime, flag, recording, macState, digest);
        }
    }

    public void stopRecord() {
        if (service != null) {
            service.stopRecord();
        }
    }

    /**
     * Without a connected service this answers false even while ScreenRecordService.isRunning() is
     * true.
     */
    public boolean isRecording() {
        return service != null && ScreenRecordService.isRunning();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast throws ClassCastException for any binder other than
        // ScreenRecordService.RecordBinder.
        service = ((ScreenRecordService.RecordBinder) binder).getService();
        service.setListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The listener is not removed and bound stays true, so a later unbindService still
        // unbinds.
        service = null;
    }
}
