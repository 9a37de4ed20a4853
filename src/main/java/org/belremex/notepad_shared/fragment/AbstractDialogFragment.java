/*
 * Base for dialog fragments with injected fields, a cancel policy fixed at construction, and an
 * optional dismissal listener. onCreate injects before the platform restores state. onCreateDialog
 * applies the cancel flag and retains the instance across configuration changes. onCreateView
 * removes the title and background, then lets the subclass inflate the content. onDismiss cannot
 * be overridden and always passes the dismissal to the listener when one is set.
 */
package org.belremex.notepad_shared.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.belremex.notepad_shared.activity.LifeCycleActivity;
import org.belremex.notepad_shared.di.DIRegistry;

public abstract class AbstractDialogFragment<L extends AbstractDialogFragment.Listener> extends DialogFragment {
    private final boolean cancellable;
    protected L listener;

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, getClass().getSimpleName());
    }

    public AbstractDialogFragment<L> setListener(L listener) {
        this.listener = listener;
        return this;
    }

    public AbstractDialogFragment(final boolean cancellable) {
        this.cancellable = cancellable;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Injection runs before super.onCreate so injected fields are ready for every later
        // lifecycle step; the Context comes from this fragment's getContext.
        DIRegistry.injectMembers(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        setCancelable(cancellable);
        // Because the instance is retained, onDestroyView must clear the dismiss message.
        setRetainInstance(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // With no dismiss message, tearing down a retained fragment's view does not send a
            // dismiss, so the listener is not told the dialog closed when it is only being
            // recreated.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        if (window != null) {
            // The title feature must be requested before content is added, which is why this
            // precedes inflating the subclass view.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Colour 0 is fully transparent, so only the subclass layout shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        return inflateDialogView(inflater, container);
    }

    protected abstract View inflateDialogView(final LayoutInflater inflater, @Nullable final ViewGroup container);

    public LifeCycleActivity getLifeCycleActivity() {
        // The host must be a LifeCycleActivity or the cast throws; a detached fragment returns
        // null.
        return (LifeCycleActivity) getActivity();
    }

    public interface Listener {
        void onDismissed();
    }

    /**
     * No-op listener for callers that must supply one but ignore dismissal.
     */
    public static class ListenerAdapter implements Listener {

        @Override
        public void onDismissed() {

        }
    }
}
