// Stand-in written for this project: replaces the Connect SDK's DeviceService (base of the DLNA
// service; the app only uses its PairingType).
package com.connectsdk.service;

public class DeviceService {
    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE }
}
