/*
 * Carries one root-check finding: rule ID, detected type and description, set within the package
 * and read via getters.
 */
package com.telsarix.enginesdk.rc;

public class RootCheckInfo {
    int ruleID;
    int detectedType;
    String description;

    public String getDescription() {
        return description;
    }

    public int getDetectedType() {
        return detectedType;
    }

    public int getRuleID() {
        return ruleID;
    }

}
