/*
 * An X.509 extension kept without any parsed structure. It stores the object identifier,
 * criticality and ASN.1 value exactly as given, and format() prints that value, optionally
 * preceded by the current indent.
 */
package welroren.secsignersigg;

class GenericExtension
extends Extension
{
  public GenericExtension()
  {
    oid = new ObjectIdentifier(ObjectIdentifier.GENERIC_EXTENSION);
    critical = false;
    value = new ASNNull();
  }
    
  public GenericExtension(ObjectIdentifier oid, boolean critical, ASNObject value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
  }
    
  @Override
  public String format(String currentIndent, boolean withIndent) throws java.text.ParseException
  {
    StringBuffer buffer = new StringBuffer();
    
    if (withIndent)
    {
      buffer.append(currentIndent);
    }
    buffer.append(value.toPrefixedString(currentIndent, false));
    
    return buffer.toString();
  }//format()
}//class GenericExtension
