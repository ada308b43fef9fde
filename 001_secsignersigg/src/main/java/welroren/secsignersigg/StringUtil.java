package welroren.secsignersigg;

final class StringUtil {
	private StringUtil() {
	}

	/** Collapses runs of white space to one blank and trims. */
	public static String normalize(String text) {
		return text.trim().replaceAll("\\s+", " ");
	}
}
