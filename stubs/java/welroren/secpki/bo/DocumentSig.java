// A stand-in for the outside class welroren.secpki.bo.DocumentSig (one document to sign in a ReqSign); only used as array element.
package welroren.secpki.bo;

import java.io.Serializable;

public class DocumentSig
implements Serializable
{
	private static final long serialVersionUID = 1L;
}
