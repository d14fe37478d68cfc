/*
 * Supplies empty defaults for both permission outcomes, so subclasses override only the outcome
 * they need.
 */
package com.torbelor.bipark.njnagarden.callback;

/**
 * description：空实现类
 */
public abstract class CheckPermissionCallback implements ICheckPermissionCallback {

    @Override
    public void granted() {

    }

    @Override
    public void deny() {

    }

}
