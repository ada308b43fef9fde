package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Vector;

class QcStatementsExtension
extends Extension
{
  // =================================================
  // |              ATTRIBUTES                       |
  // =================================================

  /**
   * Private vector that holds the statements in an Object[].
   * The first element contains the statements objectIdentifier,
   * while the second elemtn of the array contains - if any,
   * a ASNObject holding information about the statement.
   */
  private Vector statements = new Vector();


  /**
   * Logotype found among the statements, if any.
   */
  private LogotypeExtension logotype;

  
  // =================================================
  // |              METHODEN                         |
  // =================================================

  /**
   * Constructor for creating an QcStatementsExtension object from scratch to be
   * placed into a newly created X.509 certificate.
   */
  public QcStatementsExtension()
  {
    super.oid = new ObjectIdentifier(ObjectIdentifier.QC_STATEMENTS);
    super.critical = true;
    value = new Asn1Object(true);
  }


  /**
   * Liest ein QcStatementsExtension-Objekt aus.
   */
  public QcStatementsExtension(ObjectIdentifier oid, boolean critical
                               , ASNObject value)
  throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    // Struktur parsen
    Asn1Object os = (Asn1Object) value;
    for (int i1=0; i1 < os.size(); i1++)
    {
      Object[] array = new Object[2];
      statements.addElement(array);
      
      Asn1Object seq = (Asn1Object) os.get(i1);
      
      // The first element is the statements objectIdentifier,
      ObjectIdentifier oidStatement = (ObjectIdentifier)seq.get(0);
      array[0] = oidStatement;
      
      if (seq.size() > 1)
      {
        // An optional second element holds information about the statement.
        ASNObject asnObject = seq.get(1);
      
        try
        {
          Extension ext = Extension.create(asnObject, oidStatement, critical, false);
        
          // Put retrieved extension in stuctur
          array[1] = ext;

          // If we hit upon a logotyp, we generate a special field for a direct access.
          // This is espacially needed since QcStatements may contain more than one statement
          if (ext instanceof LogotypeExtension)
          {
            logotype = (LogotypeExtension)ext;
          }
        }
        catch(Exception e)
        {
          throw new ParseException("qcs " + e, 0);
        }

      }//if (seq.size() > 1)
    }//for(i)
  }//Constructor


  /**
   * Return the OID
   * @return the Objectidentifier of this statement
   */
  @Override
  public ObjectIdentifier getOid()
  {
      return new ObjectIdentifier(ObjectIdentifier.QC_STATEMENTS);
  }
  
    
  /**
   * Use this method to get a possible logotype image directly
   * @return The logotype extension
   */
  public LogotypeExtension getLogotype()
  {
      return logotype;
  }
  
  
  @Override
  public String format(String currentIndent, boolean withIndent) 
  throws ParseException
  {
    StringBuffer buffer = new StringBuffer();
    String newIndent = currentIndent + "    ";
    String newIndent2 = newIndent + "    ";
    
    if (withIndent)
    {
      buffer.append(currentIndent);
    }//if
    
    buffer.append("{\n");
    
    for (int i1=0; i1 < statements.size(); i1++)
    {
      Object[] array = (Object[])statements.elementAt(i1);
      
      buffer.append(newIndent);
      
      buffer.append(((ObjectIdentifier)array[0]).toString());
      
      ASNObject asnObject = (ASNObject)array[1];
      if (asnObject != null)
      {
        buffer.append(" = ");
        buffer.append(asnObject.toPrefixedString(newIndent2, false));
      }
      buffer.append("\n");
    }//for(i)

    buffer.append(currentIndent + "}");
    
    return buffer.toString();
  }//format()
  
}//class QcStatementsExtension
