/*
 * Shows the entry screen that offers registration or login, and moves to the chosen form. Each
 * button builds its target fragment with its flag set to false and passes it to changeFragment.
 * changeFragment swaps the fragment into the container, records it on the back stack and animates
 * the title layout across as a shared element.
 */
package com.dalteria.securetrackweb;

import android.graphics.Typeface;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class LogSignFragment extends Fragment{
    View view;
    Button bRegister, bLogin;
    LinearLayout lTitle;
    public LogSignFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_log_sign, container, false);

        bRegister = view.findViewById(R.id.button11);
        bLogin = view.findViewById(R.id.button12);

        lTitle = view.findViewById(R.id.titleLayout);

        bRegister.setOnClickListener(view -> {
            Fragment fragment = new SignUpFragment();
            Bundle bundle = new Bundle();
            // false marks an ordinary registration here; Login sets this same key to true when it
            // opens sign-up directly.
            bundle.putBoolean("add_device", false);
            fragment.setArguments(bundle);
            changeFragment(fragment);
        });

        bLogin.setOnClickListener(v -> {
            Fragment fragment = new LoginFragment();
            Bundle bundle = new Bundle();
            // Likewise false here, whereas Login sets add_account to true when it opens the login
            // form directly.
            bundle.putBoolean("add_account", false);
            fragment.setArguments(bundle);
            changeFragment(fragment);
        });

        TextView txttruck = view.findViewById(R.id.tTruck);
        TextView txtboss = view.findViewById(R.id.tBoss);

        Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.koz_go_pro_medium);
        Typeface typeface1 = ResourcesCompat.getFont(getActivity(), R.font.exo_2_0_black);

        txttruck.setTypeface(typeface);
        txtboss.setTypeface(typeface1);
        return view;
    }

    /**
     * The back stack entry lets the back key return to this screen, and Login.onBackPressed counts
     * these entries.
     */
    private void changeFragment(Fragment fragment){
        FragmentTransaction transaction = getFragmentManager().beginTransaction().
                replace(R.id.container, fragment).addToBackStack("transaction");

        // The transitions are set on both fragments before commit so they apply to this
        // transaction: this screen moves out, the new one fades in, and the shared title moves.
        LogSignFragment.this.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));
        LogSignFragment.this.setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.move));
        fragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.move));
        fragment.setEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));

        // The title layout is matched by the name "title_transition", so the incoming layout needs
        // a view with that transition name for the shared move to run.
        transaction.addSharedElement(lTitle, "title_transition");
        transaction.commit();
    }
}
