/*
 * Decodes an error reply from an AAP/PUP controller into a numeric code plus optional text. The
 * two fields are read from the received message's input stream while the object is being
 * constructed. The code is then turned into a localized description through a static table filled
 * from the "aapup" lexicon. getError and toString combine both parts for display.
 */
package com.tridium.aapup.messages;

import javax.baja.nre.util.IntHashMap;
import javax.baja.util.Lexicon;

/** 
 * PupErrorResponse displays both a PUP error code and any associated error text
 * returned by an AAP/PUP controller.
 * 
 */
public class PupErrorResponse extends PupResponse
{


    public PupErrorResponse(PupReceivedMessage msg)
    {
        super(msg);
    }
    
    
    public int getErrorNumber()
    {
        return errorNumber;
    }
    
    
    public String getText()
    {
        // A null text is reported as an empty string, so callers never need a null check.
        if (errorText == null)
            return "";
        return errorText;
    }
    
    public String getError()
    {
      	StringBuffer sb = new StringBuffer();
        sb.append(codeToString(getErrorNumber()));
        // The text is added on its own line only when the controller sent some.
        if(getText() != "")
        	sb.append("\n" + getText());
        return sb.toString();
    }
    
 
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The unit number comes from the parsed stream header, not from the error fields.
        sb.append("ErrorResponse:() from " + getIn().getUnitNumber()+"\n")
          .append("  errorCode  :" + errorNumber+"\n")
          .append("  description:" + codeToString(errorNumber)+"\n")
          .append("  errorText  :" + errorText);
        return sb.toString();
    }
    
    public String codeToString(int errCode)
    {
        // Codes outside the table give null, so this method falls back to a fixed message.
        String s = (String)errMap.get(errCode);
        if (s != null)
            return s;
        return "Unknown error code";
    }
    
    private static final IntHashMap errMap = new IntHashMap();

    /**
     * Lexicon used to select language
     */
    private static Lexicon lex = Lexicon.make("aapup");

    /**
     * This block runs after errMap and lex are initialized, because static initializers run in the
     * order they appear.
     */
    static
    {
        // initialize error map
        errMap.put(65535,lex.getText("errPUP.generalNAK"));
        errMap.put(65534,lex.getText("errPUP.commandNotSupported"));
        errMap.put(65533,lex.getText("errPUP.noSuchChannel"));
        errMap.put(65532,lex.getText("errPUP.noSuchAttribute"));
        errMap.put(65531,lex.getText("errPUP.valueNotAccepted"));
        errMap.put(65530,lex.getText("errPUP.noRegionNamesAvailable"));
        errMap.put(65529,lex.getText("errPUP.noSuchRegion"));
        errMap.put(65528,lex.getText("errPUP.regionInUse"));
        errMap.put(65527,lex.getText("errPUP.invalidRegionOffset"));
        errMap.put(65526,lex.getText("errPUP.bufferOverrun"));
        errMap.put(65525,lex.getText("errPUP.textOverrun"));
        // This block holds a second group of codes, separate from the 65525–65535 range above.
        errMap.put(65291, lex.getText("errPUP.incompatableKernel"));
        errMap.put(65290, lex.getText("errPUP.flashI2cReadFailure"));
        errMap.put(65289, lex.getText("errPUP.flashI2cWriteFailure"));
        errMap.put(65288, lex.getText("errPUP.flashI2cInitFailure"));
        errMap.put(65287, lex.getText("errPUP.flashCRCFailure"));
        errMap.put(65286, lex.getText("errPUP.flashRejectionError"));
        errMap.put(65285, lex.getText("errPUP.flashSubsystemError"));
        errMap.put(65284, lex.getText("errPUP.flashWriteEraseError"));
        errMap.put(65283, lex.getText("errPUP.flashProtectionError"));
        errMap.put(65282, lex.getText("errPUP.flashPacketSequenceError"));
        errMap.put(65281, lex.getText("errPUP.flashPacketError"));
    }
      
    /**
     * Field initializers run right after super(msg) returns, so the stream must already be set.
     * readInt reads the low byte first, so bytes 0xFF 0xFF give 65535.
     */
    int errorNumber = getIn().readInt();
    /**
     * Takes every remaining byte except the trailing checksum byte. It yields an empty string when
     * none remain.
     */
    String errorText = getIn().readText();

}
