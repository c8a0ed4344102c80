package com.telsarix.enginesdk;

/**
 * Stands in for the maker's RSA public key (modulus words), which can't be had: it holds none, so
 * SDKVerify builds no key from it and verifies no file.
 */
class SDKVerifyKey {
	static final int[] PUBLIC_KEY = new int[0];
}
