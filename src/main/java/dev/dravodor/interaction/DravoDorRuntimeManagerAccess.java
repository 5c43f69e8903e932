/*
 * Returns the active runtime from DravoDorRuntimeManager, throwing IllegalStateException when none
 * is present, so callers never handle an empty Optional.
 */
package dev.dravodor.interaction;

import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.runtime.DravoDorRuntimeManager;

public final class DravoDorRuntimeManagerAccess {
    private DravoDorRuntimeManagerAccess() {
    }

    public static DravoDorRuntime require() {
        return DravoDorRuntimeManager.current()
                .orElseThrow(() -> new IllegalStateException("DravoDor runtime not available"));
    }
}
