package com.talnotro.nuitrack.sdk;

interface INuitrackManager {
    boolean init();
    String getVersion();
    String getLibraryPath();
    String getDataPath();
    String getAssetsDataPath();
    String[] getLibraryList();
}
