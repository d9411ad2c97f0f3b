package com.branovia.core.agents.services;

public final class BranoviaAgentConstants {

    // Agent
    public static final String BRANOVIA_AGENT_DISPLAY_NAME = "Branovia";
    /**
     * Internal tool name; BranoviaToolUtil compares against it and swaps in the display name above
     * when showing it.
     */
    public static final String BRANOVIA_AGENT_NAME = "vlink";

    // Flags
    public static final String DOWNLOAD_BY_URL_FLAG_NAME = "DOWNLOAD_BY_URL";
    public static final String FALLBACK_FLAG_NAME = "FALLBACK";
    public static final String KEEP_PACKAGE_FLAG_NAME = "KEEP_PACKAGE";

    // Features
    public static final String PATCHING_READINESS = "PATCHING_READINESS";

    private BranoviaAgentConstants(){}
}
