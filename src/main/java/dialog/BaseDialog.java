package dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.lifecycle.q_2;

import owner.ComponentOwner;

public abstract class BaseDialog extends Dialog implements q_2, ComponentOwner {

    protected BaseDialog() {
        super((Context) null);
    }
}
