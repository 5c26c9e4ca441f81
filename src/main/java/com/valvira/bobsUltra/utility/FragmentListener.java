/*
 * Callback through which a host receives integer command codes.
 */
package com.valvira.bobsUltra.utility;

public interface FragmentListener {
    void sendCommand(int code);
}
