/*
 * Pluggable source of the version check and library list that NuitrackManager serves.
 */
package com.talnotro.nuitrack.sdk;

import android.content.Context;

public interface ManagerInfoBase{
    boolean checkVersion(Context ctx);
    String[] getLibraryList();
}
