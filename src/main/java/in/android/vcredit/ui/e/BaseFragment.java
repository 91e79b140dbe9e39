package in.android.vcredit.ui.e;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;

/**
 * The hooks run in this order: initViews, then onViewsReady, both in onCreate, then
 * onViewCreated(rootView) inside onCreateView. Subclasses take their view model in initViews, and
 * onViewCreated reads it.
 */
public abstract class BaseFragment<V extends TotalViewModel> extends Fragment {

    protected V viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(getLayoutId(), container, false);
        // This overload takes only the root view. It runs before the view is returned from
        // onCreateView.
        onViewCreated(rootView);
        return rootView;
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void onViewsReady() {
    }

    protected void onViewCreated(View rootView) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onViewsReady();
    }

    protected void showError(StatusCode statusCode) {
        showToast(statusCode.getMessage());
    }


    protected void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A click listener is set on this view and on every descendant, replacing any listener already
     * there. Taps outside an EditText hide the keyboard. AutoCompleteTextView is an EditText, so a
     * tap on it keeps the keyboard and opens the drop-down.
     */
    protected void setupDismissKeyboard(View view) {

        // Set up click listener for non-text box views to hide keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!(v instanceof EditText)) {
                    ShareHelper.hideKeyboard(getActivity());
                }

                if (v instanceof AutoCompleteTextView) {
                    ((AutoCompleteTextView) v).showDropDown();
                    v.requestFocus();
                }

            }
        });

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupDismissKeyboard(innerView);
            }
        }
    }

}
