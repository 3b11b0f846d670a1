/*
 * Loads per-app battery usage from ProcessManager on a background thread, shows it in a list, and
 * opens the system app-details screen for a tapped row. onActivityCreated starts the load with the
 * progress dialog showing. onPostExecute hides the dialog and calls setAdapter, which returns
 * without doing anything if the view or the activity is gone by then. onDestroy hides the dialog
 * as well, in case the load is still running. The adapter is created once and reused, and clicks
 * read the row from the adapter's own list.
 */
package com.app.ccapp.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.app.ccapp.MainFragmentActivity;
import com.app.ccapp.R;
import com.app.ccapp.adapter.MostUsageAdapter;
import com.app.ccapp.model.ClsUsage;
import com.app.ccapp.utils.ApplicationInfo;
import com.app.ccapp.utils.ProcessManager;

import java.util.ArrayList;

public class MostUsageListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private final static String TAG = MostUsageListFragment.class.getSimpleName();

    private ListView listViewCache;

    private MostUsageAdapter mMostUsageAdapter;

    private ArrayList<ClsUsage> list = new ArrayList<>();

    private AlertDialog dialog;

    //===Create view===//
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_most_usage_list, container, false);
        return rootView;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listViewCache = view.findViewById(R.id.listViewCache);
        listViewCache.setOnItemClickListener(this);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainFragmentActivity) getActivity()).setTitle("Battery Usage Apps");
        // Taken while attached: the task can run after the fragment is detached.
        final Context context = getActivity();
        // A new load starts each time onActivityCreated runs, for example after the screen turns.
        // A task that is still running is not stopped.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The list is written on the background thread and read by setAdapter in
                // onPostExecute. AsyncTask runs onPostExecute only after doInBackground has
                // returned, so the new list is in place by then.
                list = ProcessManager.getBatteryUsage(context);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                hideProgress();
                setAdapter();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        // Nothing is reloaded here: the usage list is fetched only from onActivityCreated.
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is shown on the activity's window, so it goes with the activity, as when
        // the screen turns while the usage loads.
        hideProgress();
    }

    private void setAdapter(){
        // The task can finish after the view is destroyed or the fragment is detached. Both cases
        // are skipped here instead of building an adapter without a context.
        if(listViewCache == null || getActivity() == null){
            return;
        }

        if(mMostUsageAdapter == null){
            mMostUsageAdapter = new MostUsageAdapter(getActivity());
        }
        mMostUsageAdapter.setList(list);
        listViewCache.setAdapter(mMostUsageAdapter);
    }

    public void showProgress() {

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(),
                R.style.DialogStyle)
                .setView(R.layout.view_progress).setCancelable(false);

        dialog = b.create();
        dialog.show();
    }

    public void hideProgress() {
        // The dialog is null only if showProgress never ran. Dismissing a dialog that is already
        // dismissed has no effect, so onPostExecute and onDestroy can both call this.
        if(null != dialog)
            dialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the adapter's list, which is the list passed in by the last setAdapter.
        ClsUsage usage = mMostUsageAdapter.getList().get(position);
        getActivity().startActivity(ApplicationInfo.newAppDetailsIntent(getActivity(), usage.getPackageName()));
    }
}
