// Stand-in for Flutter's FlutterLifecycleAdapter: the activity's lifecycle from its binding.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterLifecycleAdapter {
    public static Lifecycle getActivityLifecycle(ActivityPluginBinding binding) {
        return binding.getLifecycle();
    }
}
