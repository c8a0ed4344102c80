/*
 * Checks the integrity of engine files by verifying SHA256withRSA signatures stored in trailers.
 * initialize must run first: it records the Context and ABI and builds the static paths and the
 * four file lists. verifyFiles then copies the key file and the engine manager's detached
 * signature from assets and parses the key file. It derives two RSA public keys: key A from the
 * embedded SDKVerifyKey.PUBLIC_KEY modulus, and key B by RSA-decrypting an AES key with key A and
 * then AES-decrypting a modulus with it. Each file is hashed into one shared Signature and checked
 * against its trailer, using key A for code.prod and the engine manager library and key B for the
 * rest.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SDKVerify {
    private static final String TAG = "SDKVerify";
    /**
     * Set by initialize; the asset copy methods and the path setup depend on it being set first.
     */
    private static Context context;

    private static final String INTERNAL_PATH_OF_ENGINE = "telsarix/engine/";
    private static final String RULE_NAME_FILE_NAME       = "v3mobilen.v3d";
    private static final String RULE_SIG_FILE_NAME        = "v3mobiled.v3d";
    private static final String RC_RULE_FILE_NAME         = "rootchecker.rcd";
    private static final String ENGINE_MANAGER_LIB_NAME   = "libEngineManager.so";
    private static final String ENGINE_MANAGER_SIG_NAME   = "libEngineManager.so.rsa";

    private static final String CODE_PROD_NAME            = "code.prod";
    private static final String AV_LIB_NAME               = "libavengine.so";
    private static final String RC_LIB_NAME               = "librcengine.so";
    private static final String UP_LIB_NAME               = "libupdater.so";
    private static final String UP_LIB_UNDERSCORE_NAME    = "libupdater_.so";
    private static final String RUN_PIE_NAME              = "run_pie";
    private static final String RUN_PIE_UNDERSCORE_NAME   = "run_pie_";

    /**
     * Destination of the copied detached signature, set by initialize;
     * parseSigInfoForEngineManager reads the trailer from here instead of from the library itself.
     */
    private static String ENGINE_MANAGER_SIG_PATH;

    private static final String KEY_FILE_NAME = "keyFile";
    /**
     * Destination of the copied key file under the app files directory, set by initialize and read
     * back by parseKeyFile.
     */
    private static String KEY_FILE_PATH;

    /**
     * ABI name set by initialize, selecting the per-ABI asset subdirectory that holds the engine
     * manager signature.
     */
    private static String ABI = null;

    /**
     * Both are filled by parseKeyFile: the AES-encrypted RSA modulus for key B, and the
     * RSA-encrypted AES key that unlocks it.
     */
    private byte[] encryptedRSAKey;
    private byte[] encryptedAESKey;

    /**
     * Created in verifyFiles and shared by all per-file checks; verify calls initVerify on it
     * before each file so data hashed for a previous file does not carry over.
     */
    private Signature verifier = null;
    /**
     * Cached keys: getPublicKeyA and getPublicKeyB return these when non-null instead of
     * rebuilding them.
     */
    private PublicKey publicKeyA = null;
    private PublicKey publicKeyB = null;

    /**
     * Type code stored in a trailer and in key file entries; 1 is the only value accepted.
     */
    private static class CERT_TYPE {
        public static final int SHA256 = 1;
    }

    /**
     * Signature size in bytes for the SHA-256 trailer; 256 bytes matches a 2048-bit RSA modulus.
     */
    private static class SIGNATURE_LENGTH {
        public static final int SHA256 = 256;
    }

    /**
     * Sizes in bytes of the trailer's type field, its final length field and its date/revision
     * header of four ints.
     */
    private static final int CERT_TYPE_SIZE   = 4;
    private static final int CERT_LENGTH_SIZE = 4;
    private static final int CERT_HEADER_SIZE = 16;

    /**
     * Parsed trailer: date and revision fields checked by isValidCertHeader, plus the raw
     * signature handed to Signature.verify.
     */
    private class SignatureInfo {
        int year;
        int month;
        int day;
        int revision;

        byte[] signature;
    }

    public static class IntegrityException extends java.lang.Exception {
        IntegrityException(String s){
            super(s);
        }
    }

    public static class InvalidDataException extends java.lang.Exception {
        InvalidDataException(String s){
            super(s);
        }
    }

    // Reads a little-endian int; the offset must be a multiple of 4
    private int byteArrayToInt(byte[] bytes, int offset) {
        // A null array yields 0 and a misaligned offset yields -1, so callers receive these as
        // ordinary values rather than errors. Example: bytes 0x18 0x01 0x00 0x00 give 0x118, that
        // is 280.
        if(bytes == null) return 0;
        if(offset % 4 != 0) return -1;

        return (bytes[offset + 3] & 0xFF) << 24
                | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset] & 0xFF);
    }

    /**
     * Copies telsarix/engine/<ABI>/libEngineManager.so.rsa from assets to ENGINE_MANAGER_SIG_PATH,
     * overwriting any earlier copy. A missing asset and a failed copy raise IOExceptions with
     * distinct messages; the target directory must already exist, or the FileOutputStream fails
     * and the copy error is raised.
     */
    private void copyEngineManagerSigFile() throws IOException {
        AssetFileDescriptor in = null;
        try {
            in = context.getAssets().openFd(INTERNAL_PATH_OF_ENGINE + ABI + File.separator + ENGINE_MANAGER_SIG_NAME);
        } catch (IOException e) {
            throw new IOException("libEngineManager signature file not exist");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File outFile = new File(ENGINE_MANAGER_SIG_PATH);

            fis = in.createInputStream();
            fos = new FileOutputStream(outFile);

            SDKUtils.copyStream(fis, fos);
        } catch(IOException e) {
            throw new IOException("libEngineManager signature copy failed");
        }
        finally {
            // Closes the descriptor and both streams whether or not the copy succeeded.
            in.close();

            if(fis != null) {
                fis.close();
            }

            if(fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Same copy as copyEngineManagerSigFile, but for the ABI-independent keyFile asset, written to
     * KEY_FILE_PATH for parseKeyFile to read.
     */
    private void copyKeyFile() throws IOException {
        AssetFileDescriptor in = null;
        try {
            in = context.getAssets().openFd(INTERNAL_PATH_OF_ENGINE + KEY_FILE_NAME);
        } catch (IOException e) {
            throw new IOException("keyFile file not exist");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File outFile = new File(KEY_FILE_PATH);

            fis = in.createInputStream();
            fos = new FileOutputStream(outFile);

            SDKUtils.copyStream(fis, fos);
        } catch(IOException e) {
            throw new IOException("keyFile copy failed");
        }
        finally {
            in.close();

            if(fis != null) {
                fis.close();
            }

            if(fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Decrypts the encrypted AES key with public key A using the RSA cipher of the BC provider.
     * Any failure is caught and yields null, after which getPublicKeyB also ends with null.
     */
    private byte[] getAESKey(@NonNull byte[] encryptedAESKey) {
        byte[] result = null;

        try {
            // Reuses the cached key A when verifyFiles has already built it.
            publicKeyA = getPublicKeyA(SDKVerifyKey.PUBLIC_KEY);

            Cipher cipher = Cipher.getInstance("RSA", "BC");
            cipher.init(Cipher.DECRYPT_MODE, publicKeyA);

            byte[] decryptedAESKey = cipher.doFinal(encryptedAESKey);

            result = decryptedAESKey;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the offset where signed content ends by subtracting the length stored in the last
     * four bytes from the file length. Example: a 10000-byte file whose last field reads 280 gives
     * 9720, so bytes 0 to 9719 are hashed. A read failure returns -1, which makes parseSigInfo
     * hash nothing.
     */
    private int getHeaderPos(@NonNull RandomAccessFile beDoneVerifyFile, int fileLength) {
        int result = -1;

        byte[] certHeaderInfo = new byte[CERT_LENGTH_SIZE];

        try {
            beDoneVerifyFile.seek(fileLength - CERT_LENGTH_SIZE);
            beDoneVerifyFile.read(certHeaderInfo, 0, CERT_LENGTH_SIZE);

            int certLength = byteArrayToInt(certHeaderInfo, 0);

            result = fileLength - certLength;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds RSA key A from the int array, each int giving four big-endian modulus bytes, with
     * public exponent 65537, and caches it in publicKeyA. Failures are printed and yield null.
     */
    private PublicKey getPublicKeyA(@NonNull int[] arrPublicKey) {
        PublicKey result = null;

        if(this.publicKeyA != null)
            return this.publicKeyA;
        try {
      /* Get the public key */
            BigInteger n = new BigInteger(1, intArrToByte(arrPublicKey));
            BigInteger e = new BigInteger("65537");
            RSAPublicKeySpec keySpecPublic = new RSAPublicKeySpec(n, e);

            // create a RSA key factory
            KeyFactory   kf      = KeyFactory.getInstance("RSA");
            PublicKey    pubKey  = kf.generatePublic(keySpecPublic);

            this.publicKeyA = pubKey;
            result = pubKey;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds RSA key B: the AES key from getAESKey decrypts encryptedRSAKey into a raw modulus,
     * which is paired with exponent 65537 and cached in publicKeyB. Both steps must succeed; a
     * failed decryption leaves RSAKey null, so the key construction throws, is caught, and null is
     * returned.
     */
    private PublicKey getPublicKeyB() {
        PublicKey result = null;

        if(this.publicKeyB != null)
            return this.publicKeyB;

        // encryptedAESKey must already have been filled by parseKeyFile.
        byte[] AESKey = getAESKey(this.encryptedAESKey);
        byte[] RSAKey = null;

        try {
      /* Decrypt the public key */
            // create a AES cipher object
            final Cipher cipher = Cipher.getInstance("AES");
            // get a key for aes secret key specification
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESKey, "AES"));

            // decrypt the raw public key which has been encrypted
            RSAKey = cipher.doFinal(this.encryptedRSAKey);
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        try {
      /* Get the public key */
            BigInteger n = new BigInteger(1, RSAKey);
            BigInteger e = new BigInteger("65537");
            RSAPublicKeySpec keySpecPublic = new RSAPublicKeySpec(n, e);

            // create a RSA key factory
            KeyFactory   kf      = KeyFactory.getInstance("RSA");
            PublicKey    pubKey  = kf.generatePublic(keySpecPublic);

            this.publicKeyB = pubKey;
            result = pubKey;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    // Trailer layout from the end of file: length, cert type, signature, date/revision header
    private SignatureInfo getSigInfo(@NonNull RandomAccessFile beDoneVerifyFile, int fileLength) {
        // Validates the trailer before any hashing: a type other than 1, or a header outside the
        // ranges of isValidCertHeader, gives null. A file shorter than the trailer makes a seek
        // offset negative, which throws an IOException and also yields null.
        SignatureInfo result = null;

        try {
            SignatureInfo signatureInfo = new SignatureInfo();

            byte[] headerLengthInFile = new byte[CERT_LENGTH_SIZE];
            beDoneVerifyFile.seek(fileLength - CERT_LENGTH_SIZE);
            beDoneVerifyFile.read(headerLengthInFile, 0, CERT_LENGTH_SIZE);

            byte[] headerVersionInFile = new byte[CERT_TYPE_SIZE];
            beDoneVerifyFile.seek(fileLength - CERT_LENGTH_SIZE - CERT_TYPE_SIZE);
            beDoneVerifyFile.read(headerVersionInFile, 0, CERT_TYPE_SIZE);

            int certType = byteArrayToInt(headerVersionInFile, 0);

            if(CERT_TYPE.SHA256 != certType) {
                return null;
            }

            // Offsets step back from the end: the type field sits just before the length field,
            // the 256-byte signature before that, and the 16-byte header before the signature.
            // Example: with 10000 bytes, the type is at 9992, the signature at 9736 and the header
            // at 9720.
            int  baseOffset      = fileLength - CERT_LENGTH_SIZE - CERT_TYPE_SIZE;
            int  signatureLength = SIGNATURE_LENGTH.SHA256;

            signatureInfo.signature = new byte[signatureLength];
            beDoneVerifyFile.seek(baseOffset - signatureLength);
            beDoneVerifyFile.read(signatureInfo.signature, 0, signatureLength);

            byte[] headerInFile = new byte[CERT_HEADER_SIZE];
            beDoneVerifyFile.seek(baseOffset - signatureLength - CERT_HEADER_SIZE);
            beDoneVerifyFile.read(headerInFile, 0, CERT_HEADER_SIZE);

            // The four header ints are little-endian at offsets 0, 4, 8 and 12.
            signatureInfo.year     = byteArrayToInt(headerInFile, 0);
            signatureInfo.month    = byteArrayToInt(headerInFile, 4);
            signatureInfo.day      = byteArrayToInt(headerInFile, 8);
            signatureInfo.revision = byteArrayToInt(headerInFile, 12);

            if(!isValidCertHeader(signatureInfo)) {
                return null;
            }

            result = signatureInfo;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Must be called before verifyFiles, since it stores the Context and ABI and fixes the paths.
     * Engine files live under <filesDir>/telsarix/engine/, while the engine manager library is
     * taken from the app's native library directory. Calling it again replaces every path and
     * list.
     */
    public static void initialize(Context c, String abi) {
        context = c;

        final String NEW_ENGINE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + INTERNAL_PATH_OF_ENGINE;

        KEY_FILE_PATH                       = NEW_ENGINE_PATH + KEY_FILE_NAME;
        final String ENGINE_MANAGER_PATH    = context.getApplicationInfo().nativeLibraryDir + File.separator + ENGINE_MANAGER_LIB_NAME;
        ENGINE_MANAGER_SIG_PATH             = NEW_ENGINE_PATH + ENGINE_MANAGER_SIG_NAME;
        final String ENGINE_CHECKCODE_PATH  = NEW_ENGINE_PATH + CODE_PROD_NAME;

        final String ENGINE_AV_LIB_PATH     = NEW_ENGINE_PATH + AV_LIB_NAME;
        final String ENGINE_RC_LIB_PATH     = NEW_ENGINE_PATH + RC_LIB_NAME;
        final String ENGINE_UP_LIB_PATH     = NEW_ENGINE_PATH + UP_LIB_NAME;

        final String ENGINE_RUNPIE_PATH     = NEW_ENGINE_PATH + RUN_PIE_NAME;

        final String ENGINE_AV_RULE_PATH    = NEW_ENGINE_PATH + RULE_SIG_FILE_NAME;
        final String ENGINE_AV_RULENAME_PATH= NEW_ENGINE_PATH + RULE_NAME_FILE_NAME;
        final String ENGINE_RC_RULE_PATH    = NEW_ENGINE_PATH + RC_RULE_FILE_NAME;

        // Groups of files per engine; only the first group's names match verify's test for key A,
        // so the other groups are checked with key B.
        SDK_INIT_FILES = new String[] {ENGINE_MANAGER_PATH, ENGINE_CHECKCODE_PATH};
        GET_UP_ENGINE_FILES = new String[] {ENGINE_UP_LIB_PATH, ENGINE_RUNPIE_PATH};
        GET_AV_ENGINE_FILES = new String[] {ENGINE_AV_LIB_PATH, ENGINE_AV_RULE_PATH ,ENGINE_AV_RULENAME_PATH};
        GET_RC_ENGINE_FILES = new String[] {ENGINE_RC_LIB_PATH, ENGINE_RC_RULE_PATH};

        ABI = abi;
    }

    /**
     * Flattens ints to bytes in big-endian order, four per int: 0x01020304 becomes 01 02 03 04. A
     * null array gives null.
     */
    private byte[] intArrToByte(int[] arr) {
        byte[] result = null;
        if(arr == null) return null;

        int len = arr.length;
        result = new byte[len << 2];

        for(int i = 0, j = 0; i < len; i++) {
            int in = arr[i];
            result[j++] = (byte) ((in >>> 24) & 0xFF);
            result[j++] = (byte) ((in >>> 16) & 0xFF);
            result[j++] = (byte) ((in >>> 8) & 0xFF);
            result[j++] = (byte) (in & 0xFF);
        }

        return result;
    }

    /**
     * Little-endian inverse of byteArrayToInt: 280 becomes 0x18 0x01 0x00 0x00.
     */
    private byte[] intToByte(int a) {
        byte[] ret = new byte[4];
        ret[3] = (byte) (a >>> 24);
        ret[2] = (byte) (a >>> 16);
        ret[1] = (byte) (a >>> 8);
        ret[0] = (byte) (a);
        return ret;
    }

    /**
     * Accepts years 2016 to 9999, months 1 to 12, days 1 to 31 and revisions 0 to 99; the day is
     * not checked against the month, so 31 February passes.
     */
    private boolean isValidCertHeader(@NonNull SignatureInfo signatureInfo) {
        if(!(2016 <= signatureInfo.year && signatureInfo.year <= 9999))     return false;
        if(!(1 <= signatureInfo.month && signatureInfo.month <= 12))        return false;
        if(!(1 <= signatureInfo.day && signatureInfo.day <= 31))            return false;
        if(!(0 <= signatureInfo.revision && signatureInfo.revision <= 99))  return false;

        return true;
    }

    /**
     * Parses the key file, all ints little-endian: a 4-byte size, that many bytes of encrypted RSA
     * modulus, and a 4-byte entry count. Each entry is a 12-byte header (type at offset 0, length
     * at offset 8) followed by the key bytes. The first type-1 entry becomes encryptedAESKey and
     * ends the scan, while other entries are skipped by their length. A short read or short skip
     * returns false.
     */
    private boolean parseKeyFile() {
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(KEY_FILE_PATH);

            byte    buffer[] = new byte[4];

            if(fileInputStream.read(buffer,0,4) != 4) return false;

            int sizeOfRSAKey = byteArrayToInt(buffer,0);
            buffer = new byte[sizeOfRSAKey];
            if(fileInputStream.read(buffer,0,sizeOfRSAKey) != sizeOfRSAKey) return false;
            this.encryptedRSAKey = buffer;

            buffer = new byte[4];
            if(fileInputStream.read(buffer,0,4) != 4) return false;
            int keyCount = byteArrayToInt(buffer,0);

            for(int i = 0; i < keyCount; i++) {
                buffer = new byte[12];
                if(fileInputStream.read(buffer,0,12) != 12) return false;
                int keyType  = byteArrayToInt(buffer,0);
                // Bytes 4 to 7 of the entry header are not read.
                int keyLenth = byteArrayToInt(buffer,8);
                if(CERT_TYPE.SHA256 == keyType) {
                    buffer = new byte[keyLenth];
                    if(fileInputStream.read(buffer,0,keyLenth) != keyLenth) return false;
                    this.encryptedAESKey = buffer;
                    break;
                }
                else{
                    if(fileInputStream.skip(keyLenth) != keyLenth) return false;
                }
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        finally {
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Reads the trailer embedded in the file itself, then feeds every byte before the offset from
     * getHeaderPos into the verifier, which verify must already have initialized. Errors are
     * logged and rethrown, and the file is closed in the finally block.
     */
    private SignatureInfo parseSigInfo(@NonNull String strFile) throws IOException, SignatureException {
        RandomAccessFile beDoneVerifyFile = null;

        try {
            SignatureInfo result = null;

            File verificationFile = new File(strFile);
            beDoneVerifyFile = new RandomAccessFile(verificationFile, "r");

            // The length is cast to int, so all offsets assume files below 2 GB.
            int fileLength = (int) verificationFile.length();

            result = getSigInfo(beDoneVerifyFile, fileLength);

            if(result == null) {
                return null;
            }

            byte[] buffer      = new byte[1024];
            int    currentPos  = 0;
            int    limit       = getHeaderPos(beDoneVerifyFile,fileLength);
            // Hashes in chunks of at most 1024 bytes, seeking before each one; for a limit of 2500
            // the reads are 1024, 1024 and 452 bytes.
            while (currentPos < limit) {
                int readCount;
                beDoneVerifyFile.seek(currentPos);
                if((limit - currentPos) < 1024) {
                    readCount = beDoneVerifyFile.read(buffer, 0, limit - currentPos);
                }
                else {
                    readCount = beDoneVerifyFile.read(buffer, 0, 1024);
                }
                currentPos  += readCount;
                verifier.update(buffer, 0, readCount);
            }

            return result;
        }
        catch (Throwable e) {
            SDKLogger.normalLog(TAG, "parse Signature Info error." + e.toString());

            throw e;
        }
        finally {
            if(beDoneVerifyFile != null) {
                try {
                    beDoneVerifyFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Variant for the engine manager library, which carries no trailer: the trailer is read from
     * the copied detached file at ENGINE_MANAGER_SIG_PATH, then the whole library named by strFile
     * is hashed by updateVerifier. copyEngineManagerSigFile must have run first.
     */
    private SignatureInfo parseSigInfoForEngineManager(@NonNull String strFile) throws IOException, SignatureException {
        RandomAccessFile beDoneVerifyFile = null;

        try {
            SignatureInfo result = null;

            File verificationFile = new File(ENGINE_MANAGER_SIG_PATH);
            beDoneVerifyFile = new RandomAccessFile(verificationFile, "r");

            int fileLength = (int) verificationFile.length();

            result = getSigInfo(beDoneVerifyFile, fileLength);

            if(result == null) {
                return null;
            }

            updateVerifier(strFile);

            return result;
        }
        catch (Throwable e) {
            SDKLogger.normalLog(TAG, "parse Signature Info error." + e.toString());

            throw e;
        }
        finally {
            if(beDoneVerifyFile != null) {
                try {
                    beDoneVerifyFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Feeds the whole file into the verifier in 1024-byte reads until file.length() bytes are
     * counted. Exceptions are printed and swallowed, so verify still runs and decides from
     * whatever was hashed.
     */
    private void updateVerifier(@NonNull String strFile) {
        FileInputStream fis = null;
        try {
            File   file   = new File(strFile);
            fis           = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int    read   = 0;

            int filesize = (int) file.length();

            while (read < filesize)
            {
                int tempSize = fis.read(buffer);
                read += tempSize;
                verifier.update(buffer, 0, tempSize);
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks one file and logs the outcome. The path chooses the key and the trailer source: names
     * containing code.prod or libEngineManager.so use key A and all others key B, and only the
     * engine manager uses the detached signature file. A missing or invalid trailer, or any
     * exception, gives false.
     */
    private boolean verify(@NonNull String strFile) {
        boolean ret = false;

        try {

            // a check code shorter than a signature cannot hold one and fails
            if(strFile.contains(CODE_PROD_NAME)) {
                File code = new File(strFile);
                if (code.length() < 256) {
                    return ret;
                }
            }
            // initVerify must come before parsing, because parsing already streams file data into
            // the verifier.
            if( strFile.contains(CODE_PROD_NAME) || strFile.contains(ENGINE_MANAGER_LIB_NAME)) {
                verifier.initVerify(this.publicKeyA);
            }
            else {
                verifier.initVerify(this.publicKeyB);
            }

            SignatureInfo signatureInfo = null;
            if(strFile.contains(ENGINE_MANAGER_LIB_NAME)){
                signatureInfo = parseSigInfoForEngineManager(strFile);
            }
            else {
                signatureInfo = parseSigInfo(strFile);
            }

            if(signatureInfo == null) {
                return false;
            }

            // Compares the accumulated SHA-256 digest against the trailer's signature under the
            // chosen key.
            ret = verifier.verify(signatureInfo.signature);
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        finally {
            if(ret) {
                SDKLogger.normalLog(TAG, strFile + "'s integrity check success");
            }
            else {
                SDKLogger.normalLog(TAG, strFile + "'s integrity check failure");
            }
        }

        return ret;
    }

    /**
     * A null array passes; otherwise the keys are prepared and every file must verify, stopping at
     * the first failure. Order matters: both assets are copied before parseKeyFile reads the key
     * file and before the engine manager check reads the signature copy. Key A must exist before
     * getPublicKeyB decrypts with it. Any exception returns false.
     */
    public boolean verifyFiles(@Nullable String[] strInputFiles) {
        if(strInputFiles == null) {
            return true;
        }

        boolean result;

        try {

            copyKeyFile();
            copyEngineManagerSigFile();
            // With an empty array the loop never runs, and the result is whatever parseKeyFile
            // returned.
            result = parseKeyFile();
            this.publicKeyA = getPublicKeyA(SDKVerifyKey.PUBLIC_KEY);
            this.publicKeyB = getPublicKeyB();

            if(publicKeyA == null || publicKeyB == null) {
                return false;
            }

            // A new verifier is made on each call and reused for every file in it.
            this.verifier = Signature.getInstance("SHA256withRSA");
            if (this.verifier == null) {
                return false;
            }

            for (String afile : strInputFiles) {
                if (!verify(afile)) {
                    return false;
                }
                result = true;
            }
        }
        catch(Throwable e) {
            e.printStackTrace();

            return false;
        }

        return result;
    }


     /**
      * Rootchecker library and rule file paths, filled by initialize and null before it.
      */
     public static String[] GET_RC_ENGINE_FILES;


     /**
      * Library path plus the two .v3d rule file paths, filled by initialize.
      */
     public static String[] GET_AV_ENGINE_FILES;



     /**
      * Updater library and run_pie paths, filled by initialize.
      */
     public static String[] GET_UP_ENGINE_FILES;


    /**
     * Engine manager library and code.prod paths, the two files verified with key A.
     */
    public static String[] SDK_INIT_FILES;

}
