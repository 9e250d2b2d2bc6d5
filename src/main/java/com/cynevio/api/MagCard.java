/*
 * Drives a magnetic card reader over a pair of byte streams. vReadMagCardData checks the device
 * and license through Setup and switches to MODE_1; readCardWithTimeout then drains stale bytes,
 * waits for a swipe and reads up to two framed track records. Each record is checked against its
 * LRC byte and descrambled, and the text is cached in track1Data or track2Data for the getters.
 * Helper threads poll input.available() while the caller sleeps in polling loops, and the volatile
 * flags junkFlushed, dataAvailable and timedOut carry signals between them. Outcomes are left in
 * returnCode for iGetReturnCode to report.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MagCard {
	/**
	 * Codes stored in returnCode: zero means success and every other code here is negative.
	 */
	public static final int MAG_FAIL=-1;
	public static final int MAG_SUCCESS=0;
	public static final int MAG_PARAM_ERROR=-3;
	public static final int MAG_LRC_ERROR=-4;
	public static final int MAG_NO_DATA=-5;
	public static final int MAG_TIME_OUT=-6;
	public static final int MAG_TRACK1_READERROR=-7; 
	public static final int MAG_TRACK2_READERROR=-8; 
	public static final int MAG_ILLEGAL_LIBRARY=-50;
	public static final int MAG_DEMO_VERSION=-51;
	public static final int MAG_INACTIVE_PERIPHERAL=-52;
	public static final int MAG_INVALID_DEVICE_ID=-53;
	
	
	private int pendingCode =0;
	/**
	 * Package-visible because DataWaiter also writes it, setting MAG_TIME_OUT when its polling
	 * loop throws.
	 */
	int returnCode = MAG_SUCCESS;
	private String track1Data = "";
	private String track2Data = "";
	private String responseText = "";
	static volatile boolean help=Setup.help; 
	static String TAG = "Prowess SDK MagCard";
	
	private InputStream input;
    private OutputStream output;
    Setup setup;
	
    /**
     * Swipe timeout in milliseconds; the default 3600000 is one hour, and readCardWithTimeout
     * replaces it with the caller's value before each read.
     */
    private long timeoutMillis = 3600000;
    volatile boolean timedOut=false;
    private volatile boolean dataAvailable=false;
    private TimerTask  timeoutTask;
    /**
     * Static, so all instances share this one reference and each startTimeoutTimer replaces it.
     */
    private static Timer timeoutTimer;
    DataWaiter waitThread;
    
    private TimerTask junkTask;
    private Timer junkTimer;
    JunkReader junkThread;
    private long junkDelayMillis = 200; 
    volatile boolean junkFlushed = false;
    
    
    public MagCard(Setup setup, OutputStream outSt, InputStream inSt)throws Exception {
    	if (setup ==null||outSt == null || inSt==null)throw new Exception("Null Parameters");
    	this.input = inSt;
    	this.output = outSt;
    	this.setup = setup;
    }
      
    /**
     * Returns the record's LRC byte, or -1 on timeout, an unrecognised header or any exception;
     * the header and payload bytes are appended to buffer, but the 0x04 terminator and LRC byte
     * are not.
     */
    private int receiveTrackData(StringBuffer buffer,InputStream input){
    	int length = -1;
    	timedOut = false;
    	dataAvailable = false;
    	if(help)Log.e(TAG, "receiveMagneticStripData");
    	if(input == null){
    		throw new RuntimeException("Device is not connected...");
    	}
    	try{
    		output.flush();
			Thread.sleep(50);
			
    		// Starts DataWaiter plus the timer; this thread then polls the flags every 200 ms
    		// instead of blocking on read.
    		startTimeoutTimer();
    		do{
        		if(help)Log.e(TAG, "I am wating for input - Rcv : "+timedOut+", Avi : "+dataAvailable);
    			if(timedOut){
    				returnCode = MAG_TIME_OUT;
    				if(help)Log.e(TAG, "Time out Happened..1..");
    		    	cancelTimeoutTimer();
    				return length;
    			}
    			SystemClock.sleep(200);
    		}while(!dataAvailable);
    		
    		if(help)Log.e(TAG, "Timer canceling");
    		// Cancelling also forces dataAvailable true, so the flags are checked once more for a
    		// timeout that raced the data.
    		cancelTimeoutTimer();
    		if(timedOut){
    			returnCode = MAG_TIME_OUT;
    			if(help)Log.e(TAG, "Time out Happened..2..");
    	    	cancelTimeoutTimer();
    			return length;
    		}
    		if(help)Log.e(TAG, "Timer cancelled");
			
			byte c ;
			int next;
			// Discards bytes until the 0x8A marker; end of stream raises EOFException, which the
			// catch turns into a -1 result.
			do{
				if(help)Log.e(TAG, ">>>>BLOCK..........?");
				if((next = input.read()) < 0) throw new EOFException();
				 c = (byte)next;
				if(help)Log.e(TAG, ">>>>Really.....?");
			}while(c != (byte)0x8A);
			
			timedOut = true;
			int value = input.read();
			buffer.append((char)value);
			// Only headers 0xD0, 0xD1 and 0xD3 are read through to the terminator; any other
			// header, such as 0xD2, stays alone in buffer and the method returns -1.
			if(value == 0xD0 || value == 0xD1 || value == 0xD3) {
				while((value = input.read()) != 0x04){
					if(value < 0) throw new EOFException();
					buffer.append((char)value);
				}
				length = input.read();
			}
			if(help)Log.d("Response:","resp"+buffer);
		}catch(Exception e){
			if(help)Log.d("Exc in receive:","exc"+e);
		}
		return length;
	}

	
	/**
	 * Drops the header character, then for character i rotates its low 8 bits right by
	 * (IMPSKey.charAt(i%10) & 7) places and inverts them; e.g. at i=0 the key char 'I' gives 1
	 * step, so 0x03 becomes 0x81 and then 0x7E. The input must hold at least one character, since
	 * the arrays are sized length-1.
	 */
	private String decodeTrack(String inputEncodedTrack){
		char[] decodedTrackArray = new char[inputEncodedTrack.length() - 1];
		int[] encodedTrack = new int[inputEncodedTrack.length() - 1];
		String IMPSKey = "IMPRESSIVE";		
		String actualEncodedData = inputEncodedTrack.substring(1,inputEncodedTrack.length());//Leaving out the response delimeter
		boolean lsbBit = false;
		for(int i=0;i<actualEncodedData.length();i++){
			encodedTrack[i] = actualEncodedData.charAt(i);
			// Bit 0 moves to bit 7 each step, which makes this an 8-bit rotate as long as the
			// value fits in a byte, as values read from the stream do.
			for(int j=0;j<(IMPSKey.charAt(i%10)&0x07);j++){
				if((encodedTrack[i] & (0x00000001))>0)lsbBit = true;else lsbBit = false;
				if(lsbBit){
					encodedTrack[i] = encodedTrack[i] >>1;
					encodedTrack[i] = encodedTrack[i] | (0x80);
				}else{
					encodedTrack[i] = encodedTrack[i] >>1;
				}
			}
			encodedTrack[i] = encodedTrack[i] ^ (0xFF);
			decodedTrackArray[i] = (char)encodedTrack[i];
		}
		return new String(decodedTrackArray);
	}
	
    /**
     * Returns responseText, which is never null: "LRC ERROR " on mismatch, otherwise text built
     * from the decoded track chosen by the header character.
     */
    private String parseTrack(StringBuffer buffer,int lrc){
    	try{
    		int computedLrc  = computeLrc(new String(buffer));
    		if(computedLrc != lrc){
    			responseText ="LRC ERROR ";
    		}else{
    			if(buffer.charAt(0) == '\u00d0'){
    				track1Data = decodeTrack(new String(buffer));
    				responseText ="Track1Data-----\n"+track1Data +"\n";
    				returnCode = MAG_SUCCESS;
    			}
    			if(buffer.charAt(0) == '\u00d1'){
    				track2Data = decodeTrack(new String(buffer));
    				responseText = "Track2Data-----\n"+track2Data+"\n";
    				returnCode = MAG_SUCCESS;
    			}	
    			if(buffer.charAt(0) == '\u00d2'){
    				responseText ="Swipe Error-----\n"+buffer;
    			}	
    		}
    		
    	}catch(Exception e){
    		returnCode = MAG_FAIL;
    	}
    	
    	return responseText;
	}
    
    /**
     * Clears cached tracks first, so a failed read leaves the getters returning empty strings
     * rather than the previous card.
     */
    private void readCardWithTimeout(InputStream input,long timeoutMs){
    	reset();
    	track1Data = "";
    	track2Data = "";
    	timeoutMillis = timeoutMs;
    	readCard(input);
    }
	
	/**
	 * XORs every character, header included, then 0x04 for the terminator that receiveTrackData
	 * did not append; e.g. header 0xD1 plus 0x31 gives 0xE0, then 0xE4.
	 */
	private int computeLrc(String record){
		int lrc = 0;
		for(int i=0;i<record.length();i++){
			lrc = lrc^record.charAt(i);
		}
		lrc = lrc^(0x04);
		return lrc;
	}
	
	private TimerTask getJunkFlushTask(){
		return new MagCardInterruptTask(MagCard.this);
	}	

	/**
	 * Reads a first record and, unless its LRC fails, a second one; each successful parse sets
	 * MAG_SUCCESS, and the second read's result decides the final code.
	 */
	private void readCard(InputStream input){
    	try{
    		
    		StringBuffer trackInfo = new StringBuffer();
    		flushJunkData();
    		int lrc = receiveTrackData(trackInfo,input);
    		if(lrc != -1){
    			String track = parseTrack(trackInfo,lrc);
    			if(track == null){
    				returnCode = MAG_TRACK1_READERROR;
    			}
    			if(track != null){
    				returnCode = MAG_SUCCESS;
    			}
    			if(!track.equals("LRC ERROR ")){
	    			trackInfo = new StringBuffer();
	    			lrc = receiveTrackData(trackInfo,input);
	    			track = parseTrack(trackInfo,lrc);
	    			if(track == null){
	    				returnCode = MAG_TRACK2_READERROR;
	    			}else if(lrc != -1 && track.equals("LRC ERROR ")){
	    				returnCode = MAG_LRC_ERROR;
	    			}
    			}else{
    				returnCode = MAG_LRC_ERROR;
    			}
    		}else{
    			if(help)Log.d(TAG, ">>> ReturnCode: "+returnCode);
    			// On a timeout the buffer is empty, so charAt throws and the catch keeps
    			// MAG_TIME_OUT; a lone 0xD2 header is reported as MAG_NO_DATA and up to 10
    			// trailing bytes are read and discarded.
    			if(trackInfo.charAt(0) == '\u00d2'){
    				returnCode = MAG_NO_DATA;
    				byte[] junkBytes = new byte[10];
    	    		SystemClock.sleep(200);
					input.read(junkBytes);
		    		SystemClock.sleep(200);
		    		if(help)Log.d(TAG, "The leftover junk data is : "+HexString.bufferToHex(junkBytes));
    			}
    		}
			Thread.sleep(1000);
    	}catch(Exception e){
    		if(help)Log.d(TAG,"Exception occoured...."+e);
    		if(returnCode != MAG_TIME_OUT)returnCode = MAG_FAIL;
    	}
    }
	
	private void startJunkTimer() {
		try {
			if(help)Log.i(TAG, "Start Junk Timer.........");			
			junkThread = new JunkReader();
			junkThread.start();
			junkTimer = new Timer();
			junkTask = getJunkFlushTask();
			junkTimer.schedule(junkTask, junkDelayMillis);
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}
	
	private void cancelJunkTimer() {
		try {
			if (help)Log.i(TAG, "Cancel Junk Timer.........");
			junkThread.interrupt();
			junkThread=null;			
			junkTimer.cancel();	
			junkTask = null;
			junkTimer = null;
			junkThread =null;
			junkFlushed = true;
			} catch (Exception e) {
				returnCode = MAG_FAIL;
			}
	}
		
	/**
	 * Blocks in 50 ms steps until junkFlushed becomes true, while JunkReader discards whatever
	 * bytes are already buffered; the junk task is scheduled junkDelayMillis after the thread
	 * starts.
	 */
	private void flushJunkData(){
		try{
			if(help)Log.i(TAG, "FlushJunkData");
			junkFlushed = false;
			startJunkTimer();
			while(true){
				if(help)Log.e(TAG, "Waiting for Junk......!");
				Thread.sleep(50);
				if(junkFlushed)break;
			}
			cancelJunkTimer();
			cancelJunkTimer();
			if(help)Log.i(TAG, "Just a sleep......!");
			// Extra 500 ms pause before the swipe wait begins.
			Thread.sleep(500);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private TimerTask getTimeoutTask(){
		return new MagCardTimeoutTask(MagCard.this);
	}


	/**
	 * A failure here becomes MAG_FAIL unless a timeout has already been recorded.
	 */
	private void startTimeoutTimer() {
		try {
			if(help)Log.d(TAG, "Start Timer.........");			
			waitThread = new DataWaiter();
			waitThread.start();
			timeoutTimer = new Timer();
			timeoutTask = getTimeoutTask();
			timeoutTimer.schedule(timeoutTask, timeoutMillis);
		} catch (Exception e) {
			if(returnCode != MAG_TIME_OUT)returnCode = MAG_FAIL;
		}
	}
	

	/**
	 * Drops the DataWaiter reference without interrupting it, and setting dataAvailable true ends
	 * the polling loop in receiveTrackData.
	 */
	private void cancelTimeoutTimer() {
		try {
			if (help)Log.d(TAG, "Cancel Timer.........");
			timeoutTimer.cancel();	
			timeoutTask = null;
			timeoutTimer = null;
			waitThread=null;
			dataAvailable=true;
			
			} catch (Exception e) {
				if(returnCode != MAG_TIME_OUT)returnCode = MAG_FAIL;				
			}
	}

	private void reset(){
	}



	
	/*Application interfacing methods*/
	
	private void reinitStreams(){
		// Takes fresh streams from Setup and clears its reset flag, so later calls skip this until
		// Setup raises the flag again.
		input = setup.getInStream();
		output = setup.getOutStream();
		setup.setResetFlag(false);
		if(help)Log.d(TAG, "IO streams MagCard re initialized");
	}


	/**
	 * Starts from MAG_ILLEGAL_LIBRARY, so an SDK-enabled device whose license mode matches none of
	 * the three checked modes still returns that code.
	 */
	private synchronized int checkDeviceStatus(){
		int returnCode_local = MAG_ILLEGAL_LIBRARY;
		if(!setup.getPrinterMagPresent()){
			returnCode_local =MAG_INACTIVE_PERIPHERAL;
		}else if(setup.getSdkEnabled()){
			// Resets the device before any license check; in DEVICE_LIST mode an uninitialised
			// setup passes only when verifyDevice returns 10.
			setup.doDeviceReset(output, input);
			if (setup.getLicenseMode() ==  Setup.LicenseMode.DEVICE_LIST){
				if(setup.getInitialized())
					returnCode_local =MAG_SUCCESS;
				else 
					if(setup.verifyDevice(null, output, input)==10)
						returnCode_local =MAG_SUCCESS;
					else{
						returnCode_local =MAG_INVALID_DEVICE_ID;
					}
			}else if(setup.getLicenseMode() ==  Setup.LicenseMode.FULL_VERSION){
				returnCode_local =  MAG_SUCCESS;
			}else if(setup.getLicenseMode() ==  Setup.LicenseMode.DEMO_MODE){
				returnCode_local =  MAG_SUCCESS;
			}
			
		}else{
			returnCode_local = MAG_ILLEGAL_LIBRARY;	
		}
		return returnCode_local;
	}

	/**
	 * Method for application to check the return code of an operation
	 */
	public int iGetReturnCode(){
		// Reports the code from the last operation only when the device check passes and MODE_1 is
		// active or can be switched to; otherwise it stores and returns the failure code.
		int ret = MAG_FAIL;
		if(setup.getModeSwitchAllowed())if(setup.getResetFlag()){
			reinitStreams();
		}
		int code = checkDeviceStatus();
		if(code != 0){
			returnCode = code;
			ret = code;
		}else{
			if(setup.getModeIndex() == Setup.MODE_1 || setup.changeMode(Setup.MODE_1,output,input)==Setup.SUCCESS){
				ret = returnCode;
			}else{
				returnCode = MAG_INACTIVE_PERIPHERAL;
				ret = MAG_INACTIVE_PERIPHERAL;
			}
			
		}	
		return ret;
	}
	/**
	 * Method for application to read track1 data from the card
	 * @return String <b>null</b> when an error occurs. 
	 */
	public String sGetTrack1Data(){
		// Returns the text cached by the last vReadMagCardData without touching the card; without
		// a full license it returns null and sets MAG_DEMO_VERSION.
		String ret = null;
		if(setup.getModeSwitchAllowed())if(setup.getResetFlag()){
			reinitStreams();
		}
		
		if(!setup.getFullLicense())returnCode =MAG_DEMO_VERSION;
		else{
				int code = checkDeviceStatus();
				if(code != 0)returnCode = code;
				else{
					if(input == null || output == null ){
						returnCode = MAG_FAIL;
					}else if(setup.getModeIndex() == Setup.MODE_1 || setup.changeMode(Setup.MODE_1,output,input)==Setup.SUCCESS)ret = track1Data;
					else{
						returnCode=MAG_INACTIVE_PERIPHERAL;
					}
					
				}
		}
		return ret;
	}
	/**
	 * Method for application to read track2 data
	 * @return String <b>null</b> when an error occurs. 
	 */
	public String sGetTrack2Data(){
		// Same checks as sGetTrack1Data, returning the cached track2Data.
		String ret = null;
		if(setup.getModeSwitchAllowed())if(setup.getResetFlag()){
			reinitStreams();
		}
		if(!setup.getFullLicense())returnCode = MAG_DEMO_VERSION;
		else{
				int code = checkDeviceStatus();
				if(code != 0)returnCode = code;
				else{
					if(input == null || output == null ){
						returnCode=MAG_FAIL;
					}else if(setup.getModeIndex() == Setup.MODE_1 || setup.changeMode(Setup.MODE_1,output,input)==Setup.SUCCESS)ret = track2Data;
					else{
						returnCode=MAG_INACTIVE_PERIPHERAL;
					}
				}
		}
		return ret;
	}
	/**
	 * Method for application to say the api to read a card. The time out is to provide a 
	 * time frame to read a card. If the card is not swiped within the time frame an 
	 * error code of -6(MAG_TIME_OUT) is generated 
	 * @param lTimeout timeout in milliseconds
	 */
	public void vReadMagCardData(long lTimeout){
		// Runs the whole read on the calling thread, so it blocks for up to lTimeout plus the
		// flush and settle delays; lTimeout below 1 only sets MAG_PARAM_ERROR.
		if(setup.getModeSwitchAllowed())if(setup.getResetFlag()){
			reinitStreams();
		}
			if(input == null || output == null){ 
				returnCode = MAG_FAIL;
			}else{
				int code = checkDeviceStatus();
				if(code != 0)returnCode = code;
				else{
					if(lTimeout<1)returnCode = MAG_PARAM_ERROR;
					else {
						
						if(setup.getModeIndex() == Setup.MODE_1 || setup.changeMode(Setup.MODE_1,output,input)==Setup.SUCCESS)readCardWithTimeout(input, lTimeout);
						else{
							returnCode=MAG_INACTIVE_PERIPHERAL;
						}
					}
					
				}
			}
	}
	
	
	/**
	 * Discards bytes already waiting on input until junkFlushed is set; any exception, such as an
	 * interrupt during a sleep, also sets junkFlushed, which releases flushJunkData.
	 */
	class JunkReader extends Thread{
		private JunkReader() {
		}
		@Override
		public void run() {
			try{
				if(help) Log.e(TAG, "Checking the JUNK availability.......!" );		
				// Keep draining bytes until the flush is signalled or the thread is interrupted
				while(true){
					int numberOfBytesAvailable =0;
					do{
						if(help) Log.i(TAG, "Check availability : "+numberOfBytesAvailable );
		           		// available() runs while holding input's monitor, the same lock DataWaiter
		           		// takes around its own available() call.
		           		synchronized (input) {
		           			numberOfBytesAvailable = input.available();	
						}
						if(help) Log.i(TAG, "Current JUNK availabile : "+numberOfBytesAvailable );
						Thread.sleep(50);
					}while(numberOfBytesAvailable == 0 && !junkFlushed);
					Thread.sleep(25);
					if(help)Log.i(TAG, "toWaitForJunkAvailability: "+junkFlushed);
					if(junkFlushed){
						if(help)Log.i(TAG, "Just another try to kill the thread..!");
						break;
					}
					// Reads only the count available() reported, so the read is sized to bytes
					// that were already waiting.
					if(numberOfBytesAvailable > 0 && !junkFlushed){
						byte[] dummy = new byte[numberOfBytesAvailable];
						int readBytes = input.read(dummy);
						if(help) Log.i(TAG, "Something Junk is Available.......: "+numberOfBytesAvailable+", and read: "+readBytes);
					}
					Thread.sleep(50);
				}
			}catch(Exception e){
				if(help) Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION" );
				junkFlushed = true;
				e.printStackTrace();
			}
			super.run();
		}
		
	}

	/**
	 * Polls every 200 ms until input reports bytes, then sets dataAvailable; an exception, such as
	 * an interrupt during its sleep, is treated as a timeout.
	 */
	class DataWaiter extends Thread{
		@Override
		public void run() {
			int numberOfBytesAvailable =0;
			try{
				if(help) Log.e(TAG, "Checking the availability.......!" );		
				do{
	           		synchronized (input) {
	           			numberOfBytesAvailable = input.available();	
					}
					Thread.sleep(200);
				}while(numberOfBytesAvailable == 0);
				
 				dataAvailable = true;
				if(help) Log.d(TAG, "Something is Available.......: "+numberOfBytesAvailable );
			}catch(Exception e){
				if(help) Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION" );
				dataAvailable = true;
				timedOut = true;
				returnCode = MAG_TIME_OUT;
				e.printStackTrace();
			}
			super.run();
		}
		
	}
	
}
