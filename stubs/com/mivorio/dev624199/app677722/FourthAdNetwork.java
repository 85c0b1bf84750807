package com.mivorio.dev624199.app677722;

/** Stand-in for an outside ad service that this build does not have: never available. */
public final class FourthAdNetwork extends UnavailableAdNetwork {
}
