package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class BaudChange {
    static final String TAG = "Prowess SDK Communication";

    /**
     * Success is 10, not 0, and every error code is negative, so callers must compare against
     * these constants.
     */
    public static final int BC_SUCCESS = 10;
    public static final int BC_FAILURE = -1;
    public static final int BC_PARAM_ERROR = -2;
    public static final int BC_DO_PERIPHERAL_CHANGE = -11;
    public static final int BC_ILLEGAL_LIBRARY = -50;
    public static final int BC_DEMO_VERSION = -51;
    public static final int BC_INACTIVE_PERIPHERAL = -52;
    public static final int BC_INVALID_DEVICE_ID = -53;
    static final int unusedCode = -123;
    /**
     * Same value as BC_DEMO_VERSION.
     */
    static final int demoCode = -51;

    /**
     * Copied once when the class loads; later changes to Setup.help are not seen here.
     */
    static volatile boolean help = Setup.help;     // if true, shows the steps through which SDK is running
    private static final byte[] cmdModeA = {(byte) 0x8A, (byte) 0xC9, (byte) 0x93, 0x04, 0x5E};
    private static final byte[] cmdModeB = {(byte) 0x8A, (byte) 0xC9, (byte) 0x94, 0x04, 0x59};
    private static final byte[] smartcardBaudCmd = {(byte)0x42, (byte)0x00, (byte)0x02, (byte) 0x0A, (byte)0x00, (byte)0x4A};
    private static final byte[] smartcardAckCmd = {(byte)0x42, (byte)0x40, (byte)0x02, (byte) 0x0A, (byte)0x00, (byte)0x0A};
    private static final byte[] cmdModeC = {(byte) 0x8A, (byte) 0xC9, (byte) 0x91, 0x04, 0x5C};
    private static final byte[] fpsBaudCmd = { 2,'a',0,-18,13,0,6,10,0,0,-62,1,0,8,1,0,2,0,0,-3,59,27, 3};
    private static final byte[] fpsAckCmd = { 2,'b',0};
    private static final byte[] cmdModeD = {(byte) 0x8A, (byte) 0xC9, (byte) 0x92, 0x04, 0x5F};
    private static final byte[] printerBaudCmd = {(byte) 0x8A, (byte) 0xC7, 0x04};
    private static final byte[] btFirstCmd = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
                             (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA};
    private static final byte[] btSecondCmd = {(byte)0x01, (byte)0x05};
    private static final byte[] btExtraCmd = {(byte)0x01, (byte)0x01};
    private static final byte[] btThirdCmd = {(byte)0x00, (byte)0x80};
    private static final byte[] resetCmd = {(byte) 0x8A, (byte) 0xC8, 0x04};
    private static final byte[] probeCmd = {(byte) 0x8A, (byte) 0xC1, 0x04};

    private String logPeripheral = "";
    private String logBT = "";

    InputStream inputStream = null;
    OutputStream outputStream = null;
    Setup setup = null;

    private Timer junkTimer;
    private TimerTask junkTask;
    JunkReader junkThread;
    private long junkTimeout = 600;
    volatile boolean junkDone = false;
    private static Timer responseTimer;
    private TimerTask responseTask;
    private long responseTimeout = 5000;
    static volatile boolean timedOut = false;

    static int stepCount = 0;

    public BaudChange(Setup setup, OutputStream out, InputStream in) throws Exception {
        if (setup == null || out == null || in == null) {
            throw new Exception("Null Parameters");
        }

        inputStream = in;
        outputStream = out;
        this.setup = setup;
        // With the flag cleared, the peripheral methods keep these constructor streams until the
        // flag is set again.
        this.setup.setCommandFlag(false);
    }

    /**
     * Sends identity command to check the status of peripherals
     *
     * @return  int    returns the status or peripherals
     *
     * @param outStream outputStream buffer, sends command to sink
     * @param inStream inputStram buffer, receives response from sink
     */
    private int identify(java.io.OutputStream outStream, InputStream inStream){
        // outInt stays -1 for null streams, a timeout or an IOException.
        int  outInt = -1, devicePresent;
        if(help) {
            Log.d(TAG, "Inside identity command");
        }
        // Drains leftover bytes first, so stale data from an earlier mode switch is not read back
        // as the identity reply.
        flushJunkData();
        byte[] response = new byte[10];
        byte[] byIdentity = {(byte) 0x8A, (byte) 0xCD, (byte) 0x95, 0x04};
        if(inStream == null || outStream == null) {
            return outInt;
        }
        // timedOut is static and shared by every instance, so it must be cleared before each new
        // wait.
        timedOut = false;
        try {
            outStream.flush();
            if(help) {
                Log.d(TAG, "Identity command " + HexString.bufferToHex(byIdentity));
            }
            // The timer starts before the write, so the 5000 ms responseTimeout also covers the 50
            // ms and 500 ms sleeps.
            startResponseTimer();
            SystemClock.sleep(50);
            outStream.write(byIdentity);
            SystemClock.sleep(500); //---waiting for response command----
            synchronized (inStream) {
                // Busy-waits without sleeping until at least one byte is available or timedOut
                // turns true. The 500 ms sleep before it gives the whole reply time to arrive, so
                // the single read below can pick it up.
                while(true) {
                    if(timedOut) {
                        // timed out, return -1
                        cancelResponseTimer();
                        return outInt;
                    }
                    int avail = inStream.available(); //---if response received, break out of while loop---
                    if(avail > 0) {
                        break;
                    }
                }
                cancelResponseTimer();
                inStream.read(response); //---reading command response----
            }
            if(help) {
                Log.d("response of", "identity command" + HexString.bufferToHex(response));
            }
        } catch (IOException ex) {
            if(help) {
                Log.d(TAG, "Exception Generated...!");
            }
            cancelResponseTimer();
            return outInt;
        }
        // The fifth reply byte is taken as the peripheral bitmask. A successful result is
        // therefore 0 to 255, and -1 means no usable answer. A reply shorter than five bytes
        // leaves this slot at its initial 0, which reads as no peripherals. For example, 0x07 sets
        // bits 0, 1 and 2, which iSwitchPeripheral1152 handles as FPS, primary smartcard and
        // secondary smartcard.
        devicePresent = response[4] & 0xFF;
        outInt = 0x00 | devicePresent;
        if(help) {
            Log.d(TAG, "Response of identity command : "



                    + Integer.toHexString(outInt));
        }
        return outInt;
    }

    // Re-initializes the I/O streams from the setup
    private void reopenStreams() {
        // Picks up the streams that iResetBT9600 or iSwitchBT1152 stored in setup. Clearing the
        // command flag means the reopen happens once per setting of that flag.
        inputStream = setup.getInStream();
        outputStream = setup.getOutStream();
        setup.setCommandFlag(false);
        if(help) {
            Log.d(TAG, "IO streams Baud-Change re initialized");
        }
    }

    /**
     * Sends Command to device and gets response from it
     *
     * @param cmd       Command to be send to device
     * @param out       Stream to send data to device
     * @param in        stream to receive data from device
     * @param waitForResponse   Is response expected or not
     * @param devIdSleep        length of the sleep
     * @return byte[]    Response Received
     *
     */
    private synchronized byte[] sendCommand ( byte[]cmd, OutputStream out, InputStream in,
                                              boolean waitForResponse, int  devIdSleep) {
        // At most 25 reply bytes are read per command. Anything beyond that stays in the stream
        // until the next junk flush.
        byte[] response = new byte[25], returnBytes = null;
        int bytesRead = 0;
        try {
            if(help) {
                Log.d(TAG, "Command is " + HexString.bufferToHex(cmd));
            } //---sending command to terminal----
            // Cleared before the timer starts, so a timeout left over from an earlier command
            // cannot end this wait at once.
            timedOut = false;
            out.flush();
            SystemClock.sleep(50);
            startResponseTimer();
            out.write(cmd);

            //---waiting for response command----
            synchronized (in) {
                // With waitForResponse false this loop is skipped, but the timer is still
                // cancelled and the sleep below still applies.
                while(waitForResponse) {
                    if(timedOut) {
                        // timed out, return null
                        cancelResponseTimer();
                        return returnBytes;
                    }
                    //---if response received, break out of while loop---
                    if(in.available() > 0) {
                        break;
                    }
                }
                cancelResponseTimer();
                // Wait for the mode change to take place
                if(devIdSleep == 10) {
                    SystemClock.sleep(1500);
                    if(help) {
                        Log.d(TAG, "LONG SLEEP");
                    }
                } else {
                    SystemClock.sleep(500);
                    if(help) {
                        Log.d(TAG, "SHORT SLEEP");
                    }
                }
                if(waitForResponse) {
                    bytesRead = in.read(response);
                }
            }
            if(waitForResponse) {
                if(help)
                    Log.d(TAG, "Response is : " + bytesRead + " : " + HexString.bufferToHex(response, 0, bytesRead));
                else if(help) {
                    Log.d(TAG, "Response is not Expected");
                }
            }
        } catch (IOException ex) {
            if(help) {
                Log.d(TAG, "sendrecv IOException generated");
            }
            cancelResponseTimer();
            return returnBytes;
        }
        // Returns null on a timeout, an I/O error or when no response is expected. Otherwise it
        // returns the first bytesRead bytes of the reply, and callers compare their hex form.
        if(waitForResponse) {
            // store the received response in return value and give it to calling routine
            returnBytes = HexString.hexToBuffer(HexString.bufferToHex(response, 0, bytesRead));
        }
        return returnBytes;
    }

    /**
     * Check whether the device is connected or not
     *
     * @return BC_INACTIVE_PERIPHERAL if no device is present
     * @return BC_ILLEGAL_LIBRARY if the SDK is not enabled
     * @return BC_INVALID_DEVICE_ID if we are unable to verify the cosnitency of device
     *
     */
    private synchronized int checkConnection() {
        // Any license mode other than the three handled below keeps this default, so it reports
        // BC_ILLEGAL_LIBRARY.
        int ret = BC_ILLEGAL_LIBRARY;
        if(!setup.getPrinterMagPresent()) { // if the state of the device is not known, we tell that device is not present
            ret = BC_INACTIVE_PERIPHERAL;
        } else {
            if(setup.getSdkEnabled()) {
                // The reset is sent on every check with the SDK enabled, before the license mode
                // is looked at.
                setup.doDeviceReset(outputStream, inputStream);
                if(setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
                    // set the assumption according to the previous poll and if something is wrong
                    // when we actually know
                    ret = BC_INVALID_DEVICE_ID;
                    // Once setup reports itself initialized, the device list is not verified
                    // again.
                    if(setup.getInitialized()) {
                        ret = BC_SUCCESS;
                    } else { // checking for device list and its ID
                        if(setup.verifyDevice(null, outputStream, inputStream) == BC_SUCCESS) {
                            ret = BC_SUCCESS;
                        }
                    }
                } else if(setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
                    ret = BC_SUCCESS;
                } else if(setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
                    // If demo mode then we allow the user to continue further
                    ret = BC_SUCCESS;
                }
            } else { // the SDK is not enabled
                ret = BC_ILLEGAL_LIBRARY;
            }
        }

        return ret;
    }

    // Returns a new junk task
    private TimerTask newJunkTask() {
        return new BaudChangeInterruptTask(this);
    }

    /**
     * Starts the thread and timed task for dealing with junk data
     */
    private void startJunkTimer() {
        try {
            if(help){
                Log.i(TAG, "Start Junk Timer.........");
            }
            // The reader thread drains input while junkTask is scheduled to run once, after
            // junkTimeout (600 ms). Any exception here is swallowed.
            junkThread = new JunkReader();
            junkThread.start();
            junkTimer = new java.util.Timer();
            junkTask = newJunkTask();
            junkTimer.schedule(junkTask, junkTimeout);
        } catch(Exception ex) {
        }
    }

    /**
     * Cancles the thread and timed task for dealing with junk data
     */
    private void cancelJunkTimer() {
        try {
            if(help){
                Log.i(TAG, "Cancel Junk Timer.........");
            }
            // Every exception here is swallowed. If junkThread is already null, as on the second
            // call from flushJunkData, the interrupt throws first, so nothing after it runs and
            // junkDone keeps its value.
            junkThread.interrupt();
            junkThread = null;
            junkTimer.cancel();
            junkTask = null;
            junkTimer = null;
            junkThread = null;
            // Setting junkDone last is what ends both the JunkReader loop and the wait in
            // flushJunkData.
            junkDone = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Whenever mode is switched using this command junk data may be there as result
     * of switching and this function takes care of clearing that junk data
     * using 500ms as time to wait after clearing the junk.
     *
     * @return void
     *
     */
    private void flushJunkData() {
        try {
            if(help) {
                Log.i(TAG, "FlushJunkData");
            }
            // junkDone must be cleared before the reader starts, or the reader and the wait below
            // would end at once.
            junkDone = false;
            startJunkTimer();
            // Polls every 50 ms. Within this class, junkDone becomes true only in cancelJunkTimer
            // or when JunkReader stops on an exception.
            do {
                if(help) {
                    Log.e(TAG, "Waiting for Junk......!");
                }
                SystemClock.sleep(50);
            } while(!junkDone);
            cancelJunkTimer();
            cancelJunkTimer();
            if(help){
                Log.i(TAG, "Just a sleep......!");
            }
            // Fixed 500 ms pause after draining, before the caller sends anything.
            SystemClock.sleep(500);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private TimerTask newResponseTask() {
        return new BaudChangeTimeoutTask(this);
    }

    /**
     * Starts the timer that runs the timeout task when the response times out
     *
     * @return void
     *
     */
    private void startResponseTimer() {
        try {
            // responseTimer is static, so each start replaces the reference shared by all
            // instances. cancelResponseTimer then cancels whichever timer was started last.
            responseTimer = new java.util.Timer();
            responseTask = newResponseTask();
            if(help) {
                Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
            }
            responseTimer.schedule(responseTask, responseTimeout);
        } catch(Exception ex) {
        }
    }

    /**
     * Cancles the response timer and its timeout task
     *
     * @return void
     *
     */
    final void cancelResponseTimer() {
        // Exceptions are swallowed, so calling this with no timer running only skips the log.
        try {
            responseTimer.cancel();
            responseTask = null;
            responseTimer = null;
            if(help) {
                Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Gets Bluetooth baud related log
     * Returns log for Bluetooth baud change
     *
     * @return Bluetooth baud related log
     */
    public String getLogSwitchBT() {
        return logBT;
    }

    /**
     * Gets Peripheral baud related log
     * Returns log for peripheral baud change
     *
     * @return Peripheral baud related log
     */
    public String getLogSwitchPeriphral() {
        return logPeripheral;
    }

    /**
     * Channges the baud rate of the Bluetooth adapter to 9600
     *
     * @param out       Stream to send data to device
     * @param in        stream to receive data from device
     * @return BC_PARAM_ERROR if null pointer is received in out or in
     * @return BC_FAILURE if BC fails
     * @return BC_SUCCESS if BC successful
     * @return BC_ILLEGAL_LIBRARY if the SDK is not enabled
     * @return BC_DEMO_VERSION if the SDK is not licensed
     */
    public int iResetBT9600(OutputStream out, InputStream in ) {
        // Checks run in this order, so null streams with a disabled SDK report BC_ILLEGAL_LIBRARY
        // rather than BC_PARAM_ERROR.
        int state = BC_FAILURE;
        if(help) {
            Log.d(TAG, "Doing RESET BAUD Change Bluetooth to 9600..........!");
        }
        if(!setup.getSdkEnabled()) {
            state = BC_ILLEGAL_LIBRARY;
        } else if(!setup.getFullLicense()) {
            state = BC_DEMO_VERSION;
        } else if(out == null || in == null) {
            state = BC_PARAM_ERROR;
        } else {
            // Nothing is sent to the device. The streams are only stored here and in setup, and
            // mode switching is allowed.
            outputStream = out;
            inputStream = in;
            setup.setInStream(in);
            setup.setOutStream(out);
            setup.setModeSwitchAllowed(true);
            try {
                state = BC_SUCCESS;
            } catch (NullPointerException e) {
            }
        }
        return state;
    }

    /**
     * Channges the baud rate of the peripherals to 9600
     *
     * @return BC_FAILURE if BC fails
     * @return BC_SUCCESS if BC successful
     * @return BC_ILLEGAL_LIBRARY if the SDK is not enabled
     * @return BC_DEMO_VERSION if the SDK is not licensed
     * @return BC_INACTIVE_PERIPHERAL if device is not present
     * @return BC_INVALID_DEVICE_ID if devie is not validated
     */
    public int iResetPeripheral9600() {
        String commandResponse = "";
        boolean receivedAck = false;
        int state = BC_FAILURE;
        if(help) {
            Log.d(TAG, "Doing RESET BAUD Change Peripheral to 9600..........!");
        }
        if(!setup.getSdkEnabled()) {
            state = BC_ILLEGAL_LIBRARY;
        } else if(!setup.getFullLicense()) {
            state = BC_DEMO_VERSION;
        } else {
            // If global flag of isModeSwitchAllowed is true, then re-initialize the I/O streams
            if(setup.getModeSwitchAllowed() && setup.getCommandFlag()) {
                reopenStreams();
            }
            state = checkConnection();
            if(state == BC_SUCCESS) {
                try {
                    flushJunkData();
                    // From here on, a caught NullPointerException leaves BC_FAILURE as the result.
                    state = BC_FAILURE;
                    int ret = BC_SUCCESS;
                    // Go back to Printer/MagStripe mode (mode 1)
                    if(setup.getModeIndex() != Setup.MODE_1) {
                        ret = setup.changeMode(Setup.MODE_1, outputStream, inputStream);
                    }

                    if(ret == BC_SUCCESS) {
                        // Setting the command mode BAUD 9600 reset and printing acknowledgement
                        commandResponse = HexString.bufferToHex(sendCommand(resetCmd, outputStream, inputStream, true, 10));
                        if(help) {
                            Log.d(TAG, "BAUD Change 9600 OVER..........! " + commandResponse);
                        }
                        // Only a reply whose hex form is exactly "80" counts as an
                        // acknowledgement. Any extra byte makes it a failure.
                        receivedAck = commandResponse.equals("80");
                        if(receivedAck) {
                            setup.setStreamsFlushed(true);
                            state = BC_SUCCESS;
                        } else {
                            state = BC_FAILURE;
                        }
                    } else {
                        // Couldnt change the mode
                        state = BC_FAILURE;
                    }
                } catch (NullPointerException e) {
                }
            }
        }
        return state;
    }

    /**
     * Channges the baud rate of the Bluetooth adapter to 115200
     *
     * @param out       Stream to send data to device
     * @param in        stream to receive data from device
     * @return BC_PARAM_ERROR if null pointer is received in out or in
     * @return BC_FAILURE if BC fails
     * @return BC_SUCCESS if BC successful
     * @return BC_ILLEGAL_LIBRARY if the SDK is not enabled
     * @return BC_DEMO_VERSION if the SDK is not licensed
     */
    public int iSwitchBT1152(OutputStream out, InputStream in ) {
        int iTemp = 0, state = BC_FAILURE;
        byte[] resp;
        String commandResponse = "";
        if(help) {
            Log.d(TAG, "Doing BAUD Change..........!");
        }
        if(!setup.getSdkEnabled()) {
            state = BC_ILLEGAL_LIBRARY;
        } else if(!setup.getFullLicense()) {
            state = BC_DEMO_VERSION;
        } else if(out != null && in != null) {
            outputStream = out;
            inputStream = in;
            setup.setInStream(in);
            setup.setOutStream(out);
            setup.setModeSwitchAllowed(true);
            // stepCount holds the step count from the last peripheral switch, so the logged step numbers
            // continue from it.
            iTemp = stepCount;

            try {
                if(help) {
                    iTemp++;
                    Log.e(TAG, ": "+iTemp+" : Bluetooth BAUD Change");
                }

                // Only a missing first reply fails the switch. A first reply other than "AAAA"
                // skips the second and third commands yet still returns BC_SUCCESS. The replies to
                // the later commands are only logged.
                resp = sendCommand(btFirstCmd, out, in, true, 10);

                if(resp == null) {
                    if(help) {
                        Log.e(TAG, "1st BT baud change failed");
                    }
                    state = BC_FAILURE;
                } else {
                    commandResponse = HexString.bufferToHex(resp);
                    if(commandResponse.equals("AAAA")) {
                        if(help) {
                            Log.e(TAG, "<<<<<<<<<<<<<<<< 1 First Ack Received >>>>>>>>>>>>>>>>>>>>");
                        }
                        if(help) {
                            iTemp++;
                            Log.e(TAG, ": "+iTemp+" : Bluetooth BAUD Change");
                        }
                        resp = sendCommand(btSecondCmd, out, in, true, 10);
                        if ((commandResponse = HexString.bufferToHex(resp)).equals("0100")) {
                            if(help) {
                                Log.e(TAG, "<<<<<<<<<<<<<<<< 2 Second Ack Received >>>>>>>>>>>>>>>>>>>>");
                            }
                        }
                        if(help) {
                            Log.e(TAG, ": "+(iTemp + 1)+" : Bluetooth BAUD Change");
                        }
                        resp = sendCommand(btThirdCmd, out, in, true, 10);
                        if ((commandResponse = HexString.bufferToHex(resp)).equals("0000")) {
                            if(help) {
                                Log.e(TAG, "<<<<<<<<<<<<<<<< 3 Third Ack Received >>>>>>>>>>>>>>>>>>>>");
                            }
                        }
                    }
                    if(help)
                        Log.d(TAG, "Bluetooth BAUD Change process is OVER ");

                    state = BC_SUCCESS;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                state = BC_FAILURE;
            }
        } else {
            state = BC_PARAM_ERROR;
        }

        return state;
    }

    /**
     * Channges the baud rate of the Rear as well as front peripherals to 115200
     *
     * @return BC_FAILURE if BC fails
     * @return BC_SUCCESS if BC successful
     * @return BC_ILLEGAL_LIBRARY if the SDK is not enabled
     * @return BC_DEMO_VERSION if the SDK is not licensed
     * @return BC_INACTIVE_PERIPHERAL if device is not present
     * @return BC_INVALID_DEVICE_ID if devie is not validated
     */
    public int iSwitchPeripheral1152() {
        String commandResponse = "";
        int iTemp = 0, returnValue = -111, state = BC_FAILURE;
        byte[] resp;
        if(help) {
            Log.d(TAG, "Doing BAUD Change to 115200..........!");
        }
        // The log restarts on every call.
        logPeripheral = "BAUD Change to 115200\n";
        if(!setup.getSdkEnabled()) {
            state = BC_ILLEGAL_LIBRARY;
        } else if(!setup.getFullLicense()) {
            state = BC_DEMO_VERSION;
        } else {
            // If global flag of isModeSwitchAllowed is true, then re-initialize the I/O streams
            if(setup.getModeSwitchAllowed() && setup.getCommandFlag()) {
                reopenStreams();
            }
            state = checkConnection();
            if(state == BC_SUCCESS) {
                flushJunkData();
                try {
                    if(help) {
                        Log.e(TAG, ": " + 1 + " : Printer Mode Command ");
                        iTemp = 1;
                    }
                    logPeripheral = logPeripheral.concat("Snding Printer Mode Command\n");
                    // The reply to this mode command is not checked; the identify call that
                    // follows decides which peripherals are handled.
                    sendCommand(cmdModeD, outputStream, inputStream, true, 0);

                    returnValue = identify(outputStream, inputStream);
                    SystemClock.sleep(500);
                    if(help) {
                        iTemp++;
                        Log.e(TAG, ": " + iTemp + " : Send Reset Command ");
                    }
                    // A timed-out or failed reset returns null. resp[0] then throws the
                    // NullPointerException caught below, which reports BC_FAILURE.
                    resp = sendCommand(resetCmd, outputStream, inputStream, true, 10);
                    // Only the first reply byte is checked.
                    if (resp[0] == (byte) 0x80) {
                        if (help) {
                            Log.e(TAG, "Reset of Peripherals Done.......");
                        }
                        setup.setStreamsFlushed(true);
                        // Lets keep the global state of last used mode as Printer/MagStripe
                        setup.deviceMode = Setup.DeviceMode.PRINTER_MAG_MODE;
                        if(help) {
                            iTemp++;
                            Log.e(TAG, ": "+ iTemp + " : Primary Smartcard Mode Change");
                        }
                        if(returnValue < 0) {
                            if(help) {
                                Log.e(TAG, "Periphrals Identification failed " + returnValue);
                            }
                            // No usable answer: no peripheral is taken as present
                            returnValue = 0;
                        }
                        // Identify bits: bit 2 is the secondary smartcard, bit 1 the primary
                        // smartcard, bit 0 the FPS. These lines log whenever a bit is set, not
                        // only under help.
                        if(((returnValue >> 2) & 1) == 1) {
                            Log.d(TAG, "Secondary Smartcard Reader is Present");
                        }
                        if(((returnValue >> 1) & 1) == 1) {
                            Log.d(TAG, "Primary Smartcard Reader is Present");
                        }
                        if((returnValue & 1) == 1) {
                            Log.d(TAG, "FPS is Present");
                        }

                        // Result of the last mode change, shared by the following steps
                        int ret;
                        // Primary smart card baud change goes here!!!
                        if(((returnValue >> 1) & 1) == 1) {
                            Log.d(TAG, "Primary Smartcard Reader is Present");
                            ret = BC_SUCCESS;
                            // Go back to primary Smart card mode (mode 3)
                            if(setup.getModeIndex() != Setup.MODE_3) {
                                ret = setup.changeMode(Setup.MODE_3, outputStream, inputStream);
                            }

                            if(ret == BC_SUCCESS) {
                                // Set the smartcard baud rate
                                if(help) {
                                    iTemp++;
                                    Log.e(TAG, ": "+ iTemp + " : Smartcard BAUD Change");
                                }

                                resp = sendCommand(smartcardBaudCmd, outputStream, inputStream, true, 0);
                                String commandRes;
                                if(resp != null) {
                                    commandRes = HexString.bufferToHex(resp);
                                    if(help)
                                        Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: " + commandRes);
                                    // Either F6 or E6 is accepted. Any other reply triggers the
                                    // acknowledgement command, whose reply is checked the same
                                    // way. A missing acknowledgement only leaves junkCleared unset
                                    // and does not change the returned state.
                                    boolean receivedAck = commandRes.equals("F6");
                                    if (!receivedAck) {
                                        receivedAck = commandRes.equals("E6");
                                    }
                                    if(receivedAck) {
                                        setup.setJunkCleared(true);
                                        if(help) {
                                            Log.e(TAG, "SC Baud change successful verification Ack");
                                        }
                                    } else {
                                        resp = sendCommand(smartcardAckCmd, outputStream, inputStream, true, 0);
                                        if(resp != null) {
                                            commandRes = HexString.bufferToHex(resp);
                                            receivedAck = commandRes.equals("E6");
                                            if (!receivedAck) {
                                                receivedAck = commandRes.equals("F6");
                                            }
                                            if(receivedAck) {
                                                setup.setJunkCleared(true);
                                                if(help) {
                                                    Log.e(TAG, "SC Baud change successful verification Ack");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            ret = BC_SUCCESS;
                        }

                        if(help) {
                            iTemp++;
                            Log.e(TAG, ": "+ iTemp + " : FPS Mode Change");
                        }
                        // FPS baud change goes here!!!
                        if((returnValue & 1) == 1) {
                            Log.d(TAG, "FPS is Present");
                            // retries = 1 allows two mode-change attempts, one second apart. If
                            // the device already reports mode 2, ret keeps the previous step's
                            // value, and the loop only waits out the retry.
                            int retries = 1;

                            while (true){
                                // Go back to FPS mode (mode 2)
                                if(setup.getModeIndex() != Setup.MODE_2) {
                                    ret = setup.changeMode(Setup.MODE_2, outputStream, inputStream);
                                }
                                if (ret == BC_SUCCESS || retries <= 0) {
                                    break;
                                }
                                retries--;
                                SystemClock.sleep(1000);
                            }

                            if(ret == BC_SUCCESS) {
                                // Set the FPS baud rate
                                if(help) {
                                    iTemp++;
                                    Log.e(TAG, ": "+ iTemp + " : FPS BAUD Change");
                                }

                                resp = sendCommand(fpsBaudCmd, outputStream, inputStream, true, 10);
                                if(resp != null) {
                                    commandResponse = HexString.bufferToHex(resp);
                                    // The FPS reply must match this whole string to be logged as
                                    // acknowledged. A mismatch or no reply still goes on to send
                                    // the acknowledgement.
                                    if(commandResponse.equals("02E20002E100EE010000801B121B03")) {
                                        if(help) {
                                            Log.e(TAG, "FPS Baud change successful verification Ack");
                                        }
                                    }
                                }
                                if(help) {
                                    iTemp++;
                                    Log.e(TAG,": "+iTemp+" : FPS Ack");
                                }
                                // Sent without waiting for a reply, but devIdSleep 10 still holds
                                // the call for 1500 ms.
                                sendCommand(fpsAckCmd, outputStream, inputStream, false, 10);
                            }
                        }

                        if(help) {
                            iTemp++;
                            Log.e(TAG, ": "+ iTemp + " : Secondary Smartcard Mode Change");
                        }
                        if(((returnValue >> 2) & 1) == 1) {
                            Log.d("Application", "Secondary Smartcard Reader is Present");

                            // Go back to secondary Smart card mode (mode 4)
                            if(setup.getModeIndex() != Setup.MODE_4) {
                                ret = setup.changeMode(Setup.MODE_4, outputStream, inputStream);
                            }

                            if(ret == BC_SUCCESS) {
                                // Set the smartcard baud rate
                                if(help) {
                                    iTemp++;
                                    Log.e(TAG, ": "+ iTemp + " : Smartcard BAUD Change");
                                }

                                resp = sendCommand(smartcardBaudCmd, outputStream, inputStream, true, 0);
                                String commandRes;
                                if(resp != null) {
                                    commandRes = HexString.bufferToHex(resp);
                                    if(help)
                                        Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: " + commandRes);

                                    boolean receivedAck = commandRes.equals("F6");
                                    if (!receivedAck) {
                                        receivedAck = commandRes.equals("E6");
                                    }
                                    if(receivedAck) {
                                        setup.setJunkCleared(true);
                                        if(help) {
                                            Log.e(TAG, "SC Baud change successful verification Ack");
                                        }
                                    } else {
                                        resp = sendCommand(smartcardAckCmd, outputStream, inputStream, true, 0);
                                        if(resp != null) {
                                            commandRes = HexString.bufferToHex(resp);
                                            receivedAck = commandRes.equals("E6");
                                            if (!receivedAck) {
                                                receivedAck = commandRes.equals("F6");
                                            }
                                            if(receivedAck) {
                                                setup.setJunkCleared(true);
                                                if(help) {
                                                    Log.e(TAG, "SC Baud change successful verification Ack");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Printer/MagCard baud change goes here!!!
                        if(help) {
                            iTemp++;
                            Log.e(TAG, ": "+iTemp+" : Printer Mode Change");
                        }

                        // Go back to Printer/MagStripe mode (mode 1); a failure of an earlier step
                        // does not stop this one
                        ret = BC_SUCCESS;
                        if(setup.getModeIndex() != Setup.MODE_1) {
                            ret = setup.changeMode(Setup.MODE_1, outputStream, inputStream);
                        }
                        if(ret == BC_SUCCESS) {
                            if(help) {
                                iTemp++;
                                Log.e(TAG, ": "+ iTemp + " : Printer BAUD Change");
                            }

                            // Setting the command mode BAUD 115200 and not printing acknowledgement
                            sendCommand(printerBaudCmd, outputStream, inputStream, true, 0);
                        }

                        if(help) {
                            Log.d(TAG, "Bluetooth BAUD Change process of peripherals is over please disconnect and reconnect the BT connection");
                        }

                        // iTemp only advances when help is on, so stepCount stays 0 otherwise.
                        stepCount = iTemp;
                        // Success depends only on the reset acknowledgement; the individual
                        // peripheral steps never change this result.
                        state = BC_SUCCESS;
                    } else {
                        // Generate Failure
                        state = BC_FAILURE;
                        if (help) {
                            Log.e(TAG, "Reset of Periphrals Failed");
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    state = BC_FAILURE;
                }
            }
        }
        return state;
    }

    // A thread that clears the buffers in stream if there is something in there
    class JunkReader extends Thread {
        private JunkReader() {
        }

        @Override
        public void run() {
            try {
                int junkAvailable;
                if(help)
                    Log.e(TAG, "Checking the JUNK availability.......!");
                // Runs until junkDone is seen or an exception stops it.
                while (true) {
                    do {
                        junkAvailable = 0;
                        if(help)
                            Log.i(TAG, "Check availability : " + junkAvailable);
                        // This is the same monitor that identify and sendCommand hold while
                        // waiting for a reply, so a drain check cannot run in the middle of that
                        // wait.
                        synchronized (inputStream) {
                            junkAvailable = inputStream.available();
                        }
                        if(help)
                            Log.i(TAG, "Current JUNK availabile : " + junkAvailable);
                        SystemClock.sleep(50);
                    } while (junkAvailable == 0 && !junkDone);
                    // The short pause lets more of a burst arrive, though only the count seen
                    // above is read.
                    SystemClock.sleep(25);
                    if(help) {
                        Log.i(TAG, "toWaitForJunkAvailability: " + junkDone);
                    }
                    if(junkDone){
                        if(help) {
                            Log.i(TAG, "Just another try to kill the thread..!");
                        }
                        break;
                    }
                    if(junkAvailable > 0 && !junkDone) {
                        byte[] junkBuff = new byte[junkAvailable];
                        // Reads and discards exactly the counted bytes; the read itself runs
                        // outside the lock.
                        int lenJBuff = inputStream.read(junkBuff);
                        if(help) {
                            Log.i(TAG, "Something Junk is Available.......: " + junkAvailable + ", and read: " + lenJBuff);
                        }
                    }
                    SystemClock.sleep(50);
                }
            } catch (Exception ex) {
                // Any exception ends the thread and sets junkDone, which also ends the wait in
                // flushJunkData.
                if(help) {
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                }
                junkDone = true;
                ex.printStackTrace();
            }
            super.run();
        }
    }
}
