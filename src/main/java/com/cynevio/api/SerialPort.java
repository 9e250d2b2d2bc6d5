package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Encapsulates basic Serial port opertaions supported by the embedded hardware through
 * the operating system. Provides operaions such as reading binary data, barcodes, 
 * return data and data. 
 * 
 */
public class SerialPort {


	/**
	 * Identifies that the method is executed successfully and no errors are encountered. 
	 **/
	public static final int SP_SUCCESS = 0;

	/**
	 * Identifies that the method is executed in demo mode.
	 **/
	public static final int SP_DEMO_VERSION = -51;

	/**
	 * Identifies that the library is not allowed to access the device.
	 **/
	public static final int SP_ILLEGAL_LIBRARY = -50;

	/**
	 * Identifies that the peripheral is inactive or is not present.
	 **/
	public static final int SP_INACTIVE_PERIPHERAL = -52;

	/**
	 * Identifies that the device you are trying to access could not be verified.
	 **/
	public static final int SP_INVALID_DEVICE_ID = -53;

	/**
	 * Identifies that the method has been aborted due to invalid parameters. 
	 **/
	public static final int SP_PARAM_ERROR = -7;

	/**
	 * Identifies that the operation you are trying to perform has been aborted due 
	 * to other errors encountered. 
	 **/
	public static final int SP_FAILED = -1;

	/**
	 * Identifies that the operation you are trying to perform has been aborted due 
	 * to time out.  
	 **/
	public static final int SP_TIME_OUT = -6;

	/**
	 * Identifies that the I/O stream methods are performed without necessary data.
	 **/
	public static final int SP_NO_DATA = -2;

	/**
	 * Stores the latest return code. It can be one of the constants such as 
	 * {@link #SP_SUCCESS SP_SUCCESS},   
	 * {@link #SP_DEMO_VERSION SP_DEMO_VERSION},
	 * {@link #SP_ILLEGAL_LIBRARY SP_ILLEGAL_LIBRARY},
	 * {@link #SP_INACTIVE_PERIPHERAL SP_INACTIVE_PERIPHERAL},   
	 * {@link #SP_INVALID_DEVICE_ID SP_INVALID_DEVICE_ID},
	 * {@link #SP_FAILED SP_FAILED},
	 * {@link #SP_PARAM_ERROR SP_PARAM_ERROR},
	 * {@link #SP_NO_DATA SP_NO_DATA},
	 * and {@link #SP_TIME_OUT SP_TIME_OUT}. 
	 */
	public int returnCode = SP_FAILED;

	/**
	 * Instance of the Timer Thread used to Introduce Timeout.
	 **/
	private Timer readTimer;

	/**
	 * Instance of the Timer Task used by Timer Thread to Introduce Timeout.
	 **/
	private TimerTask readTimerTask;

	/**
	 * Reading Timeout just to avoid blocking of Serial Port reading
	 **/
	private long readTimeout = 3600000;

	/**
	 * Indicates whether the timeout has encountered.
	 **/
	volatile boolean timedOut = false;

	/**
	 * Indicates whether the data is available.
	 **/
	private volatile boolean dataAvailable = false;

	/**
	 * Reference to the junk reader thread.
	 **/
	JunkReaderThread junkThread;

	/**
	 * Instance of the Timer Thread used to Introduce Timeout.
	 **/
	private Timer junkTimer;

	/**
	 * Instance of the Timer Task used by Timer Thread to Introduce Timeout.
	 **/
	private TimerTask junkTimerTask;

	/**
	 * Reading Timeout just to avoid block due to unavailability of data from Serial Port
	 **/
	private long junkTimeout = 600;

	/**
	 * Indicates whether the junk flushing has finished.
	 **/
	volatile boolean junkFlushed = false;

	/**
	 * Reference to availability check thread
	 **/
	AvailabilityWaitThread availabilityThread;

	/**
	 * Holds the JavaSDK internal debug trigger value.
	 **/
	static volatile boolean help = com.cynevio.api.Setup.help; // If turn on, then log the debug info

	/**
	 * Holds the tag name to be used for logging purposes. 
	 */ 
	private static final String TAG = "Prowess SDK SerialPort";

	/**
	 * Holds an instance of {@link com.cynevio.api.Setup Setup} class.
	 **/
	Setup setup = null;

	/**
	 * Holds the {@link java.io.OutputStream OutputStream}.
	 */
	private OutputStream outputStream = null;

	/** 
	 * Holds the {@link java.io.InputStream InputStream}.
	 */
	private InputStream inputStream = null;

	/**
	 * Call this method from an activity to create a new object for accessing the 
	 * SerialPort specific public methods. Usually, it is a SerialPort object that 
	 * is used to access the SerialPort methods. 
	 *
	 * This class manages the device initialization or resource allocation for the 
	 * SerialPort device.
	 *
	 * @param setup The method accepts an object of 
	 *              {@link Setup Setup}
	 *              class.
	 *
	 * @param outSt The object of OputStream from which it 
	 *              is  sent to the terminal.
	 *
	 * @param inSt The object of InputStream from which it 
	 *             is received from the terminal.
	 *
	 * @exception  java.lang.Exception If any of the parameters is null, it throws 
	 *             {@link java.lang.Exception Exception}.
	 **/
	public SerialPort(Setup setup, OutputStream outSt, InputStream inSt)
	throws Exception {
		// All three are required because setup is used without null checks in every public call,
		// starting with the license check.
		if (setup == null || outSt == null || inSt == null) {
			throw new Exception("Null Parameters");
		}
		this.inputStream = inSt;
		this.outputStream = outSt;
		this.setup = setup;
	}

	/**
	 * Takes the streams Setup holds now and clears its ready flag, so they are reloaded only after
	 * Setup raises the flag again.
	 */
	private void reinitStreams() {
		this.inputStream = this.setup.getInStream();
		this.outputStream = this.setup.getOutStream();
		this.setup.setReadyFlag(false);
		if (help)
			Log.d(TAG, "IO streams Serial Port re initialized");
	}

	private synchronized int checkDeviceState(){
		// Starts as -50 (SP_ILLEGAL_LIBRARY), which is returned when the SDK is disabled or the
		// license mode matches none of the three below.
		int retVal = -50;
		if(!setup.getSerialPortPresent())
		{
			retVal =  SP_INACTIVE_PERIPHERAL;
		}
		else
		{
			if(setup.getSdkEnabled())
			{
				// In DEVICE_LIST mode an initialized Setup skips verification; otherwise only a
				// verifyDevice result of 10 counts as verified.
				if(setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST){
					if(setup.getInitialized()){
						retVal =  SP_SUCCESS;
					}else if(setup.verifyDevice(null, outputStream, inputStream) == 10){
						retVal =  SP_SUCCESS;
					}else
						retVal =  SP_INVALID_DEVICE_ID;
				} else if(setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION){
					retVal =  SP_SUCCESS;
				} else if(setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE){
					retVal =  SP_SUCCESS;
				}	
			} 
		}
		return retVal;
	}


	/**
	 * Returns null when nothing is buffered or any exception occurs; otherwise it returns the
	 * whole 100-byte array, and bytes past the read length stay zero.
	 */
	private byte[] readResponse() {
		byte[] responseData = null;
		byte data[] = new byte[100];
		ByteBuffer readBuff = new ByteBuffer();
		try {
			if (inputStream.available() == 0) {
				return responseData;
			}
			// The half-second pause lets the rest of the response arrive before the single read.
			Thread.sleep(500);
			 if (help)
					Log.d("Available bytes is :", "" + inputStream.available());
			int readLen = inputStream.read(data);
			if (help)
				Log.d("New Data", " Current read data length: " + readLen);

		} catch (Exception e) {
			if (help)
				Log.d("Exception is ", "" + e);
			return responseData;
		}

		if (help)
			Log.d("Response:", "" + HexString.bufferToHex(data));
		return data;
	}

	/**
	 * Sends the init command to the serial port and checks the first byte of the response.
	 *
	 * @return 0 if the response starts with 0x80, else -1
	 */
	private int sendInitCommand() {
		int retVal = 0;
		byte data[] = new byte[10];

		byte cmd[]= {(byte)0x8a, (byte)0xc9, (byte)0x90, (byte)0x04, (byte)0x5d};

		if (help)
			Log.d("Serial port cmd", "cmd  "+HexString.bufferToHex(cmd));

		if (inputStream != null && outputStream != null) {
				try {
					// Flush, pause 50 ms, write, then wait 500 ms before one read; the other
					// command senders use the same timing.
					outputStream.flush();							
					SystemClock.sleep(50);
					
					outputStream.write(cmd);

					SystemClock.sleep(500); // This for delay for response from port
					int retCode=inputStream.read(data);
					 if(help)
					Log.d("Serial port cmd","response"+retCode);

				} catch (IOException e) {
					if(help)
					Log.d("serial port","Exception Generated...!");
					e.printStackTrace();
				}
				// If the read failed, data is still all zero, so this check fails and both retVal
				// and returnCode become -1.
				if(data[0] == (byte) 0x80)
				{
					if(help)
					Log.d("Serial port buff","m"+data[0]);
					returnCode = SP_SUCCESS;

				}
				else
				{
					returnCode = SP_FAILED;
					retVal = -1;
				}
			} 
			else
				retVal =  -1;

		return retVal;

	}

	/**
	 * Sends the reset command to the serial port. The response is read but not checked.
	 *
	 * @return 0 if the streams are available, else -1
	 */

	private int sendResetCommand() {
		int retVal = 0;
		byte data[] = new byte[10];

		byte cmd[]= {(byte)0x8a, (byte)0xc9, (byte)0x92, (byte)0x04, (byte)0x5f};

		// Unlike sendInitCommand, a read failure still returns 0 and returnCode is left untouched.
		if (inputStream != null && outputStream != null) {
				try {
					outputStream.flush();							
					SystemClock.sleep(50);
					
					outputStream.write(cmd);

					SystemClock.sleep(500); // This for delay for response from port
					int retCode=inputStream.read(data);

				}
				catch (IOException e) 
				{
					if(help)
					Log.d("serial port","Exception Generated...!");
					e.printStackTrace();
				}
			}
			else
				retVal =  -1;

		return retVal;

	}
	
	/**
	 * Converts the given string to hex, sends it to the serial port and reads the response.
	 *
	 * @return 0 if the read count equals -128, else -1
	 */

	private int sendHexCommand(String cmdHex) {
		int retVal = 0;
		byte data[] = new byte[10];

		byte cmd[]= HexString.hexToBuffer(
				HexString.stringToHex(cmdHex));

		if (inputStream != null && outputStream != null) {
				int retCode;
				try {
					outputStream.flush();							
					SystemClock.sleep(50);
					
					outputStream.write(cmd);

					SystemClock.sleep(500); // This for delay for response from port
					retCode=inputStream.read(data);

				}
				catch (IOException e) 
				{
					if(help)
					Log.d("serial port","Exception Generated...!");
					e.printStackTrace();
					// An I/O failure is mapped to 0 so that it fails the check below.
					retCode = 0;
				}
				if(retCode == -128)
				{
					returnCode = SP_SUCCESS;

				}
				else
				{
					returnCode = SP_FAILED;
					retVal = -1;
				}
			}
			else
				retVal =  -1;
		

		return retVal;

	}

	/**
	 * Return TimerTask to be triggered for Wait Response.
	 *
	 * @return SerialPortJunkTimeoutTask
	 */
	private TimerTask createJunkTimerTask() {
		return new SerialPortJunkTimeoutTask(this);
	}

	/**
	 * An interrupt ends the sleep early and is swallowed, and the thread's interrupt status stays
	 * cleared.
	 */
	private void sleepMillis(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Do nothing
		}
	}

	/**
	 * This enables the timer for waiting for response.
	 */
	private void startJunkTimer() {
		// The reader thread starts first, and SerialPortJunkTimeoutTask fires after junkTimeout
		// (600 ms) to interrupt it and set junkFlushed; any failure is recorded as SP_FAILED.
		try {
			if (help)
				Log.i(TAG, "Start Junk Timer.........");
			junkThread = new JunkReaderThread();
			junkThread.start();
			junkTimer = new Timer();
			junkTimerTask = createJunkTimerTask();
			junkTimer.schedule(junkTimerTask, junkTimeout);
		} catch (Exception exception) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * This disables the timer waiting for response.
	 */
	private void cancelJunkTimer() {
		try {
			if (help)
				Log.i(TAG, "Cancel Junk Timer.........");
			junkThread.interrupt();
			junkThread = null;
			junkTimer.cancel();
			junkTimerTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushed = true;
		} catch (Exception exception) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Discards whatever input is buffered: it polls every 50 ms until the junk timer sets
	 * junkFlushed, then waits another 500 ms. All exceptions are swallowed.
	 */
	private void flushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			// This must be cleared before the timer starts; otherwise the wait loop would exit at
			// once and the reader would stop on its first check.
			junkFlushed = false;
			startJunkTimer();
			do {
				if (help)
					Log.e(TAG, "Waiting for Junk......!");
				Thread.sleep(50);
			} while (junkFlushed == false);
			cancelJunkTimer();
			cancelJunkTimer(); // Will lead and throw NullPointer if junkThread
								// became null from first call.
			if (help)
				Log.i(TAG, "Just a sleep......!");
			Thread.sleep(500);
		} catch (Exception e) {
			// Do nothing! Returned due to Artificial Interrupt
			// Intentionally handled
			e.printStackTrace();
		}
	}

	/**
	 * Return TimerTask to be triggered for Wait Response.
	 *
	 * @return SerialPortReadTimeoutTask
	 */
	private TimerTask createReadTimerTask() {
		return new SerialPortReadTimeoutTask(this);
	}

	/**
	 * This enables the timer for waiting for response.
	 */
	private void startReadTimer() {
		// The availability thread polls for input, and SerialPortReadTimeoutTask fires after
		// readTimeout ms to interrupt it.
		try {
			if (help)
				Log.d(TAG, "Start Timer.........");
			availabilityThread = new AvailabilityWaitThread();
			availabilityThread.start();
			readTimer = new Timer();
			readTimerTask = createReadTimerTask();
			readTimer.schedule(readTimerTask, readTimeout);
		} catch (Exception exception) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * This disables the timer waiting for response.
	 */
	private void cancelReadTimer() {
		// Setting dataAvailable ends any wait loop. The availability thread is only dropped, not
		// interrupted.
		try {
			if (help)
				Log.d(TAG, "Cancel Timer.........");
			readTimer.cancel();
			readTimerTask = null;
			readTimer = null;
			availabilityThread = null;
			dataAvailable = true; 
		} catch (Exception exception) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Reads binary data of length <b>iRespLen</b> from the SerialPort Port. 
	 * Returns the data in the form of byte array if successful, else returns
	 * null and sets the return code.
	 *
	 * @param lTimeOut Maximum timeout to wait to have all the bytes 
	 *                 if not available.
	 *
	 * @param iRespLen Length of the byte array to be read. 
	 *
	 * @return byte[] if this method executes successfully else 
	 *         returns null.
	 */
	public byte[] bReadBinaryData(long lTimeOut, int iRespLen) {
		byte[] readData = null;

		// Without a full license this returns null with SP_DEMO_VERSION before the device is
		// checked.
		if (!setup.getFullLicense())
		{
			returnCode = SP_DEMO_VERSION;
		}
		else
		{
			// Reloads the streams when Setup reports new ones ready.
			if(setup.getModeSwitchAllowed() && setup.getReadyFlag())
			{ 
				reinitStreams();
			}   

			int result = checkDeviceState();
			if(result != SP_SUCCESS){
				returnCode = result;
			}
			else
			{

				if (inputStream != null && outputStream != null) {
					// Timeouts below 1 ms are rejected with SP_PARAM_ERROR.
					if (lTimeOut >= 1) {
						// Switch to mode 5 unless it is already active
						if (setup.getModeIndex() == Setup.MODE_5
								|| setup.changeMode(Setup.MODE_5,
										outputStream, inputStream) == Setup.SUCCESS) {
							// The timeout limits only the wait for the first byte, not the
							// collection of all iRespLen bytes.
							readTimeout = lTimeOut;
							timedOut = false;
							dataAvailable = false;
							byte d[] = new byte[iRespLen];
							try {
								outputStream.flush();
								Thread.sleep(50);

								startReadTimer();
								// Polling every 500 ms lets detection lag the timer, e.g. lTimeOut
								// 1000 returns after 1000 to 1500 ms.
								do {
									if (help)
										Log.e(TAG, "I am wating for input - Rcv : "+ timedOut + ", Avi : " + dataAvailable);
									if (timedOut) {
										cancelReadTimer();
										returnCode = SP_TIME_OUT;
										return null;
									}
									SystemClock.sleep(500);
								} while (dataAvailable == false);
								cancelReadTimer();
								// A timeout also sets dataAvailable through the interrupted
								// availability thread, so the loop can end on a timeout; this
								// check tells the two cases apart.
								if (timedOut) {
									cancelReadTimer();
									returnCode = SP_TIME_OUT;
									return null;
								} else {
									ByteBuffer readBuff = new ByteBuffer();

									// After this pause a single read may return fewer than
									// iRespLen bytes; only the bytes read are returned, and the
									// end of the stream fails.
									Thread.sleep(500);
									int readLen = inputStream.read(d);
									if (help)
										Log.d("New Data", " Current read data length: "
												+ readLen);
									readBuff.appendBytes(d, readLen);

									returnCode = SP_SUCCESS;
									readData = readBuff.getBuffer();
								}
							} catch (Exception e) {
								if (help)
									Log.d("Exception", "generated");
								e.printStackTrace();
								// Keeps SP_TIME_OUT if the timer fired while the failing step ran.
								if (returnCode != SP_TIME_OUT)
									returnCode = SP_FAILED;
							}
						} else
							returnCode = SP_INACTIVE_PERIPHERAL;
					} else
						returnCode = SP_PARAM_ERROR;
				} 
				else
					returnCode = SP_FAILED;
			}
		}
			return readData;
	}

	/**
	 * Returns the return code of the last operation after checking the device state.
	 *
	 * @return SerialPort specific return value
	 */
	public int iGetReturnCode() {
		// This is not a plain getter: it may reload streams, verify the device and switch to mode
		// 5, and it returns the stored code only when all of these succeed.
		if (setup.getModeSwitchAllowed() && setup.getReadyFlag()) {
			reinitStreams();
		}
		int returnValue = checkDeviceState();
		if(returnValue !=SP_SUCCESS)
		{
			returnCode = returnValue;
		}
		else
		{
			if (setup.getModeIndex() == Setup.MODE_5
					|| setup.changeMode(Setup.MODE_5,outputStream, inputStream) == Setup.SUCCESS) 
				returnValue = returnCode;
			else{
				returnCode = SP_INACTIVE_PERIPHERAL;
				returnValue = SP_INACTIVE_PERIPHERAL;
			}
		}
		return returnValue;
	}

	//////////// Barcode related APIs

	/**
	 * Reads the barcode and returns corresponding barcode data as a string.
	 * 
	 * @param lTimeOut Maximum timeout to wait to have read all the bytes. 
	 * @return String if this method executes successfully else returns null.
	 */
	public String stScanBarCode(long lTimeOut) {
		String barcodeData = null;

		if (!setup.getFullLicense())
		{
			returnCode = SP_DEMO_VERSION;
		}
		else
		{
			if(setup.getModeSwitchAllowed() && setup.getReadyFlag())
			{
				reinitStreams();
			}

			int result = checkDeviceState();
			if(result != SP_SUCCESS){
				returnCode = result;
			}
			else
			{

				if (inputStream != null && outputStream != null) {
					if (lTimeOut >= 1) {
						// Switch to mode 5 unless it is already active
						if (setup.getModeIndex() == Setup.MODE_5
								|| setup.changeMode(Setup.MODE_5,
										outputStream, inputStream) == Setup.SUCCESS) {
							readTimeout = lTimeOut;
							timedOut = false;
							dataAvailable = false;
							// At most 100 bytes are read, and trim removes leading and trailing
							// characters at or below space.
							byte d[] = new byte[100];
							try {
								outputStream.flush();
								Thread.sleep(50);

								startReadTimer();
								do {
									if (help)
										Log.e(TAG, "I am wating for input - Rcv : "+ timedOut + ", Avi : " + dataAvailable);
									if (timedOut) {
										cancelReadTimer();
										returnCode = SP_TIME_OUT;
										return null;
									}
									SystemClock.sleep(500);
								} while (dataAvailable == false);
								cancelReadTimer();
								if (timedOut) {
									cancelReadTimer();
									returnCode = SP_TIME_OUT;
									return null;
								} else {
									ByteBuffer readBuff = new ByteBuffer();

									Thread.sleep(500);
									int readLen = inputStream.read(d);
									if (help)
										Log.d("New Data", " Current read data length: "
												+ readLen);

									String tempBarcodedata = HexString.hexToString(HexString.bufferToHex(d));
									returnCode = SP_SUCCESS;
									barcodeData = tempBarcodedata.trim();
								}
							} catch (Exception e) {
								if (help)
									Log.d("Exception", "generated");
								e.printStackTrace();
								if (returnCode != SP_TIME_OUT)
									returnCode = SP_FAILED;
							}
						} else
							returnCode = SP_INACTIVE_PERIPHERAL;
					} else
						returnCode = SP_PARAM_ERROR;
				} 
				else
					returnCode = SP_FAILED;
			}
		}
		return barcodeData;
	}

	/**
	 * Allows the user to send the byte array data to the Serial Port. 
	 * The return code is set to SerialPort.SP_SUCCESS on successful
	 * completion, otherwise to an error code.
	 *
	 * @param stData A String to send to SerialPort Port. Commands are sent 
	 *               in string  format.
	 *               The string is a hexadecimal string representing bytes 
	 *               to be sent
	 *               through the serial port. 
	 *               For example, if the two bytes of data to be sent are 
	 *               "0x57","0x21", the string passed to this function 
	 *               should be "5721"
	 */
	public void vSendData(String stData) {

		if (!setup.getFullLicense())
		{
			returnCode = SP_DEMO_VERSION;
		}
		else
		{
			if(setup.getModeSwitchAllowed() && setup.getReadyFlag())
			{ 
				reinitStreams();
			}    
			int result = checkDeviceState();
			if(result != SP_SUCCESS){
				returnCode = result;
			}
			else
			{
				// A null stData ends as SP_FAILED; only a NumberFormatException from hexToBuffer
				// gives SP_PARAM_ERROR.
				if (inputStream != null && outputStream != null
						&& stData != null) {
					{
						if (setup.getModeIndex() == Setup.MODE_5
								|| setup.changeMode(
										Setup.MODE_5,
										outputStream,inputStream) == Setup.SUCCESS) {
							byte[] cmd;
							try {
								cmd = HexString.hexToBuffer(stData);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								returnCode = SP_PARAM_ERROR;
								return;
							}
							try {
								// No pause or response wait follows the write, so success means
								// only that write returned.
								outputStream.flush();
								outputStream.write(cmd);

								returnCode = SP_SUCCESS;
								if (help)
									Log.d("Send Data", " cmd" + HexString.bufferToHex(cmd));
							} catch (IOException e) {
								returnCode = SP_FAILED;
								e.printStackTrace();
							}
						} else
							returnCode = SP_INACTIVE_PERIPHERAL;
					} 
				} else
					returnCode = SP_FAILED;
			}

		}

	}

	/**
	 * Drains and discards input until junkFlushed is set or an interrupt from
	 * SerialPortJunkTimeoutTask surfaces in sleep, which also sets junkFlushed.
	 */
	class JunkReaderThread extends Thread {
		private JunkReaderThread() {
		}

		@Override
		public void run() {
			try {
				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");
				// Keep reading junk until the junk timer ends the flushing
				while (true) {
					int len = 0;
					do {
						if (help)
							Log.i(TAG, "Check availability : " + len);
						// The same lock guards available() in AvailabilityWaitThread; the read
						// below is not under it.
						synchronized (inputStream) {
							len = inputStream.available();
						}
						if (help)
							Log.i(TAG, "Current JUNK availabile : " + len);
						Thread.sleep(50);
					} while (len == 0 && junkFlushed == false);
					Thread.sleep(25);
					if (help)
						Log.i(TAG, "toWaitForJunkAvailability: " + junkFlushed);
					if (junkFlushed == true) {
						if (help)
							Log.i(TAG, "Just another try to kill the thread..!");
						break;
					}
					// Only if calling thread not modifies this
					if (len > 0 && junkFlushed == false) {
						// Reading exactly the reported count keeps the read from waiting for more
						// bytes.
						byte[] data = new byte[len];
						int readCount = inputStream.read(data);
						if (help) {
							Log.i(TAG, "Something Junk is Available.......: " + len
									+ ", and read: " + readCount);
						}
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkFlushed = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * @exclude
	 */
	class AvailabilityWaitThread extends Thread {
		@Override
		public void run() {
			try {
				int len = 0;
				if (help)
					Log.e(TAG, "Checking the availability.......!");
				do {
					synchronized (inputStream) {
						len = inputStream.available();
					}
					Thread.sleep(200);
				} while (len == 0);
				dataAvailable = true;
				if (help)
					Log.d(TAG, "Something is Available.......: " + len);
			} catch (Exception e) {
				if (help)
					Log.e(TAG,"SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				// Do nothing! Returned due to Artificial Interrupt
				// Intentionally handled
				dataAvailable = true;
				// Any exception, including an I/O error from available(), is reported as a
				// timeout.
				timedOut = true;
				returnCode = SP_TIME_OUT;
				e.printStackTrace();
			}
			super.run();
		}
	}
}
