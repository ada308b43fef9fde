package welroren.secsignersigg;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
class AlgorithmIdentifier extends Asn1Object {
	public AlgorithmIdentifier(ObjectIdentifier algorithm, ASNObject parameters) {
		super(true);
		add(algorithm);
		if (null != parameters)
			add(parameters);
	}

	/** The dotted algorithm OID. */
	public String getId() {
		return ((ObjectIdentifier) get(0)).getIdentifier();
	}

	public String getOid() {
		return getId();
	}
}
