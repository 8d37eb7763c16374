/*
 * Uploads one file to OBS per instance and reports progress and outcome to a callback as copies of
 * the input map with a "status" entry added: 1 progress, 2 success, 3 failure, 5 request or upload
 * id. getInstance runs the first attempt through init. Each attempt builds a fresh ObsClient and
 * uses a single put for files under 10 MiB or a checkpointed multipart upload otherwise. A poller
 * reads the upload id from the checkpoint file, and the finally block releases the client. A
 * failed attempt is rescheduled one second later. cancel() sets a flag that stops pending retries
 * and interrupts a running multipart upload through the shared CallCancelHandler.
 */
package com.telrevex.flutter_obs;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.internal.utils.CallCancelHandler;
import com.obs.services.model.HeaderResponse;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.UploadFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class OBSManager {
    private ObsClient obsClient;
    private ScheduledExecutorService service;
    /**
     * Set on the upload thread and read by cancel() on another thread, hence volatile. It is
     * non-null only while a multipart attempt holds it.
     */
    private volatile CallCancelHandler cancelHandler;
    /**
     * Never reset once set, so a cancelled manager cannot upload again.
     */
    private volatile boolean cancelled;
    private HashMap<String, Object> data;
    /**
     * Lets the upload-id event fire once per multipart attempt and tells the poller to stop.
     */
    private final AtomicBoolean uploadIdPolled = new AtomicBoolean(false);

    private void cancelInner(){
        ObsUtils.logI("obs cancel，client is null " + (obsClient == null));
        // Read into a local once, so a concurrent clear of the field cannot slip in between the
        // null check and cancel().
        CallCancelHandler cancelHandler = this.cancelHandler;
        if(cancelHandler != null){
            // 中断上传操作
            try{
                cancelHandler.cancel();
            } catch (Exception e){
                ObsUtils.logI("obs cancelHandler cancel failed: " + e.getMessage());
            } finally {
                this.cancelHandler = null;
            }
        }
        ObsUtils.close(obsClient);
        obsClient = null;
        // Clearing data also stops the upload-id poller and makes isCancel() true once obsClient
        // is null too.
        data = null;
    }

    /**
     * The first attempt starts before this returns. Off the main thread it runs inline and blocks
     * the caller until the attempt ends.
     */
    public static OBSManager getInstance(ScheduledExecutorService service, HashMap<String, Object> data, EventCallback callback){
        OBSManager manager = new OBSManager();
        manager.service = service;
        manager.init(data, callback);
        return manager;
    }

    public interface EventCallback{
        void callback(HashMap<String, Object> data);
    }

    /**
     * Deserializes the record the SDK keeps next to the file. It tries a public uploadID field
     * first, then any declared field whose name contains "uploadid" in any letter case. It returns
     * null for a missing or empty file, a read failure such as a partly written record, or no
     * non-empty string value, and the poller then tries again.
     */
    private String getUploadIdFromCheckpoint(String checkpointFile) {
        File file = new File(checkpointFile);
        if (file.exists() && file.length() != 0) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                Object record = ois.readObject();

                try {
                    // getField sees only public fields, so a private one lands in the catch and
                    // the declared-field scan below.
                    java.lang.reflect.Field uploadIdField = record.getClass().getField("uploadID");
                    Object uploadId = uploadIdField.get(record);
                    if (uploadId instanceof String && ((String) uploadId).length() > 0) {
                        return (String) uploadId;
                    }
                } catch (NoSuchFieldException | IllegalAccessException ignored) {
                }

                for (java.lang.reflect.Field field : record.getClass().getDeclaredFields()) {
                    if (field.getName().toLowerCase().contains("uploadid")) {
                        // Needed to read private fields of the record class.
                        field.setAccessible(true);
                        Object value = field.get(record);
                        if (value instanceof String && ((String) value).length() > 0) {
                            return (String) value;
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                ObsUtils.logI("getUploadIdFromCheckpoint failed: " + e.getMessage());
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception ignored) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    private void init(HashMap<String, Object> data, EventCallback callback){
        // Network I/O must not run on the main thread, so from there the attempt is queued on the
        // executor.
        if(ObsUtils.isMainThread()) {
            service.execute(()-> uploadObs(data, callback, 0));
        } else {
            uploadObs(data, callback, 0);
        }
    }

    /**
     * The first check runs after 300 ms, then 500 ms after each previous check ends. Polling stops
     * when an id is found, when data is cleared by the end of the attempt, or after 10 checks,
     * roughly 300 + 9 × 500 = 4,800 ms plus read time. The one-element arrays let the lambda count
     * its runs and cancel its own future.
     */
    private void startUploadIdPolling(final String checkpointFile, final EventCallback callback, final HashMap<String, Object> data) {
        final int[] attempt = {0};
        final java.util.concurrent.ScheduledFuture<?>[] futureHolder = new java.util.concurrent.ScheduledFuture<?>[1];
        futureHolder[0] = service.scheduleWithFixedDelay(() -> {
            if (uploadIdPolled.get() || this.data == null) {
                java.util.concurrent.ScheduledFuture<?> future = futureHolder[0];
                if (future != null) {
                    future.cancel(false);
                }
                return;
            }
            attempt[0]++;
            String checkpointUploadId = getUploadIdFromCheckpoint(checkpointFile);
            if (checkpointUploadId != null) {
                uploadIdPolled.set(true);
                // Built from the data argument, not this.data, so the event still carries the
                // file's fields if this.data is cleared meanwhile.
                HashMap<String, Object> etData = new HashMap<>(data);
                etData.put("status", 5);
                etData.put("uploadId", checkpointUploadId);
                callback.callback(etData);

                java.util.concurrent.ScheduledFuture<?> future = futureHolder[0];
                if (future != null) {
                    future.cancel(false);
                }
                return;
            }
            if (attempt[0] >= 10) {
                java.util.concurrent.ScheduledFuture<?> future = futureHolder[0];
                if (future != null) {
                    future.cancel(false);
                }
            }
        }, 300, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * 小文件上传
     */
    private HeaderResponse uploadSmallFile(String bucketName, String objectKey, String resourcePath, ProgressListener progressListener) {
        // 创建上传请求
        PutObjectRequest request = new PutObjectRequest();
        request.setBucketName(bucketName);
        request.setObjectKey(objectKey);
        request.setFile(new File(resourcePath));
        request.setProgressListener(progressListener);
        return obsClient.putObject(request);
    }

    /**
     * 大文件断点续传上传
     */
    private HeaderResponse uploadLargeFile(String bucketName, String objectKey, String resourcePath, ProgressListener progressListener, EventCallback callback, HashMap<String, Object> data){
        // 创建断点续传请求
        UploadFileRequest uploadReq = new UploadFileRequest(bucketName, objectKey, resourcePath);
        // Five parts are sent concurrently, each 2 MiB. A 20 MiB file, for example, becomes 10
        // parts.
        uploadReq.setTaskNum(5);
        uploadReq.setPartSize(2 * 1024 * 1024);
        // With checkpointing on, the SDK keeps a record file. The poller below looks for it at
        // resourcePath plus ".uploadFile_record".
        uploadReq.setEnableCheckpoint(true);
        uploadReq.setProgressListener(progressListener);

        cancelHandler = new CallCancelHandler();
        cancelHandler.setMaxCallCapacity(uploadReq.getTaskNum() + 2);
        uploadReq.setCancelHandler(cancelHandler);
        // The abort after cancel still needs the client, which is why cancel() does not close it
        // while this handler is set.
        uploadReq.setNeedAbortUploadFileAfterCancel(true);

        String checkpointFile = resourcePath + ".uploadFile_record";
        // Reset per attempt so a retried multipart upload can report its upload id again.
        uploadIdPolled.set(false);
        startUploadIdPolling(checkpointFile, callback, data);

        // 执行上传请求
        return obsClient.uploadFile(uploadReq);
    }

    private void uploadObs(HashMap<String, Object> data, EventCallback callback, int retry){
        // A retry that was already scheduled when cancel() came does not start.
        if(cancelled){
            return;
        }
        String endPoint, accessKeyID, accessKeySecret, securityToken, bucketName, objectKey, resourcePath;
        String requestId = "";
        // Stored so getCancelKey and the poller see the current attempt. cancelInner clears it
        // when the attempt ends.
        this.data = data;
        boolean needRetry = true;
        try{
            endPoint = (String) data.get("endpoint");
            accessKeyID = (String) data.get("accessKey");
            accessKeySecret = (String) data.get("accessSecret");
            securityToken = (String) data.get("securityToken");
            bucketName = (String) data.get("bucketName");
            objectKey = (String) data.get("objectKey");
            resourcePath = (String)data.get("filePath");

            if(null != endPoint && !endPoint.startsWith("http")){
                endPoint = "https://" + endPoint;
            }

            // 创建ObsClient实例
            ObsConfiguration configuration = new ObsConfiguration();
            configuration.setEndPoint(endPoint);
            configuration.setConnectionTimeout(20000);
            configuration.setSocketTimeout(120000);
            configuration.setMaxErrorRetry(3);
            // A new client is made for every attempt and closed by cancelInner in the finally
            // block.
            obsClient = new ObsClient(accessKeyID, accessKeySecret, securityToken, configuration);

            // 检查文件
            File resourceFile = new File(resourcePath);
            // The return inside try skips the retry scheduling below, so a missing file is
            // reported once and never retried, while finally still releases the client.
            if (!resourceFile.exists()) {
                HashMap<String, Object> etData = new HashMap<>(data);
                etData.put("status", 3);
                etData.put("errorCode", "11119");
                etData.put("errorMessage", "File not found." + resourcePath);
                callback.callback(etData);
                return;
            }

            // 设置进度条回调
            ProgressListener progressListener = new ProgressListener() {
                // Starts at 0, so the first progress callback is always sent.
                long lastTime = 0L;

                @Override
                public void progressChanged(ProgressStatus status) {
                    // 获取已上传的字节数
                    long transferredBytes = status.getTransferredBytes();
                    // 获取上传对象的总字节数
                    long total = status.getTotalBytes();

                    long now = System.currentTimeMillis();
                    // Progress is sent at most every 600 ms, but completion is always sent.
                    // Example: 5,000 of 20,000 bytes gives per 2500 and progress 25.0. An empty file
                    // (total 0) is complete at once.
                    if(total == transferredBytes || (now - lastTime) > 600){
                        // 上传进度
                        int per = total == 0 ? 10000 : (int) (10000 * transferredBytes / total);
                        float progress = per * 1.0f / 100;
                        lastTime = now;

                        HashMap<String, Object> etData = new HashMap<>(data);
                        etData.put("progress", progress);
                        etData.put("status", 1);
                        etData.put("total", total);
                        etData.put("transferred", transferredBytes);

                        callback.callback(etData);
                    }
                }
            };

            HeaderResponse headerResponse;
            // The threshold is 10,485,760 bytes. A file of exactly that size takes the multipart
            // path.
            if(resourceFile.length() < 10*1024*1024){
                headerResponse = uploadSmallFile(bucketName, objectKey, resourcePath, progressListener);
            }else {
                headerResponse = uploadLargeFile(bucketName, objectKey, resourcePath, progressListener, callback, data);
            }

            // Status 5 with the request id is sent whenever the upload call returns, before its
            // status code is checked.
            requestId = headerResponse.getRequestId();
            HashMap<String, Object> startedData = new HashMap<>(data);
            startedData.put("status", 5);
            startedData.put("requestId", requestId);
            callback.callback(startedData);

            // Codes 200 and 404 count as success. Other codes retry while retry ≤ 5, so attempts 0
            // through 5 reschedule, and attempt 6 reports status 3 with the response text.
            int statusCode = headerResponse.getStatusCode();
            if (200 == statusCode || 404 == statusCode) {
                ObsUtils.logI("obs upload file finish, " + objectKey + "，" + resourcePath + "，result" + headerResponse);
                HashMap<String, Object> etData = new HashMap<>(data);
                etData.put("status", 2);
                etData.put("errorMessage", "Success.Code:" + statusCode);
                etData.put("requestId", requestId);
                callback.callback(etData);
                needRetry = false;

            } else if (retry <= 5) {
                // 下次重试
            } else {
                HashMap<String, Object> etData = new HashMap<>(data);
                etData.put("status", 3);
                etData.put("requestId", headerResponse.getRequestId());
                etData.put("errorCode", headerResponse.getStatusCode());
                etData.put("errorMessage", headerResponse.toString());
                callback.callback(etData);
                needRetry = false;
            }

        }catch (Exception error){
            ObsUtils.logI("obs retry: " + retry + ", Error: " + error);
            // Exceptions follow the same rule. One caused by cancel() also reaches here, and its
            // retry is then blocked by the cancelled flag.
            if( retry <= 5){
                // 下次重试
            }
            else {
                HashMap<String, Object> etData = new HashMap<>(data);
                etData.put("status", 3);
                etData.put("requestId", requestId);
                // ObsException carries the server's error code and message. Any other exception is
                // reported with code "11119".
                if(error instanceof ObsException){
                    etData.put("errorCode", ((ObsException) error).getErrorCode());
                    etData.put("errorMessage", ((ObsException) error).getErrorMessage());
                } else {
                    etData.put("errorCode", "11119");
                    etData.put("errorMessage", error.getMessage());
                }
                etData.put("error", error.toString());
                callback.callback(etData);
                needRetry = false;
            }
        }
        finally {
            // Runs after every attempt, success included, so between retries and after completion
            // both obsClient and data are null.
            cancelInner();
        }
        // An attempt ended by cancel() schedules no retry.
        if(needRetry && !cancelled) {
            // The same data map and callback are reused. Only the retry count grows.
            service.schedule(() -> uploadObs(data, callback, retry + 1), 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 取消任务，释放资源
     */
    public void cancel(){
        // Set first, so an attempt that ends concurrently sees it and schedules no retry.
        cancelled = true;
        // A running multipart attempt still needs its client to abort the upload on the server, so
        // it is only cancelled here; the attempt releases the client when it ends.
        CallCancelHandler cancelHandler = this.cancelHandler;
        if(cancelHandler != null){
            cancelHandler.cancel();
        } else {
            // With no multipart handler set, as during a single put or between retries, the client
            // is closed here directly.
            cancelInner();
        }
        // Retries are stopped by the cancelled flag set above; the executor is let go here.
        service = null;
    }

    public String getCancelKey(){
        // Null between attempts, since cancelInner clears data.
        return null == data ? null : (String) data.get("filePath");
    }

    public boolean isCancel() {
        // Both fields are cleared at the end of every attempt, so this is also true during the
        // one-second gap before a retry, not only after completion or cancel.
        return obsClient == null && data == null;
    }
}
