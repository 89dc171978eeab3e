/**
 * Holds nothing: its constructor accepts a byte tag and a value, and discards both.
 */
final class EmptyHolder {
	public EmptyHolder(byte tag, Object value) {
	}
}
