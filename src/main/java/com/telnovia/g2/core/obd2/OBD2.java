/*
 * Runs a request/response exchange with an OBD2 unit: commands are posted to a Handler as
 * messages, and each reply comes back through onDataReceived, which parses it according to the
 * static STATE_CURRENT. The normal path reads the firmware version, then requests vehicle data,
 * hands the parsed packet to OBD2Helper and syncs the odometer. checkIfWeNeedSetDataToHW then
 * chooses the next step: an accident data download, an engine light reset, or closing the link.
 * Every command sent arms a shared timer that closes the link if no reply arrives within
 * commTimeOutSec. Checksums are the XOR of bytes from index 3 up to, but not including, the last
 * byte.
 */
package com.telnovia.g2.core.obd2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telnovia.g2.core.AltBeaconMonitor;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.roadside.AccidentDetectService;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.VehicleProfile;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OBD2 {
	//send commands:
    public static final byte[] COMMAND_ERASE_EEPROM = new byte[]{(byte) 0x80, (byte) 0x81, 2, 9, (byte) (0x80 ^ 0x81 ^ 2 ^ 9)};    
    public static final byte[] COMMAND_GET_TRIP_FROM_MEMORY = new byte[]{(byte) 0x80, (byte) 0x81, 3, 10, 0, 0};       
    public static final byte[] COMMAND_GET_ERASE_TRIP_IN_MEMORY = new byte[]{(byte) 0x80, (byte) 0x81, 3, 11, 0, 0};     
	/**
	 * COMMAND_GET_DATA_OFFSET, COMMAND_GET_DATA and the accident and odometer commands below have
	 * their last byte recomputed in place before sending. These are static or per-instance arrays
	 * that are mutated, not rebuilt. For this one, XOR of indices 3..5 is 4^0^0x10 = 0x14, stored
	 * at index 6.
	 */
	public static final byte[] COMMAND_GET_DATA_OFFSET = new byte[]{(byte) 0x80, (byte) 0x81, 4, 4, 0, 0x10, 0};
    public static final byte[] COMMAND_GET_DATA = new byte[]{(byte) 0x80, (byte) 0x81, 3, 2, 0, 0};
    /**
     * The last byte already equals the checksum: only index 3 lies in the XOR range, so it is 5.
     * COMMAND_RESET_ENGINE_LIGHT follows the same rule and gives 7.
     */
    public static final byte[] COMMAND_GET_FW_VERSION = new byte[]{(byte) 0x80, (byte) 0x81, 2, 5, 5};
    final byte[] COMMAND_RESET_ENGINE_LIGHT = new byte[]{(byte) 0x80, (byte) 0x81, 2, 7, 7};
    /**
     * Index 4 holds the requested packet number and is rewritten before each follow-up request.
     * With 1 there, the checksum is 3^1 = 2.
     */
    final byte[] COMMAND_GET_ACCIDENT_DATA = new byte[]{(byte) 0x80, (byte) 0x81, 3, 3, 1, 0};
    /**
     * Indices 4..6 receive a 3-byte odometer value from doSetHWOdometer, and index 7 receives the
     * checksum.
     */
    final byte[] COMMAND_SET_HW_ODOMETER = new byte[] {(byte) 0x80, (byte) 0x81, 5, 8, 0,0,0,0};
  
    
    //positions in Data returned from device
    static final int Unit_number_High = 4;
    /**
     * Byte positions in a stored trip reply, read by STATE_GET_MISSING_TRIPS. Unit_number_Low,
     * Unit_number_High and Unit_Number_MSB together form a 24-bit unit number.
     */
    static final int Unit_number_Low = 5;
    static final int Trip_number = 6;
    static final int Tip_Distance = 8;
    static final int Trip_Time = 9;
    static final int Stop_Time = 10;
    static final int Number_of_Stops = 11;
    static final int Average_Speed = 12;
    static final int Max_Speed = 13;
    static final int Unit_Number_MSB = 14;
    static final int Trip_Start_Time_MSB = 15;
    static final int Trip_Start_Time_MID = 16;
    static final int Trip_Start_Time_LSB = 17;
    static final int Special_Alerts = 7;
    
    /**
     * Values for STATE_CURRENT. The value set before a command is sent decides how the next reply
     * passed to onDataReceived is parsed.
     */
    public static final int STATE_GET_DATA = 1;
    public static final int STATE_READ_DATA = 2;
    public static final int STATE_READ_FIRMWARE_VERSION = 5;
    public static final int STATE_RESET_ENGINE_LIGHT_ACK = 6;
    public static final int STATE_GET_ACCIDENT_DATA_ACK = 7;
    public static final int STATE_SET_HW_ODOMETER_ACK = 8;
    public static final int STATE_GET_MISSING_TRIPS = 9;
	private Context mContext = null;
    /**
     * Static, so every OBD2 instance reads and writes the same state.
     */
    public static int STATE_CURRENT;
    /**
     * Static, so each constructor call replaces the handler that all instances post to.
     */
    private static Handler mHandler;
    private String mUnitId = null;
    private boolean hasAccidentAlert =false;
    /**
     * Both packet counters are overwritten from bytes 4 and 5 of each accident reply; the initial
     * 4 is only a default.
     */
    private int totalAccidentPackets = 4;
    private int currentAccidentPackets = 4;
    final byte ERROR_SUCCESS = 0;
    final byte ERROR_UNDEFINED_COMMAND = 1;
    final byte ERROR_CHECK_SUM = 2;
    /**
     * Static and volatile, so one pending timeout exists across all instances, and stopTimer can
     * cancel it from any thread.
     */
    private static volatile Timer timeOut = null;
    private boolean isBle = false;
    final String ERROR_INSUFFICIENT_DATA = "Insufficient data";
    final String ERROR_WRONG_HEADER = "Error in header";

	/**
	 * Seconds. startTimer multiplies by 1000, so the link closes 50000 ms after the last command
	 * if no reply has stopped the timer.
	 */
	static int commTimeOutSec = 50;

	/**
	 * Starts the exchange at once: the STATE_GET_DATA step sends the firmware version query and
	 * moves the state on.
	 */
	public OBD2(Context context, Handler _mHandler) {
		mContext = context;
		mHandler = _mHandler;
        STATE_CURRENT = STATE_GET_DATA;                 
        stateMachine(STATE_CURRENT, null);
	}
	
	/**
	 * Sends nothing. The first reply passed to onDataReceived is parsed as a firmware version
	 * reply, and that step then sends the data request. The BLE flag chooses the form of that
	 * request.
	 */
	public OBD2(Context context, Handler _mHandler, boolean _isBle, String _mUnitId) {
		mContext = context;
		mHandler = _mHandler;
        STATE_CURRENT = STATE_READ_FIRMWARE_VERSION;
        isBle = _isBle;
        mUnitId =  _mUnitId;
	}

	/**
	 * Write position in accidentTotalBuffer. checkIfWeNeedSetDataToHW resets it to 0 before a
	 * download, and each accident packet advances it.
	 */
	int index = 0;
	final int ACCIDENT_BUFFER_SIZE = 480;
	int ACCIDENT_BYTES_IN_PACKET = 0;
	private byte[] accidentTotalBuffer = null;
	/**
	 * An empty string means no hardware odometer write is pending. unitOdometerNeedsSet fills it
	 * in, and the odometer ack step clears it after updateOdometer.
	 */
	private String VINForHWOdometerUpdate ="";
	private String UnitIdForHWOdometerUpdate ="";
	
	/**
	 * byte25 is the raw reply, or null when called from the first constructor. With null, only the
	 * first two steps do real work. The others just stop the timer, except the odometer ack step,
	 * which still calls checkIfWeNeedSetDataToHW.
	 */
	private synchronized void stateMachine(int state, byte[] byte25){
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): state " + state);
        switch (state) {
        case STATE_GET_DATA:
            STATE_CURRENT = STATE_READ_FIRMWARE_VERSION;
            // Prepares the COMMAND_GET_DATA checksum (2^0 = 2 at index 5). The command actually
            // sent in this step is the firmware version query, whose reply is handled by
            // STATE_READ_FIRMWARE_VERSION.
            byte checkSum = generateCheckSum(COMMAND_GET_DATA, 3, COMMAND_GET_DATA.length - 1);
            COMMAND_GET_DATA [COMMAND_GET_DATA.length - 1] = checkSum;
            Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_GET_DATA");
            sendCommandToDevice(mHandler, COMMAND_GET_FW_VERSION);
            break;
            
        case STATE_READ_FIRMWARE_VERSION:            
            Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_READ_FIRMWARE_VERSION");
            
            // The reply is parsed only if it is longer than 11 bytes and its first four bytes
            // match the expected header. Whatever the outcome, including an exception, the code
            // falls through and sends the data request.
            if (byte25!=null){            	
            	try {
            		byte[] aData = byte25.clone();
                    
                    if (aData!=null && aData.length>11){
                        Utils.saveToLog(LogTypeEnum.OBD2, "OBD2.stateMachine(): STATE_READ_FIRMWARE_VERSION(): received bytes: " + Utils.convert_ByteArrayToString(aData));
                        
                        if (aData[0]==(byte)0x80 && aData[1]==(byte)0x83 && aData[2]==10 && aData[3]==5) {
                        	
                    		// Minor version is at index 4 and major at index 5, so bytes 4=3 and
                    		// 5=2 give "2.3". The results are kept in Utils statics and in
                    		// preferences.
                    		Utils.FIRMWARE_VERSION_MAJOR = aData[5];
                    		Utils.FIRMWARE_VERSION_MINOR = aData[4];
                    		Utils.DFU_VERSION_MAJOR = aData[6];
                    		Utils.DFU_VERSION_MINOR = aData[7];
                    		
                    		Utils.FWVersionName = String.valueOf(Utils.FIRMWARE_VERSION_MAJOR) + "." + String.valueOf(Utils.FIRMWARE_VERSION_MINOR);
                    		Utils.DFUVersionName = String.valueOf(Utils.DFU_VERSION_MAJOR) + "." + String.valueOf(Utils.DFU_VERSION_MINOR);
                        	
                    		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_READ_FIRMWARE_VERSION: FW: " + Utils.FWVersionName + ". DFU: " + Utils.DFUVersionName);
                    		
                    		Utils.setPreferences_String(mContext, "KEY_FW_VERSION", Utils.FWVersionName);
                    		Utils.setPreferences_String(mContext, "KEY_DFU_VERSION", Utils.DFUVersionName);
                    		
                        }
                        else{
		            		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_READ_FIRMWARE_VERSION: " + ERROR_WRONG_HEADER);
                        }
		            }
                    else{
	            		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_READ_FIRMWARE_VERSION: " + ERROR_INSUFFICIENT_DATA);
                    }
            	}
            	catch(Exception e){
            		Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2.stateMachine(): STATE_READ_FIRMWARE_VERSION: " + e.getMessage());
            	}
            }

            STATE_CURRENT = STATE_READ_DATA;
            
            // Non-BLE links send COMMAND_GET_DATA. BLE links send the offset form, with index 4
            // reset to 0 before its checksum is recomputed, so each request starts from offset 0.
            if (isBle == false) {
            	COMMAND_GET_DATA[COMMAND_GET_DATA.length - 1] = generateCheckSum(COMMAND_GET_DATA, 3, COMMAND_GET_DATA.length - 1);
            	sendCommandToDevice(mHandler, COMMAND_GET_DATA);
            }
            else{
            	COMMAND_GET_DATA_OFFSET[4] = 0;
            	COMMAND_GET_DATA_OFFSET[COMMAND_GET_DATA_OFFSET.length - 1] = generateCheckSum(COMMAND_GET_DATA_OFFSET, 3, COMMAND_GET_DATA_OFFSET.length - 1);
            	sendCommandToDevice(mHandler, COMMAND_GET_DATA_OFFSET);
            }                
            break;
            
        case STATE_READ_DATA:
        	// A reply has arrived, so the timeout is cancelled. The state returns to
        	// STATE_GET_DATA unless a follow-up command below sets another one.
        	stopTimer();
            STATE_CURRENT = STATE_GET_DATA;
           
            Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_READ_DATA");
            
            if (byte25!=null){
            	// Any non-null reply in this step marks the Bluetooth link as working, even if
            	// parsing later fails.
            	Utils.isBluetoothOk = true;
                    try {
                        byte[] aData = byte25.clone();
                        OBD2Packet packet = new OBD2Packet();

                        packet.initObject(aData);
                        Utils.CurrentVIN = packet.getVinString();
                        if (Utils.currentTripObj!=null){
                        	Utils.currentTripObj.setVIN(packet.getVinString());
                        	TripUtils.saveCurrentTripObjToPref(mContext);
                        }                        

						// Stored here so that checkIfWeNeedSetDataToHW can decide whether to start
						// an accident download.
						hasAccidentAlert =  packet.hasAccidentAlert();
						AltBeaconMonitor.isFinishedReadDataFromPacket = true;
                        OBD2Helper.startOBD2PacketService(mContext, packet, false, mUnitId);
                        
                        // With a sniffed odometer, the value is saved and the chain continues.
                        // Otherwise, if unitOdometerNeedsSet returns true, it has already sent the
                        // odometer command and the chain resumes from the ack step. Calling
                        // checkIfWeNeedSetDataToHW here as well would send a second command over
                        // the first.
                        if (packet.isHasSniffingOdometer()){
                        	SaveOdometerToDB(packet);
                        	checkIfWeNeedSetDataToHW();
                        }
                        else{
                        	if (unitOdometerNeedsSet(packet)==false)
                        		checkIfWeNeedSetDataToHW();
                        }
                    } catch (Exception e1) {                    	
                        e1.printStackTrace();
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2.stateMachine(): " + e1.getMessage());
                    }                        
            }

            break;
            
        case STATE_RESET_ENGINE_LIGHT_ACK:
        	stopTimer();
        	Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_RESET_ENGINE_LIGHT_ACK");            
        	
            if (byte25!=null){
            	try{            		
            		byte[] aData = byte25.clone();
                    // The state is set before parsing, so a later stray reply is treated as a data
                    // reply.
                    STATE_CURRENT = STATE_READ_DATA;
                    
                    if (aData!=null){
                        int size = aData.length;
                        aData = new byte[size];
                        System.arraycopy(byte25, 0, aData, 0, size);
                        
                        Utils.saveToLog(LogTypeEnum.OBD2, "OBD2.stateMachine(): STATE_RESET_ENGINE_LIGHT_ACK(): received bytes: " + Utils.convert_ByteArrayToString(aData));
                        
                        // A valid ack is exactly 6 bytes, with the expected header and command
                        // byte 7 at index 3. Index 4 equal to 0 means success and is reported to
                        // the server; any other value is only logged.
                        if (aData==null || aData.length != 6){
    	                    Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_RESET_ENGINE_LIGHT_ACK(): " + ERROR_INSUFFICIENT_DATA);
    	                }
                        else{
                        	if (aData[0]==(byte)0x80 && aData[1]==(byte)0x83 && aData[2]==3 && aData[3]==7) {
	                        	if (aData[4] == 0){
	                        		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_RESET_ENGINE_LIGHT_ACK(): Utils.cloudSentResetEngineLight = false");
	                        		Utils.sendResetLightOKToServer(mContext);
	                        	}
	                        	else
	                        		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_RESET_ENGINE_LIGHT_ACK(): NACK: " + String.valueOf(aData[4]));
	                        }
                        	else {
                        		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_RESET_ENGINE_LIGHT_ACK(): " + ERROR_WRONG_HEADER);
                        	}
                        }
                    }
            	}
            	catch (Exception ex1){
            		ex1.printStackTrace();
            		Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2.stateMachine(): STATE_RESET_ENGINE_LIGHT_ACK(): " + ex1.getMessage());
            		// An exception during parsing still reports the reset to the server.
            		Utils.sendResetLightOKToServer(mContext);
            	}
            	// Runs after every non-null ack, whatever the result, so the chain moves on to
            	// closing the link.
            	checkIfWeNeedSetDataToHW(); 		
            }
            break;

        case STATE_GET_ACCIDENT_DATA_ACK:
        	stopTimer();
        	Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_GET_ACCIDENT_DATA_ACK");
            if (byte25!=null){       
            	
            	try{
	                byte[] aData = byte25.clone();
	                
                	// Only bytes 0, 1 and 3 are checked here. On a mismatch the download is
                	// abandoned and the alert flag cleared, so checkIfWeNeedSetDataToHW does not
                	// request it again.
                	if (aData[0] != (byte)0x80 || aData[1]!=(byte)0x83 || aData[3] != 3){
                		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_GET_ACCIDENT_DATA_ACK: " + ERROR_WRONG_HEADER);
                		hasAccidentAlert = false;
                		checkIfWeNeedSetDataToHW();
                	}
                	else{
                		// Byte 4 is the total packet count and byte 5 is the number of this
                		// packet.
                		totalAccidentPackets = (int)aData[4];
                		currentAccidentPackets  = (int)aData[5];
                		// The payload length is the length byte minus 4, and the payload starts at
                		// offset 6. For example, a length byte of 124 gives 120 bytes, so four
                		// such packets fill the 480-byte buffer exactly.
                		ACCIDENT_BYTES_IN_PACKET = ((int)aData[2]) - 4; 
                		
                		System.arraycopy(aData, 6, accidentTotalBuffer, index, ACCIDENT_BYTES_IN_PACKET);
                		index += ACCIDENT_BYTES_IN_PACKET;
                		
                		// The download ends when the packet number equals the total. It does not
                		// depend on how many bytes were received.
                		if (currentAccidentPackets == totalAccidentPackets){
                				//all packets received    
                			
                			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): All accident data received");
                			
                			// The buffer goes to AccidentDetectService only when the add-car
                			// button is not pressed. Either way the alert is cleared and the chain
                			// continues.
                			if (Utils.isAddCarButtonPressed==false){
	                			Intent intent = new Intent();
	                            intent.putExtra(AccidentDetectService.EXTRA_HW_DATA, accidentTotalBuffer);
	                            intent.setClass(mContext, AccidentDetectService.class);
	                        	mContext.startService(intent);
                			}
                			else
                				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): isAddCarButtonPressed=true,   accident data wasn't sent");
                			        		
                			hasAccidentAlert = false;
                			STATE_CURRENT = STATE_READ_DATA;
                			checkIfWeNeedSetDataToHW();
                		}
                		else{
                			//get accident data packets  
                			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): requesting accident packet num.: " + String.valueOf(currentAccidentPackets));
                			// Requests the packet after the one just received: after packet 2,
                			// index 4 becomes 3, and doGetAccidentData recomputes the checksum
                			// (3^3 = 0).
                			COMMAND_GET_ACCIDENT_DATA[4] = (byte)(currentAccidentPackets + 1); 
                			doGetAccidentData();
                		}                    
		            }
            	}
		        catch(Exception e){
		        	// This path also covers a payload that would run past the 480-byte buffer,
		        	// because arraycopy then throws. The download is dropped and the chain
		        	// continues.
		        	Utils.saveToLog(LogTypeEnum.EXCEPTION, "OBD2.stateMachine(): STATE_GET_ACCIDENT_DATA_ACK(): " + e.getMessage());
		        	hasAccidentAlert = false;
		    		checkIfWeNeedSetDataToHW();
		        }
            }
            
            break;
            
        // This ack has the same layout as the reset ack, but with command byte 8 at index 3.
        case STATE_SET_HW_ODOMETER_ACK:
        	stopTimer();
            if (byte25!=null){
            	try{            		
            		byte[] aData = byte25.clone();
                    STATE_CURRENT = STATE_READ_DATA;
                    
                    if (aData!=null){
                        int size = aData.length;
                        aData = new byte[size];
                        System.arraycopy(byte25, 0, aData, 0, size);
                        
                        Utils.saveToLog(LogTypeEnum.OBD2, "OBD2.stateMachine(): STATE_SET_HW_ODOMETER_ACK(): received bytes: " + Utils.convert_ByteArrayToString(aData));
                        
                        if (aData==null || aData.length != 6){
    	                    Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_SET_HW_ODOMETER_ACK(): " + ERROR_INSUFFICIENT_DATA);
    	                }
                        else{
                        	if (aData[0]==(byte)0x80 && aData[1]==(byte)0x83 && aData[2]==3 && aData[3]==8) {
	                        	if (aData[4] == 0){
	                        		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_SET_HW_ODOMETER_ACK(): Success");
	                        		// The VIN is set only when unitOdometerNeedsSet started this
	                        		// write. Clearing it after updateOdometer keeps a later ack
	                        		// from queuing the update again.
	                        		if (VINForHWOdometerUpdate.equals("")==false){
	                        			updateOdometer();
	                        			VINForHWOdometerUpdate = "";
	                        		}
	                        	}
	                        	else
	                        		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_SET_HW_ODOMETER_ACK(): NACK: " + String.valueOf(aData[4]));
	                        }
                        	else {
                        		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine(): STATE_SET_HW_ODOMETER_ACK(): " + ERROR_WRONG_HEADER);
                        	}
                        }
                    }
            	}
            	catch (Exception ex1){
            		ex1.printStackTrace();
            		Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2.stateMachine(): STATE_SET_HW_ODOMETER_ACK(): " + ex1.getMessage());
            	}
            }
            // Runs for every outcome, including a null reply, so the chain always advances from
            // this step.
            checkIfWeNeedSetDataToHW();
            break;

        case STATE_GET_MISSING_TRIPS:
        	stopTimer();
        	Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stateMachine()" + "state: "+"STATE_GET_MISSING_TRIPS");
            if (byte25!=null){
	            try{
	                byte[] aData = byte25.clone();
            	    // aData[3] is promoted to int, so a byte value of 10 matches 0xA.
            	    if (aData[0] == (byte)0x80 && aData[1] == (byte)0x83 && aData[3] == 0xA) {
            	    	byte ack_count = aData[2];
            	    	TripObj tripFromMemo = null;
	            	    if (Utils.currentTripObj!=null){
	            	    	// The trip takes its VIN, start odometer and no-CAN flag from the
	            	    	// current trip when there is one. Otherwise it uses Utils.CurrentVIN
	            	    	// with a zero odometer.
	            	    	tripFromMemo = new TripObj(Utils.currentTripObj.getVIN(),Utils.currentTripObj.getOdometerStart(),0,Utils.currentTripObj.isNoCan(), 1);
	            	    }
	            	    else
	            	    	tripFromMemo = new TripObj(Utils.CurrentVIN,0,0,false, 1);
              	    	
	            	    // Bytes 14, 4 and 5 form a 24-bit number, and the masks cancel sign
	            	    // extension. For example, 0x01, 0x02, 0x03 gives 0x010203 = 66051.
	            	    int Unit_number_1 = (int)aData[Unit_number_High];
	            		Unit_number_1 = Unit_number_1<<8 & 0xFF00;
	            		int Unit_number_2 = (int)aData[Unit_number_Low] & 0xFF;
	            		int Unit_number_3 = (int)aData[Unit_Number_MSB];
	            		Unit_number_3 = Unit_number_3<<16 &0xFF0000;
	            		int Unit_number = Unit_number_1 + Unit_number_2 + Unit_number_3;
	
	            		tripFromMemo.setUnitID(String.valueOf(Unit_number));
	
	            		Utils.lastTripNumber = (int)aData[Trip_number];
	            	    // Raw values above 60 are doubled minus 60, so raw 80 becomes 100 and raw
	            	    // 50 stays 50.
	            	    int valTipDistance = (aData[Tip_Distance] & 0xFF);
	            	    if (valTipDistance > 60)
	            	    	tripFromMemo.setTripAbsoluteDistance(valTipDistance*2 - 60);
	            	    else
	            	    	tripFromMemo.setTripAbsoluteDistance(valTipDistance);
	
	            	    // The mask reads each byte as unsigned, giving 0..255.
	            	    tripFromMemo.setMaxSpeed((int) aData[Max_Speed] & 0xFF);
	
	            	    tripFromMemo.setAvgSpeed((int) aData[Average_Speed] & 0xFF);
	            		tripFromMemo.setStopTime((int)aData[Stop_Time] & 0xFF);
	
	            		// Stops
	            		tripFromMemo.setStopsCount((int)aData[Number_of_Stops] & 0xFF);
	
	            		// Bytes 15, 16 and 17 are joined into a 24-bit value, with each part
	            		// masked so sign-extended high bits drop out.
	            		long Trip_Start_Time_Dat1 = aData[Trip_Start_Time_MSB] << 16;
	            		Trip_Start_Time_Dat1 = Trip_Start_Time_Dat1 & 0x00FF0000;
	            		long Trip_Start_Time_Dat2 = aData[Trip_Start_Time_MID] << 8;
	            		Trip_Start_Time_Dat2 = Trip_Start_Time_Dat2 & 0xFF00;
	            		long Trip_Start_Time_Dat3 = Trip_Start_Time_Dat1 | Trip_Start_Time_Dat2 | (aData[Trip_Start_Time_LSB] & 0xFF);
	            		long Trip_Start_Time = Trip_Start_Time_Dat3 & 0x00FFFFFF;
	            		
	            		
	            		long time1 = Trip_Start_Time;
	            		// The converted value is multiplied by 1000 below, because Date.setTime
	            		// takes milliseconds.
	            		long time2 = Utils.converToTime(Trip_Start_Time);
	            		Utils.saveToLog(LogTypeEnum.DEBUG, "time1"+time1+"time2"+time2);
	            		// the same Date instance is reused for start and end time
	            		Date tripTime = new Date();
	            		tripTime.setTime(time2*1000);
	            		tripFromMemo.setStartTimeStamp(tripTime);
	            		// Minutes use the same rule as distance. Raw 90 gives 120 minutes, which
	            		// adds 7,200,000 ms to the start.
	            		int valTripTime = (aData[Trip_Time] & 0xFF);
	            	    if (valTripTime > 60)
	            	    	tripTime.setTime((time2*1000)+(valTripTime*2 - 60)*60*1000);
	            	    else
	            	    	tripTime.setTime((time2*1000)+(valTripTime)*60*1000);
	            		tripFromMemo.setEndTimeStamp(tripTime);
	            		
	            		tripFromMemo.endThisMissingTrip();
	            		
	            		Utils.saveToLog(LogTypeEnum.DEBUG, "start time"+tripFromMemo.getStartTimeStamp()+",end time"+tripFromMemo.getEndTimeStamp()+", duration"+tripFromMemo.getTripDuration().mins);
	            		        	
	            		// The vehicle GID is looked up by VIN and unit ID, and the trip is stored
	            		// under it.
	            		String GID = VehicleProfileDAO.getVehicleGIDbyVINFromSQLite(tripFromMemo.getVIN(), tripFromMemo.getUnitID(), mContext);
	            		TripHistoryDAO.saveTripObjectToSQLiteDB(tripFromMemo, GID, tripFromMemo.getVIN(), tripFromMemo.getUnitID(), mContext);
	            		// Ends the exchange: doGetNextTrip resets the missing-trip count and
	            		// closes the link.
	            		doGetNextTrip(aData[Trip_number]);
            	    }
            	}
            	catch(Exception ex){
            		 Utils.saveToLog(LogTypeEnum.EXCEPTION, "OBD2.stateMachine()"+"state: "+"STATE_GET_MISSING_TRIPS"+ex.getMessage());
            	}
            }
            break;
            
        default:
            break;
        }
	}

	
	
	/**
	 * Any pending timeout is replaced by a new one, which is armed even when the handler is null.
	 * The command is posted as message what=3, with the array itself as obj.
	 */
	private void sendCommandToDevice(Handler mHandler, byte[] aCommand) {
		stopTimer();		
		boolean isBLEEnabled = isBle;
		if (mHandler != null) {
 			Message msg = new Message();
			msg.what = 3;
			msg.obj = aCommand;
			mHandler.sendMessage(msg);
			Utils.saveToLog(LogTypeEnum.DEBUG, "sendCommandToDevice " + aCommand.toString());
		} else {
			Utils.saveToLog(LogTypeEnum.DEBUG, "sendCommandToDevice mHandler=null");
		}
		startTimer();
	}
	
	/**
	 * The state is set before sending, so the reply is parsed as the reset ack.
	 */
	private void doResetEngineLight(){
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.doResetEngineLight()");
        STATE_CURRENT = STATE_RESET_ENGINE_LIGHT_ACK; 
        sendCommandToDevice(mHandler, COMMAND_RESET_ENGINE_LIGHT);
	
	}
	
	private void doGetNextTrip(int aTripNum){		
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2 doGetNextTrip LAST " + Utils.lastTripNumber + "CURRENT " + Utils.CurrentTripNumber);		
			Utils.numberOfMissingTrips = 0;
			closeDevice(mHandler);
			Utils.saveToLog(LogTypeEnum.DEBUG, "close the link  ");
	}		
	
	/**
	 * The checksum covers indices 3..5, using the packet number that the caller may have just
	 * written to index 4.
	 */
	private void doGetAccidentData(){
		startTimer();
		byte checkSum = generateCheckSum(COMMAND_GET_ACCIDENT_DATA, 3, COMMAND_GET_ACCIDENT_DATA.length - 1);
		COMMAND_GET_ACCIDENT_DATA[COMMAND_GET_ACCIDENT_DATA.length - 1] = checkSum;
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.doGetAccidentData()");
        STATE_CURRENT = STATE_GET_ACCIDENT_DATA_ACK;        
        sendCommandToDevice(mHandler, COMMAND_GET_ACCIDENT_DATA);
	}
	
    /**
     * The odometer fills indices 4..6. XOR does not depend on byte order, so for odometer 0 the
     * checksum is 5^8 = 13.
     */
    private void doSetHWOdometer(int odometerToSet) {
    	System.arraycopy(Utils.intTo3ByteArray(odometerToSet), 0, COMMAND_SET_HW_ODOMETER, 4, 3);
    	
    	byte checkSum = generateCheckSum(COMMAND_SET_HW_ODOMETER, 3, COMMAND_SET_HW_ODOMETER.length - 1);
    	COMMAND_SET_HW_ODOMETER [COMMAND_SET_HW_ODOMETER.length - 1] = checkSum;
    	Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.doSetHWOdometer()");
        STATE_CURRENT = STATE_SET_HW_ODOMETER_ACK;        
        sendCommandToDevice(mHandler, COMMAND_SET_HW_ODOMETER); 		
    }
	
	/**
	 * Message what=10 ends the link. It is used at the end of the chain, by doGetNextTrip and by
	 * the timeout task. With a null handler it does nothing.
	 */
	private void closeDevice(Handler mHandler) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = 10;
			mHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Synchronized with stateMachine, so replies are handled one at a time. Null replies are
	 * dropped before dispatch.
	 */
	public synchronized void onDataReceived(byte[] byte5){
		if (byte5 != null) {
			stateMachine(STATE_CURRENT, byte5);
		}
	}	
	
    /**
     * XORs the first size bytes. If an index goes out of range, it returns 0 rather than a partial
     * result.
     */
    private byte generateCheckSum(byte[] data, int size) {
    	byte res = 0;
    	try{
    		byte b = 0;
	        for (int i = 0; i < size; i++) {
	        	b = (byte) (b ^ data[i]);
	        }
	        res = b;    		
    	}
    	catch(Exception e){
    		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.generateCheckSum(): " + e.getMessage());
    	}
    	
    	return res;
    }	
	
	/**
	 * size is an exclusive end index, not a count. For {0x80,0x81,3,2,0,0} with offset 3 and size
	 * 5, it XORs indices 3 and 4 to give 2. Any exception gives 0.
	 */
	public byte generateCheckSum(byte[] data, int offset, int size) {
        byte res = 0x00;
        byte b = 0x00;
        try{
	        for (int i = offset; i < size; i++) {
	            b = (byte) (b^data[i]);
	        }
	        res = b;
        }
        catch(Exception e){
        	Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.generateCheckSum(): res = 0x00" + e.getMessage());
        }
        return res;
    }
	
	/**
	 * Returns false in every case, so checkIfWeNeedSetDataToHW always goes on to its other checks.
	 */
	private boolean CheckMissingTrips(){
	
		return false;
	}
	
	/**
	 * Copies the sniffed odometer into the stored profile's TripsMiles and marks the profile as
	 * sniffing. Nothing happens if no profile matches. The caller ignores the return value.
	 */
	private boolean SaveOdometerToDB(OBD2Packet packet){
		
		boolean res = false;
		try{
			if (packet.isHasSniffingOdometer()){
				VehicleProfile vProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, packet.getVinString(), packet.getUnitID(), mContext);
				if (vProfile!=null){
					vProfile.vehicleDetailsPreventiveContract.TripsMiles = packet.getOdometer();
					vProfile.IsHasSniffingOdometer = true;
					VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vProfile, mContext);
				}
			}
		}
		catch(Exception ex) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.unitOdometerNeedsSet() " + "VIN:" + packet.getVinString() + " : " + ex.getMessage());
		}
		return res;
	}
	
	/**
	 * Acts only on trip-start packets whose profile has IsNeedHWOdometerUpdate set. It records the
	 * VIN and unit ID for the ack step and sends the write, so a true result means a command is
	 * outstanding.
	 */
	private boolean unitOdometerNeedsSet(OBD2Packet packet){
		
		boolean res = false;
		try{
			if (packet.isTripStart()) {
				VehicleProfile vProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, packet.getVinString(), packet.getUnitID(), mContext);
				if (vProfile!=null && vProfile.IsNeedHWOdometerUpdate) {
					res=true;
					
					VINForHWOdometerUpdate = packet.getVinString();
					UnitIdForHWOdometerUpdate = packet.getUnitID();
					doSetHWOdometer(vProfile.vehicleDetailsPreventiveContract.TripsMiles);
				}			
			}
		}
		catch(Exception ex) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.unitOdometerNeedsSet() " + "VIN:" + packet.getVinString() + " : " + ex.getMessage());
		}
		return res;
	}
	
	/**
	 * Priority order: accident download first, then an engine light reset requested by the cloud,
	 * otherwise close the link. The reset flag is cleared before sending, so it is attempted once.
	 */
	private void checkIfWeNeedSetDataToHW(){
		//next action: get accident data, reset light or close device
			try{
				if (CheckMissingTrips() == false){
					if (hasAccidentAlert){
						Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.checkIfWeNeedSetDataToHW(): hasAccidentAlert = TRUE");
						// The write position and buffer are reset so each download starts fresh at
						// 480 bytes.
						index = 0;
						accidentTotalBuffer = new byte[ACCIDENT_BUFFER_SIZE];
						doGetAccidentData();
					}
					else
						if (Utils.cloudSentResetEngineLight && !Utils.isAddCarButtonPressed) {
							Utils.cloudSentResetEngineLight = false;
							doResetEngineLight();
						}
						else
							closeDevice(mHandler);
				}
			}
			catch(Exception ex) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "OBD2.checkIfWeNeedSetDataToHW():" + ex.getMessage());
			}
	}
	
	/**
	 * Clears the update flag in the database and reloads Utils.memberVehicles. It then queues an
	 * UPDATE_ODOMETER request with the profile's GID, VIN and unit ID, but only if the profile
	 * still loads.
	 */
	private void updateOdometer() {
		Bundle bundle = new Bundle();
		VehicleProfileDAO.updateVehicleProfileHWOdometerUpdate(null, VINForHWOdometerUpdate, UnitIdForHWOdometerUpdate, false, mContext);
	
		VehicleProfile vProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, VINForHWOdometerUpdate, UnitIdForHWOdometerUpdate, mContext);
		Utils.memberVehicles = VehicleProfileDAO.loadListVehicleProfilesFromDB(mContext);
	
		if (vProfile!=null){	
			bundle.putString("GID_ODOMETER_UPDATE_EXTRA", vProfile.ID);
			bundle.putString("VIN_ODOMETER_UPDATE_EXTRA", vProfile.VIN);
			bundle.putString("UnitID_ODOMETER_UPDATE_EXTRA", vProfile.CarUnitID);
			QueueElementObject qe = new QueueElementObject(RequestType.UPDATE_ODOMETER, RequestAction.QUEUE_NO_ACTION, bundle);
			MainMessagesQueue.initIfNeedAndAddQueueElement(qe, mContext);
		}
	}	
	/**
	 * Sets up a one-shot timeout. After commTimeOutSec seconds it posts the close message, unless
	 * a reply handler calls stopTimer first.
	 */
	private void startTimer(){
		stopTimer();
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2: " + "startTimer()");			
		timeOut = new Timer();
		timeOut.schedule(new TimerTask() {
			public void run() {
				try{
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2 " + "startTimer: run()");
					closeDevice(mHandler);
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2 " + "startTimer: timeOut.schedule finished successful");
					timeOut.cancel();
				}
				catch(Exception ex){
					ex.printStackTrace();
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2: timeOut.schedule: " + ex.getMessage());
				}
			}
		}, 1000*commTimeOutSec);
	}
	
	/**
	 * Setting the field to null makes repeat calls no-ops. Being static, it can also be called
	 * without an instance.
	 */
	public static void stopTimer() {
        try {
            if (timeOut != null) {
                timeOut.cancel();
                timeOut = null;
                Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2.stopTimer(): Timer stopped");
        	}
        } catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2.stopTimer(): " + ex.getMessage());	
            ex.printStackTrace();
        }
	}
	
}
