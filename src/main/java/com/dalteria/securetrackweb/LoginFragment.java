/*
 * Login form fragment. It checks that both fields are filled, stores the credentials in the
 * "account" preferences, then starts SyncActivity and finishes its host activity. The add_account
 * argument decides whether SyncActivity begins in a cleared task.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Username and password form. The account is stored as Login's account picker stores it, and
 * SyncActivity checks it with the server. With "add_account" the dashboard behind is dropped.
 */
public class LoginFragment extends Fragment {
    TextInputLayout tUser, tPass;
    TextInputEditText eUser, ePass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The caller must supply an arguments Bundle; without one, this line fails.
        boolean addAccount = getArguments().getBoolean("add_account", false);

        tUser = view.findViewById(R.id.tilUser);
        tPass = view.findViewById(R.id.tilPass);
        eUser = view.findViewById(R.id.etUser);
        ePass = view.findViewById(R.id.etPass);

        ((TextView) view.findViewById(R.id.tTruck)).setTypeface(ResourcesCompat.getFont(getActivity(), R.font.koz_go_pro_medium));
        ((TextView) view.findViewById(R.id.tBoss)).setTypeface(ResourcesCompat.getFont(getActivity(), R.font.exo_2_0_black));

        view.findViewById(R.id.button10).setOnClickListener(v -> {
            // Only the username is trimmed; the password is kept exactly as typed, spaces
            // included.
            String username = eUser.getText().toString().trim();
            String password = ePass.getText().toString();
            // Both errors are set before the early return, so every empty field is flagged at once
            // and a filled field loses its old error.
            tUser.setError(username.isEmpty() ? "Username required" : null);
            tPass.setError(password.isEmpty() ? "Password required" : null);
            if (username.isEmpty() || password.isEmpty()) return;

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
            editor.putString("username", username);
            editor.putString("password", password);
            editor.putString("remember", "yes");
            // apply() writes to disk in the background, but the values are already in memory when
            // SyncActivity reads the same preferences.
            editor.apply();

            Intent intent = new Intent(getActivity(), SyncActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the current task first, so Back cannot
            // reach the screens opened for the earlier account.
            if (addAccount) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing the host also keeps the login screen out of the back stack in the plain
            // case.
            getActivity().finish();
        });
        return view;
    }
}
