package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * Represents a signed licence file.
 */
class LicenceFile 
{
    // Name of the signer
    private String signerName;
    
    // The raw licence data
    private byte[] licenceData;

    /**
     * Date read from the licence signature.
     */
    private Date expiryDate;


    /**
     * Reads the Licence-File in CMS format. Verifies the signature and the signer.
     */
    public LicenceFile(byte[] licenceFile)
    throws ParseException, IOException
    {
        SignedData sd = new SignedData(licenceFile);

        //Signer name for the signature verification
        CardSlot signer = sd.getSignerCertificate(0);
        
        boolean correct;
        try 
        { 
            correct = sd.verify(0, (Date) null, (ValidationContext) null, true,false, null);
        } 
        catch(ValidationException e)
        { 
            throw new ParseException("Given licence uses an expired hash algorithm: " + e, 0); 
        } 
  
        
        if (!correct)
        {
            throw new ParseException("The signature of the licence file is damaged.",0);         
        }//if

        // Signer name auslesen und testen
        signerName = signer.getSubject().getName();
        
         
        if (!LicenceSigners.isAuthorized(signer)) 
        {
            throw new ParseException("The licence was not signed by an authorized Northwind employee. Signer is "+signerName, 0);
        }//if
        
        // Lizenz holen
        licenceData = sd.getContent();
        if(licenceData == null)
        {
            throw new ParseException("The licence signature does not contain the licence XML. Embedded PKCS#7 format is required.",0);
        }//if

        // Datum holen
        expiryDate = sd.getDate(0);
 
    }//Constructor


    /**
     * Returns the Byte-Array of the XML-Licence file.
     */
    public byte[] getLicenceData()
    {
        return licenceData;
    }//getLicenceData()
    
    
    /**
     * Get the date read from the licence signature.
     */
    public Date getExpiryDate()
    {
      return expiryDate;
    }//getExpiryDate()
      

}//class LicenceFile
