/*
 * Android started service that records microphone audio to a named file, or plays an inspection's
 * sound files one after another, driven by the SoundServiceActions read from each start intent.
 * mCurrentState decides which commands take effect, and each state change is published through
 * SoundServiceHelper.updateState as a FullStateInfo. A Handler created in onCreate carries
 * player-completion and recording-timer updates back to its own thread. Both stop paths clear that
 * Handler's queue before publishing the idle state. A wake lock is held while recording.
 */
package com.syrabex.gorillatracks.services.sound;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SoundService extends Service {

    private MediaRecorder mRecorder;
    private ServiceState mCurrentState = ServiceState.WAIT;
    private PowerManager.WakeLock mWakeLock;
    private UpdateTimerTask mUpdateTime = new UpdateTimerTask();
    private Timer mTimer;
    private long mStartTime;
    private MediaPlayer mMediaPlayer;
    private List<String> mFiles = new LinkedList<>();
    /**
     * Index into mFiles of the loaded track, set only after that track starts.
     */
    private int mCurrent = 0;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        SoundServiceHelper.updateState(this, new FullStateInfo());
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; startRecord acquires it, and stopRecording or
        // onDestroy release it.
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, SoundService.class.getName());
        // Created on the thread running onCreate, so the callbacks posted through it run on that
        // thread.
        mHandler = new Handler();
        Log.d("SoundService", "service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops whatever is active so the recorder or player is released; the wake lock and timer
        // are then released in case no stop path released them.
        if (mCurrentState.equals(ServiceState.RECORDING)) {
            stopRecording();
        } else  if (!mCurrentState.equals(ServiceState.WAIT)) {
            stopPlaying();
        }

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        Log.d("SoundService", "service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        switch (SoundServiceHelper.getActionFromIntent(intent)) {
            case DONE:
                // DONE while already idle republishes the idle state so listeners resynchronize.
                if (mCurrentState.equals(ServiceState.RECORDING)) {
                    stopRecording();
                } else  if (!mCurrentState.equals(ServiceState.WAIT)) {
                    stopPlaying();
                } else {
                    SoundServiceHelper.updateState(this, new FullStateInfo());
                }
                break;
            case RECORD:
                String fileName = SoundServiceHelper.getFileForRecord(intent);
                startRecord(fileName);
                break;
            case START_PLAYING:
                Long inspectionId = SoundServiceHelper.getInspectionIdForPlaying(intent);
                play(inspectionId);
                break;
            case PLAY:
                play();
                break;
            case PAUSE:
                pause();
                break;
            case NEXT:
                playNext();
                break;
            case PREV:
                playPrev();
                break;
        }
        Log.d("SoundService", "command processed. current state = " + mCurrentState);
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    private void play() {
        // Resuming needs an existing player, so it works after a pause or a completion but not
        // from WAIT.
        if (mCurrentState == ServiceState.PAUSED || mCurrentState == ServiceState.STOPPED) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                mCurrentState = ServiceState.PLAYING;
                SoundServiceHelper.updateState(this, new FullStateInfo(ServiceState.PLAYING, mCurrent, mFiles.size()));
            }

        }
    }

    private void playPrev() {
        if (mCurrentState == ServiceState.PLAYING || mCurrentState == ServiceState.PAUSED || mCurrentState == ServiceState.STOPPED) {
            if (mCurrent > 0) {
                playFile(mCurrent-1);
            }
        }
    }

    private void playNext() {
        if (mCurrentState == ServiceState.PLAYING || mCurrentState == ServiceState.PAUSED || mCurrentState == ServiceState.STOPPED) {
            // The bounds keep the index inside mFiles: with 3 files, NEXT at index 2 and PREV at
            // index 0 do nothing.
            if (mCurrent < mFiles.size()-1) {
                playFile(mCurrent+1);
            }
        }
    }

    private void pause() {
        if (mCurrentState == ServiceState.PLAYING) {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                mCurrentState = ServiceState.PAUSED;
                SoundServiceHelper.updateState(this, new FullStateInfo(ServiceState.PAUSED, mCurrent, mFiles.size()));
            }

        }
    }

    private void play(Long inspectionId) {
        // Playback only starts from WAIT and non-Sound files are skipped; when no file remains or
        // the query fails, the service stays in WAIT without publishing a new state.
        if (mCurrentState == ServiceState.WAIT) {
            try {
                Inspection inspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(inspectionId);
                List<String> files = new LinkedList<>();

                if (inspection != null && inspection.getFiles() != null) {
                    for (InspectionFile inspectionFile : inspection.getFiles()) {
                        if (inspectionFile.getFileType().equals(InspectionFileType.Sound)) {
                            files.add(inspectionFile.getFilename());
                        }
                    }
                }

                if (files.size() > 0) {
                    mFiles = files;
                    playFile(0);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void playFile(int number) {
        // Cancels a completion post left by the previous track so it cannot mark the new track
        // paused.
        mHandler.removeCallbacksAndMessages(null);
        if (mFiles.size() > number && number >= 0) {
            clearPlayer();
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion leaves the track loaded and reports PAUSED at the same index,
                        // so nothing advances on its own; PLAY then starts it again through
                        // play().
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCurrentState = ServiceState.PAUSED;
                                SoundServiceHelper.updateState(SoundService.this, new FullStateInfo(ServiceState.PAUSED, mCurrent, mFiles.size()));
                            }
                        });
                    }
                });
                mMediaPlayer.setDataSource(this, FilesHelper.getFileURI(FilesHelper.getFileByName(this, mFiles.get(number))));
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                // The index and state change only after start succeeds; an IOException instead
                // tears everything down to WAIT.
                mCurrent = number;
                mCurrentState = ServiceState.PLAYING;
                SoundServiceHelper.updateState(this, new FullStateInfo(ServiceState.PLAYING, mCurrent, mFiles.size()));
            } catch (IOException e) {
                e.printStackTrace();
                stopPlaying();
            }
        }
    }

    private void stopPlaying() {
        // Drops a completion callback already posted, so it cannot mark the idle service paused.
        mHandler.removeCallbacksAndMessages(null);
        clearPlayer();
        // An empty list makes the later NEXT and PREV bounds checks fail.
        mFiles = new LinkedList<>();
        mCurrentState = ServiceState.WAIT;
        SoundServiceHelper.updateState(this, new FullStateInfo());

    }

    private void clearPlayer() {
        if (mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException on a player in a state where stopping is not
                // allowed, such as one never prepared; the exception is ignored so release still
                // runs.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                //NOP
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void stopRecording() {
        if (mCurrentState == ServiceState.RECORDING) {
            if (mRecorder != null) {
                try {
                    // stop throws when no data has been captured yet. release still has to run.
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    //NOP
                }
                mRecorder.release();
                Log.d("SoundService", "recorder released");
                mRecorder = null;
            }
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // Dropping queued timer posts keeps a late recording update from overwriting the idle
            // state published next.
            mHandler.removeCallbacksAndMessages(null);
            mCurrentState = ServiceState.WAIT;
            SoundServiceHelper.updateState(SoundService.this, new FullStateInfo());
        }
    }

    private void startRecord(String file) {
        // Recording starts only from WAIT and with a file name.
        if (mCurrentState == ServiceState.WAIT && file != null) {

            try {
                mRecorder = new MediaRecorder();
                // MediaRecorder requires this order: audio source, then output format, then output
                // file and encoder, then prepare before start.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setOutputFile(FilesHelper.getFileByName(SoundService.this, file).getAbsolutePath());
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                try {
                    mRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d("SoundService", "recorder held");
                // If prepare failed, start throws IllegalStateException, and the catch below
                // releases the recorder and returns with the service still in WAIT.
                mRecorder.start();
            } catch (IllegalStateException e) {
                try {
                    mRecorder.stop();
                } catch (IllegalStateException ignore) {
                    //NOP
                }
                try {
                    mRecorder.release();
                    Log.d("SoundService", "recorder released");
                } catch (IllegalStateException ignore) {
                    //NOP
                }
                mRecorder = null;
                return;
            }

            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

            mStartTime = System.currentTimeMillis();

            if (mTimer != null) {
                mTimer.cancel();
            }
            // A fresh task is needed for each Timer because a TimerTask cannot be scheduled twice;
            // updates fire every 100 ms after a 100 ms delay.
            mTimer = new Timer();
            mUpdateTime = new UpdateTimerTask();
            mTimer.schedule(mUpdateTime, 100, 100);
            mCurrentState = ServiceState.RECORDING;
            SoundServiceHelper.updateState(this, new FullStateInfo(0));
        }
    }

    /**
     * Runs on the Timer thread and posts the elapsed recording time to the Handler. Only the
     * seconds within the current minute reach FullStateInfo: 125 s elapsed gives minutes 2 and
     * finalPassSecs 5.
     */
    private class UpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            int seconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
            final int minutes = seconds / 60;
            final int finalPassSecs = seconds - minutes * 60;
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SoundServiceHelper.updateState(SoundService.this, new FullStateInfo(finalPassSecs));
                    }
                });
            }
        }
    }
}
