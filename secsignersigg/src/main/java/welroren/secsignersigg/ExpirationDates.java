package welroren.secsignersigg;

import java.util.Date;

/**
 * The suitability dates of a signature: begin is when its hash algorithm expires, end when its
 * key (signature scheme and key size) expires.
 */
class ExpirationDates {
	private final Date begin;
	private final Date end;

	public ExpirationDates(Date begin, Date end) {
		this.begin = begin;
		this.end = end;
	}

	public ExpirationDates(String hashOid, Date keyExpiration) throws UnsupportedAlgorithmException {
		this(HashAlgorithmFactory.getByOid(hashOid).getExpirationDate(), keyExpiration);
	}

	public Date getBegin() {
		return begin;
	}

	public Date getEnd() {
		return end;
	}
}
