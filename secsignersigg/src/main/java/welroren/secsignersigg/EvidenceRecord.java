package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Evidence record of which only the first chain of archive time stamps is
 * read.
 */
class EvidenceRecord extends EvidenceRecordBase
  implements ASNEncodable
{
  /* Attributes */

  /** Version of the evidence record. Only version 1 supported here. */
  private BigInteger version;
  /** List of hash algorithms. */
  private Asn1Object digestAlgorithms;

  /** Role constant 1 */
  protected static final Integer ROLE_DOCUMENT = new Integer( 1 );
  /** Role constant 2 */
  protected static final Integer ROLE_SIGNATURE = new Integer( 2 );

  /** Constant for overhash role */
  public static final Integer ROLE_OVERHASH = new Integer( 3 );
  /** Constant for archive role */
  public static final Integer ROLE_ARCHIVE = new Integer( 4 );

  /** Constant for unknown role */
  protected static final Integer ROLE_UNKNOWN = new Integer( 5 );

  /* Methods */

  /**
   * Reads an evidence record from the given stream.
   */
   public EvidenceRecord(InputStream in)
     throws IOException, ParseException
   {
     // Only one ASN.1 object is read from the stream; any bytes after it are left unread.
     super();
     Asn1Object sequence = (Asn1Object) Asn1Decoder.decode( in );
     parse( sequence );
   }

   /**
    * Determine version and fields of the evidence record.
    */
   private final void parse(Asn1Object sequence)
     throws ParseException, IOException
   {
     int index = 0;

     // Version of evidence record
     ASNInteger version = (ASNInteger) sequence.get(index++);
     this.version = version.toBigInteger();
     // Only version 1 is accepted; any other value makes parsing fail.
     if(this.version.intValue() != 1)
       throw new ParseException("Only evidence record version 1 supported.", 0);

     // digestAlgorithms DigestAlgorithmIdentifiers
     this.digestAlgorithms = (Asn1Object) sequence.get(index++);

     // cryptoInfos [0] CryptoInformations OPTIONAL
     ASNObject object = sequence.get(index);
     // Each of the two optional slots takes at most one tagged element, whatever its tag. Its
     // content is only logged and is not kept, so toSequence never writes cryptoInfos or
     // encryptionInfo back.
     if(object instanceof Asn1Tagged)
     {
       int tag = ((Asn1Tagged) object).getTag();
       switch(tag)
       {
       case 0:
         Log.warn("Ignored cryptoInfos in evidence record.");
         break;
       case 1:
         Log.warn("Ignored encryption in evidence record.");
         break;
       default:
         Log.warn("Ignored tagged element with tag " + tag +
               " in evidence record.");
       }
       index++;
     }

     // encryptionInfo [1] EncryptionInfo OPTIONAL
     object = sequence.get(index);
     if(object instanceof Asn1Tagged)
     {
       int tag = ((Asn1Tagged) object).getTag();
       switch(tag)
       {
       case 1:
         Log.warn("ignored encryption in evidence record.");
         break;
       default:
         Log.warn("ignored tagged element with tag " + tag +
               " in evidence record.");
       }
       index++;
     }

     // archiveTimeStampSequence ArchiveTimeStampSequence
     Asn1Object archiveTimeStampSequence =
       (Asn1Object) sequence.get(index++);
     // When more than one chain is present, only the first is read. The other chains are not
     // stored, so re-encoding through toSequence writes a single chain and the rest are dropped.
     if(archiveTimeStampSequence.size() != 1)
     {
       Log.warn("archiveTimeStampSequence " + archiveTimeStampSequence);
       Log.warn("For the time being hash tree renewal is not supported. " +
             "Only the first archive time stamp chain will be read.");
     }
     Asn1Object asn1ats =
       (Asn1Object) archiveTimeStampSequence.get(0);
     // Each element of the first chain becomes one ArchiveTimeStamp, in order. Index 0 supplies
     // the hash tree, the digest algorithm and the time of evidence for all checks. An empty chain
     // gives an empty array, which getDigest later rejects.
     this.archiveTimeStamps = new ArchiveTimeStamp[asn1ats.size()];
     for(int i = 0; i < asn1ats.size(); i++)
     {
       Asn1Object sequence1 =
         (Asn1Object) asn1ats.get(i);
       this.archiveTimeStamps[i] = new ArchiveTimeStamp(sequence1);
     }
   }

   /**
    * Verify the receiver at the current time. If 'null' is provided for a
    * hash, the respective values are not verified.
    *
    * @param signature Signature whose hash is looked up in the hash tree.
    * @param signatureIndex Index of the signature as contained in
    *                       signature.
    * @param signatureHash Hash of the whole signature. If 'null', this value
    *                      will be derived from signature instead.
    * @param signatureTimeStamp Time stamp that applies to the signature.
    * @param overHash Overhash data, not verified if 'null'.
    * @param archiveHash Archive data, not verified if 'null'.
    * @param context Validation context; if 'null', the time stamps are not
    *                verified.
    * @param flags Flags passed on to the verification of the time stamps.
    * @param messages Vector where result messages will be added.
    * @return The result of the verification.
    * @exception ParseException If the evidence record cannot be read or
    *                           does not match.
    */
   public EvidenceRecordResult verify(byte[] signature,
                                      int signatureIndex,
                                      byte[] signatureHash,
                                      byte[] signatureTimeStamp,
                                      byte[] overHash,
                                      byte[] archiveHash,
                                      ValidationContext context,
                                      int flags,
                                      Vector messages)
     throws ParseException
   {
     // Uses the current time as the verification time for the first chain.
     return verifyAt(new Date(),
                     signature,
                     signatureIndex,
                     signatureHash,
                     signatureTimeStamp,
                     overHash,
                     archiveHash,
                     context,
                     flags,
                     messages);
   }

   /**
    * Verify the receiver with respect to a given verification time. If
    * 'null' is provided for a hash, the respective values are not verified.
    *
    * @param verificationTime The time instant the verification of the
    *                         first archive time stamp chain relates to.
    * @param signature Signature whose hash is looked up in the hash tree.
    * @param signatureIndex Index of the signature as contained in
    *                       signature.
    * @param signatureHash Hash of the whole signature. If 'null', this value
    *                      will be derived from signature instead.
    * @param signatureTimeStamp Time stamp that applies to the signature.
    * @param overHash Overhash data, not verified if 'null'.
    * @param archiveHash Archive data, not verified if 'null'.
    * @param context Validation context; if 'null', the time stamps are not
    *                verified.
    * @param flags Flags passed on to the verification of the time stamps.
    * @param messages Vector where result messages will be added.
    * @return The result of the verification.
    * @exception ParseException If the evidence record cannot be read or
    *                           does not match.
    */
   public EvidenceRecordResult verifyAt(Date verificationTime,
                                        byte[] signature,
                                        int signatureIndex,
                                        byte[] signatureHash,
                                        byte[] signatureTimeStamp,
                                        byte[] overHash,
                                        byte[] archiveHash,
                                        ValidationContext context,
                                        int flags,
                                        Vector messages)
     throws ParseException
   {
     // Collect the hashes to check.
     HashValue signatureHashValue = null;
     HashValue signatureTimeStampHashValue = null;
     HashValue overHashValue       = null;
     HashValue archiveHashValue    = null;
     
     // Set to true only when both signature and signatureHash are null. It picks the message
     // thrown when no signature leaf is found and is passed on to the chain checks.
     boolean signatureIsAbsent     = false;

     // Digest algorithm of the first hash tree
     HashAlgorithm algo = getDigest();

     // Root of the first hash tree
     HashTree hashTree = this.archiveTimeStamps[0].getRoot();

     // If a signature is provided, compute its hash
     Date signatureExpiration = null;
     // Filled only when a signature is parsed here. Otherwise both stay null, and the two expiry
     // checks on the time of evidence are skipped.
     Date hashAlgorithmExpiration = null;
     HashValue sha1Hash = null;
     // There are three cases. With a signature and no hash, the signature is parsed and hashed.
     // With a hash, the hash is used as given, sha1Hash stays null and no expiry dates are read.
     // With neither, no signature leaf comes from here.
     if(null == signatureHash && null != signature)
     {
       SignedData parser = null;
       byte[] data = null;
       try
       {
         // Any failure while parsing, reading the expiration dates or extracting the signature
         // data becomes a ParseException. Callers treat that as the record not matching the
         // signature.
         parser = CmsParser.parse(signature, null, false);

         ExpirationDates ed = parser.getExpirationDates(0);
         signatureExpiration = ed.getEnd();
         hashAlgorithmExpiration = ed.getBegin();
         // For a container, the tree hash covers only the signature data at signatureIndex.
         // Otherwise it covers the whole input. The SHA-1 below always covers the whole input.
         if(StringUtil.isContainer(signature, null))
           data = parser.getSignatureData(signatureIndex);
         else
           data = signature;
       }
       catch(Exception e)
       {
         throw new ParseException("Could not parse signature: " +
                                  e.getMessage(), 0);
       }
       // algo comes from the first hash tree and is reused for every digest in this method.
       // Resetting before each update keeps earlier input out of the next hash.
       algo.reset();
       algo.update(data);
       signatureHashValue = new HashValue(algo.digest());

       // SHA-1 of the whole signature as alternative leaf.
       Sha1 sha1 = new Sha1();
       sha1.reset();
       sha1.update(signature);
       sha1Hash = new HashValue(sha1.digest());
     }
     else if(null != signatureHash)
       signatureHashValue = new HashValue(signatureHash);
     else
       signatureIsAbsent = true;

     // Derive hash value of the signature time stamp.
     HashValue timeStampSha1Hash = null;
     // The time stamp leaf is hashed both with the tree algorithm and with SHA-1, and either one
     // may match a node.
     if( null != signatureTimeStamp )
     {
       algo.reset();
       algo.update(signatureTimeStamp);
       byte[] timeStampHash = algo.digest();
       signatureTimeStampHashValue = new HashValue(timeStampHash);

       // SHA-1 of the time stamp as alternative leaf.
       Sha1 sha1 = new Sha1();
       sha1.reset();
       sha1.update(signatureTimeStamp);
       timeStampSha1Hash = new HashValue(sha1.digest());

       // Without a signature the time stamp hash is taken as signature hash.
       if(null == signature)
       {
         // With no signature, the time stamp hash becomes the signature leaf, replacing any hash
         // passed in signatureHash. The two time stamp lookups are switched off, so the time stamp
         // is searched once, as the signature.
         signatureHashValue = new HashValue(timeStampHash);
         signatureTimeStampHashValue = null;
         timeStampSha1Hash = null;
       }
     }

     // Archive data, if present.
     if(null != archiveHash)
     {
       // The leaf searched for is the digest of the archive bytes under the tree algorithm, not
       // the bytes themselves. The same holds for the overhash below.
       algo.reset();
       algo.update(archiveHash);
       archiveHashValue = new HashValue(algo.digest());
     }

     // Overhash, if present.
     if(null != overHash)
     {
       algo.reset();
       algo.update(overHash);
       overHashValue = new HashValue(algo.digest());
     }

     // Now verify this instance of evidence record.
     boolean isSignatureRoleMatching = false;
     boolean isArchiveRoleMatching   = false;
     boolean isOverHashRoleMatching  = false;
     String diagnosticMessage = "";
     // Lookups use only the first hash tree, matching the single chain kept by parse.
     HashMap nodesByHash = getNodesByHash(0);
     TreePath path = null;
     // Stays -1 unless a signature leaf was searched and messages is non-null; path lines are
     // inserted at this position otherwise.
     int currentVectorSize = -1;
     if(null != signatureHashValue)
     {
       HashTreeNode signatureNode =
           (HashTreeNode) nodesByHash.get(signatureHashValue);
       // Fall back to the SHA-1 of the signature.
       if(null == signatureNode)
         signatureNode = (HashTreeNode) nodesByHash.get(sha1Hash);

       if(null != signatureNode)
       {
         // Role values 1 to 4 equal ROLE_DOCUMENT, ROLE_SIGNATURE, ROLE_OVERHASH and ROLE_ARCHIVE.
         // The role is set on the node held in the map.
         signatureNode.setRole(ROLE_DOCUMENT);

         // Path from the root to the signature node.
         LinkedList sigPath = new LinkedList();
         // Parents are collected from leaf to root and then reversed, so the TreePath runs root
         // first. buildPathLines depends on that order for its indentation.
         for(TreeNode node = signatureNode;
             node != null;
             node = node.getParent())
         {
           sigPath.add(node);
         }
         Collections.reverse(sigPath);
         path = new TreePath(sigPath.toArray());
       }

       // Check if this signature's time stamp is provable by hash tree.
       if(null != signatureTimeStampHashValue)
       {
         HashTreeNode node = (HashTreeNode)
           nodesByHash.get(signatureTimeStampHashValue);
         if(null != node)
         {
           node.setRole(ROLE_SIGNATURE);
           isSignatureRoleMatching |= true;
         }
       }
       // Check if this signature's time stamp is provable by hash tree.
       if(null != timeStampSha1Hash)
       {
         HashTreeNode node = (HashTreeNode)
           nodesByHash.get(timeStampSha1Hash);
         if(null != node)
         {
           node.setRole(ROLE_SIGNATURE);
           isSignatureRoleMatching |= true;
         }
       }

       // Check if an overhash is provable by hash tree.
       if(null != overHashValue)
       {
         HashTreeNode node = (HashTreeNode)
           nodesByHash.get(overHashValue);
         if(null != node)
         {
           node.setRole(ROLE_OVERHASH);
           isOverHashRoleMatching |= true;
         }
       }
       // Check if an archive hash is provable by hash tree.
       if(null != archiveHashValue)
       {
         HashTreeNode node = (HashTreeNode)
           nodesByHash.get(archiveHashValue);
         if(null != node)
         {
           node.setRole(ROLE_ARCHIVE);
           isArchiveRoleMatching = true;
         }
       }

       // Sanity check - there must be a signature proven
       if(null == path)
       {
         // With a context, a missing signature leaf throws, and verifyEvidenceRecords reads that
         // as the record not referencing the signature. Without a context, it is only logged and
         // the result carries a null path.
         if(null != context)
           throw new ParseException(
             Messages.getString(signatureIsAbsent ? 90000071 : 90000082), 0);
         Log.debug(Messages.getString(90000082));
       }

       // Missing leaves are joined with ", ". For example, if the overhash and archive leaves are
       // both missing, the text is message 90000084, then ", ", then message 90000085. That text
       // is then wrapped in message 90000086 and a final ".". If nothing is missing, the text is
       // "".
       diagnosticMessage = null;
       if(null != signatureTimeStampHashValue &&
          !isSignatureRoleMatching)
         diagnosticMessage = Messages.getString(90000083);

       if(null != overHashValue && !isOverHashRoleMatching)
         diagnosticMessage = ((diagnosticMessage == null) ? "" :
                              (diagnosticMessage + ", ")) +
           Messages.getString(90000084);

       if(null != archiveHashValue && !isArchiveRoleMatching)
         diagnosticMessage = ((diagnosticMessage == null) ? "" :
                              (diagnosticMessage + ", ")) +
           Messages.getString(90000085);

       if(diagnosticMessage != null)
         diagnosticMessage = Messages.getString(90000086) +
           diagnosticMessage + ".";
       else
         diagnosticMessage = "";

       // The size is taken before the chains add their messages, so the path lines are inserted
       // ahead of the chain messages.
       if(null != messages)
         currentVectorSize = messages.size();
     }

     Date timeOfEvidence =
       this.archiveTimeStamps[0].getTimeStamp().getGenTime();
     ArchiveTimeStampChainResult[] chainResults =
       new ArchiveTimeStampChainResult[archiveTimeStamps.length];
     SimpleDateFormat simpleDateTimeFormatter =
       new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

     // When set, the failure result carries null chain results instead of the partly filled array.
     boolean isEvidenceAfterExpiration = false;
     try
     {
       // The first archive time stamp must not be later than the
       // expiration dates of the signature.
       if(null != signatureExpiration && timeOfEvidence.after(signatureExpiration))
       {
         isEvidenceAfterExpiration = true;
         String[] args =
         {
           simpleDateTimeFormatter.format(signatureExpiration),
           simpleDateTimeFormatter.format(timeOfEvidence)
         };
         throw new Exception(Messages.format(61010012, args));
       }
       if(null != hashAlgorithmExpiration && timeOfEvidence.after(hashAlgorithmExpiration))
       {
         isEvidenceAfterExpiration = true;
         String[] args =
         {
           simpleDateTimeFormatter.format(hashAlgorithmExpiration),
           simpleDateTimeFormatter.format(timeOfEvidence)
         };
         throw new Exception(Messages.format(61010013, args));
       }

       // Without a context, no chain is verified. The result is not valid, but it still carries
       // the path and the time of evidence. Past this point every chain is checked: only chain 0
       // is checked at verificationTime, and later chains get null.
       if(null == context)
       {
         return new EvidenceRecordResult(chainResults,
                                         signatureHashValue,
                                         signatureTimeStampHashValue,
                                         overHashValue,
                                         archiveHashValue,
                                         path,
                                         hashTree,
                                         "Not verified",
                                         false,
                                         timeOfEvidence);
       }
       // Check all archive time stamp chains.
       for(int i = 0; i < archiveTimeStamps.length; i++)
         chainResults[i] =
           checkArchiveTimeStampChain(i == 0 ? verificationTime : null,
                                           i,
                                           context,
                                           flags,
                                           messages,
                                           signatureIsAbsent);
     }
     catch(Exception fe)
     {
       // Every failure inside the try ends here and returns an invalid result instead of throwing.
       // verifyAt therefore throws ParseException only from the steps before the try.
       Log.error(fe.getMessage());
       return new EvidenceRecordResult(isEvidenceAfterExpiration ?
                                       null : chainResults,
                                       signatureHashValue,
                                       signatureTimeStampHashValue,
                                       overHashValue,
                                       archiveHashValue,
                                       path,
                                       hashTree,
                                       fe.getMessage(),
                                       false,
                                       null);
     }

     // Insert the path into the validity messages.
     if(currentVectorSize >= 0)
       messages.addAll(currentVectorSize, this.buildPathLines(path));
     // The record is valid only if every chain is valid. There is always at least one chain,
     // because getDigest rejects an empty array.
     boolean isValid = true;
     for(int i = 0; i < chainResults.length; i++)
       isValid &= chainResults[i].isValid();

     // Provide for a decent message.
     String msg;
     if(isValid)
       msg = Messages.getString(90000087);
     else
       msg = Messages.getString(90000088);

     // Diagnostic text is appended even to a valid result.
     msg += diagnosticMessage;
     return new EvidenceRecordResult(chainResults,
                                     signatureHashValue,
                                     signatureTimeStampHashValue,
                                     overHashValue,
                                     archiveHashValue,
                                     path,
                                     hashTree,
                                     msg,
                                     isValid,
                                     timeOfEvidence);
   }

  /**
   * Determines the digest algorithm of hash tree in the evidence record.
   */
  private final HashAlgorithm getDigest()
    throws ParseException
  {
    // This guard protects every later access to archiveTimeStamps[0] in verifyAt, so it has to run
    // first.
    if(this.archiveTimeStamps.length < 1)
      throw new ParseException( Messages.getString(90000080), 0);
    HashTreeRoot rootHash = this.archiveTimeStamps[0].getRoot();
    if(null == rootHash)
      throw new ParseException( Messages.getString(90000081), 0);
    // Callers reset this object before use, because it is shared across several digests.
    return rootHash.getHashAlgorithm();
  }

  /**
   * Returns list of instances of class VerificationResult with 70 as
   * status, one for each node of the path.
   */
   private final List buildPathLines( TreePath path )
   {
     List l = new LinkedList();
     if(null != path)
     {
       Object[] aHtrNodes = path.getPath();
       int len = null == aHtrNodes ? 0 : aHtrNodes.length;
       for(int i = 0; i < len; i++)
       {
         // Every node on the path must be a HashTreeRoot, or the cast fails.
         String s = ((HashTreeRoot) aHtrNodes[i]).getLabel();
         // Each level adds three "&nbsp;" entities. For example, the node at depth 2 gets 6 of
         // them and the root gets none.
         for(int j = 0; j < 3 * i; j++)
           s = "&nbsp;" + s;
         l.add(new VerificationResult(70, s));
       }
     }
     return l;
   }

  /**
   * Compose structures to an abstract sequence of data.
   */
  private final Asn1Object toSequence()
    throws ParseException
  {
    // Compose the structure of an evidence record data.
    Asn1Object sequence = new Asn1Object(true);

    // Version
    sequence.add( new ASNInteger( this.version ) );

    // algorithm
    if(null == this.digestAlgorithms)
    {
      // A missing algorithm list is created with the default digest and stored in the field.
      // Encoding therefore changes the instance.
      this.digestAlgorithms = new Asn1Object( true );
      this.digestAlgorithms.add(
        new AlgorithmIdentifier( new ObjectIdentifier( ObjectIdentifier.DEFAULT_DIGEST ),
                                 new ASNNull() ));
    }
    sequence.add( this.digestAlgorithms );

    // Archive time stamp sequence
    Asn1Object wrap = new Asn1Object( true );
    sequence.add( wrap );
    Asn1Object array = new Asn1Object( true );
    wrap.add( array );
    for(int i = 0; i < this.archiveTimeStamps.length; i++)
      array.add( this.archiveTimeStamps[i] );

    return sequence;
  }

  /**
   * @see ASNEncodable#getValueDer()
   */
  @Override
  public byte[] getValueDer()
    throws IOException
  {
    Asn1Object sequence = null;
    try
    {
      sequence = this.toSequence();
    }
    catch(ParseException e)
    {
      // The ParseException is logged and rethrown as an IOException to fit the ASNEncodable
      // signature.
      Log.exception(e);
      throw new IOException("ParseException in EvidenceRecord.getValueDer()" + e.getMessage());
    }
    return sequence.getValueDer();
  }

  /**
   * @see ASNEncodable#getEncoded(OutputStream)
   */
  @Override
  public void getEncoded(OutputStream out)
    throws IOException
  {
    Asn1Object sequence = null;
    try
    {
      sequence = this.toSequence();
    }
    catch(ParseException e)
    {
      Log.exception(e);
      throw new IOException("ParseException in EvidenceRecord.getEncoded()" + e.getMessage());
    }
    sequence.getEncoded(out);
  }

  @Override
  public long getEncodedLength()
  {
    try
    {
      return this.toSequence().getEncodedLength();
    }
    catch(ParseException e)
    {
      // A length of 0 stands for a structure that could not be built.
      return 0;
    }
  }

  @Override
  public long getValueLength()
  {
    try
    {
      return this.toSequence().getValueLength();
    }
    catch(ParseException e)
    {
      return 0;
    }
  }

  @Override
  public String toString(String indent, boolean moreIndent) throws ParseException
  {
    return this.toSequence().toString(indent, moreIndent);
  }

  /**
   * Returns the root hash node or fails to.
   */
  private final RootHashNode getRootHashNode()
    throws ParseException
  {
    // Guards each step from the first archive time stamp down to its root hash node, so later code
    // can use the result without null checks.
    int len = null == this.archiveTimeStamps ? 0 :
      this.archiveTimeStamps.length;
    if(len < 1)
      throw new ParseException("Evidence record contains no archive time " +
                               "stamps and hence no root hash tree node.", 0);
    HashTreeRoot htr = this.archiveTimeStamps[0].getRoot();
    if(null == htr)
      throw new ParseException("Root hash in evidence record is 'null'", 0);
    RootHashNode htn = htr.getRootHash();
    if(null == htn)
      throw new ParseException("Root hash's byte array in evidence " +
                               "record is 'null'", 0);
    return htn;
  }

  /**
   * Returns the time stamp of the specified archive time stamp.
   */
  private final TimeStamp getTimeStamp(int chainIndex)
    throws ParseException
  {
    int len = null == this.archiveTimeStamps ? 0 :
      this.archiveTimeStamps.length;

    // For example, with 2 time stamps and chainIndex 2, the message reads "contains no more than 2
    // time stamps."
    if(len <= chainIndex)
      throw new ParseException("Evidence record contains no " +
                               (len > 0 ? ("more than " + len) : "") +
                               " time stamps.", 0);

    TimeStamp ts = this.archiveTimeStamps[chainIndex].getTimeStamp();
    if(null == ts)
      throw new ParseException("First timestamp in evidence record is 'null'", 0);
    return ts;
  }

  /**
   * Walks through the archive time stamps, beginning with the first, and
   * collects those that are needed to validate the key algorithm with the
   * given expiration date.
   *
   * @param context Validation context used to verify the time stamps.
   * @param verificationTime The time instant the time stamps are checked
   *                         at; the current time if 'null'.
   * @param keyExpirationDate The expiration date of the key algorithm.
   *                          Providing 'null' will cause an IOException to
   *                          be thrown.
   * @param flags Flags passed on to the verification of the time stamps.
   * @param messages Vector where result messages will be added.
   * @return The collected time stamps.
   */
  private final TimeStamp[] findValidTimeStamps(ValidationContext context,
                                                Date verificationTime,
                                                Date keyExpirationDate,
                                                int flags,
                                                Vector messages,
                                                Vector certs,
                                                Vector results,
                                                boolean isMultipleRecordScenario)
    throws IOException, ParseException, CertValidationException, VerificationException
  {
    if(null == keyExpirationDate)
      throw new IOException("No algorithm expiration date provided.");

    Date now = null == verificationTime ? new Date() : verificationTime;
    SimpleDateFormat simpleDateTimeFormatter =
      new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    int len = null == this.archiveTimeStamps ? 0 :
      this.archiveTimeStamps.length;

    if(len < 1)
      throw new ParseException("Evidence record contains no time stamps.", 0);

    Vector timeStampsToCover = new Vector();

    RootHashNode rootHashNode = this.getRootHashNode();

    // Work through the chain of archive time stamps
    Date expiration = keyExpirationDate;
    int i = 0;
    while(i < len)
    {
      TimeStamp ts = this.getTimeStamp(i);

      Date genTime = ts.getGenTime();
      if(genTime.after(expiration))
      {
        String s =
          "Key algorithm cannot be validated by time stamp " + i +
          " in evidence record as the relevant expiration date " +
          simpleDateTimeFormatter.format(expiration) +
          " predates its signing time " +
          simpleDateTimeFormatter.format(genTime) + ".";
        throw new ParseException(s, 0);
      }

      Log.debug("Checking time stamp [" + i + "] issued " +
            simpleDateTimeFormatter.format(genTime));

      boolean isIndirectCertificateProof = true;
      Vector vecTmpMsg = new Vector();
      Vector vecTmpVrf = new Vector();
      Vector vecTmpRes = new Vector();
      Vector vecTmpIdx = new Vector();
      // Verify the time stamp against the root hash; if that fails, try
      // the alternative and then the fallback root hash.
      boolean r = ts.verify( null, rootHashNode.getHash(), genTime, context,
                       vecTmpMsg, vecTmpVrf, vecTmpIdx, vecTmpRes,
                       flags, isMultipleRecordScenario, isIndirectCertificateProof );
      boolean alt = false;
      boolean fallback = false;
      if(!r)
      {
        Vector vecAltMsg = new Vector();
        Vector vecAltVrf = new Vector();
        Vector vecAltRes = new Vector();
        Vector vecAltIdx = new Vector();
        alt = ts.verify( null, rootHashNode.getAlternativeHash(), genTime, context,
                         vecAltMsg, vecAltVrf, vecAltIdx, vecAltRes,
                         flags, isMultipleRecordScenario, isIndirectCertificateProof );
        if(alt)
        {
          messages.addAll(vecAltMsg);
          certs.addAll(vecAltVrf);
          results.addAll(vecAltRes);
        }
        else
        {
          Vector vecFallbackMsg = new Vector();
          Vector vecFallbackVrf = new Vector();
          Vector vecFallbackRes = new Vector();
          Vector vecFallbackIdx = new Vector();
          fallback = ts.verify( null, rootHashNode.getFallbackHash(), genTime, context,
                                vecFallbackMsg, vecFallbackVrf, vecFallbackIdx, vecFallbackRes,
                                flags, isMultipleRecordScenario, isIndirectCertificateProof );
          if(fallback)
          {
            messages.addAll(vecFallbackMsg);
            certs.addAll(vecFallbackVrf);
            results.addAll(vecFallbackRes);
          }
        }
      }
      if(!alt && !fallback)
      {
        messages.addAll(vecTmpMsg);
        certs.addAll(vecTmpVrf);
        results.addAll(vecTmpRes);
      }
      if(!r && !alt && !fallback)
        throw new ParseException("Key algorithm cannot be validated by time stamp [" + i +
                                 "] in evidence record.", 0);

      // A time stamp whose validity end lies before now records result 6029 and throws
      // VerificationException. The catch below adds that stamp to the list and moves on to the
      // next one.
      ExpirationDates eol = ts.getExpirationDates();
      try
      {
        if(eol.getEnd().before(now))
        {
          DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance();
          String reason = Messages.format(90000070, new String[]
                                         {Messages.getString(90000073),
                                          dateTimeInstance.format(eol.getEnd())});
          if(null != results)
            results.add(new VerificationResult(6029, reason));
          throw new VerificationException(reason);
        }

        // If both the imprint and the digest algorithm of this stamp are still valid at now, the
        // stamps collected so far are returned. The current stamp is not included. For example,
        // when the first stamp qualifies, the array is empty, and the caller takes the record
        // alone as sufficient.
        HashAlgorithm oldAlgo = HashAlgorithmFactory.getInstance(ts.getImprintAlgorithm().getId());
        HashAlgorithm actualAlgo = HashAlgorithmFactory.getInstance(ts.getDigestAlgorithm().getId());
        if(oldAlgo.getExpirationDate().after(now) && actualAlgo.getExpirationDate().after(now))
        {
          results.add( new VerificationResult( 71,
                                                   Messages.format(61010001, simpleDateTimeFormatter.format(now)) ) );
          return (TimeStamp[]) timeStampsToCover.toArray(new TimeStamp[0]);
        }
        // Check whether the successor time stamp validates this one.
        if(i < len - 1)
        {
          Vector vecNextRes = new Vector();
          TimeStamp nextArchiveTimeStamp = this.getTimeStamp(i + 1);
          Log.debug("Check if time stamp [" + i + "] issued " +
                simpleDateTimeFormatter.format(nextArchiveTimeStamp.getGenTime()) +
                " can validate its successor");

          Vector vecNextIdx = new Vector();
          if(nextArchiveTimeStamp.verify( ts.getBytes(),
                                          null,
                                          now, context,
                                          messages, // parent vector
                                          certs, // parent vector
                                          vecNextIdx, vecNextRes,
                                          flags,
                                          isMultipleRecordScenario,
                                          isIndirectCertificateProof ))
          {
            results.add( new VerificationResult( 71,
                                                     Messages.format(61010002, simpleDateTimeFormatter.format(now)) ) );
            int pos = vecNextRes.size();
            for(int j = 0; j < pos; j++)
              results.add(vecNextRes.get(j));

            return (TimeStamp[]) timeStampsToCover.toArray(new TimeStamp[0]);
          }
        }
        // Neither test held, so this stamp is added and must be covered by another evidence
        // record.
        timeStampsToCover.add( ts );
        return (TimeStamp[]) timeStampsToCover.toArray(new TimeStamp[0]);
      }
      catch(VerificationException ve)
      {
        // The time stamp has expired; go on with the next one.
        timeStampsToCover.add( ts );
        // Only an expired stamp continues the walk. If the last stamp is also expired, the loop
        // ends and the ParseException below is thrown.
        expiration = genTime;
        i++;
      }
    }

    // No more archive time stamps available.
    throw new ParseException("Key algorithm cannot be validated " +
                             "by time stamp(s) in evidence record.", 0);
  }

  /**
   * Verifies the first time stamp against the root hash, and if that fails,
   * against the alternative and then the fallback root hash.
   *
   * @param context Validation context used to verify the time stamp.
   * @param verificationTime The time instant the time stamp is verified
   *                         at; the current time if 'null'.
   * @param algorithmExpiration The relevant expiration date. Providing
   *                            'null' will cause an IOException to be
   *                            thrown.
   * @param flags Flags passed on to the verification of the time stamp.
   * @param messages Vector where result messages while verifying the first
   *                 time stamp will be added.
   * @return 'true' if one of the verifications succeeded.
   */
  private final boolean checkKeyAlgorithm( ValidationContext context,
                                           Date verificationTime,
                                           Date algorithmExpiration,
                                           Vector messages,
                                           Vector certs,
                                           Vector results,
                                           int flags,
                                           boolean isMultipleRecordScenario )
     throws IOException, ParseException, VerificationException
  {
    if(null == algorithmExpiration)
      throw new IOException("No algorithm expiration date provided.");

    Date now = null == verificationTime ? new Date() : verificationTime;

    int len = null == this.archiveTimeStamps ? 0 :
      this.archiveTimeStamps.length;

    if(len < 1)
      throw new ParseException("Evidence record contains no time stamps.", 0);

    // Only the first time stamp is checked here. It is verified at now, not at its generation
    // time.
    TimeStamp timeStamp = this.getTimeStamp(0);

    RootHashNode rootHashNode = this.getRootHashNode();

    boolean isIndirectCertificateProof = true;
    Vector vecTmpMsg = new Vector();
    Vector vecTmpVrf = new Vector();
    Vector vecTmpRes = new Vector();
    Vector vecTmpIdx = new Vector();
    boolean r = timeStamp.verify( null, rootHashNode.getHash(),
                            now, context, vecTmpMsg, vecTmpVrf, vecTmpIdx, vecTmpRes,
                            flags, isMultipleRecordScenario, isIndirectCertificateProof );
    boolean alt = false;
    boolean fallback = false;

    if(!r)
    {
      Vector vecAltMsg = new Vector();
      Vector vecAltVrf = new Vector();
      Vector vecAltRes = new Vector();
      Vector vecAltIdx = new Vector();
      alt = timeStamp.verify( null, rootHashNode.getAlternativeHash(),
                            now, context, vecAltMsg, vecAltVrf, vecAltIdx, vecAltRes,
                            flags, isMultipleRecordScenario, isIndirectCertificateProof );
      if(alt)
      {
        messages.addAll(vecAltMsg);
        certs.addAll(vecAltVrf);
        results.addAll(vecAltRes);
      }
      else
      {
        Vector vecFallbackMsg = new Vector();
        Vector vecFallbackVrf = new Vector();
        Vector vecFallbackRes = new Vector();
        Vector vecFallbackIdx = new Vector();
        fallback = timeStamp.verify( null, rootHashNode.getFallbackHash(),
                                     now, context, vecFallbackMsg, vecFallbackVrf, vecFallbackIdx,
                                     vecFallbackRes, flags, isMultipleRecordScenario,
                                     isIndirectCertificateProof );
        if(fallback)
        {
          messages.addAll(vecFallbackMsg);
          certs.addAll(vecFallbackVrf);
          results.addAll(vecFallbackRes);
        }
      }
    }
    // Same copy rule as in findValidTimeStamps: only the output of the successful attempt is
    // copied, and if all three fail, the primary output is copied.
    if(!alt && !fallback)
    {
      messages.addAll(vecTmpMsg);
      certs.addAll(vecTmpVrf);
      results.addAll(vecTmpRes);
    }

    return alt || r || fallback;
  }

  /**
   * Determines whether the given signature's key and hash algorithms have
   * been verified using at least one of the given evidence records.
   *
   * @param context Validation context used to verify the time stamps.
   * @param verificationTime The time instant the verification relates to;
   *                         the current time if 'null'.
   * @param keyExpirationDate Expiration date checked against the chains of
   *                          time stamps.
   * @param algorithmExpiration Expiration date checked against the first
   *                            time stamp.
   * @param messages Vector of instances of class VerificationResult, to
   *                 which result messages will be added.
   * @param oVctERVRs Vector of evidence record results, updated at the
   *                  index of each evidence record.
   * @return 'true' if the algorithms have been verified, else 'false'
   */
  private static boolean validateSignatureKeyAlgorithm(
    ValidationContext context,
    Date verificationTime,
    Date keyExpirationDate,
    Date algorithmExpiration,
    byte[] signature,
    Date signatureTimeStamp,
    EvidenceRecord[] ers,
    boolean[] ersRefSig,
    int flags,
    Vector messages,
    Vector oVctERVRs,
    boolean isMultipleRecordScenario )
  {
    Date now = null == verificationTime ? new Date() : verificationTime;
    SimpleDateFormat simpleDateTimeFormatter =
      new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    int len = null == ers ? 0 : ers.length;
    Log.debug("Check if any of the evidence records verifies the " +
          "signature's key algorithm at " + now);
    messages.add( new VerificationResult(2010, "") );

    // The chain check runs only when the key expiration date is at or before now. A date still in
    // the future skips it with message 61010006.
    if(!keyExpirationDate.after(now))
    {
      boolean isVerified = false;
      for(int i = 0; i < len; i++)
      {
        Log.debug("Evidence record [" + i + "] " +
              (ersRefSig[i] ? "references" : "does not reference") +
              " signature hash");

        // ersRefSig must have at least as many entries as ers. Only records found to reference the
        // signature are tried.
        if(ersRefSig[i])
        {
          try
          {
            Vector oVctTmpMsg = new Vector();
            Vector oVctTmpCrt = new Vector();
            Vector oVctTmpIdx = new Vector();
            TimeStamp[] otss = null;

            HashAlgorithm hash = ers[i].getDigest();
            hash.update(signature);
            byte[] sig = hash.digest();

            otss = ers[i].findValidTimeStamps(
                context,
                now,
                keyExpirationDate,
                flags,
                oVctTmpMsg,
                oVctTmpCrt,
                oVctTmpIdx,
                isMultipleRecordScenario);

            // No stamps to cover means this record alone validates the key algorithm. It is then
            // verified at the key expiration date, with the signature hash as the only leaf.
            int cardinality = null == otss ? 0 : otss.length;
            if(cardinality == 0)
            {
              String[] args =
              {
                "[" + i + "]",
                simpleDateTimeFormatter.format(algorithmExpiration)
              };
              String msg = Messages.format(61010007, args) +
                Messages.getString(61010016) +
                Messages.getString(61010017);

              Log.debug(msg);

              messages.add( new VerificationResult(71, msg) );

              EvidenceRecordResult verificationResult = ers[i].verifyAt(
                  keyExpirationDate,
                  null,
                  -1,
                  sig,
                  null,
                  null,
                  null,
                  context,
                  flags,
                  messages);
              // The results vector built by verifyEvidenceRecords already holds one entry per
              // record, so the result replaces the entry at index i. add is used only when the
              // vector is shorter.
              verificationResult.setMessage(msg);

              // Store in the vector at the index of the evidence record
              if(oVctERVRs.size() > i)
                oVctERVRs.set(i, verificationResult);
              else
                oVctERVRs.add(verificationResult);

              isVerified = true;
              // As below, the first record that succeeds ends the search.
              break;
            }
            else
            {
              // The found time stamps have to be covered by the other
              // evidence records.
              Vector oVctTmpMsg2 = new Vector();
              Vector oVctTmpErs = new Vector();
              Vector oVctTmpIdx2 = new Vector();

              Log.debug(cardinality + " time stamp" +
                    (cardinality == 1 ? "" : "s") + " from evidence record [" +
                    i + "] need" + (cardinality == 1 ? "s" : "") +
                    " to be be validated.");
              // Each collected stamp must be found in another referencing record.
              // signatureTimeStamp fills the parameter named now.
              isVerified =
                checkTimeStampsCovered(otss,
                                       i,
                                       ers,
                                       ersRefSig,
                                       context,
                                       signatureTimeStamp,
                                       flags,
                                       oVctTmpMsg2,
                                       oVctTmpErs,
                                       oVctTmpIdx2);

              if(isVerified)
              {
                try
                {
                  String[] args =
                  {
                    "" + cardinality,
                    "[" + i + "]",
                    simpleDateTimeFormatter.format(keyExpirationDate)
                  };
                  String msg = Messages.format(61010008, args) +
                    Messages.getString(61010020) +
                    Messages.getString(61010021);

                  Log.debug(msg);

                  messages.add(new VerificationResult(71, msg));

                  EvidenceRecordResult verifyResult = ers[i].verifyAt(
                      keyExpirationDate,
                      null, // signature
                      -1, // signatureIndex
                      sig, // signatureHash
                      null, // signatureTimeStamp
                      null, // overHash
                      null, // archiveHash
                      context,
                      flags,
                      messages);
                  verifyResult.setMessage(msg);

                  if(oVctERVRs.size() > i)
                    oVctERVRs.set(i, verifyResult);
                  else
                    oVctERVRs.add(verifyResult);

                  // Store the results of the covering evidence records
                  for(int j = 0; j < oVctTmpIdx2.size(); j++)
                  {
                    // Results of the covering records replace the entries at their own indices.
                    int k = ((Integer) oVctTmpIdx2.get(j)).intValue();
                    if(oVctERVRs.size() > k)
                      oVctERVRs.set(k,
                        oVctTmpErs.get(j));
                    else
                      oVctERVRs.add(oVctTmpErs.get(j));
                  }

                  for(Object o : oVctTmpMsg2)
                    messages.add( o );
                }
                catch(ParseException pe)
                {
                  Log.error("Could not create EvidenceRecordResult: " + pe.getMessage());
                }
                // The first record that succeeds ends the search, and later records are not
                // examined.
                break;
              }

              Log.debug(cardinality + " time stamps in evidence record [" +
                    i + "] cannot validate key algorithm with expiration " +
                    "date " + simpleDateTimeFormatter.format(keyExpirationDate));
            }
          }
          catch(Exception e)
          {
            // Any failure, including the ParseException from findValidTimeStamps, only skips this
            // record.
            Log.debug("Evidence record [" + i + "] CANNOT validate key alg: " +
                  e.getMessage());
          }
        }
        else
          Log.debug("Evidence record [" + i + "] does not reference given " +
                "signature.");
      }

      // If no record validates the key algorithm, result 6028 is added and the hash algorithm
      // phase is not reached.
      if(!isVerified)
      {
        messages.add( new VerificationResult(6028, "") );
        messages.add( new VerificationResult(71,
                                               Messages.getString(61010009)) );
        return false;
      }
    }
    else
    {
      messages.add( new VerificationResult(71,
          Messages.format(61010006, simpleDateTimeFormatter.format(now))) );

      Log.debug("Signature's key algorithm is valid at " + now);
    }

    messages.add(new VerificationResult(2009, ""));

    // The second phase uses algorithmExpiration, which verifyEvidenceRecords fills with the begin
    // date. It runs only when that date is at or before now.
    if(!algorithmExpiration.after(now))
    {
      boolean isVerified = false;
      for(int i = 0; i < len; i++)
      {
        if(ersRefSig[i])
        {
          Vector oVctTmpMsg = new Vector();
          Vector oVctTmpCrt = new Vector();
          Vector oVctTmpIdx = new Vector();
          try
          {
            boolean isHashAlgorithmProven =
              ers[i].checkKeyAlgorithm(
                  context, now,
                  algorithmExpiration,
                  oVctTmpMsg,
                  oVctTmpCrt,
                  oVctTmpIdx,
                  flags,
                  isMultipleRecordScenario);
            // The first record whose first time stamp verifies against any root hash is accepted,
            // and the loop stops.
            if(isHashAlgorithmProven)
            {
              String[] args =
              {
                "[" + i + "]",
                simpleDateTimeFormatter.format(algorithmExpiration)
              };
              String msg = Messages.format(61010004, args);

              Log.debug(msg);

              messages.add( new VerificationResult(71, msg) );

              isVerified = true;
              try
              {
                HashAlgorithm hash = ers[i].getDigest();
                hash.update(signature);
                byte[] sig = hash.digest();
                EvidenceRecordResult verificationResult = ers[i].verifyAt(
                    now,
                    null,
                    -1,
                    sig, // signatureHash
                    null,
                    null,
                    null,
                    context,
                    flags,
                    messages);
                verificationResult.setMessage(Messages.getString(61010019));

                // Store in the vector at the index of the evidence record
                if(oVctERVRs.size() > i)
                  oVctERVRs.set(i, verificationResult);
                else
                  oVctERVRs.add(verificationResult);
              }
              catch(ParseException pe)
              {
                Log.error("Could not create EvidenceRecordResult: " + pe.getMessage());
              }
              break;
            }
          }
          catch(Exception e)
          {
            Log.debug("Evidence record [" + i + "] CANNOT validate hash alg: " +
                  e.getMessage());
          }
        }
      }

      if(!isVerified)
      {
        String msg =
          Messages.getString(61010005);

        Log.debug(msg);

        messages.add( new VerificationResult(6028, "") );
        messages.add( new VerificationResult(70, msg) );
        return false;
      }
    }
    else
    {
      String msg = Messages.format(61010003, simpleDateTimeFormatter.format(now));

      Log.debug(msg);

      messages.add( new VerificationResult(71, msg) );
    }

    return true;
  }

  /**
   * Checks for each of the given time stamps whether an evidence record
   * other than the one at the given index references it.
   *
   * @param ts The time stamps to check.
   * @param index Index of the evidence record the time stamps belong to.
   * @param ers Array of evidence records to search.
   * @param ersRefSig Flags of the evidence records referencing the
   *                  signature.
   * @param context Validation context used to verify the evidence records.
   * @param now Not used.
   * @param flags Flags passed on to the verification.
   * @param messages Vector of VerificationResult for result messages.
   * @param coveringResults Vector the evidence record results are
   *                            added to.
   * @param coveringIndices Vector the indices of those results are added
   *                         to.
   * @return 'true' if every time stamp is referenced by another evidence
   *          record; 'false' otherwise.
   */
  private static boolean checkTimeStampsCovered(TimeStamp[] ts,
                                                int index,
                                                EvidenceRecord[] ers,
                                                boolean[] ersRefSig,
                                                ValidationContext context,
                                                Date now,
                                                int flags,
                                                Vector messages,
                                                Vector coveringResults,
                                                Vector coveringIndices)
  {
    int cardinality = null == ts ? 0 : ts.length;
    int len = null == ers ? 0 : ers.length;
    SimpleDateFormat simpleDateTimeFormatter =
      new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    // Every stamp must be covered. The first uncovered stamp adds result 6028 and returns false.
    for(int si = 0; si < cardinality; si++)
    {
      Log.debug("Check if time stamp issued " +
            (null == ts[si] ? "'null'" :
             simpleDateTimeFormatter.format(ts[si].getGenTime())) + " can be validated by " +
            "any of the " + len + " evidence records.");
      messages.add( new VerificationResult(2011, "") );

      boolean isVerified = false;

      try
      {
        HashAlgorithm tsdigest = ers[index].getDigest();
        tsdigest.update(ts[si].getBytes());
        byte[] sig = tsdigest.digest();

        Vector oVectTmpMessages = new Vector();

        for(int i = 0; i < len; i++)
        {
          // The record the stamps came from is skipped.
          if(i != index)
          {
            try
            {
              // A stamp counts as covered when verify returns without ParseException. The validity
              // of the returned result is not looked at.
              ers[i].verify(null, -1, sig, null, null, null, context,
                            flags, oVectTmpMessages);

              String[] args =
              {
                "[" + i + "]",
                "[" + si + "]",
                "[" + index + "]"
              };
              String msg = Messages.format(61010010, args);

              messages.add( new VerificationResult(71, msg) );
              isVerified = true;

              try
              {
                EvidenceRecordResult verificationResult = ers[i].verifyAt(
                    new Date(),
                    null,
                    -1,
                    sig,
                    null,
                    null,
                    null,
                    context,
                    flags,
                    messages);
                verificationResult.setMessage(Messages.format(61010018,
                                                         "" + si));
                coveringResults.add(verificationResult);
                coveringIndices.add(new Integer(i));
              }
              catch(ParseException pe)
              {
                Log.error("Could not create EvidenceRecordVerifyResult: " +
                      pe.getMessage());
              }

              // One covering record is enough for this stamp.
              break;
            }
            catch(ParseException pe)
            {
              Log.debug("Evidence record [" + i +
                    "] cannot validate time stamp [" + si + "]: " +
                    pe.getMessage());
            }
          }
        }
      }
      catch(ParseException oE)
      {
        // If the digest cannot be obtained, isVerified stays false, so this stamp counts as
        // uncovered.
        Log.error("Cannot obtain hash algorithm used in evidence record [" + index +
              "]: " + oE.getMessage());
      }

      if(!isVerified)
      {
        messages.add( new VerificationResult(6028, "") );
        // The stamp number in the message is 1-based, so stamp 0 is reported as 1.
        messages.add( new VerificationResult(71, Messages.format(61010011,
                        "" + (si + 1))) );
        return false;
      }
    }
    return true;
  }

  /**
   * Verifies the given signature with each of the given evidence records.
   * If none of them suffices at the current time, the key and hash
   * algorithms are checked by the chains of time stamps of all evidence
   * records.
   *
   * @param ers Array of evidence records to check.
   * @param signature The signature protected by one of the given evidence
   *                  records.
   * @param signatureIndex Index of the signature as contained in signature.
   * @param signatureHash Hash of the whole signature. If 'null', this value
   *                      will be derived from signature instead.
   * @param signatureTimeStamp Time stamp that applies to the signature.
   * @param overHash Overhash data, not verified if 'null'.
   * @param archiveHash Archive data, not verified if 'null'.
   * @param context Validation context used to verify the time stamps.
   * @param flags Flags passed on to the verification of the time stamps.
   * @param messages Vector of VerificationResult to return the result
   *                 messages in.
   * @return An array of EvidenceRecordResult, one for each evidence record,
   *          or 'null' if the algorithms could not be verified.
   * @exception ParseException If the signature cannot be parsed.
   * @exception IOException If no evidence record references the signature.
   */
  public static EvidenceRecordResult[] verifyEvidenceRecords(
    EvidenceRecord[] ers,
    byte[] signature,
    int signatureIndex,
    byte[] signatureHash,
    byte[] signatureTimeStamp,
    byte[] overHash,
    byte[] archiveHash,
    ValidationContext context,
    int flags,
    Vector messages)
    throws ParseException, IOException
  {
    Vector oVctEvidenceRecordVerifyResultHits = new Vector();

    Date oDateNow = new Date();
    Date signingTime = null;
    Date signerCertExpID = null;
    Date signerCertExpIDBegin = null;

    Date earliestRelevantExp = null;
    if(null != signature)
    {
      try
      {
        SignedData sd = CmsParser.parse(signature, null, false);

        signingTime = sd.getSigningTime(0);

        // A null begin or end date fails the comparison below and is reported as a signature parse
        // failure.
        ExpirationDates ed = sd.getExpirationDates(0);
        signerCertExpID = ed.getEnd();
        signerCertExpIDBegin = ed.getBegin();

        // The earlier of both dates is relevant.
        earliestRelevantExp = signerCertExpID.after(signerCertExpIDBegin) ?
          signerCertExpIDBegin : signerCertExpID;
      }
      catch(Exception e)
      {
        throw new ParseException("Could not parse signature: " +
                                 e.getMessage(), 0);
      }
    }
    else
      earliestRelevantExp = new Date();

    // Do some preparations.
    int nERs = null == ers ? 0 : ers.length;
    boolean fSigReferenced = false;
    boolean[] oBoolERRefSig = new boolean[nERs];

    // Find the evidence records that reference the signature.
    for(int i = 0; i < nERs; i++)
    {
      // A record references the signature when verifyAt at the earliest relevant date returns
      // without ParseException. With a context, that means its first hash tree holds the signature
      // leaf. Chain validity plays no part, because verifyAt catches those failures itself.
      if(null != earliestRelevantExp)
      {
        try
        {
          Vector oVctMessages = new Vector();
          ers[i].verifyAt(
                earliestRelevantExp, // expiration date
                signature,
                signatureIndex,
                signatureHash,
                signatureTimeStamp,
                overHash,
                archiveHash,
                context,
                flags,
                oVctMessages);
          fSigReferenced = true;
          oBoolERRefSig[i] = true;
          Log.debug("Evidence record [" + i +
                "] matches given signature.");
        }
        catch(ParseException pe)
        {
          oBoolERRefSig[i] = false;
          Log.debug("Evidence record [" + i + "] cannot be used to " +
                "validate given signature: " + pe.getMessage());
        }
      }
    }

    // If no record references the signature, no results are returned at all.
    if(!fSigReferenced)
      throw new IOException("Signature hash is not referenced by any of " +
                            "the evidence records given.");

    // Verify the referencing evidence records at the current time.
    boolean fERSuffBySigDate = false;
    Vector oVctVctMessages = new Vector();
    for(int i = 0; i < nERs; i++)
    {
      // A record that does not reference the signature still gets a valid placeholder, so results
      // stay aligned by index with ers.
      if(! oBoolERRefSig[i])
      {
        oVctEvidenceRecordVerifyResultHits.add(
            new EvidenceRecordResult(null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     "",
                                     true,
                                     null));
        continue;
      }

      try
      {
        Log.debug("Check if EvidenceRecord[" + i + "] suffices to " +
              "verify signature.");

        oVctVctMessages.add(
            new VerificationResult(2008, Messages.format(61010014, "" + i)));
        EvidenceRecordResult ervr =
          ers[i].verifyAt(
          oDateNow, // date of verification
          signature,
          signatureIndex,
          signatureHash,
          signatureTimeStamp,
          overHash,
          archiveHash,
          context,
          flags,
          oVctVctMessages);
        oVctEvidenceRecordVerifyResultHits.add(ervr);

        if(ervr.isValid())
        {
          fERSuffBySigDate = true;
          Log.debug("EvidenceRecord[" + i + "] suffices to verify signature.");
        }
      }
      catch(ParseException pe)
      {
        // A ParseException at this stage gives an invalid placeholder at the same index.
        oVctEvidenceRecordVerifyResultHits.add(
            new EvidenceRecordResult(null,
                                           null,
                                           null,
                                           null,
                                           null,
                                           null,
                                           null,
                                           pe.getMessage(),
                                           false,
                                           null));
      }
    }

    // No evidence record suffices: check the algorithms by the chains of
    // time stamps.
    if(!fERSuffBySigDate && null != signerCertExpID)
    {
      // Only with a signature and no record valid now are the algorithms checked through the chains.
      // The last argument is true only when neither a signature nor a hash was supplied.
      if(validateSignatureKeyAlgorithm(context,
                                       oDateNow,
                                       signerCertExpID,
                                       signerCertExpIDBegin,
                                       signature,
                                       signingTime,
                                       ers,
                                       oBoolERRefSig,
                                       flags,
                                       messages,
                                       oVctEvidenceRecordVerifyResultHits,
                                       null == signature && null == signatureHash))
        return ((EvidenceRecordResult[])
                oVctEvidenceRecordVerifyResultHits.toArray(new EvidenceRecordResult[0]));
      // Null means the algorithms could not be confirmed. On this path the per-record messages are
      // not copied to messages.
      return null;
    }

    if(! fERSuffBySigDate)
      Log.debug("Only a signature hash has been supplied, and no evidence " +
            "record from SecPKI's data base matches its overhash.");

    // The per-record messages are handed on only when at least one record was valid now.
    int sz = oVctVctMessages.size();
    for(int i = 0; i < sz; i++)
      messages.add( oVctVctMessages.get(i) );

    return ((EvidenceRecordResult[])
            oVctEvidenceRecordVerifyResultHits.toArray(new EvidenceRecordResult[0]));
  }
}
