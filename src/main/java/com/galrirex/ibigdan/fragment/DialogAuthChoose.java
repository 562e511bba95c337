/*
 * Shows a two-row account chooser: row 0 is always the anonymous entry, and row 1 is either the
 * sign-in entry or the current user name, depending on whether DataManager holds an access token.
 * The field index tracks the chosen row, and pressing the positive button with row 0 chosen calls
 * DataManager.logout. Tapping the sign-in row starts OAuthActivity. onDialogResult then calls
 * DataManager.login with this fragment as callback, and a LOGIN_REQUEST response replaces the
 * sign-in row with the returned name and requests the user picture. Each two-argument response
 * rebuilds the adapter so the list shows the current entries.
 */
package com.galrirex.ibigdan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.activity.OAuthActivity;
import com.galrirex.ibigdan.adapter.DialogAuthAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.model.IDialogForResult;
import com.galrirex.ibigdan.util.Utils;

import java.util.ArrayList;

public class DialogAuthChoose extends DialogFragment implements DialogInterface.OnClickListener, XMLRPCMethodCallback, IDialogForResult {

    /**
     * Row labels; sign is also matched by equals to find and remove the sign-in row once a login
     * response arrives.
     */
    private final String sign = "Sign In";
    private final String anon = "Anonymous";

    DialogAuthAdapter adapter;
    ListView listView;
    View view;
    ArrayList<String> list;

    /**
     * Chosen row: 0 for anonymous, 1 for the user row; -1 only until onCreateDialog sets it.
     */
    private int index = -1;

    public DialogAuthChoose(){}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        alertDialogBuilder.setTitle(R.string.user_choose)
                .setNegativeButton(R.string.close, this)
                .setPositiveButton(R.string.choose, this);

        view = factory.inflate(R.layout.dialog_auth, null);
        listView = (ListView) view.findViewById(R.id.dialogAuthLV);

        list = new ArrayList<String>();
        list.add(anon);

        // Without a token the preselected row is anonymous (0); with one it is the user row (1).
        if(DataManager.accessToken==null){
            list.add(sign);
            index = 0;
        }else {
            list.add(DataManager.userName);
            index = 1;
        }
        adapter = new DialogAuthAdapter(getActivity(), list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int otherPosition = 0;
                if(DataManager.accessToken!=null){
                    if(position==0){
                        otherPosition = 1;
                    }
                    // Each row is a LinearLayout whose second child is the check mark; with only
                    // two rows the other row is the parent's child at 1 - position, so tapping row
                    // 0 unchecks child 1 and the reverse.
                    CheckedTextView tappedCheck = (CheckedTextView) ((LinearLayout) view).getChildAt(1);
                    CheckedTextView otherCheck = (CheckedTextView) ((LinearLayout) parent.getChildAt(otherPosition)).getChildAt(1);

                    if(!tappedCheck.isChecked()) {
                        index = position;
                        tappedCheck.setChecked(true);
                        otherCheck.setChecked(false);
                    }
                    else index = position;
                }else {
                    // While signed out the selection stays anonymous; tapping row 1 only opens
                    // OAuthActivity with request code 0, and the user row appears after a later
                    // login response.
                    index = 0;
                    if(position==1){
                        Intent i = new Intent(getActivity(), OAuthActivity.class);
                        startActivityForResult(i, 0);
                    }
                }
            }
        });

        alertDialogBuilder.setView(view);
        return alertDialogBuilder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case Dialog.BUTTON_POSITIVE:

                Utils.log("index = "+index);
                // Only the positive button acts here, and only for row 0; the negative button or a
                // chosen user row just closes the dialog.
                if(index==0) DataManager.logout(); // выйти

                break;
        }
    }

    @Override
    public void onResponseReceived(Object obj, String method) {
        if(method.equals(DataManager.LOGIN_REQUEST)){
            String user = Utils.toStr(obj);

            // A null name leaves the list as it is, but the adapter below is still rebuilt.
            if(user!=null) {
                if(list.contains(sign)) list.remove(sign);

                list.add(user);
                index = 1;

                DataManager.getUserpic(this);
            }
        }
        if(method.equals(DataManager.GET_USERPICS_REQUEST)){
            Utils.toStr(obj);
        }
        adapter = new DialogAuthAdapter(getActivity(), list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResponseReceived(Object obj) {
    }

    @Override
    public void onErrorReceived(Object obj, String method) {
        Utils.log(obj.toString());
        Utils.showToast(getString(R.string.error_data_recieve));
    }

    @Override
    public void onDialogResult(Object obj) {
        DataManager.login(this);
    }
}
