package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

import javax.baja.sys.BAbsTime;

/**
*
* Message to write a value to an attribute of a PUP
* The attribute is represented by a String instead
* of an attributeID.
*
*
*/
public class PupWriteAttributeMessage extends PupMessage implements AaPupConst
{
	/**
	* Create a message writing a numeric value to the attribute.
	*/
	public PupWriteAttributeMessage(int targetUnitNumber, int channel, String attribute, int attributeType, double data)
	{
		super(targetUnitNumber);
		this.channel = channel;
		this.attribute = attribute;
		this.attributeType = attributeType;
		this.data = data;
	}
	
	public PupWriteAttributeMessage(int targetUnitNumber, int channel, String attribute, int attributeType, BAbsTime timedata)
	{
		super(targetUnitNumber);
		this.channel = channel;
		this.attribute = attribute;
		this.attributeType = attributeType;
		// data stays 0 here, so numeric types used with this constructor send zero.
		this.timedata = timedata;
	}
	
	public PupWriteAttributeMessage(int targetUnitNumber, int channel, String attribute, int attributeType, boolean bdata)
	{
		super(targetUnitNumber);
		this.channel = channel;
		this.attribute = attribute;
		this.attributeType = attributeType;
		// A boolean is stored as 1.0 or 0.0 and encoded by the numeric path of the given type.
		this.data = (bdata ? 1.0d : 0.0d);
	}
	
	/**********************************
	***** Mutator and Accessor
	***** Functions
	***********************************/
	/**
	* Get the attribute as encoded
	* within the message
	*/
	public String getAttribute()
	{
		return attribute;
	}

	/**
	* Set the attribute
	*/
	public void setAttribute(String attribute)
	{
		// Only the first two characters are kept, so a shorter string throws; the constructors
		// store the name untrimmed.
		this.attribute = attribute.substring(0,2);
	}

	/**
	* Return the channel this message will write
	* to.
	*/
	public int getChannel()
	{
		return channel;
	}

	/**
	* Register the addressed channel for the message
	* to write to.
	*/
	public void setChannel(int channel)
	{
		this.channel = channel;
	}
		
	/**********************************
	***** Message Semantics
	***********************************/
	/**
	* Write out the bytes of the message to the stream.
	*/
	@Override
	void writeBytes(PupOutputStream out)
	{	
		out.write(13);	// length in bytes
		out.write(2);	// write attribute command code
		out.writeInt(channel);
		out.writeAttribute(attribute, false, false);
		// outData must be refreshed here because it is rebuilt from the current type and value on
		// each write.
		convertData();
		for(int i = 0; i < 4; i++)
			out.write(outData[i]);

	}
	
	/**
	* Convert the data into the four bytes written
	* into the message, according to the attribute type.
	*/
	public void convertData()
	{
		int kk;
		double ddata;
		int year,month,day;
		long srcLong;
	
		switch(attributeType) {
			case 223:	// status or string
				// Types 223 to 255 pick the encoding of the four data bytes; an unlisted type
				// leaves outData as it was from the last call.
				outData[0] = 0x20;	// Status or String are all spaces
				outData[1] = 0x20;
				outData[2] = 0x20;
				outData[3] = 0x20;
                break;
			case 224:	// IEEE real
				ddata = data;
				kk = Float.floatToIntBits ((float)ddata);
				outData[0] = kk & 0xff;
				outData[1] = (kk >>> 8) & 0xff;
				outData[2] = (kk >>> 16) & 0xff;
				outData[3] = (kk >>> 24) & 0xff;
                break;
			case 227:	// binary date
                if(timedata == null) {
                    outData[0] = outData[1] = outData[2] = outData[3] = 0;
                    break;
                }
                year = timedata.getYear();
                // Month ordinals start at 0, so January becomes 1 on the wire.
                month = timedata.getMonth().getOrdinal() + 1;
                day = timedata.getDay();
                // Binary date is little-endian day, month, then a two-byte year, so 2024 gives
                // 0xE8 then 0x07.
                outData[0] = day & 0xff;
                outData[1] = month & 0xff;
                outData[2] = year & 0xff;
                outData[3] = (year & 0xff00) >>> 8;
				break;
			case 228:	// BCD date
                if(timedata == null) {
                    outData[0] = outData[1] = outData[2] = outData[3] = 0;
                    break;
                }
                year = timedata.getYear();
                month = timedata.getMonth().getOrdinal() + 1;
                day = timedata.getDay();
                // Each byte packs two decimal digits, low digit in the low nibble: day 25 becomes
                // 0x25 and year 2024 gives 0x24 then 0x20.
                outData[0] = (day % 10) | ((day / 10) << 4);
                outData[1] = (month % 10) | ((month / 10) << 4);
                outData[2] = (year % 10) | (((year / 10) % 10) << 4);
                outData[3] = ((year / 100) % 10) | ((year / 1000) << 4);
                break;
			case 229:	// 8 BCD digits
				// Only the low eight decimal digits survive; 12345678 becomes 0x78, 0x56, 0x34,
				// 0x12.
				srcLong = (long)data;
				outData[0]=(int)(srcLong%10)|((int)((srcLong/10)%10)<<4);
				outData[1]=(int)((srcLong/100)%10)|((int)((srcLong/1000)%10)<<4);
				outData[2]=(int)((srcLong/10000)%10)|((int)((srcLong/100000)%10)<<4);
				outData[3]=(int)((srcLong/1000000)%10)|((int)((srcLong/10000000)%10)<<4);
				break;
            case 230:	// BCD hour and minute from seconds
				srcLong = (long)data;
				// Hours and minutes come from a seconds count, so 5400 seconds gives hour 0x01 and
				// minute 0x30.
				outData[0]=(((int)(srcLong/3600))/10<<4)|((int)(srcLong/3600)%10);
				outData[1]=(((int)((srcLong%3600)/60))/10<<4)|((int)((srcLong%3600)/60)%10);
				outData[2]=0;
				outData[3]=0;
				break;
            case 231:	// BCD hour, minute and second from seconds
				srcLong = (long)data;
				// Same as type 230 plus seconds in the third byte; 3725 seconds gives 0x01, 0x02,
				// 0x05.
				outData[0]=(((int)(srcLong/3600))/10<<4)|((int)(srcLong/3600)%10);
				outData[1]=(((int)((srcLong%3600)/60))/10<<4)|((int)((srcLong%3600)/60)%10);
				outData[2]=(((int)((srcLong%3600)%60))/10<<4)|((int)((srcLong%3600)%60)%10);
				outData[3]=0;
				break;
			case 232:
			case 233:	// 3 most significant bytes are 0's
				convert(data);
				break;
			case 234:
				// Even types clamp negatives to zero, while the odd type after each keeps the sign
				// and writes two's complement.
				if(data<0)convert(0);
				else convert(data*10000000000L);	// 10^10
				break;
			case 235:
				// Large factors can exceed 32 bits; convert keeps only the low four bytes.
				convert(data*10000000000L);	// 10^10
				break;
			case 236:
				if(data<0)convert(0);
				else convert(data*1000000000);	// 10^9
				break;
			case 237:
				convert(data*1000000000);	// 10^9
				break;
			case 238:
				if(data<0)convert(0);
				else convert(data*100000000);	// 10^8
				break;
			case 239:
				convert(data*100000000);	// 10^8
				break;
			case 240:
				if(data<0)convert(0);
				else convert(data*10000000);		// 10^7
				break;
			case 241:
				convert(data*10000000);		// 10^7
				break;
			case 242:
				if(data<0)convert(0);
				else convert(data*1000000);		// 10^6
				break;
			case 243:
				convert(data*1000000);		// 10^6
				break;
			case 244:
				if(data<0)convert(0);
				else convert(data*100000);		// 10^5
				break;
			case 245:
				convert(data*100000);		// 10^5
				break;
			case 246:
				if(data<0)convert(0);
				else convert(data*10000);		// 10^4
				break;
			case 247:
				convert(data*10000);		// 10^4
				break;
			case 248:
				if(data<0)convert(0);
				else convert(data*1000);			// 10^3
				break;
			case 249:
				convert(data*1000);			// 10^3
				break;
			case 250:
				if(data<0)convert(0);
				else convert(data*100);			// 10^2
				break;
			case 251:
				convert(data*100);			// 10^2
				break;
			case 252:
				if(data<0)convert(0);
				else convert(data*10);			// 10^1
				break;
			case 253:
				convert(data*10);			// 10^1
				break;
			case 254:
				if(data<0)convert(0);
				else convert(data);
				break;
			case 255:
				convert(data);
				break;
		}
	}
	
	/*
	* Helper function for data conversion.  It
	* converts a double to four bytes little-endian.
	*/
	private void convert(double ddata) 
	{
		// The cast truncates toward zero and the low 32 bits are written least significant byte
		// first.
		long longbase = (long)ddata;
       	outData[0] = (int)(longbase & 0xff);
    	outData[1] = (int)(longbase >>> 8) & 0xff;
    	outData[2] = (int)(longbase >>> 16) & 0xff;
    	outData[3] = (int)(longbase >>> 24) & 0xff;
    }
    	
	/**
	* Use the received message to construct a response.
	*/
	@Override
	PupResponse getResponse(PupReceivedMessage rcvdMsg)
	{
		if (!getResponseExpected())
			return null;
		// Error Response
		if (rcvdMsg.getData()[4] == (byte)0x80)
			return new PupErrorResponse(rcvdMsg);
		// ACK Response
		if (rcvdMsg.getData()[4] == (byte)0x81)
			return new PupAckResponse(rcvdMsg);
		return new PupErrorResponse(rcvdMsg);
		
	}
	
	@Override
	public String toString()
	{
		return "PupWriteAttributeMessage::unit:" + unitNumber
			+ " [" + channel + ":" + attribute + "]";
	}
	
	private int channel;
	private String attribute;
	private int attributeType;
	private double data;
	/**
	 * Each element holds one unsigned byte value in the range 0 to 255.
	 */
	private int[] outData = {0,0,0,0};
	private BAbsTime timedata;
}
