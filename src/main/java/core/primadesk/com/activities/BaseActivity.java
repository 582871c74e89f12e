package core.primadesk.com.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the document cloud screens: one progress dialog shared by the screen and its fragments,
 * and hiding the soft keyboard.
 */
public class BaseActivity extends AppCompatActivity {
    private ProgressDialog mProgressDialog;

    private ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        return mProgressDialog;
    }

    /**
     * A null text shows the dialog without a message.
     */
    public void showProgressDialog(String parProgressText) {
        getProgressDialog().setMessage(parProgressText);
        if (!isFinishing()) {
            getProgressDialog().show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void setProgressDialogCancelble(boolean parCancelble) {
        getProgressDialog().setCancelable(parCancelble);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
