/*
 * A dialog that records microphone audio to an AAC file in an MPEG-4 container while showing the
 * elapsed time as minutes and seconds. It holds a full wake lock while recording. Recording starts
 * when the dialog is built if RECORD_AUDIO is granted, otherwise after the permission prompt is
 * granted. Done stops the recorder and reports the file name and the length in seconds to the
 * OnStop listener. Cancel stops it and deletes the file. The recorder, file name, timer and wake
 * lock are shared state, and the synchronized methods change them.
 */
package com.syrabex.gorillatracks.driverscreens.accident;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatracks.services.FilesHelper;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingDialog extends DialogFragment {

	private MediaRecorder mRecorder;
	/**
	 * The file name, not a path, resolved through FilesHelper. It stays non-null from the start of
	 * recording until the file is deleted, and startRecording does nothing while it is set.
	 */
	private String mFileName;
	private TextView mTime;
	/**
	 * The wall-clock time in ms when recording started. Both the on-screen clock and the reported
	 * length are measured from it.
	 */
	private long mStartTime;
	private Timer mTimer;
	private Handler mHandler;
	/**
	 * setDialogLayout takes effect only if called before onCreateDialog inflates this layout.
	 */
	private int mDialogLayout = R.layout.dialog_recording_witness;
	private OnStop mOnStopRecording;
	private PowerManager.WakeLock mWakeLock;

	public interface OnStop {
		/**
		 * length is the elapsed time in whole seconds.
		 */
		void onStop(String fileName, Integer length);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater lf = LayoutInflater.from(getActivity());
		View v = lf.inflate(mDialogLayout, null, false);
		mTime = (TextView) v.findViewById(R.id.txt_time);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.recording)
				.setView(v)
				.setPositiveButton(R.string.done_recording_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stopRecording();
						// No callback runs if recording never started. Seconds are truncated:
						// 65,900 ms elapsed gives 65.
						if (mOnStopRecording != null && mFileName != null) {
							int pastSecs = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
							mOnStopRecording.onStop(mFileName, pastSecs);
						}
					}
				})
				.setNegativeButton(R.string.cancel_recording_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stopRecording();
						deleteRecordingFile();
					}
				})
				.setCancelable(false)
				.create();

		// Back and outside taps are disabled, so the user ends recording only through the buttons, which
		// stop the recorder and release the wake lock.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		setCancelable(false);

		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; startRecording and onStart acquire it.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, RecordingDialog.class.getName());
		mHandler = new Handler();
		if (TedPermission.isGranted(getContext(), Manifest.permission.RECORD_AUDIO)) {
			startRecording();
		} else {
			checkPermissions();
		}
		return dialog;
	}

	private synchronized void deleteRecordingFile() {
		if (mFileName != null) {
			FilesHelper.deleteFile(getActivity(), mFileName);
		}
		mFileName = null;
	}

	private synchronized void stopRecording() {
		// A non-null mFileName and mRecorder mark a running recording, so stop and release run only then.
		if (mFileName != null && mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
			} finally {
				mRecorder.release();
			}
			mRecorder = null;
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Releases the wake lock and stops the clock. The recorder itself is stopped by the
		// buttons or in onDestroy.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public synchronized void onStart() {
		super.onStart();
		if (mRecorder != null) {
			if (mWakeLock != null && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mUpdateTime.run();
					}
				}, 100, 100);
			}
		}
	}

	@Override
	public void onDestroy() {
		stopRecording();
		super.onDestroy();
	}

	/**
	 * Runs on the Timer thread, so the text update is posted to the handler created in
	 * onCreateDialog. For example, 125 s gives minutes 2 and seconds 5, shown as "2:05".
	 */
	private TimerTask mUpdateTime = new TimerTask() {

		@Override
		public void run() {
			int currentSecs = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
			final int minutes = (currentSecs / 60);
			final int secondsVal = currentSecs - (minutes * 60);

			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mTime != null) {
							mTime.setText(minutes + ":" + (secondsVal < 10 ? "0" : "") + secondsVal);
						}
					}
				});
			}
		}
	};

	private synchronized void startRecording() {
		if (mFileName == null) {
			if (mWakeLock != null && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			mFileName = FilesHelper.getAudioFileName();

			mRecorder.setOutputFile(FilesHelper.getFileByName(getActivity(), mFileName).getAbsolutePath());
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			try {
				mRecorder.prepare();
				mRecorder.start();

				mStartTime = System.currentTimeMillis();

				// Any earlier timer is cancelled first so only one clock updates the text.
				if (mTimer != null) {
					mTimer.cancel();
				}
				mTimer = new Timer();
				mTimer.schedule(mUpdateTime, 100, 100);
			} catch (IllegalStateException | IOException e) {
				// Logged; the recorder is released and the file removed, so no recording is reported.
				e.printStackTrace();
				// The file is deleted as well, so a failed start leaves no partial file and
				// mFileName is null again.
				mRecorder.release();
				mRecorder = null;
				deleteRecordingFile();
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}
	}

	public void setOnStopRecording(OnStop stop) {
		mOnStopRecording = stop;
	}

	public void setDialogLayout(int layout) {
		mDialogLayout = layout;
	}

	private void checkPermissions() {
		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				startRecording();
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {}
		};
		TedPermission.with(getContext())
				.setPermissionListener(permissionlistener)
				.setDeniedMessage(getString(R.string.permission_denied_alert))
				.setPermissions(Manifest.permission.RECORD_AUDIO)
				.check();
	}
}
