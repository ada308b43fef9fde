package welroren.secsignersigg;

final class StringUtil {
	private StringUtil() {
	}

	/** Collapses runs of white space to one blank and trims. */
	public static String normalize(String text) {
		return text.trim().replaceAll("\\s+", " ");
	}

	/** Replaces every occurrence of from by to, taken literally. */
	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}

	/** The text trimmed for display; "---" stands for a missing or blank text. */
	public static String toDisplayText(String text) {
		return (text == null || text.trim().length() == 0) ? "---" : text.trim();
	}

	/**
	 * Whether the data is a container of several signatures: a CMS SignedData with more than one
	 * signer. The name is not used.
	 */
	public static boolean isContainer(byte[] data, String name) {
		try {
			return new org.bouncycastle.cms.CMSSignedData(data).getSignerInfos().size() > 1;
		} catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
			return false;
		}
	}
}
