/*
 * Activates a library for a serially connected multi-peripheral device and switches that device
 * between its operating modes over a caller-supplied pair of streams. Activation decrypts a
 * license stream into lines; these set the peripheral flags, the license mode and the
 * serial-number allow-list that verifyDevice later checks. Every device exchange follows one
 * pattern: drain stale input with a reader thread plus a one-shot timer, write a command, then
 * spin on available() until bytes arrive or a response timer sets responseTimedOut. The public i*
 * entry points refuse to work until activation has set both sdkEnabled and fullLicense. deviceMode
 * holds the last mode the code recorded, which lets changeMode skip a switch that is not needed.
 */
package com.cynevio.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup {

	static final String SDK = "Prowess SDK ";
	static final String TAG = "Prowess SDK Setup";

	public static final int PARAM_ERROR = -3;
	static final int ERROR_UNKNOWN_MODE = -25;
	static final int ERROR_MODE_CHANGE = -52;
	static final int MODE_1 = 1;
	static final int MODE_2 = 2;
	static final int MODE_3 = 3;
	static final int MODE_4 = 4;
	static final int MODE_5 = 5;

	/**
	 * Static and volatile, so one switch turns debug logging on or off for every instance and
	 * thread, including the junk reader thread.
	 */
	static volatile boolean help = false;

	enum DeviceMode {
		INVALID_MODE, PRINTER_MAG_MODE, FPS_MODE, PRIMARY_SMARTCARD_MODE, SECONDARY_SMARTCARD_MODE, SERIAL_PORT_MODE
	};

	enum LicenseMode {
		DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY
	}

	/**
	 * The same five bytes that changeMode sends for its primary smart card mode; detectScrMode
	 * uses them as a probe that must draw a reply.
	 */
	private static final byte SCR_MODE_COMMAND[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93,
			(byte) 0x04, (byte) 0x5E };

	/**
	 * Identical to printerModeCommand in changeMode; the reset, reinitialize and probe paths all
	 * use it to put the device back into printer mode.
	 */
	private static final byte PRINTER_MODE_COMMAND[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92,
			(byte) 0x04, (byte) 0x5F };

	private static final byte RESET_COMMAND[] = { (byte) 0x8A, (byte) 0xC8, (byte) 0x04 };

	public static final int BAUD_9600 = 25;
	public static final int BAUD_115200 = 26;

	/**
	 * Positive success code shared by every status-returning method; all failure codes in the
	 * class are negative.
	 */
	public static final int SUCCESS = 10;
	public static final int FAILURE = -1;

	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;

	private TimerTask responseTask;
	/**
	 * Static, so all instances share one response timer, and each startResponseTimer replaces the
	 * reference. cancelResponseTimer nulls it.
	 */
	private static Timer responseTimer;
	/**
	 * Shared with the timeout task. sendCommand and changeMode set it to false before each
	 * exchange and stop waiting as soon as it reads true.
	 */
	static volatile boolean responseTimedOut = false;
	private static final String APP_NAME = "Prowess SDK";
	private static final String VERSION = "2.4.6";

	private static final String DEMO_LICENSE_MESSAGE = "This License is a Demo Version of Prowess SDK\nPartially Activated";
	private static final String DEMO_MESSAGE = "The Prowess SDK library being used by this Application is a demo version only.\nRights reserved by Sample Devices Inc.";
	private static final String FULL_LICENSE_MESSAGE = "This is a Full Version of Prowess SDK";
	private static final String ILLEGAL_LICENSE_MESSAGE = "This is an Illegal Version of Prowess SDK and is Inactivated";

	private static String unusedStaticText = "";
	/**
	 * The platform-default bytes of this string become the AES key in decryptLicense, so its byte
	 * length must be a valid AES key size of 16, 24 or 32.
	 */
	private static String licenseKey = "YOUR_LICENSE_KEY";

	/*
	 * Device Privileges
	 */
	private boolean sdkEnabled = false;
	/**
	 * True only on the full-license path of blActivateLibrary. Together with sdkEnabled it gates
	 * iIsDeviceConnected, iReInitializeStreams and iResetDevice.
	 */
	private boolean fullLicense = false;

	/**
	 * These presence flags are only ever set to true by parsePeripherals, one per bit of the
	 * license mask. changeMode refuses to switch to a mode whose flag is false.
	 */
	private boolean fpsPresent = false;
	private boolean primarySmartCardPresent = false;
	private boolean secondarySmartCardPresent = false;
	private boolean gpsPresent = false;
	private boolean contactlessPresent = false;
	private boolean barcodePresent = false;
	private boolean printerMagPresent = false;
	private boolean serialPortPresent = false;

	private boolean demoLicense = false;
	private boolean validityLicense = false;

	/**
	 * changeMode sets these as an exclusive pair when it switches to mode 3 or mode 4.
	 */
	boolean primaryCardActive = false;
	boolean secondaryCardActive = false;

	// In milli seconds
	private long junkDelay = 200;
	/**
	 * Handshake between flushJunkData, JunkFlushThread and cancelJunkTimer: the waiting loop and
	 * the reader thread both stop once it turns true.
	 */
	volatile boolean junkFlushed = false;

	/**
	 * Set once a reset sequence has been sent; doDeviceReset does nothing while it is true.
	 */
	private volatile boolean deviceReset = false;
	/**
	 * Deadline in milliseconds that each response timer gets before the timeout task is scheduled
	 * to run.
	 */
	private long responseDelay = 1500;
	/*
	 * Device settings
	 */
	DeviceMode deviceMode = DeviceMode.INVALID_MODE;

	/**
	 * True means no serial check is needed: verifyDevice returns SUCCESS at once. Demo and
	 * Full_Version activation set it to true, while Device_List sets it to false.
	 */
	private volatile boolean initialized = false;
	private InputStream deviceInStream = null;
	LicenseMode licenseMode = LicenseMode.DEMO_MODE;

	private String unusedText = "";

	/*
	 * Licensing
	 */
	private volatile boolean activated = false;
	/**
	 * Lines of the decrypted license. The first eight have everything up to their first colon
	 * stripped; verifyDevice compares the device serial with every line.
	 */
	String licenseLines[] = {};
	Context context;

	/**
	 * I/O streams
	 */
	InputStream inStream = null;
	OutputStream outStream = null;
	InputStream junkStream;
	JunkFlushThread junkThread;

	boolean streamsFlushed = false;
	boolean junkCleared = false;
	/**
	 * Raised together with the six flags below by setModeSwitchAllowed(true); the shown code only
	 * reads them through getters.
	 */
	boolean modeSwitchAllowed = false;
	boolean printerFlag = false;
	boolean scrFlag = false;
	boolean fpsFlag = false;
	boolean commandFlag = false;
	boolean resetFlag = false;
	boolean readyFlag = false;

	int retryCount;
	/**
	 * AES block size. The license stream starts with exactly this many bytes of IV before the
	 * ciphertext.
	 */
	private static final int IV_LENGTH = 16;

	public Setup() throws Exception {
		// Every new instance starts unactivated and with no reset recorded, so both activation and
		// the reset sequence run again for it.
		deviceReset = false;
		activated = false;

		if (activated)
			throw new Exception();
	}

	/**
	 * Builds a modal alert that the user cannot cancel by tapping outside it, with an icon decoded
	 * from an embedded hex byte string. The only button is OK, whose clicks go to a
	 * DialogCancelListener bound to this instance.
	 */
	private void showAlert(Context context, String title, String message) {
		byte[] iconBytes = HexString
				.hexToBuffer("89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082");

		Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		builder.setIcon(bd).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogCancelListener(this));

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends one command and, when asked, reads the reply. Returns null on timeout or exception,
	 * and also whenever no reply is expected. Otherwise it returns exactly the bytes read, up to
	 * 25; for example, a 3-byte reply yields a 3-byte array. Synchronized on this, so two
	 * exchanges on the same instance never interleave.
	 */
	private synchronized byte[] sendCommand(byte[] command, OutputStream output, InputStream input,
			boolean isResponseExpected) {
		byte[] response = new byte[25];
		int responseLength = 0;
		byte[] result = null;

		try {

			if (help)
				Log.d(TAG, "Command is " + HexString.bufferToHex(command));

			// Clears any timeout left over from an earlier exchange, so the wait below does not
			// end at once.
			responseTimedOut = false;
			output.flush();
			SystemClock.sleep(50);
			// The timer starts before the write, so the 1500 ms deadline covers both the write and
			// the wait for a reply.
			startResponseTimer();
			output.write(command);
			// Locks the input stream, the same lock JunkFlushThread takes on junkStream, so a
			// flush reader running at the same time cannot consume the reply.
			synchronized (input) {
				// A busy loop with no sleep. It leaves on a timeout, at once when no reply is
				// expected, or as soon as any byte is available.
				while (true) {

					if (responseTimedOut) {
						cancelResponseTimer();
						if (help)
							Log.d(TAG, "No Response ");

						return result;
					}

					if (!isResponseExpected)
						break;

					if (input.available() > 0) {
						break;
					}
				}

				cancelResponseTimer();

				// The first available byte ends the wait, so this pause lets the rest of the reply
				// arrive before the single read below.
				SystemClock.sleep(500);

				if (isResponseExpected)
					responseLength = input.read(response);
			}

			if (responseLength > 0 && isResponseExpected) {
				SystemClock.sleep(1000);
				if (help)
					Log.d(TAG, "Response is : " + responseLength + " : "
							+ HexString.bufferToHex(response, 0, responseLength));
			} else {
				if (help)
					Log.d(TAG, "Response is not Expected");
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "sendrecv Exception Generated : " + e);
				e.printStackTrace();
			}
			cancelResponseTimer();
			return result;

		}
		// Converting to hex and back trims the 25-byte buffer to exactly responseLength bytes.
		if (isResponseExpected)
			result = HexString.hexToBuffer(HexString.bufferToHex(response, 0, responseLength));
		return result;
	}

	/**
	 * Reads a 16-byte IV, then decrypts the rest with AES in CFB8 mode. Because CFB8 is a stream
	 * mode without padding, the ciphertext may have any length. The plaintext is gathered in
	 * 1024-byte chunks as default-charset text and split on newlines. The first eight lines lose
	 * their "label:" prefix, so "Peripherals : 8FC7" becomes "8FC7".
	 */
	private static String[] decryptLicense(InputStream licenseStream, String key) throws Exception {

		byte[] iv = new byte[IV_LENGTH];

		licenseStream.read(iv);

		if (help)
			Log.d(TAG, ">>> Decrypting");
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
				new IvParameterSpec(iv));
		CipherInputStream cis = new CipherInputStream(licenseStream, cipher);
		byte buffer[] = new byte[1024];
		int readCount;
		String data = new String();
		while (true) {
			readCount = cis.read(buffer);
			if (readCount < 0) {
				break;
			} else {
				data = data.concat(new String(buffer, 0, readCount));

			}
		}

		if (help)
			Log.d(TAG, "Decoded Data : \n" + data);
		String[] lines = data.split("\n");

		if (help)
			Log.d(TAG, "Decoded Data Lines: " + lines.length);

		for (int i = 0; i < lines.length; i++) {
			// When a line has no colon, indexOf returns -1 and the +1 makes the substring start at
			// 0, so the whole trimmed line is kept. Lines from index 8 onward are kept untrimmed.
			if (i < 8)
				lines[i] = lines[i].substring(lines[i].indexOf(":") + 1).trim();
			if (help)
				Log.d(TAG, "Data i : " + (i + 1) + " : " + lines[i].trim());
		}

		if (help)
			Log.d(TAG, ">>> Decrypting Over " + lines.length);
		return lines;
	}

	/**
	 * Shows a title-less dialog on a black background: an image loaded from the class-path
	 * resource named "support", then appName aligned right and the license text aligned left, all
	 * inside a ScrollView. A DialogDismissThread receives the dialog once it is showing.
	 */
	private void showSupportDialog(Context context, String appName, String license) {
		URL url_value = Setup.class.getResource("support");

		InputStream openStream = null;
		Bitmap bitmap = null;

		try {
			openStream = url_value.openStream();
			bitmap = BitmapFactory.decodeStream(openStream);
			openStream.close();
		} catch (IOException e) {
			// On an IOException the bitmap stays null, and the dialog is still built and shown
			// without the image.
			if (help)
				Log.i(TAG, "Image 1 Error");
			e.printStackTrace();
		}

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams mainLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.setPadding(5, 5, 5, 5);

		mainLayout.setBackgroundColor(Color.BLACK);

		ScrollView scroll = new ScrollView(context);
		LayoutParams scrollParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		scroll.setLayoutParams(scrollParams);

		LinearLayout imageLayout = new LinearLayout(context);
		imageLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		imageLayout.setLayoutParams(imageLayoutParams);
		imageLayout.setGravity(Gravity.LEFT);

		ImageView image1 = new ImageView(context);
		LayoutParams image1Params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		image1.setLayoutParams(image1Params);
		image1.setImageBitmap(bitmap);
		image1.setScaleType(ScaleType.FIT_XY);
		imageLayout.addView(image1);

		mainLayout.addView(imageLayout);

		LinearLayout appLayout = new LinearLayout(context);
		appLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams appLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		appLayout.setLayoutParams(appLayoutParams);
		appLayout.setGravity(Gravity.RIGHT);
		appLayout.setPadding(5, 5, 5, 5);

		TextView title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setText(appName);
		title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		appLayout.addView(title);

		mainLayout.addView(appLayout);

		LinearLayout licenseLayout = new LinearLayout(context);
		licenseLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams licenseLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		licenseLayout.setLayoutParams(licenseLayoutParams);
		licenseLayout.setGravity(Gravity.LEFT);
		licenseLayout.setPadding(5, 5, 5, 5);

		TextView licenseText = new TextView(context);
		licenseText.setTextColor(Color.WHITE);
		licenseText.setText(license);
		licenseText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		licenseLayout.addView(licenseText);

		mainLayout.addView(licenseLayout);
		scroll.addView(mainLayout);
		dialog.setContentView(scroll, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		dialog.show();

		DialogDismissThread dismissThread = new DialogDismissThread(this, dialog);
		dismissThread.start();
	}

	private TimerTask createJunkTask() {
		return new SetupInterruptTask(this);
	}

	/**
	 * Starts the reader thread first, then schedules the one-shot task junkDelay (200 ms) later.
	 * Any exception is swallowed, which can leave either part unstarted.
	 */
	private void startJunkTimer() {

		try {

			if (help)
				Log.i(TAG, "Start Junk Timer.........");

			junkThread = new JunkFlushThread();
			junkThread.start();

			junkTimer = new Timer();

			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkDelay);

		} catch (Exception e) {
		}
	}

	/**
	 * Drains unsolicited bytes from the input before a command. The 50 ms poll below has no
	 * deadline of its own and ends only once junkFlushed turns true. The reader thread sets it in
	 * its catch block; the scheduled task also holds a reference to this object.
	 */
	private void flushJunkData(InputStream in) {

		try {

			// The reader thread reads this shared field, so it must be assigned before
			// startJunkTimer launches the thread.
			junkStream = in;

			if (help)
				Log.i(TAG, "FlushJunkData");

			// Cleared before the thread starts; otherwise a true value left from the last flush
			// would end both loops at once.
			junkFlushed = false;
			startJunkTimer();

			while (true) {
				if (help)
					Log.e(TAG, "Waiting for Junk......!");

				SystemClock.sleep(50);

				if (junkFlushed)
					break;

			}

			// Interrupts the thread, cancels the timer and sets junkFlushed. A second call finds
			// junkThread null, throws inside its try and is swallowed, so nothing changes.
			cancelJunkTimer();
			cancelJunkTimer();

			if (help)
				Log.i(TAG, "Just a sleep......!");

			// A fixed settle time after the drain before the caller writes its command.
			SystemClock.sleep(500);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the hex string and treats its second byte as a bitmask, bit 0 through bit 7. For
	 * "8FC7", byte 1 is 0xC7 = 128+64+4+2+1, which enables FPS, both smart cards, printer/magnetic
	 * and serial port, but not GPS, contactless or barcode. The byte is signed, but sign extension
	 * keeps the low eight bits, so the 128 test still works. Flags are only set here, never
	 * cleared, so a later parse only adds to them.
	 */
	private boolean parsePeripherals(String peripherals) {
		boolean isParsed = true;
		try {
			if (help)
				Log.d(TAG, "Setup Input: " + peripherals);
			String unusedText = "Enabled Periphrals : \n";
			byte hexString[] = HexString.hexToBuffer(peripherals);
			byte currentStatus = hexString[1];

			if ((currentStatus & 1) != 0) {
				unusedText += "FPS \n";
				fpsPresent = true;
			}
			if ((currentStatus & 2) != 0) {
				unusedText += "Primary SmartCard \n";
				primarySmartCardPresent = true;
			}
			if ((currentStatus & 4) != 0) {
				unusedText += "Secondary SmartCard \n";
				secondarySmartCardPresent = true;
			}
			if ((currentStatus & 8) != 0) {
				unusedText += "GPS \n";
				gpsPresent = true;
			}
			if ((currentStatus & 16) != 0) {
				unusedText += "ContactLess Card \n";
				contactlessPresent = true;
			}
			if ((currentStatus & 32) != 0) {
				unusedText += "BarCode Scanner \n";
				barcodePresent = true;
			}
			if ((currentStatus & 64) != 0) {
				unusedText += "Printer and Magnetic Card \n";
				printerMagPresent = true;
			}
			if ((currentStatus & 128) != 0) {
				unusedText += "Peripheral Serial Port \n";
				serialPortPresent = true;
			}
			if (help)
				Log.d(TAG, "Setup Dev: " + unusedText);
		} catch (Exception e) {
			serialPortPresent = false;
			secondarySmartCardPresent = false;
			primarySmartCardPresent = false;
			printerMagPresent = false;
			gpsPresent = false;
			fpsPresent = false;
			contactlessPresent = false;
			barcodePresent = false;

			isParsed = false;
		}
		return isParsed;
	}

	private void cancelJunkTimer() {

		try {

			if (help)
				Log.i(TAG, "Cancel Junk Timer.........");

			junkThread.interrupt();
			junkThread = null;

			junkTimer.cancel();

			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushed = true;

		} catch (Exception e) {
		}

	}

	/**
	 * Create interrupt task
	 */

	private TimerTask createResponseTask() {
		return new SetupTimeoutTask(this);
	}

	/**
	 * Start interrupt timer
	 */
	private void startResponseTimer() {

		try {

			responseTimer = new Timer();

			responseTask = createResponseTask();

			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");

			responseTimer.schedule(responseTask, responseDelay);

		} catch (Exception e) {
		}

	}

	private TimerTask junkTask;
	private Timer junkTimer;

	/**
	 * Cancel interrupt timer
	 */
	final void cancelResponseTimer() {

		try {

			responseTimer.cancel();

			responseTask = null;
			responseTimer = null;
			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the streams, raises the mode-switch flags and drains input. It then sends printer
	 * mode (no reply expected), waits 500 ms and sends reset, expecting a reply. A fixed 8 s wait
	 * follows whether or not the reset answered; after it the device is recorded as reset and in
	 * printer mode. Returns PARAM_ERROR if either stream is null.
	 */
	private int resetToPrinterMode(OutputStream outStream, InputStream inStream) {

		byte[] response = null;
		int flowStatus = SUCCESS;

		try {

			if (outStream != null && inStream != null) {
				setInStream(inStream);

				setOutStream(outStream);

				setModeSwitchAllowed(true);
				flushJunkData(inStream);

				response = sendCommand(PRINTER_MODE_COMMAND, outStream, inStream, false);

				if (response != null) {
					if (help)
						Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(response));
				}

				SystemClock.sleep(500);

				response = sendCommand(RESET_COMMAND, outStream, inStream, true);

				if (response != null) {
					if (help)
						Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(response));
				}

				SystemClock.sleep(8000);

				setDeviceReset(true);

				if (help)
					Log.d(TAG, "Device MODE is Reset");

				deviceMode = DeviceMode.PRINTER_MAG_MODE;
				flowStatus = SUCCESS;

			} else {
				flowStatus = PARAM_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flowStatus = FAILURE;
		}
		return flowStatus;
	}

	/**
	 * The same sequence as resetToPrinterMode but without the reset command. After a 1 s wait it
	 * records printer mode and returns SUCCESS, because it never checks for a reply.
	 */
	private int reinitializeToPrinterMode(OutputStream output, InputStream input) {

		byte[] response = null;
		int flowStatus = SUCCESS;

		try {

			if (output != null && input != null) {
				setInStream(input);

				setOutStream(output);

				setModeSwitchAllowed(true);
				flushJunkData(input);

				response = sendCommand(PRINTER_MODE_COMMAND, output, input, false);

				if (response != null) {
					if (help)
						Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(response));
				}

				SystemClock.sleep(1000);

				deviceMode = DeviceMode.PRINTER_MAG_MODE;
				flowStatus = SUCCESS;

			} else {
				flowStatus = PARAM_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flowStatus = FAILURE;
		}
		return flowStatus;
	}

	/**
	 * Probes the device by sending the smart-card mode command, and reports SUCCESS only when that
	 * command draws a reply. After a reply it sends printer mode and records printer mode whether
	 * or not that second command answered. The status starts as FAILURE, so no reply or an
	 * exception both leave FAILURE.
	 */
	private int detectScrMode(OutputStream output, InputStream input) {

		byte[] scrResponse = null;
		byte[] prnResponse = null;

		int flowStatus = FAILURE;

		try {

			if (output != null && input != null) {
				setInStream(input);

				setOutStream(output);

				setModeSwitchAllowed(true);
				flushJunkData(input);
				if (help)
					Log.d(TAG, "Sending SCR Mode: " + HexString.bufferToHex(SCR_MODE_COMMAND));

				scrResponse = sendCommand(SCR_MODE_COMMAND, output, input, true);

				SystemClock.sleep(1000);

				if (scrResponse != null) {
					if (help)
						Log.d(TAG, "Response SCR Mode: " + HexString.bufferToHex(scrResponse));

					prnResponse = sendCommand(PRINTER_MODE_COMMAND, output, input, true);

					if (prnResponse != null) {
						if (help)
							Log.d(TAG, "Response Prn Mode: " + HexString.bufferToHex(scrResponse));
					}

					deviceMode = DeviceMode.PRINTER_MAG_MODE;
					flowStatus = SUCCESS;
				} else {
					if (help)
						Log.e(TAG, "Response SCR Mode Not Received ");
				}

			} else {
				flowStatus = PARAM_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flowStatus;
	}

	boolean getSdkEnabled() {
		return sdkEnabled;
	}

	boolean getFullLicense() {
		return fullLicense;
	}

	boolean getFpsPresent() {
		return fpsPresent;
	}

	boolean getPrimarySmartCardPresent() {
		return primarySmartCardPresent;
	}

	boolean getSecondarySmartCardPresent() {
		return secondarySmartCardPresent;
	}

	boolean getGpsPresent() {
		return gpsPresent;
	}

	boolean getContactlessPresent() {
		return contactlessPresent;
	}

	boolean getBarcodePresent() {
		return barcodePresent;
	}

	boolean getPrinterMagPresent() {
		return printerMagPresent;
	}

	boolean getSerialPortPresent() {
		return serialPortPresent;
	}

	boolean getDemoLicense() {
		return demoLicense;
	}

	boolean getValidityLicense() {
		return validityLicense;
	}

	boolean getPrimaryCardActive() {
		return primaryCardActive;
	}

	boolean getSecondaryCardActive() {
		return secondaryCardActive;
	}

	/**
	 * Maps deviceMode to MODE_1 through MODE_5. INVALID_MODE matches no case and returns
	 * ERROR_UNKNOWN_MODE (-25).
	 */
	int getModeIndex() {

		int returnValue = ERROR_UNKNOWN_MODE;

		switch (deviceMode) {

		case PRINTER_MAG_MODE:
			returnValue = MODE_1;
			break;
		case FPS_MODE:
			returnValue = MODE_2;
			break;
		case PRIMARY_SMARTCARD_MODE:
			returnValue = MODE_3;
			break;
		case SECONDARY_SMARTCARD_MODE:
			returnValue = MODE_4;
			break;
		case SERIAL_PORT_MODE:
			returnValue = MODE_5;
			break;
		}
		return returnValue;
	}

	boolean getDeviceReset() {
		return deviceReset;
	}

	boolean getInitialized() {
		return initialized;
	}

	LicenseMode getLicenseMode() {
		return licenseMode;
	}

	InputStream getInStream() {
		return inStream;
	}

	OutputStream getOutStream() {
		return outStream;
	}

	/**
	 * Switches the device to a mode from 1 to 5 and records it only when the first reply byte is
	 * 0x80. It returns SUCCESS without sending anything when the mode is already current. It
	 * returns ERROR_MODE_CHANGE when the peripheral for that mode is absent and FAILURE for an
	 * unknown mode or a timeout. The junk drain always runs first, even when the method then
	 * returns early.
	 */
	int changeMode(int mode, OutputStream output, InputStream input) {

		byte[] printerModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92, (byte) 0x04,
				(byte) 0x5F };
		byte[] fpsModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x91, (byte) 0x04, (byte) 0x5C };
		byte[] primarySmartCardModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93, (byte) 0x04,
				(byte) 0x5E };
		byte[] secondarySmartCardModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x94,
				(byte) 0x04, (byte) 0x59 };
		byte[] serialPortModeCommand = new byte[5];
		int flowStatus = ERROR_MODE_CHANGE;

		synchronized (this) {

			// Drains stale input while holding this object's lock, before any early return.
			flushJunkData(input);

			serialPortModeCommand[0] = (byte) 0x8A;
			serialPortModeCommand[1] = (byte) 0xC9;
			serialPortModeCommand[2] = (byte) 0x90;
			serialPortModeCommand[3] = (byte) 0x04;
			serialPortModeCommand[4] = (byte) 0x5D;

			byte command[] = printerModeCommand;

			// An absent peripheral leaves flowStatus at its initial value
			switch (mode) {
			case MODE_1:
				// Mode 1 checks presence before the current mode, so with no printer/magnetic flag
				// it fails even when deviceMode already says printer mode.
				if (!getPrinterMagPresent()) {
					return flowStatus;
				} else if (deviceMode == DeviceMode.PRINTER_MAG_MODE) {
					return SUCCESS;
				}
				break;
			case MODE_2:
				if (deviceMode == DeviceMode.FPS_MODE) {
					return SUCCESS;
				} else if (getFpsPresent()) {
					command = fpsModeCommand;
				} else {
					return flowStatus;
				}
				break;
			case MODE_3:
				if (deviceMode == DeviceMode.PRIMARY_SMARTCARD_MODE) {
					return SUCCESS;
				} else if (getPrimarySmartCardPresent()) {
					command = primarySmartCardModeCommand;
				} else {
					return flowStatus;
				}
				break;
			case MODE_4:
				if (deviceMode == DeviceMode.SECONDARY_SMARTCARD_MODE) {
					return SUCCESS;
				} else if (getSecondarySmartCardPresent()) {
					command = secondarySmartCardModeCommand;
				} else {
					return flowStatus;
				}
				break;
			case MODE_5:
				if (deviceMode == DeviceMode.SERIAL_PORT_MODE) {
					return SUCCESS;
				} else if (getSerialPortPresent()) {
					command = serialPortModeCommand;
				} else {
					return flowStatus;
				}
				break;
			default:
				return FAILURE;
			}

			byte[] response = new byte[10];
			try {
				responseTimedOut = false;
				output.flush();
				SystemClock.sleep(50);
				if (help)
					Log.d(TAG, "Mode change  command: " + HexString.bufferToHex(command));
				output.write(command);
				synchronized (input) {
					// The FPS mode waits 2500 ms after the write, the others 500 ms. The response
					// timer starts only after this pause, so the total wait is the pause plus up
					// to 1500 ms.
					if (mode == MODE_2) {
						SystemClock.sleep(2500);
					} else {
						SystemClock.sleep(500);
					}
					startResponseTimer();
					while (true) {
						if (responseTimedOut) {
							cancelResponseTimer();
							if (help)
								Log.d(TAG, "Mode Change No Response ");
							return FAILURE;
						}
						if (input.available() > 0) {
							break;
						}
					}
					cancelResponseTimer();
					// One read of at most 10 bytes. If it returns 0 or -1, response[0] stays 0 and
					// the check below reports FAILURE.
					int length = input.read(response);
					if (length > 0) {
						if (help)
							Log.d(TAG, "Mode change resp: "
									+ HexString.bufferToHex(response, 0, length));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (help)
					Log.d(TAG, "Mode change Exception is Generated.....!");
				cancelResponseTimer();
				return FAILURE;
			}
			// Only the first byte is checked. A reply starting 0x80 counts as success whatever
			// follows it.
			if (response[0] != (byte) 0x80) {
				flowStatus = FAILURE;
			} else {
				switch (mode) {
				case MODE_1:
					deviceMode = DeviceMode.PRINTER_MAG_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 1 " + deviceMode);
					break;
				case MODE_2:
					deviceMode = DeviceMode.FPS_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 2 " + deviceMode);
					break;
				case MODE_3:
					deviceMode = DeviceMode.PRIMARY_SMARTCARD_MODE;
					primaryCardActive = true;
					secondaryCardActive = false;
					if (help)
						Log.d(TAG, "check current mode command: 3 " + deviceMode);
					break;
				case MODE_4:
					deviceMode = DeviceMode.SECONDARY_SMARTCARD_MODE;
					primaryCardActive = false;
					secondaryCardActive = true;
					if (help)
						Log.d(TAG, "check current mode command: 4 " + deviceMode);
					break;
				case MODE_5:
					deviceMode = DeviceMode.SERIAL_PORT_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 5 " + deviceMode);
					break;
				}
				flowStatus = SUCCESS;
			}

		}
		return flowStatus;
	}

	/**
	 * When initialized is already true, it returns SUCCESS without talking to the device; only a
	 * Device_List activation leaves it false. Otherwise it puts the device into mode 1, asks for
	 * its serial and looks for a matching license line. A match also sets initialized, so later
	 * calls skip the check. A failed mode change gives ERROR_MODE_CHANGE, and a null stream gives
	 * FAILURE.
	 */
	int verifyDevice(String tempSrNo, OutputStream output, InputStream input) {

		int flowStatus = FAILURE;
		synchronized (this) {

			if (getInitialized()) {
				return SUCCESS;
			} else {
				if (input != null && output != null) {
					deviceInStream = input;
					int responseLength = 0;
					byte response[] = new byte[30];
					byte command[] = { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, (byte) 0x04 };
					if (getModeIndex() == MODE_1 || changeMode(MODE_1, output, input) == SUCCESS) {
						String deviceSerialNo;
						try {
							output.flush();
							SystemClock.sleep(100);
							output.write(command);
							SystemClock.sleep(1000);
							synchronized (input) {
								// A single read into a 30-byte buffer after a fixed 1 s wait, with
								// no timeout timer; the read blocks if nothing has arrived.
								responseLength = input.read(response);
							}
							if (help)
								Log.d(TAG, "Response 1 is "
										+ HexString.bufferToHex(response, 0, responseLength));
							byte temp[] = new byte[30];
							// Takes bytes 3 to 22 as the serial field. The ten unfilled bytes of
							// temp stay zero, and trim() later drops them because it removes every
							// character up to a space, NUL included.
							System.arraycopy(response, 3, temp, 0, 20);
							if (help)
								Log.d(TAG, "Response 2 is " + HexString.bufferToHex(temp));
							deviceSerialNo = new String(temp);
							if (help)
								Log.d(TAG, "Response 3 is " + deviceSerialNo.trim());

							// Keeps only the text after the first colon, or all of it when there
							// is none; for example, "X:1234" becomes "1234".
							deviceSerialNo = (deviceSerialNo.trim()).substring(deviceSerialNo.trim().indexOf(
									":") + 1);

						} catch (IOException e) {
							if (help)
								Log.d(TAG, "Exception Generated...!");
							e.printStackTrace();
							flowStatus = FAILURE;
							return flowStatus;
						}
						String[] licsenseSerialNos = licenseLines;
						boolean isVerified = false;
						if (help)
							Log.d(TAG, ">>>> The device is : " + deviceSerialNo);
						for (int i = 0; i < licsenseSerialNos.length; i++) {
							// The search covers every license line, header lines included, and
							// each line is trimmed before comparison.
							if (deviceSerialNo.equals(licsenseSerialNos[i].trim())) {
								isVerified = true;
								setInitialized(true);
								if (help)
									Log.d(TAG, "The impress device " + licsenseSerialNos[i]
											+ " is verified");
								break;
							}
						}
						if (isVerified) {
							if (help)
								Log.d(TAG, "The impress device " + deviceSerialNo + " is verified");
							setInitialized(true);
							flowStatus = SUCCESS;
						} else {
							if (help)
								Log.d(TAG, "The impress device " + deviceSerialNo + " is NOT verified");
							flowStatus = FAILURE;
						}

					} else {
						flowStatus = ERROR_MODE_CHANGE;
					}
				} else {
					flowStatus = FAILURE;
				}
			}
		}
		return flowStatus;
	}

	void setLicenseMode(LicenseMode licenseMode) {
		this.licenseMode = licenseMode;
	}

	void setOutStream(OutputStream outStream) {
		this.outStream = outStream;
	}

	boolean getStreamsFlushed() {
		return streamsFlushed;
	}

	boolean getJunkCleared() {
		return junkCleared;
	}

	boolean getModeSwitchAllowed() {
		return modeSwitchAllowed;
	}

	boolean getPrinterFlag() {
		return printerFlag;
	}

	boolean getScrFlag() {
		return scrFlag;
	}

	boolean getFpsFlag() {
		return fpsFlag;
	}

	boolean getCommandFlag() {
		return commandFlag;
	}

	boolean getResetFlag() {
		return resetFlag;
	}

	boolean getReadyFlag() {
		return readyFlag;
	}

	/**
	 * Opens the raw resource with the given id and delegates to the stream overload; this adds one
	 * stack frame, which the caller check in that overload allows for.
	 */
	public boolean blActivateLibrary(Context context, int licenseFileId) {
		InputStream inStRawFileId = context.getResources().openRawResource(licenseFileId);

		return blActivateLibrary(context, inStRawFileId);
	}

	/**
	 * Decrypts the license and sets the license mode, the SDK flags and the peripheral flags.
	 * activated becomes true only at the end of the full-success path; every other outcome returns
	 * false with activated still false, so a later call runs the whole activation again.
	 */
	public boolean blActivateLibrary(Context context, InputStream inStRawFileId) {
		boolean status = true;
		InputStream extIS;
		this.context = context;

		if (!activated) {

			try {
				// Checks frames 3 and 4 so that a direct call from onCreate passes, and so does a
				// call through the resource-id overload, which sits one frame deeper. Any other
				// caller returns false before anything is read.
				StackTraceElement str[] = Thread.currentThread().getStackTrace();
				if (str[3].getMethodName().contains("onCreate")
						|| str[4].getMethodName().contains("onCreate")) {
					if (help)
						Log.d(TAG, "onCreate Method Verified");
				} else {
					Log.e(TAG, "Not in onCreate Method, Library is not Activated");
					return false;
				}

				InputStream licenseStream = new BufferedInputStream(inStRawFileId);
				File sd_main = Environment.getExternalStorageDirectory();
				String[] data;
				try {
					if (help)
						Log.e(TAG, "Location : " + sd_main + "/Prowess/ExtLicense");
					// A readable file at this external-storage path takes the place of the
					// supplied stream; if it is missing, the supplied stream is used.
					extIS = new FileInputStream(sd_main + "/Prowess/ExtLicense");
					licenseStream = new BufferedInputStream(extIS);
					if (help)
						Log.e(TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
				} catch (FileNotFoundException e) {
					if (help)
						Log.e(TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
				}
				if (help)
					Log.d(TAG, "Enq/Deq Just Started....!");
				data = decryptLicense(licenseStream, licenseKey);
				licenseLines = data;
				if (help) {
					Log.d(TAG, "Setup 0 Library: " + licenseLines[0]);
					Log.d(TAG, "Setup 1 Cutomer Name: " + licenseLines[1]);
					Log.d(TAG, "Setup 2 Customer Address: " + licenseLines[2]);
					Log.d(TAG, "Setup 3 Customer City: " + licenseLines[3]);
					Log.d(TAG, "Setup 4 Status Alert Box: " + licenseLines[4]);
					Log.d(TAG, "Setup 5 Demo/Full Versoin: " + licenseLines[5]);
					Log.d(TAG, "Setup 6 Peripherals: " + licenseLines[6]);
					Log.d(TAG, "Setup 7 Version: " + licenseLines[7] + "\n");
				}
				// A first line other than the expected marker gives demo mode: SDK enabled, no
				// full license, initialized, the alert shown, and false returned.
				if (!licenseLines[0].equals("Prowess_Licence")) {
					if (help)
						Log.d(TAG, "Setup Improper License String");
					setSdkEnabled(true);
					setFullLicense(false);
					setLicenseMode(LicenseMode.DEMO_MODE);
					setInitialized(true);
					showAlert(context, APP_NAME, DEMO_MESSAGE);
					return false;
				} else {
					if (help)
						System.out.println("Proper Library");
				}
				boolean showAlert = !licenseLines[4].equals("Dont_Disp_AlertBox");
				boolean demoVersion = false;
				boolean fullverion = false;
				if (licenseLines[5].equals("Demo_Version")) {
					setLicenseMode(LicenseMode.DEMO_MODE);
					demoVersion = true;
					setInitialized(true);
				}
				// Full_Version, Device_List and Validity all set fullverion. Validity changes
				// nothing else, so licenseMode and initialized keep their previous values.
				if (licenseLines[5].equals("Full_Version") || licenseLines[5].equals("Device_List")
						|| licenseLines[5].equals("Validity")) {
					if (licenseLines[5].equals("Full_Version")) {
						setLicenseMode(LicenseMode.FULL_VERSION);
						fullverion = true;
						setInitialized(true);
					}
					if (licenseLines[5].equals("Device_List")) {
						setLicenseMode(LicenseMode.DEVICE_LIST);
						// Leaves initialized false, so verifyDevice has to find the device serial
						// in the license lines before it reports success.
						setInitialized(false);

						String licenseTrailer = "";
						licenseTrailer = "Prowess SDK is Licensed to " + licenseLines[1] + " "
								+ licenseLines[3];
						if (!licenseTrailer.contains("Sample Devices")) {
							licenseTrailer = licenseTrailer
									+ " Issued by Sample Devices Inc.";
						}
						String devicelicense = "";
						devicelicense += "\nLicensed to connect with below devices\n\n";
						for (int i = 9; i < licenseLines.length; i++) {
							devicelicense = devicelicense.concat(licenseLines[i].trim() + "\n");
						}
						Log.i(TAG, licenseTrailer);
						Log.i(TAG, devicelicense);
					}
					fullverion = true;
				}
				// The line-6 mask sets the peripheral flags. If parsing fails, the SDK stays
				// enabled without a full license, false is returned, and neither activated nor
				// deviceMode is set.
				if (!parsePeripherals(licenseLines[6])) {
					setSdkEnabled(true);
					setFullLicense(false);
					status = false;
				} else {
					String unusedText = "";
					if (showAlert) {
						String name = licenseLines[1], city = licenseLines[3];
						if (help) {
							Log.d(TAG, "Setup Show Aleart Box");
							Log.d(TAG, "Setup Name: " + name);
							Log.d(TAG, "Setup City: " + city);
						}
						unusedText += "Sample Devices Inc. \n";
						// A demo license adds the demo text under the header. A license that is
						// neither demo nor full has its text replaced by the illegal-license
						// message.
						if (demoVersion) {
							unusedText += DEMO_LICENSE_MESSAGE;
						} else if (!fullverion) {
							unusedText = ILLEGAL_LICENSE_MESSAGE;
						}
						if (help)
							Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");
						String unusedText1 = "";
						if (fullverion) {

							if (help)
								Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
							if (licenseLines[5].equals("Device_List")) {
								setLicenseMode(LicenseMode.DEVICE_LIST);
								if (help)
									Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");
								unusedText1 += "Sample Devices Inc. \n";
								String deviceList = "";
								deviceList += "\nLicensed to connect with below devices\n\n";
								for (int i = 9; i < licenseLines.length; i++) {
									deviceList = deviceList.concat(licenseLines[i].trim() + "\n");
								}
							}

						}
						// DEVICE_LIST shows only the short header, while other modes show the
						// composed text and also log it.
						if (getLicenseMode() == LicenseMode.DEVICE_LIST) {
							showSupportDialog(context, "Version: " + VERSION, unusedText1);
						} else {
							showSupportDialog(context, "Version: " + VERSION, unusedText);
							Log.i(TAG, unusedText);
						}

					}
					// A non-short-circuit & on two plain booleans gives the same result as &&
					// here. Demo gives demo settings; neither type gives demo settings and returns
					// false; full sets fullLicense.
					if (demoVersion & (!fullverion)) {
						if (help)
							Log.d(TAG, "Setup Running in Demo Mode " + unusedText);
						setLicenseMode(LicenseMode.DEMO_MODE);
						setInitialized(true);
						setSdkEnabled(true);
						setFullLicense(false);
						if (help)
							Log.d(TAG, "Setup Hi.demo......... " + sdkEnabled);
					} else if (!fullverion) {

						setSdkEnabled(true);
						setLicenseMode(LicenseMode.DEMO_MODE);
						setInitialized(true);
						setFullLicense(false);
						if (help)
							Log.d(TAG, "Setup Improper Library1");
						return false;
					} else {
						if (help)
							Log.d(TAG, "Setup Running in Full Mode " + unusedText);
						setFullLicense(true);
						setSdkEnabled(true);
						if (help)
							Log.d(TAG, "Setup Hi.full......... " + fullLicense);
					}
					// Printer mode is assumed after activation, and activated is set so later
					// calls skip all of this.
					deviceMode = DeviceMode.PRINTER_MAG_MODE;
					activated = true;
				}
			} catch (Exception e) {

				// Any exception in activation leads here, including a bad key, a short license or
				// a missing resource. It falls back to demo mode with the fixed mask "8FC7", which
				// enables FPS, both smart cards, printer/magnetic and serial port, then shows the
				// alert and returns false. activated stays false.
				setSdkEnabled(true);
				setFullLicense(false);
				setLicenseMode(LicenseMode.DEMO_MODE);
				parsePeripherals("8FC7");
				setInitialized(true);
				showAlert(context, APP_NAME, DEMO_MESSAGE);
				if (help) {
					Log.d(TAG, "Setup Activation Exception");
					e.printStackTrace();
				}
				status = false;
			}

		}

		return status;
	}

	void setSdkEnabled(boolean sdkEnabled) {
		this.sdkEnabled = sdkEnabled;
	}

	void setFullLicense(boolean fullLicense) {
		this.fullLicense = fullLicense;
	}

	void setInStream(InputStream inStream) {
		this.inStream = inStream;
	}

	void setDemoLicense(boolean demoLicense) {
		this.demoLicense = demoLicense;
	}

	void setValidityLicense(boolean validityLicense) {
		this.validityLicense = validityLicense;
	}

	void setPrimaryCardActive(boolean primaryCardActive) {
		this.primaryCardActive = primaryCardActive;
	}

	void setSecondaryCardActive(boolean secondaryCardActive) {
		this.secondaryCardActive = secondaryCardActive;
	}

	/**
	 * Sends printer mode and then reset once, and afterwards records printer mode. It skips the
	 * sequence while deviceReset is true. Unlike resetToPrinterMode it does not drain input or
	 * wait 8 s, and it ignores both replies.
	 */
	void doDeviceReset(OutputStream output, InputStream input) {

		byte[] response = null;

		if (help)
			Log.d(TAG, "doDeviceReset");

		if (getDeviceReset()) {
			if (help)
				Log.d(TAG, "Already Reset");
		} else {
			if (help)
				Log.d(TAG, "Resetting");

			response = sendCommand(PRINTER_MODE_COMMAND, output, input, false);

			if (response != null) {
				if (help)
					Log.d(TAG, "Printer Mode: " + HexString.bufferToHex(response));
			}

			SystemClock.sleep(500);

			response = sendCommand(RESET_COMMAND, output, input, true);

			if (response != null) {
				if (help)
					Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(response));
			}

			if (help)
				Log.d(TAG, "Waiting");

			setDeviceReset(true);

			if (help)
				Log.d(TAG, "Device is Reset");
			deviceMode = DeviceMode.PRINTER_MAG_MODE;
		}
	}

	void setDeviceReset(boolean deviceReset) {
		this.deviceReset = deviceReset;
	}

	/**
	 * Checks the gates in order: without sdkEnabled it returns ILLEGAL_LIBRARY (-50), and without
	 * fullLicense DEMO_VERSION (-51); only then does it run the detectScrMode probe. Before
	 * activation sdkEnabled is false, so every call gets -50.
	 */
	public int iIsDeviceConnected(OutputStream outSt, InputStream inSt) {
		if (help)
			Log.d(TAG, "iReInitializeStreams");

		int status = 0;

		if (!getSdkEnabled()) {

			status = ILLEGAL_LIBRARY;

		} else {

			if (!getFullLicense()) {

				status = DEMO_VERSION;

			} else {
				status = detectScrMode(outSt, inSt);
			}
		}
		return status;
	}

	/**
	 * The same two gates as iIsDeviceConnected, then reinitializeToPrinterMode; a demo activation
	 * always gets DEMO_VERSION here.
	 */
	public int iReInitializeStreams(OutputStream outSt, InputStream inSt) {

		if (help)
			Log.d(TAG, "iReInitializeStreams");

		int status = SUCCESS;

		if (!getSdkEnabled()) {

			status = ILLEGAL_LIBRARY;

		} else {

			if (!getFullLicense()) {

				status = DEMO_VERSION;

			} else {
				status = reinitializeToPrinterMode(outSt, inSt);
			}
		}
		return status;
	}

	/**
	 * The same gates, then the full reset sequence, which includes the fixed 8 s wait, so this
	 * call blocks for well over 8 seconds.
	 */
	public int iResetDevice(OutputStream outSt, InputStream inSt) {

		if (help)
			Log.d(TAG, "iResetDevice");

		int status = SUCCESS;

		if (!getSdkEnabled()) {

			status = ILLEGAL_LIBRARY;

		} else {

			if (!getFullLicense()) {

				status = DEMO_VERSION;

			} else {

				status = resetToPrinterMode(outSt, inSt);
			}
		}
		return status;
	}

	void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	void setStreamsFlushed(boolean streamsFlushed) {
		this.streamsFlushed = streamsFlushed;
	}

	void setJunkCleared(boolean junkCleared) {
		this.junkCleared = junkCleared;
	}

	/**
	 * Passing true raises all six command flags; passing false clears only modeSwitchAllowed and
	 * leaves the other flags as they were.
	 */
	void setModeSwitchAllowed(boolean modeSwitchAllowed) {
		this.modeSwitchAllowed = modeSwitchAllowed;
		if (modeSwitchAllowed) {
			printerFlag = true;
			scrFlag = true;
			fpsFlag = true;
			resetFlag = true;
			readyFlag = true;
			commandFlag = true;
		}
	}

	void setPrinterFlag(boolean printerFlag) {
		this.printerFlag = printerFlag;
	}

	void setScrFlag(boolean scrFlag) {
		this.scrFlag = scrFlag;
	}

	void setFpsFlag(boolean fpsFlag) {
		this.fpsFlag = fpsFlag;
	}

	void setCommandFlag(boolean commandFlag) {
		this.commandFlag = commandFlag;
	}

	void setResetFlag(boolean resetFlag) {
		this.resetFlag = resetFlag;
	}

	void setReadyFlag(boolean readyFlag) {
		this.readyFlag = readyFlag;
	}

	/**
	 * Discards unsolicited input from junkStream. It polls available() every 50 ms until bytes
	 * appear or junkFlushed turns true, reads exactly that many bytes into a throwaway buffer, and
	 * repeats. SystemClock.sleep ignores interrupts, so the interrupt from cancelJunkTimer does
	 * not end the loop; it ends at a junkFlushed check or through an exception.
	 */
	class JunkFlushThread extends Thread {
		public void run() {

			try {

				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");

				int available = 0;
				int read = 0;

				while (true) {

					available = 0;

					while (true) {

						if (help)
							Log.i(TAG, "Check availability : " + available);

						synchronized (junkStream) {
							available = junkStream.available();
						}

						if (help)
							Log.i(TAG, "Current JUNK availabile : " + available);

						SystemClock.sleep(50);
						if (available != 0) {
							break;
						} else if (junkFlushed) {
							break;
						}
					}

					SystemClock.sleep(25);

					if (help)
						Log.i(TAG, "toWaitForJunkAvailability: " + junkFlushed);

					if (junkFlushed) {

						if (help)
							Log.i(TAG, "Just another try to kill the thread..!");
						break;
					}

					if (available > 0 && (!junkFlushed)) {

						byte d[] = new byte[available];

						synchronized (junkStream) {
							// Reads under the stream's lock, which keeps it from stealing bytes
							// that sendCommand or changeMode are reading under the same lock.
							read = junkStream.read(d);
						}

						if (help)
							Log.i(TAG, "Something Junk is Available.......: " + available
									+ ", and read: " + read);

					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {
				if (help)
					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				// An exception, such as a null or closed stream, marks the flush as done, which
				// releases the wait loop in flushJunkData.
				junkFlushed = true;
				e.printStackTrace();
			}
			// This thread was created without a Runnable, so Thread.run does nothing here.
			super.run();
		}
	}

}
