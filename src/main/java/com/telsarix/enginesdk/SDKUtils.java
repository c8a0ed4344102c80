/*
 * Static helpers for an Android package: string checks, random strings, the active network type,
 * stream copying, unzipping an asset archive into app storage, recursive deletion, and native ABI
 * selection. getApplicationABI joins getDeviceSupportedABIs and getPackageNativeLibraryABIs,
 * walking device ABIs in preference order against the ABIs the package ships libraries for.
 * extractFromAsset uses delete to remove a partly written entry. Most failures are reported as -1,
 * false or null after printing the stack trace. IllegalArgumentException is thrown for a null
 * context, and copyStream passes IOException through.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SDKUtils
{
    public static boolean isEmptyString(String str)
    {
        // trim() makes whitespace-only input count as empty, so "   " returns true as well as null
        // and "".
        return (null == str || 0 == str.trim().length());
    }

    public static String randomString(int len)
    {
        // Each output character is picked by a uniform random index into this table.
        final char[] ELEMENT_LIST = "abcdefghijklmnopqrstuvwxyzABCDEEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

        // A len of zero or less is rejected before any work; a len of 1 gives a single character.
        if (len < 1)
            throw new IllegalArgumentException("length < 1 ");

        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        for (int i = 0; i < len; i++)
            sb.append(ELEMENT_LIST[rand.nextInt(ELEMENT_LIST.length)]);

        return sb.toString();
    }

    /**
     * Returns the type constant of the active network only if it is connected; otherwise, or if
     * the lookup throws, returns -1.
     */
    public static int getConnectedNetworkType(Context context) throws IllegalArgumentException
    {
        if (null == context)
            throw new IllegalArgumentException("Invalid application context.");
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (null != activeNetwork && activeNetwork.isConnected()) {
                return activeNetwork.getType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads in 1024-byte chunks until EOF; for example, 2500 bytes arrive as 1024, 1024 and 452.
     * Returns false for null streams without reading. Neither stream is closed, so the caller
     * keeps ownership.
     */
    public static boolean copyStream(@NonNull InputStream is, @NonNull OutputStream os) throws IOException {
        if (null == is || null == os)
            return false;

        byte[] buffer = new byte[1024];
        int totalLen = 0;
        // available() is sampled once before copying, and the result is true only when the bytes
        // copied equal that figure.
        int availableLen = is.available();
        int len;

        while (-1 != (len = is.read(buffer))) {
            os.write(buffer, 0, len);
            totalLen += len;
        }

        return availableLen == totalLen;
    }

    /**
     * Unzips the archive stored as an asset at srcPath into a folder under getFilesDir() that
     * mirrors the asset's parent folder. Returns 0 on success and -1 on any Throwable.
     */
    public static int extractFromAsset(@NonNull Context context, @NonNull String srcPath) {
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream writer = null;
        File createdFile = null;


        byte[] buffer = new byte[1024];
        int result = 0;
        String destPath = context.getFilesDir() + File.separator + srcPath;
        // For srcPath "engine/pack.zip", destPath becomes filesDir/engine, and entries are written
        // beneath it.
        destPath = new File(destPath).getParent();


        try
        {
            is = context.getAssets().open(new File(srcPath).getPath());

            zis = new ZipInputStream(is);
            ZipEntry entry = null;

            while ((entry = zis.getNextEntry()) != null) {

                String fileName = entry.getName();
                File f = new File(destPath + File.separator + fileName);
                // Removed again on failure while this entry is being extracted
                createdFile = f;

                // A directory entry is created and then confirmed with isDirectory(), so a failed
                // mkdirs aborts the whole extraction.
                if (entry.isDirectory()) {
                    f.mkdirs();
                    if (f.isDirectory()) {
                        zis.closeEntry();
                        createdFile = null;
                        continue;
                    }
                    else {
                        throw new IOException("Cannot create directory: " + f.getPath());
                    }
                }

                int totalLen = 0;
                int nread;
                // An entry of a subfolder may come without an entry of its own for that folder.
                f.getParentFile().mkdirs();
                writer = new FileOutputStream(f);

                while (-1 != (nread = zis.read(buffer))) {
                    writer.write(buffer, 0, nread);
                    totalLen += nread;
                }

                // The byte count written must equal the size recorded in the entry, or the entry
                // is treated as failed.
                if (totalLen != entry.getSize()) {
                    throw new IOException("Cannot extract file: " + fileName + ", fwrite failed.");
                }

                // writer and createdFile are cleared after each finished entry, so a later failure
                // neither closes a stale stream nor deletes a completed file.
                writer.close();
                writer = null;
                zis.closeEntry();
                createdFile = null;
            }
        } catch (Throwable e) {
            // Only the entry in progress is removed on failure; entries extracted earlier stay on
            // disk.
            result = -1;
            e.printStackTrace();
            if (null != zis) {
                try {
                    zis.closeEntry();
                } catch (Throwable thr) {
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (Throwable thr) {
                }
                writer = null;
            }
            if (null != createdFile) {
                delete(createdFile);
            }
        } finally {
            // finally closes the zip stream, then the asset stream, then any writer still open,
            // ignoring errors from each close.
            if (null != zis) {
                try {
                    zis.close();
                } catch (Exception e) {
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (Throwable thr) {
                }
                writer = null;
            }
        }

        return result;
    }

    /**
     * Deletes depth-first, because File.delete() removes only empty directories. It stops at the
     * first child that fails, leaving later siblings in place. Returns false for null, or when
     * list() returns null.
     */
    public static boolean delete(File f) {
        if (null != f) {
            if (f.isDirectory()) {
                String[] children = f.list();
                if (null == children) {
                    return false;
                }

                for (String child : children)
                    if (false == delete(new File(f, child)))
                        return false;
            }

            return f.delete();
        }
        else {
            return false;
        }
    }

    /**
     * On API 21 and later, returns Build.SUPPORTED_ABIS in the device's preference order. On older
     * releases, returns the primary ABI then the secondary. Returns null only if an exception is
     * caught.
     */
    @SuppressLint("InlinedApi")
    public static String[] getDeviceSupportedABIs(Context context) throws IllegalArgumentException
    {
        if (null == context)
            throw new IllegalArgumentException("Invalid application context.");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return Build.SUPPORTED_ABIS;
            else
                return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans entry names in the package's APK at sourceDir, mapping each native library prefix to
     * one ABI name. Many libraries under one prefix give a single name because a HashSet is used.
     * Returns an empty array when no prefix matches, and null when the lookup or zip open fails.
     */
    public static String[] getPackageNativeLibraryABIs(Context context, String packageName) throws IllegalArgumentException
    {
        if (null == context || isEmptyString(packageName))
            throw new IllegalArgumentException("Invalid application context.");

        ZipFile zip = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
            );
            if (null == appInfo) {
                return null;
            } else {
                zip = new ZipFile(appInfo.sourceDir);
                Enumeration<? extends ZipEntry> e = zip.entries();

                if (null == e)
                    return null;

                HashSet<String> abiList = new HashSet<String>();
                while (e.hasMoreElements()) {
                    ZipEntry z = e.nextElement();
                    String elementName = z.getName();
                    if (elementName.startsWith(SDKConstants.ABI_LIB_ARM32)) {
                        abiList.add(SDKConstants.ABI_ARM32);
                    } else if (elementName.startsWith(SDKConstants.ABI_LIB_ARM64)) {
                        abiList.add(SDKConstants.ABI_ARM64);
                    } else if (elementName.startsWith(SDKConstants.ABI_LIB_X86)) {
                        abiList.add(SDKConstants.ABI_X86);
                    }
                }
                return abiList.toArray(new String[abiList.size()]);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zip != null)
                    zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when either lookup fails or no device ABI matches any package ABI. A package
     * with no native libraries gets the device's first ABI.
     */
    public static String getApplicationABI(Context context, String packageName) throws IllegalArgumentException {
        if (null == context || isEmptyString(packageName))
            throw new IllegalArgumentException("Invalid application context.");

        String selectedABI = null;
        try {
            String[] deviceSupportedABIs = getDeviceSupportedABIs(context);
            if (null == deviceSupportedABIs) {
                return null;
            } else {
                /*
                A package without native libraries falls back to the device's primary ABI.
                 */
                String[] packageNativeLibraryABIs = getPackageNativeLibraryABIs(context, packageName);
                if (null == packageNativeLibraryABIs) {
                    return null;
                } else if (0 == packageNativeLibraryABIs.length) {
                    selectedABI = deviceSupportedABIs[0];
                } else {
                    boolean foundMatchedABI = false;
                    // The outer loop runs over device ABIs, so device preference wins. For
                    // example, device [ABI_ARM64, ABI_ARM32_V7A] with package {ABI_ARM32}: the
                    // first pass finds nothing, then ABI_ARM32_V7A is mapped to ABI_ARM32 and
                    // matches, giving ABI_ARM32.
                    loopDevice:
                    for (String deviceABI : deviceSupportedABIs) {
                        // armeabi-v7a to armeabi, the only 32-bit ARM name a package's ABIs have
                        if (deviceABI.equals(SDKConstants.ABI_ARM32_V7A)) {
                            deviceABI = SDKConstants.ABI_ARM32;
                        }
                        for (String packageABI : packageNativeLibraryABIs) {
                            if (deviceABI.equals(packageABI)) {
                                selectedABI = packageABI;
                                foundMatchedABI = true;
                                break loopDevice;
                            }
                        }
                    }
                    if (false == foundMatchedABI) {
                        return null;
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also returns null if an exception is caught before a match is recorded.
        return selectedABI;
    }

}
