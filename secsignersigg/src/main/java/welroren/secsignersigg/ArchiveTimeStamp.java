package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * ArchiveTimeStamp ::= SEQUENCE { digestAlgorithm [0] AlgorithmIdentifier OPTIONAL, attributes [1]
 * Attributes OPTIONAL, reducedHashtree [2] SEQUENCE OF PartialHashtree OPTIONAL, timeStamp
 * ContentInfo } (RFC 4998, implicit tags). It is kept as read and encoded unchanged.
 */
class ArchiveTimeStamp implements ASNEncodable {
	private final Asn1Object sequence;
	private final TimeStamp timeStamp;
	private final HashTreeRoot root;

	public ArchiveTimeStamp(Asn1Object sequence) throws ParseException {
		this.sequence = sequence;
		String digestOid = null;
		Asn1Object reducedHashtree = null;
		TimeStamp stamp = null;
		for (int i = 0; i < sequence.size(); i++) {
			ASNObject element = sequence.get(i);
			if (element instanceof Asn1Object)
				stamp = new TimeStamp((Asn1Object) element);
			else if (element instanceof Asn1Tagged && 0 == ((Asn1Tagged) element).getTag())
				digestOid = ((ObjectIdentifier) ((Asn1Object) ((Asn1Tagged) element).getObject(0x10)).get(0))
					.getIdentifier();
			else if (element instanceof Asn1Tagged && 2 == ((Asn1Tagged) element).getTag())
				reducedHashtree = (Asn1Object) ((Asn1Tagged) element).getObject(0x10);
		}
		if (null == stamp)
			throw new ParseException("The archive time stamp holds no time stamp.", 0);
		timeStamp = stamp;
		// Without its own digest algorithm, the tree uses the algorithm of the time stamp's imprint.
		HashAlgorithm algorithm = HashAlgorithmFactory.getByOid(null != digestOid ? digestOid
			: timeStamp.getImprintAlgorithm().getId());
		root = null == reducedHashtree ? null : HashTreeRoot.build(reducedHashtree, algorithm);
	}

	/** The hash tree, null if there is no reduced hash tree. */
	public HashTreeRoot getRoot() {
		return root;
	}

	public TimeStamp getTimeStamp() {
		return timeStamp;
	}

	@Override
	public byte[] getValueDer() throws IOException {
		return sequence.getValueDer();
	}

	@Override
	public void getEncoded(OutputStream out) throws IOException {
		sequence.getEncoded(out);
	}

	@Override
	public long getEncodedLength() {
		return sequence.getEncodedLength();
	}

	@Override
	public long getValueLength() {
		return sequence.getValueLength();
	}

	@Override
	public String toString(String indent, boolean moreIndent) throws ParseException {
		return sequence.toString(indent, moreIndent);
	}
}
