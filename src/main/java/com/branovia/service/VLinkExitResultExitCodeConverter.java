package com.branovia.service;

import org.springframework.stereotype.Component;

@Component
public class VLinkExitResultExitCodeConverter {

    private static final int MIN_NEG_VAL = -2_000_000_000;
    private static final long MASK = 0xffff_ffffL;

    //The data type is signed Int an we need to return a uint.
    public long convert(int exitCode) {
        // Only codes below -2,000,000,000 are read as unsigned, e.g. -2147483647 becomes
        // 2147483649; negative codes at or above that limit stay negative.
        return exitCode < MIN_NEG_VAL ? exitCode & MASK : exitCode;
    }

}
