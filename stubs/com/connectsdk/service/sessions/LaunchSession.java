// Stand-in written for this project: replaces the Connect SDK's LaunchSession (a token for one
// launch; DLNA needs no state in it).
package com.connectsdk.service.sessions;

public class LaunchSession {
}
