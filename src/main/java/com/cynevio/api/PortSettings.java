package com.cynevio.api;

/**
 * Internal Java Class used for storing the settings of a SerialPort Port.
 * 
 */
class PortSettings 
{
	 /**
	  * A plain settings holder; all fields stay zero until they are assigned.
	  */
	 int baudRate;
	 int dataBits;
	 int stopBits;
	 short parity;
	 short flowControl;
	 int retryCount;
	 int timeoutMillis;
	 int txBufferSize;
	 int rxBufferSize;
	 int readTimeout;
	 int writeTimeout;
}
