/*
 * Parses a private-key-usage-period extension, a sequence of context-tagged GeneralizedTime
 * values, into an optional start date and end date. The constructor handles each element by tag: 0
 * fills notBefore, 1 fills notAfter, and other tags raise a ParseException. format() prints only
 * the dates that were present, inside an indented brace block.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

class PrivateKeyUsagePeriodExtension
extends Extension
{
  // =================================================
  // |              ATTRIBUTES                       |
  // =================================================

  /**
   * PrivateKeyUsagePeriod ::= SEQUENCE {
   *      notBefore       [0]     GeneralizedTime OPTIONAL,
   *      notAfter        [1]     GeneralizedTime OPTIONAL }
   */

  /**
   * Start of the period.
   */
  private Date notBefore;
  
  
  /**
   * End of the period.
   */
  private Date notAfter;
  
  
  // =================================================
  // |              METHODEN                         |
  // =================================================

  /**
   * Einziger Konstruktor. Liest ein PrivateKeyUsagePeriodExtension-Objekt aus.
   */
  public PrivateKeyUsagePeriodExtension(ObjectIdentifier oid
                                        , boolean critical
                                        , ASNObject value)
  throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    //Struktur parsen
    Asn1Object os = (Asn1Object) value;
    for (int i1=0; i1 < os.size(); i1++)
    {
      Asn1Tagged tGeneric = (Asn1Tagged) os.get(i1);
      int tag = tGeneric.getTag();
      // universal type 24: GeneralizedTime
      ASNTime time = ((ASNTime) tGeneric.getObject(24));
      
      // The element has already been decoded as GeneralizedTime (universal type 24) before its tag
      // is examined, so both tags share that decoding. A repeated tag overwrites the earlier date.
      switch (tag)
      {
        case 0:
          notBefore = time.getDate();
          break;
        case 1:
          notAfter = time.getDate();
          break;
        default:
          throw new ParseException("Unknown tag in PrivKeyPeriod: " + tag, 0);
      }//switch(tag)
    }//for(i)
  }//Konstruktor

  
  @Override
  public String format(String currentIndent, boolean withIndent) 
  throws ParseException
  {
    StringBuffer buffer = new StringBuffer();
    String newIndent = currentIndent + "    ";
    
    if (withIndent)
    {
      buffer.append(currentIndent);
    }//if
    
    // With both dates set, the output is "{", then a "not before = …" line and a "not after = …"
    // line at newIndent using Date.toString, then "}" at currentIndent. With neither date set,
    // only "{", a newline and "}" remain.
    buffer.append("{\n");

    if (notBefore != null)
    {
     buffer.append(newIndent);
     buffer.append("not before = ");
     buffer.append(notBefore);
     buffer.append('\n');
    }//if
    
    if (notAfter != null)
    {
     buffer.append(newIndent);
     buffer.append("not after = ");
     buffer.append(notAfter);
     buffer.append('\n');
    }//if

    buffer.append(currentIndent + "}");
    
    return buffer.toString();
  }//format()
  
}//class PrivateKeyUsagePeriodExtension
