/*
 * Drives a six-digit code entry screen. onCreateView wires ten keypad keys to typed, clears the
 * boxes and starts a 60-second countdown that keeps resend disabled. typed fills the boxes and
 * posts the verify request on the sixth digit, while resend posts the first request again. Both
 * replies arrive in processFinish, which signs in, swaps in a fresh token, or clears the digits
 * and shows the answer. code, encodedData and timer are the state these calls share.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Confirms a sign-up or add-device request of SignUpFragment with the code sent to the mobile
 * number. Six keypad digits are sent with the request's encoded token; resend repeats the request.
 */
public class OTPFragment extends Fragment implements HttpHelper {
    private static final String URL = "https://portal.example/trackboss_user/";
    /**
     * Resend answers that count as failures, compared after lowercasing the reply.
     */
    private static final List<String> ERRORS = Arrays.asList("incomplete data", "too many attempts",
            "username already exist", "invalid device", "username not exist",
            "username not exist and invalid device", "insufficient data");
    GeneralHelper genHelp;
    Bundle args;
    String encodedData;
    /**
     * Digits typed so far; its length, 0 to 6, is also the index of the next box to fill.
     */
    StringBuilder code = new StringBuilder();
    TextView[] boxes = new TextView[6];
    TextView tTimer;
    Button bResend;
    CountDownTimer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otp, container, false);
        genHelp = new GeneralHelper(getActivity());
        args = getArguments();
        encodedData = args.getString("encoded_string");

        TextView tTitle = view.findViewById(R.id.tv_otp_title);
        tTitle.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.koz_go_pro_medium));
        ((TextView) view.findViewById(R.id.tv_otp_number)).setText("Enter the OTP sent to " + args.getString("number"));

        int[] boxIds = {R.id.tv_otp1, R.id.tv_otp2, R.id.tv_otp3, R.id.tv_otp4, R.id.tv_otp5, R.id.tv_otp6};
        for (int i = 0; i < 6; i++) boxes[i] = view.findViewById(boxIds[i]);
        int[] keyIds = {R.id.otp0, R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6, R.id.otp7, R.id.otp8, R.id.otp9};
        for (int i = 0; i < 10; i++) {
            String digit = String.valueOf(i);
            // Each listener keeps its own digit string, so key i types i.
            view.findViewById(keyIds[i]).setOnClickListener(v -> typed(digit));
        }

        tTimer = view.findViewById(R.id.tv_otp_timer);
        bResend = view.findViewById(R.id.btn_otp_resend);
        bResend.setOnClickListener(v -> resend());
        clearCode();
        // Runs after clearCode, so the screen opens empty with resend disabled for the first 60 s.
        startTimer();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops ticks that would otherwise keep writing into this view's timer text.
        timer.cancel();
        super.onDestroyView();
    }

    private void typed(String digit) {
        // Taps after the sixth digit are ignored until a reply clears the code.
        if (code.length() == 6) return;
        // The length before appending picks the box: the first digit lands in box 0, the sixth in
        // box 5.
        boxes[code.length()].setText(digit);
        code.append(digit);
        if (code.length() == 6) {
            HashMap<String, String> data = new HashMap<>();
            data.put("req_type", "verify_otp");
            data.put("encoded_string", encodedData);
            data.put("otp", code.toString());
            new HttpTask(this, URL + "verify_otp.php", data, genHelp.createProDia("Please wait. . .")).execute();
        }
    }

    private void clearCode() {
        code.setLength(0);
        for (TextView box : boxes) box.setText("");
    }

    private void startTimer() {
        bResend.setEnabled(false);
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds come from integer division, so 59,400 ms left shows "59 s".
                tTimer.setText("Resend OTP in " + (millisUntilFinished / 1000) + " s");
            }

            @Override
            public void onFinish() {
                tTimer.setText("Didn't get the OTP?");
                bResend.setEnabled(true);
            }
        }.start();
    }

    /**
     * Sends the sign-up or add-device request again under the keys SignUpFragment.signUpAdd uses.
     */
    private void resend() {
        boolean addDevice = args.getBoolean("add_device", false);
        HashMap<String, String> data = new HashMap<>();
        data.put("req_type", "resend");
        data.put("username", args.getString("username"));
        // Key names depend on the flow. An add-device request sends the password as "pass" and the
        // number as "num"; a sign-up sends them as "num1" and "numx".
        data.put(addDevice ? "pass" : "num1", args.getString("password"));
        data.put(addDevice ? "num" : "numx", args.getString("number"));
        for (String key : new String[]{"qrc", "slno", "vname"}) data.put(key, args.getString(key));
        // Stays disabled until the reply: a new token restarts the countdown, and an error turns
        // the button back on.
        bResend.setEnabled(false);
        new HttpTask(this, URL + (addDevice ? "app_add_device.php" : "app_sign_up.php"), data, genHelp.createProDia("Please wait. . .")).execute();
    }

    @Override
    public void processFinish(String output, String url, HashMap<String, String> param) {
        // An empty reply, or one starting with "Error", is a failed request.
        boolean failed = output.equals("") || output.startsWith("Error");
        // The req_type in param tells a verify reply from a resend reply.
        if (param.get("req_type").equals("verify_otp")) {
            if (output.equalsIgnoreCase("success")) {
                signIn();
                return;
            }
            // Any other verify answer empties the boxes for a new try, then falls through to the
            // alert.
            clearCode();
        } else if (!failed && !ERRORS.contains(output.toLowerCase())) {
            // A fresh token: the new code is checked against it.
            encodedData = output;
            clearCode();
            // The old countdown is cancelled before a new one starts, so only one countdown writes
            // to the timer text.
            timer.cancel();
            startTimer();
            return;
        } else {
            // A failed resend turns the button back on at once, without a new countdown.
            bResend.setEnabled(true);
        }
        // The alert shows the server's text, or a fixed message for an empty reply.
        genHelp.showAlert(null, output.equals("") ? "Empty Response. Please re-check and try again." : output);
    }

    /**
     * Stores the account as Login's account picker does. For an added device these are the current
     * account's values, and the dashboard behind is dropped as SyncActivity opens a new one.
     */
    private void signIn() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
        editor.putString("username", args.getString("username"));
        editor.putString("password", args.getString("password"));
        editor.putString("remember", "yes");
        editor.apply();

        Intent intent = new Intent(getActivity(), SyncActivity.class);
        if (args.getBoolean("add_device", false)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing the host activity keeps back navigation from returning to code entry.
        getActivity().finish();
    }
}
