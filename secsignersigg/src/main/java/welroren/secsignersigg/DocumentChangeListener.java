package welroren.secsignersigg;

/**
 * Hears which document a {@link DocumentViewPanel} shows after its document buttons were pressed.
 */
interface DocumentChangeListener {

	/** @param index The index of the document now shown, from 0. */
	void documentSelected(int index);
}
