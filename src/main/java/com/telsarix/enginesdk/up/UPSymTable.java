/*
 * Fills slots 53 to 72 of the shared name table ST.n with the runtime names of the update classes,
 * their fields and four UpdateElement methods. For each class, set() records the class name, gives
 * a sample instance distinct sentinel values and scans its declared fields by reflection,
 * recording each field whose value matches a sentinel. Method names come from STIndex annotations
 * instead. setName never overwrites a filled slot, so set() can succeed only once, after ST.n is
 * created.
 */
package com.telsarix.enginesdk.up;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;
import com.telsarix.enginesdk.SymIndex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UPSymTable {
    public static void set() throws InstantiationException {

        setName(53, UpdateElement.class.getName());

        // The anonymous subclass lets each override carry an STIndex annotation naming its slot,
        // 55 to 58; the bodies return placeholders.
        UpdateElement updateElement = new UpdateElement() {
            @SymIndex.STIndex(index = 55)
            @Override
            public int getCountryCode() {
                return 0;
            }

            @SymIndex.STIndex(index = 56)
            @Override
            public String getAbi() {
                return null;
            }

            @SymIndex.STIndex(index = 57)
            @Override
            public String getClientID() {
                return null;
            }

            @SymIndex.STIndex(index = 58)
            @Override
            public int getSEOption() {
                return 0;
            }
        };

        updateElement.context = new DummyContext();
        // Fields are recorded only if they match the context by identity or equal Boolean false; a
        // second boolean field holding false would also hit slot 59 and make set() fail.
        updateElement.isWritableToSdcard = false;

        try {
            // Fields are read from UpdateElement itself, where they are declared, not from the
            // anonymous subclass.
            for (Field field : UpdateElement.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(updateElement);

                if (obj == updateElement.context) {
                    setName(54, field.getName());
                } else if (Boolean.valueOf(updateElement.isWritableToSdcard).equals(obj)) {
                    setName(59, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of UpdateElement, " + e.toString());
        }

        // Methods, unlike fields, are read from the anonymous subclass because the annotations sit
        // on its overrides; methods without the annotation are skipped.
        Method[] methods = updateElement.getClass().getDeclaredMethods();

        // Register method names using the index from each method's annotation
        for (Method method : methods) {
            // This loop is outside any try, so a taken slot here surfaces as
            // IllegalArgumentException rather than InstantiationException.
            method.setAccessible(true);

            SymIndex.STIndex annotation = method.getAnnotation(SymIndex.STIndex.class);

            if (annotation != null) {
                setName(annotation.index(), method.getName());
            }
        }

        setName(60, UpdateResult.class.getName());

        UpdateResult updateResult = new UpdateResult();
        // Six distinct sentinels, 100 to 105, keep the else-if chain unambiguous; the array is
        // matched by identity.
        updateResult.authResult = 100;
        updateResult.remainDays = 101;
        updateResult.downCount = 102;
        updateResult.totalDownCount = 103;
        updateResult.copyCount = 104;
        updateResult.totalCopyCount = 105;
        updateResult.updatedFiles = new String[]{SDKUtils.randomString(10)};

        try {
            for (Field field : UpdateResult.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(updateResult);

                if (Integer.valueOf(updateResult.authResult).equals(obj)) {
                    setName(61, field.getName());
                } else if (Integer.valueOf(updateResult.remainDays).equals(obj)) {
                    setName(62, field.getName());
                } else if (Integer.valueOf(updateResult.downCount).equals(obj)) {
                    setName(63, field.getName());
                } else if (Integer.valueOf(updateResult.totalDownCount).equals(obj)) {
                    setName(64, field.getName());
                } else if (Integer.valueOf(updateResult.copyCount).equals(obj)) {
                    setName(65, field.getName());
                } else if (Integer.valueOf(updateResult.totalCopyCount).equals(obj)) {
                    setName(66, field.getName());
                } else if (obj == updateResult.updatedFiles) {
                    setName(67, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of UpdateResult, " + e.toString());
        }

        setName(68, CallbackInfo.class.getName());

        CallbackInfo info = new CallbackInfo();
        // The sentinels overwrite the constructor's zeros; fields left at 0 would be
        // indistinguishable from each other.
        info.currentDownCount = 100;
        info.currentCopyCount = 101;
        info.totalDownCount = 102;
        info.totalCopyCount = 103;


        try {
            for (Field field : CallbackInfo.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(info);

                if (Integer.valueOf(info.currentDownCount).equals(obj)) {
                    setName(69, field.getName());
                } else if (Integer.valueOf(info.currentCopyCount).equals(obj)) {
                    setName(70, field.getName());
                } else if (Integer.valueOf(info.totalDownCount).equals(obj)) {
                    setName(71, field.getName());
                } else if (Integer.valueOf(info.totalCopyCount).equals(obj)) {
                    setName(72, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of CallbackInfo," + e.toString());
        }
    }

    /**
     * Throws IllegalStateException if ST.n is null and IllegalArgumentException if the slot is
     * taken; an index past the end of the array throws ArrayIndexOutOfBoundsException.
     */
    private static void setName(int index, String name) throws IllegalArgumentException {
        if (ST.n == null) {
            throw new IllegalStateException("ST.n was not created ");
        }

        if (ST.n[index] != null) {
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + name + "is already used.");
        }

        ST.n[index] = name;
    }
}
