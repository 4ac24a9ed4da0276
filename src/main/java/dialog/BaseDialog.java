/*
 * Abstract dialog that is also a lifecycle and component owner, built with a null Context.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import owner.ComponentOwner;

public abstract class BaseDialog extends Dialog implements LifecycleOwner, ComponentOwner {

    protected BaseDialog() {
        super((Context) null);
    }
}
