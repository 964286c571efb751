// Stand-in for the UniMag card reader device in the headset jack: hears the SDK's AudioTrack frames, answers and swipes cards through AudioRecord (Robolectric shadows).
package com.zallatia.unimagsdk.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import com.zallatia.unimagsdk.io.IOManager;
import com.zallatia.unimagsdk.tasks.Task;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader at the far end of the audio link. Its bit time is samplesPerBit / sampleRate of its
 * own coding: it understands only frames sent with that bit time, and answers with it.
 */
public class UniMagReaderStandIn implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	private static final String VERSION = "Shuttle V1.0";

	private final int _sampleRate;
	private final int _samplesPerBit;
	private final SecureRandom _random = new SecureRandom();
	private final byte[] _key = new byte[16];
	private final LinkedBlockingQueue<byte[]> _toSend = new LinkedBlockingQueue<byte[]>();
	private volatile int _recordRate;
	private short[] _sending = new short[0];
	private int _sent = 0;
	private byte[] _challenge = null;
	private final ByteArrayOutputStream _firmware = new ByteArrayOutputStream();

	/**
	 * Plugs the reader's audio ends into Robolectric's AudioTrack and AudioRecord.
	 */
	public UniMagReaderStandIn(int sampleRate, int samplesPerBit) {
		_sampleRate = sampleRate;
		_samplesPerBit = samplesPerBit;
		_random.nextBytes(_key);
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(record -> {
			_recordRate = record.getSampleRate();
			return this;
		});
	}

	/**
	 * Plugs the reader into (true) or out of the headset jack; the broadcast is handled at once.
	 */
	public void plug(Context context, boolean in) {
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Swipes a card: sends the encrypted card packet made from track 1 ("%B" PAN "^" NAME "^"
	 * YYMM and the rest "?").
	 * @return the packet sent
	 */
	public byte[] swipe(String track1) {
		String[] fields = track1.substring(2, track1.length() - 1).split("\\^");
		String pan = fields[0];
		String masked = track1.substring(0, 2) + pan.substring(0, 4) + "*".repeat(pan.length() - 8) + pan.substring(pan.length() - 4)
				+ "^" + fields[1] + "^" + fields[2].substring(0, 4) + "*".repeat(fields[2].length() - 4) + "?";
		byte[] t1 = masked.getBytes(StandardCharsets.US_ASCII);
		byte[] encrypted;
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_key, "AES"), new IvParameterSpec(new byte[16]));
			encrypted = aes.doFinal(track1.getBytes(StandardCharsets.US_ASCII));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		int length = t1.length + encrypted.length;
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(0x02);
		packet.write(length & 0xff);
		packet.write(length >> 8);
		packet.writeBytes(new byte[] {(byte) 0x80, 0x01, (byte) t1.length, 0, 0, 0, 0});
		packet.writeBytes(t1);
		packet.writeBytes(encrypted);
		packet.write(0x03);
		_toSend.add(packet.toByteArray());
		return packet.toByteArray();
	}

	/**
	 * @return the firmware received since the last accepted firmware update began
	 */
	public synchronized byte[] firmware() {
		return _firmware.toByteArray();
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		short[] samples = new short[data.length / 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		byte[] frame = IOManager.decode(samples, samples.length, Math.round((float) _samplesPerBit * format.getSampleRate() / _sampleRate));
		if(frame != null && frame.length > 0) {
			answer(frame);
		}
	}

	private synchronized void answer(byte[] frame) {
		byte[] rest = Arrays.copyOfRange(frame, 1, frame.length);
		switch(frame[0]) {
			case Task.CMD_CONNECT:
			case Task.CMD_TEST:
				send(Task.ACK);
				break;
			case Task.CMD_CLEAR_BUFFER:
				_toSend.clear();
				send(Task.ACK);
				break;
			case Task.CMD_VERSION:
				send(Task.CMD_VERSION, VERSION.getBytes(StandardCharsets.US_ASCII));
				break;
			case Task.CMD_FW_CHALLENGE:
				_challenge = new byte[8];
				_random.nextBytes(_challenge);
				send(Task.CMD_FW_CHALLENGE, _challenge);
				break;
			case Task.CMD_FW_BEGIN:
				boolean accepted = _challenge != null && Arrays.equals(_challenge, rest);
				_firmware.reset();
				_challenge = accepted ? rest : null;
				send(accepted ? Task.ACK : Task.NAK);
				break;
			case Task.CMD_FW_BLOCK:
				if(_challenge != null) {
					_firmware.writeBytes(rest);
				}
				send(_challenge != null ? Task.ACK : Task.NAK);
				break;
			default:
				send(frame[0], new byte[] {Task.NAK});
		}
	}

	private void send(byte first, byte... rest) {
		byte[] payload = new byte[rest.length + 1];
		payload[0] = first;
		System.arraycopy(rest, 0, payload, 1, rest.length);
		_toSend.add(payload);
	}

	/**
	 * What the microphone input hears: the frames to send, in this reader's bit time at the
	 * recording's sample rate, each followed by silence; silence when there is nothing to send.
	 */
	@Override
	public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
		for(int i = 0; i < size; i++) {
			if(_sent == _sending.length) {
				byte[] payload = null;
				try {
					payload = i == 0 ? _toSend.poll(10, TimeUnit.MILLISECONDS) : _toSend.poll();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				int spb = Math.round((float) _samplesPerBit * _recordRate / _sampleRate);
				short[] frame = payload == null ? new short[0] : IOManager.encode(payload, spb);
				_sending = Arrays.copyOf(frame, payload == null ? size - i : frame.length + 4 * spb);
				_sent = 0;
			}
			buffer[offset + i] = _sending[_sent++];
		}
		return size;
	}
}
