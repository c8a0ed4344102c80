/*
 * Fills slots 41 to 52 of the shared name table ST.n with the runtime names of the root-check
 * classes and their fields. For each class, set() records the class name and builds a sample
 * instance whose fields hold distinct sentinel values. It then walks the declared fields by
 * reflection and records the name of the field whose value matches each sentinel. setName never
 * overwrites a filled slot, so set() can succeed only once, after ST.n exists.
 */
package com.telsarix.enginesdk.rc;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;

import java.lang.reflect.Field;

public class RCSymTable {
    public static void set() throws InstantiationException {
        setName(41, RootCheckElement.class.getName());

        // The sentinels 100, 101 and 102 must differ so each field matches only one branch; the
        // context is matched by identity.
        RootCheckElement rootCheckElement = new RootCheckElement(new DummyContext(), 100, 101, 102);

        try {
            for (Field field : RootCheckElement.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(rootCheckElement);

                if (obj == rootCheckElement.context) {
                    setName(42, field.getName());
                } else if (Integer.valueOf(rootCheckElement.options).equals(obj)) {
                    setName(43, field.getName());
                } else if (Integer.valueOf(rootCheckElement.interval).equals(obj)) {
                    setName(44, field.getName());
                } else if (Integer.valueOf(rootCheckElement.checkScopes).equals(obj)) {
                    setName(45, field.getName());
                }
            }
        } catch (Throwable e) {
            // Any failure in the loop, including a taken slot reported by setName, is rethrown as
            // InstantiationException.
            throw new InstantiationException("Cannot get symbol of RootCheckElement," + e.toString());
        }

        setName(46, RootCheckInfo.class.getName());

        RootCheckInfo rootCheckInfo = new RootCheckInfo();
        rootCheckInfo.ruleID = 100;
        // A fresh random string gives the description a distinct object to match by identity with
        // ==.
        rootCheckInfo.description = SDKUtils.randomString(10);
        rootCheckInfo.detectedType = 101;

        try {
            for (Field field : RootCheckInfo.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(rootCheckInfo);

                if (Integer.valueOf(rootCheckInfo.ruleID).equals(obj)) {
                    setName(47, field.getName());
                } else if (obj == rootCheckInfo.description) {
                    setName(48, field.getName());
                } else if (Integer.valueOf(rootCheckInfo.detectedType).equals(obj)) {
                    setName(49, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of RootCheckInfo, " + e.toString());
        }

        setName(50, AppCheck.class.getName());

        AppCheck appCheck = new AppCheck();
        appCheck.result = 100;
        appCheck.description = SDKUtils.randomString(10);

        try {
            for (Field field : AppCheck.class.getDeclaredFields()) {
                field.setAccessible(true);

                Object obj = field.get(appCheck);

                if (Integer.valueOf(appCheck.result).equals(obj)) {
                    setName(51, field.getName());
                } else if (obj == appCheck.description) {
                    setName(52, field.getName());
                }
            }
        } catch (Throwable e) {
            throw new InstantiationException("Cannot get symbol of AppCheck, " + e.toString());
        }
    }

    private static void setName(int index, String name) {
        if (ST.n == null) {
            throw new IllegalStateException("ST.n was not created ");
        }

        // A filled slot means a name is already recorded there, for example on a second call to
        // set(), so it throws instead of overwriting.
        if (ST.n[index] != null) {
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + name + "is already used.");
        }

        ST.n[index] = name;
    }
}
