package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * An XML signature (XMLDSig) with optional XAdES qualifying properties.
 */
class XadesSignature {

  /**
   * Chosen by parseSignature(), or set by setSignatureValue() or addSigningCertificate(). verify()
   * throws while it is null.
   */
  private CardSlot signingCertificate;
  /**
   * The first X509SubjectName found in KeyInfo; certificates are matched against it by CN.
   */
  private XmlElement x509SubjectName;

  /** Signature algorithm corresponding to the algorithm URI in the XMLDSig element. */
  private SignatureAlgorithm signatureAlgorithm;

  /** Digest of signing certificate specified in SigningCertificate(V2). */
  private byte[] signingCertDigest = null;

  /** Hash algorithm of digest of signing certificate specified in SigningCertificate(V2). */
  private HashAlgorithm certDigestAlgorithm = null;

  /** <code>null</code> if no signing time is given in the XAdES structure. */
  private Date signingTime;

  /** Country and locality where the signature was produced. */
  private String signaturePlace;

  /** Claimed roles in the signature, space separated. */
  private String claimedRoles;

  /** Attribute certificates parsed from SignerRoleV2 or SignerRole, <code>null</code> if none were found. */
  private AttributeCertificate [] certifiedRoles;

  /** The certificates found in KeyInfo/X509Data and in the XAdES certificate values. */
  private Set<CardSlot> caCertificates = Collections.synchronizedSet(new HashSet<CardSlot>());

  /** Parsed signature time stamp(s). <code>null</code> to indicate none. */
  private TimeStamp [] signatureTimeStamps;

  private XmlElement signatureElement;
  private XmlCache depthFirstCache;  // external cache of this.signatureElement's ancestor, if non-null
  private CertStatusStore ocspStore = new CertStatusStore();

  /** Set with parseSignature() or with the XadesSignature() constructor. */
  private XmlElement signedInfoElement;
  private XmlElement qualifyingPropertiesElement;
  private XmlElement signatureValueElement;

  /** The bytes of SignatureValue. Set with parseSignature() or with setSignatureValue(). */
  private byte[] signatureValue;

  /** Set with collectReferences(). */
  private ArrayList<SignedReference> references;

  /** Maps Id attribute values to their element nodes. */
  private HashMap<String,XmlElement> idMap;

  /** Namespace prefix of the XMLDSig elements. */
  private String dsigPrefix;
  /**
   * These are defaults for generation. xadesPrefix is replaced by the document's prefix when
   * QualifyingProperties is parsed.
   */
  private String xadesPrefix = "xades";
  private String moreNamespacePrefix = "ecdsa";
  private String filterPrefix = "dsig-xpath";

  /** Set in verify(), the canonicalized data of all references. */
  private byte[] signedData;

  /** The character encoding of the canonicalization output. */
  private String encoding = "UTF-8";

  /** <code>true</code> if a valid signature was found. */
  private boolean signatureValid;

  /** <code>true</code> if all references are valid. */
  private boolean referencesValid;

  /** Errors found when checking the KeyValue against the signing certificate. */
  private String validationError = null;

  /** Null if verify() did not run yet. */
  private Vector<VerificationResult> verificationResults;

  /**
   * @param xmlCache The cache of the XML the signature is in, or <code>null</code>.
   * @param ocspStore The OCSP store to collect OCSP responses.
   */
  private XadesSignature (XmlCache xmlCache, CertStatusStore ocspStore) {
    depthFirstCache = xmlCache;
    this.ocspStore = ocspStore;
  }

  /**
   * To parse an existing signature in an XML document.
   * @param root The root of the XML in which the signature was found.
   * @param xpath The XPath to find the signature.
   * @param xml The cache of the XML the signature is in.
   * @param ocspStore The OCSP store to collect OCSP responses.
   * @throws ParseException A signature element could not be parsed from the <code>root</code>.
   */
  public XadesSignature (XmlElement root, String xpath, XmlCache xml, CertStatusStore ocspStore) 
    throws ParseException {

    this (xml, ocspStore);
    signatureElement = XPathUtil.selectElement(root, xpath);
    if (null == signatureElement)
      throw new ParseException ("The XPath \"" + xpath + "\" did not select any element node.", 0);
    parseSignature (signatureElement);
  }

  /**
   * To parse an existing signature from its Signature element.
   * @param signingElement The Signature element.
   * @param xml The cache of the XML the signature is in.
   * @param ocspStore The OCSP store to collect OCSP responses.
   * @throws ParseException A signature could not be parsed from the <code>signingElement</code>.
   */
  public XadesSignature (XmlElement signingElement, XmlCache xml, CertStatusStore ocspStore) 
    throws ParseException {

    this (xml, ocspStore);
    signatureElement = signingElement;
    parseSignature (signingElement);
  }

  /**
   * To generate a new signature.
   * @param dsigPrefix The namespace prefix for elements from the XML Signature namespace, "dsig" if null.
   * @param signatureId The Id for the signature element. If null, an ID will be generated.
   * @param objectReferenceId The Id used in the ObjectReference of the DataObjectFormat, without the leading "#".
   * @param hashAlgorithm The hash algorithm that determines the SignatureMethod URI.
   * @param mgf1 If <code>true</code>, the RSA-PSS (MGF1) URI is used for RSA keys.
   * @param keyType "rsa" for RSA, otherwise ECDSA is used.
   * @param signingTime The signing time put into the XAdES properties.
   * @param useXades If <code>true</code>, XAdES qualifying properties will be set up.
   * @param signingCertificateV2 Generate a SigningCertificateV2 (on <code>true</code>) or a
   * SigningCertificate (on <code>false</code>) element.
   */
  public XadesSignature (String dsigPrefix, String signatureId,
      String objectReferenceId, HashAlgorithm hashAlgorithm,
      boolean mgf1, String keyType, Date signingTime, 
      boolean useXades, boolean signingCertificateV2) {

    // No cache and no OCSP store are used when generating a signature.
    this (null, null);
    if (dsigPrefix == null)
      this.dsigPrefix = "dsig";
    else
      this.dsigPrefix = dsigPrefix;
    signedInfoElement = new XmlElement (this.dsigPrefix, "SignedInfo");

    XmlElement appendedElement = new XmlElement (this.dsigPrefix, "CanonicalizationMethod");
    appendedElement.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
    signedInfoElement.appendChild (appendedElement);

    appendedElement = new XmlElement (this.dsigPrefix, "SignatureMethod");
    // Only keyType "rsa" (any case) gives an RSA URI, with mgf1 choosing PSS. Every other value
    // gives the ECDSA URI for the hash.
    final String signatureMethodUri =
      keyType.equalsIgnoreCase ("rsa") ? (mgf1 ? hashAlgorithm.getRsaPssUri() : hashAlgorithm.getRsaUri()) 
        : hashAlgorithm.getEcdsaUri(); 
    appendedElement.setAttribute("Algorithm", signatureMethodUri);
    signedInfoElement.appendChild (appendedElement);

    appendedElement = null;
    // A given signatureId is used as is; otherwise the id is XmlDSig-<millis>. It also becomes the
    // Target of QualifyingProperties, which is built after dsigPrefix has been set because it
    // declares that prefix.
    final String id = signatureId != null ? signatureId : generateId("XmlDSig");

    // XAdES QualifyingProperties element:
    if (useXades)
      qualifyingPropertiesElement =
        buildQualifyingProperties (id, objectReferenceId, signingTime, signingCertificateV2);

    signatureElement = new XmlElement (this.dsigPrefix, "Signature");
    final String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";
    signatureElement.declareNamespace("xsi", xsiNamespace);

    final String dsigNamespace = "http://www.w3.org/2000/09/xmldsig#";
    signatureElement.declareNamespace(this.dsigPrefix, dsigNamespace);
    // These prefixes are only declared when XAdES is used. Without it, the Signature declares only
    // xsi and the dsig prefix.
    if (useXades) {
      final String ecdsaNamespace = "http://www.w3.org/2001/04/xmldsig-more#";
      signatureElement.declareNamespace(moreNamespacePrefix , ecdsaNamespace);
      final String xadesNamespace = "http://uri.etsi.org/01903/v1.3.2#";
      signatureElement.declareNamespace(xadesPrefix, xadesNamespace);
      final String dsigFilterNamespace = "http://www.w3.org/2002/06/xmldsig-filter2";
      signatureElement.declareNamespace(filterPrefix, dsigFilterNamespace);
    }

    signatureElement.setAttribute("Id", id);
    // The children follow the XMLDSig order SignedInfo, SignatureValue, KeyInfo, Object.
    // SignatureValue and KeyInfo stay empty until setSignatureValue().
    signatureElement.appendChild (signedInfoElement);

    appendedElement = new XmlElement (this.dsigPrefix, "SignatureValue");
    signatureElement.appendChild (appendedElement);
    appendedElement = null;

    appendedElement = new XmlElement (this.dsigPrefix, "KeyInfo");
    signatureElement.appendChild (appendedElement);

    if (useXades) {
      appendedElement = new XmlElement (this.dsigPrefix, "Object");
      appendedElement.appendChild (qualifyingPropertiesElement);
      signatureElement.appendChild (appendedElement);
    }
  }
  
  //
  // XML INFRASTRUCTURE:
  //

  /**
   * Maps the Id, ID, id, iD or AssertionID attribute values of all element nodes below
   * <code>rootNode</code> to their elements. The depth first list of the cache is used
   * if the cache belongs to <code>rootNode</code>.
   */
  private final void buildIdMap (XmlNodeContainer rootNode) {

    // Rebuilding drops all old entries, including any put in by computeSignedInfoDigest().
    if (idMap == null)
      idMap = new HashMap<String,XmlElement>();
    else
      idMap.clear();

    XmlNodeSet depthFirstList;
    // The cache's depth-first list is only valid for its own root. For any other root the nodes
    // are walked afresh and nothing is cached.
    if (null == depthFirstCache || depthFirstCache.getRoot() != rootNode)
      depthFirstList = null;  // no usable cache
    else {
      // The list is stored under a key shared by all users of this cache, so it is computed once
      // per document.
      depthFirstList = depthFirstCache.get ("DepthFirstList");
      if (null == depthFirstList) {
        depthFirstList = rootNode.getDepthFirstNodes();
        depthFirstCache.put ("DepthFirstList", depthFirstList);
      }
    }

    final Iterator iterator = (depthFirstList != null ?
        depthFirstList.iterator() : rootNode.getDepthFirstNodes().iterator());

    while (iterator.hasNext()) {
      final XmlNode node = (XmlNode) iterator.next();

      if (node instanceof XmlElement) {
        final XmlElement idElement = (XmlElement) node;
        // Attribute names are tried in this order, and the first one present is the element's id.
        // When elements share an id value, only the later one in depth-first order is kept.
        String id = idElement.getAttribute ("Id");
        if (null == id) id = idElement.getAttribute ("ID");
        if (null == id) id = idElement.getAttribute ("id");
        if (null == id) id = idElement.getAttribute ("iD");
        if (null == id)
          id = idElement.getAttribute ("AssertionID");
        if (null != id)
          idMap.put (id, idElement);
      } // end if element
    } // end for all nodes
  } // end buildIdMap()

  private final void collectReferences (boolean throwExceptionIfNotFound)
    throws ParseException {

    // This runs only once. The list is kept and reused even when it is empty, whatever
    // throwExceptionIfNotFound is on later calls.
    if (references == null) {
      references = new ArrayList<SignedReference>();

      final XmlElement [] reference = signedInfoElement.findChildren (null, "Reference");
      if (null == reference) {
        if (throwExceptionIfNotFound) {
          throw new ParseException("Reference not found in SignedInfo", 0);
        }
      } else {
        for (int i = 0; i < reference.length; ++i) {
          SignedReference signedReference =
            new SignedReference (reference[i], dsigPrefix, getIdMap());
          references.add (signedReference);
        } // loop over references
      }
    }
  } //collectReferences

  /** Parses SignedInfo, QualifyingProperties, SignatureValue and KeyInfo of the signature element. */ 
  private final void parseSignature (XmlElement signatureElement) throws ParseException {

    signedInfoElement = signatureElement.findChild (null, "SignedInfo");
    if (null == signedInfoElement)
      throw new ParseException("SignedInfo not found in Signature", 0);
    // The prefix of SignedInfo becomes dsigPrefix for later lookups and new elements, e.g. "ds"
    // when the document uses ds:SignedInfo.
    dsigPrefix = signedInfoElement.getPrefix();

    // find Object element with QualifyingProperties as Object element child:
    final XmlElement [] object = signatureElement.findChildren(null, "Object");
    if (null != object) {
      // A single Object is searched directly for a QualifyingProperties child.
      if (object.length == 1) {
        // find the QualifyingProperties child of a single Object:
        qualifyingPropertiesElement = object[0].findChild(null, "QualifyingProperties");
      }
      else {
        // find the first Object with the QualifyingProperties child:
        for (int i = 0; i < object.length; i ++) {
          if (null != object[i].findChild(null, "QualifyingProperties")) {
            qualifyingPropertiesElement = object[i].findChild(null, "QualifyingProperties");
            break;
          }
        }
      }
    }

    signatureValueElement = signatureElement.findChild(null, "SignatureValue");
    if (null == signatureValueElement)
      throw new ParseException("SignatureValue not found in Signature", 0);
    // A SignatureValue without text is rejected.
    final String base64value = signatureValueElement.getTextContent();
    if (null == base64value)
      throw new ParseException("SignatureValue has no content", 0);
    signatureValue = decodeBase64(base64value);

    final XmlElement keyInfoElement = signatureElement.findChild(null, "KeyInfo");
    if (null == keyInfoElement)
      throw new ParseException("KeyInfo not found in Signature", 0);

    // Without X509Data in KeyInfo, the certificates must be reached through the RetrievalMethod
    // URI. For example, "#certs" resolves to the element whose id is "certs".
    if (! parseKeyInfo (keyInfoElement)) {
      // KeyInfo/RetrievalMethod Reference:
      XmlElement retrievalMethod = keyInfoElement.findChild(null, "RetrievalMethod");
      if (null == retrievalMethod)
        throw new ParseException("Neither X509Data nor RetrievalMethod found in KeyInfo", 0);
      // Get the reference id (starting with #):

      String refId = retrievalMethod.getAttribute ("URI");
      if (null == refId)
        throw new ParseException("No URI found in RetrievalMethod of KeyInfo", 0);
      // Resolve the reference:
      if (refId.startsWith ("#"))
        refId = refId.substring (1);
      XmlElement refElement = getIdMap().get (refId);
      if (null == refElement)
        throw new ParseException("No element node found with ID given in RetrievalMethod of KeyInfo " + refId, 0);
      // The target element must itself have X509Data children.
      if (! parseKeyInfo (refElement))
        throw new ParseException("No X509Data found in element node with ID " + refId +
            " given in RetrievalMethod of KeyInfo.", 0);
    }

    // This must run after parseKeyInfo() and before selectSigningCertificate(). It adds the
    // CertificateValues certificates to caCertificates and sets signingCertDigest, and the
    // selection uses both. It also replaces xadesPrefix with the prefix found in the document.
    if (null != qualifyingPropertiesElement) {
      xadesPrefix =  qualifyingPropertiesElement.getPrefix();
      parseQualifyingProperties();
    }

    signingCertificate = selectSigningCertificate();

    // Check against key info: RSA modulus and exponent or ECDSAKeyValue:
    if (null != signingCertificate) {

      final XmlElement keyValue = keyInfoElement.findChild(null, "KeyValue");
      if (null == keyValue) {
        Log.logDebug("KeyValue" +
            getMessageText(61010100) + "KeyInfo");

      } else {
        XmlElement rsaKeyValue = keyValue.findChild(null, "RSAKeyValue");

        if (null == rsaKeyValue) {
          final XmlElement ecdsaKeyValue = keyValue.findChild(null, "ECDSAKeyValue");
          if (null == ecdsaKeyValue)
            Log.logDebug("ECDSAKeyValue/RSAKeyValue" +
              getMessageText(61010100) + "KeyValue");
          else {
           
            // Check the ECDSAKeyValue, as part of KeyInfo:

            final XmlElement domainParameters = ecdsaKeyValue.findChild (null, "DomainParameters");
            if (null == domainParameters)
              Log.logDebug("DomainParameters" +
                  getMessageText(61010100)  +
                  "ECDSAKeyValue");
            else {

              final XmlElement namedCurve = domainParameters.findChild(null, "NamedCurve");
              if (null == namedCurve) {
                final XmlElement explicitParams = domainParameters.findChild(null, "ExplicitParams");
                if (null == explicitParams) 
                  Log.logDebug("NamedCurve/ExplicitParams" +
                    getMessageText(61010100) +
                    "DomainParameters");
                else
                  Log.logInfo("Explicit parameters for ECDSA key will not be checked.");
              } else {

                final XmlAttribute urnAttribute = namedCurve.getAttributeNode("URN");
                if (null == urnAttribute)
                  addError ("URN" +
                      getMessageText(61010100)  +
                      "NamedCurve");
                else {
                  final String urnOid = urnAttribute.getValue(true);

                  // Only URNs of the form urn:oid:<dotted OID> are compared, and the prefix check
                  // ignores case.
                  if (null == urnOid || !urnOid.toLowerCase().startsWith ("urn:oid:"))
		    addError (getMessageWithArg(61010105, "URN") +
		          urnOid);
                  else {
		    String signingUrnOid = null;
                    final byte [] oidBytes = signingCertificate.getKeyParams().getCurve().getEncodedOid(); 
		    if (null == oidBytes)
		      signingUrnOid = "";
		    else {
                      final ObjectIdentifier oidObject = 
		        new ObjectIdentifier(oidBytes);
		      signingUrnOid = oidObject.getIdentifier();
		    }
		    // substring(8) removes the 8-character "urn:oid:", e.g. urn:oid:1.2.3 becomes 1.2.3,
		    // to compare it with the dotted OID of the certificate's curve.
		    if (! signingUrnOid.equals (urnOid.substring (8)))
		      addError("URN" +
		        getMessageText(61010101) + "NamedCurve" + 
                        getMessageWithArg(61010104, "URN"));
                  }
                }
              }
            }

            final XmlElement publicKey = ecdsaKeyValue.findChild(null, "PublicKey");
            if (null == publicKey)
              Log.logDebug("PublicKey" +
                getMessageText(61010100)  + "ECDSAKeyValue");
            else {

              final XmlElement x = publicKey.findChild(null, "X");
              if (null == x) {
               Log.logDebug("X"
                  + getMessageText(61010100) + "PublicKey");
              }
              else {
                final XmlAttribute valueAttribute = x.getAttributeNode("Value");

                if (null == valueAttribute) {
                  addError("Value" +
                      getMessageText(61010100) + "X");
                } else {
                  final String value = valueAttribute.getValue(true);

                  BigInteger valueInt = null;
	          try {
	            // The value is read as a decimal integer. Text that is not one leaves valueInt
	            // null and records an error.
	            if (null != value) valueInt = new BigInteger (value);
	          } catch (Exception ex) { }
	          if (null == valueInt) {
                    addError (getMessageWithArg(61010105, "Value") +
		      value);
	          } else if (valueInt.compareTo (signingCertificate.getKeyParams().getPublicX()) != 0) {
                    addError("Value"
                      + getMessageText(61010101) +
                      "X" +
                      getMessageWithArg(61010104, "Value"));
		  }
                }
              }

              final XmlElement y = publicKey.findChild(null, "Y");
              if (null == y) {
	        Log.logDebug("Y" +
	          getMessageText(61010100) + "PublicKey");
              }
	      else {
	        final XmlAttribute valueAttribute = y.getAttributeNode("Value");
	        if (null == valueAttribute) {
	          addError("Value" +
	            getMessageText(61010100) + "Y");
	        } else {
	          final String value = valueAttribute.getValue(true);
	          BigInteger valueInt = null;
	          try {
	            if (null != value) valueInt = new BigInteger (value);
	          } catch (Exception ex) { }
	          if (null == valueInt) {
	            addError (getMessageWithArg(61010105, "Value") +
		      value);
	          } else if (valueInt.compareTo (signingCertificate.getKeyParams().getPublicY()) != 0) {
	            addError("Value"
		      + getMessageText(61010101) +
		      "Y"
		      + getMessageWithArg(61010104, "Value"));
		  }
	        }
	      }
            }
          }
        }

        else {
          // Check the RSAKeyValue, as part of KeyInfo:

          final XmlElement modulusElement = rsaKeyValue.findChild(null, "Modulus");
          if (null == modulusElement)
            Log.logDebug("Modulus" +
                getMessageText(61010100)  + "RSAKeyValue");
          else {
            final String value = modulusElement.getTextContent();
            if (null == value)
              Log.logDebug("Modulus" +
                  getMessageText(61010101) + "RSAKeyValue" +
                  getMessageText(61010102));
            else { 
              // Leading zero bytes are stripped on both sides, so an encoding with a sign byte,
              // such as 00 C1 ..., equals C1 .... A certificate without an RSA modulus records an
              // error.
              byte [] modulus = signingCertificate.getModulusBytes();
              if (null == modulus)
                addError("Modulus" +
                    getMessageText(61010103));
              else if (! ByteArrayUtil.areEqual
                  (ByteArrayUtil.stripLeadingZeros (decodeBase64 (value)),
                      ByteArrayUtil.stripLeadingZeros (modulus)))
                addError("Modulus" +
                    getMessageText(61010101) + "RSAKeyValue" +
                    getMessageWithArg(61010104, "modulus"));
            }
          }

          final XmlElement exponentElement = rsaKeyValue.findChild(null, "Exponent");
          if (null == exponentElement)
            Log.logDebug("Exponent" +
                getMessageText(61010100) + "RSAKeyValue");
          else {
            final String value = exponentElement.getTextContent();
            if (null == value)
              Log.logDebug("Exponent"
                  + getMessageText(61010101) + "RSAKeyValue" +
                  getMessageText(61010102));
            else {  // else value is found
              // The exponent is compared the same way as the modulus, ignoring leading zero bytes.
              byte [] exponent = signingCertificate.getExponentBytes();
              if (null == exponent)
                addError("Exponent" +
                    getMessageText(61010103));
              else if (! ByteArrayUtil.areEqual
                  (ByteArrayUtil.stripLeadingZeros (decodeBase64 (value)),
                      ByteArrayUtil.stripLeadingZeros (exponent)))
                addError("Exponent" +
                    getMessageText(61010101) + "RSAKeyValue" +
                    getMessageWithArg(61010104, "exponent"));
            }
          }
        }
      }
    }
  }
  
  /** Adds an error message to validationError */
  private final void addError (String message) {
    // Messages are joined by one space, with none before the first. Any non-null value makes
    // verify() fail.
    validationError = (null == validationError ? "" : validationError + " ") + message;
  }

  /** Returns the message text with the given id. */
  private final String getMessageText (int id) {
    return Messages.getText (id);
  }

  /** Returns the message text with the given id and argument. */
  private final String getMessageWithArg (int id, String args) {
    return Messages.getTextWithArg (id, args);
  }

  //
  // XADES GENERATION:
  //

  /**
   * Generates a QualifyingProperties XML element, as specified in XAdES. For this the DataObjectFormat
   * is used that contains a single MimeType element.
   * For the XAdES namespace, {@link #xadesPrefix} is used.
   * @param signatureId The Id of the signature that the generated qualifying properties apply
   * to, without the leading "#".
   * @param objectReferenceId The Object's URI to be used for DataObjectFormat, without the
   * leading "#".
   * @param signingTime The signing time that is set in the XAdES qualifyingProperties.
   * @param signingCertificateV2 If <code>true</code>, a SigningCertificateV2 element is created,
   * a SigningCertificate element otherwise.
   * @return The QualifyingProperties element.
   */
  private final XmlElement buildQualifyingProperties (String signatureId,
      String objectReferenceId, Date signingTime, boolean signingCertificateV2) {

    XmlElement signedPropertiesElement, signedSignaturePropertiesElement, signingTimeElement,
      signingCertificateElement, signedDataObjectPropertiesElement, qualifyingPropertiesElement,
      mimeTypeElement;
    XmlText timeTextElement;

    signedPropertiesElement = new XmlElement (xadesPrefix, "SignedProperties");
    // computeSignedInfoDigest() reads this Id back to build the SignedProperties reference.
    signedPropertiesElement.setAttribute("Id", generateId("SignedProps"));
    signedSignaturePropertiesElement = new XmlElement (xadesPrefix, "SignedSignatureProperties");
    signingTimeElement = new XmlElement (xadesPrefix, "SigningTime");
    final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ");

    final String xadesDate = dateFormat.format (signingTime);
    // The Z pattern letter yields an offset such as +0530. A colon is put before the last two
    // characters, which writes it as +05:30.
    final String xadesDateInSeconds = xadesDate.substring (0, xadesDate.length()-2) + ":"
      + xadesDate.substring (xadesDate.length()-2);
    timeTextElement = new XmlText (xadesDateInSeconds);
    signingTimeElement.appendChild (timeTextElement);

    final XmlElement dobFormatElement = new XmlElement (xadesPrefix, "DataObjectFormat");
    mimeTypeElement = new XmlElement (xadesPrefix, "MimeType");
    dobFormatElement.appendChild (mimeTypeElement);
    mimeTypeElement.appendChild (new XmlText ("text/xml"));
    // The ObjectReference is the given Id with "#" added, e.g. "data" becomes "#data".
    dobFormatElement.setAttribute ("ObjectReference", "#" + objectReferenceId);

    // This element is left empty here. addSigningCertificate() fills it only when called with the
    // matching V2 flag.
    signingCertificateElement =
      new XmlElement (xadesPrefix, signingCertificateV2 ? "SigningCertificateV2" : "SigningCertificate");

    // SigningTime comes before SigningCertificate(V2) within SignedSignatureProperties.
    signedSignaturePropertiesElement.appendChild (signingTimeElement);
    signedSignaturePropertiesElement.appendChild (signingCertificateElement);
    signedPropertiesElement.appendChild (signedSignaturePropertiesElement);

    signedDataObjectPropertiesElement =
      new XmlElement (xadesPrefix, "SignedDataObjectProperties");
    signedDataObjectPropertiesElement.appendChild (dobFormatElement);
    signedPropertiesElement.appendChild (signedDataObjectPropertiesElement);

    qualifyingPropertiesElement = new XmlElement (xadesPrefix, "QualifyingProperties");
    qualifyingPropertiesElement.appendChild (signedPropertiesElement);

    final String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";
    qualifyingPropertiesElement.declareNamespace("xsi", xsiNamespace);
    final String xadesNamespace = "http://uri.etsi.org/01903/v1.3.2#";
    qualifyingPropertiesElement.declareNamespace (xadesPrefix, xadesNamespace);
    final String dsigNamespace = "http://www.w3.org/2000/09/xmldsig#";
    // This uses this.dsigPrefix, so the prefix must be set before this method runs.
    qualifyingPropertiesElement.declareNamespace (dsigPrefix, dsigNamespace);
    final String ecdsaNamespace = "http://www.w3.org/2001/04/xmldsig-more#";
    qualifyingPropertiesElement.declareNamespace (moreNamespacePrefix, ecdsaNamespace);

    qualifyingPropertiesElement.setAttribute("Target", "#" + signatureId);

    return qualifyingPropertiesElement;
  }

  /**
   * Adds one reference to the SignedInfo element.
   * @param elementId The Id of the referenced element without the leading "#", or an empty string.
   * @param referenceId Passed to the created reference.
   * @param typeUri Passed to the created reference.
   * @param digestAlgorithm The digest algorithm of the reference.
   * @param transformType The transform of the reference.
   * @param filterXPath XPath filters of the reference, or <code>null</code>.
   */
  public void addReference (String elementId, String referenceId, String typeUri,
      HashAlgorithm digestAlgorithm, SignedReference.TransformType transformType,
      XPathTransformFilter [] filterXPath) 
    throws ParseException {

    // An empty id stays empty; otherwise "#" is prepended, e.g. "obj1" becomes "#obj1".
    if (elementId.length() > 0) elementId = "#" + elementId;
    final SignedReference reference = new SignedReference
      (signedInfoElement.getNodeContainer(), referenceId, elementId, typeUri, dsigPrefix, digestAlgorithm,
        transformType, filterXPath, false, getIdMap());

    // The false flag lets a new signature with no Reference yet get an empty list instead of an
    // exception.
    final List<SignedReference> references = getReferences (false);
    references.add (reference);

    // Appending after the existing children keeps the references in the order they were added.
    signedInfoElement.appendChild (reference.getElement());
  }

  /** See {@link #idMap}. */
  public HashMap<String,XmlElement> getIdMap() {

    if (idMap == null) buildIdMap (signatureElement.getNodeContainer());
    return idMap;
  }

  //
  // SIGNING:
  //

  /**
   * Returns the references.
   * @throws ParseException If no <code>Reference</code> element is found and
   * <code>throwExceptionIfNotFound</code> is set.
   */
  private final List<SignedReference> getReferences(boolean throwExceptionIfNotFound)
    throws ParseException {

    if (references == null)
      collectReferences (throwExceptionIfNotFound);
    return references;
  }

  private final Iterator<SignedReference> referenceIterator()
    throws ParseException {

    return getReferences(true).iterator();
  }

  /**
   * Returns the hash of the canonicalized SignedInfo element, using the hash algorithm of the signature method.
   * @param signing If <code>true</code>, the digest values of the references are calculated
   * from the transformed XML nodes first.
   * @throws ParseException If the references or the SignedInfo element cannot be canonicalized.
   */
  public byte [] canonicalizeSignedInfo(boolean signing)
    throws ParseException {

    return computeSignedInfoDigest (signing, null);
  }

  /**
   * Computes the hash of the canonicalized SignedInfo.
   * @param signing <code>true</code> if on signing, <code>false</code> on verification.
   * @param hashAlgorithm The hash algorithm to use or null to use the signature hash algorithm
   */
  private final byte[] computeSignedInfoDigest (boolean signing, HashAlgorithm hashAlgorithm)
    throws ParseException {

    // Reference digests must be set before SignedInfo is canonicalized, because their DigestValue
    // elements are part of SignedInfo. Each call with signing set appends another SignedProperties
    // reference, so call it once per signature.
    if (signing) {
      // Do it only on sign, not on verify:

      if (null != qualifyingPropertiesElement) {
          // add SignedProperties to the id-map and add Reference for SignedProperties

        XmlElement signedProperties = qualifyingPropertiesElement.findChild (xadesPrefix, "SignedProperties");
        // buildQualifyingProperties() set this Id as SignedProps-<millis>.
        String signedPropertiesId = signedProperties.getAttribute ("Id");
        // The id map may already exist from an earlier getIdMap() call. Registering
        // SignedProperties here lets the new reference resolve its Id.
        getIdMap().put (signedPropertiesId, signedProperties);

        // add SignedProperty reference:
        addReference (signedPropertiesId, generateId("ref-id-sp"), "http://uri.etsi.org/01903#SignedProperties",
          new Sha256(), SignedReference.TransformType.NONE, null);
      }

      // Calculate the digest values of all references.
      for (final Iterator iterator = referenceIterator(); iterator.hasNext(); ) {
        final SignedReference reference = (SignedReference) iterator.next();

        XmlNodeSet signedReferenceNodes = reference.getTransformedNodes();
        byte[] hashValue;

        if (signedReferenceNodes.isEmpty ()) {
          throw new ParseException
            ("The result of the transforms is an empty node set.", 0);
        } else {
          hashValue = canonicalizeAndHash
            (signedReferenceNodes, reference.getDigestAlgorithm(), reference.isInclusive(),
              null);
        }

        reference.setDigestValue (hashValue);
      } // end loop over references
    }

    final XmlElement canonicalizationMethodElement =
      signedInfoElement.findChild(dsigPrefix, "CanonicalizationMethod");
    if (null == canonicalizationMethodElement)
      throw new ParseException
        ("No canonicalization method found in SignedInfo", 0);
    Boolean isInclusive = parseCanonicalization (canonicalizationMethodElement);
    if (null == isInclusive)
      throw new ParseException
        ("Unknown canonicalization method algorithm found in SignedInfo: " + canonicalizationMethodElement, 0);

    // Null selects the hash named by SignatureMethod, as canonicalizeSignedInfo() does.
    if (null == hashAlgorithm)
      hashAlgorithm = getSignatureAlgorithm().getHash();

    XmlNodeSet nodesOfSignedInfo = signedInfoElement.getDepthFirstNodes();
    nodesOfSignedInfo.addSubtree (signedInfoElement);

    if (signing) {

      // Calculating the hash of the SignedInfo element:
      return canonicalizeAndHash (nodesOfSignedInfo, hashAlgorithm,
        isInclusive.booleanValue(), null);
    }
    else {

      // Hash of the existing SignedInfo element with the digest values from XML:
      return canonicalizeAndHash (nodesOfSignedInfo, hashAlgorithm,
          isInclusive.booleanValue(), null);
    }
  }

  /**
   * @return The hash algorithm as defined in the SignatureMethod element in SignedInfo in the signature.
   */
  public HashAlgorithm getHashAlgorithm()
    throws ParseException {

    SignatureAlgorithm signatureAlgorithm = getSignatureAlgorithm();
    if (null == signatureAlgorithm)
      throw new ParseException ("XMLDSig hash algorithm not parsed yet.", 0);
    return signatureAlgorithm.getHash();
  }

  /**
   * Get the signature algorithm from the SignatureMethod element in SignedInfo.
   * @throws ParseException If the SignatureMethod or its algorithm is missing or unknown.
   */
  private final SignatureAlgorithm getSignatureAlgorithm()
    throws ParseException {

    // The algorithm is cached after the first successful parse, so later changes to
    // SignatureMethod are not seen.
    if (signatureAlgorithm != null)
      return signatureAlgorithm;

    XmlElement signatureMethodElement = signedInfoElement.findChild (dsigPrefix, "SignatureMethod");
    if (null == signatureMethodElement)
      throw new ParseException
        ("No signature method found in SignedInfo", 0);
    String signatureMethodUri = signatureMethodElement.getAttribute ("Algorithm");
    if (null == signatureMethodUri)
      throw new ParseException
        ("No algorithm found in SignatureMethod in SignedInfo " + signatureMethodElement,
          0);

    // Parse algorithm:
    signatureAlgorithm = null;
    // The ECDSA URIs map to the same hash and mgf1 false as the plain RSA ones. verify() picks RSA
    // or ECDSA from the certificate's key, not from this URI.
    if (signatureMethodUri.equals ("http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha1(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha256(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha384(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha512(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha224(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160"))
      signatureAlgorithm = new SignatureAlgorithm (new RipeMd160(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha1(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha224(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha256(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha384(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha512(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha3_224(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha3_256(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha3_384(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha3_512(), true);
    else if (signatureMethodUri.equals ("http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1"))
      signatureAlgorithm = new SignatureAlgorithm (new RipeMd160(), true);

    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha1(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha224(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha256(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha384(), false);
    else if (signatureMethodUri.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512"))
      signatureAlgorithm = new SignatureAlgorithm (new Sha512(), false);

    // An unlisted URI fails and leaves the cache null, so the next call parses again.
    if (null == signatureAlgorithm)
      throw new ParseException
        ("Unknown signature algorithm found in SignedInfo: " + signatureMethodUri, 0);

    return signatureAlgorithm;
  }

  /** Returns <code>null</code> if unknown, or <code>Boolean(false)</code> for Exclusive, or 
   * <code>Boolean(true)</code> for Inclusive */
  private final Boolean parseCanonicalization (XmlElement canonicalizationMethodElement)
    throws ParseException {

    Boolean isInclusive = null;
    String canonicalizationMethodAlgorithm = canonicalizationMethodElement.getAttribute ("Algorithm");

    if (null == canonicalizationMethodAlgorithm)
      throw new ParseException
        ("No algorithm found in canonicalization or transform in SignedInfo " +
            canonicalizationMethodElement, 0);
    // Only W3C URIs are recognized, and indexOf > 0 requires the marker after the start.
    // ".../2001/10/xml-exc-c14n#" gives false (exclusive), and ".../TR/2001/REC-xml-c14n-20010315"
    // gives true (inclusive). A #WithComments suffix is not told apart.
    if (canonicalizationMethodAlgorithm.startsWith ("http://www.w3.org/")) {
      if (canonicalizationMethodAlgorithm.indexOf ("xml-exc-c14n") > 0)
        isInclusive = new Boolean (false);
      else if (canonicalizationMethodAlgorithm.indexOf ("xml-c14n") > 0)
        isInclusive = new Boolean (true);
    }

    return isInclusive;
  }

  /**
   * Stores the generated signature value into the XML signature element and adds the
   * <code>KeyInfo</code> content for the <code>signingCertificate</code>.
   * @param signatureValue The signature bytes.
   * @param signingCertificate The signer's certificate to be put into X509Data, or <code>null</code>
   * to add a RetrievalMethod instead.
   * @param externalCertificateId The URI of the RetrievalMethod, used if <code>signingCertificate</code>
   * is <code>null</code>.
   */
  public void setSignatureValue (final byte[] signatureValue, CardSlot signingCertificate,
      String externalCertificateId)
    throws ParseException {

    // Elements are looked up by dsigPrefix. Each call appends another text node and another
    // KeyInfo child, so call this once per signature.
    final XmlElement signatureValueNode = signatureElement.findChild(dsigPrefix, "SignatureValue");
    this.signatureValue = signatureValue;
    this.signingCertificate = signingCertificate;
    final XmlElement keyInfoNode = signatureElement.findChild(dsigPrefix, "KeyInfo");

    try {
      signatureValueNode.appendChild (new XmlText (new String (Base64.encode (this.signatureValue, true),
        "UTF-8")));
    }
    catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException ("JVM does not know UTF-8: " + ex.getMessage());
    }

    // With a certificate, its encoding goes into X509Data; without one, only a RetrievalMethod
    // pointing at externalCertificateId is written.
    if (null != signingCertificate) {
      final XmlElement x509DataElement= new XmlElement (dsigPrefix, "X509Data");
      final XmlElement x509CertElement = new XmlElement (dsigPrefix, "X509Certificate");
      try {
        x509CertElement.appendChild
        (new XmlText (new String (Base64.encode (signingCertificate.getEncoded(), true), "UTF-8")));
      } catch (IOException ex) {
        Log.logError (ex);
        throw new ParseException ("XML signer's cert cannot be encoded: " + ex, 0);
      }
      x509DataElement.appendChild (x509CertElement);
      keyInfoNode.appendChild (x509DataElement);
    } else {
      final XmlElement retrievalMethodElement =
        new XmlElement (dsigPrefix, "RetrievalMethod");
      retrievalMethodElement.setAttribute("URI", externalCertificateId);
      keyInfoNode.appendChild (retrievalMethodElement);
    }
  } // end setSignatureValue()

  //
  // VERIFICATION:
  //

  /**
   * Clears the field that stores the results of the previous verification.
   */
  public void clearVerificationResults() {

    verificationResults = null;
  }

  /**
   * Verifies the signature value over SignedInfo and the digest values of all references.
   * If something is invalid, all verification steps are still done and the result is false.
   * <p>If {@link #verificationResults} is non-null, the stored results are added to the result list.
   * @param keyLength Not used.
   * @param timeStampInputMore Not used.
   * @param validationDate The validation date passed to the algorithm checks.
   * @param addResults Passed to the algorithm checks.
   * @param verificationResults The list to which the results are added, or <code>null</code>.
   * @return <code>true</code> if the signature and all references were verified correctly.
   * @exception ParseException If a mandatory element is missing or the signature value has a wrong length.
   * @exception VerificationException If the verification process failed without mathematical result.
   */
  public boolean verify(int keyLength, byte [] timeStampInputMore,
      Date validationDate, boolean addResults, Vector<VerificationResult> verificationResults)
    throws ParseException, VerificationException {

    // A KeyValue mismatch found while parsing fails the verification at once. This path sets
    // neither this.verificationResults nor signedData.
    if (null != validationError) {
      if (null != verificationResults)
        verificationResults.add
          (new VerificationResult (6042, validationError));
      return false;
    }

    if (null == signingCertificate)
      throw new ParseException("Cannot verify, sig cert is null.", 0);

    // Results are cached. A second verify() returns the stored outcome and adds the stored results
    // without recomputing, until clearVerificationResults() is called.
    if (null != this.verificationResults) {

      if (null != verificationResults)
        verificationResults.addAll (this.verificationResults);
      return signatureValid && referencesValid;
    }
    this.verificationResults = new Vector<VerificationResult>();

    final SignatureAlgorithm algorithm = getSignatureAlgorithm();
    final HashAlgorithm hashAlgorithm = algorithm.getHash();
 
    // Hash of SignedInfo:
    final byte[] signedInfoHash = computeSignedInfoDigest (false, hashAlgorithm);

    // Verify signature against the SignedInfo hash:
    EcKeyParams eccParameters = null;
    // A modulus marks an RSA key; otherwise the EC parameters of the certificate are used.
    byte [] modulus = signingCertificate.getModulusBytes();

    if (null != modulus) {
      // This stays 0 unless the SignatureMethod URI is one of the MGF1 URIs.
      int pssSaltLength = 0;
      if (algorithm.isMgf1()) {
        pssSaltLength = hashAlgorithm.getSaltLength();
        Log.logDebug ("Validating a XMLDSig RSA PSS signature with " +
          "hash alg=" + hashAlgorithm.getName() + " and salt length=" + pssSaltLength + ".");
      }
      signatureValid = RsaSignatureScheme.verify (signatureValue, signedInfoHash, pssSaltLength,
        hashAlgorithm.getName(), 
        new RsaPublicKey (new BigInteger (1, modulus),
          new BigInteger (1, signingCertificate.getExponentBytes())));
    }
    else {
      eccParameters = signingCertificate.getKeyParams(); 

      if (null == eccParameters)
        throw new ParseException ("XMLDSig currently only supported with RSA or ECDSA keys.", 0);

      // Get r and s of the plain ECDSA signature:
      final int keyBytes = (eccParameters.getKeyBits() + 7) / 8;
      // A plain ECDSA signature is r followed by s, each (keyBits + 7) / 8 bytes long. A 256-bit
      // key needs 32 + 32 = 64 bytes, a 521-bit key 66 + 66 = 132 bytes.
      if (2 * keyBytes != signatureValue.length)
        throw new ParseException ("Plain ECDSA signature has wrong length " +
          Hex.toHexString (signatureValue), 0);

      final byte [] rBytes = new byte [keyBytes];
      System.arraycopy (signatureValue, 0, rBytes, 0, keyBytes);
      final BigInteger r = new BigInteger (1, rBytes);
      final byte [] sBytes = new byte [keyBytes];
      System.arraycopy (signatureValue, keyBytes, sBytes, 0, keyBytes);
      final BigInteger s = new BigInteger (1, sBytes);
      signatureValid = new EcdsaSignatureScheme (eccParameters.getCurve()).verify
        (r, s, signedInfoHash, eccParameters);
    }
    // A bad signature value does not stop verification here. The references are still checked so
    // that every result is recorded.
    if (! signatureValid) {
      Log.logError ("XML signature does not match SignedInfo (hash: "
        + Hex.toHexString (signedInfoHash) + ").");
    }

    // collects the canonicalized data of all references:
    final ByteArrayOutputStream signedData = new ByteArrayOutputStream();
    
    // Validate all references by transforming the nodes...
    referencesValid = true;
    for (Iterator iterator = referenceIterator(); iterator.hasNext(); ) {
      final SignedReference reference = (SignedReference) iterator.next();
      Log.logTrace("Verifying hash of reference for URI '" + reference.getUri() + "', reference='" +
        reference + "'");
      // Check hash values:
      final byte [] digestValue = reference.getDigestValue();
      XmlNodeSet transformedNodes = reference.applyTransforms (signatureElement, depthFirstCache);
      // An empty transform result throws; it is not treated as an invalid reference.
      if (transformedNodes.isEmpty())
        throw new ParseException ("The result of the transforms is an empty node set.", 0);

      // signedData collects the canonical bytes of every reference in reference order;
      // getSignedData() returns them.
      final byte [] newDigestValue = canonicalizeAndHash (transformedNodes, reference.getDigestAlgorithm (),
        reference.isInclusive(), signedData);
      final boolean referenceValid = ByteArrayUtil.areEqual (digestValue, newDigestValue);

      Log.logTrace ("XML DSig Reference digestValue " + Hex.toHexString(digestValue) + " (" +
        Base64.encode (digestValue) + ")");
      Log.logTrace ("XML DSig Reference new hash    " + Hex.toHexString(newDigestValue));
      if (! referenceValid) {
        Log.logWarning ("DigestValue " + Hex.toHexString (digestValue) +
          " does not match object hash " + Hex.toHexString (newDigestValue) + " of referenced URI '" +
          reference.getUri() + "'.");
        this.verificationResults.add (new VerificationResult (6018));
        referencesValid = false;
      } else {

        Log.logDebug ("DigestValue of '" + reference.getUri() + "' ok");
      }
    } // end loop for all references
    this.signedData = signedData.toByteArray();

    final SignatureScheme signatureScheme =
      eccParameters == null ? new RsaSignatureScheme()
      : new EcdsaSignatureScheme (eccParameters.getCurve());
    // For RSA the size is the key byte count times 8, e.g. 256 bytes give 2048 bits. A field
    // length of -1 marks that no curve applies.
    final int bitLength = eccParameters == null ? signingCertificate.getKeyBytes() << 3
      : eccParameters.getKeyBits();
    final int fieldCurveLength = eccParameters == null ? -1 : eccParameters.getCurve().getField().bitLength();

    this.verificationResults.add
      (new VerificationResult (51, signatureScheme.getName()));
    this.verificationResults.add
      (new VerificationResult (52, Integer.toString (bitLength)));
    this.verificationResults.add
      (new VerificationResult (signatureValid && referencesValid ? 53 : 6019));

    // Check the algorithms for expiration:
    final Date signingTime = getSigningTime();
    // The hash and the signature scheme are both checked against validationDate and signingTime.
    // signingTime is null when the XAdES part has none.
    hashAlgorithm.validate
      (validationDate, signingTime, false, -1, -1, addResults, this.verificationResults);
    signatureScheme.validate
      (validationDate, signingTime, false, bitLength, fieldCurveLength, addResults, this.verificationResults);

    if (null != verificationResults)
      verificationResults.addAll (this.verificationResults);

    return signatureValid && referencesValid;
  } // end verify()

  /**
   * Returns the expiration dates of the hash algorithm and of the key size of the signing certificate.
   * @param keyLength Not used.
   * @throws ParseException If the signing certificate is missing or the signature method cannot be parsed.
   */
  public ExpirationDates getExpirationDates (int keyLength)
    throws ParseException {

    if (null == signingCertificate)
      throw new ParseException
        ("Signer's cert missing, get XML-DSig expiration dates impossible", 0);

    SignatureScheme signatureScheme =
      new RsaSignatureScheme();
    // A key byte count of 0 means there is no RSA key. In that case the ECDSA scheme is used,
    // keyBits takes the EC key size and bitLength the curve's field size. For RSA, 256 bytes give
    // 2048 bits and keyBits stays -1.
    int bitLength = signingCertificate.getKeyBytes() << 3;
    int keyBits = -1;

    if (bitLength == 0) {
      // no RSA key, use the ECDSA key parameters:
      final EcKeyParams eccParameters = signingCertificate.getKeyParams();
      signatureScheme = new EcdsaSignatureScheme (eccParameters.getCurve());
      keyBits = eccParameters.getKeyBits();
      bitLength = eccParameters.getCurve().getField().bitLength();
    }

    return new ExpirationDates (getSignatureAlgorithm().getHash().getOid(),
      signatureScheme.getExpirationInfo (bitLength, keyBits));
  }

  /**
   * Returns the parsed signature time stamps, or <code>null</code> if there are none.
   */
  public TimeStamp [] getSignatureTimeStamps() {
      return signatureTimeStamps;
  }

  /**
   * Returns the signing certificate selected when parsing, or the one set last.
   * @return The signing certificate, or <code>null</code> if none has been set yet.
   */
  public CardSlot getSigningCertificate() {
    return signingCertificate;
  }

  /**
   * XAdES: Adds the SignedProperties/SignedSignatureProperties/SignerRole/CertifiedRoles element
   * with CertifiedRole element(s) to the signature.
   * @param certifiedRoles The DER encoded attribute certificates, or <code>null</code> or an empty
   * array to do nothing. <code>null</code> entries are skipped.
   * @param addNonV2Element If <code>true</code>, the non-V2 elements are created,
   * if <code>false</code>, the V2 elements are created.
   */
  public void addCertifiedRoles (byte [][] certifiedRoles, boolean addNonV2Element) {

    if (null == certifiedRoles || certifiedRoles.length == 0)
      return;

    // Without XAdES properties nothing is added.
    if (qualifyingPropertiesElement != null) {
      
      try {
        final XmlElement signedProperties =
          qualifyingPropertiesElement.findChild (xadesPrefix, "SignedProperties");
        final XmlElement signedSignatureProperties =
          signedProperties.findChild (xadesPrefix, "SignedSignatureProperties");
        // An existing SignerRole is reused; otherwise one is created with the name chosen by
        // addNonV2Element.
        XmlElement signerRole =
          signedSignatureProperties.findChild (xadesPrefix, "SignerRole");
        if (null == signerRole) {
          signerRole = new XmlElement (xadesPrefix, addNonV2Element ? "SignerRole" : "SignerRoleV2");
          signedSignatureProperties.appendChild (signerRole);
        }

        final XmlElement certifiedRolesElement = 
          new XmlElement (xadesPrefix, addNonV2Element ? "CertifiedRoles" : "CertifiedRolesV2");
        // Null entries are skipped, but the CertifiedRoles(V2) element is still added.
        for (int i = 0; i < certifiedRoles.length; i ++) {
          if (certifiedRoles[i] == null)
            continue;
          final XmlElement certifiedRole = new XmlElement (xadesPrefix, "CertifiedRole");
          XmlText roleContentElement;
          try {
            roleContentElement = new XmlText (new String (Base64.encode (certifiedRoles[i], false, true), "UTF-8"));
          }
          catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException ("JVM does not know UTF-8: " + ex.getMessage());
          }
     
          // Non-V2 puts the Base64 text directly into CertifiedRole, while V2 wraps it in
          // X509AttributeCertificate. parseQualifyingProperties() reads both forms.
          if (addNonV2Element)
            certifiedRole.appendChild (roleContentElement);
          else {
            final XmlElement attrCertElement =
              new XmlElement (xadesPrefix, "X509AttributeCertificate");
            certifiedRole.appendChild (attrCertElement);
            attrCertElement.appendChild (roleContentElement);
          }

          certifiedRolesElement.appendChild (certifiedRole);
        }
      
        if (certifiedRoles.length > 0)
          signerRole.appendChild (certifiedRolesElement);
      } catch (ParseException ex) {
        Log.logError ("Unable to get SignedProperties: " + ex.getMessage());
      }
    }
  }

  /**
   * Sets the signing certificate and inserts
   * SignedProperties/SignedSignatureProperties/SigningCertificate(V2)/Cert with CertDigest and,
   * for the non-V2 element, IssuerSerial.
   * @param addNonV2Element If <code>true</code>, the SigningCertificate element is filled,
   * if <code>false</code>, the SigningCertificateV2 element.
   */
  public void addSigningCertificate (CardSlot signingCertificate, boolean addNonV2Element) {

    // The field is set even when there are no XAdES properties.
    this.signingCertificate = signingCertificate;

    if (null != qualifyingPropertiesElement) {
      try {
        XmlElement signedProperties =
          qualifyingPropertiesElement.findChild (xadesPrefix, "SignedProperties");
        final XmlElement signedSignatureProperties =
          signedProperties.findChild (xadesPrefix, "SignedSignatureProperties");
        final XmlElement signingCertificateElement =
          signedSignatureProperties.findChild (xadesPrefix, addNonV2Element ? "SigningCertificate" : "SigningCertificateV2");

        // Nothing is added when the constructor created the other variant of the element.
        if (null != signingCertificateElement) {
          final XmlElement certElement = new XmlElement (xadesPrefix, "Cert");
          final XmlElement certDigestMethodElement = new XmlElement (dsigPrefix, "DigestMethod");
          final XmlElement digestValueElement = new XmlElement (dsigPrefix, "DigestValue");
          try {
            // The digest covers the whole encoded certificate, and the DigestMethod URI comes from
            // the same digest object.
            byte [] signingCertEncoded = signingCertificate.getEncoded();
            final Sha256 digestAlgorithm = new Sha256 ();
            digestAlgorithm.reset();
            digestAlgorithm.update (signingCertEncoded);
            final XmlText digestValueText =
              new XmlText (new String
                  (Base64.encode (digestAlgorithm.digest(), false), "UTF-8"));
            digestValueElement.appendChild (digestValueText);

            certDigestMethodElement.setAttribute ("Algorithm", digestAlgorithm.getAlgorithmUri());
          }
          catch (IOException ex) {
            // After an encoding error the Cert is still added, with an empty DigestValue and a
            // DigestMethod without Algorithm.
            Log.logError ("Error calculating digest of signers cert: " + ex.getMessage());
            Log.logError (ex, "error calculating digest of signers cert");
          }

          final XmlElement certDigestElement = new XmlElement (xadesPrefix, "CertDigest");
          certDigestElement.appendChild (certDigestMethodElement);
          certDigestElement.appendChild (digestValueElement);

          certElement.appendChild (certDigestElement);

          // IssuerSerial is only written for the non-V2 element.
          if (addNonV2Element) {
            // IssuerSerial element:

            final XmlElement issuerNameElement =
              new XmlElement (dsigPrefix, "X509IssuerName");
            final XmlElement serialNumberElement =
              new XmlElement (dsigPrefix, "X509SerialNumber");

            issuerNameElement.appendChild (new XmlText (signingCertificate.getIssuerName().getName()));
            serialNumberElement.appendChild (new XmlText (String.valueOf (signingCertificate.getSerialNumber())));

            final XmlElement issuerSerialElement =
              new XmlElement (xadesPrefix, "IssuerSerial");
            issuerSerialElement.appendChild (issuerNameElement);
            issuerSerialElement.appendChild (serialNumberElement);

            certElement.appendChild (issuerSerialElement);
          }

          signingCertificateElement.appendChild (certElement);
        }
      }
      catch (ParseException ex) {
        Log.logError ("Could not add XML signing cert: " + ex.getMessage());
        Log.logError (ex);
      }
    }
  }


  //
  // GETTERS:
  //
  
  public XmlElement getSignatureElement() {
    return signatureElement;
  }
  
  /** Returns the decoded content of the SignatureValue element. */
  public byte[] getSignatureValue()
    throws ParseException {
    // This reads the element's text rather than the field, so it reflects what is in the XML.
    return decodeBase64 (getSignatureElement().findChild (null, "SignatureValue").getFirstChild().getValue());
  }

  /** Returns an ID made of <code>prefix</code> and the current time in milliseconds. */
  public static String generateId (String prefix) {
    if (prefix == null) prefix = "XmlDSig";
    // Ids have millisecond resolution. Two ids with the same prefix made in the same millisecond
    // are equal; "ref-id" gives ref-id-<millis>.
    return prefix + "-" + String.valueOf(System.currentTimeMillis());
  }

  /**
   * Canonicalizes the node set and hashes the result.
   * @param canonicalXmlNodes The nodes to canonicalize; the first node must be an element.
   * @param hashAlgorithm The hash algorithm to use.
   * @param inclusive If <code>true</code>, inclusive canonicalization is applied, exclusive otherwise.
   * @param canonicalizedOutput If non-null, the canonicalized bytes are written to it as well.
   */
  private final byte[] canonicalizeAndHash (XmlNodeSet canonicalXmlNodes,
      HashAlgorithm hashAlgorithm, boolean inclusive, ByteArrayOutputStream canonicalizedOutput) 
    throws ParseException {

    // The hash object is reused across calls, since SignatureAlgorithm keeps one instance, so it
    // must be reset first.
    hashAlgorithm.reset();
    try {
      long start = System.currentTimeMillis();

      Log.logDebug ("Start calculating canonicalized Hash.");

      // Canonicalize the nodes to an output stream:
      HashMap replacementHash = new HashMap();
      final ByteArrayOutputStream canonicalization =
        new ByteArrayOutputStream();
      BufferedWriter bufferedWriter =
        new BufferedWriter (new OutputStreamWriter (canonicalization, encoding));
      // Node 0 must be an XmlElement. The nodes in the set are canonicalized from the whole tree
      // it is in.
      final XmlElement documentElement = (XmlElement) canonicalXmlNodes.getNode (0);
      final int canonicalizationMode = inclusive ? 2 : 3;
      documentElement.canonicalize (bufferedWriter, canonicalXmlNodes, replacementHash, canonicalizationMode);
      // Closing flushes the BufferedWriter and the OutputStreamWriter; calling toByteArray()
      // before this would miss buffered characters.
      bufferedWriter.close();
      byte [] canonicalBytes = canonicalization.toByteArray();

      Log.logDebug ("Getting Canonicalized Hash done in " + (System.currentTimeMillis() - start) + "ms.");

      start = System.currentTimeMillis();

      hashAlgorithm.update (canonicalBytes);

      // The caller's stream receives exactly the bytes that were hashed.
      if (null != canonicalizedOutput) canonicalizedOutput.write (canonicalBytes);

      Log.logDebug ("Calculating hash over canonicalized hash done in " + (System.currentTimeMillis() - start) + "ms.");
    }
    catch (Exception ex) {
      Log.logError (ex);
      throw new ParseException
        ("UTF-8 encoding for hash output failed: " + ex.getMessage(), 0);
    }
    return hashAlgorithm.digest();
  } // end canonicalizeAndHash()

  /** Decodes base64, retrying with normalized text without whitespace if the first attempt fails. */
  private final byte[] decodeBase64 (final String encodedBytes) {

    byte [] returnedBytes;
    try {
      // If the retry also fails after normalizing and removing all whitespace, its
      // IllegalArgumentException reaches the caller.
      returnedBytes = Base64.decode (encodedBytes);
    }
    catch (IllegalArgumentException ex) {
      // In this case, strip blanks as well:
      returnedBytes = Base64.decode
        (StringUtil.normalize (encodedBytes).replaceAll ("\\s", ""));
    }
    return returnedBytes;
  }

  /**
   * Parses the signed and unsigned XAdES properties. Use getter methods to access the data.
   * @throws ParseException
   */
  private final void parseQualifyingProperties()
    throws ParseException {

    //  SignedProperties:
    final XmlElement signedPropertiesElement =
      qualifyingPropertiesElement.findChild(xadesPrefix, "SignedProperties");
    if (null != signedPropertiesElement) {
      //  SignedSignatureProperties:
      final XmlElement signedSignaturePropertiesElement =
        signedPropertiesElement.findChild(xadesPrefix, "SignedSignatureProperties");
      if (null != signedSignaturePropertiesElement) {

        // SigningTime:
        final String signingTime = "SigningTime";
        final XmlElement signingTimeElement =
          signedSignaturePropertiesElement.findChild(xadesPrefix, signingTime);
        if (null == signingTimeElement)
          Log.logDebug("No " + signingTime + " found in XAdES QualifyingProperties");
        else {
          String timeAsString = signingTimeElement.getTextContent().trim();
          try {
            // The date may start with a minus sign.
            int i = timeAsString.charAt (0) == '-' ? 20 : 19;
            String precision = "";
            // The loop adds one S per character from the dot on, the dot included, and
            // substring(1) drops the extra one. For ".123" that gives SSSS, then ".SSS", and i
            // ends just after the last digit, at the start of the time zone.
            if (i < timeAsString.length() && timeAsString.charAt (i) == '.')
              do {
                i ++;
                precision += "S";
              } while (i < timeAsString.length() && Character.isDigit (timeAsString.charAt (i)));
            precision = (precision.length() > 0 ? "." + precision.substring (1) : "");
            boolean isUtc = false;
            boolean hasOffset = false;
            if (i < timeAsString.length())
              switch (timeAsString.charAt (i)) {
                case 'Z':
                  isUtc = true;
                  // Z must be the last character; anything after it is rejected.
                  if (i != timeAsString.length() - 1)
                    throw new ParseException ("Illegal time zone in " + timeAsString, 0);
                break;

                case '+':
                case '-':
                  hasOffset = true;
                break;

                // After the seconds and an optional fraction, only Z, + or - may follow. A string
                // that ends there is parsed without a zone.
                default:
                  throw new ParseException ("Illegal character at time zone start index in " + timeAsString, 0);
              }

            String parseAbleDate;
            // For "+01:00" starting at i, substring(0, i + 3) keeps "+01" and substring(i + 4)
            // keeps "00", which gives "+0100" for the Z pattern letter.
            if (hasOffset) {
              // Remove the colon of the offset so that it can be parsed with "Z":
              parseAbleDate = timeAsString.substring (0, i + 3) + timeAsString.substring (i + 4);
            }
            else if (isUtc) parseAbleDate = timeAsString.substring (0, i);
            else parseAbleDate = timeAsString;
            final SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss" + precision +
              (hasOffset ? "Z" : ""));
            this.signingTime = formatter.parse (parseAbleDate);
          }
          catch (ParseException ex) {
            Log.logWarning("XML signing time '" + timeAsString + "' could not be parsed: " +
              ex.getMessage());
            Log.logError (ex);
          }
        }

        // SigningCertificate / SigningCertificateV2:
        XmlElement signingCertificateElement =
          signedSignaturePropertiesElement.findChild (xadesPrefix, "SigningCertificateV2");
        // SigningCertificateV2 is preferred; the non-V2 element is only read when V2 is absent.
        if (null == signingCertificateElement) {
          signingCertificateElement =
            signedSignaturePropertiesElement.findChild (xadesPrefix, "SigningCertificate");
        }
        
        if (null != signingCertificateElement) {
          // Cert:
          final XmlElement [] cert = signingCertificateElement.findChildren (xadesPrefix, "Cert");
          // Only the first Cert is used. Its digest later picks the signing certificate among
          // several.
          if (null != cert && cert.length > 0) {

            // CertDigest:
            final XmlElement certDigestElement = cert[0].findChild (xadesPrefix, "CertDigest");
            if (null != certDigestElement) {
              // DigestMethod:
              final XmlElement digestMethodElement =
                certDigestElement.findChild (dsigPrefix, "DigestMethod");
              if (null == digestMethodElement)
                throw new ParseException
                  ("DigestMethod missing in SigningCertificate(V2)", 0);
              String methodAlgorithm = digestMethodElement.getAttribute ("Algorithm");
              if (null == methodAlgorithm) {
                throw new ParseException
                  ("Algorithm attribute missing in digest method node in SigningCertificate(V2).", 0);
              }

              // DigestValue:
              final XmlElement digestValueElement =
                certDigestElement.findChild (dsigPrefix, "DigestValue");
              if (null == digestValueElement)
                throw new ParseException
                  ("DigestValue missing in SigningCertificate(V2)", 0);
              String digestValueString = digestValueElement.getTextValue();
              if (null == digestValueString) {
                throw new ParseException ("Base64 digest value missing in SigningCertificate(V2).", 0);
              }
              // Base64-decode:
              signingCertDigest = decodeBase64 (digestValueString);
              // The DigestMethod URI selects the hash that selectSigningCertificate() applies to
              // each candidate.
              certDigestAlgorithm = HashAlgorithmFactory.getByUri (methodAlgorithm);
            }
          }
        }

        // SignatureProductionPlaceV2:
        final XmlElement signatureProductionPlaceElementV2 = signedSignaturePropertiesElement.findChild
          (xadesPrefix, "SignatureProductionPlaceV2");
        if (null != signatureProductionPlaceElementV2) {
          final XmlElement cityElement = signatureProductionPlaceElementV2.findChild
            (xadesPrefix, "City");

          final XmlElement streetAddressElement = signatureProductionPlaceElementV2.findChild
            (xadesPrefix, "StreetAddress");
          final XmlElement stateOrProvinceElement = signatureProductionPlaceElementV2.findChild
            (xadesPrefix, "StateOrProvince");
          final XmlElement postalCodeElement = signatureProductionPlaceElementV2.findChild
            (xadesPrefix, "PostalCode");
          final XmlElement countryElement = signatureProductionPlaceElementV2.findChild
            (xadesPrefix, "CountryName");

          // Parts are joined with ", " in the order country, postal code, city, state or province,
          // street; country X and city Y give "X, Y". Only the V2 element is read.
          final StringBuffer signaturePlaceBuffer = new StringBuffer();
          if (null != countryElement)
            signaturePlaceBuffer.append(countryElement.getTextValue());
          if (null != postalCodeElement) {
            if (signaturePlaceBuffer.length() > 0)
              signaturePlaceBuffer.append(", ");
            signaturePlaceBuffer.append(postalCodeElement.getTextValue());
          }
          if (null != cityElement) {
            if (signaturePlaceBuffer.length() > 0)
              signaturePlaceBuffer.append(", ");
            signaturePlaceBuffer.append(cityElement.getTextValue());
          }
          if (null != stateOrProvinceElement) {
            if (signaturePlaceBuffer.length() > 0)
              signaturePlaceBuffer.append(", ");
            signaturePlaceBuffer.append(stateOrProvinceElement.getTextValue());
          }
          if (null != streetAddressElement) {
            if (signaturePlaceBuffer.length() > 0)
              signaturePlaceBuffer.append(", ");
            signaturePlaceBuffer.append(streetAddressElement.getTextValue());
          }
          signaturePlace = signaturePlaceBuffer.toString();
        } // end signature production place V2

        //SignerRole / SignerRoleV2:
        
        XmlElement signerRoleElement =
          signedSignaturePropertiesElement.findChild(xadesPrefix, "SignerRoleV2");
        // SignerRoleV2 is preferred over SignerRole.
        if (null == signerRoleElement)
          signerRoleElement =
            signedSignaturePropertiesElement.findChild(xadesPrefix, "SignerRole");
        if (null != signerRoleElement) {
          // ClaimedRoles:

          final XmlElement claimedRolesElement =
            signerRoleElement.findChild (null, "ClaimedRoles");
          if (null != claimedRolesElement) {

            final XmlElement [] claimedRole =
              claimedRolesElement.findChildren (xadesPrefix, "ClaimedRole");
            // Each claimed role is followed by one space, e.g. roles a and b give "a b ".
            claimedRoles = "";
            if (null != claimedRole)
              for (int i = 0; i < claimedRole.length; i ++)
                claimedRoles += claimedRole[i].getTextContent() + " ";
          }

          // CertifiedRoles / CertifiedRolesV2:

          LinkedList certifiedRolesList = new LinkedList();

          XmlElement certifiedRolesElement =
            signerRoleElement.findChild (xadesPrefix, "CertifiedRolesV2");
          if (null == certifiedRolesElement) {
            certifiedRolesElement =
              signerRoleElement.findChild (xadesPrefix, "CertifiedRoles");
          }

          if (null != certifiedRolesElement) {
            final XmlElement [] certifiedRole =
              certifiedRolesElement.findChildren (xadesPrefix, "CertifiedRole");

            if (null != certifiedRole)
            for (int i = 0; i < certifiedRole.length; i ++) {
              // CertifiedRole contains the base64 encoded certificate directly
              // or inside an X509AttributeCertificate child element.
              String certRoleString;
              final Iterator childIterator = certifiedRole[i].childIterator();
              // With no child element, the Base64 text sits directly in CertifiedRole. Otherwise the
              // only child element must be X509AttributeCertificate.
              if (! childIterator.hasNext()) {
                // base64 encoded:
                certRoleString = certifiedRole[i].getTextValue();
                if (null == certRoleString)
                  throw new ParseException
                    ("CertifiedRole in SignerRole(V2) is empty.", 0);
              }
              else {
                // additional element in between:
                XmlElement childElement = (XmlElement) childIterator.next();
                if (! "X509AttributeCertificate".equals (childElement.getLocalName()))
                  throw new ParseException
                    ("CertifiedRole in SignerRole(V2) contains the unsupported " + childElement.getLocalName(),
                      0);
                certRoleString = childElement.getTextValue();
              }
              if (null != certRoleString) {
                try {
                  // An undecodable certificate is logged and skipped, and the remaining roles are
                  // still read.
                  certifiedRolesList.add (new AttributeCertificate (decodeBase64 (certRoleString)));
                }
                catch (Exception ex) {
                  Log.logWarning("Unable to get attribute certificates from SignerRole: " + ex.getMessage());
                  Log.logError (ex);
                }
              }

              // This check runs after the first child element has been read, so a second one rejects
              // the whole signature.
              if (childIterator.hasNext())
                throw new ParseException
                  ("CertifiedRole in SignerRole(V2) has more than one child.", 0); 
            }
            // The result is an empty array, not null, when CertifiedRoles exists but no
            // certificate could be read.
            certifiedRoles = (AttributeCertificate [])
              certifiedRolesList.toArray (new AttributeCertificate [certifiedRolesList.size()]);
              // Assign empty array in case the list is empty.
          } // end if (null != certifiedRolesElement)

          // Check unsupported:
          if (null != signerRoleElement.findChildren (xadesPrefix, "SignedAssertions"))
            throw new ParseException
              ("signedAssertions not supported in SignerRole(V2)", 0);

        } // end signer role

      } // end if SignedSignatureProperties exists
    } // end if SignedProperties exists

    // UnsignedProperties:

    XmlElement unsignedPropertiesElement =
      qualifyingPropertiesElement.findChild(xadesPrefix, "UnsignedProperties");
    if (null != unsignedPropertiesElement) {
      //  UnsignedSignatureProperties:

      XmlElement unsignedSignaturePropertiesElement =
        unsignedPropertiesElement.findChild (xadesPrefix, "UnsignedSignatureProperties");
      if (null != unsignedSignaturePropertiesElement) {

        //  SignatureTimeStamp:
        final XmlElement [] timeStampElement =
          unsignedSignaturePropertiesElement.findChildren (xadesPrefix, "SignatureTimeStamp");
        if (null != timeStampElement) {
          LinkedList timeStampList = new LinkedList();

          for (int i = 0; i < timeStampElement.length; i ++) {

            // encapsulated TimeStamp token:
            final XmlElement encapsulatedTimeStampElement = timeStampElement[i].findChild
              (xadesPrefix, "EncapsulatedTimeStamp");
            // Every SignatureTimeStamp needs an EncapsulatedTimeStamp. An empty one is skipped,
            // and one that cannot be parsed throws.
            if (null == encapsulatedTimeStampElement)
              throw new ParseException ("EncapsulatedTimeStamp missing in SignatureTimeStamp", 0);
            String tsTokenBase64 = encapsulatedTimeStampElement.getTextValue();
            if (null != tsTokenBase64) {
              try {
                timeStampList.add (new TimeStamp
                  ((Asn1Object) Asn1Decoder.decode (decodeBase64 (tsTokenBase64))));
              }
              catch (Exception ex) {
                Log.logError (ex);
                throw new ParseException
                  ("Could not parse the SignatureTimeStamp: " + ex.getMessage(), 0);
              }
            }

            // CanonicalizationMethod

            final XmlElement canonicalizationMethodElement =
              timeStampElement[i].findChild(dsigPrefix, "CanonicalizationMethod");
            final boolean isInclusive;
            // A missing CanonicalizationMethod counts as inclusive.
            if (null == canonicalizationMethodElement) {
              isInclusive = true;
              Log.logWarning
                ("CanonicalizationMethod missing in SignatureTimeStamp. Will try " +
                  "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
            }
            else {
              final Boolean isInclusiveObj = parseCanonicalization (canonicalizationMethodElement);
              if (null == isInclusiveObj)
                throw new ParseException
                  ("Unknown canonicalization method algorithm found in SignatureTimeStamp: " + 
                    canonicalizationMethodElement, 0);
              isInclusive = isInclusiveObj.booleanValue();
            }
            if (isInclusive)
              Log.logWarning
                ("Inclusive canonicalization for timestamps not supported, but will try validation anyway.");

          } // end for loop over timestamps

          // The result is null, not an empty array, when no token was read.
          signatureTimeStamps = timeStampList.isEmpty() ? null : (TimeStamp [])
              timeStampList.toArray (new TimeStamp [timeStampList.size()]);
        } // end if SignatureTimestamp exists

        // CertificateValues:
        final XmlElement certificateValuesElement =
          unsignedSignaturePropertiesElement.findChild
          (xadesPrefix, "CertificateValues");
        // CertificateValues and AttrAuthoritiesCertValues both add to caCertificates, which
        // selectSigningCertificate() chooses from.
        if (null != certificateValuesElement) {
          parseCertificateValues (certificateValuesElement);
        }

        // AttrAuthoritiesCertValues:
        final XmlElement attrAuthoritiesCertValuesElement =
          unsignedSignaturePropertiesElement.findChild
          (xadesPrefix, "AttrAuthoritiesCertValues");
        if (null != attrAuthoritiesCertValuesElement) {
          parseCertificateValues (attrAuthoritiesCertValuesElement);
        }

        // RevocationValues:
        final XmlElement revocationValuesElement =
          unsignedSignaturePropertiesElement.findChild
          (xadesPrefix, "RevocationValues");
        if (null != revocationValuesElement) {
          parseRevocationValues (revocationValuesElement);
        }

        // AttributeRevocationValues:
        final XmlElement attributeRevocationValuesElement =
          unsignedSignaturePropertiesElement.findChild
          (xadesPrefix, "AttributeRevocationValues");
        if (null != attributeRevocationValuesElement) {
          parseRevocationValues (attributeRevocationValuesElement);
        }
          
      } // if unsigned signature properties != null
    } // end if unsigned properties != null
  } // end parseQualifyingProperties


  /**
   * Parses the CertificateValues or AttrAuthoritiesCertValues element and adds the
   * certificates to {@link #caCertificates}.
   * @throws ParseException If a certificate cannot be parsed.
   */
  private final void parseCertificateValues (XmlElement certificateValuesElement)
    throws ParseException {

    final XmlElement [] encapsulatedCertElement = 
      certificateValuesElement.findChildren (xadesPrefix, "EncapsulatedX509Certificate");
 
    if (null != encapsulatedCertElement) {
      for (XmlElement certElement :encapsulatedCertElement) {
        String certBase64 = certElement.getTextValue();
        if (null != certBase64) {
          CardSlot caCert;
          try {
            caCert = new CardSlot
              ((Asn1Object) Asn1Decoder.decode (decodeBase64 (certBase64)));
          }
          catch (Exception ex) {
            Log.logError (ex);
            throw new ParseException
              ("Could not parse a XAdES CA certificate " + ex.getMessage(), 0);
          }
          caCertificates.add (caCert);
        }
      }
    }
  } // end parseCertificateValues()


  /**
   * Parses the OCSP responses of the RevocationValues or AttributeRevocationValues element and
   * stores each one for the certificate it belongs to.
   * @param revocationValuesElement Element node to parse, RevocationValues or AttributeRevocationValues.
   * @throws ParseException If an OCSP response cannot be parsed.
   */
  private final void parseRevocationValues (XmlElement revocationValuesElement)
    throws ParseException {
    
    final XmlElement ocspValuesElement = revocationValuesElement.findChild
      (xadesPrefix, "OCSPValues");
    if (null != ocspValuesElement) {

      final XmlElement [] encapsulatedOcspElement = 
        ocspValuesElement.findChildren (xadesPrefix, "EncapsulatedOCSPValue");
      if (null != encapsulatedOcspElement) { 

        for (XmlElement ocspEncapsulatedElement : encapsulatedOcspElement) {
          final String base64Der = ocspEncapsulatedElement.getTextValue ();
          if (null != base64Der) {

            // Parse the OCSP response:
            OcspResponse ocspResponse;
            try {
              ocspResponse = new OcspResponse
                ((Asn1Object) Asn1Decoder.decode (decodeBase64 (base64Der)), false);
            }
            catch (Exception ex) {
              Log.logError (ex);
              throw new ParseException
                ("Could not parse the OCSP response: " + ex.getMessage(), 0);
            }
          
            // Assign the OCSP response to a certificate or an attribute certificate:
            
            SingleResponse [] singleResponses = ocspResponse.getSingleResponses();
            // Only responses with exactly one SingleResponse are assigned; all others are logged
            // and ignored.
            if (null == singleResponses)
              Log.logWarning ("Ignoring OCSP response in XAdES " +
                "since there is no cert status in it: " + ocspResponse.toString());
            else if (singleResponses.length != 1)
              Log.logWarning ("Ignoring OCSP response in XAdES " +
                "since there are " + singleResponses.length +
                " cert status in it: " + ocspResponse.toString());
            else if (null == caCertificates && null == certifiedRoles)
              Log.logWarning ("Ignoring OCSP response in XAdES " +
                "since there are no certificates to assign them to.");
            else {
              SingleResponse singleResponse = singleResponses[0];
              if (null != caCertificates) {
                // Find the certificate this status belongs to:

                synchronized (caCertificates) {
                  // The first matching certificate gets the response, which is then also tried
                  // against the attribute certificates.
                  for (Iterator iterator = caCertificates.iterator(); iterator.hasNext(); ) {
                    CertId certId = (CertId) iterator.next();
                    if (matchOcspToCertificate (singleResponse, ocspResponse, certId))
                      break;
                  }
                }
              }

              if (null != certifiedRoles) {
                // Find the attribute certificate this status belongs to:
                
                for (AttributeCertificate attributeCertificate : certifiedRoles) {
                  if (matchOcspToCertificate (singleResponse, ocspResponse, attributeCertificate))
                    break;
                }
              }
                    
            } // end select cert
          } // end if OCSP response exists
        } // end for loop
      } // end if OCSP values exist
    } // end if ocsp values element != null
  } // end parseRevocationValues()
  


  /**
   * Stores the OCSP response for <code>certId</code> if the serial number and the issuer name hash
   * of the single response match the certificate.
   * @param singleResponse The single response of the OCSP response.
   * @param ocspResponse The OCSP response to be stored.
   * @param certId The certificate to compare with.
   * @return <code>true</code> if the response matched and was stored.
   */
  private final boolean matchOcspToCertificate (SingleResponse singleResponse,
      OcspResponse ocspResponse, CertId certId) {

    OcspCertId ocspCertId = singleResponse.getCertId();
            
    // The serial number is compared first, then the hash of the certificate's encoded issuer name,
    // computed with the hash algorithm of the OCSP CertId.
    if (ocspCertId.getSerialNumber().equals (certId.getSerialNumber())) {
                    
      // Calculate the Hash:
      HashAlgorithm hashAlgorithm;
      try {
        hashAlgorithm = HashAlgorithmFactory.getByOid (ocspCertId.getHashAlgorithm().getOid());
      }
      catch (UnsupportedAlgorithmException ex) {
        Log.logWarning
          ("Unsupported hash algorithm in OCSP response to assign to a base certificate.");
        Log.logError (ex);
        return false;
      }
              
      try {
        hashAlgorithm.update (certId.getIssuerName().getEncoded());
      }
      catch (Exception ex) {
        Log.logWarning ("Ignoring OCSP response in XAdES due to issuer name error: " + 
                ex.getMessage());
      }
        
      if (ByteArrayUtil.areEqual (hashAlgorithm.digest(), ocspCertId.getIssuerNameHash())) {
        // The response is stored under the certificate's encoding.
        ocspStore.store (certId.getEncoded(), ocspResponse.getEncoded());
        return true;
      }
    }

    return false;
  } // end matchOcspToCertificate



  /**
   * Adds the certificates of all X509Data children of <code>keyInfoElement</code> to
   * {@link #caCertificates} and stores the X509SubjectName element, if any.
   * @return <code>true</code> if an X509Data element exists.
   */
  private final boolean parseKeyInfo (XmlElement keyInfoElement)
    throws ParseException {

    final XmlElement [] x509Data = keyInfoElement.findChildren(null, "X509Data");
    // The result is false only when there is no X509Data; X509Data without certificates still
    // returns true.
    if (null == x509Data)
      return false;

    for (int i = 0; i < x509Data.length; i ++) {

      // Get the certificates:

      XmlElement [] x509CertificateElement =
        x509Data[i].findChildren(null, "X509Certificate");
      if (null != x509CertificateElement) {

        for (int j = 0; j < x509CertificateElement.length; j ++) {

          String base64Der = x509CertificateElement[j].getTextContent();

          if (null == base64Der)
            throw new ParseException("X509Certificate has no content", 0);
          byte[] certificateBytes = decodeBase64 (base64Der);
          CardSlot certificate;
          try {
            certificate = new CardSlot (certificateBytes);
          } catch (Exception ex) {
            Log.logError (ex);
            throw new ParseException
              ("X509Cert is unreadable: " + ex.toString(), 0);
          }

          caCertificates.add (certificate);
        } // end for loop over all certs
      } // end if (null != x509CertificateElement)

      // Get the subject name:

      XmlElement [] x509SubjectNameElement =
        x509Data[i].findChildren(null, "X509SubjectName");
      if (null != x509SubjectNameElement && x509SubjectNameElement.length > 0) {
        // x509SubjectName persists across calls, so a second X509SubjectName anywhere fails
        // parsing.
        if (null != x509SubjectName)
          throw new ParseException
            ("Found several X509SubjectName in X509Data.", 0);
        x509SubjectName = x509SubjectNameElement[0];
      }
    }
    return true;
  } // end parseKeyInfo()



  /**
   * After {@link #parseKeyInfo(XmlElement)}, returns the only certificate, or selects the cert
   * that matches the certificate digest of SigningCertificate(V2) or the CN of the X509SubjectName.
   * @throws ParseException If there is not exactly one matching cert.
   */
  private final CardSlot selectSigningCertificate()
    throws ParseException {

    // A single certificate is returned without comparing it to the digest or the subject name.
    switch (caCertificates.size()) {
      case 0: throw new ParseException
                ("No X509Certificate found in any X509Data", 0);
      case 1:  // return the only cert found
               // Collections.synchronizedSet requires holding the set's lock while iterating it.
               synchronized (caCertificates) {
                 return caCertificates.iterator().next();
               }
    }

    // With several certificates, the SigningCertificate(V2) digest or the X509SubjectName is
    // needed to choose among them.
    if (null == x509SubjectName && null == signingCertDigest)
      throw new ParseException
        ("Found several X509Certificate, but no X509SubjectName in any " +
          "X509Data below KeyInfo nor a SigningCertificate(V2)", 0);

    CardSlot signingCertificate = null;
 
    // The set's lock is held for the whole iteration, as synchronizedSet requires.
    synchronized (caCertificates) {
      for (Iterator iterator = caCertificates.iterator(); iterator.hasNext(); ) {
        CardSlot candidate = (CardSlot) iterator.next();
        // A digest match returns at once and wins over the subject name. certDigestAlgorithm is
        // reset because the same object hashes every candidate.
        if (null != certDigestAlgorithm && null != signingCertDigest) {
          certDigestAlgorithm.reset();
          certDigestAlgorithm.update (candidate.getEncoded());
          if (ByteArrayUtil.areEqual (signingCertDigest, certDigestAlgorithm.digest())) {
            return candidate;
          }
        }

        if (null != x509SubjectName) {
          String commonName = candidate.getSubjectName().getCommonName();

          // RDN parsing; a token without '=' continues the previous RDN:
          String rdnValue = null;
          String rdnAttribute = null;
          String previousRdn = null;
          // A token without '=' is joined to the last token that had one. For "CN=a, b, O=c", the
          // token " b" becomes "CN=a, b", so a common name containing a comma still compares
          // whole.
          for (StringTokenizer rdnToken = new StringTokenizer (x509SubjectName.getText(), ",");
            rdnToken.hasMoreTokens();) {
            final String token = rdnToken.nextToken();
            String trimmedToken = token.trim();
            int index = trimmedToken.indexOf ('=');
            if (index < 0) {
              trimmedToken = previousRdn = previousRdn + "," + token;
              trimmedToken = trimmedToken.trim();
              index = trimmedToken.indexOf ('=');
            }
            else previousRdn = token;

            // index > 0 and index < length - 1 require a non-empty attribute name and a non-empty
            // value.
            if (index > 0 && index < trimmedToken.length() - 1) {
              // key, equal sign and value exist.
              
              rdnAttribute = trimmedToken.substring (0, index).trim();
              rdnValue = trimmedToken.substring (index + 1).trim();

              // Strip a leading and a trailing quote:
              if (rdnValue.startsWith ("\"")) rdnValue = rdnValue.substring (1);
              if (rdnValue.endsWith ("\"") && rdnValue.length() > 1)
                rdnValue = rdnValue.substring (0, rdnValue.length() - 1);

              // Only the CommonName RDN is compared:
              if (rdnAttribute.equalsIgnoreCase ("CN") && rdnValue.equals (commonName)) {
                // match found, but check for second match
                if (null != signingCertificate)
                  throw new ParseException
                    ("Several of the X509Certificate match the X509SubjectName below KeyInfo", 0);
                // A second CN match among the certificates fails parsing instead of picking one of
                // them.
                signingCertificate = candidate;
              }
            } // endif match found
          } // end for tokens
        }
      } // end for certs
    }
    if (null == signingCertificate)
      throw new ParseException
        ("None of the X509Certificate matches the X509SubjectName or the certificate hash below KeyInfo", 0);

    return signingCertificate;
  } // end selectSigningCertificate


  /**
   * Creates a new enveloped signature below the element selected by <code>parentPath</code> and
   * returns the transformed nodes of its references.
   * @param documentElement The document root.
   * @param parentPath The XPath of the parent of the signature node, or <code>null</code> to use
   * <code>documentElement</code>.
   * @param xPathFilter XPath filters of the reference, or <code>null</code>.
   * @param hashAlgorithmId The identifier of the hash algorithm.
   * @param keyType "rsa" for RSA, otherwise ECDSA.
   */
  public static XmlNodeSet getEnvelopedTransformNodes (XmlElement documentElement, final String parentPath,
      XPathTransformFilter [] xPathFilter, final String hashAlgorithmId, String keyType)
    throws ParseException {

    XmlElement parentElement;
    if (null == parentPath)
      parentElement = documentElement;
    else {
      try {
        parentElement = XPathUtil.selectElement (documentElement, parentPath);
      } catch (Exception ex) {
        throw new ParseException
          ("The XPath of the parent of the sig node \"" + parentPath +
            "\" could not be evaluated.", 0);
      }
      if (null == parentElement)
        throw new ParseException
          ("The XPath of the parent of the sig node \"" + parentPath +
            "\" did not select any element node.", 0);
    }

    // hashAlgorithmId is an OID or a name such as DocumentViewPanel's default "sha256".
    final HashAlgorithm hashAlgorithm = HashAlgorithmFactory.getByOidOrName (hashAlgorithmId);
    boolean mgf1 = false;
    final String elementId = "";
    boolean useXades = true;
    boolean signingCertificateV2 = true;
    String referenceId = XadesSignature.generateId ("ref-id");
    // referenceId is passed as objectReferenceId, so DataObjectFormat refers to
    // "#ref-id-<millis>", while the Signature gets a generated XmlDSig id.
    XadesSignature signature = new XadesSignature
      (null, null, referenceId,
            hashAlgorithm, mgf1, keyType, new Date(), useXades, signingCertificateV2);
    // The signature is attached before addReference(), which builds the id map from the signature
    // element's node container.
    parentElement.appendChild (signature.getSignatureElement());
    signature.addReference (elementId, referenceId, "",
      hashAlgorithm, SignedReference.TransformType.ENVELOPED_SIG, xPathFilter);

    XmlNodeSet contentToBeSigned = new XmlNodeSet();
    for (Iterator i = signature.referenceIterator(); i.hasNext();) {
      XmlNodeSet nodes = ((SignedReference) i.next()).getTransformedNodes();
      if (nodes.isEmpty())
        throw new ParseException
          ("The result of the transforms is an empty node set.", 0);
      // Only the first node of each reference's transformed set is returned.
      contentToBeSigned.addNode (nodes.getNode(0));
    }

    return contentToBeSigned;
  } // end getEnvelopedTransformNodes()

  /**
   * Returns the canonicalized reference data collected in verify(), running verify() first if needed.
   * Returns null if verification fails with an exception.
   */
  public byte [] getSignedData() {

    // verify() runs with no validation date and no result list. If it throws or returns early on a
    // KeyValue error, null is returned.
    if (null == signedData)
      try {
        verify (0, null, null, false, null);
      } catch (Exception ex) {
        Log.logError ("Cannot get to be signed XML data: " + ex.getMessage());
        Log.logError (ex);
      }
    return signedData;
  }

  /** @return null if no signing time is given in the signature */
  public Date getSigningTime() {
    return signingTime;
  }

  public String getSignaturePlace() {
    return signaturePlace;
  }

  public byte [] getCanonicalSignatureValue()
    throws ParseException {

    // This always uses exclusive canonicalization.
    return canonicalizeSignatureValue (false);
  }

  /**
   * Canonicalizes the SignatureValue element.
   * @param inclusive If <code>true</code>, inclusive canonicalization is applied, exclusive otherwise.
   */
  private final byte[] canonicalizeSignatureValue (boolean inclusive)
    throws ParseException {

    byte[] canonicalBytes;

    try {
      final ByteArrayOutputStream canonicalization =
        new ByteArrayOutputStream();

      BufferedWriter bufferedWriter =
        new BufferedWriter (new OutputStreamWriter (canonicalization, encoding));
      final HashMap replacementHash = new HashMap();
      final int canonicalizationMode = inclusive ? 2 : 3;
      // A null node set canonicalizes the whole SignatureValue element. signatureValueElement is
      // set only by parseSignature().
      signatureValueElement.canonicalize (bufferedWriter, null, replacementHash, canonicalizationMode);
      bufferedWriter.close();
      canonicalBytes = canonicalization.toByteArray();
    }
    catch (Exception ex) {
      Log.logError (ex);
      throw new ParseException ("Could not canonicalize the SignatureValue element " +
        "to compute a SignatureTimeStamp: " + ex.getMessage(), 0);
    }
    return canonicalBytes;
  }

  /**
   * Inserts a signature time stamp into
   * QualifyingProperties/UnsignedProperties/UnsignedSignatureProperties, creating these elements if missing.
   */
  public void addSignatureTimeStamp (TimeStamp tsToken)
    throws ParseException {

    XmlElement unsignedPropertiesElement =
      qualifyingPropertiesElement.findChild (xadesPrefix, "UnsignedProperties");

    // Missing UnsignedProperties and UnsignedSignatureProperties elements are created, and each
    // call appends another SignatureTimeStamp.
    if (null == unsignedPropertiesElement) {
      unsignedPropertiesElement = new XmlElement (xadesPrefix, "UnsignedProperties");
      qualifyingPropertiesElement.appendChild (unsignedPropertiesElement);
    }

    XmlElement unsignedSignaturePropertiesElement =
      unsignedPropertiesElement.findChild (xadesPrefix, "UnsignedSignatureProperties");
    if (null == unsignedSignaturePropertiesElement) {
      unsignedSignaturePropertiesElement = new XmlElement (xadesPrefix, "UnsignedSignatureProperties");
      unsignedPropertiesElement.appendChild (unsignedSignaturePropertiesElement);
    }

    XmlElement signatureTimeStampElement = new XmlElement (xadesPrefix, "SignatureTimeStamp");
    unsignedSignaturePropertiesElement.appendChild (signatureTimeStampElement);

    String tsTokenBase64;
    try {
      tsTokenBase64 = new String (Base64.encode (tsToken.getEncoded(), false), "UTF-8");
    }
    catch (Exception ex) {
      Log.logError (ex);
      throw new ParseException ("Could not encode the time stamp to insert it into the XAdES signature: " +
        ex.getMessage(), 0);
    }
    XmlElement encapsulatedTimeStampElement = new XmlElement (xadesPrefix, "EncapsulatedTimeStamp");
    signatureTimeStampElement.appendChild (encapsulatedTimeStampElement);

    XmlText tsTokenElement = new XmlText (tsTokenBase64);
    encapsulatedTimeStampElement.appendChild (tsTokenElement);

    XmlElement canonicalizationMethodElement = new XmlElement (dsigPrefix, "CanonicalizationMethod");
    // New time stamps always declare exclusive canonicalization.
    final String exclusiveUri = "http://www.w3.org/2001/10/xml-exc-c14n#";
    canonicalizationMethodElement.setAttribute ("Algorithm", exclusiveUri);
    signatureTimeStampElement.appendChild (canonicalizationMethodElement);
  } // end addSignatureTimeStamp()

  /**
   * Returns the attribute certificates from the SignerRole qualifying property.
   * @param signingCertificate If <code>null</code>, all attribute certificates are returned,
   * otherwise only those whose issuer id equals the serial number of this certificate.
   * @return The matching subset of {@link #certifiedRoles}, possibly empty.
   */
  public Enumeration<AttributeCertificate> getCertifiedRoles (CardSlot signingCertificate) {

    Vector<AttributeCertificate> matchingAttrCerts = new Vector<AttributeCertificate>();

    if (null != certifiedRoles) {

      for (AttributeCertificate attrCert : certifiedRoles) {
        if (null == signingCertificate)
          matchingAttrCerts.add (attrCert);
        else {
          if (attrCert.getIssuerId().equals (signingCertificate.getSerialNumber()))
            matchingAttrCerts.add (attrCert);
        }
      }
    }
    return matchingAttrCerts.elements();
  }

  /**
   * Returns the certificates found in KeyInfo/X509Data and in the XAdES certificate values.
   */
  public CardSlot [] getCaCertificates() {

    // The lock keeps size() and toArray() consistent with each other.
    synchronized (caCertificates) { 
      return caCertificates.toArray
        (new CardSlot [caCertificates.size()]);
    }
  }

  public String getClaimedRoles() {
    return claimedRoles;
  }

  /**
   * Holds the hash algorithm and the mgf1 flag that are set in XMLDSig's SignatureMethod.
   */
  class SignatureAlgorithm {

    /** Hash algorithm from the XMLDSig SignatureMethod URI. */
    private HashAlgorithm hash;

    /** <code>true</code> if MGF1 for this signature, <code>false</code> otherwise. */
    private boolean mgf1;

    /** Called from getSignatureAlgorithm(). */
    public SignatureAlgorithm (HashAlgorithm hash, boolean mgf1) {
      this.hash = hash;
      this.mgf1 = mgf1;
    }

    public HashAlgorithm getHash() {
      return hash;
    }

    private final boolean isMgf1() {
      return mgf1;
    }
  }

}
