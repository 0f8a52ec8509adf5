/*
 * Captures mono 16-bit PCM from the microphone and encodes it to MP3 with SimpleLame, backed by
 * the native mp3lame library loaded when the class initializes. Each start method checks and sets
 * the volatile recording flag under the object lock, then runs capture, encoding and file writing
 * on its own thread. stopRecording clears the flag; the worker stops at its next loop check, then
 * flushes the encoder and closes the file. Progress and errors go out as empty messages carrying
 * the constants below to an optional Handler, and getMaxAmplitude reports the peak of the latest
 * buffer read.
 */
package com.valrivex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Encodes audio to mp3 format as it records.
 */
public class Mp3Recorder {

	/**
	 * Set only by the three-argument constructor and read only when startRecording is called with
	 * copybuf true.
	 */
	private String tempDir;
	private String outputPath;
	private int sampleRate;

	private Handler statusHandler;

	short maxAmplitude = 0;

	/**
	 * Grows after each temp file is opened, so successive copybuf recordings on one instance write
	 * hmo_temp0.mp3, hmo_temp1.mp3 and so on; a failed open does not advance it.
	 */
	private int tempFileIndex = 0;

	public static final int EVENT_RECORDING_BEGAN = 0;
	public static final int ERROR_INITIALIZING_HARDWARE = 2;
	public static final int ERROR_INITIALIZING_OUTPUT = 3;
	public static final int ERROR_ALREADY_RECORDING = 4;
	public static final int ERROR_READING_HARDWARE = 5;
	public static final int ERROR_ENCODING = 6;
	public static final int ERROR_WRITING_DATA = 7;
	public static final int ERROR_CLOSING_OUTPUT = 8;

	static {
		System.loadLibrary("mp3lame");
	}

	/**
	 * Set true by the starting call before the worker thread runs; stopRecording clears
	 * it and the loop exits at its next check.
	 */
	private volatile boolean recording = false;

	public Mp3Recorder(String outputPath, int sampleRate) {
		if (sampleRate <= 0)
			throw new InvalidParameterException("Invalid sample rate specified.");
		this.outputPath = outputPath;
		this.sampleRate = sampleRate;
	}

	public Mp3Recorder(String outputPath, String tempPath, int sampleRate) {
		if (sampleRate <= 0)
			throw new InvalidParameterException("Invalid sample rate specified.");
		this.outputPath = outputPath;
		this.tempDir = tempPath;
		this.sampleRate = sampleRate;
	}

	public int getMaxAmplitude() {
		return (int) maxAmplitude;
	}

	public void setStatusHandler(Handler statusHandler) {
		this.statusHandler = statusHandler;
	}

	/**
	 * Starts a new recording.
	 */
	public synchronized void startRecording(final boolean copybuf) {
		// The synchronized check means a call made while a recording runs, or is still shutting
		// down, returns without starting a second worker.
		if (recording)
			return;
		recording = true;

		new Thread() {
			public void run() {
				// Set process priority
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				// Initialize audio recorder
				int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				// getMinBufferSize returns a negative code when the device cannot capture with
				// these parameters, such as an unsupported rate; the flag is cleared so a later
				// start can try again.
				if (minBuffer < 0) {
					recording = false;
					if (statusHandler != null)
						statusHandler.sendEmptyMessage(ERROR_INITIALIZING_HARDWARE);
					return;
				}

				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
				// minBuffer is in bytes and each 16-bit sample takes two, so half as many shorts
				// fill it: 3584 bytes give 1792 samples per read and an MP3 buffer of 7200 + 1792
				// × 2 × 1.25 = 11680 bytes.
				final int bufferReadSize = minBuffer / 2;
				short[] audioData = new short[bufferReadSize];
				final byte[] mp3OutBuffer = new byte[(int) (7200 + (bufferReadSize * 2 * 1.25))];

				// Create and open output file
				FileOutputStream out;
				try {
					if (!copybuf)
						out = new FileOutputStream(new File(outputPath));
					else {
						// create tempdir if isn't exists
						File tmpDir = new File(tempDir);
						// mkdir creates only the last path element; when the directory is still
						// missing, the file open below fails and ERROR_INITIALIZING_OUTPUT is
						// sent.
						if (!tmpDir.exists()) {
							tmpDir.mkdir();
						}
						out = new FileOutputStream(new File(tmpDir + "/hmo_temp" + tempFileIndex + ".mp3"));
						tempFileIndex++;
					}

				} catch (FileNotFoundException ex) {
					audioRecord.release();
					recording = false;
					if (statusHandler != null)
						statusHandler.sendEmptyMessage(ERROR_INITIALIZING_OUTPUT);
					return;
				}

				// The encoder is set up only after the output file is open, so the earlier returns
				// have nothing of it to close.
				SimpleLame.init(sampleRate, 1, sampleRate, 32);

				try {
					try {
						// A return from here still runs the outer finally, so the encoder is
						// closed; the recorder and file are released in the catch.
						audioRecord.startRecording();
					} catch (IllegalStateException e) {
						audioRecord.release();
						try {
							out.close();
						} catch (IOException ignored) {
						}
						if (statusHandler != null)
							statusHandler.sendEmptyMessage(ERROR_ALREADY_RECORDING);
						return;
					}

					try {
						if (statusHandler != null)
							statusHandler.sendEmptyMessage(EVENT_RECORDING_BEGAN);

						// stopRecording is noticed only here, so stopping waits for the read in
						// progress to return.
						while (recording) {
							int bytesRead = audioRecord.read(audioData, 0, bufferReadSize);
							// A negative result is a read error and ends the loop, but the flush
							// and close below still run; a read of zero samples is skipped.
							if (bytesRead < 0) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_READING_HARDWARE);
								break;
							} else if (bytesRead == 0)
								continue;

							updateAmplitude(audioData, bytesRead);

							int bytesEncoded = SimpleLame.encode(audioData, audioData, bytesRead, mp3OutBuffer);

							if (bytesEncoded < 0) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_ENCODING);
								break;
							} else if (bytesEncoded == 0)
								continue;

							try {
								out.write(mp3OutBuffer, 0, bytesEncoded);
							} catch (IOException e) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_WRITING_DATA);
								break;
							}
						}

						// Runs after any break as well, writing out frames the encoder still holds
						// so the file ends with all encoded audio.
						int flushBytes = SimpleLame.flush(mp3OutBuffer);
						if (flushBytes < 0) {
							if (statusHandler != null)
								statusHandler.sendEmptyMessage(ERROR_ENCODING);
						}
						if (flushBytes > 0) {

							try {
								out.write(mp3OutBuffer, 0, flushBytes);
							} catch (IOException e) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_WRITING_DATA);
							}

						}
						try {
							out.close();
						} catch (IOException e) {
							if (statusHandler != null)
								statusHandler.sendEmptyMessage(ERROR_CLOSING_OUTPUT);
						}

					} finally {
						audioRecord.stop();
						audioRecord.release();
					}
				} finally {
					// Runs on every exit after the encoder was set up, including the return after
					// startRecording fails. Clearing the flag here is what lets the next start
					// call proceed.
					SimpleLame.close();
					recording = false;
				}
			}
		}.start();
	}

	/**
	 * Math.abs returns an int, so a sample of -32768 gives 32768, which the short cast stores as
	 * -32768; a later sample in the same buffer then replaces it through Math.max.
	 */
	protected void updateAmplitude(short[] buffer, int bufferReadResult) {
		maxAmplitude = 0;
		for (int i = 0; i < bufferReadResult; i++) {
			maxAmplitude = (short) Math.max(maxAmplitude, Math.abs(buffer[i]));
		}
	}

	/**
	 * Starts a new recording to the file that was passed in the constructor.
	 */
	public synchronized void startRecordingToFile() {
		// Same steps as startRecording(false): output always goes to outputPath and the temp
		// directory is never used.
		if (recording)
			return;
		recording = true;

		new Thread() {
			public void run() {
				// Set process priority
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				// Initialize audio recorder
				int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				if (minBuffer < 0) {
					recording = false;
					if (statusHandler != null)
						statusHandler.sendEmptyMessage(ERROR_INITIALIZING_HARDWARE);
					return;
				}

				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
				final int bufferReadSize = minBuffer / 2;
				short[] audioData = new short[bufferReadSize];
				final byte[] mp3OutBuffer = new byte[(int) (7200 + (bufferReadSize * 2 * 1.25))];

				// Create and open output file
				FileOutputStream out;
				try {
					out = new FileOutputStream(new File(outputPath));
				} catch (FileNotFoundException ex) {
					audioRecord.release();
					recording = false;
					if (statusHandler != null)
						statusHandler.sendEmptyMessage(ERROR_INITIALIZING_OUTPUT);
					return;
				}

				SimpleLame.init(sampleRate, 1, sampleRate, 32);

				try {
					try {
						audioRecord.startRecording();
					} catch (IllegalStateException e) {
						audioRecord.release();
						try {
							out.close();
						} catch (IOException ignored) {
						}
						if (statusHandler != null)
							statusHandler.sendEmptyMessage(ERROR_ALREADY_RECORDING);
						return;
					}

					try {
						if (statusHandler != null)
							statusHandler.sendEmptyMessage(EVENT_RECORDING_BEGAN);

						while (recording) {
							int bytesRead = audioRecord.read(audioData, 0, bufferReadSize);
							if (bytesRead < 0) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_READING_HARDWARE);
								break;
							} else if (bytesRead == 0)
								continue;

							updateAmplitude(audioData, bytesRead);

							int bytesEncoded = SimpleLame.encode(audioData, audioData, bytesRead, mp3OutBuffer);

							if (bytesEncoded < 0) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_ENCODING);
								break;
							} else if (bytesEncoded == 0)
								continue;

							try {
								out.write(mp3OutBuffer, 0, bytesEncoded);
							} catch (IOException e) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_WRITING_DATA);
								break;
							}
						}

						int flushBytes = SimpleLame.flush(mp3OutBuffer);
						if (flushBytes < 0) {
							if (statusHandler != null)
								statusHandler.sendEmptyMessage(ERROR_ENCODING);
						}
						if (flushBytes > 0) {

							try {
								out.write(mp3OutBuffer, 0, flushBytes);
							} catch (IOException e) {
								if (statusHandler != null)
									statusHandler.sendEmptyMessage(ERROR_WRITING_DATA);
							}

						}
						try {
							out.close();
						} catch (IOException e) {
							if (statusHandler != null)
								statusHandler.sendEmptyMessage(ERROR_CLOSING_OUTPUT);
						}

					} finally {
						audioRecord.stop();
						audioRecord.release();
					}
				} finally {
					SimpleLame.close();
					recording = false;
				}
			}
		}.start();
	}

	/**
	 * Stops recording audio.
	 */
	public void stopRecording() {
		// Only clears the flag and returns. The worker then finishes the read in progress,
		// flushes, closes the file and releases the recorder, so the file is not complete when
		// this call returns.
		recording = false;
	}
}
