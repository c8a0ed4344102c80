/*
 * Fills fixed slots of ST.n with class names, and with field and method names found at run time.
 * For each class, set() first writes the class name, then builds a probe instance with
 * recognizable values. It then walks the declared fields by reflection and registers the name of
 * each field whose value matches a probe value. Method names come from STIndex annotations
 * instead. Every write goes through setName, which refuses a missing table or a used slot, so
 * set() runs once per allocation of ST.n.
 */
package com.telsarix.enginesdk;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Records the runtime names of the SDK core classes and fields that the native side reads or
 * writes in ST.n at the fixed indexes 0 to 40, in the way of RCSymTable.
 */
public class SymTable {
    /**
     * ST.n must already be allocated. A second call throws at index 0 before anything else is
     * written. A failure partway leaves the earlier indexes filled, because nothing is rolled
     * back.
     */
    public static void set() throws InstantiationException {
        setName(0, SDKManager.class.getName());
        setName(1, AttachmentMaker.class.getName());

        setName(2, OptionElement.class.getName());

        // Each probe value can be recognized in the loop below: the Handler and the array by
        // identity, and 100 and true by boxed equality.
        OptionElement option = new OptionElement();
        option.handler = new Handler(Looper.getMainLooper());
        option.memCheckIntervals = 100;
        option.memCheckTargets = new String[]{SDKUtils.randomString(10)};
        option.useMemCheck = true;

        try {
            for (Field field : OptionElement.class.getDeclaredFields()) {
                // Needed so that get can read private fields; any exception it raises is turned
                // into InstantiationException by the catch below.
                field.setAccessible(true);

                Object obj = field.get(option);

                // get returns primitives boxed, so the int and boolean branches use equals while
                // object fields use ==. If two fields hold equal values, one index is written
                // twice and set() fails.
                if (obj == option.handler) {
                    setName(3, field.getName());
                } else if (Integer.valueOf(option.memCheckIntervals).equals(obj)) {
                    setName(4, field.getName());
                } else if (obj == option.memCheckTargets) {
                    setName(5, field.getName());
                } else if (Boolean.valueOf(option.useMemCheck).equals(obj)) {
                    setName(6, field.getName());
                }
            }
        } catch (Throwable e) {
            // Only the cause's toString is kept in the message; the cause itself is not attached
            // to the new exception.
            throw new InstantiationException("Cannot get symbol of OptionElement, " + e.toString());
        }

        setName(7, SMTPClientProperties.class.getName());

        // Matching below is by ==, so a field is found only when it holds the very object that the
        // direct field read on the next lines returns.
        SMTPClientProperties smtp = new SMTPClientProperties(SDKUtils.randomString(10),
                SDKUtils.randomString(11), SDKUtils.randomString(12), SDKUtils.randomString(13),
                SDKUtils.randomString(14), SDKUtils.randomString(15), SDKUtils.randomString(16));

        try {
            for (Field field : SMTPClientProperties.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(smtp);

                // Fields that hold none of the probe values are skipped without error, and no
                // check confirms that every index was found.
                if (obj == smtp.appName) {
                    setName(8, field.getName());
                } else if (obj == smtp.recipient) {
                    setName(9, field.getName());
                } else if (obj == smtp.workPath) {
                    setName(10, field.getName());
                } else if (obj == smtp.templatePath) {
                    setName(11, field.getName());
                } else if (obj == smtp.attachmentPath) {
                    setName(12, field.getName());
                } else if (obj == smtp.issueID) {
                    setName(13, field.getName());
                } else if (obj == smtp.issuer) {
                    setName(14, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of SMTPClientProperties, " + e.toString());
        }

        setName(15, ReportData.class.getName());

        // Only issuer, issueID and recipient are set on the builder, and only those three fields
        // are looked for.
        ReportData reportData = new ReportData.Builder().setIssuer(SDKUtils.randomString(10))
                .setIssueID(SDKUtils.randomString(11)).setRecipient(SDKUtils.randomString(12)).build();

        try {
            for (Field field : ReportData.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(reportData);

                if (obj == reportData.issuer) {
                    setName(16, field.getName());
                } else if (obj == reportData.issueID) {
                    setName(17, field.getName());
                } else if (obj == reportData.recipient) {
                    setName(18, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of ReportData, " + e.toString());
        }

        setName(19, CrashEngineInfo.class.getName());

        CrashEngineInfo crashEngineInfo = new CrashEngineInfo(100, new ArrayList<CrashEngineInfo.CrashInfo>());

        try {
            for (Field field : CrashEngineInfo.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(crashEngineInfo);

                if (Integer.valueOf(crashEngineInfo.engineID).equals(obj)) {
                    setName(20, field.getName());
                } else if (obj == crashEngineInfo.infoList) {
                    setName(21, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of CrashEngineInfo, " + e.toString());
        }

        setName(22, CrashEngineInfo.CrashInfo.class.getName());

        // commandID 100 and requestTime 101L differ, so no single field matches both. requestTime
        // is compared as a Long, so index 24 is filled only if that field is declared long.
        CrashEngineInfo.CrashInfo crashInfo = new CrashEngineInfo.CrashInfo(100, 101L);

        try {
            for (Field field : CrashEngineInfo.CrashInfo.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(crashInfo);

                if (Integer.valueOf(crashInfo.commandID).equals(obj)) {
                    setName(23, field.getName());
                } else if (Long.valueOf(crashInfo.requestTime).equals(obj)) {
                    setName(24, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of CrashInfo, " + e.toString());
        }

        setName(25, SDKCommandManager.CommandInfo.class.getName());

        // logFile is private, so it is told by the probe base path it starts with.
        String basePath = SDKUtils.randomString(10);
        SDKCommandManager.CommandInfo commandInfo = new SDKCommandManager.CommandInfo(100, basePath);

        try {
            for (Field field : SDKCommandManager.CommandInfo.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(commandInfo);

                // Because this branch is tested first, any String field that begins with basePath
                // goes to index 26 before the other checks are reached.
                if (obj instanceof String && ((String) obj).startsWith(basePath)) {
                    setName(26, field.getName());
                } else if (Integer.valueOf(commandInfo.commandID).equals(obj)) {
                    setName(27, field.getName());
                } else if (obj == commandInfo.requestDate) {
                    // requestDate and requestTime are read back from the same probe, so whatever
                    // the constructor stored in them is what gets matched.
                    setName(28, field.getName());
                } else if (Long.valueOf(commandInfo.requestTime).equals(obj)) {
                    setName(29, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of CommandInfo, " + e.toString());
        }

        setName(30, TaskObserver.class.getName());
        // Index 31 comes from the STIndex annotation on TaskObserver.done, not from a literal
        // here.
        setMethodNames(TaskObserver.class);

        setName(32, PrePendingTask.class.getName());
        // Index 33 comes from the annotation on PrePendingTask.getLock.
        setMethodNames(PrePendingTask.class);

        setName(34, PrePendingTaskImpl.class.getName());

        PrePendingTaskImpl task = new PrePendingTaskImpl();

        try {
            for (Field field : PrePendingTaskImpl.class.getDeclaredFields()) {
                field.setAccessible(true);

                // The latch field is found by identity with the object that getLock returns.
                if (field.get(task) == task.getLock()) {
                    setName(35, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of PrePendingTaskImpl, " + e.toString());
        }

        setName(36, SDKManager.ENGINE_ID.class.getName());

        try {
            for (Field field : SDKManager.ENGINE_ID.class.getDeclaredFields()) {
                field.setAccessible(true);

                // get(null) reads static fields only. A non-static field here would throw
                // NullPointerException, which ends set() with InstantiationException.
                Object obj = field.get(null);

                // Constants are matched by value. If two constants had equal values, both would be
                // written to one index, and the second write would fail.
                if (Integer.valueOf(SDKManager.ENGINE_ID.ANTI_VIRUS).equals(obj)) {
                    setName(37, field.getName());
                } else if (Integer.valueOf(SDKManager.ENGINE_ID.ROOT_CHECKER).equals(obj)) {
                    setName(38, field.getName());
                } else if (Integer.valueOf(SDKManager.ENGINE_ID.UPDATER).equals(obj)) {
                    setName(39, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of ENGINE_ID, " + e.toString());
        }

        // The literal indexes here plus 31 and 33 from the annotations span 0 to 40 with no gaps.
        setName(40, SDKLogger.class.getName());
    }

    /**
     * Registers the name of each method of type that carries an STIndex annotation.
     */
    private static void setMethodNames(Class<?> type) {
        // getDeclaredMethods skips inherited methods, so an annotation on a superinterface's
        // method is not seen.
        for (Method method : type.getDeclaredMethods()) {
            SymIndex.STIndex annotation = method.getAnnotation(SymIndex.STIndex.class);

            if (annotation != null) {
                // Two annotated methods carrying the same index throw, just like any other
                // repeated index.
                setName(annotation.index(), method.getName());
            }
        }
    }

    /**
     * Each index may be written only once, and ST.n must exist first.
     */
    private static void setName(int index, String name) {
        // An index past the end of ST.n throws ArrayIndexOutOfBoundsException. Inside set()'s try
        // blocks that becomes InstantiationException; outside them it escapes unchanged.
        if (ST.n == null) {
            throw new IllegalStateException("ST.n was not created ");
        }

        // The same wrapping applies here: a repeat at index 2 escapes as IllegalArgumentException,
        // but a repeat at index 3 surfaces as InstantiationException.
        if (ST.n[index] != null) {
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + name + "is already used.");
        }

        ST.n[index] = name;
    }
}
