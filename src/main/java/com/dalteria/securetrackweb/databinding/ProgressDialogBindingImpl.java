/*
 * One dirty flag tracks pending work. The constructor and invalidateAll set it and request a
 * rebind, executeBindings clears it, and hasPendingBindings reads it under the same lock.
 */
package com.dalteria.securetrackweb.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/progress_dialog_0: no variables and no views with ids, so it only takes the
 * root over from its layout tag.
 */
public class ProgressDialogBindingImpl extends ProgressDialogBinding {

    private long mDirtyFlags;

    public ProgressDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings collects one slot, the root, with no includes and no id lookups.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private ProgressDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, since nothing is observed. The layout tag that mapBindings read is
        // then cleared, and setRootTag attaches this binding to the root.
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
