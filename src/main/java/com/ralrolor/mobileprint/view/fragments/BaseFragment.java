/*
 * Base class for the app's screens that turns view creation into a fixed sequence of hooks. It
 * also provides shared helpers for dialogs, action-bar home button handling and fragment
 * transactions. onCreateView inflates the layout named by getContentView and, when that yields a
 * view, calls attachFragmentViews, initFragmentViews and onStartChildFragments in that order, so
 * subclasses bind views before using them. The progress and alert dialogs are each created once
 * per fragment on first use and reused afterwards.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.view.activity.BaseActivity;

import java.util.Objects;

public abstract class BaseFragment extends Fragment {
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private AlertDialog alertDialogWithListener;

    /**
     * Layout resource inflated by inflateView; every subclass must supply one.
     */
    protected abstract int getContentView();

    protected void attachFragmentViews(View rootView, Bundle savedInstanceState) {

    }

    protected void initFragmentViews(Bundle savedInstanceState) {

    }

    protected void onStartChildFragments() {
    }

    /**
     * Inflates without attaching to the container, since the fragment manager adds the returned
     * view itself.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getContentView(), container, false);
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateView(inflater, container);

        // When inflateView returns null, none of the three hooks run.
        if (view != null) {
            attachFragmentViews(view, savedInstanceState);
            initFragmentViews(savedInstanceState);
            onStartChildFragments();
        }

        return view;
    }

    /**
     * Does nothing while no activity is attached. Otherwise it reuses one dialog and only changes
     * its message, so successive calls share it and a single hideProgressDialog closes it.
     */
    protected void showProgressDialog(String message) {
        if (getActivity() != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialogStyle);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    protected void showMessage(String title, String message) {
        // Built once with a plain OK button; if no context is available yet, the method returns
        // without showing anything.
        if (alertDialog == null && getContext() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(),R.style.AlertDialogStyle);
            alertDialogBuilder.setPositiveButton(R.string.ok, null);
            alertDialog = alertDialogBuilder.create();
        }
        if (alertDialog == null) {
            return;
        }
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    protected void showMessage(String title, String message, DialogInterface.OnClickListener onClickListener) {
        // The dialog is built on the first call, so its OK button keeps the listener from that
        // call and listeners passed later are not applied.
        if (alertDialogWithListener == null && getContext() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(),R.style.AlertDialogStyle);
            alertDialogBuilder.setPositiveButton(R.string.ok, onClickListener);
            alertDialogWithListener = alertDialogBuilder.create();
        }
        if (alertDialogWithListener == null) {
            return;
        }
        alertDialogWithListener.setTitle(title);
        alertDialogWithListener.setMessage(message);
        alertDialogWithListener.show();
    }


    protected void showHomeButton() {
        if (getActivity() != null) {
            BaseActivity mainActivity = (BaseActivity) getActivity();

            ActionBar actionBar = mainActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                // setHasOptionsMenu lets this fragment receive options-menu callbacks, including
                // the home item.
                setHasOptionsMenu(true);
            }
        }
    }

    protected void hideHomeButton() {
        if (getActivity() != null) {
            BaseActivity activity = (BaseActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }

        }
    }

    protected void showFragmentWithHistory(BaseFragment baseFragment, int containerId) {
        // Removes every existing fragment tagged with the new fragment's simple class name. It
        // then adds the new fragment under that tag and records a back-stack entry with the same
        // name.
        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
            if (!TextUtils.isEmpty(fragment.getTag()) && fragment.getTag().equals(baseFragment.getClass().getSimpleName())) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(baseFragment.getClass().getSimpleName()).add(containerId, baseFragment, baseFragment.getClass().getSimpleName()).commit();
    }


    /**
     * Uses this fragment's child manager, so the container must sit inside this fragment's own
     * layout; addFragment instead goes through the manager that holds this fragment.
     */
    protected void addChildFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentTransaction childFragmentTransaction = getChildFragmentManager().beginTransaction();
        commitFragment(fragment, childFragmentTransaction, addToBackStack);
    }

    /**
     * Replaces whatever is in the flMeContainer view with the fragment, tagged by its simple class
     * name; with addToBackStack, Back undoes the replacement.
     */
    protected void commitFragment(BaseFragment fragment, FragmentTransaction transaction, boolean addToBackStack) {
        transaction.replace(R.id.flMeContainer, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    protected void addFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        commitFragment(fragment, transaction, addToBackStack);
    }

    protected void setHomeButtonEnabled(boolean value) {
        FragmentActivity baseActivity = getActivity();
        // Acts only for a BaseActivity host. true routes the home button to
        // onClickListenerBackButton and false clears that listener, before the activity's own
        // enabled flag is set.
        if (baseActivity instanceof BaseActivity) {
            ((BaseActivity) baseActivity).setOnClickListenerHomeButtonForFragment(value ? view -> onClickListenerBackButton() : null);
            ((BaseActivity) baseActivity).setHomeButtonEnabled(value);
        }
    }

    /**
     * Delegates to the activity's back handling, the same path the system Back key takes.
     */
    protected void onClickListenerBackButton() {
        if (getActivity() != null) {
            Objects.requireNonNull(getActivity()).onBackPressed();
        }
    }


    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view, nothing happens.
     */
    protected static void hideKeyboard(AppCompatActivity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
