package com.telsarix.enginesdk;

/**
 * Stands in for the SHA-1 digest of the maker's report app certificate, which can't be had: it is
 * empty, so no certificate digest equals it.
 */
class ReportServiceConstants {
	static final byte[] SHA1_ARM_SIGNATURE = new byte[0];
}
