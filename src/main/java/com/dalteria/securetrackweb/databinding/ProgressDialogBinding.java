/*
 * Abstract data-binding base that only passes the binding component, root view and local field
 * count up to ViewDataBinding.
 */
package com.dalteria.securetrackweb.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ProgressDialogBinding extends ViewDataBinding {

    protected ProgressDialogBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
