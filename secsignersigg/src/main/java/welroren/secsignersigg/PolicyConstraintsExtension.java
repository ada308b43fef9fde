/*
 * Parses a policy-constraints extension value, a sequence of context-tagged INTEGER skip counts,
 * into two optional fields and renders them as German sentences. The constructor reads each tagged
 * element by its tag number: 0 fills requireExplicitPolicy, 1 fills inhibitPolicyMapping, and any
 * other tag is rejected. format() then writes one indented line for each field that is present.
 */
package welroren.secsignersigg;

import java.text.ParseException;

class PolicyConstraintsExtension
extends Extension
{
  /**
   * SkipCerts value of requireExplicitPolicy, or null if not present.
   */
  private ASNInteger requireExplicitPolicy = null;
  
  
  /**
   * SkipCerts value of inhibitPolicyMapping, or null if not present.
   */
  private ASNInteger inhibitPolicyMapping = null;

  public PolicyConstraintsExtension(ObjectIdentifier oid, boolean critical
                                  , ASNObject value) 
  throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    
    //Struktur ausparsen
    Asn1Object os = (Asn1Object) value;
    for (int i1=0; i1 < os.size(); i1++)
    {
      Asn1Tagged sub = (Asn1Tagged) os.get(i1);
      int tag = sub.getTag();
     
      switch (tag)
      {
        // RequireExplicitPolicy tag (universal type 2: INTEGER)
        case 0:
          // getObject(2) reads the tagged content as universal type 2, INTEGER; a repeated tag
          // overwrites the value read earlier.
          requireExplicitPolicy = (ASNInteger) sub.getObject(2);
        break;
                 
        // InhibitPolicyMapping (universal type 2: INTEGER)
        case 1:
          inhibitPolicyMapping = (ASNInteger) sub.getObject(2);        
        break;
          
        default:
          throw new ParseException("unknown tag in polCnstr: " + tag, tag);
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
    
    if (null != requireExplicitPolicy)
    {
      buffer.append("Eine von ");
      // The skip count is turned into an int. 0 names this CA itself and any other n names the
      // n-th following CA, e.g. 2 produces "der 2. folgenden".
      int skip = requireExplicitPolicy.toBigInteger().intValue();
      
      if (0 == skip)
      {
        buffer.append("dieser");
      }
      else
      {
        buffer.append("der " + skip + ". folgenden");
      }//if
      
      buffer.append(" CA festgelegte Richtlinie muss in allen nachfolgenden "
                  + "Zertifikaten der Kette enthalten sein.");
      buffer.append('\n');
      buffer.append(newIndent);
    }//if
    
    
    if (null != inhibitPolicyMapping)
    {
      buffer.append("Das Ersetzen von Richtlinien durch gleichwertige ist in allen "
                  + "nachfolgenden Zertifikaten der Kette nicht erlaubt");
      
      int skip = inhibitPolicyMapping.toBigInteger().intValue();
      
      // A zero skip count adds no qualifier; e.g. 3 appends the phrase naming the 3rd following
      // certificate.
      if (0 != skip)
      {
        buffer.append(" (beginnend mit dem " + skip + ". folgenden Zertifikat)");
      }

      buffer.append('\n');
      buffer.append(newIndent);
    }//if

    // Each present field ended with a newline plus newIndent for a possible next line. This cuts
    // the last such pair so the text ends right after the final sentence.
    buffer.setLength(buffer.length() - newIndent.length() - 1);
    
    return buffer.toString();
  }//format()

}//class PolicyConstraintsExtension
