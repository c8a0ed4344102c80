/*
 * Fills ST.n for six value classes of the scan engine, in one pass that set() must make only once
 * per table. Each class name is written first; the probe instance is built next; then its declared
 * fields are walked. All writes share setName, so a used slot or a missing table stops the pass.
 * Reflection and matching errors inside a class's loop are rethrown as InstantiationException that
 * names the class.
 */
package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;

import java.lang.reflect.Field;

/**
 * Records the runtime names of this package's classes and fields in ST.n at the fixed indexes 73
 * to 100, so they can be looked up by index.
 */
public class AVSymTable {
    /**
     * Each field is found by its value, as in RCSymTable: a probe instance gets distinct values
     * (100 and up, true or a random string), and any declared field holding one of them is
     * registered.
     */
    public static void set() throws InstantiationException {
        // The class name is written before its probe is built, so a failure inside that class's
        // loop leaves the name registered without its fields.
        setName(73, SingleScanElement.class.getName());

        // Scope 100 and cloud type 101 differ, so the int check hits only scanScope. installed and
        // recursiveScanOn are both false and no branch looks for them, so those fields stay
        // unregistered.
        SingleScanElement singleScanElement = new SingleScanElement(SDKUtils.randomString(10), 100, false, false, 101);

        try {
            for (Field field : SingleScanElement.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(singleScanElement);

                // Identity matching works because the shown constructor stores the targetPath
                // argument object itself.
                if (obj == singleScanElement.targetPath) {
                    setName(74, field.getName());
                } else if (Integer.valueOf(singleScanElement.scanScope).equals(obj)) {
                    setName(75, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of SingleScanElement, " + e.toString());
        }

        setName(76, ListScanElement.class.getName());

        // recursiveScanOn is set to true here so the Boolean check can single that field out;
        // cloud type 101 stays unequal to scope 100.
        ListScanElement listScanElement = new ListScanElement(SDKUtils.randomString(10), 100, true, 101);

        try {
            for (Field field : ListScanElement.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(listScanElement);

                if (obj == listScanElement.targetDirectory) {
                    setName(77, field.getName());
                } else if (Integer.valueOf(listScanElement.scanScope).equals(obj)) {
                    setName(78, field.getName());
                } else if (Boolean.valueOf(listScanElement.recursiveScanOn).equals(obj)) {
                    // This matches any boolean field holding true; ListScanElement declares only
                    // one boolean field.
                    setName(79, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of ListScanElement, " + e.toString());
        }

        setName(80, MalwareInfo.class.getName());

        // Distinct values 100 to 104 give each of the five int checks exactly one field to match.
        MalwareInfo malwareInfo = new MalwareInfo();
        malwareInfo.filePath = SDKUtils.randomString(10);
        malwareInfo.signatureName = SDKUtils.randomString(10);
        malwareInfo.fileType = 100;
        malwareInfo.malwareType = 101;
        malwareInfo.detectedScope = 102;
        malwareInfo.scannerType = 103;
        malwareInfo.scanResultType = 104;

        try {
            for (Field field : MalwareInfo.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(malwareInfo);

                if (obj == malwareInfo.filePath) {
                    setName(81, field.getName());
                } else if (obj == malwareInfo.signatureName) {
                    setName(82, field.getName());
                } else if (Integer.valueOf(malwareInfo.fileType).equals(obj)) {
                    setName(83, field.getName());
                } else if (Integer.valueOf(malwareInfo.malwareType).equals(obj)) {
                    setName(84, field.getName());
                } else if (Integer.valueOf(malwareInfo.detectedScope).equals(obj)) {
                    setName(85, field.getName());
                } else if (Integer.valueOf(malwareInfo.scannerType).equals(obj)) {
                    setName(86, field.getName());
                } else if (Integer.valueOf(malwareInfo.scanResultType).equals(obj)) {
                    setName(87, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of MalwareInfo, " + e.toString());
        }

        setName(88, ListScanResult.class.getName());

        // detectedList keeps whatever the constructor gave it and is matched by identity. If it is
        // null, any other null field of the class would also match index 89.
        ListScanResult listScanResult = new ListScanResult();
        listScanResult.totalCnt = 100;
        listScanResult.completedCnt = 101;
        listScanResult.detectedCnt = 102;

        try {
            for (Field field : ListScanResult.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(listScanResult);

                if (obj == listScanResult.detectedList) {
                    setName(89, field.getName());
                } else if (Integer.valueOf(listScanResult.totalCnt).equals(obj)) {
                    setName(90, field.getName());
                } else if (Integer.valueOf(listScanResult.completedCnt).equals(obj)) {
                    setName(91, field.getName());
                } else if (Integer.valueOf(listScanResult.detectedCnt).equals(obj)) {
                    setName(92, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of ListScanResult, " + e.toString());
        }

        setName(93, SendingFileProperties.class.getName());

        // Only path and fileType are set: path is matched by identity and 100 by equality.
        SendingFileProperties sendingFileProperties = new SendingFileProperties();
        sendingFileProperties.path = SDKUtils.randomString(10);
        sendingFileProperties.fileType = 100;

        try {
            for (Field field : SendingFileProperties.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(sendingFileProperties);

                if (obj == sendingFileProperties.path) {
                    setName(94, field.getName());
                } else if (Integer.valueOf(sendingFileProperties.fileType).equals(obj)) {
                    setName(95, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of SendingFileProperties, " + e.toString());
        }

        setName(96, FileState.class.getName());

        // The three ints 100, 101 and 102 are distinct, so each equals check picks out one field.
        FileState fileState = new FileState.Builder().setPath(SDKUtils.randomString(10)).setFileType(100)
                .setScanResult(101).setTaskResult(102).build();

        try {
            for (Field field : FileState.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(fileState);

                if (obj == fileState.path) {
                    setName(97, field.getName());
                } else if (Integer.valueOf(fileState.fileType).equals(obj)) {
                    setName(98, field.getName());
                } else if (Integer.valueOf(fileState.scanResult).equals(obj)) {
                    setName(99, field.getName());
                } else if (Integer.valueOf(fileState.taskResult).equals(obj)) {
                    setName(100, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of FileState, " + e.toString());
        }
    }

    /**
     * Each index may be written only once, so a second set() on the same ST.n throws. ST.n must be
     * allocated first, and index must lie within it.
     */
    private static void setName(int index, String name) {
        // An index past the end of ST.n throws ArrayIndexOutOfBoundsException, which becomes
        // InstantiationException when it is raised inside one of set()'s try blocks.
        if (ST.n == null) {
            throw new IllegalStateException("ST.n was not created ");
        }

        // For a repeated index, the caller of set() sees IllegalArgumentException at 73, which is
        // written outside any try block, but InstantiationException at 74, which is written inside
        // one.
        if (ST.n[index] != null) {
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + name + "is already used.");
        }

        ST.n[index] = name;
    }
}
