/*
 * Keeps one OBSManager per file path and a scheduled pool of three threads shared by all of them.
 * The pool is created lazily by startUpload and shut down when Dart cancels the event stream.
 * startUpload first drops managers whose isCancel() is true, then starts a manager for each path
 * not already present. cancelUpload cancels and removes a manager by path. eventSink forwards maps
 * only while a Dart listener is attached.
 */
package com.telrevex.flutter_obs;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ObsJavaEventChannel implements EventChannel.StreamHandler {

    private EventChannel.EventSink events;
    private ScheduledExecutorService service;
    /**
     * Keyed by filePath, so a path already present is skipped and the same file never has two
     * managers at once.
     */
    private final Map<String, OBSManager> obsManagers = new HashMap<>();

    public static ObsJavaEventChannel getInstance(){
        return new ObsJavaEventChannel();
    }

    public boolean cancelUpload(String filePath){
        try{
            OBSManager cancelManager = obsManagers.get(filePath);
            if(null != cancelManager){
                ObsUtils.logI("obs manager cancel " + cancelManager.getCancelKey());
                // 移除对象
                cancelManager.cancel();
                obsManagers.remove(filePath);
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * iterator.remove is used because removing through the map while iterating would throw
     * ConcurrentModificationException.
     */
    public void checkEmptyRequest(){
        Iterator<Map.Entry<String, OBSManager>> iterator = obsManagers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, OBSManager> entry = iterator.next();
            OBSManager manager = entry.getValue();
            if(null != manager && manager.isCancel()) {
                // 移除空对象
                ObsUtils.logI("obs manager remove " + entry.getKey());
                iterator.remove();
            }
        }
    }

    public void eventSink(Object data){
        // Null before onListen and after onCancel. Events produced then are dropped.
        if(this.events != null){
            this.events.success(data);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        events = null;
        if(service != null){
            // After shutdown the pool accepts no new tasks. The next startUpload creates a fresh
            // one.
            service.shutdown();
        }
        service = null;
        ObsUtils.logI("java event channel on cancel " + (null != arguments ? arguments.toString() : null));
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.events = events;
    }

    public boolean startUpload(final List<HashMap<String, Object>> data, final OBSManager.EventCallback callback) {
        boolean success = false;
        if((null != data) && (!data.isEmpty())){
            success = true;
            if(null == service) {
                // These three threads run every manager's attempts, retries and upload-id pollers.
                service = Executors.newScheduledThreadPool(3);
            }
            ObsUtils.logI("obs manager checkEmptyRequest");
            // Pruning first lets a path whose upload ended, or is waiting to retry, be started
            // again below.
            checkEmptyRequest();
            for (HashMap<String, Object> item : data) {
                String key = (String)item.get("filePath");
                if(obsManagers.containsKey(key)){
                    continue;
                }
                // Called from the platform thread, so getInstance queues the first attempt on the
                // pool and returns at once.
                OBSManager manager = OBSManager.getInstance(service, item, statusMap -> {
                    if(null != callback){
                        callback.callback(statusMap);
                    }
                });
                obsManagers.put(key, manager);
            }
        }
        return success;
    }
}
