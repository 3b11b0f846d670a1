/*
 * Lists the running processes sorted by app label, and opens the system app-details screen for a
 * tapped row. Each onResume fetches the processes again from ProcessManager, sorts them and hands
 * them to an adapter that is created once and then reused. onViewCreated has found the ListView by
 * then, since it runs before onResume. A click reads the row back from the adapter's own list, so
 * positions follow the sorted order.
 */
package com.app.ccapp.fragment;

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
import com.app.ccapp.adapter.AppUsageAdapter;
import com.app.ccapp.utils.ApplicationInfo;
import com.app.ccapp.utils.ProcessManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppUsageListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private final static String TAG = AppUsageListFragment.class.getSimpleName();

    private ListView listViewCache;

    private AppUsageAdapter mAppUsageAdapter;

    private ArrayList<ProcessManager.Process> list = new ArrayList<>();

    private AlertDialog dialog;

    //===Create view===//
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_app_usage_list, container, false);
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
        ((MainFragmentActivity) getActivity()).setTitle("Running Apps");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the list shows the processes running now.
        list = ProcessManager.getRunningProcesses(getActivity());
        // String.compareTo is case-sensitive, so upper-case labels sort first: "Zoo" comes before
        // "apple".
        Collections.sort(list, new Comparator<ProcessManager.Process>() {
            @Override
            public int compare(ProcessManager.Process lhs, ProcessManager.Process rhs) {
                return lhs.getAppLabel().compareTo(rhs.getAppLabel());
            }
        });
        setAdapter();
    }

    /**
     * The adapter survives across resumes. Setting it on the ListView again after setList makes
     * the list rebuild its rows from the new data.
     */
    private void setAdapter(){
        if(mAppUsageAdapter == null){
            mAppUsageAdapter = new AppUsageAdapter(getActivity());
        }
        mAppUsageAdapter.setList(list);
        listViewCache.setAdapter(mAppUsageAdapter);
    }

    public void showProgress() {

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(),
                R.style.DialogStyle)
                .setView(R.layout.view_progress).setCancelable(false);

        dialog = b.create();
        dialog.show();
    }

    /**
     * Precondition: showProgress has run. This dismisses the dialog that showProgress created most
     * recently.
     */
    public void hideProgress() {
        dialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the adapter's current list, which is the sorted list from the last
        // setAdapter.
        ProcessManager.Process process = mAppUsageAdapter.getList().get(position);
        getActivity().startActivity(ApplicationInfo.newAppDetailsIntent(getActivity(), process.getPackageName()));
    }
}
