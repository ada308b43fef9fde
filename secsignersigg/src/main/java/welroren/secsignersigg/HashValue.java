package welroren.secsignersigg;

import java.util.Arrays;

/**
 * A hash value compared by content, usable as a map key.
 */
class HashValue {
	private final byte[] value;

	public HashValue(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HashValue && Arrays.equals(value, ((HashValue) o).value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		return Hex.encode(value);
	}
}
