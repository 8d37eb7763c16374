package recording;

/**
 * What the recording service tells the connection that bound it. The service calls these on the
 * main thread.
 */
public interface RecordListener {
    /** A start error, by its code. */
    void onCallbackUI(int code);

    /**
     * duration is in whole seconds and text shows it as HH:mm:ss, e.g. 1 gives 00:00:01.
     */
    void onDurationUI(int duration, String text);

    /**
     * filepath is the mp4 being written, inside the requested mp4Dir.
     */
    void onStartRecordingUI(String filepath);

    void onStopRecordUI(String filepath);

    void onTakeShotOkUI(int shotSize);

    /** A connection that binds while a recording runs: shots, seconds recorded and their text. */
    void onRebindService(int allShotSize, int duration, String text);

    /** The recording reached its longest duration and stopped by itself. */
    void onAutoComplete(String mp4Name, String mp4Path, int duration);
}
