// A stand-in for the outside class welroren.xml.dsig.XPathTransformFilter: one XPath Filter 2.0
// filter (its type and its XPath), only the members the signature code reads.
package welroren.xml.dsig;

public class XPathTransformFilter {
	/** The Filter attribute values of XPath Filter 2.0. */
	public enum FilterType {
		INTERSECT("intersect"), SUBTRACT("subtract"), UNION("union");

		private final String name;

		FilterType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** The type with the given Filter attribute value, or null. */
		public static FilterType forName(String name) {
			for (FilterType type : values())
				if (type.name.equals(name))
					return type;
			return null;
		}
	}

	private final FilterType filterType;
	private final String xpath;

	public XPathTransformFilter(FilterType filterType, String xpath) {
		this.filterType = filterType;
		this.xpath = xpath;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public String getXPath() {
		return xpath;
	}
}
