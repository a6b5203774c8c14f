/*
 * Stand-in for TrueTime, which no registry here serves: this machine's clock is taken as the true
 * time.
 */
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTime {
    public static Date now() {
        return new Date();
    }
}
