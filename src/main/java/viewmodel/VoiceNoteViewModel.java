package viewmodel;

import app.manager.UIManager;
import app.manager.VoiceNoteManager;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;

import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.core.data.PurchaseItem;

import app.fairy.db.CoinsCallback;
import app.fairy.db.CountCallback;
import app.fairy.db.EventResultCallback;
import app.fairy.db.ServerApi;
import app.fairy.db.StatusCallback;
import app.fairy.db.SyncManager;

/**
 * ViewModel for recording, playing and saving a voice note event.
 */

public class VoiceNoteViewModel extends ViewModel {

	/**
	 * 0 marks a new note; loadRecording only picks a playback path when this is non-zero.
	 */
	private long eventId = 0;
	private MutableLiveData<Integer> coins = null;
	private MutableLiveData<Event> recordingData = null;
	private String outputPath;
	private RecordingTimer timer = null;
	private MediaRecorder recorder;
	private VoiceNoteManager recordingStore = VoiceNoteManager.getInstance();

	public VoiceNoteViewModel() {
		super();
	}

	public VoiceNoteViewModel(long id) {
		this();
		eventId = id;
	}

	/**
	 * The timer stops first so no more ticks arrive. stop() can throw if recording never started.
	 * recorder is released and cleared either way, so a second call does nothing.
	 */
	private void stopRecorder() {

		if (timer != null)
			timer.stopTicking();

		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	private void loadCoins() {
		ServerApi server = SyncManager.getInstance();
		// Without a server, coins stays without a value.
		if (server == null) {
			return;
		}
		server.fetchDentists(new CountCallback() {
			@Override
			public void onCount(int count) {
				coins.postValue(count);
			}
		});
	}

	/**
	 * createTempFile appends its own digits, so names stay unique even within one millisecond. A
	 * millisecond timestamp also exceeds the three-character minimum for a prefix.
	 */
	private File createTempAudioFile(String extension) throws IOException {

		// Use epoch time as file name
		String filename = "" + System.currentTimeMillis();

		// Ensure the voice note directory exists
		File fileDir = UIManager.getInstance().getVoiceNoteFile();
		// The mkdirs result is ignored; createTempFile throws IOException if the directory is
		// still missing.
		if (fileDir.exists() == false) {
			fileDir.mkdirs();
		}

		return File.createTempFile(filename, /* prefix */
				extension, /* suffix */
				fileDir      /* directory */
		);
	}

	private void loadRecording() {
		SyncManager.getInstance().getChildEvent(UIManager.getInstance().getCurrentChild(), eventId, Event.TYPE_VOICE, new EventResultCallback() {
			@Override
			public void onEventResult(boolean success, Event result) {
				if (!success) {
					recordingData.postValue(Event.getError());
					return;
				}

				else if (eventId != 0) {
					// prefer the locally stored copy of an existing voice note
					result._status = Event.AUDIO_STATUS_RECORDED;

					// The local copy is keyed by uniqueId plus ".3gp". A null or empty path falls
					// back to result.path.
					String localpath = recordingStore.getNotePath(result.uniqueId + Event.AUDIO_EXTENSION);
					if (localpath != null && localpath.isEmpty() == false) {
						outputPath = localpath;
					} else {
						outputPath = result.path;
					}
				}
				recordingData.postValue(result);
			}
		});
	}

	public void saveNote(String text, ResultCallback callback) {
		Event event = getRecordingData().getValue();
		event.text = text;
		// outputPath holds the newest recording, else the loaded path, else null.
		event.path = outputPath;

		// update db
		SyncManager.getInstance().updateChildEvent(UIManager.getInstance().getCurrentChild(), event,
				new StatusCallback() {
			@Override
			public void onStatus(boolean success) {
				if (callback != null) {
					callback.onResult(success);
				}
			}
		});
	}

	public void startRecording() {
		// update ui immediately
		Event event = getRecordingData().getValue();
		event._status = Event.AUDIO_STATUS_RECORDING;
		recordingData.postValue(event);

		// A timer is created for each recording, as the last one's thread ends when it stops
		// ticking.
		if (timer == null || !timer.running) {
			// The countdown starts from event._duration seconds, which tickDuration lowers by one
			// each tick.
			timer = new RecordingTimer(this, event._duration);
			timer.start();
		}

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		File audioPath = null;

		try {
			// choose a unique name for every recording
			audioPath = createTempAudioFile(Event.AUDIO_EXTENSION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If no file could be created, outputPath keeps its earlier value.
		if (audioPath != null) {
			outputPath = audioPath.toString();
			FileDescriptor fd = UIManager.fileDescriptorFor(audioPath);
			try {
				recorder.setOutputFile(fd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		// MediaRecorder needs setOutputFormat before setOutputFile and setAudioEncoder, and all of
		// them before prepare.
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing records: the recorder is freed and the note is ready to record again.
			stopRecorder();
			event._status = Event.AUDIO_STATUS_NONE;
			recordingData.postValue(event);
		}
	}

	public void stopRecording() {
		// Stop recording (or recording process)
		stopRecorder();

		// update ui immediately
		Event event = getRecordingData().getValue();
		event._status = Event.AUDIO_STATUS_RECORDED;
		recordingData.postValue(event);
	}

	public void updateDate(Date date) {
		// update ui immediately
		Event event = getRecordingData().getValue();
		event.date = ChartUtils.formatCurrentDateTime(date);
		recordingData.postValue(event);
	}

	/**
	 * Called from the timer thread, hence postValue.
	 */
	protected void tickDuration() {
		Event event = getRecordingData().getValue();
		event._duration--;
		recordingData.postValue(event);
	}

	public void discardRecording() {
		stopRecorder();

		// if this is a fresh note, remove the created file
		if (outputPath != null && getRecordingData().getValue().id == 0) {
			String filename = new File(outputPath).getName();
			// Only the file name is passed to deleteNote.
			VoiceNoteManager.getInstance().deleteNote(filename);
		}
	}

	public LiveData<Integer> getCoins() {
		if (coins == null) {
			coins = new MutableLiveData<>();
			loadCoins();
		}
		return coins;
	}

	/* SINGLE RECORDING, NOTE */
	public LiveData<Event> getRecordingData() {
		if (recordingData == null) {
			recordingData = new MutableLiveData<>();
			loadRecording();
		}
		return recordingData;
	}

	public void playRecording() {
		// update ui immediately
		Event event = getRecordingData().getValue();
		event._status = Event.AUDIO_STATUS_LISTENING;
		recordingData.postValue(event);

		// Each call makes a new player, released in the completion listener.
		MediaPlayer player = new MediaPlayer();

		try {
			AppLog.debug("TimelineVoiceViewModel", "AUDIO = "+outputPath);

			player.setDataSource(outputPath);

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// When playback finishes, status returns to the stopped state 2.
					event._status = Event.AUDIO_STATUS_RECORDED;
					recordingData.postValue(event);

					// release resources
					mediaPlayer.release();
				}
			});

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					player.start();
				}
			});

			player.prepareAsync();

		} catch (IOException e) {
			AppLog.error("TimelineVoiceViewModel", "play failed: " + e.toString());
			player.release();
			event._status = Event.AUDIO_STATUS_RECORDED;
			recordingData.postValue(event);
		} catch (IllegalArgumentException e) {
			AppLog.error("TimelineVoiceViewModel", "play failed: " + e.toString());
			player.release();
			event._status = Event.AUDIO_STATUS_RECORDED;
			recordingData.postValue(event);
		}
	}

	/**
	 * Update database to reward x number of coins for recording audio notes.
	 * @param count number of coins to reward
	 */
	public void rewardCoins(final int count) {
		// One PurchaseItem per coin, all sent in one call. A count of 0 sends an empty list.
		List<PurchaseItem> purchaseList = new ArrayList<PurchaseItem>();

		// build up a list of purchases
		for (int i = 0; i < count; ++i) {
			PurchaseItem purchase = new PurchaseItem();
			purchase.skuID = "RewardedAudioNote";
			purchase.purchaseTime = System.currentTimeMillis();
			purchaseList.add(purchase);
		}

		// update database with one shot
		SyncManager.getInstance().sendPictures(purchaseList, new CoinsCallback() {
			@Override
			public void onComplete() {
				// Adds count locally instead of refetching, so coins must already hold a value.
				int current = coins.getValue();
				current += count;

				coins.postValue(current);
			}
		});
	}

	/**
	 * Ticks the recording duration down once per second and stops the
	 * recording when the duration has run out.
	 */
	private static class RecordingTimer extends Thread {
		// Running from its making, so a timer stopped before its thread starts stays stopped.
		private boolean running = true;
		private int elapsed = 0;
		private int duration = 0; // millis
		private WeakReference owner;

		public RecordingTimer(VoiceNoteViewModel parent, int durationSec) {
			owner = new WeakReference(parent);
			// durationSec 30 becomes 30000 ms; run divides it back to 30 ticks.
			duration = durationSec * 1000; // millis
		}

		public void stopTicking() {
			running = false;
		}

		public void reset() {
			elapsed = 0;
		}

		public void run() {
			while (running) {
				// The sleep comes first, so the first decrement lands one second after start.
				android.os.SystemClock.sleep(1000);
				// The WeakReference keeps this thread from holding the ViewModel alive. Once it is
				// collected, ticks are skipped.
				final VoiceNoteViewModel parent = (VoiceNoteViewModel) owner.get();
				if (parent != null) {
					parent.tickDuration();
				}

				// Test to see if we're done
				elapsed += 1; // seconds
				// With 30 seconds, the 30th tick stops the recording. stopRecording leads to
				// stopTicking, which ends the loop.
				if (elapsed >= (duration / 1000)) {
					reset();
					final VoiceNoteViewModel viewmodel = (VoiceNoteViewModel) owner.get();
					if (viewmodel != null) {
						// Automatically stop the recording
						viewmodel.stopRecording();
					}
				}
			}
		}
	}

	public interface ResultCallback {
		void onResult(boolean success);
	}
}
