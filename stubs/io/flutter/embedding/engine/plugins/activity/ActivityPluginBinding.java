// Stand-in for Flutter's ActivityPluginBinding: the host's activity, its result listeners and its
// lifecycle. The host delivers activity results and pause/resume through it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete LifecycleOwner here; in Flutter this is an interface whose getLifecycle returns an
 * opaque reference object.
 */
public class ActivityPluginBinding implements LifecycleOwner {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private final List<LifecycleObserver> observers = new ArrayList<>();
    private Lifecycle.State state = Lifecycle.State.RESUMED;
    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {
            // Unlike androidx's LifecycleRegistry, a newly added observer gets no replayed events.
            observers.add(observer);
        }

        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {
            observers.remove(observer);
        }

        @NonNull
        @Override
        public State getCurrentState() {
            return state;
        }
    };

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /** Hands an activity result to the listeners until one consumes it. */
    public boolean deliverActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first listener that returns true; Flutter calls every listener and reports
        // whether any consumed it.
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the activity to paused (false) or resumed (true) and tells the observers. */
    public void setResumed(boolean resumed) {
        state = resumed ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED;
        for (LifecycleObserver observer : new ArrayList<>(observers)) {
            if (observer instanceof DefaultLifecycleObserver) {
                if (resumed) {
                    ((DefaultLifecycleObserver) observer).onResume(this);
                } else {
                    ((DefaultLifecycleObserver) observer).onPause(this);
                }
            }
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
