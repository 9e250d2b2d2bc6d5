package com.cynevio.api;

class FrameHeader
{
	 /**
	  * A plain header holder; all fields stay zero until they are assigned.
	  */
	 byte type;               ///< The type of frame sent
	 byte flags;              ///< Various options/flags set with this frame
	 int length;             ///< Length of the data payload
	 int sequence;           ///< The frame sequence number
	 int checksum;           ///< Header checksum
}
