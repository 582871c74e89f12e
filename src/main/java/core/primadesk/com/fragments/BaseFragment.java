/*
 * Base fragment whose helpers forward progress-dialog, cancelability and keyboard calls to the
 * hosting BaseActivity, and do nothing when the fragment is detached or hosted elsewhere. It also
 * keeps its instance across configuration changes and declares the GetDataFromActivity contract
 * through which a host supplies a URL, provider, account, folder, crumb and document list.
 */
package core.primadesk.com.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {

        FragmentActivity activity = super.getActivity();

        // Null when detached or when the host is not a BaseActivity; instanceof is false for null,
        // so no separate check is needed.
        return (activity instanceof BaseActivity) ? (BaseActivity) activity : null;
    }

    public void showProgressDialog(String parProgressText) {
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) {
            baseActivity.showProgressDialog(parProgressText);
        }
    }

    public void dismissProgressDialog() {
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) {
            baseActivity.dismissProgressDialog();
        }
    }

    public void setProgressDialogCancelble(boolean parCancelble) {
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) {
            baseActivity.setProgressDialogCancelble(parCancelble);
        }
    }

    public void hideKeyboard() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.hideKeyboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Subclasses that call super.onCreate keep their instance, with its fields, when the
        // activity is recreated.
        setRetainInstance(true);
    }

    public interface GetDataFromActivity {

        String getUrl();

        Provider getProvider();

        DocumentAccount getDocumentAccount();

        Document getFolder();

        String getCrumb();

        ArrayList<Document> getDocs();

    }
}
