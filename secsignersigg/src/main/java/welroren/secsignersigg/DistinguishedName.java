package welroren.secsignersigg;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * The subject or issuer name of a certificate.
 */
class DistinguishedName {
	private final X500Principal principal;

	public DistinguishedName(X500Principal principal) {
		this.principal = principal;
	}

	/** The RFC 2253 form, e.g. "CN=a,O=b". */
	public String getName() {
		return principal.getName();
	}

	/** The first CN value, or null if there is none. */
	public String getCommonName() {
		try {
			for (Rdn rdn : new LdapName(getName()).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN"))
					return rdn.getValue().toString();
		} catch (InvalidNameException e) {
			Log.exception(e);
		}
		return null;
	}

	/** The DER encoding of the name. */
	public byte[] getEncoded() {
		return principal.getEncoded();
	}
}
