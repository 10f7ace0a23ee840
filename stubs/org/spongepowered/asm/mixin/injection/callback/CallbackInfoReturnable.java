// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable: callback state with the target's return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public boolean getReturnValueZ() {
        return returnValue instanceof Boolean b && b;
    }
}
