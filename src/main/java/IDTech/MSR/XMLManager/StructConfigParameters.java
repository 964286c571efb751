package IDTech.MSR.XMLManager;

import IDTech.MSR.uniMag.uniMagReader.ReaderType;
import IDTech.MSR.uniMag.uniMagReader.SupportStatus;

import java.util.Set;

/**
 * One profile of the XML config: how the audio link to the reader is coded on a device.
 */
public class StructConfigParameters implements Cloneable {
	private final String _name;
	private final int _toneFrequency;
	private final int _sampleRate;
	private final int _samplesPerBit;
	/**
	 * The set is held as passed in, not copied, so later changes the caller makes to it change
	 * what querySupportStatus answers.
	 */
	private final Set<ReaderType> _readers;

	/**
	 * @param name profile name
	 * @param toneFrequency frequency of the power tone in Hz
	 * @param sampleRate audio sample rate in Hz, both ways
	 * @param samplesPerBit samples of one F2F bit (even)
	 * @param readers the reader types this profile supports
	 */
	public StructConfigParameters(String name, int toneFrequency, int sampleRate, int samplesPerBit, Set<ReaderType> readers) {
		_name = name;
		_toneFrequency = toneFrequency;
		_sampleRate = sampleRate;
		_samplesPerBit = samplesPerBit;
		_readers = readers;
	}

	public String getName() {
		return _name;
	}

	public int getToneFrequency() {
		return _toneFrequency;
	}

	public int getSampleRate() {
		return _sampleRate;
	}

	public int getSamplesPerBit() {
		return _samplesPerBit;
	}

	public SupportStatus querySupportStatus(ReaderType readerType) {
		// Any reader type not in the set, UNKNOWN included, is UNSUPPORTED.
		return _readers.contains(readerType) ? SupportStatus.SUPPORTED : SupportStatus.UNSUPPORTED;
	}

	@Override
	public StructConfigParameters clone() {
		try {
			// The copy is shallow: the clone shares _readers with this profile.
			return (StructConfigParameters) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, as the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
