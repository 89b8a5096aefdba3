/*
 * Decodes one binary packet from an in-vehicle unit into readable trip, odometer, alert, unit ID,
 * VIN and fault-code fields, and can also join a packet that arrives in fragments. initObject is
 * the entry point for a full packet: it reads the four header bytes, hands the 44-byte body to
 * parseData, then decodes the optional fault-code tail. For fragments, isTheEndAndDataCollect
 * appends each fragment's payload to temporaryDataCollector, and getFullPacket joins the collected
 * bytes behind the first fragment's two header bytes. Parsing also writes shared static state in
 * Utils: the current and last trip numbers, the device clock offset and the manual-miles flags.
 */
package com.telnovia.g2.core.obd2;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Instances are mutable and are filled by initObject, by simulatePacket or FakeTripStart, or
 * through setters; parsing only ever turns boolean flags on, so an object reused for a second
 * packet keeps earlier alerts.
 */
public class OBD2Packet {


    //packet structure fields
    //============Start =====Constants========================
    static int PACKET_DATA_START_BYTE_INDEX=4;
    /**
     * Bytes 0 and 1 of a raw packet are header bytes, byte 2 is the length and byte 3 is the
     * command; the 44-byte block that parseData decodes starts at index 4.
     */
    static int PACKET_DATA_SIZE=44; //data without first 4 bytes
    /**
     * The length byte counts the body plus command and checksum, and initObject and
     * isTheEndAndDataCollect derive every other size from it.
     */
    static int PACKET_LENGTH_BYTE_INDEX=2; 
    static int PACKET_DATA_CHECKSUM_LENGTH=1;
    /**
     * These are values of the command byte's high nibble, matched in getEventTypeFromVal; for
     * example, command 0x82 has nibble 8, a trip end.
     */
    static final int TRIP_START_EVENT = 0;
    static final int TRIP_STATUS_REPORT_EVENT = 1;
	static final int UNIT_PING_EVENT = 2;
	static final int TRIP_END_EVENT = 8;

    //Package data collector
    public static int PACKET_DATA_COMMAND_OFFSET_TAKE=16;
    static int PACKET_DATA_COMMAND_BYTE_SIZE=2;
    static int PACKET_DATA_CHECKSUM_AND_COMMAND_LENGTH=2;	
    //============End=======Constants =========================

    public final static String EXTRA_COMMAND ="EXTRA_COMMAND";
    byte packetHeaderHigh=0;
    byte packetHeaderLow=0;
    private int len=0;
    private int DTCDataLen=0;
    private byte command=0;
    private MessageDataType eventType =MessageDataType.UNDEFINED;
    /**
     * Set true by initObject for a trip-end command and not cleared there; setEndOfTrip is the
     * only way back to false.
     */
    private boolean endOfTrip=false;
    private boolean isTripStart =false;
    /**
     * Marks a trip start made by FakeTripStart rather than decoded; initObject and setTripStart
     * both reset it to false.
     */
    private boolean FakeStart=false;

    private byte[] data = null;
    private byte[]DTCData=null;

	private boolean engineLightIsOn=false;
	private int numberOfErrorCodes=0;
	/**
	 * Index 0 holds the high byte, taken from body byte 40, and indexes 1 and 2 hold body bytes 0
	 * and 1; parseData may replace the array with a two-byte one.
	 */
	private byte[] unitIDBytes=new byte[unitIDSize]; 
	private int unitIDOld=0;
	/**
	 * unitIDNew extends the 16-bit unitIDOld with the low 6 bits of body byte 40 as bits 16 to 21.
	 */
	private int unitIDNew=0;
	private int LastUnitID=0;
	private String unitID="";
	private byte[] vinData=null;
	private String vinString="";
	private byte pendingMessagesCount=0;
	private int yearMonth=0;
	/**
	 * parseData keeps only 7 bits, so it never produces the starting value 1000.
	 */
	private int CurrentTripNumber=1000;
	/**
	 * day, hour and minutes are filled only through setters, and getStartTimeOffsetSeconds
	 * combines them.
	 */
	private int day=0;
	private int hour=0;
	private int minutes=0;
	/**
	 * Bit 0 is panic, bit 1 is accident, bit 2 is sniffing odometer, bit 6 is odometer source and
	 * bit 7 is no CAN.
	 */
	private byte specialAlerts=0;//bit flags: panic button, accident, sniffing odometer, odometer source, no CAN
	private boolean panicButtonPressed=false;
	private boolean hasAccidentAlert=false;
	private boolean hasSniffingOdometer=false;
	private boolean noCANVehicle=false;
	private boolean indentifyOdometerSource=false;
	/**
	 * This starts as the 16-bit body value and is replaced by the 24-bit accumulatedOdometer when
	 * the sniffing-odometer bit is set.
	 */
	private int odometer=0;
	/**
	 * Always keeps the 16-bit value from body bytes 25 and 26, even when odometer is replaced.
	 */
	private int  ECUOdometer =0;
	/**
	 * Read from body byte 42 only when the odometer-source bit (0x40) of specialAlerts is set.
	 */
	private int OdometerECUnumber =0;
	private int engineOnTime=0;
	private int stopTime=0;
	private int numberOfStops=0;//! number of full stops (0-255)
	private int lastSpeed=0;//! last speed sample
	private int avgSpeed=0;//! average speed
	private int maxSpeed=0;//! maximum speed
	private int fuel=0;//! fuel status
	private int tripAbsoluteDistance = 0;//! absolute distance traveled from beginning of trip
	private int batteryVoltage=0;
	private int accumulatedOdometer=0;
	private boolean isWithoutBeacon=false;
	static int unitIDSize=3;
	static int DTC_DATA_SIZE=5;
	static int VIN_DATA_SIZE=17;
	static int TBD_DATA_SIZE=1;

    //-----------------
    private byte[]tbdData = null;
    private String[]errorCodes=null;

    private int engineLoad;
    private int acceleration;
    public int getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(int acceleration) {
        this.acceleration = acceleration;
    }
    /**
     * max - min + 1 must be positive, so a max below min, or a span too wide for an int, makes
     * nextInt throw IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
        // Usually this can be a field rather than a method variable
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    public int getEngineLoad() {
        return engineLoad;
    }

    public void setEngineLoad(int engineLoad) {
        this.engineLoad = engineLoad;
    }

    public boolean getFakeState(){
        return this.FakeStart;
    }

    /**
     * Only OBD2Packet(boolean) creates this list; with the no-argument constructor it stays null,
     * and isTheEndAndDataCollect, getFullPacket and getDataPacketOffSet then throw
     * NullPointerException.
     */
    public ArrayList<Byte>temporaryDataCollector;

	private void printPacket(byte[] b)
	{
		if(b==null || b.length<=0)return;
		String a=new String(b);
		a=a.trim();

		StringBuilder dump=new StringBuilder();
		int index=0;
		for(byte value:b)
		{
			dump.append("["+index+"]"+": "+"0x" + String.format("%02x", value & 0xff)+"\n");
			index++;
		}
		String result= dump.toString();
	}

	/**
	 * Needs at least 48 bytes, the 4 header bytes plus the 44-byte body; a shorter array makes the
	 * arraycopy below throw, and nothing here catches it.
	 */
	void initObject(byte[] packet)
	{
		if (packet != null)
		{
			printPacket(packet);
		}

		if(packet==null)return;
		packetHeaderHigh=packet[0];
		packetHeaderLow=packet[1];
		// The length is masked to 0-255 so that a length byte of 0x80 or more is not read as
		// negative.
		len=packet[2]&0xFF;
		command=packet[3];
		eventType = getEventTypeFromVal(command);
		FakeStart =false;

        // These flags are only turned on, never off, so a start and an end seen by the same object
        // both stay true.
        if(eventType == MessageDataType.MESSAGE_TRIP_START){
            isTripStart = true;
        }else if(eventType == MessageDataType.MESSAGE_TRIP_END){
            endOfTrip = true;
        }

		// For example, a length of 57 gives 57 - 44 - 2 = 11 tail bytes: one flag/count byte
		// followed by 10 bytes, which are two 5-byte codes.
		DTCDataLen=len-PACKET_DATA_SIZE-2;//2-command+CS

		data=new byte[PACKET_DATA_SIZE];
		System.arraycopy(packet, PACKET_DATA_START_BYTE_INDEX, data, 0, PACKET_DATA_SIZE);// Is suitable for copying arrays of objects as well as arrays of primitives.

		int offset=PACKET_DATA_START_BYTE_INDEX+PACKET_DATA_SIZE;

		parseData(data,command);

		// The tail is decoded only if it is present and fits inside the array, so a short packet
		// just keeps the default fault-code fields.
		if (DTCDataLen>0 && offset+DTCDataLen<=packet.length)//data with DTC
		{
			if ((packet[offset]&0x80) == 0x80)//b7=1 check engine light is on
			{
				engineLightIsOn=true;//enable check engine light
			}

			// This count comes from the header byte and is not checked against how many codes
			// parseDTCData actually finds.
			numberOfErrorCodes=(packet[offset] & 0x7F);

			// The flag/count byte is left out, so DTCData holds only the code bytes.
			DTCData=new byte[DTCDataLen-1];

			System.arraycopy(packet, offset+1, DTCData, 0, DTCDataLen-1);// Is suitable for copying arrays of objects as well as arrays of primitives.
			
			int l=DTCDataLen;
			errorCodes=parseDTCData(DTCData);
		}

		boolean validCheckSum=validateCheckSum(packet,len+2);//2 is command+CS

		// Utils.lastTripNumber is updated only on a trip start with firmware major version above
		// 4, but the missing-trip counter is reset to 0 in both branches.
		if (isTripStart && Utils.FIRMWARE_VERSION_MAJOR > 4){
            Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2 doGetNextTrip LAST " + Utils.lastTripNumber + "CURRENT " + Utils.CurrentTripNumber);
            Utils.lastTripNumber = this.CurrentTripNumber;
            Utils.numberOfMissingTrips = 0;
        }else{
            Utils.numberOfMissingTrips = 0;
        }

    }

    /**
     * Fills fields directly without parsing any bytes; avgSpeed is fixed at 12, and acceleration
     * and engineLoad at 0.
     */
    public void simulatePacket(String unitId,String vin,boolean engineLightOn,boolean tripStart,boolean tripEnd, MessageDataType eventType){

        this.unitID = unitId;
        this.vinString = vin;

        this.acceleration = 0;
        this.avgSpeed = 12;
        this.endOfTrip = tripEnd;
        this.engineLightIsOn = engineLightOn;
        this.engineLoad = 0;
        this.eventType = eventType;
        this.isTripStart =tripStart;

    }

    /**
     * Turns the packet into a trip start without decoded data; FakeStart lets getFakeState tell
     * such a packet from a real one.
     */
    public void FakeTripStart(){
        this.eventType = MessageDataType.MESSAGE_TRIP_START;
        this.isTripStart = true;
        this.FakeStart = true;
    }

    public OBD2Packet(boolean collect){

        temporaryDataCollector = new ArrayList<>();
    }

    public OBD2Packet() throws Exception{

    }

    /**
     * Maps the command's high nibble to a message type, and any nibble other than 0, 1, 2 or 8
     * gives UNDEFINED.
     */
    private MessageDataType getEventTypeFromVal(byte intValue)
    {
        MessageDataType res = MessageDataType.UNDEFINED;

        // Shifting a negative byte sign-extends it, and the 0xF mask keeps only the nibble: 0x82
        // becomes 8.
        int b = (intValue >> 4) & 0xF;

        try {

            switch (b){
                case TRIP_START_EVENT:
                    res = MessageDataType.MESSAGE_TRIP_START;
                    break;
                case TRIP_STATUS_REPORT_EVENT:
                    res = MessageDataType.MESSAGE_STATUS_REPORT;
                    break;
                case UNIT_PING_EVENT:
                    res = MessageDataType.MESSAGE_STATUS_HW_PING;
                    break;
                case TRIP_END_EVENT:
                    res = MessageDataType.MESSAGE_TRIP_END;
                    break;
             default:
                    res = MessageDataType.UNDEFINED;
                    break;
			}
		}
		catch(Exception e)
		{
			res=MessageDataType.UNDEFINED;
			Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in OBD2Packet.getEventTypeFromVal(): "+e.getMessage());
		}

		return res;
	}

	private byte calculateCheckSum(Byte[] data, int len)//len start_byte+len+data.len
	{
		byte result = 0;

		for(int i=0;i<len;i++)//we take in account start byte
		{
			result=(byte)(result^data[i]);
		}
		return result;
	}

	/**
	 * XORs the first len bytes; when the last of them is the XOR of all before it, the total
	 * cancels to 0 and the packet passes. Reading past the array end is caught and reported as
	 * false.
	 */
	private boolean validateCheckSum(byte[] data, int len)//len start_byte+len+data.len=packet.len+packet.CS+packet.command
	{
		boolean res = false;
		byte result = 0;

		try
		{
			for(int i=0;i<len;i++)//we take in account start byte
			{
				result=(byte)(result^data[i]);
			}

			if(result==0)
			{
				res = true;
			}
		}
		catch(Exception e)
		{
			res = false;
			Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in OBD2Packet.validateCheckSum(): "+e.getMessage());
		}

		return res;
	}

	/**
	 * Weights minutes by 1, hour by 256 and day by 65536; for example, day 1, hour 2 and minutes 3
	 * give 3 + 512 + 65536 = 66051.
	 */
	public int getStartTimeOffsetSeconds()
	{
		int res = 0;
		
		res = minutes + 256*hour + 65536*day;
		
		return res;
	}

	/**
	 * Decodes the 44-byte body in order, with offset moving past each field. Any exception is
	 * logged and stops parsing, so fields decoded before it keep their new values and the rest
	 * keep their old ones.
	 */
	private void parseData(byte[] data, byte command)
	{
		try 
		{
			Utils.saveToLog(LogTypeEnum.DEBUG,"OBD2Packet.parseData() start ");
			int offset=0;
			int manualOdometer=0;

			// Body bytes 0 and 1 form a big-endian 16-bit unit ID; for example, 0x12 and 0x34 give
			// 0x1234.
			unitIDOld=(data[offset+0]<<8 |data[offset+1]&0xFF)&0xffff;
			unitIDBytes[1]=data[offset+0];
			unitIDBytes[2]=data[offset+1];

			// Body bytes 2 to 18 hold the 17-byte VIN, which is checked further down before it
			// becomes vinString.
			vinData=new byte[VIN_DATA_SIZE];
			System.arraycopy(data, offset+2, vinData, 0, VIN_DATA_SIZE);// Is suitable for copying arrays of objects as well as arrays of primitives.

			offset=offset+2+VIN_DATA_SIZE;
			// Body byte 19 is kept as a signed byte, so raw values 0x80 and above read as negative
			// counts.
			pendingMessagesCount=data[offset];//no data conversion, signed byte

			offset=offset+1;
			// Body byte 20 gives a trip number from 0 to 127, which is also written to
			// Utils.CurrentTripNumber for IsNewTrip and initObject to use.
			CurrentTripNumber=data[offset]&0x7F;//highest bit is masked off
			Utils.CurrentTripNumber=CurrentTripNumber;
			offset=offset+1;
			// Body bytes 21 to 23 form a 24-bit big-endian device time; each mask drops the sign
			// bits that the shift carries over from the byte.
			long timeHigh=(data[offset]<<16&0x00FF0000);
			offset=offset+1;
			long timeMid=(data[offset]<<8&0x0000FF00);
			offset=offset+1;
			long timeLow=(data[offset]&0x000000FF);
			long deviceTime=timeHigh|timeMid|timeLow;
			long phoneTime=System.currentTimeMillis();
			Utils.CulculateTimeOffset(deviceTime,phoneTime);

			offset=offset+1;
			// Each set bit turns its flag on; a clear bit leaves the flag as it was.
			specialAlerts=data[offset];
			if (((int)specialAlerts&1)==1)
			{
				setPanicButtonPressed(true);
			}
			if (((int)specialAlerts&2)==2)
			{
				setHasAccidentAlert(true);
			}
			if (((int)specialAlerts&4)==4)
			{
				setHasSniffingOdometer(true);
			}
			if (((int)specialAlerts&0x80)==0x80)
			{
				setNoCANVehicle(true);
			}
			if (((int)specialAlerts&0x40)==0x40)
			{
				setIdentifyOdometerSource(true);
			}

			offset=offset+1;
			// Body bytes 25 and 26 form a big-endian 16-bit odometer from 0 to 65535.
			odometer=((data[offset]<<8&0xFF00)|(data[offset+1]&0xFF))&0xffff;
			ECUOdometer =odometer;

			offset=offset+2;
			// Body bytes 27 to 33 are single unsigned bytes from 0 to 255 each: engine-on time,
			// stop time, stops, last, average and maximum speed, and fuel.
			engineOnTime=(int)data[offset]&0xFF;
			offset=offset+1;
			stopTime=(int)data[offset]&0xFF;
			offset=offset+1;
			numberOfStops=(int)data[offset]&0xFF;
			offset=offset+1;
			lastSpeed=(int)data[offset]&0xFF;
			offset=offset+1;
			avgSpeed=(int)data[offset]&0xFF;
			offset=offset+1;
			maxSpeed=(int)data[offset]&0xFF;
			offset=offset+1;
			
			fuel=data[offset]&0xFF;
			offset=offset+1;
			// Body bytes 34 and 35 form a 16-bit distance, and byte 36 is the battery voltage.
			tripAbsoluteDistance=((data[offset]<<8&0xFF00)|(data[offset+1]&0xFF)&0xff)&0xffff;
			offset=offset+2;

			batteryVoltage=(int)data[offset]&0xFF;
			offset=offset+1;
			// Body bytes 37 to 39 form a 24-bit big-endian value, from 0 to 16777215.
			accumulatedOdometer=((data[offset]&0xFF)<<16)|((data[offset+1]&0xFF)<<8)|(data[offset+2]&0xFF)&0xffffff;
			offset=offset+3;

			//with a sniffing odometer the accumulated odometer is used
			if ( isHasSniffingOdometer() )
			{
				odometer=accumulatedOdometer;
			}
			
			// Body byte 40 is the unit ID high byte; for example, 0x41 with unitIDOld 0x1234 gives
			// unitIDNew 0x011234.
			unitIDBytes[0]=data[offset];
			unitIDNew=unitIDOld|((data[offset]&0x3F) << 16);
			// Skips body byte 41, so offset now points at byte 42.
			offset=offset+1+1;
			if (indentifyOdometerSource)
			{
				OdometerECUnumber =data[offset];
				OdometerECUnumber&=0xFF;
			}
			
			// A zero high byte shortens the ID to two bytes before it is converted to the unitID
			// string.
			unitIDBytes=unitIDBytesBackwardCompatibility(unitIDBytes);
			unitID= Utils.convert_ByteArrayToStringForCarUnitId(unitIDBytes);

			// The VIN is kept only if its bytes are not all equal and, read as a string, it has
			// exactly 17 letters or digits; otherwise vinString stays as it was or becomes empty.
			boolean vinValid=validateVIN(vinData);

			if (vinValid)
			{
				vinString=new String(vinData);
				if (!isValidVin(vinString))vinString="";
			}

			// Body byte 42 is copied here as well, so tbdData and OdometerECUnumber can share a
			// byte.
			tbdData=new byte[TBD_DATA_SIZE];
			System.arraycopy(data, offset, tbdData, 0, TBD_DATA_SIZE);// Is suitable for copying arrays of objects as well as arrays of primitives.
			offset=offset+TBD_DATA_SIZE;

			// A pending manual-miles update is consumed only by a command of 0x82 or 0x02: the new
			// flag is cleared and the send flag set, and the value is only logged here.
			if(Utils.NewMenualMilesUpdate && (command==(byte)0x82 || command==(byte)0x02))
			{
				Utils.NewMenualMilesUpdate=false;
				Utils.SendMenualMilesUpdate=true;
				manualOdometer=Utils.ManualLastUpdate;
			}
			

			Utils.saveToLog(LogTypeEnum.DEBUG,			"New accumulate odometer: "+ manualOdometer +" "+ ECUOdometer);
		} 
		catch (Exception e) 
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in OBD2Packet.parseData(): "+e.getMessage());
		}
	}

	/**
	 * For example, {0x00, 0x12, 0x34} becomes {0x12, 0x34}; any other array, including a null one,
	 * is returned as it was.
	 */
	private byte[] unitIDBytesBackwardCompatibility(byte[] array)
	{
		byte[] res = array;

		try {
			if(res!=null && res.length==3 && res[0]==0x00) {
				res = new byte[] {res[1], res[2]};
			}
		}
		catch(Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in OBD2Packet.unitIDBytesBackwardCompatibility(): "+e.getMessage());
		}

		return res;
	}

	/**
	 * Returns true once any byte differs from the first, so a block of identical bytes, or an
	 * empty one, counts as no VIN.
	 */
	private boolean validateVIN(byte[] bytes)
	{
		boolean res=false;

		for(int i=0;i<bytes.length;i++)
		{
			if(bytes[0]!=bytes[i])
			{
				res=true;
				break;
			}
		}
		return res;
	}

	/**
	 * Splits the data into 5-byte codes, each decoded with the platform charset; for example, 10
	 * bytes give 2 codes. A length that is not a multiple of 5 gives null, and an empty array
	 * gives an empty result.
	 */
	private String[] parseDTCData(byte[] data)
	{
		String[] res = null;

		try
		{
			if (data.length%DTC_DATA_SIZE == 0)
			{
				int offset = 0;
				res = new String[data.length/DTC_DATA_SIZE];

				for (int i=0; i<res.length; i++)
				{
					byte[] tempData = new byte[DTC_DATA_SIZE];
					System.arraycopy(data, offset, tempData, 0, DTC_DATA_SIZE);// Is suitable for copying arrays of objects as well as arrays of primitives.

					offset += DTC_DATA_SIZE;//next DTC

					res[i] = new String(tempData);
				}
			}
		}
		catch(Exception e)
		{
			res = null;
			Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in OBD2Packet.parseDTCData(): "+e.getMessage());
		}

		return res;
	}

    public int getLen()
    {
        return len;
    }
    public void setLen(int Len)
    {
        len=Len;
    }
    public int getLenDTC()
    {
        return DTCDataLen;
    }
    public void setLenDTC(int dtcLen)
    {
        DTCDataLen=dtcLen;
    }

    public byte getCommand(){
        return command;
    }
    public void setCommand(byte Command){
        command=Command;
    }

    public boolean isEndOfTrip()
    {
        return endOfTrip;
    }
    public void setEndOfTrip(boolean EndOfTrip)
    {
        endOfTrip=EndOfTrip;
    }

    public byte[] getData(){
        return data;
    }
    public void setData(byte[]Data){
        data=Data;
    }

    public boolean isEngineLightIsOn() {
        return engineLightIsOn;
    }
    public void setEngineLightIsOn(boolean engineLightIsOn) {
        this.engineLightIsOn = engineLightIsOn;
    }


    public int getNumberOfErrorCodes() {
        return numberOfErrorCodes;
    }
    public void setNumberOfErrorCodes(int numberOfErrorCodes) {
        this.numberOfErrorCodes = numberOfErrorCodes;
    }

    public byte[] getVinData() {
        return vinData;
    }
    public void setVinData(byte[] vinData) {
        this.vinData = vinData;
    }

    public byte getPendingMessagesCount() {
        return pendingMessagesCount;
    }
    public void setPendingMessagesCount(byte pendingMessagesCount) {
        this.pendingMessagesCount = pendingMessagesCount;
    }

    public int getYearMonth() {
        return yearMonth;
    }
    public void setYearMonth(int yearMonth) {
        this.yearMonth = yearMonth;
    }

    public int getTripNumber() {
        return CurrentTripNumber;
    }

    /**
     * True when the trip number equals Utils.lastTripNumber, or when a trip end carries the number
     * just before it, counting modulo 128; for example, current 127 with last 0 on a trip end
     * gives true.
     */
    public Boolean IsNewTrip() {

        Boolean res= false;

        if(CurrentTripNumber == Utils.lastTripNumber) {
            res = true;
            return res;
        }else if(eventType == MessageDataType.MESSAGE_TRIP_END && ((CurrentTripNumber + 1) & 0x7F) == Utils.lastTripNumber) {
            res = true;
            return res;
        }

        return res;
    }


    public int getDay() {
        return day;
    }
    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }
    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }
    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public byte getSpecialAlerts() {
        return specialAlerts;
    }
    public void setSpecialAlerts(byte specialAlerts) {
        this.specialAlerts = specialAlerts;
    }

    public int getEngineOnTime() {
        return engineOnTime;
    }

    public void setEngineOnTime(int engineOnTime)
    {
        this.engineOnTime = engineOnTime;
    }

    public int getStopTime() {
        return stopTime;
    }

    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

    public int getNumberOfStops() {
        return numberOfStops;
    }

    public void setNumberOfStops(int numberOfStops) {
        this.numberOfStops = numberOfStops;
    }

    public int getLastSpeed() {
        return lastSpeed;
    }

    public void setLastSpeed(int lastSpeed) {
        this.lastSpeed = lastSpeed;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(int avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getFuel() {
        return fuel;
    }

    public void setFuel(int fuel) {
        this.fuel = fuel;
    }

    public void setUnitID(String unitID) {
        this.unitID = unitID;
    }


    public byte[] getUnitIDBytes() {
        return unitIDBytes;
    }//[0] - high byte

    public void setUnitIDBytes(byte[] unitIDBytes) {
        this.unitIDBytes = unitIDBytes;
    }

    public int getUnitIDOld() {
        return unitIDOld;
    }

    public int getUnitIDNew() {
        return unitIDNew;
    }

    public void setUnitIDOld(int unitIDOld) {
        this.unitIDOld = unitIDOld;
    }

    public int getOdometer() {
        return odometer;
    }

    public int getECUOdometer() {
        return ECUOdometer;
    }

    public int getOdometerECUNumber() {
        return OdometerECUnumber;
    }

    public void setOdometerEcuNumber(int odometerFromTheEcu) {
        this.OdometerECUnumber = odometerFromTheEcu;
    }

    public void setOdometer(int odometer)
    {
        this.odometer=odometer;
    }

    public int getTripAbsoluteDistance() {
        return tripAbsoluteDistance;
    }

    public void setAbsoluteTripDistance(int absoluteTripDistance) {
        this.tripAbsoluteDistance = absoluteTripDistance;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getAccumulatedOdometer() {
        return accumulatedOdometer;
    }

    public void setAccumulatedOdometer(int accumulatedOdometer) {
        this.accumulatedOdometer = accumulatedOdometer;
    }

    public byte[] getTbdData() {
        return tbdData;
    }

    public void setTbdData(byte[] HardwareData) {
        this.tbdData = HardwareData;
    }


    public byte[] getDTCData() {
        return DTCData;
    }

    public void setDTCData(byte[] DTCData) {
        this.DTCData = DTCData;
    }

    public String[] getErrorCodes() {
        return errorCodes;
    }



    public void setErrorCodes(String[] errorCodes) {
        this.errorCodes = errorCodes;
    }

    private String setUnitIDifNoVin()
    {
        String res="";
        String vin=vinString;

        if (vin==null || vin.trim().equals("") || vin.trim().contains("nul"))
        {
            if (Utils.FIRMWARE_VERSION_MAJOR>1||(Utils.FIRMWARE_VERSION_MAJOR==1&&Utils.FIRMWARE_VERSION_MINOR>40))
            {
                res = this.unitID;
            }
            else
            {
                res=Integer.toString(unitIDOld);//16 bit UnitID
            }
        }
        else
        {
            res=vin;
        }

        return res;
    }

    public String getUnitID() {
        return unitID;
    }
    public String getVinString() {
        return vinString;
    }

    public void setVinString(String vinString) {
        this.vinString = vinString;
    }
    public boolean isTripStart() {
        return isTripStart;
    }

    public MessageDataType getEventType()
    {
        return eventType;
    }

    public void setEventType(MessageDataType eventType)
    {
        this.eventType=eventType;
    }

    /**
     * Clears FakeStart, so a start set this way is never reported as fake.
     */
    public void setTripStart(boolean isTripStart)
    {
        FakeStart=false;
        this.isTripStart = isTripStart;
    }

    public boolean isPanicButtonPressed() {
        return panicButtonPressed;
    }
    public void setPanicButtonPressed(boolean panicButtonPressed) {
        this.panicButtonPressed = panicButtonPressed;
    }
    public void setIdentifyOdometerSource(boolean indentifyOdometerSource)
    {
        this.indentifyOdometerSource = indentifyOdometerSource;
    }

    public boolean hasAccidentAlert() {
        return hasAccidentAlert;
    }

    public void setHasAccidentAlert(boolean hasAccidentAlert) {
        this.hasAccidentAlert = hasAccidentAlert;
    }

    public boolean isNoCANVehicle() {
        return noCANVehicle;
    }

    public void setNoCANVehicle(boolean noCANVehicle) {
        this.noCANVehicle = noCANVehicle;
    }

    public boolean isHasSniffingOdometer() {
        return hasSniffingOdometer;
    }

    public void setHasSniffingOdometer(boolean hasSniffingOdometer)
    { this.hasSniffingOdometer = hasSniffingOdometer;
    }


    /**
     * Needs at least 3 bytes so that the length byte can be read. Appends the fragment's payload,
     * from index 4 up to but not including its trailing checksum byte, and returns false while
     * more fragments are expected.
     */
    public boolean   isTheEndAndDataCollect(byte[] data){
        boolean res= true;

        // Stops at the array end if the length byte claims more; for example, length byte 20 in a
        // 20-byte fragment gives min(20, 25) = 20, and 15 bytes are collected.
        int len = (Math.min(data.length, data[PACKET_LENGTH_BYTE_INDEX] + PACKET_DATA_START_BYTE_INDEX + PACKET_DATA_CHECKSUM_LENGTH));
        int dataLength = len - PACKET_DATA_START_BYTE_INDEX - PACKET_DATA_CHECKSUM_LENGTH;
        if (len > PACKET_DATA_CHECKSUM_AND_COMMAND_LENGTH && dataLength > 0) {
            byte[] tempData = new byte[len - PACKET_DATA_START_BYTE_INDEX - PACKET_DATA_CHECKSUM_LENGTH];

            System.arraycopy(data, PACKET_DATA_START_BYTE_INDEX, tempData, 0, tempData.length);
            for (byte oneByte : tempData)
                temporaryDataCollector.add(oneByte);

            // The length byte is compared as a signed byte, so a value of 0x80 or more is below 18
            // and ends collection.
            if (data[PACKET_LENGTH_BYTE_INDEX]>= (PACKET_DATA_COMMAND_OFFSET_TAKE+PACKET_DATA_CHECKSUM_AND_COMMAND_LENGTH))
                res=false;
        }
    return res;
    }

    /**
     * Unboxes each element in order, so a null element throws NullPointerException.
     */
    public static byte[] toByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = list.get(i);
        return bytes;
    }


    /**
     * When both sizes are at least 2, the result is 4 + n bytes for n collected bytes: the first
     * two bytes of data, then the collected bytes except the last one, with the remaining three
     * bytes left zero.
     */
    public byte[] getFullPacket(byte[] data){

        if ((data.length >=2) && (temporaryDataCollector.size()>=2)){
            byte[] temp = new byte[PACKET_DATA_START_BYTE_INDEX+temporaryDataCollector.size()];

            System.arraycopy(data, 0, temp, 0, PACKET_DATA_COMMAND_BYTE_SIZE);

            byte[] collectedBytes  = toByteArray(temporaryDataCollector);

            System.arraycopy(collectedBytes, 0, temp, PACKET_DATA_COMMAND_BYTE_SIZE, collectedBytes.length-1);// Is suitable for copying arrays of objects as well as arrays of primitives.
            return temp;
        }


        // Fewer than two header or collected bytes give five zero bytes instead of null.
        return new byte[5];
    }

    /**
     * Integer division by 4; for example, 18 collected bytes give 4.
     */
    public  int getDataPacketOffSet(){
        return temporaryDataCollector.size() / 4;
    }

    public boolean isWithoutBeacon() {
		return isWithoutBeacon;
	}

	public void setWithoutBeacon(boolean isWithoutBeacon) {
		this.isWithoutBeacon = isWithoutBeacon;
	}

	/**
	 * Accepts only a string of exactly 17 ASCII letters or digits; null, another length or any
	 * other character gives false.
	 */
	private static boolean isValidVin(String vin){
        boolean result;

        if(vin == null || vin.length() != 17)
            result = false;
        else {
            Pattern regex = Pattern.compile("^[a-zA-Z0-9]*$");
            result = regex.matcher(vin).matches();
        }
        return result;
    }

}
