/*
 * Drives a fingerprint module over one input and one output byte stream. Most public methods
 * refresh the streams when Setup's mode-switch and FPS flags are both set, run checkDeviceStatus,
 * switch the device to MODE_2, then call a private worker. Workers frame a command (sequence byte,
 * body, two CRC bytes, byte stuffing, an STX 0x61 head and an ESC ETX tail), drain stray input
 * with a timed thread, send it, wait for an ACK carrying the same sequence number, and then read
 * reply frames, ACKing or NAKing each by its CRC. Parsed results go into shared fields such as
 * returnCode, imageMode, imageBuffer, fpTemplate, templateData and quality, so a capture must come
 * before bGetImageData or bGetMinutiaeData.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Most state lives per instance, but the sequence number, captured template, capture flag, capture
 * timer and both command byte arrays are static, so every FPS object in the process shares and
 * changes them.
 */
public class FPS {

  /**
   * The result codes below are all negative, while the finger position codes run upward from 0x00,
   * so iGetCurrentFingerPosition can return either kind in one int without overlap. SUCCESS is -5,
   * not zero.
   */
  public static final int SUCCESS               = -5;
  public static final int TIME_OUT              = -2;
  public static final int FAILURE               = -1;
  public static final int PARAMETER_ERROR       = -3;
  public static final int INVALID_OPERATION     = -8;
  /**
   * Finger position codes, compared against fingerPosition, which the receive loops copy from
   * offset 10 of a reply frame whose byte 7 is 0x01.
   */
  public static final int NO_FINGER             = 0x00;
  public static final int MOVE_FINGER_UP        = 0x01;
  public static final int MOVE_FINGER_DOWN      = 0x02;
  public static final int MOVE_FINGER_LEFT      = 0x03;
  public static final int MOVE_FINGER_RIGHT     = 0x04;
  public static final int PRESS_FINGER_HARDER   = 0x05;
  public static final int LATENT                = 0x06;
  public static final int REMOVE_FINGER         = 0x07;
  public static final int FINGER_OK             = 0x08;
  public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
  public static final int ENROLL_FAILED = -13;
  public static final int FPS_ILLEGAL_LIBRARY = -50;  
  public static final int FPS_DEMO_VERSION = -51;
  public static final int FPS_INACTIVE_PERIPHERAL = -52;
  public static final int FPS_INVALID_DEVICE_ID = -53;
  /**
   * After resetState, returnCode holds NO_ERROR (0) until some step stores a code. Because 0 is
   * also NO_FINGER, a caller that reads 0 from iGetReturnCode is seeing "nothing recorded yet".
   */
  private static final int NO_ERROR             = 0x00;

  /**
   * STX starts every frame and ESC ETX ends it. ESC also opens a two-byte escape inside the body.
   * ACK_MARKER is the second byte of a device acknowledgement, which checkAckFor and the chunked
   * verify path test for.
   */
  private static final byte STX                 = 0x02;
  private static final byte ETX                 = 0x03;
  private static final byte ESC                 = 0x1B;
  private static final byte ACK_MARKER          = (byte) 0xE2;
  private static final byte ACK_ALT_MARKER          = (byte) 0xE4;
  private static final byte FP_COMMAND          = 0x61;
  /**
   * These values appear as the second byte of a reply frame or as the first payload byte.
   * hasMorePackets returns false only for CONTINUE_FLAG_A or CONTINUE_FLAG_B. A frame whose second
   * byte is LAST_PACKET_FLAG goes through processPacket. A payload that starts with END_FLAG is
   * acknowledged but not stored.
   */
  private static final byte LAST_PACKET_FLAG    = (byte) 0xC1;
  private static final byte CONTINUE_FLAG_A     = (byte) 0xA1;
  private static final byte CONTINUE_FLAG_B     = (byte) 0xE1;
  private static final byte END_FLAG            = 0x71;
  /**
   * Command bodies passed to buildPacket are static and changed in place. buildTemplateCommand
   * sets byte 7 to 1 or 3, and captureTemplate sets byte 4 to a timeout code or 0. A value set by
   * one call therefore stays for the next call on any instance.
   */
  private static byte templateCommandBytes[] = { 0x21, 0x13, 0x00, 0x00,
          0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x34, 0x04, 0x00,
          (byte) 0xC1, 0x00, 0x00, 0x00, 0x38, 0x01, 0x00, 0x6E };
  /**
   * Byte 4 takes the timeout code from the two image capture methods, and buildImageCommand
   * rewrites byte 22. Both changes persist in this shared array until the next capture overwrites
   * them.
   */
  private static byte imageCommandBytes[] = { 0x21, 0x1C, 0x00, 0x00,
          0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x38, 0x01, 0x00,
          0x6E, 0x3D, 0x06, 0x00, 0x00, 0x3E, 0x02, 0x00, 0x3C, 0x00, 0x34, 0x04, 0x00,
          (byte) 0xC1, 0x00, 0x00, 0x00 };

  
  /**
   * captureCompressedImage sets this flag to true and captureUncompressedImage sets it to false,
   * each just before getImageCommand. buildImageCommand then reads it to choose byte 22 of the
   * image command.
   */
  private static boolean captureInProgress = false;
   
  /**
   * Holds the last result stored by the workers, which iGetReturnCode returns. resetState clears
   * it at the start of each verify or enroll. Some paths, such as the image capture methods,
   * return their code without storing it here.
   */
  int returnCode = NO_ERROR;

  /**
   * Counts consecutive CRC failures on the current reply frame. Each receive method sets it to
   * zero on entry and again after an accepted or force-acknowledged frame.
   */
  private static int retryCount = 0;
  /**
   * The receive methods declare a local packetCount that hides this field, which is why they write
   * it as FPS.packetCount. It is set to (totalSize / 1024) + 1, so with totalSize 3000 it becomes
   * 3.
   */
  private static int packetCount = 0;
  private static int packetIndex = 0;

  /**
   * Holds the reply to the last packet sent by sendPackets, processPacketsAndReceive or
   * sendFpPackets. It is null when the device's acknowledgement did not match the expected
   * sequence number.
   */
  private  byte[] lastResponse;
  /**
   * This position byte is overwritten each time a position frame arrives.
   * iGetCurrentFingerPosition returns it only while asyncReady is true.
   */
  private  byte fingerPosition;
  /**
   * Payload size that processPacket reads little-endian from bytes 1 and 2 of a frame. Its start
   * value of 2 makes (totalSize / 1024) + 1 equal 1 before any frame has been parsed.
   */
  private int totalSize = 2;
  /**
   * receiveTemplateResponse keeps here the first frame longer than 25 bytes, unless a frame of 25
   * bytes or fewer arrives later and replaces it. After the loop it parses the returned template
   * out of this frame.
   */
  private byte[] lastFrame = null;
  /**
   * receiveResponse stores here the payload of its latest accepted frame that is not
   * LAST_PACKET_FLAG. It returns this field, and bGetMinutiaeData reads it in Template_Mode.
   */
  private byte[] templateData = null;
  private boolean responseComplete = false;
  private int count = 0;
  /**
   * Collects image payload bytes in receiveTemplateResponse, and bGetImageData hands them out. It
   * stays null until the first image capture. Failure paths replace it with an empty ByteBuffer.
   */
  private ByteBuffer imageBuffer = null;
  private String responseLog[] = new String[100];
  /**
   * rawQuality is byte 10 of a frame whose byte 7 is 0x80 or 0x40. quality scales it to 0..100:
   * 0xC0 (192) gives 192 / 255 * 100 = 75.29, which is truncated to 75. processPacket can later
   * overwrite quality with byte 26 of a template.
   */
  private byte rawQuality = 0;
  private int quality = 0;
  /**
   * vSetAsyncInstance sets this flag, and receiveResponse and receiveTemplateResponse clear it
   * when they finish or fail. blGetAsyncInstance reports it, and iGetCurrentFingerPosition returns
   * a position only while it is true.
   */
  boolean asyncReady = false;
  private  InputStream inStream;
  private  OutputStream outStream;
  /**
   * Supplies the licence flags, FPS presence, current mode index and replacement streams.
   * checkDeviceStatus and the public entry points consult it before any device traffic.
   */
  Setup deviceSetup;
  private static final String TAG = "Prowess SDK FPS";
  /**
   * The static sequence byte placed in each outgoing command. checkAckFor increments it when the
   * device acknowledges the current value, and the chunked verify path increments it once per
   * non-final chunk. As a byte it wraps from 127 to -128.
   */
  private static byte sequenceNumber = 1;
  /**
   * Copied from Setup.help once, when the class is initialised. The Log calls throughout the class
   * are gated on it, so changing Setup.help later has no effect here.
   */
  volatile static boolean help = Setup.help;
  
  /**
   * One of two 256-entry lookup tables that only computeCrc reads. Both are indexed by the same
   * value t computed per input byte.
   */
  private static final byte[] crcHighTable = { (byte)0, (byte)33, (byte)66,
    (byte)99, (byte)(-124), (byte)(-91), (byte)(-58), (byte)(-25), (byte)8,
    (byte)41, (byte)74, (byte)107, (byte)(-116), (byte)(-83), (byte)(-50),
    (byte)(-17), (byte)49, (byte)16, (byte)115, (byte)82, (byte)(-75),
    (byte)(-108), (byte)(-9), (byte)(-42), (byte)57, (byte)24, (byte)123,
    (byte)90, (byte)(-67), (byte)(-100), (byte)(-1), (byte)(-34), (byte)98,
    (byte)67, (byte)32, (byte)1, (byte)(-26), (byte)(-57), (byte)(-92),
    (byte)(-123), (byte)106, (byte)75, (byte)40, (byte)9, (byte)(-18),
    (byte)(-49), (byte)(-84), (byte)(-115), (byte)83, (byte)114, (byte)17,
    (byte)48, (byte)(-41), (byte)(-10), (byte)(-107), (byte)(-76), (byte)91,
    (byte)122, (byte)25, (byte)56, (byte)(-33), (byte)(-2), (byte)(-99),
    (byte)(-68), (byte)(-60), (byte)(-27), (byte)(-122), (byte)(-89),
    (byte)64, (byte)97, (byte)2, (byte)35, (byte)(-52), (byte)(-19),
    (byte)(-114), (byte)(-81), (byte)72, (byte)105, (byte)10, (byte)43,
    (byte)(-11), (byte)(-44), (byte)(-73), (byte)(-106), (byte)113,
    (byte)80, (byte)51, (byte)18, (byte)(-3), (byte)(-36), (byte)(-65),
    (byte)(-98), (byte)121, (byte)88, (byte)59, (byte)26, (byte)(-90),
    (byte)(-121), (byte)(-28), (byte)(-59), (byte)34, (byte)3, (byte)96,
    (byte)65, (byte)(-82), (byte)(-113), (byte)(-20), (byte)(-51),
    (byte)42, (byte)11, (byte)104, (byte)73, (byte)(-105), (byte)(-74),
    (byte)(-43), (byte)(-12), (byte)19, (byte)50, (byte)81, (byte)112,
    (byte)(-97), (byte)(-66), (byte)(-35), (byte)(-4), (byte)27, (byte)58,
    (byte)89, (byte)120, (byte)(-120), (byte)(-87), (byte)(-54), (byte)(-21),
    (byte)12, (byte)45, (byte)78, (byte)111, (byte)(-128), (byte)(-95),
    (byte)(-62), (byte)(-29), (byte)4, (byte)37, (byte)70, (byte)103,
    (byte)(-71), (byte)(-104), (byte)(-5), (byte)(-38), (byte)61, (byte)28,
    (byte)127, (byte)94, (byte)(-79), (byte)(-112), (byte)(-13), (byte)(-46),
    (byte)53, (byte)20, (byte)119, (byte)86, (byte)(-22), (byte)(-53),
    (byte)(-88), (byte)(-119), (byte)110, (byte)79, (byte)44, (byte)13,
    (byte)(-30), (byte)(-61), (byte)(-96), (byte)(-127), (byte)102,
    (byte)71, (byte)36, (byte)5, (byte)(-37), (byte)(-6), (byte)(-103),
    (byte)(-72), (byte)95, (byte)126, (byte)29, (byte)60, (byte)(-45),
    (byte)(-14), (byte)(-111), (byte)(-80), (byte)87, (byte)118, (byte)21,
    (byte)52, (byte)76, (byte)109, (byte)14, (byte)47, (byte)(-56),
    (byte)(-23), (byte)(-118), (byte)(-85), (byte)68, (byte)101, (byte)6,
    (byte)39, (byte)(-64), (byte)(-31), (byte)(-126), (byte)(-93), (byte)125,
    (byte)92, (byte)63, (byte)30, (byte)(-7), (byte)(-40), (byte)(-69),
    (byte)(-102), (byte)117, (byte)84, (byte)55, (byte)22, (byte)(-15),
    (byte)(-48), (byte)(-77), (byte)(-110), (byte)46, (byte)15, (byte)108,
    (byte)77, (byte)(-86), (byte)(-117), (byte)(-24), (byte)(-55), (byte)38,
    (byte)7, (byte)100, (byte)69, (byte)(-94), (byte)(-125), (byte)(-32),
    (byte)(-63), (byte)31, (byte)62, (byte)93, (byte)124, (byte)(-101),
    (byte)(-70), (byte)(-39), (byte)(-8), (byte)23, (byte)54, (byte)85,
    (byte)116, (byte)(-109), (byte)(-78), (byte)(-47), (byte)(-16)
    };

  private static final byte[] crcLowTable = { (byte)0, (byte)16, (byte)32,
    (byte)48, (byte)64, (byte)80, (byte)96, (byte)112, (byte)(-127),
    (byte)(-111), (byte)(-95), (byte)(-79), (byte)(-63), (byte)(-47),
    (byte)(-31), (byte)(-15), (byte)18, (byte)2, (byte)50, (byte)34,
    (byte)82, (byte)66, (byte)114, (byte)98, (byte)(-109), (byte)(-125),
    (byte)(-77), (byte)(-93), (byte)(-45), (byte)(-61), (byte)(-13),
    (byte)(-29), (byte)36, (byte)52, (byte)4, (byte)20, (byte)100,
    (byte)116, (byte)68, (byte)84, (byte)(-91), (byte)(-75), (byte)(-123),
    (byte)(-107), (byte)(-27), (byte)(-11), (byte)(-59), (byte)(-43),
    (byte)54, (byte)38, (byte)22, (byte)6, (byte)118, (byte)102, (byte)86,
    (byte)70, (byte)(-73), (byte)(-89), (byte)(-105), (byte)(-121),
    (byte)(-9), (byte)(-25), (byte)(-41), (byte)(-57), (byte)72, (byte)88,
    (byte)104, (byte)120, (byte)8, (byte)24, (byte)40, (byte)56, (byte)(-55),
    (byte)(-39), (byte)(-23), (byte)(-7), (byte)(-119), (byte)(-103),
    (byte)(-87), (byte)(-71), (byte)90, (byte)74, (byte)122, (byte)106,
    (byte)26, (byte)10, (byte)58, (byte)42, (byte)(-37), (byte)(-53),
    (byte)(-5), (byte)(-21), (byte)(-101), (byte)(-117), (byte)(-69),
    (byte)(-85), (byte)108, (byte)124, (byte)76, (byte)92, (byte)44,
    (byte)60, (byte)12, (byte)28, (byte)(-19), (byte)(-3), (byte)(-51),
    (byte)(-35), (byte)(-83), (byte)(-67), (byte)(-115), (byte)(-99),
    (byte)126, (byte)110, (byte)94, (byte)78, (byte)62, (byte)46, (byte)30,
    (byte)14, (byte)(-1), (byte)(-17), (byte)(-33), (byte)(-49), (byte)(-65),
    (byte)(-81), (byte)(-97), (byte)(-113), (byte)(-111), (byte)(-127),
    (byte)(-79), (byte)(-95), (byte)(-47), (byte)(-63), (byte)(-15),
    (byte)(-31), (byte)16, (byte)0, (byte)48, (byte)32, (byte)80, (byte)64,
    (byte)112, (byte)96, (byte)(-125), (byte)(-109), (byte)(-93), (byte)(-77),
    (byte)(-61), (byte)(-45), (byte)(-29), (byte)(-13), (byte)2, (byte)18,
    (byte)34, (byte)50, (byte)66, (byte)82, (byte)98, (byte)114, (byte)(-75),
    (byte)(-91), (byte)(-107), (byte)(-123), (byte)(-11), (byte)(-27),
    (byte)(-43), (byte)(-59), (byte)52, (byte)36, (byte)20, (byte)4,
    (byte)116, (byte)100, (byte)84, (byte)68, (byte)(-89), (byte)(-73),
    (byte)(-121), (byte)(-105), (byte)(-25), (byte)(-9), (byte)(-57),
    (byte)(-41), (byte)38, (byte)54, (byte)6, (byte)22, (byte)102, (byte)118,
    (byte)70, (byte)86, (byte)(-39), (byte)(-55), (byte)(-7), (byte)(-23),
    (byte)(-103), (byte)(-119), (byte)(-71), (byte)(-87), (byte)88, (byte)72,
    (byte)120, (byte)104, (byte)24, (byte)8, (byte)56, (byte)40, (byte)(-53),
    (byte)(-37), (byte)(-21), (byte)(-5), (byte)(-117), (byte)(-101),
    (byte)(-85), (byte)(-69), (byte)74, (byte)90, (byte)106, (byte)122,
    (byte)10, (byte)26, (byte)42, (byte)58, (byte)(-3), (byte)(-19),
    (byte)(-35), (byte)(-51), (byte)(-67), (byte)(-83), (byte)(-99),
    (byte)(-115), (byte)124, (byte)108, (byte)92, (byte)76, (byte)60,
    (byte)44, (byte)28, (byte)12, (byte)(-17), (byte)(-1), (byte)(-49),
    (byte)(-33), (byte)(-81), (byte)(-65), (byte)(-113), (byte)(-97),
    (byte)110, (byte)126, (byte)78, (byte)94, (byte)46, (byte)62, (byte)14,
    (byte)30
    };

  /**
   * The drain thread that startJunkTimer creates and starts and that stopJunkTimer interrupts and
   * drops. It is package-visible, like junkFlushed.
   */
  JunkFlushThread junkThread;
  /**
   * Holds the template that processPacket cuts out of a frame when isVerify is false. sendPackets
   * empties it before each image send. bGetMinutiaeData returns it after either image capture.
   */
  private static byte[] fpTemplate;

  private TimerTask captureTask;
  private static Timer captureTimer;

  /**
   * A one-shot timer started alongside the drain thread. After junkTimeoutMs (200 ms) it runs the
   * task from createJunkTimerTask.
   */
  private Timer junkTimer;
  private TimerTask junkTask;
  private long junkTimeoutMs = 200L;
  
  /**
   * Records which kind of capture last succeeded. bGetMinutiaeData decides from it whether
   * minutiae come from fpTemplate or templateData, and INVALID_MODE makes it fail.
   */
  private static enum CaptureMode {
    INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode;
  }

  private CaptureMode imageMode = CaptureMode.INVALID_MODE;

  
  static volatile boolean asyncActive = false;
  /**
   * The wait flag shared by flushJunkData and JunkFlushThread. flushJunkData clears it and spins
   * until it becomes true. The drain thread sets it on an exception, and the field is
   * package-visible, so the timer task built by createJunkTimerTask can reach it. volatile makes
   * writes from one thread visible to the others.
   */
  volatile boolean junkFlushed = false;

  /**
   * Only stores the three references; no device I/O happens here. A null for any argument throws a
   * plain Exception with the message "Null Parameters".
   */
  public FPS(Setup deviceSetup, OutputStream out, InputStream in) throws Exception {
    if (deviceSetup == null || out == null || in == null)
      throw new Exception("Null Parameters");
    this.inStream = in;
    this.outStream = out;
    this.deviceSetup = deviceSetup;
  }

  /*****************************************sendVerifyMatchPackets**********************************************/
  
  private int sendVerifyMatchPackets( byte findata[], byte isotemplate[][], int noOfTemplates, OutputStream out, InputStream in)
  {
     // Builds one match request from the search template and 1 to 19 stored templates, sends it as
     // a single frame or in 1024-byte chunks, and decodes the reply. A positive result is 1 plus
     // the matched template's index. 0 means no match or a non-result status, -1 a rejected chunk
     // acknowledgement, -2 bad input or any exception, and -4 a 0xFA timeout byte.
     int returncode  = NO_ERROR;
     byte responseBuffer [] = null;
     byte storedTemplate[];
     // A six-byte prefix for the find template block; templatePrefix is the prefix for each stored
     // template block.
     byte findPrefix[] = { 0x40, 0x02, 0x00, 0x00, 0x00, 0x6E };
     byte templatePrefix[] = { 0x40, 0x02, 0x00, (byte) 0xFF, 0x01, 0x6E };
     int datlen;
     byte lengthBytes[];

     try {

       // Drains stray input before building the request. Each flush lasts at least the 500 ms
       // sleep at its end, and the method flushes again before every send below.
       flushJunkData();

       datlen = findata.length;

       if(findata == null)
       {
            returncode = -2;
       }

       else if (noOfTemplates <= 0 || noOfTemplates >=20)
       {
          returncode = -2;
       }
       else
       {
          // allData reserves 650 bytes for the search block and header plus 650 bytes for each
          // stored template. A stored template takes 11 + len bytes and is capped at 592 by the
          // check below, so each fits in its share.
          byte[] data = new byte[9900+3600];
          byte[] allData = new byte[650 * (noOfTemplates + 1)];

          if (allData != null) {
            // Layout: 0x23, two length bytes, 0x05 0x00 0x3F, then the find block: LE(8 + datlen),
            // findPrefix, LE(datlen) and the data. The header and find block take 16 + datlen bytes.
            allData[0] = 0x23;
            allData[1] = 0x00;
            allData[2] = 0x00; // length, filled in below
            allData[3] =0x05;
            allData[4] = 0x00;
            allData[5] = 0x3F;

            int i = 0;
            lengthBytes = toLengthBytes(8 + datlen, false);

            allData[6] = lengthBytes[0];
            allData[7] = lengthBytes[1];
            for (i = 0; i < findPrefix.length; i++) {
              allData[i + 8] = findPrefix[i];
            }
            // After the copy loop i equals findPrefix.length, which is 6, so adding 8 moves i to
            // 14, the offset just past the header, the first length field and the prefix.
            i += 8;
            lengthBytes = toLengthBytes(datlen, false);
            allData[i] = lengthBytes[0];
            i++;
            allData[i] = lengthBytes[1];
            i++;
            // The search data goes in after its own two length bytes, so when this loop ends i is
            // 16 + datlen.
            for (int x = 0; x < datlen; x++, i++) {
              allData[i] = findata[x];
            }

            // Each stored template adds 0x3F, LE(8 + len), templatePrefix, LE(len) and the template, 11 +
            // len bytes in all. With datlen 100 and one 100-byte template, i ends at 116 + 111 =
            // 227.
            for (int n = 0; n < noOfTemplates; n++) {
              storedTemplate = isotemplate[n]; 

              allData[i++] = 0x3F;
              int iTempLength = 8 + storedTemplate.length;
              // A template over 592 bytes would push 8 + length past 600, so the method returns -2
              // at once. This skips both sending and reply parsing.
              if(iTempLength > 600)
              {
                   return -2;
              }
              lengthBytes = toLengthBytes(iTempLength, false);
              allData[i++] = lengthBytes[0];
              allData[i++] = lengthBytes[1];
              int k;
              for (k = 0; k < templatePrefix.length; k++) {
                allData[i + k] = templatePrefix[k];
              }
              // When the loop ends, k equals templatePrefix.length (6), so i moves past the prefix
              // written at i to i + 5.
              i = i + k;
              lengthBytes = toLengthBytes(storedTemplate.length, false);
              allData[i++] = lengthBytes[0];
              allData[i++] = lengthBytes[1];
              int x;
              for (x = 0; x < storedTemplate.length; x++) {
                allData[(i + x)] = storedTemplate[x];
              }
              i += x;
            }

            // i now counts every byte written into allData, which is the full request length that
            // the length field and chunking below use.
            int iSecTagLength = i;
            // The length field excludes the first three bytes
            lengthBytes = toLengthBytes(iSecTagLength - 3, false);
            allData[1] = lengthBytes[0];
            allData[2] = lengthBytes[1];

            if(help )  Log.e( TAG, "=============================");
            if(help ) Log.e( TAG,  "The real Verify Match Command length : " +  iSecTagLength);
            // A request of up to 1024 bytes goes as a single 0x61 frame whose reply sendFpPackets
            // reads. Longer requests are split into chunks below.
            if( iSecTagLength <= 1024 )
            {
				if(help )Log.d( TAG,  "Only One Packet");
				if(help ) Log.e( TAG, ">>>>>>>=============================");

				System.arraycopy(allData, 0, data, 3, iSecTagLength);
				byte crcInput[] = new byte[iSecTagLength];
				System.arraycopy(allData, 0, crcInput, 0, crcInput.length);
				// The CRC covers only the unframed request. The sequence byte placed in front of
				// it is left out, the same span buildPacket uses.
				byte crc[] = computeCrc(crcInput);

				byte message[] = new byte[crcInput.length + 3];

				message[0] = sequenceNumber;
					
				System.arraycopy(crcInput, 0, message, 1, crcInput.length);
				message[message.length - 2] = crc[0];
				message[message.length - 1] = crc[1];

				// Stuffing covers the sequence byte, body and CRC, so any 0x11, 0x13 or ESC among
				// them turns into a two-byte escape. The STX head and ESC ETX tail are added
				// afterwards, unstuffed.
				byte stuffedBytes[] = stuffBytes(message);
								
				byte stuffMessage[] = new byte[stuffedBytes.length + 4];
							
				System.arraycopy(stuffedBytes, 0, stuffMessage, 2, stuffedBytes.length);
								
				stuffMessage[0] = STX;
				stuffMessage[1] = FP_COMMAND; // 0x61 = single packet
				stuffMessage[stuffMessage.length - 2] = ESC;
				stuffMessage[stuffMessage.length - 1] = ETX;
				if(help )Log.d( TAG,  "First data packet :\n" + HexString.bufferToHex (stuffMessage));
				// A second flush just before sending throws away anything that arrived while the
				// frame was being built.
				flushJunkData();
				// Without a matching acknowledgement sendFpPackets returns null. The index checks
				// below then throw, so the method ends in the catch and returns -2.
				responseBuffer = unstuffBytes(sendFpPackets(new byte[][] { stuffMessage }, sequenceNumber, out, in));
								
				if(help )Log.d( TAG, "responseBuffer is :" + HexString.bufferToHex (responseBuffer));
            }
            else
            {
				if(help )Log.d( TAG,   "More than One Packet");	
				// The chunk count is the ceiling of length / 1024. A 2500-byte request gives 2
				// full chunks and mod 452, so three chunks are sent, starting at offsets 0, 1024
				// and 2048.
				int noofpackets = iSecTagLength / 1024;
				int mod = iSecTagLength % 1024;

				if (mod != 0)
				{
					noofpackets++;
				}
				if(help )Log.d( TAG, "Total Packets: " +  noofpackets + ", : ");
				if(help )Log.e( TAG, ">>>>>>>=============================" );
				for (int y = 0; y < noofpackets; y++)
				{
					data = new byte[10500];

					if (y == 0) // First packet
					{
						if(help )Log.d( TAG,  "Expecting First Packet n=0 :" + y);
						if(help )Log.e( TAG,  "=============================" );
						System.arraycopy(allData, 0, data, 3, 1024);
						byte crcInput[] = new byte[1024];
						System.arraycopy(allData, 0, crcInput, 0, crcInput.length);
						byte crc[] = computeCrc(crcInput);

						byte message[] = new byte[crcInput.length + 3];

						message[0] = sequenceNumber;
						
						System.arraycopy(crcInput, 0, message, 1, crcInput.length);
						message[message.length - 2] = crc[0];
						message[message.length - 1] = crc[1];

						byte stuffedBytes[] = stuffBytes(message);
									
						byte stuffMessage[] = new byte[stuffedBytes.length + 4];
									
						System.arraycopy(stuffedBytes, 0, stuffMessage, 2, stuffedBytes.length);
									
						stuffMessage[0] = STX;
						stuffMessage[1] = 0x41; // first packet of a chain
						stuffMessage[stuffMessage.length - 2] = ESC;
						stuffMessage[stuffMessage.length - 1] = ETX;
						if(help )Log.d( TAG,  "First data packet :\n" + HexString.bufferToHex (stuffMessage));
						flushJunkData();
						// Chunks before the last are written with sendCommand, which reads nothing
						// back. The device's 3-byte acknowledgement is then read directly after a
						// 1.5 s pause, and only its second byte is compared with ACK_MARKER.
						sendCommand ("FPS Mode", stuffMessage, (byte) 0x00, out, in);
						if(help )Log.i( TAG,  "Data is Sent.....");
						
						// The sequence number is advanced by hand here because checkAckFor, which
						// normally increments it, is not used for these chunks.
						sequenceNumber++;
						
						SystemClock.sleep(1500);
     				    byte[] readBuffer = readBytes (3, in);
						boolean expectedChar = (readBuffer[1] == ACK_MARKER) ? true : false;
						if (!expectedChar)
							return -1;
					}
					else if (y == noofpackets - 1)// Last packet
					{
						if(help )Log.d( TAG, "Expecting Last Packet n=noofPackets " + y);
						if(help )Log.e( TAG, ">>>>>>>=============================");
						
						int packetLength;
						byte crcInput[];
						// The last chunk holds whatever is left after the full chunks. A 2048-byte
						// request gives 2048 - 1024 = 1024, and a 2500-byte one gives 2500 - 2048
						// = 452.
						if (mod == 0)
						{
							if(help )Log.i( TAG,  "Current offsets> j: " + iSecTagLength );
							packetLength = iSecTagLength - (noofpackets - 1) * 1024;
							if(help )Log.i( TAG,  "Current offsets>  packetLength: " + packetLength );
							System.arraycopy(allData, (noofpackets - 1) * 1024,data, 3, packetLength);
							crcInput = new byte[packetLength];
							System.arraycopy(allData, (noofpackets - 1) * 1024,crcInput, 0, crcInput.length);
						}
						else
						{
							if(help )Log.i( TAG,  "Current offsets> j: " +  iSecTagLength );
							packetLength = iSecTagLength - (noofpackets - 1) * 1024;
							if(help )Log.i( TAG, "Current offsets>  packetLength: " + packetLength );
							System.arraycopy(allData, (noofpackets - 1) * 1024,data, 3, packetLength);
							crcInput = new byte[packetLength];
							System.arraycopy(allData, (noofpackets - 1) * 1024,crcInput, 0, crcInput.length);
						}
						byte crc[] = computeCrc(crcInput);

						byte message[] = new byte[crcInput.length + 3];

						message[0] = sequenceNumber;
					
						System.arraycopy(crcInput, 0, message, 1, crcInput.length);
						message[message.length - 2] = crc[0];
						message[message.length - 1] = crc[1];

						byte stuffedBytes[] = stuffBytes(message);
									
						byte stuffMessage[] = new byte[stuffedBytes.length + 4];
									
						System.arraycopy(stuffedBytes, 0, stuffMessage, 2, stuffedBytes.length);
									
						stuffMessage[0] = STX;
						stuffMessage[1] = 0x21; // last packet of a chain
						stuffMessage[stuffMessage.length - 2] = ESC;
						stuffMessage[stuffMessage.length - 1] = ETX;
						if(help )Log.d( TAG,  "Last data packet :\n" + HexString.bufferToHex (stuffMessage));
						
						flushJunkData();
						// Only the last chunk waits for a sequence-checked acknowledgement and a
						// full reply through sendFpPackets. It uses the sequence number already
						// advanced by the earlier chunks.
						responseBuffer = unstuffBytes(sendFpPackets(new byte[][] { stuffMessage }, sequenceNumber, out, in));
						if(help )Log.d( TAG, "responseBuffer is :" + HexString.bufferToHex (responseBuffer));
					}
					else // Intermediate packets
					{
						if(help )Log.d( TAG, "Expecting Intermediate Packets n= "  + y);
						if(help )Log.e( TAG, ">>>>>>>=============================");					
						// Intermediate chunk y starts at y * 1024 and is always a full 1024 bytes,
						// since only the last chunk can be short.
						int start = y * 1024;
						byte crcInput[] = new byte[1024];
						System.arraycopy(allData, start, crcInput, 0, 1024);
						byte crc[] = computeCrc(crcInput);

						byte message[] = new byte[crcInput.length + 3];

						message[0] = sequenceNumber;
						
						System.arraycopy(crcInput, 0, message, 1, crcInput.length);
						message[message.length - 2] = crc[0];
						message[message.length - 1] = crc[1];

						byte stuffedBytes[] = stuffBytes(message);
									
						byte stuffMessage[] = new byte[stuffedBytes.length + 4];
									
						System.arraycopy(stuffedBytes, 0, stuffMessage, 2, stuffedBytes.length);
									
						stuffMessage[0] = STX;
						stuffMessage[1] = 0x01; // intermediate packet of a chain
						stuffMessage[stuffMessage.length - 2] = ESC;
						stuffMessage[stuffMessage.length - 1] = ETX;
						if(help )Log.d( TAG,  "Intermidiate data packet :\n" + HexString.bufferToHex (stuffMessage));
						flushJunkData();
						sendCommand("FPS Mode", stuffMessage, (byte) 0x00, out, in);
						sequenceNumber++;
						SystemClock.sleep(1500);
   					    byte[] readBuffer = readBytes (3, in);
						boolean expectedChar = (readBuffer[1] == ACK_MARKER) ? true : false;
						if (!expectedChar)
							return -1;
					}
				}
            }

            // The status byte 0x05 is looked for at index 5 when index 2 holds ESC, and at index 4
            // otherwise. In that branch a 0xFA at index 6 or 7 means the device timed out (-4).
            // Anything else gives NO_ERROR (0), which the callers map to
            // VERIFYMATCH_INVALID_RESPONSE.
            if ((responseBuffer[2] == ESC && responseBuffer[5] ==0x05 ) || (responseBuffer[2] != ESC && responseBuffer[4] ==0x05)) 
            {
              if ((responseBuffer[6] == (byte) 0xFA)
                  || (responseBuffer[7] == (byte) 0xFA)) {
                 returncode = -4;
                 if(help )Log.e( TAG,  "Resbuff FA Timeout happened Verify Match : " + returncode );
              } else {
                returncode = NO_ERROR;
              }
            }
            else
            {
              // A reply whose byte 3 is 0x23 and byte 4 is 0x03 carries the match result. Byte 7
              // equal to 1 with byte 8 other than 0xFF is a match, and the method returns byte 8 +
              // 1, so index 0 gives 1 and index 4 gives 5. Every other case with 0x23 gives 0, and
              // any other byte 3 gives -2.
              if(responseBuffer[3] == 0x23 )
              {
                if (responseBuffer[4] == (byte) 0x03)
                {
                  if(responseBuffer[7] == 1 && responseBuffer[8] != (byte) 0xFF )
                  {
                      returncode = responseBuffer[8] + 1;
                      if(help )Log.d( TAG,  "Resbuff Verify Match : "+ returncode + ", resbuf: " + responseBuffer[8]);
                  }
                  else
                  {
                     returncode = 0;
                      if(help )Log.d( TAG,  "In else Verify DID NOT Match : "+ returncode);
                  }
                }
                else
                {
                   returncode = 0;
                }

                if(help )Log.e( TAG,  "Result of Verify Match : "+ returncode);
              }
              else
              {
                   returncode = -2;
              }
            }
          }
          else
          {
            returncode = -2;
          }
       }

      }catch (Exception e)
      {
       // Any exception, including an index error on a short or missing reply, is turned into -2,
       // which the callers report as INVALID_OPERATION with a FAILURE return.
       if(help )
       {
         Log.d( TAG,  ">>> Exception in Verify Match : "+ e );
         e.printStackTrace();
       }
       returncode = -2;
      }

    return returncode;
  }

  /*************************************verifyMatchMinutiae**********************************************/
  private int verifyMatchMinutiae( byte findata[], byte isotemplate[][], OutputStream out, InputStream in)
  {
      // Matches caller-supplied templates exactly as given, with no header stripping. The search
      // template and each stored template are copied, sent through sendVerifyMatchPackets, and the
      // raw result is mapped to a public code.
      byte findTemp[];
      int returncode = -1;
	  resetState();
	
	  // The number of stored templates comes from the array length. With 20 or more,
	  // sendVerifyMatchPackets rejects the request with -2, which ends as FAILURE.
	  int iLen = isotemplate.length;      
      
      byte[][] isoTemplates = new byte[iLen][];
      for (int i = 0; i < iLen; i++) 
      {
         isoTemplates[i] = copyTemplate (isotemplate[i]);
      }
	  findTemp = copyTemplate (findata);
      
      returncode = sendVerifyMatchPackets(findTemp, isoTemplates, iLen, out, in);

		// On a match the method returns the positive value (1 + the matched index) unchanged,
		// while returnCode becomes SUCCESS. 0 maps to VERIFYMATCH_INVALID_RESPONSE, -1 to FAILURE,
		// -2 to a FAILURE return with returnCode INVALID_OPERATION, -4 to TIME_OUT, and anything
		// else to FAILURE.
		if( returncode >0)
		{
		returnCode = SUCCESS;
		if(help )Log.d( TAG, "Verify Match Success ");
		}
		else if(returncode == 0 )
		{
		returnCode = VERIFYMATCH_INVALID_RESPONSE;
		if(help )Log.d( TAG, "Verify Match Failed ");
		returncode = VERIFYMATCH_INVALID_RESPONSE;
		}
		else if(returncode == -1 )
		{
		returnCode = FAILURE;
		if(help )Log.d( TAG,  "Invalid Response for Verify Match Operation ");
		returncode = FAILURE;
		}
		else if(returncode == -2 )
		{
		returnCode = INVALID_OPERATION;
		if(help )Log.d( TAG,  "Verify Match Invalid Operation");
		returncode = FAILURE;
		}
		else if(returncode == -4 )
		{
		returnCode = TIME_OUT;
		if(help )Log.d( TAG,  "Verify Match Operation timeout.....!");
		returncode = TIME_OUT;
		}
		else
		{
		returncode = FAILURE;
		}
    
    return returncode;
  }

/***************************************verifyMatchAgainstCaptureTemplate***********************************/

  private int verifyMatchAgainstCaptureTemplate( byte [][]isotemplate, OutputStream out, InputStream in)
  {
	  // Captures a live template and matches it against the stored ones. Both the stored templates
	  // and the captured reply go through extractTemplate, which reads the length at bytes 10-11
	  // and the body from byte 12, so callers must pass stored templates that still carry that
	  // 12-byte header.
	  resetState();
	
	  byte[] comparisonTemplate = null;
	
      int returncode;
	
	  int iLen = isotemplate.length;      
      byte[][] isoTemplates = new byte[iLen][];
	  for (int i = 0; i < iLen; i++) {
	    	isoTemplates[i] = extractTemplate (isotemplate[i]);
	  }  	  
    
	// enrollTemplate resets returnCode again before capturing. When it returns null, returnCode
	// holds the reason (licence, peripheral or FAILURE), and the else branch below returns that
	// code.
	comparisonTemplate = enrollTemplate(out, in, 0);

	if (comparisonTemplate != null) {
		returncode = sendVerifyMatchPackets(extractTemplate(comparisonTemplate), isoTemplates, iLen, out, in);
		if (returncode > 0) {
			returnCode = SUCCESS;
			if(help )Log.d( TAG, "Verify Match Success ");
		} else if (returncode == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(help )Log.d( TAG, "Verify Match Failed ");
			returncode = VERIFYMATCH_INVALID_RESPONSE;
		} else if (returncode == -1) {
			returnCode = FAILURE;
			if(help )Log.d( TAG,  "Invalid Response for Verify Match Operation ");
			returncode = FAILURE;
		} else if (returncode == -2) {
			returnCode = INVALID_OPERATION;
			if(help )Log.d( TAG,  "Verify Match Invalid Operation");
			returncode = FAILURE;
		} else if (returncode == -4) {
			returnCode = TIME_OUT;
			if(help )Log.d( TAG,  "Verify Match Operation timeout.....!");
			returncode = TIME_OUT;
		}
		else
		{
			returncode = FAILURE;
		}
	}
	else {
		if(help )Log.e( TAG,  "Comparision Template Capture Failed" );
		// The capture's own failure code is passed straight through, so a device without a full
		// licence returns FPS_DEMO_VERSION here.
		returncode = returnCode;
	}
	
    return returncode;
  }


/***************************************verifyMatchMNTA***********************************************/

  private int verifyMatchMNTA(byte[] findTemplate, byte [][]isotemplate, OutputStream out, InputStream in)
  {
	  // Works like verifyMatchMinutiae except that the search template and each stored template go
	  // through extractTemplate first. Every input therefore needs the 12-byte header with a
	  // little-endian length at bytes 10-11.
	  resetState();
		
	  int returncode = -1;
	  int iLen = isotemplate.length;      
	  byte[][] isoTemplates = new byte[iLen][];	
	  for (int i = 0; i < iLen; i++) {
		  isoTemplates[i] = extractTemplate(isotemplate[i]);
	  }
	  byte[] findTemp = extractTemplate (findTemplate);
	returncode = sendVerifyMatchPackets(findTemp, isoTemplates, iLen, out, in);

	if( returncode >0)
	{
	returnCode = SUCCESS;
	if(help )Log.d( TAG, "Verify Match Success ");
	}
	else if(returncode == 0 )
	{
	returnCode = VERIFYMATCH_INVALID_RESPONSE;
	if(help )Log.d( TAG, "Verify Match Failed ");
	returncode = VERIFYMATCH_INVALID_RESPONSE;
	}
	else if(returncode == -1 )
	{
	returnCode = FAILURE;
	if(help )Log.d( TAG,  "Invalid Response for Verify Match Operation ");
	returncode = FAILURE;
	}
	else if(returncode == -2 )
	{
	returnCode = INVALID_OPERATION;
	if(help )Log.d( TAG,  "Verify Match Invalid Operation");
	returncode = FAILURE;
	}
	else if(returncode == -4 )
	{
	returnCode = TIME_OUT;
	if(help )Log.d( TAG,  "Verify Match Operation timeout.....!");
	returncode = TIME_OUT;
	}
	else
	{
	returncode = FAILURE;
	}
    
    return returncode;
  }
  
  /*************************************verifyMatchMNTAAgainstCaptureTemplate**********************************************/
  private int verifyMatchMNTAAgainstCaptureTemplate(byte [][] isotemplate, OutputStream out, InputStream in)
  {    
	  // Captures a live template and matches it. Only the captured template loses its 12-byte
	  // header; the stored templates are merely copied, so they must already be bare minutiae.
	  resetState();
		
      byte []comparisonTemplate = null;
      int returncode;
      int iLen = isotemplate.length;      
      byte[][] isoTemplates = new byte[iLen][];	
      for (int i = 0; i < iLen; i++) {
    	  isoTemplates[i] = copyTemplate (isotemplate[i]);
      }
      
	comparisonTemplate = enrollTemplate(out, in, 0);
	
	if (comparisonTemplate != null) {
		byte[] comTemplate = extractTemplate(comparisonTemplate);

		returncode = sendVerifyMatchPackets(comTemplate, isoTemplates, iLen, out, in);
		if (returncode > 0) {
			returnCode = SUCCESS;
			if(help )Log.d( TAG, "Verify Match Success ");
		} else if (returncode == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(help )Log.d( TAG, "Verify Match Failed ");
			returncode = VERIFYMATCH_INVALID_RESPONSE;
		} else if (returncode == -1) {
			returnCode = FAILURE;
			if(help )Log.d( TAG,  "Invalid Response for Verify Match Operation ");
			returncode = FAILURE;
		} else if (returncode == -2) {
			returnCode = INVALID_OPERATION;
			if(help )Log.d( TAG,  "Verify Match Invalid Operation");
			returncode = FAILURE;
		} else if (returncode == -4) {
			returnCode = TIME_OUT;
			if(help )Log.d( TAG,  "Verify Match Operation timeout.....!");
			returncode = TIME_OUT;
		}else
		{
			returncode = FAILURE;
		}
	}
	else {
		if(help )Log.e( TAG,  "Comparision Template Capture Failed" );
		returncode = returnCode;
	}
      
      return returncode;
  }

/******************************************sendAck*************************************************/

  private void sendAck(byte packetSeqNo, OutputStream out, InputStream in) throws Exception {
  	// The acknowledgement is STX, 0x62 and the stuffed sequence byte of the frame being
  	// acknowledged, with no CRC and no ESC ETX tail. Flushing before the write pushes out anything
  	// still buffered from earlier writes.
  	byte ack[] = buildAckCommand(packetSeqNo);
  	out.flush();
  	out.write(ack);	
  }
  
/*****************************************sleepQuietly**********************************************/

  private void sleepQuietly(int sec)
  {
  	// The argument goes to SystemClock.sleep, which takes milliseconds, so 500 pauses for half a
  	// second. SystemClock.sleep does not throw on interrupt, so the catch only reacts to some
  	// other failure.
  	try
  	{
  	SystemClock.sleep(sec);
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  		returnCode = FAILURE;
  	}
  }

  /************************************scheduleCaptureTimer*************************************************/    	
  private void scheduleCaptureTimer(long timeout) // Start timer in milliseconds
  {
	  try
	  {
          captureTimer = new Timer ();
          captureTask = createCaptureTimerTask();
          if(help )Log.d( TAG,  "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
          captureTimer.schedule (captureTask, timeout);
     }
     catch(Exception e)
     {
	     returnCode = FAILURE;
     }

  }
    
  /**************************************checkAckFor*****************************************/

  // Checks whether the device acknowledged the packet with the expected sequence number
  private boolean checkAckFor(byte expectedSeqNo,InputStream in) throws Exception {
  	boolean expectedChar = false; 

  	byte ackStuffed[] = readAckNak (in);
  	if (ackStuffed.length >= 3) {
			
  	// ack drops STX and the marker byte. When the sequence number was stuffed, for example 02 E2
  	// 1B 12, ack is 1B 12, which unstuffs back to 0x11 before the comparison.
  	byte ack[] = new byte[ackStuffed.length - 2];
  	System.arraycopy(ackStuffed, 2, ack, 0, ack.length);
		
  	if (ackStuffed[1] == ACK_MARKER && unstuffBytes(ack)[0] == expectedSeqNo) {
  			// Advancing the shared counter here means the next command built anywhere in the class
  			// carries a new sequence number. A rejected acknowledgement leaves it unchanged.
  			sequenceNumber++;
  			expectedChar = true;
  	}
  	}
  	return expectedChar;
  }
   
  /*********************************checkAckResponse******************************************************/
  
  private boolean checkAckResponse(InputStream in) throws Exception {
  	boolean expectedChar = true;
  	byte readBuffer[] = readBytes(3, in);

  	if (readBuffer != null && readBuffer.length == 3) {
  		if (readBuffer[1] == ACK_MARKER && readBuffer[3] == sequenceNumber)
  			sequenceNumber++;
  		else
  			expectedChar = false;
  	}
  	else
  		expectedChar = false;
  	
  	return expectedChar;
  }

  /*********************************readAckNak******************************************************/

  // Reads an ACK/NAK frame; an escaped third byte pulls in one more byte
  private byte[] readAckNak(InputStream in) throws Exception {
  	byte ackNak[] = null;
  	try {
  		ByteBuffer buffer = new ByteBuffer();
  		int readCount = 0;
  		if(help )Log.d( TAG, "inside in ACKrNAK: ");
  		// Bytes are read one at a time until the third. If the third byte is ESC a fourth is read,
  		// so 02 E2 05 yields three bytes and 02 E2 1B 12 yields four.
  		while (true) {
  			// Each read locks the stream object, which JunkFlushThread also locks, so a single
  			// read here never runs at the same time as a drain read.
  			synchronized (in) {
  				byte readByte = (byte) in.read();
  				buffer.appendByte(readByte);
  				if (++readCount != 3) {
  					continue;
  				}
  				if (readByte == ESC) {
  					buffer.appendByte((byte) in.read());
  				}
  			}
  			ackNak = buffer.getBuffer();
  			break;
  		}
  		if(help )Log.d( TAG, "ACKrNAK: " + HexString.bufferToHex(ackNak));
  		if (ackNak.length == 0) {
  			ackNak = null;
  		}
  	} catch (Exception e) {
  		if(help )Log.d( TAG, "Exc in ACKrNAK: " + e);
  	}
  	return ackNak;
  }

  /*********************************buildImageCommand******************************************************/
  
  private byte[] buildImageCommand(byte packetSeqNo) {

  	// byte 22 selects the image type: 0x2C uncompressed, 0x3C compressed
  	if (!captureInProgress) {
  		imageCommandBytes[22] = 0x2C;
  		captureInProgress = false;
  	} else {
  		imageCommandBytes[22] = 0x3C;
  	}
  	// buildPacket adds the sequence number, CRC, stuffing and framing. The static array keeps the
  	// chosen byte 22 and timeout byte for later calls.
  	byte[] command = buildPacket(imageCommandBytes, packetSeqNo);
  	return command;

  }
  
  /***************************readFrame**************************/
  
  // Reads one frame from the start byte up to an unescaped end byte
  private byte[] readFrame(byte stx, byte etx, InputStream in) throws Exception {
  	byte readByte;
  	byte prevByte;
  	byte prevPrevByte;
  	int next;
  	ByteBuffer buffer = new ByteBuffer();
  	synchronized (in) {
  		// skip everything before the start byte
  		do {
  			// At end of stream read returns -1, which this method turns into an IOException
  			// instead of storing it as 0xFF.
  			if ((next = in.read ()) < 0)
  				throw new IOException("End of stream");
  			prevByte = (byte) next;
  		} while (prevByte != stx);
  		buffer.appendByte (prevByte);
  		prevPrevByte = 0;
  		
  		while (true) {
  			if ((next = in.read ()) < 0)
  				throw new IOException("End of stream");
  			readByte = (byte) next;
  			buffer.appendByte (readByte);
  		
  			// possible end byte, check previous bytes for ESC
  			if (readByte == etx && prevByte == ESC) {
  				// If the byte before the ESC is not ESC, this ESC ETX ends the frame: a frame
  				// ending 05 1B 03 stops at the 03.
  				if (prevPrevByte != ESC)
  					break;
  				// an odd number of further escape characters means the end of frame
  				byte frame[] = buffer.getBuffer ();
  				// frame.length - 4 is the byte before the ESC ESC pair that precedes ETX. Ending
  				// 1B 1B 1B 03 counts one more ESC, which is odd, so the frame ends. Ending 00 1B
  				// 1B 03 counts none, which is even: the pair was a stuffed ESC, the 03 is data,
  				// and reading continues. The scan always stops at the leading STX, which is not
  				// ESC.
  				int index = frame.length - 4;
  				int numEscapeBytes = 0;
  				for (; frame[index] == ESC; index--) {
  					numEscapeBytes++;
  				}
  				if (numEscapeBytes % 2 != 0)
  					break;
  			}
  			prevPrevByte = prevByte;
  			prevByte = readByte;
  		}
  	}
  	
  	byte[] finalBuffer = buffer.getBuffer ();
  	return (finalBuffer.length == 0) ? null : finalBuffer;
  }

  /******************************Build Template Command************************************/

   private byte[] buildTemplateCommand(byte packetSeqNo, int noOfFinger) {
	   // noOfFinger 0 writes 1 into byte 7 of the shared command body, and any other value writes
	   // 3. Both callers pass only 0 or 3.
	   if (noOfFinger == 0) {
		   templateCommandBytes[7] = 1;

	   } else {
		   templateCommandBytes[7] = 3;
	   }
   
	   byte[] command = buildPacket(templateCommandBytes, packetSeqNo);
	   return command;
   }
   
   /********************************readBytes**************************************/
   
   private byte[] readBytes(int count, InputStream in) {
	   
	   // Blocks until count bytes are collected. A failed read is logged and ends the read.
	   if (in == null) {
		   throw new RuntimeException("Device is not connected...");
	   }
	   byte buffer[] = null;
	   int i = 0;
	   ByteBuffer tempBuffer = new ByteBuffer();

	   synchronized (in) {
		   while (i < count) {
			   try {
				   // read returns -1 at end of stream instead of throwing, and that value is
				   // stored as the byte 0xFF. Only an IOException or another exception cuts the
				   // read short.
				   tempBuffer.appendByte ((byte) in.read ());
				   i++;
			   }catch(Exception e)
			   {
				   if(help )Log.d( TAG,  "Exception is "+ e);
				   break;
			   }
		   }
	   }
	   buffer = tempBuffer.getBuffer ();
	   // An empty result is turned into null, so a caller sees null rather than a zero-length
	   // array when the very first read fails.
	   if (buffer.length == 0) {
		   buffer = null;
	   }
	   else {
	   if(help )Log.d( TAG, "Response: " + HexString.bufferToHex (buffer));
	   }
	   return buffer;
   }
   
   /*************************************toLengthBytes****************************************/
   
   private static byte[] toLengthBytes(int length,boolean bigEndian)
   {
   	// Builds the two length bytes by round-tripping through hex text. A single hex byte fills only
   	// b[1] and leaves b[0] zero, while two bytes replace b outright. Big-endian output is high
   	// byte first; otherwise the pair is swapped. For example, 18 gives 00 12, or 12 00
   	// little-endian, and 0x1234 gives 12 34, or 34 12 little-endian.
   	byte b[] = new byte[2];
   	byte a[];
   	String hex1 = Integer.toHexString(length);
   	a = HexString.hexToBuffer(hex1);

   	if (a.length == 1)
   	b[1] = a[0];
   	else
   	b = a;

   	if (!bigEndian) {
   	byte t = b[0];
   	b[0] = b[1];
   	b[1] = t;
   	}
   	return b;
   }

  /***********************************enrollTemplate****************************************/  
   // Function to perform enrollment
   private byte[] enrollTemplate(OutputStream out, InputStream in, int enrollModeVal) {

       // Captures one template with the template command and returns the parsed reply, with
       // returnCode giving the reason for a null result. The licence and presence checks run
       // before resetState, so a failing check leaves its own code in returnCode. enrollModeVal 0
       // sends noOfFinger 0, 1 sends 3, and any other value gives ENROLL_FAILED.
       byte[] template;

       if ( ! deviceSetup.getSdkEnabled() )
       {
     	  returnCode = FPS_ILLEGAL_LIBRARY;
     	  template = null;
       }
       else if ( !deviceSetup.getFullLicense() )
       {
     	  returnCode = FPS_DEMO_VERSION;
     	  template = null;
       }
       else if ( ! deviceSetup.getFpsPresent() )
	   {
		  returnCode = FPS_INACTIVE_PERIPHERAL;
		  template = null;
	   }
       else
       {
	   template = new byte[0];
	   resetState();
	   if ((enrollModeVal != 0) && (enrollModeVal != 1)) {
		   if(help )Log.d( TAG, "Enroll FPS Failed ");
		   returnCode = ENROLL_FAILED;
		   template = null;
	   } else {
		   try {
			   if (enrollModeVal == 0) {

				   template = getTemplateCommand(out, in, 0);
			   } else {

				   template = (getTemplateCommand(out, in, 3));
			   }
			  
			   if (template == null) {
				   if(help )Log.e( TAG, "Exception occoured in l_getFPTemplate ");
				   imageMode = CaptureMode.INVALID_MODE;
				   returnCode = FAILURE;
				   template = null;
			   } else {

				   if (help && template != null && template.length > 2) {
					   Log.d( TAG , "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(template, 0, 2));
				   }

				   // Byte 3 equal to 0xFA marks a failed enrollment. The template is still
				   // returned, so the caller gets a non-null array while returnCode is
				   // ENROLL_FAILED.
				   if (HexString.bufferToHex(template, 3, 1)
						   .equalsIgnoreCase("FA")) {
					   if(help )Log.d( TAG, "Enroll FPS Failed ");
					   returnCode = ENROLL_FAILED;
				   } else {
					   if(help )Log.d( TAG, "Enroll FPS Success ");
				   }
			   }
		   } catch (Exception e) {
			   // On an exception the method returns whatever template held at that point, which is
			   // the empty array set above if getTemplateCommand threw.
			   if(help )Log.d( TAG, "Exception in Capture " + e);
			   returnCode = FAILURE;
		   }
			
	   	}
	 }
       return template;
   }

  /*******************************captureTemplate**********************************************/
  
  private byte[] captureTemplate(OutputStream out, InputStream in, FpsConfig config) {
     byte template[] = null;
     byte response[];
   if(help )Log.d( TAG, "bFPsCaptureTemplate ");


    // Only noOfFinger 0 or 1 and a timeout from 0 to 120 are accepted; anything else returns null
    // with PARAMETER_ERROR. A positive timeout writes config.timeOutCode into byte 4 of the shared
    // template command, and zero writes 0 so an earlier code does not linger.
    if( ( (config.getNoOfFinger () == 1 || config.getNoOfFinger () == 0) == true) && (config.getTimeOut () >= 0 && config.getTimeOut () <= 120)== true )
    {
	      try {

		      int mode = 0;
	
		      // noOfFinger 1 becomes mode 3 for buildTemplateCommand, and 0 stays 0.
		      if (config.getNoOfFinger () != 0)
		      mode = 3;
			if( config.getTimeOut () > 0 )
		     {
			    templateCommandBytes[4] = config.timeOutCode;
		     }
		    else
		     {
			    templateCommandBytes[4] = 0;
		     }

		     response = getTemplateCommand(out, in, mode);
		     if (response == null) {
			    if(help )Log.e( TAG, "Exception occoured in l_getFPTemplate ");
			    imageBuffer = new ByteBuffer();
			    imageMode = CaptureMode.INVALID_MODE;
			    returnCode = FAILURE;
			    return template;
		     }

			 if (help && response != null && response.length > 2) {
					 Log.d( TAG , "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex( response, 0, 2));
			 }

			 // Byte 3 equal to 0xFA means the device timed out. The reply is discarded and
			 // TIME_OUT is stored, with null returned.
			 if (HexString.bufferToHex(response, 3, 1).equalsIgnoreCase("FA")) {
				if(help )Log.d( TAG,  "Enroll FPS Time out occured");
			    imageMode = CaptureMode.INVALID_MODE;
				returnCode =TIME_OUT;
				return template;
			 } 

			 if(help )Log.d( TAG,  "Enroll FPS Success");
			 // Template_Mode makes bGetMinutiaeData take minutiae from templateData, which
			 // receiveResponse filled during this call.
			 imageMode = CaptureMode.Template_Mode;
			 returnCode =  SUCCESS;
	     } catch (Exception e) {
		    if(help )Log.d( TAG,  "Exception in Capture " + e);
		    imageMode = CaptureMode.INVALID_MODE;
		    returnCode = FAILURE;
		    return template;
	     }
	     if(help )Log.d( TAG,  "Recv fpscapture"+HexString.bufferToHex (response));
	     
	     returnCode = SUCCESS;
	     template = response;

          }
          else
          {
            if(help )Log.d( TAG, "Parameter Error ");
	    imageMode = CaptureMode.INVALID_MODE;
	    returnCode = PARAMETER_ERROR;
          }
 	return template;

 }
  
  
   /*****************************receiveResponse*******************************************/
   
   private  byte[] receiveResponse(OutputStream out, InputStream in, boolean flag) throws Exception {

   	// Reads reply frames after an acknowledgement, checking each frame's CRC and ACKing or NAKing
   	// it. It returns templateData, the payload of the latest accepted frame that is not
   	// LAST_PACKET_FLAG, or null after any exception. flag is passed on to processPacket as
   	// isVerify.
   	byte response[] = null;
   	responseComplete = false;
   	ByteBuffer buffer = new ByteBuffer();
   	retryCount = 0;
   	int packetCount = 0;
   	boolean hasNextPacket = false;
   	try {
   	do {

   		response = readFrame(STX, ETX, in);

   		if (response.length == 0 || response == null) {

   			throw new RuntimeException("Not able to receive Sagem Response");
   		}
   		
		if(help )Log.d( TAG, "Got STX & ETX ");
		if(help )Log.d( TAG, "Respnse " + HexString.bufferToHex(response));
		// Byte 7 of the raw, still-stuffed frame selects a status: 0x01 carries a finger position
		// at byte 10, and 0x80 or 0x40 carries a quality byte at byte 10. For example, a raw
		// quality of 0x80 (128) scales to 50.
		if (response[7] == 0x01)
			fingerPosition = response[10];
		else if (response[7] == -128 || response[7] == 64) {
			rawQuality = response[10];
			if(help )Log.d( TAG,  "print value of bytequality" + rawQuality);

			quality = (int) (((rawQuality & 0xFF) / 255.0f) *100);
		}
  		
  		// Byte 1 is the control byte right after STX. It feeds hasMorePackets and the
  		// LAST_PACKET_FLAG test below.
  		byte sequenceNo = response[1];

        // Dropping STX, the control byte and the trailing ESC ETX before unstuffing leaves
        // responseData as the sequence byte, the payload and two CRC bytes.
        byte responseData[] = new byte[response.length - 4];
	    System.arraycopy (response, 2, responseData, 0,responseData.length);

	    responseData = unstuffBytes (responseData);

	    // The CRC is computed over the payload only, between the sequence byte and the two CRC
	    // bytes, the same span that buildPacket covers when sending.
	    byte data[] = new byte[responseData.length - 3];
	    System.arraycopy (responseData, 1, data, 0, data.length);
		
  		byte crc[] = computeCrc(data);
		
  		if (crc[0] != responseData[responseData.length - 2] || crc[1] != responseData[responseData.length - 1]) {
  	 			// A bad frame is NAKed and read again, up to three times. On the fourth failure it
  	 			// is ACKed anyway so the device moves on, and that frame's data is dropped.
  	 			if (retryCount >= 3) {
  		 	 		sendAck(responseData[0], out, in);
  	 				retryCount = 0;
  	 				hasNextPacket = hasMorePackets(sequenceNo);
  	 			} else {
  	 				sendNak(responseData[0], out, in);
  	 				retryCount++;
  	 				hasNextPacket = true;
  	 			}
  	 			if(help )Log.d( TAG, "CRC Failed : " + packetCount);
  	 		} else {

  	 			sendAck(responseData[0], out, in);
  	 			retryCount = 0;
  	 			if(help )Log.d( TAG, "CRC OK : " + packetCount);
  	 			byte chainFlag = responseData[1];
  	 			// The loop continues unless the control byte is CONTINUE_FLAG_A or
  	 			// CONTINUE_FLAG_B. A payload starting with END_FLAG always forces one more read.
  	 			hasNextPacket = hasMorePackets(sequenceNo) || chainFlag == END_FLAG;

  	 			if (chainFlag != END_FLAG)
  	 			{
  	 				// temp is the payload without the sequence byte and CRC. For a 20-byte
  	 				// unstuffed frame it holds bytes 1 to 17, which is 17 bytes.
  	 				byte temp[] = new byte[responseData.length - 3];
  	 				System.arraycopy(responseData, 1, temp, 0, temp.length);

  	 			if (sequenceNo != LAST_PACKET_FLAG) {
  	 				packetCount++;
  	 				buffer.appendBytes(temp);
  	 				// Uses totalSize from the most recent processPacket call, so the first frame
  	 				// of a reply still sees the previous reply's size.
  	 				FPS.packetCount = (totalSize / 1024) + 1;
  	 				FPS.packetIndex = packetCount;
  	 				templateData = temp;
  	 				// processPacket runs here only for its side effects: totalSize and, when flag
  	 				// is false, fpTemplate and quality. Its return value is dropped.
  	 				processPacket(temp, true, flag);
					
  	 			} else {
  	 				// A LAST_PACKET_FLAG frame goes into the local buffer through processPacket
  	 				// and does not change templateData, so the returned payload comes from an
  	 				// earlier frame.
  	 				buffer.appendBytes(processPacket(temp, true, flag));
  	 				packetCount = 1;
  	 			}
  	 		  }
			
		}

  	}while(hasNextPacket);
	
  	asyncReady = false;
	if(help)Log.d( TAG,  "recvResponse1 asyndata liblog1" + asyncReady);
  	}
  	catch (Exception e) {
  		if(help )
  		{
  			Log.e( TAG, ">>> >> > IOException in l_recvResponseData1 " + e);
  			e.printStackTrace();
  		}
  		// Any failure drops the parsed template and quality and returns null. Upstream, null
  		// becomes FAILURE in captureTemplate, enrollTemplate and verifyTemplateOnDevice.
  		lastFrame = null;
  		fpTemplate = null;
  		quality = 0;
  		asyncReady = false;
  		return null;
  	}
	
  	asyncReady = false;
	if(help )Log.d( TAG,  "recvResponse1 asyndata liblog2" + asyncReady);
  	response = templateData;
  	
   	return response;
   }
   
  /************************************sendCommand***********************************************/

   	// send the command to the device and read the given number of response bytes
   	private byte[] sendCommand(String pattern,byte command[], byte expectedBytes, OutputStream out, InputStream in) {

   		// expectedBytes is a byte, so at most 127 reply bytes can be requested. 0 only sends and
   		// returns null. Any exception, whether on the write or a read, is logged and also gives
   		// null.
   		byte buffer[] = null;
   		ByteBuffer tempBuffer = new ByteBuffer();
   		
   		try 
   		{
   			out.write(command);
   			out.flush();
   			if(help )Log.e( TAG, ">>>>>>> Sent Length: " + command.length); 
   			if(help )Log.e( TAG, "Sent data : " + HexString.bufferToHex (command));
   			if (expectedBytes > 0) {
   				for (byte i = 0; i < expectedBytes; i++) {
					tempBuffer.appendByte ( (byte) in.read ());
   				}
   				buffer = tempBuffer.getBuffer ();
   				if(help )Log.d( TAG, "Response: " + HexString.bufferToHex (buffer));
   				return buffer;
   			} 
   			if(help )Log.d( TAG,  "Not reading any Response");
   		} catch (IOException e) {
	
   		if(help )Log.e( TAG,  "...Exc in Sending: " + e);

   		} catch (NumberFormatException e) {

             if(help )Log.e( TAG,  "...no excep Exc in Sending: " + e  );

   		} catch (Exception e) {
   			if(help )Log.e( TAG,  "...Exception Caught " + e);

   		}
   		return buffer;
   	}
 
   /************************************buildVerifyCommand************************************************/
   	private byte[] buildVerifyCommand(Vector v, byte packetSeqNo, FpsConfig config) {
   	
  	if(help )Log.d( TAG, "Inside verify FP ");
	if(help )Log.d( TAG, "v: " + v);
   
  		byte command[] = null;
  		// Each template is wrapped as templatePrefix, a little-endian length, then the template: 8 + len
  		// bytes. The frame is STX, 0x61, sequence, 0x20, two length bytes, header, the wrapped
  		// templates and the CRC. Everything from the sequence byte through the CRC is stuffed, and
  		// the frame ends with ESC ETX.
  		byte ISOTemplates[][] = new byte[v.size()][];
  		byte header[] = new byte[8];
  		header[2] = 0x05;
  		header[5] = 0x3F;
  		byte templatePrefix[] = { 0x40, 0x02, 0x00, (byte) 0xFF, 0x01, 0x6E };
  		byte lengthBytes[] = null;
  		byte temp[];
  		
  		int templatesLength = 0;
   
  			for (int i = 0; i < v.size(); i++) {
  			temp = (byte[]) v.elementAt(i);
			if(help )Log.d( TAG,  "template is : " + HexString.bufferToHex (temp));
  			
  				int tempLength = temp.length;
			if(help )Log.d( TAG, "Int to Hex " + Integer.toHexString (temp.length));
			if(help )Log.d( TAG , "template length is : " + tempLength);
   
  			lengthBytes = toLengthBytes(tempLength, false);
			if(help )Log.d( TAG , "template size is : " + HexString.bufferToHex (lengthBytes));
			// templatesLength totals every wrapped template, each being 8 bytes of prefix and
			// length plus its data: two templates of 100 and 200 bytes give 108 + 208 = 316.
			templatesLength += tempLength + 8;

			ISOTemplates[i] = new byte[tempLength + 8];
			ISOTemplates[i][0] = templatePrefix[0];
			ISOTemplates[i][1] = templatePrefix[1];
			ISOTemplates[i][2] = templatePrefix[2];
			ISOTemplates[i][3] = templatePrefix[3];
			ISOTemplates[i][4] = templatePrefix[4];
			ISOTemplates[i][5] = templatePrefix[5];
			ISOTemplates[i][6] = lengthBytes[0];
			ISOTemplates[i][7] = lengthBytes[1];
			System.arraycopy(temp, 0, ISOTemplates[i], 8, tempLength);
			if(help )Log.d( TAG, "data in loop  is : " + HexString.bufferToHex (ISOTemplates[i]));
			lengthBytes = toLengthBytes(ISOTemplates[i].length, false);
			if(help )Log.d( TAG , "templatesize2  is : " + HexString.bufferToHex (lengthBytes));

   			}
    
  		// header layout: byte 0 is the timeout, byte 2 is 0x05, byte 5 is 0x3F, and bytes 6-7 hold the
  		// length left in lengthBytes by the last loop pass, the size of the last wrapped template.
  		// verifyTemplateOnDevice always passes exactly one template.
  		header[0] = config.getTimeOut ();
  		if(help )Log.d( TAG, "Verify time out is : " + config.getTimeOut ());
  		header[1] = 0x00;
  		header[6] = lengthBytes[0];
  		header[7] = lengthBytes[1];
  		if(help )Log.d( TAG, "templatePrefix loop  is : " + HexString.bufferToHex (templatePrefix));
  		// The body after the 6-byte head is 8 bytes of header plus templatesLength, stored low byte at [4] and
  		// high byte at [5]. Example with one 4088-byte template: templatesLength is 4096, the field is 4104 =
  		// 0x1008 and is written as 0x08, 0x10, and commandBytes holds 4096 + 16 = 4112 bytes.
  		lengthBytes = toLengthBytes(templatesLength + 8, true);

  		if(help )Log.d( TAG, "totlen  is : " + HexString.bufferToHex (lengthBytes));

  		byte commandBytes[] = new byte[templatesLength + 6 + 10];
  			
		if(help )Log.d( TAG, "findata  length is : " + commandBytes.length);

  		commandBytes[0] = STX;
  		commandBytes[1] = FP_COMMAND;
  		commandBytes[2] = packetSeqNo;
  		commandBytes[3] = 0x20;
  		commandBytes[4] = lengthBytes[1];
  		commandBytes[5] = lengthBytes[0];

		if(help )Log.d( TAG, "HERD2  length is : " + HexString.bufferToHex (header));

		System.arraycopy(header, 0, commandBytes, 6, header.length);

		if(help )Log.d( TAG, "findata  is : " + HexString.bufferToHex (commandBytes));
		
		// count starts after the 6-byte head and 8-byte header and ends at 14 + templatesLength,
		// which is where the CRC is written.
		int count = 14;
		for (int i = 0; i < v.size(); i++) {
   			System.arraycopy(ISOTemplates[i], 0, commandBytes, count,
   			ISOTemplates[i].length);
   			count += ISOTemplates[i].length;
   			}
   
  			if(help )Log.d( TAG , "findata  is :" + HexString.bufferToHex (commandBytes));

   	byte crc[] = null;
   	try {

   			// The CRC input is bytes 3 to count - 1, from the 0x20 after the sequence number
   			// through the last template byte. As in buildPacket, the sequence number is left out.
   			byte crcInput[] = new byte[(count - 3)];
   			System
   			.arraycopy(commandBytes, 3, crcInput, 0, crcInput.length);
   			crc = computeCrc(crcInput);
   	} catch (Exception e) {
   			if(help )Log.d( TAG, "Exc : " + e);
   		
   		System.out.println("Exc :" + e);
   	}
   
  		commandBytes[count] = crc[0];
  		commandBytes[count + 1] = crc[1];
   

  		// Copies from the sequence number through the CRC: indices 2 to count + 1 inclusive, which
  		// is exactly count bytes because count = 14 + templatesLength.
  		byte crcInput[] = new byte[(count)];

  		System.arraycopy(commandBytes, 2, crcInput, 0, crcInput.length);

  		byte stuffBytes[] = stuffBytes(crcInput);

  		// The stuffed bytes sit between a fresh STX 0x61 head and an ESC ETX tail. The unstuffed
  		// head built above is used only for the CRC and for copying.
  		command = new byte[stuffBytes.length + 4];
  		System.arraycopy(stuffBytes, 0, command, 2, stuffBytes.length);
  		command[0] = STX;
  		command[1] = FP_COMMAND;
  		
  		command[command.length - 2] = ESC;
  		command[command.length - 1] = ETX;
  		
   		return command;
   		}
   		
/*********************************************verifyTemplates*************************************/   	
   	// Function to perform verification on device
   	private byte[] verifyTemplates(Vector v, OutputStream out, InputStream in, FpsConfig config) throws Exception {
   	
  		byte[] response = null;
  		// The command is built with the current sequenceNumber, and the acknowledgement is checked
  		// against that same value. flushJunkData in between does not touch it.
  		byte verifyCommand[] = buildVerifyCommand(v, sequenceNumber, config);
  		flushJunkData();
		
		if(help )Log.d( TAG, "Verify FP Command: " + HexString.bufferToHex (verifyCommand));
		
		// isVerifyFP true makes processPacket skip template extraction, so fpTemplate is left
		// alone by a verify.
		response = processPacketsAndReceive(new byte[][] { verifyCommand }, sequenceNumber, out, in, true);
   		return response;
   		
   	}

   	
   /************************************copyTemplate***************************************/	
   
   private byte[] copyTemplate(byte[] templateData) {

   		// Returns a fresh array with the same bytes, so later changes to the caller's array do not
   		// reach the request. A null argument throws NullPointerException.
   		byte template[] = new byte[templateData.length];
   		System.arraycopy(templateData, 0, template, 0, template.length);
   		if(help )Log.d( TAG,  "Template: " + HexString.bufferToHex (template));
   		return template;
   }
   
   /***************************************processPacket*******************************************/
   
//   Function to process packet to get template data
   private byte[] processPacket(byte[] data, boolean isFpTemplate, boolean isVerify) {

   	// Reads the payload size and, unless isVerify is set, copies into fpTemplate the template that
   	// follows the marker FF FF FF FF 6E within the first 20 bytes, using the two little-endian
   	// length bytes after the marker. With isFpTemplate false it also trims data to start after the
   	// template's trailer and returns that; otherwise data comes back unchanged. Exceptions are
   	// swallowed and data is returned as it stands.
   	try {
   			byte sz[] = new byte[2];
   			// The size is little-endian at bytes 1-2. With byte 1 = 0x0C and byte 2 = 0x04 it
   			// reads 0x040C = 1036, so packetCount becomes 1036 / 1024 + 1 = 2.
   			sz[0] = data[2];
   			sz[1] = data[1];
   			totalSize = Integer.parseInt(HexString.bufferToHex(sz),16);
   			if(help )Log.d( TAG, "ProcessPacket totalSize : " + totalSize);
   	packetCount = (totalSize / 1024) + 1;
   	packetIndex = 1;

  		if (!isVerify) {
   	 			String Quality;
  			// The hex text has two characters per byte, so the marker's character index plus its
  			// 10 characters, halved, is the byte offset just after it. A marker starting at byte 3
  			// gives (6 + 10) / 2 = 8.
  			int pos = (HexString.bufferToHex (data, 0, 20).indexOf ("FFFFFFFF6E") + 10) / 2;
			if(help )Log.e( TAG, "ProcessPacket offset : " + pos);
  			
			if(help )Log.e( TAG, "ProcessPacket Data Length: " + data.length);
		    if(help )Log.e( TAG, "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
  			if(help )Log.d( TAG, "ProcessPacket Data at offset : " + HexString.bufferToHex (data, pos, 20));
   
   				fpTemplate = new byte[readLengthField(data, pos, false)];
   				pos += 2;
				
  				System.arraycopy(data, pos, fpTemplate, 0, fpTemplate.length);

				if(help )Log.e( TAG, "ProcessPacket Current offset : " + pos);
  				if(help )Log.e( TAG, "ProcessPacket Current fpTemplate Length : " + fpTemplate.length);
				if(help )Log.d( TAG, "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
			
				// Byte 26 of the extracted template replaces the frame-based quality value that
				// the receive loop computed.
				Quality = String.format("%X", fpTemplate[26]);
				quality = fpTemplate[26];
   		
  			if (!isFpTemplate) {
  				if(help )Log.e( TAG, "ProcessPacket Current Quality : " + Quality +", Val: " + fpTemplate[26] );
   
  				pos = pos + fpTemplate.length;
				
  				// check for the end of template tag (0x000A)
  				if (data[pos + 7] == (byte) 0x00 && data[pos + 8] == (byte) 0x0A)
	{
	// When the end tag sits at pos + 7, data restarts at that tag; otherwise it restarts 3 bytes
	// after the template.
	pos += 7;
  	}
	else
	{
	pos += 3;
  	}

	byte label[] = new byte[12];
  	System.arraycopy(data, pos, label, 0, label.length);
 
	// data becomes the tail starting at pos, and the method returns that tail in place of the
	// input.
	byte newData[] = new byte[data.length - pos];
	System.arraycopy(data, pos, newData, 0, newData.length);
	data = newData;
  
	}
	
	}                     
            
 		} catch (Exception e) {
 			if(help )
 			{
  				Log.e( TAG, "Ignore Exception during verify template ");
  				Log.e( TAG, "Exception in ProcessPacket " + e);
				e.printStackTrace();
 			}
  		}
   		return data;
   }
   
/*****************************************sendPackets****************************************/
//		Function for send packets
   private byte[] sendPackets(byte[][] allPackets, byte ack, OutputStream out, InputStream in) throws Exception {
   
   		// Used for image capture. Each packet is written, fpTemplate is emptied, and the reply is
   		// read through receiveTemplateResponse. Only the last packet's reply is returned, and the
   		// only caller passes one packet. ack is the sequence number the command carries.
   		for (int i = 0; i < allPackets.length; i++) {
   		byte[] packet = allPackets[i];
   		out.flush();
		out.write(packet);
  			fpTemplate = new byte[0];
  			// The reply is read only after a matching acknowledgement. Otherwise null is
  			// returned.
  			if (checkAckFor(ack,in))
  			lastResponse = receiveTemplateResponse(out,in);
  			else
  			lastResponse = null;
			
  		}
  		return lastResponse;
   }
   
   /***************************************processPacketsAndReceive*****************************************/
   
   // Function to process packet and receive response from device
   private byte[] processPacketsAndReceive(byte[][] allPackets, byte ack, OutputStream out, 
  				InputStream in, boolean isVerifyFP) throws Exception {
   		// Follows the same send-and-wait pattern as sendPackets, with a 50 ms pause before each
   		// write, and reads replies through receiveResponse. isVerifyFP decides whether
   		// processPacket extracts a template.
   		for (int i = 0; i < allPackets.length; i++) {
			if(help )Log.e( TAG,  "Packet i: " + i + "\n" + HexString.bufferToHex (allPackets[i]));
   		byte[] packet = allPackets[i];
   		out.flush();
  			SystemClock.sleep(50);
  			out.write(packet);

   		if (checkAckFor(ack,in)) {
			if(help )Log.d( TAG,  "ack rcvd");
  			lastResponse = receiveResponse(out, in, isVerifyFP);
   			
   			} else
   			lastResponse = null;
   			}
   		return lastResponse;
   }

  /***********************************captureCompressedImage*********************************************/

   	private int captureCompressedImage(OutputStream out, InputStream in, byte imageData[], FpsConfig config) {

   	// Captures a compressed image into imageData and returns its length or a negative code. A
   	// timeout outside 0..120 gives PARAMETER_ERROR, a null reply gives -1, 0xFA at reply byte 6
   	// gives TIME_OUT, and a buffer too short for the reply gives PARAMETER_ERROR. This path does
   	// not store its result in returnCode.
   	byte[] data;
   	int len = -1;
   	if(help )Log.d(TAG, "FP1 ");
   	captureInProgress = true; // selects the compressed image command

	if( config.getTimeOut () >= 0 && config.getTimeOut () <= 120 )
	{
		try {
	   		if( config.getTimeOut () > 0 )
		   	{
		    		imageCommandBytes[4] = config.timeOutCode;
		   	}
		   	else
		   	{
		    		imageCommandBytes[4] = 0;
		   	}

			data = getImageCommand(out, in);
   			if (data == null) {
   				if(help )Log.e( TAG, "Exception occoured in l_getFpImage_new ");
   				imageBuffer = new ByteBuffer();
   				imageMode = CaptureMode.INVALID_MODE;
	 			return len;
   			}
   			if (help && data != null && data.length > 7) {
				Log.d(TAG,  "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(data, 0, 7));
   			}

   			if (HexString.bufferToHex(data, 6, 1).equalsIgnoreCase("FA")) {
   				if(help )Log.d(TAG, "Capture FPS with image compressed Timeout");
   			    imageBuffer = new ByteBuffer();
   			    imageMode = CaptureMode.INVALID_MODE;
   			    return TIME_OUT;
   			}
   			if(help )Log.d(TAG, "Capture FPS with image compressed Success");
   		    imageMode = CaptureMode.Compresed_Mode;
		} catch (Exception e) {
   			if(help )Log.d(TAG,  "Exception occoured in iGetCmpImg ");
   			e.printStackTrace();
			imageMode = CaptureMode.INVALID_MODE;
   			return len;
		}
		try {
			if(help )Log.d(TAG, "continuing frm here am in try 2 " + data.length);
   			// The reply is copied to the start of imageData. An array shorter than the reply
   			// throws and gives PARAMETER_ERROR, while a longer one keeps its old bytes past the
   			// copied part.
   			System.arraycopy(data, 0, imageData, 0, data.length);
		} catch (Exception e) {
   			e.printStackTrace();
   			if(help )Log.d(TAG,  "Parameter Error  ARRAY OUT BOUND");
   			return PARAMETER_ERROR;
		}
		if (help && data != null && data.length > 10) {
			Log.d(TAG, " recv fps capture final data " + HexString.bufferToHex (imageData, 0, 10));
		}
   		len = data.length;
	}
	else
	{
	    if(help )Log.d(TAG,  "Parameter error");
   	    imageMode = CaptureMode.INVALID_MODE;
	    len = PARAMETER_ERROR;
	}
   	return len;
   }

  /***********************************captureUncompressedImage*********************************************/
  
   	private int captureUncompressedImage(OutputStream out, InputStream in, byte imageData[], FpsConfig config) {
   	
    	byte[] data;
   	// The flow matches captureCompressedImage. In addition, any exception anywhere in the body
   	// returns -1 with imageMode reset.
   	captureInProgress = false; // selects the uncompressed image command
   	int len = -1;
   	try {
	
		if( ( ( (config.getTimeOut () >= 0 && config.getTimeOut () <= 120) == true) ))
		{
	   		if( config.getTimeOut () > 0 )
		   	{
		    		imageCommandBytes[4] = config.timeOutCode;
		   	}
		   	else
		   	{
		    		imageCommandBytes[4] = 0;
		   	}

			data = getImageCommand(out, in);
   		if (data == null) {
   			if(help )Log.e( TAG, "Exception occoured in uncmp l_getFpImage_new ");
   			imageBuffer = new ByteBuffer();
   			imageMode = CaptureMode.INVALID_MODE;
	 		return -1;
   			}
   		else {
   			if (help && data != null && data.length > 7) {
					 Log.d(TAG,  "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(data, 0, 7));
   			}

   			if (HexString.bufferToHex(data, 6, 1).equalsIgnoreCase("FA")) {
   				if(help )Log.d(TAG, "Uncompressed Enroll FPS Timeout");
   		        imageMode = CaptureMode.Uncompressed_Mode;
   			    imageBuffer = new ByteBuffer();
   			    imageMode = CaptureMode.INVALID_MODE;
   			    return TIME_OUT;
   			}
   			else
   			{
   				if(help )Log.d(TAG, "Uncompressed Enroll FPS Success");
   		        // bGetMinutiaeData then returns fpTemplate. processPacket fills it only when a
   		        // LAST_PACKET_FLAG frame arrived; otherwise it stays the empty array sendPackets
   		        // set, and FAILURE results.
   		        imageMode = CaptureMode.Uncompressed_Mode;
   			}
   		 	}
   			try {
   			System.arraycopy(data, 0, imageData, 0, data.length);
   			} catch (Exception e) {
   			e.printStackTrace();
   			if(help )Log.d(TAG,  "Parameter Error  ARRAY OUT BOUND");
   			return PARAMETER_ERROR;
   			}
   			if(help )Log.d(TAG,  "recv fpscapture"+HexString.bufferToHex (imageData,0,data.length));
   			len = data.length;

		}
		else
		{
	        if(help )Log.d(TAG,  "Parameter error");
   	        imageMode = CaptureMode.INVALID_MODE;
		    	return PARAMETER_ERROR;
		}
   			
   	} catch (Exception e) {
   		if(help )
   		{
   			Log.d(TAG,  "Exception occoured iGetUncmpImg  " + e);
   			e.printStackTrace();
   		}
		imageMode = CaptureMode.INVALID_MODE;
   		return -1;
   		}
   			return len;
   }

/*********************************sendNak**********************************************************/
   
// Function to send negative acknowledgment to device
   
 private void sendNak(byte packetSeqNo, OutputStream out, InputStream in) throws Exception {
   			
  	// The NAK has the same shape as the ACK but with 0x64 as the second byte. After sending it,
  	// the receive loops keep hasNextPacket true and read the next frame.
  	byte nak[] = buildNakCommand(packetSeqNo);
  	out.flush();
  	out.write(nak);

   } 

  /**************************buildAckCommand****************************************************/

   private byte[] buildAckCommand(byte packetSeqNo) throws Exception {
   	// A sequence number of 0x11, 0x13 or ESC is sent as two bytes, so 0x11 becomes 1B 12 and the
   	// acknowledgement grows from three bytes to four.
   	byte stuffedSeqNo[] = stuffByte(packetSeqNo);
   	byte command[] = new byte[stuffedSeqNo.length + 2];
   	command[0] = STX;
   	command[1] = 0x62;
   	System.arraycopy(stuffedSeqNo, 0, command, 2, stuffedSeqNo.length);
   	return command;
   }

  /**************************getImageCommand****************************************************/

   // send the command to capture an image
   private byte[] getImageCommand(OutputStream out, InputStream in) throws Exception {
  	// sequenceNumber is read twice here with nothing changing it in between, so the command and
  	// the acknowledgement check both use the same value. checkAckFor advances it only after
  	// matching.
  	byte command[] = buildImageCommand(sequenceNumber);
  	flushJunkData();
  	if(help )Log.e( TAG, "The Command is :\n" + HexString.bufferToHex (command));
  	return sendPackets(new byte[][] { command }, sequenceNumber, out, in);
   }
 
  /**************************extractTemplate****************************************************/
   
//Function to extract template data from response
   private byte[] extractTemplate(byte[] data) {

   	// Expects a 12-byte header with a little-endian body length at bytes 10-11. With 2C 01 there
   	// the length is 300, and bytes 12 to 311 are returned. An array too short for that length
   	// throws.
   	byte template[] = null;
   	int sz1 = readLengthField(data, 10, false);
	if(help )Log.d( TAG, "Length is " + sz1);

  		template = new byte[sz1];
  		System.arraycopy(data, 12, template, 0, template.length);
		if(help )Log.d( TAG, "Template: " + HexString.bufferToHex (template));
  
  		return template;
   }

  /*************************************sendFpPackets****************************************************/
   
   // Function for send fp packets

   private byte[] sendFpPackets(byte[][] allPackets, byte ack,OutputStream out, InputStream in) throws Exception {

   // Used by the match request. Replies go through receiveCaptureResponse, which returns the last
   // raw frame rather than a parsed payload.
   for (int i = 0; i < allPackets.length; i++) 
   {
     if(help )Log.d( TAG,  "resp12 and 13 ");
   	 byte[] packet = allPackets[i];
   	 out.flush();
		if(help )Log.e( TAG, "SendFpPackets Command :\n" + HexString.bufferToHex (packet));
   	 out.write(packet);
   	 if (checkAckFor(ack,in)) 
	 {
   	    lastResponse = receiveCaptureResponse(out, in);
   	 }
   	 else
   	    lastResponse = null;
   	 }
   	return lastResponse;
   	}
/*********************************receiveCaptureResponse**************************************************/
// Function to receive capture response from device

   private byte[] receiveCaptureResponse(OutputStream out, InputStream in) throws Exception {
  		// Reads frames the same way as receiveResponse, but without finger position or quality
  		// handling. It returns the last frame read, still stuffed and framed, which
  		// sendVerifyMatchPackets unstuffs and indexes directly. Exceptions are rethrown to the
  		// caller.
  		byte [] response = null;
  		boolean hasNextPacket = false;
  		responseComplete = false;
  		ByteBuffer buffer = new ByteBuffer();
  		int packetCount = 0;
  		retryCount = 0;
   		try {
   		do
   		{
   			response = readFrame(STX, ETX, in);

   			if (response.length == 0 || response == null) {
   			throw new RuntimeException("Not able to receive Sagem Response");
   			}
			if(help ) Log.d( TAG, "Got STX & ETX ");
			if(help )Log.d( TAG, "Respnse " + HexString.bufferToHex(response));

   			byte sequenceNo = response[1];

  			byte data[] = new byte[response.length - 4];
  			System.arraycopy (response, 2, data, 0, data.length);

  			data = unstuffBytes (data);

  			byte responseData[] = new byte[data.length - 3];
  			System.arraycopy (data, 1, responseData, 0, responseData.length);

  			byte crc[] = computeCrc(responseData);
		
  			if (crc[0] != data[data.length - 2] || crc[1] != data[data.length - 1]) {
  				if (retryCount >= 3) {
  					sendAck(data[0], out, in);
  					retryCount = 0;
  					hasNextPacket = hasMorePackets(sequenceNo);
  				} else {
  					sendNak(data[0], out, in);
  					retryCount++;
  					hasNextPacket = true;
  				}
   			} else {
  	 			sendAck(data[0], out, in);
  				retryCount = 0;
  				byte chainFlag = data[1];
  				hasNextPacket = hasMorePackets(sequenceNo)
  					|| chainFlag == END_FLAG;
  				if (chainFlag != END_FLAG) {
  					byte temp[] = new byte[data.length - 3];
  					System.arraycopy(data, 1, temp, 0, temp.length);

  					if (sequenceNo != LAST_PACKET_FLAG) {
  						packetCount++;
   						buffer.appendBytes(temp);
  	 					FPS.packetCount = (totalSize / 1024) + 1;
  						FPS.packetIndex = packetCount;
  					} else {
  						packetCount = 1;
  						// A LAST_PACKET_FLAG frame also sets fpTemplate and quality through
  						// processPacket, since both of its flags are false here.
  						buffer.appendBytes(processPacket(temp, false, false));
  					}
  				}
   			}
  
  		} while(hasNextPacket);
  		return response;
  		} catch (Exception e) {
   			throw e;
   		}
   }
   	
/***************************************unstuffBytes**********************************/
   
   private static byte[] unstuffBytes(byte[] input) 
   {
  		// Reverses stuffBytes: 1B 12 becomes 11, 1B 14 becomes 13, and 1B 1B becomes 1B. An ESC
  		// followed by any other byte drops both, which is how a trailing ESC ETX disappears when a
  		// whole frame is unstuffed. A lone ESC at the very end throws inside the try, and the
  		// output stops there.
  		ByteBuffer buffer = new ByteBuffer();

   		try {

  		for (int i = 0; i < input.length; i++) {
  	 		switch (input[i]) {
  			case ESC:
  			switch (input[i + 1]) {

  			case (byte) 0x12:
  			buffer.appendByte ((byte) 0x11);
  			break;

  			case (byte) 0x14:
  			buffer.appendByte ((byte) 0x13);
   			break;

  			case (byte) 0x1B:
   			buffer.appendByte (ESC);
  			break;
  	 		}
  			i++;
  				break;
    
  			default:
  				buffer.appendByte(input[i]);
  	 			break;
   		}
   		}
  
   		} catch (Exception e) {
  			if(help )Log.d( TAG,  "Exception while unstuffing: " + e);
   }
  		return buffer.getBuffer ();
  } 
  
/*********************************stopJunkTimer**********************************************/
   
   	private void stopJunkTimer()
   	{
   		try
   		{
   			if(help )Log.i( TAG, "Cancel Junk Timer.........");
   			// junkFlushed is set last, which also makes a still-running drain thread stop at its
   			// next check.
   			// The timer task may have stopped the thread already, and flushJunkData stops twice
   			if (junkThread != null)
   				junkThread.interrupt();
   			junkThread = null;
   			if (junkTimer != null)
   				junkTimer.cancel();
   			junkTask = null;
   			junkTimer = null;
   			junkThread = null;
   		
   			junkFlushed = true;
   		
   		}
   		catch(Exception e)
   		{
   			returnCode = FAILURE;
   		}
   	}
   
  /*********************getTemplateCommand********************************************************/
   
// send the command to get the templates
   private byte[] getTemplateCommand(OutputStream out, InputStream in, int noOfFinger) throws Exception {
   
  	// On the template capture path the command uses the shared sequence number and goes through
  	// processPacketsAndReceive with isVerifyFP false, so processPacket extracts fpTemplate and
  	// quality from the reply.
  	byte[] command = buildTemplateCommand(sequenceNumber, noOfFinger);
  	flushJunkData();
  	if(help )Log.e( TAG, "Command is : " + HexString.bufferToHex (command));
  	return processPacketsAndReceive(new byte[][] { command }, sequenceNumber, out, in, false);
   }
 
   
   private static boolean hasMorePackets(byte controlCode) {
   // Returns false only for CONTINUE_FLAG_A (0xA1) or CONTINUE_FLAG_B (0xE1). Every other control
   // byte, LAST_PACKET_FLAG included, keeps a reply loop reading.
   boolean hasMorePackets = false;
   hasMorePackets = controlCode != CONTINUE_FLAG_A && controlCode != CONTINUE_FLAG_B;
   return hasMorePackets;
   }

   /***************************************buildNakCommand*****************************************/
   
// Function for building nak command
 
   private byte[] buildNakCommand(byte packetSeqNo) throws Exception {
   	// Built like the ACK, so a stuffed sequence byte makes the NAK four bytes long.
   	byte stuffedSeqNo[] = stuffByte(packetSeqNo);
   	byte command[] = new byte[stuffedSeqNo.length + 2];
   	command[0] = STX;
   	command[1] = 0x64;
   	System.arraycopy(stuffedSeqNo, 0, command, 2, stuffedSeqNo.length);
   	return command;
   }
   
  /*******************************************createJunkTimerTask*******************************************************/
   
   private TimerTask createJunkTimerTask ()
   {
    	// The task receives this instance, so it can reach package-visible fields such as
    	// junkFlushed and junkThread.
    	return (new FpsInterruptTask (this));
   }
 
   /**
    * Polls inStream.available() every 50 ms. When bytes show up it waits 25 ms more and reads that
    * many into a throwaway array, repeating until junkFlushed is true or an exception ends the
    * run.
    */
   class JunkFlushThread extends Thread {
   
   	/**
   	 * The constructor is private, so instances come only from FPS code, through startJunkTimer.
   	 */
   	private JunkFlushThread() {
   	}
   
   	// reads and discards whatever arrives until the flush is marked done
   	@Override
   	public void run() {
   
   	try {
   
   	if(help )Log.e( TAG, "Checking the JUNK availability.......!");

   	while (true) {
   	int i = 0;
   	do {
   			if(help )Log.i( TAG , "Check availability : " + i);
   		synchronized (inStream) {
   			i = inStream.available();
   		}
   			if(help )Log.i( TAG , "Current JUNK availabile : " + i);
   	
   	SystemClock.sleep(50);

  	} while (i == 0 && !junkFlushed);
  
   	SystemClock.sleep(25);
	
  	if(help )Log.i( TAG,  "toWaitForJunkAvailability: " + junkFlushed);
   			
  	// junkFlushed is checked again after the short sleep, so a flush that ended meanwhile stops
  	// the thread before it reads anything.
  	if (junkFlushed) {
  		if(help )Log.i( TAG,    "Just another try to kill the thread..!");
  	break;
  	}
   	if (i > 0 && !junkFlushed) {
  		byte junk[] = new byte[i];
  		int n;
  		synchronized (inStream) {
  		// read may return fewer than i bytes. The rest are picked up on a later pass, since the
  		// outer loop keeps running.
  		n = inStream.read(junk);
  		}
  		if(help )Log.i( TAG,  "Something Junk is Available.......: " + i + ", and read: " + n);

  	}

   	SystemClock.sleep(50);
   	}
   	} catch (Exception e) {
   	if(help )Log.e( TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

   	// An exception ends the drain and sets junkFlushed, which releases flushJunkData's wait.
   	junkFlushed = true;
   	e.printStackTrace();
   	}
   
   super.run();
   }
   }
  /**********************************stuffBytes*****************************************/
   // byte stuffing to be done before sending
   
   private static byte[] stuffBytes(byte[] input) {
   	// The output is sized exactly by countStuffedLength, so n ends at output.length. For example,
   	// 05 11 1B becomes 05 1B 12 1B 1B.
   	byte output[] = new byte[countStuffedLength(input)];
   	int n = 0; 
   	try {
  	
   	for (int i = 0; i < input.length; i++) {
  		switch (input[i]) {
  			case 0x11:
  			output[n] = ESC;
  			n++;
  			output[n] = 0x12;
  			n++;
   				break;
    
  			case 0x13:
  			output[n] = ESC;
  			n++;
  			output[n] = 0x14;
   			n++;
  			break;
  	 	case ESC:
  			output[n] = ESC;
  			n++;
  			output[n] = ESC;
  			n++;
  			break;
   
  			default:
  			output[n] = input[i];
  			n++;
  			break;
   		}
   			}
  
  		} catch (Exception e) {
  		}
  		return output;
   }
   
   /*********************startJunkTimer*****************************************/
   
   private void startJunkTimer()
   {
   	try
   	{ if(help)
   	  Log.i( TAG, "Start Junk Timer.........");
   	  // The drain thread starts before the timer is scheduled. If anything here throws, FAILURE is
   	  // recorded but flushJunkData still waits on junkFlushed.
   	  junkThread = new JunkFlushThread();
   	  junkThread.start();
   	  junkTimer = new Timer ();
   	  junkTask = createJunkTimerTask();
   	  junkTimer.schedule (junkTask, junkTimeoutMs);
   	}
   	catch(Exception e)
   	{
   		returnCode = FAILURE;
   	}
   }
   /***************************************stuffByte****************************************/
   
   private static byte[] stuffByte(byte input) 
   {
  		byte output[] = stuffBytes(new byte[] { input });
		return output;
   }

  /******************************countStuffedLength***********************************************/
   private static int countStuffedLength(byte[] input) {
   // 0x11, 0x13 and ESC each take two bytes once stuffed
   	int slength = input.length;
   	for (int i = 0; i < input.length; i++) {
   			switch (input[i]) {
  				case 0x11:
  				case 0x13:
  				case ESC: {
   				slength++;
   				}
  				break;
  	 		}
   		}
  		return slength;
   	}
   /**********************************cancelCaptureTimer**********************************************/
     
   final void cancelCaptureTimer()
   {
  	try
  	{
   		captureTimer.cancel ();
  		captureTask = null;
  		captureTimer = null;
   		if(help )Log.d( TAG,  "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
  	}
   	catch(Exception e)
  	{
  		returnCode = FAILURE;
  	}
  }
    
  /**************************flushJunkData**********************************************/
   
 // Function to flush junk data from device response
   
   private void flushJunkData() {
   	// Blocks the calling thread, checking every 50 ms, until junkFlushed becomes true, then tears
   	// down the drain thread and timer and sleeps another 500 ms. junkFlushed is cleared before the
   	// thread starts so that a true left over from the previous flush cannot end this wait at once.
   	try {
  		if(help )Log.i( TAG, "FlushJunkData");

   	junkFlushed = false;
   	startJunkTimer();
   
   	while (true) {
  		if(help )Log.e( TAG, "Waiting for Junk......!");
   		SystemClock.sleep(50);
  	if (junkFlushed) {
   	break;
   		}
   	}
   
   	stopJunkTimer();
   	stopJunkTimer();
   
   	if(help )Log.i( TAG , "Just a sleep......!");

   	SystemClock.sleep(500);
   
   	} catch (Exception e) {
   	e.printStackTrace();
   }

   }
   
   /************************************createCaptureTimerTask*************************************************/
 
  	private TimerTask createCaptureTimerTask ()
   	{
   	return (new FpsTimeoutTask (this));
   	}
    
    private void reinitStreams() {
    	// Takes Setup's current streams and clears Setup's FPS flag, so later public calls do not
    	// reinitialise again until that flag is set again.
    	inStream = deviceSetup.getInStream ();
    	outStream = deviceSetup.getOutStream ();
		deviceSetup.setFpsFlag(false);
		if(help )Log.d( TAG, "IO streams FPS re initialized");
    }
    
    private void resetState()
    {
    	// Clears returnCode and the response log at the start of each verify and enroll.
    	returnCode = NO_ERROR;
    	responseLog = new String[100];
    }    
    
    /**
     * Checks run in this order: peripheral activity, then library validity, which records
     * FPS_ILLEGAL_LIBRARY in returnCode but leaves status unchanged. Setup then resets the device
     * over the current streams, once, and the licence mode is checked last. DEVICE_LIST needs a device that is
     * already verified or verifies now, which verifyDevice reports as 0x0A. FULL_VERSION and
     * DEMO_MODE pass, and any other mode gives FPS_ILLEGAL_LIBRARY.
     */
    private synchronized int checkDeviceStatus()
    {
    	// synchronized on this instance, so two threads using one FPS object cannot run the reset
    	// and device verification at the same time.
    	int status = SUCCESS;
    	if (!deviceSetup.getFpsPresent() )
    		status = FPS_INACTIVE_PERIPHERAL;
    	else
    	{
    		if ( !deviceSetup.getSdkEnabled() )
    		{
    			returnCode = FPS_ILLEGAL_LIBRARY;
    		}
    		deviceSetup.doDeviceReset(outStream, inStream);
    	
    		if ( deviceSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST )
    		{
    			if ( !deviceSetup.getInitialized() )
    			{
    				int returnVal = deviceSetup.verifyDevice(null, outStream, inStream) ;
    				if(  returnVal != 0x0A )
    					status = FPS_INVALID_DEVICE_ID;
    			}
    		}
    		else if ( deviceSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION || deviceSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE ) {}
    		else
    			status = FPS_ILLEGAL_LIBRARY;
    	}
    	
    	return status;
    }

  /************************bFpsCaptureTemplate****************************************************/
  
  public byte[] bFpsCaptureTemplate( FpsConfig config)
  {
      // Each call runs in this order: an optional stream refresh, the status check with its device
      // reset, a stream null check, a switch to MODE_2 if another mode is active, and then the
      // capture. A null result leaves the reason for iGetReturnCode.
      byte template[] = null;
      
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      
      int status = checkDeviceStatus();
      if ( status != SUCCESS )
      {
    	  returnCode = status;
      }
      else
      {
      if ((inStream != null) && (outStream != null))
      {
    	  // FPS mode is selected only when another one is active. The public methods below repeat
    	  // this check.
    	  if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
    	  {
    		  returnCode = FPS_INACTIVE_PERIPHERAL;
    	  }
    	  else
    	  {
		  // imageMode is cleared before capturing so that a failed capture cannot leave an earlier
		  // mode behind for bGetMinutiaeData.
		  imageMode = CaptureMode.INVALID_MODE;
	      template = captureTemplate(outStream, inStream, config);
    	 }
      }
      else
    	  returnCode  =  FAILURE;
      }
      return template;
  }
  
 
  /************************************bGetImageData****************************************************/
  
  public byte[] bGetImageData()
  {
	  // Returns the bytes that the last image capture gathered in imageBuffer. No image command is
	  // sent; only the status check and mode switch touch the device. Without a full licence it
	  // returns null with FPS_DEMO_VERSION.
	  byte[] imageData =null;
	  
	  	if ( !deviceSetup.getFullLicense() )
		{
		returnCode = FPS_DEMO_VERSION;
		}
	  	else
	    {
	     	
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      
      int status = checkDeviceStatus();
      if ( status != SUCCESS )
      {
    	  returnCode = status;
      }
      else
      {
    	    
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
	    	  returnCode = FPS_INACTIVE_PERIPHERAL;
	      }
	      else
	      {
	      try
	      {
		  // imageBuffer is null until the first image capture. In that case this call throws, the
		  // catch logs it, and null is returned.
		  byte[] buffer = imageBuffer.getBuffer();
	    
		  if (help && buffer != null
						&& buffer.length > 10) {
						Log.d( TAG,  "Image Data Length = " + buffer.length);
						Log.d( TAG,  "Obtained Image Data is <"
							+ HexString.bufferToHex(buffer, 0, 7)
							+ ">");
					}
		  imageData = buffer;
	      }
	      catch(Exception e)
	      {
	    	  if(help )Log.e( TAG,  "Get Image Data Exception");
	      }
	      }
      }
	    }
      return imageData;
  }
  
  /************************************bGetMinutiaeData****************************************************/
  
  public byte[] bGetMinutiaeData()
  {
    // Returns minutiae from the last capture, chosen by imageMode: fpTemplate after either image
    // capture, or templateData without its first 12 bytes after a template capture. An empty
    // fpTemplate or INVALID_MODE gives null with FAILURE.
    byte minutiaeData[] = null;
    if (help )Log.d( TAG, "bGetMinutiaeData");
    if (  !deviceSetup.getFullLicense() )
	{
	    returnCode = FPS_DEMO_VERSION;
	}
    else
    { 	
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      
      int status = checkDeviceStatus();
      if ( status != SUCCESS )
      {
    	  returnCode = status;
      }
      else
      { 
    	   
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
	    	  returnCode = FPS_INACTIVE_PERIPHERAL;
	      }
	      else
	      {
            if(help )Log.e( TAG,  "> Lcl Mode of API : " + imageMode.toString());

	if (imageMode == CaptureMode.Uncompressed_Mode) 
	{
		if(help )Log.d( TAG, "UN COMPRESSED");
		if (fpTemplate == null || fpTemplate.length == 0 )
		{
		     returnCode = FAILURE;
	    }
	    else
	    {
		minutiaeData = fpTemplate;
	    }
	} 
	else if (imageMode == CaptureMode.Compresed_Mode) 
	{
		if(help )Log.d( TAG, "COMPRESSED");
		if (fpTemplate == null || fpTemplate.length == 0 )
		{
		     returnCode = FAILURE;
		}
	    else
	    {
		minutiaeData = fpTemplate;
	    }
	} 
	else if (imageMode == CaptureMode.Template_Mode)
	{
	if(help )Log.d( TAG, "TEMPLATE");
		// Template_Mode strips a 12-byte lead from templateData, so a 312-byte payload yields 300
		// bytes.
		int Len = templateData.length;
        minutiaeData = new byte[Len - 12];
		System.arraycopy(templateData, 12, minutiaeData, 0, Len - 12);
	    if(help )Log.d( TAG,  "Inside Get minutiae data() value = " + HexString.bufferToHex (minutiaeData));
	}
	else
	{
		if(help )Log.d( TAG, "INVALID");
	    returnCode = FAILURE;
	}
      }
    }
    }
    return minutiaeData;
  }


  /************************************blGetAsyncInstance****************************************************/

  public synchronized  boolean blGetAsyncInstance()
  {
    // Reports asyncReady after the usual checks. It returns false both when the flag is clear and
    // when a check fails, so iGetReturnCode tells the two cases apart.
    boolean result = false;
    
    if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();} 
    
    int status = checkDeviceStatus();
    if ( status != SUCCESS )
    {
    	  returnCode = status;
    }
    else
    {
        
      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
      {
    	  returnCode = FPS_INACTIVE_PERIPHERAL;
      }
      else
      {
    	  result = asyncReady;
      }
    
    }
    return result;
  }
    
  /************************************iFpsVerifyMany****************************************************/

  public int iFpsVerifyMany(byte[][] bTemplates)
  {
    	// Captures a live template and matches it against bTemplates, each of which still carries
    	// its 12-byte header. It returns 1 + the matched index on a match, or a negative code.
    	// Without a full licence it returns FPS_DEMO_VERSION from the initial value.
    	int returncode = FPS_DEMO_VERSION;
    if (  !deviceSetup.getFullLicense() )
	{
	    returnCode = FPS_DEMO_VERSION;
	}
    else
    { 	
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      // checkDeviceStatus returns SUCCESS (-5) when all is well. returncode holds that status
      // first and is then overwritten by the match result.
      returncode = checkDeviceStatus();
      if ( returncode != SUCCESS )
      {
    	  returnCode = returncode;
      }
      else
      {
          
         if (  (inStream == null) || (outStream == null) )
         {
        	 returncode = FAILURE;
         	 returnCode = returncode;
         }
         else 
         {
     	       	 
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
		       returncode = FPS_INACTIVE_PERIPHERAL;
	    	   returnCode = returncode;
	      }
	      else
	   		 
	   		  returncode = verifyMatchAgainstCaptureTemplate(bTemplates, outStream, inStream);
         }
      }
    } 
    
        return returncode;
  }
  
  /************************************iFpsVerifyManyMinutiae****************************************************/

  public int iFpsVerifyManyMinutiae(byte[][] bTemplates)
  {
    	// Works like iFpsVerifyMany, but the stored templates are sent as given, without stripping
    	// a header.
    	int returncode = FPS_DEMO_VERSION;
    if (  !deviceSetup.getFullLicense() )
	{
	    returnCode = FPS_DEMO_VERSION;
	}
    else
    { 	
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      returncode = checkDeviceStatus();
      if ( returncode != SUCCESS )
      {
    	  returnCode = returncode;
      }
      else
      {
          
         if (  (inStream == null) || (outStream == null) )
         {
        	 returncode = FAILURE;
         	 returnCode = returncode;
         }
         else 
         {
     	       	 
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
		       returncode = FPS_INACTIVE_PERIPHERAL;
	    	   returnCode = returncode;
	      }
	      else
	   		 
	   		  returncode = verifyMatchMNTAAgainstCaptureTemplate(bTemplates, outStream, inStream);
         }
      }
    } 
    
        return returncode;
  }
  
  /************************************iFpsVerifyMatch****************************************************/

  public int iFpsVerifyMatch(byte bFindTemplateData[],byte[][] bTemplates)
  {
    	// Matches a supplied template against stored ones with no capture. Both must carry the
    	// 12-byte header that extractTemplate reads.
    	int returncode = FPS_DEMO_VERSION;
    if (  !deviceSetup.getFullLicense() )
	{
	    returnCode = FPS_DEMO_VERSION;
	}
    else
    { 	
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      returncode = checkDeviceStatus();
      if ( returncode != SUCCESS )
      {
    	  returnCode = returncode;
      }
      else
      {
          
        if (  (inStream == null) || (outStream == null) )
         {
        	 returncode = FAILURE;
         	 returnCode = returncode;
         }
        else 
        {
     	   
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
		       returncode = FPS_INACTIVE_PERIPHERAL;
	    	   returnCode = returncode;
	      }
	      else
	 		 returncode = verifyMatchMNTA(bFindTemplateData, bTemplates, outStream, inStream);
        }
      
      }
    } 
    
        return returncode;
  }
  
  /************************************iFpsVerifyMatchMinutiae****************************************************/

  public int iFpsVerifyMatchMinutiae(byte bFindTemplateData[],byte[][] bTemplates)
  {
    	// Matches supplied raw minutiae against stored raw minutiae, sending each copy as given.
    	int returncode = FPS_DEMO_VERSION;
    if (  !deviceSetup.getFullLicense() )
	{
	    returnCode = FPS_DEMO_VERSION;
	}
    else
    { 	
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      returncode = checkDeviceStatus();
      if ( returncode != SUCCESS )
      {
    	  returnCode = returncode;
      }
      else
      {
          
        if (  (inStream == null) || (outStream == null) )
         {
        	 returncode = FAILURE;
         	 returnCode = returncode;
         }
        else 
        {   	 
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
		       returncode = FPS_INACTIVE_PERIPHERAL;
	    	   returnCode = returncode;
	      }
	      else
	 		 returncode = verifyMatchMinutiae(bFindTemplateData, bTemplates, outStream, inStream);
        }
      }
    } 
    
        return returncode;
  }
  
  /************************************iFpsVerifyMinutiae****************************************************/

  public  int iFpsVerifyMinutiae( byte[] bMinutiaedata, FpsConfig config)
  {
	    // Verifies raw minutiae on the device by wrapping them in a 12-byte header, which
	    // verifyTemplateOnDevice strips again. Null streams or data return -1 before any device
	    // traffic. No licence flag is checked here, though checkDeviceStatus still runs.
	    int returncode = -1;
      	if ( ((inStream==null) || (outStream == null)) || (bMinutiaedata == null) )
	    {
		returnCode = returncode;
	    }
		else
		{

      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      
      returncode = checkDeviceStatus();
      if ( returncode != SUCCESS )
      {
    	  returnCode = returncode;
      }
      else
      {
    	    
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
		       returncode = FPS_INACTIVE_PERIPHERAL;
	    	   returnCode = returncode;
	      }
	      else
	      {
			byte data[] =null;
			try
			{
			// 12-byte header carrying the minutiae length (low byte first) at offset 10
			ByteBuffer buffer = new ByteBuffer();
			byte header[] = new byte[12];
			int length = bMinutiaedata.length;
			// A length of 300 (0x012C) is written as 2C at byte 10 and 01 at byte 11, which
			// readLengthField(data, 10, false) reads back as 300.
			header[10] = (byte)(length & 0xFF);
			header[11] = (byte)((length >> 8) & 0xFF);
			buffer.appendBytes(header);
			buffer.appendBytes(bMinutiaedata);
			data = buffer.getBuffer();

			}catch(Exception e)
			{
				if(help )Log.d( TAG, "The Minutae conversion error occoured");
				e.printStackTrace();
			}
					
			returncode = verifyTemplateOnDevice(outStream, inStream, data, config);		 
	      }
		}		
      }
      return returncode;
  }
  
  /************************************iFpsVerifyTemplate****************************************************/

  public  int iFpsVerifyTemplate( byte bFpdata[], FpsConfig config)
  {
	    // Verifies a template that already carries the 12-byte header with its length at bytes
	    // 10-11.
	    int returncode = -1;
      	if ( ((inStream==null) || (outStream == null)) || (bFpdata == null) )
	    {
		returnCode = returncode;
	    }
		else
		{
	
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      
      returncode = checkDeviceStatus();
      if ( returncode != SUCCESS )
      {
    	  returnCode = returncode;
      }
      else
      {
    	    
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 &&  (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
		       returncode = FPS_INACTIVE_PERIPHERAL;
	    	   returnCode = returncode;
	      }
	      else
	 	 	returncode = verifyTemplateOnDevice(outStream, inStream, bFpdata, config);
	      
		}		
      }
      return returncode;
  }
  
  /***********************************iGetCurrentFingerPosition*******************************************/

  public synchronized  int iGetCurrentFingerPosition() 
  {
    // Returns the last position byte seen in a reply, but only while asyncReady is set; otherwise
    // it returns -1, as it also does for null streams, or a negative status code. Each receive
    // clears asyncReady when it ends, so a position comes back only between vSetAsyncInstance and
    // the end of the next reply read.
    int fPos = -1;
    if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
    if ((inStream != null) && (outStream != null))
    {
    
       fPos = checkDeviceStatus();
     if ( fPos != SUCCESS )
       {
     	  returnCode = fPos;
       }
       else
       {
     	    
 	   if ( deviceSetup.getModeIndex() != Setup.MODE_2 && (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
 	      {
 		       fPos = FPS_INACTIVE_PERIPHERAL;
 	    	   returnCode = fPos;
 	      }
 	     	 else
      {
    	  if ( asyncReady )
    	  {
          if(help )Log.d( TAG,  "asyncdata libpos" + asyncReady);
      	  fPos = fingerPosition;
          
    	  }
    	  else
    	  {
    		  fPos =  -1;
    	  }
      }
       }
     
    }
    else
    	fPos =-1;
    
    return fPos;
  }
  
  /***********************************iGetCurrentFingerQuality*******************************************/

  public synchronized  int iGetCurrentFingerQuality() 
  {
     // Returns quality without checking asyncReady. After a receive failure, which sets quality to
     // 0, it returns 0.
     int fqual = -1;
     if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
     if ((inStream != null) && (outStream != null))
     {
         
         fqual = checkDeviceStatus();
         if ( fqual != SUCCESS )
         {
         	  returnCode = fqual;
         }
         else
         {
        	    
    	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 && (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
    	      {
    		       fqual = FPS_INACTIVE_PERIPHERAL;
    	    	   returnCode = fqual;
    	      }
    	      else
    	      {
           
            if(help )Log.d( TAG,  "asyncdata liblog3qual" + asyncReady);
            if(help )Log.d( TAG,  "print value of iGlbFingerQuality" + quality);
		    
            fqual = quality;
    	      }
         }
     }
     return fqual;
  }
   
  
  /*********************************iGetFingerImageCompressed****************************************************/

  public int iGetFingerImageCompressed(byte bDatabuf[], FpsConfig config) 
  {
    // Writes a compressed image into bDatabuf and returns its length or a negative code. The
    // capture result is kept in the local ReturnCode and not stored in returnCode.
    int ReturnCode = -1;
    
    if ( !deviceSetup.getFullLicense() )
	{
	     ReturnCode = FPS_DEMO_VERSION;
	}
    else
    {
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      ReturnCode = checkDeviceStatus();
    if ( ReturnCode == SUCCESS )
    {
    	 if ( (inStream == null) || (outStream == null) )
	      {
	    	 ReturnCode = FAILURE;
	      }
        else
        {
    	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 && (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
    	      {
    		       ReturnCode = FPS_INACTIVE_PERIPHERAL;
    	      }
    	      else
    	      {
			  imageMode = CaptureMode.INVALID_MODE;
    	      ReturnCode = captureCompressedImage(outStream, inStream, bDatabuf, config);
    	      }
        }
      }	
	      }
    return ReturnCode;
 }
  

  /********************************iGetFingerImageUnCompressed****************************************************/

  public int iGetFingerImageUnCompressed(byte bDatabuf[], FpsConfig config) 
  {

    // The flow matches iGetFingerImageCompressed, but for the uncompressed image command, and
    // again the result is returned without being stored in returnCode.
    int ReturnCode = -1;
    
    if ( !deviceSetup.getFullLicense() )
    {
    	ReturnCode = FPS_DEMO_VERSION;
    }
    else
    {
     if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      ReturnCode = checkDeviceStatus();
      if ( ReturnCode == SUCCESS )
      {
       if ( (inStream == null) || (outStream == null) )
       {
	        	 ReturnCode = FAILURE;
       }
       else
       {
        if ( deviceSetup.getModeIndex() != Setup.MODE_2 && (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
        {
    		       ReturnCode = FPS_INACTIVE_PERIPHERAL;
        }
        else
        {
		  imageMode = CaptureMode.INVALID_MODE;
          ReturnCode = captureUncompressedImage(outStream,inStream,bDatabuf, config);
        }

     }
	    }
    }
    return ReturnCode;
  }
 
   /************************************iGetReturnCode****************************************************/
  
  public int iGetReturnCode()
  {
  	// Returns the stored returnCode when the status check and mode switch pass; otherwise it
  	// stores and returns the failing status. Reading the code therefore also runs a device reset.
  	int ReturnCode = FAILURE;
  	
    if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
    ReturnCode = checkDeviceStatus();
    if ( ReturnCode != SUCCESS )
    {
  	  returnCode = ReturnCode;
    }
    else
    {
  	    
      if ( deviceSetup.getModeIndex() != Setup.MODE_2 && (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
      {
  		  ReturnCode = FPS_INACTIVE_PERIPHERAL;
    	  returnCode = ReturnCode;
      }
      else
      { 
        ReturnCode = returnCode;
      }
      
    }
    
  	return ReturnCode;
  }
  
  /************************************vSetAsyncInstance****************************************************/

  public synchronized void vSetAsyncInstance()
  {
      // Sets asyncReady after the usual checks. The next receive clears it again when it finishes.
      int status;
      
      if (deviceSetup.getModeSwitchAllowed() && deviceSetup.getFpsFlag() ) {reinitStreams();}
      
      status = checkDeviceStatus();
      if ( status != SUCCESS )
      {
    	  returnCode = status;
      }
      else
      {
    	    
	      if ( deviceSetup.getModeIndex() != Setup.MODE_2 && (deviceSetup.changeMode(Setup.MODE_2, outStream, inStream)!=Setup.SUCCESS) )
	      {
	    	  returnCode = FPS_INACTIVE_PERIPHERAL;
	      }
	      else
	      {
    	  asyncReady = true;
	      }
      }
  }

 	/*******************************************verifyTemplateOnDevice**************************************************/
 	
 private int verifyTemplateOnDevice(OutputStream out, InputStream in ,byte[] findTemplate, FpsConfig config) 
	{
 		// Strips the 12-byte header from findTemplate, sends the body in a verify command, and
 		// inspects the parsed reply. 0xFA at byte 3 gives TIME_OUT, 0x01 at byte 4 gives SUCCESS,
 		// and anything else gives FAILURE. A timeout outside 0..120 returns PARAMETER_ERROR
 		// without changing returnCode.
 		int returncode = -1;

	  if(config.getTimeOut () >= 0 && config.getTimeOut () <= 120)
	  {
 		try
 		{
 			if(help )Log.d( TAG, "fpdata is : " + HexString.bufferToHex (findTemplate));
 			
 			int len = readLengthField(findTemplate, 10, false);
			if(help )Log.d( TAG, "Length is " + len);

			byte [] template = new byte[len];
			System.arraycopy(findTemplate, 12, template, 0, template.length);
			if(help )Log.d( TAG, "Template: " + HexString.bufferToHex (template));

	  		Vector tempList = new Vector ();
	  		tempList.addElement (template);
 			// The reply is templateData from receiveResponse, read with isVerify true, so no
 			// template is extracted from it.
 			byte[] responseData  = verifyTemplates (tempList, out, in, config);
 			if (responseData == null) {
 				if(help )Log.e( TAG, "Exception occoured in l_getFPTemplate ");
 				imageBuffer = new ByteBuffer();
 				imageMode = CaptureMode.INVALID_MODE;
 				returnCode = FAILURE;
 				returncode = returnCode;
 				
 			} 
 			else {
 				if (help && responseData != null
						&& responseData.length > 2) {
					 Log.d( TAG , "Resp l_getFPTemplate Data is :\n"
							+ HexString.bufferToHex(responseData, 0, 2));
				}
				
 				sleepQuietly(500);
 				if ( responseData[3] == (byte)0xFA )
 				{
 					returncode = TIME_OUT;
 					returnCode = returncode;
 				}
 				else
 				{
 				boolean match = (responseData != null && responseData.length > 4) ? (responseData[4] == (byte) 0x01)
 						: false;
	
 				if (!match) {
 					if(help )Log.d( TAG, "Verify FPS Failed ");
 					returncode = FAILURE;
 					returnCode = returncode;
 				}
 					else {
 					if(help )Log.d( TAG, "Verify FPS Success ");
 					returncode = SUCCESS;
 					returnCode = returncode;
 				}
				}
 			}
 		} 
 		catch (Exception e) 
 		{
		if(help )Log.d( TAG, ""+e);
 			returncode = FAILURE;
 			returnCode = returncode;
 		}
	  }
	  else
	  {
		returncode = PARAMETER_ERROR;
	  }
	      
	      return returncode;
  	}

   	/******************************************readLengthField**********************************************/

   	private static int readLengthField(byte[] data, int index,
   			boolean bigEndian) {
   		// Reads two bytes at index as an unsigned 16-bit number through hex text. Little-endian
   		// takes data[index] as the low byte, so 2C 01 gives 300; big-endian reads 01 2C as 300.
   		byte bf[] = new byte[2];
   		String hex;

   		if (bigEndian) {
   		bf[0] = data[index];
   		bf[1] = data[index + 1];
   		} else {
   		bf[0] = data[index + 1];
   		bf[1] = data[index];
   		}
   
   		hex = HexString.bufferToHex(bf);
   		return Integer.parseInt(hex, 16);

   	}
   	
	/*****************************************receiveTemplateResponse***********************************************************/
	// Function to receive response from device

	private byte[] receiveTemplateResponse(OutputStream out, InputStream in)
			throws Exception {
		// The image capture receive loop. It appends each accepted payload that is not
		// LAST_PACKET_FLAG to imageBuffer. Afterwards it unstuffs lastFrame, finds the FF FF FF FF
		// 6E marker in its first 25 bytes, and returns the frame from its start to the end of the
		// template that follows. Any exception returns null with the image, template and quality
		// cleared.
		byte response[] = null;
		imageBuffer = new ByteBuffer();
		retryCount = 0;
		count += 1;
		int _packetCount = 0;
		int packetCount = 0;
		boolean hasNextPacket = false;
		try {
			do {
					response = readFrame(STX, ETX, in);

					if (response.length == 0 || response == null) {
						throw new RuntimeException(
								"Not able to receive Response");
					}
					if(help )Log.d( TAG, ">>>>>>>>>>>>> Receiving Data");

					if (response.length > 25) {
						if (_packetCount < 1) {
							lastFrame = response;
							_packetCount += 1;
						}
					} else {
						lastFrame = response;
					}

					if (response[7] == 0x01)
						fingerPosition = response[10];
					else if (response[7] == -128 || response[7] == 64) {
						rawQuality = response[10];
						
						if(help )Log.d( TAG,  "print value of bytequality" + rawQuality );
						
						quality = (int) (((rawQuality & 0xFF) / 255.0f) *100);
					}

					byte sequenceNo = response[1];
					byte responseData[] = new byte[response.length - 4];
					System.arraycopy(response, 2, responseData, 0,
							responseData.length);

					responseData = unstuffBytes(responseData);
					if(help )Log.d( TAG, "Unstuffed Response New : "
							+ HexString.bufferToHex(responseData, 0, 5));

					byte data[] = new byte[responseData.length - 3];
					System.arraycopy(responseData, 1, data, 0, data.length);

					byte crc[] = computeCrc(data);

					if (crc[0] != responseData[responseData.length - 2]
							|| crc[1] != responseData[responseData.length - 1]) {
						if (retryCount >= 3) {
							sendAck(responseData[0], out, in);
							retryCount = 0;
							hasNextPacket = hasMorePackets(sequenceNo);
						} else {
							sendNak(responseData[0], out, in);
							retryCount++;
							hasNextPacket = true;
						}
						if(help )Log.d( TAG, "CRC Failed : " + packetCount);
					} else {

						sendAck(responseData[0], out, in);
						retryCount = 0;
						if(help )Log.d( TAG, "CRC OK : " + "<"+packetCount+"> Packet Over");
						byte chainFlag = responseData[1];
						hasNextPacket = hasMorePackets(sequenceNo)
								|| chainFlag == END_FLAG;
						if(help )Log.i( TAG, "hasNextPacket: "+ hasNextPacket);

						byte temp[] = new byte[responseData.length - 3];
						System.arraycopy(responseData, 1, temp, 0,
								temp.length);

						if (sequenceNo != LAST_PACKET_FLAG) 
						{
							packetCount++;
							if(help )Log.d( TAG,  "Packet : " + packetCount);
							imageBuffer.appendBytes(temp);
							FPS.packetCount = (totalSize / 1024) + 1;
							FPS.packetIndex = packetCount;
						} else 
						{
							// A fresh imageBuffer here discards the payloads gathered from earlier
							// frames, so after such a frame imageBuffer holds only processPacket's
							// trimmed tail.
							imageBuffer = new ByteBuffer();
							imageBuffer.appendBytes(processPacket(
									temp, false, false));
							packetCount = 1;
						} 
					}

   			}while(hasNextPacket);
					
   			asyncReady = false;

   	}
   	catch(IOException e)
   	{
		if(help )
		{
			Log.e( TAG, ">>> >> > IOException in recvResponseData_new " + e);
			e.printStackTrace();
		}
		imageBuffer = new ByteBuffer();
		lastFrame = null;
		fpTemplate = null;
		quality = 0;
		asyncReady = false;
		return null;
			
   	}
   	catch (Exception e) {
		if(help )
		{
			Log.e( TAG, ">>> >> > Exception in recvResponseData_new " + e);
			e.printStackTrace();
		}
		imageBuffer = new ByteBuffer();
		lastFrame = null;
		fpTemplate = null;
		quality = 0;
		asyncReady = false;
		return null;
	}
	
   	asyncReady = false;

	byte data[] = null;
	try
	{
	data = new byte[lastFrame.length];
	System.arraycopy (lastFrame, 0, data, 0,lastFrame.length);    	
	
	data = unstuffBytes(data);

	String hexdata = HexString.bufferToHex(data, 0, 5);
	if(help )Log.d( TAG, "<><><> <><> <> Data in resp: " + hexdata);

	// Searching 25 bytes of hex finds the marker anywhere in the first 25 bytes, using the same
	// offset arithmetic as processPacket.
	int pos = (HexString.bufferToHex(data, 0, 25).indexOf("FFFFFFFF6E") + 10) / 2;

	if(help )Log.e( TAG, "Current offset 1 : " + pos );
	if(help )Log.e( TAG, "Current resp Length: " + data.length);

	// len is the template length after the marker, and pos ends at the marker end + 2 + len. A
	// marker ending at byte 12 with length 300 gives pos 314.
	int len = readLengthField(data, pos, false);
   	if(help )Log.d( TAG, "Current data at offset: " + HexString.bufferToHex (data, 0, pos));
	pos = pos + 2;
	pos = pos + len;
	if(help )Log.e( TAG, "Current offset 2 : " + pos);
	
	if(help )Log.d( TAG, "========\nFinal Packet Data upto offset : \n"  + HexString.bufferToHex (data, 0, 7));

	// The round trip through hex keeps bytes 0 to pos - 1 of the unstuffed frame, which is the
	// result copied into the caller's image buffer.
	data = HexString.hexToBuffer( HexString.bufferToHex(data, 0, pos));
	if(help )Log.e( TAG, "Returning Template.......!");
	}
	catch (Exception e)
	{
		if(help )Log.e( TAG, "Exception in parsing data recvResponseData_new : " + e);
		e.printStackTrace();
		imageBuffer = new ByteBuffer();
		lastFrame = null;
		// A parsing failure returns null, since lastFrame has just been cleared.
		data = lastFrame;
	}
	
	return data;
   }

   /*****************************************buildPacket*************************************************/
  
//	Builds a framed packet: sequence number, command, CRC, stuffed and wrapped in STX/ESC ETX
  
  private byte[] buildPacket(byte[] serializedCommand, byte packetSeqNo) {
   
   	// A 22-byte body becomes 25 bytes with the sequence byte and CRC, grows by one byte for each
   	// 0x11, 0x13 or ESC when stuffed, and gains 4 bytes of framing.
   	byte commandBytes[] = new byte[1 + serializedCommand.length
   	+ 2];
   	commandBytes[0] = packetSeqNo;
   	System.arraycopy(serializedCommand, 0, commandBytes, 1,serializedCommand.length);
   	byte crc[] = computeCrc(serializedCommand);
   	commandBytes[commandBytes.length - 2] = crc[0];
   	commandBytes[commandBytes.length - 1] = crc[1];

   	byte stuffedBytes[] = stuffBytes(commandBytes);

   	byte command[] = new byte[stuffedBytes.length + 2 + 2];
   	command[0] = STX;
		command[1] = FP_COMMAND;
   	System.arraycopy(stuffedBytes, 0, command, 2, stuffedBytes.length);
   		
   	command[command.length - 2] = ESC;
   	command[command.length - 1] = ETX;

   	return command;
  }
   
  /************************************************computeCrc**********************************************/
  
// Function for computing crc
   
   	private static byte[] computeCrc(byte[] chars) {
   	// Starts from 00 00. For each byte, t is that byte XOR crc[1]; crc[1] becomes crc[0] XOR the
   	// low-table entry at t, and crc[0] becomes the high-table entry. The pair is returned in wire
   	// order, crc[0] first, and an empty input gives 00 00.
   	byte crc[] = new byte[2];
   	short t;
   
  	for (int i = 0; i < chars.length; ++i) {
   	// The & 0xff turns the signed XOR into an index from 0 to 255; without it, bytes of 0x80 and
   	// above would give negative indices.
   	t = (short) ( (crc[1] ^ chars[i]) & 0xff);
  
  		crc[1] = (byte) (crc[0] ^ crcLowTable[t]);
  		crc[0] = crcHighTable[t];
   		}
  
  		return crc;
   	}
	
}
