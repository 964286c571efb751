package com.zallatia.unimagsdk.io;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.zallatia.unimagsdk.UMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The audio link to the reader. Out: a power tone and F2F-coded frames on AudioTracks; in: a
 * thread decoding the frames the reader sends to AudioRecord. A frame is 16 zero bits of lead-in,
 * 0x02, a length byte, the payload and the XOR of the payload bytes, each byte least significant
 * bit first. In F2F every bit lasts the profile's samples per bit; the level flips at the start
 * of each bit and once more in its middle for a 1.
 */
public class IOManager {
	private static final String TAG = "IO";
	/** Level of the F2F signal; samples below half of it are silence. */
	public static final short LEVEL = 0x4000;
	/**
	 * Start byte of every frame. decode finds it as the 0 bit just before the first 1 bit, so no
	 * lead-in bit may be a 1.
	 */
	private static final byte STX = 0x02;
	/**
	 * decode accepts a frame only if at least 8 of these bits arrive before STX, so the start of a
	 * burst may lose up to 8.
	 */
	private static final int LEAD_IN_BITS = 16;
	/**
	 * Shared by saveWav and deleteLogs, so the files saved are the ones deleted.
	 */
	private static final String WAV_PREFIX = "IDT_UniMag_Log_Wav_";

	private final Context _context;
	private final TonePlayer _tonePlayer = new TonePlayer();
	private final LinkedBlockingQueue<byte[]> _frames = new LinkedBlockingQueue<byte[]>();
	/**
	 * Volatile because TonePlayer reads it under its own lock, not this one.
	 */
	private volatile StructConfigParameters _config;
	private volatile boolean _saveLog;
	private AudioTrack _out;
	private Thread _receiver;

	public IOManager(Context context) {
		_context = context;
	}

	public TonePlayer getTonePlayer() {
		return _tonePlayer;
	}

	/**
	 * Sets the link's coding; a playing tone goes on at the new profile's frequency.
	 */
	public synchronized void setConfig(StructConfigParameters config) {
		// The receiver and the output track were built for the old sample rate and bit length.
		// Stopping them makes send and receive build new ones for the new profile.
		stopAudio();
		_config = config;
		// Replays the remembered tone, or stays silent if none is set.
		_tonePlayer.setPlayingTone(_tonePlayer._tone);
	}

	/**
	 * While true, each received frame's samples are saved as a WAV file.
	 */
	public void setSaveLog(boolean flag) {
		_saveLog = flag;
	}

	/**
	 * @return how many saved frame files were deleted
	 */
	public int deleteLogs() {
		return UMLog.deleteLogs(Common.getDir_externalOrSandbox(_context), WAV_PREFIX);
	}

	/**
	 * Stops the tone, the receiver and the audio, and drops the received frames.
	 */
	public synchronized void release() {
		_tonePlayer.setPlayingTone(null);
		stopAudio();
		// This runs after stopAudio has joined the receiver, so no frame can arrive after the
		// clear.
		_frames.clear();
	}

	/**
	 * Sends one frame with the payload to the reader.
	 */
	public synchronized void send(byte[] payload) {
		// The receiver runs before the frame goes out, so the answer has a listener. setConfig
		// must have been called first.
		startReceiver();
		if(_out == null) {
			int rate = _config.getSampleRate();
			_out = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
			_out.play();
		}
		// E.g. a 1-byte payload makes 4 frame bytes and 16 + 32 = 48 bits. At 20 samples per bit
		// that is 960 samples, or 1920 bytes.
		byte[] pcm = toBytes(encode(payload, _config.getSamplesPerBit()));
		_out.write(pcm, 0, pcm.length);
	}

	/**
	 * @return the payload of the next frame from the reader, or null if none came within timeoutMs
	 */
	public byte[] receive(long timeoutMs) throws InterruptedException {
		startReceiver();
		return _frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Drops the frames received and not yet taken.
	 */
	public void clear() {
		_frames.clear();
	}

	/**
	 * @return the F2F samples of a frame carrying payload (at most 255 bytes)
	 */
	public static short[] encode(byte[] payload, int samplesPerBit) {
		// The frame is STX, length, payload and check byte. The length takes one byte.
		byte[] frame = new byte[payload.length + 3];
		frame[0] = STX;
		frame[1] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		for(byte b : payload) {
			// The check byte starts at 0 and covers the payload only.
			frame[frame.length - 1] ^= b;
		}
		int bits = LEAD_IN_BITS + 8 * frame.length;
		int half = samplesPerBit / 2;
		short[] out = new short[bits * samplesPerBit];
		// It starts negative so the flip at bit 0 makes the first level positive.
		short level = -LEVEL;
		for(int bit = 0; bit < bits; bit++) {
			int k = bit - LEAD_IN_BITS;
			int at = bit * samplesPerBit;
			level = (short) -level;
			Arrays.fill(out, at, at + half, level);
			// Lead-in bits (k < 0) are 0. Bit k is bit k % 8 of byte k / 8, least significant
			// first, so 0x02 goes out as 0, 1, then six 0s.
			if(k >= 0 && (frame[k / 8] >> (k % 8) & 1) == 1) {
				level = (short) -level;
			}
			Arrays.fill(out, at + half, at + samplesPerBit, level);
		}
		return out;
	}

	/**
	 * @return the payload of the frame in samples[0, n), or null if they are not a well-coded
	 *         frame with a good check byte
	 */
	public static byte[] decode(short[] samples, int n, int samplesPerBit) {
		BitSet bits = new BitSet();
		int count = 0;
		boolean halfSeen = false;
		// Because the level flips at every bit start, each run of one sign is either a whole 0 bit
		// or half of a 1 bit. Zero samples count as positive.
		for(int i = 0; i < n; ) {
			int j = i;
			while(j < n && (samples[j] < 0) == (samples[i] < 0)) {
				j++;
			}
			// The factor 20 puts the ranges below in twentieths of a bit: a whole bit is 0.8 to
			// 1.2 bits, a half is 0.35 to 0.65. At 20 samples per bit that is 16 to 24 and 7 to 13
			// samples.
			int run = 20 * (j - i);
			i = j;
			// A whole-length run while a half is pending matches neither range and rejects the
			// frame.
			if(!halfSeen && run >= 16 * samplesPerBit && run <= 24 * samplesPerBit) {
				count++; // a whole bit without a flip: 0
			} else if(run >= 7 * samplesPerBit && run <= 13 * samplesPerBit) {
				if(halfSeen) {
					bits.set(count++); // two half bits: 1
				}
				halfSeen = !halfSeen;
			} else {
				return null;
			}
		}
		int start = bits.nextSetBit(0) - 1; // STX's first bit is 0, its second 1
		// With no 1 bit, nextSetBit gives -1, so start is -2. Beyond that, the checks need 8
		// lead-in bits and a complete STX and length byte.
		if(start < 8 || count < start + 16 || byteAt(bits, start) != STX) {
			return null;
		}
		// Masked so lengths 128 to 255 are not negative.
		int length = byteAt(bits, start + 8) & 0xff;
		if(count < start + 8 * (length + 3)) {
			return null;
		}
		byte[] payload = new byte[length];
		byte check = 0;
		for(int k = 0; k < length; k++) {
			payload[k] = byteAt(bits, start + 16 + 8 * k);
			check ^= payload[k];
		}
		// E.g. for length 1 the payload is at start + 16 and the check at start + 24. Bits after
		// the check byte are ignored.
		return check == byteAt(bits, start + 8 * (length + 2)) ? payload : null;
	}

	private static byte byteAt(BitSet bits, int from) {
		int b = 0;
		for(int k = 0; k < 8; k++) {
			if(bits.get(from + k)) {
				b |= 1 << k;
			}
		}
		return (byte) b;
	}

	private static byte[] toBytes(short[] samples) {
		// The order must be set before asShortBuffer, since the view takes the buffer's order when
		// it is made.
		ByteBuffer b = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(samples);
		return b.array();
	}

	private synchronized void startReceiver() {
		if(_receiver == null) {
			// The thread keeps this config until stopAudio ends it; that is why setConfig stops
			// the audio.
			final StructConfigParameters config = _config;
			_receiver = new Thread(new Runnable() {
				@Override
				public void run() {
					listen(config);
				}
			}, "UMReceiver");
			_receiver.setDaemon(true);
			_receiver.start();
		}
	}

	private synchronized void stopAudio() {
		if(_receiver != null) {
			// listen checks the flag once per read, so join waits for the current read to return.
			_receiver.interrupt();
			try {
				_receiver.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			_receiver = null;
		}
		if(_out != null) {
			_out.release();
			_out = null;
		}
	}

	/**
	 * The receiver thread: gathers each burst of signal from the microphone input and decodes it
	 * as a frame once it is followed by two bits' time of silence.
	 */
	private void listen(StructConfigParameters config) {
		int rate = config.getSampleRate();
		int spb = config.getSamplesPerBit();
		// size is in bytes, at least 4096; buf holds size / 2 samples.
		int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
		AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		// If this fails the thread ends but _receiver stays set, so no new receiver starts before
		// stopAudio, and receive times out.
		if(rec.getState() != AudioRecord.STATE_INITIALIZED) {
			UMLog.w(TAG, "cannot open the microphone input");
			return;
		}
		rec.startRecording();
		short[] buf = new short[size / 2];
		// This holds the largest frame: 16 lead-in bits plus 258 bytes. At 20 samples per bit that
		// is 41600 samples; anything beyond is dropped.
		short[] burst = new short[(LEAD_IN_BITS + 8 * 258) * spb];
		int n = 0;
		int quiet = 0;
		while(!Thread.currentThread().isInterrupted()) {
			int got = rec.read(buf, 0, buf.length);
			for(int i = 0; i < got; i++) {
				// Only samples above half the level are stored, so silent gaps inside a burst are
				// not kept.
				if(Math.abs(buf[i]) > LEVEL / 2) {
					if(n < burst.length) {
						burst[n++] = buf[i];
					}
					quiet = 0;
				} else if(n > 0 && ++quiet > 2 * spb) {
					received(Arrays.copyOf(burst, n), config);
					n = 0;
				}
			}
		}
		rec.stop();
		rec.release();
	}

	private void received(short[] samples, StructConfigParameters config) {
		byte[] payload = decode(samples, samples.length, config.getSamplesPerBit());
		if(payload == null) {
			UMLog.w(TAG, "frame dropped: bad coding or check byte");
			return;
		}
		// Only frames that decoded are saved. Saving runs on the receiver thread, between reads.
		if(_saveLog) {
			saveWav(samples, config.getSampleRate());
		}
		_frames.add(payload);
	}

	private void saveWav(short[] samples, int rate) {
		// The header is 44 bytes. The RIFF size is 36 + data bytes; fmt is PCM, mono, rate, 2 *
		// rate bytes per second (96000 at 48000 Hz), 2-byte frames, 16 bits.
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(2 * samples.length);
		// The view starts at position 44, after the header, and is little-endian.
		b.asShortBuffer().put(samples);
		File dir = Common.getDir_externalOrSandbox(_context);
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, WAV_PREFIX + System.currentTimeMillis() + ".wav"));
			out.write(b.array());
			out.close();
		} catch (IOException e) {
			UMLog.w(TAG, "cannot save frame: " + e);
		}
	}

	/**
	 * Plays a continuous sine to power the reader.
	 */
	public class TonePlayer {
		private ToneType _tone;
		private AudioTrack _track;

		/**
		 * Plays the tone at the profile's tone frequency times the tone's factor, or stops with null.
		 */
		public synchronized void setPlayingTone(ToneType tone) {
			// The old track goes first, so only one tone plays.
			if(_track != null) {
				_track.stop();
				_track.release();
				_track = null;
			}
			_tone = tone;
			StructConfigParameters config = _config;
			// With no config yet, the tone is remembered but silent until setConfig.
			if(tone == null || config == null) {
				return;
			}
			int rate = config.getSampleRate();
			int freq = config.getToneFrequency() * tone.factor;
			// the shortest loop that holds whole periods
			int n = rate / BigInteger.valueOf(rate).gcd(BigInteger.valueOf(freq)).intValue();
			short[] wave = new short[n];
			for(int i = 0; i < n; i++) {
				wave[i] = (short) (LEVEL * Math.sin(2 * Math.PI * freq * i / rate));
			}
			byte[] pcm = toBytes(wave);
			_track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
			_track.write(pcm, 0, pcm.length);
			// Loop points count frames, which equal samples for mono 16-bit; -1 loops until
			// stopped.
			_track.setLoopPoints(0, n, -1);
			_track.play();
		}
	}
}
