package com.rallelia;

/**
 * Interface fields are implicitly public static final constants, so callers compile the values in;
 * after changing a code, recompile its users and keep every code distinct.
 */
public interface ErrorCodeExtended {
	// port open failed
	final int UPOS_EX_PORTOPENFAILED = 1001;
	// port used
	final int UPOS_EX_PORTUSED = 1002;
    // comamnd not supported
	final int UPOS_EX_NOTSUPPORTED = 1003;
	// invalid data
	final int UPOS_EX_INVALID_VALUE = 1004;
	// unknown device
	final int UPOS_EX_UNKNOWN_DEVICE = 1005;
	// device busy
	final int UPOS_EX_DEVBUSY = 1006;
	// device time out
    final int UPOS_EX_TIMEOUT = 1007;
    // transmit error
    final int UPOS_EX_TRANSMIT_ERROR = 1008;
	final int UPOS_EX_RECEIVE_ERROR = 1009;
	final int UPOS_EX_DISPOSE_ERROR_EVENT = 1010;
	// unauthorized
	final int UPOS_EX_UNAUTHORIZED = 1011;
	// size of one file exceed limits
	final int UPOS_EX_EXCEED_FILE_LIMIT = 1012;
	// waiting removal
	final int UPOS_EX_WAITING_REMOVAL = 1024;
	final int UPOS_EX_FAIL_MULTI_INTERFACE_PRINTING = 1031;
}
