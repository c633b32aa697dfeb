/*
 * Collects the details for a new account or, when the "add_device" argument is true, for adding a
 * device to the stored account, and posts them as a form through HttpTask. The form unlocks in
 * order: a confirmed username enables the first mobile field, then the mobile numbers enable the
 * first ID box, each full ID box enables the next, the last box enables the serial, the serial
 * enables the vehicle name, and the vehicle name enables Submit. The ID can also come from a QR
 * scan, whose result arrives in onActivityResult. submitClicked validates the fields and calls
 * signUpAdd. processFinish handles both the username check reply and the submit reply, and a
 * successful submit opens OTPFragment with the submitted values.
 */
package com.dalteria.securetrackweb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

public class SignUpFragment extends Fragment implements HttpHelper {
    View view;
    GeneralHelper genHelp;
    /**
     * Read from the arguments in onCreateView; it picks the endpoint, the visible fields, the form
     * keys in signUpAdd and the arguments passed to OTPFragment.
     */
    boolean addDevice = false;
    /**
     * Set after the first view creation, so a later onCreateView on the same instance does not
     * disable the first mobile field again.
     */
    boolean isFinished = false;

    TextInputLayout tUser, tMobile1, tMobile2, tSerial, tVehName;
    TextInputEditText eUser, eMobile1, eMobile2, eSerial, eVehName;
    /**
     * The four ID boxes of four characters each, joined with dashes in submitClicked and filled
     * from a scan in onActivityResult.
     */
    EditText e1, e2, e3, e4;
    TextView tIdError;
    Button bSubmit;
    ImageButton iScan;
    ProgressBar progressBar;


    /**
     * Last username the server answered "yes" for; it skips repeat checks and chooses the check or
     * help icon. It is stored untrimmed.
     */
    String vUsername = "";
    /**
     * sUrl is chosen in onCreateView. encodedData is cleared before each submit and holds the last
     * successful submit reply.
     */
    String sUrl, encodedData = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView rTile;

        setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));

        view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        genHelp = new GeneralHelper(getActivity());

        tUser = view.findViewById(R.id.tRegisterUser);
        tMobile1 = view.findViewById(R.id.tRegisterMobile1);
        tMobile2 = view.findViewById(R.id.tRegisterMobile2);
        tSerial = view.findViewById(R.id.tRegisterSerial);
        tVehName = view.findViewById(R.id.tRegisterVehicle);

        eUser = view.findViewById(R.id.eRegisterUser);
        eMobile1 = view.findViewById(R.id.eRegisterMobile1);
        eMobile2 = view.findViewById(R.id.eRegisterMobile2);
        eSerial = view.findViewById(R.id.eRegisterSerial);
        eVehName = view.findViewById(R.id.eRegisterVehicle);

        iScan = view.findViewById(R.id.imageButton7);
        progressBar = view.findViewById(R.id.progressBar7);

        bSubmit = view.findViewById(R.id.button4);
        tIdError = view.findViewById(R.id.tIdError);

        e1 = view.findViewById(R.id.eq1);
        e2 = view.findViewById(R.id.eq2);
        e3 = view.findViewById(R.id.eq3);
        e4 = view.findViewById(R.id.eq4);

        // Only the first creation disables the first mobile field; it then waits for the username
        // check.
        if (!isFinished) {
            tMobile1.setEnabled(false);
            isFinished = true;
        }
        // The later fields all start disabled and are unlocked by the text watchers and the
        // availability reply.
        tMobile2.setEnabled(false);

        e1.setEnabled(false);
        e2.setEnabled(false);
        e3.setEnabled(false);
        e4.setEnabled(false);
        iScan.setEnabled(false);

        tSerial.setEnabled(false);

        tVehName.setEnabled(false);

        bSubmit.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        tIdError.setVisibility(View.GONE);

        rTile = view.findViewById(R.id.rTile);
        rTile.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.koz_go_pro_medium));


        // getArguments returns null when no Bundle was set, so this fragment must be created with
        // arguments.
        addDevice = getArguments().getBoolean("add_device", false);
        // Adding a device uses the stored username and asks for one mobile number, so the first
        // mobile field is enabled at once instead of after a username check.
        if (addDevice) {
            tUser.setVisibility(View.GONE);
            eUser.setVisibility(View.GONE);

            tMobile2.setVisibility(View.GONE);
            eMobile2.setVisibility(View.GONE);

            tMobile1.setEnabled(true);
            sUrl = "https://portal.example/trackboss_user/app_add_device.php";
            rTile.setText("ADD DEVICE");
        } else {
            sUrl = "https://portal.example/trackboss_user/app_sign_up.php";
        }

        addTextWatcher(tUser, eUser);
        addTextWatcher(tMobile1, eMobile1);
        addTextWatcher(tMobile2, eMobile2);
        addTextWatcher(tSerial, eSerial);
        addTextWatcher(tVehName, eVehName);

        addNewTextWatcher(e1);
        addNewTextWatcher(e2);
        addNewTextWatcher(e3);
        addNewTextWatcher(e4);

        // Leaving the username field starts the availability check.
        eUser.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                checkUsernameForAvailability();
            }
        });

        // Tapping the right-hand drawable re-checks the username
        eUser.setOnTouchListener((view, event) -> {
            // Index 2 of getCompoundDrawables is the right-hand drawable. For example, with a 600
            // px field and a 48 px icon, a release at x >= 552 counts as an icon tap.
            final int DRAWABLE_RIGHT = 2;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() >= (eUser.getWidth() - eUser.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    checkUsernameForAvailability();
                    return true;
                }
            }
            return false;
        });

        // Opens the zxing scanner with QRScanner as the capture screen; the result comes back
        // through onActivityResult.
        iScan.setOnClickListener(view -> new IntentIntegrator(getActivity()).setOrientationLocked(false).setCaptureActivity(QRScanner.class).initiateScan());

        bSubmit.setOnClickListener(view -> submitClicked());

        return view;
    }


    /**
     * Reads the trimmed fields and then either submits or flags every empty or too-short field,
     * with the required set depending on addDevice.
     */
    private void submitClicked() {
        String u = eUser.getText().toString().trim();
        String m1 = eMobile1.getText().toString().trim();
        String m2 = eMobile2.getText().toString().trim();
        // Four full boxes give 4 × 4 + 3 dashes = 19 characters, which is the length checked
        // below.
        String q = e1.getText().toString().trim() + "-" + e2.getText().toString().trim() + "-" + e3.getText().toString().trim() + "-" + e4.getText().toString().trim();
        String s = eSerial.getText().toString().trim();
        String v = eVehName.getText().toString().trim();

        if (addDevice) {
            if (!m1.equals("") && !q.equals("") && !s.equals("") && !v.equals("")) {
                // The stored password goes into the second parameter of signUpAdd and the mobile
                // number into the third, matching the add-device keys there.
                SharedPreferences account = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                String username = account.getString("username", "");
                String password = account.getString("password", "");

                if (m1.length() >= 10 && q.length() >= 19) {
                    encodedData = "";
                    // The dashes are removed before sending, so a full ID goes out as 16
                    // characters.
                    q = q.replaceAll("-", "");
                    signUpAdd(username, password, m1, q, s, v);

                } else {

                    if (m1.length() < 10)
                        tMobile1.setError("Invalid mobile number");

                    if (q.length() < 19) {
                        tIdError.setVisibility(View.VISIBLE);
                        tIdError.setText("Invalid ID");
                    }

                }

            } else {
                // Each empty field gets its own error, so every missing field is flagged in one
                // tap.
                if (m1.equals(""))
                    tMobile1.setError("* required");
                if (q.equals("")){
                    tIdError.setVisibility(View.VISIBLE);
                    tIdError.setText("* required");
                }
                if (s.equals(""))
                    tSerial.setError("* required");
                if (v.equals(""))
                    tVehName.setError("* required");
            }
        } else {
            // Sign-up needs all six values and two mobile numbers of at least ten characters each.
            if (!u.equals("") && !m1.equals("") && !m2.equals("") && !q.equals("") && !s.equals("") && !v.equals("")) {

                if (m1.length() >= 10 && m2.length() >= 10 && q.length() >= 19) {
                    encodedData = "";
                    q = q.replaceAll("-", "");
                    signUpAdd(u, m1, m2, q, s, v);

                } else {

                    if (m1.length() < 10)
                        tMobile1.setError("Invalid mobile number");

                    if (m2.length() < 10)
                        tMobile2.setError("Invalid mobile number");

                    if (q.length() < 19) {
                        tIdError.setVisibility(View.VISIBLE);
                        tIdError.setText("Invalid ID");
                    }

                }

            } else {
                if (u.equals(""))
                    tUser.setError("Username required");
                if (m1.equals(""))
                    tMobile1.setError("* required");
                if (m2.equals(""))
                    tMobile2.setError("* required");
                if (q.equals("")) {
                    tIdError.setVisibility(View.VISIBLE);
                    tIdError.setText("* required");
                }
                if (s.equals(""))
                    tSerial.setError("* required");
                if (v.equals(""))
                    tVehName.setError("* required");
            }
        }


    }


    /**
     * The meaning of m1 and m2 depends on the mode: when adding a device they are the password and
     * the mobile number, and on sign-up they are the two mobile numbers. The same map reaches
     * processFinish, which reads req_type from it to tell this request from the username check.
     */
    private void signUpAdd(String username, String m1, String m2, String q, String s, String v) {
        HashMap<String, String> inputData = new HashMap<>();

        if (addDevice) {
            inputData.put("req_type", "add_device");
            inputData.put("pass", m1);
            inputData.put("num", m2);
        } else {
            inputData.put("req_type", "add_user");
            inputData.put("num1", m1);
            inputData.put("numx", m2);
        }
        inputData.put("username", username);
        inputData.put("qrc", q);
        inputData.put("slno", s);
        inputData.put("vname", v);

        // The dialog cannot be cancelled, so the form stays covered while the request is open.
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dialog_Rounded);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait. . .");
        progressDialog.show();

        HttpTask httpTask = new HttpTask(this, sUrl, inputData, progressDialog);
        httpTask.execute();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                try {
                    String[] q = result.getContents().split("-");
                    // Any other number of dash-separated parts shows "Invalid ID" and leaves the
                    // boxes as they are.
                    if (q.length == 4) {
                        e1.setText(q[0]);
                        e2.setText(q[1]);
                        e3.setText(q[2]);
                        e4.setText(q[3]);
                    } else {
                        tIdError.setVisibility(View.VISIBLE);
                        tIdError.setText("Invalid ID");
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The name is checked locally first: it must not be empty and must have at least four
     * characters. The server is asked only when the name differs from the last confirmed one. The
     * field is disabled and the progress bar shown until the "u_check" branch of processFinish
     * restores them. No dialog is passed because the inline progress bar is used.
     */
    private void checkUsernameForAvailability() {

        String uName = eUser.getText().toString().trim();

        if (uName.equals(""))
            tUser.setError("Username cannot be empty");
        else if (uName.length() < 4)
            tUser.setError("Username must be 4 characters or more");
        else if (!vUsername.equals(uName)) {
            progressBar.setVisibility(View.VISIBLE);
            tUser.setEnabled(false);

            String sURL = "https://portal.example/trackboss_user/check_available.php";
            HashMap<String, String> inputData = new HashMap<>();
            inputData.put("req_type", "u_check");
            inputData.put("username", uName);

            HttpTask httpTask = new HttpTask(this, sURL, inputData, null);
            httpTask.execute();

        }

    }


    /**
     * Clears the layout's error once the field has text, then runs the unlock step for that field.
     */
    private void addTextWatcher(TextInputLayout til, EditText et) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    til.setError(null);
                }

                // The icon changes only after some name has been confirmed. Editing away from it
                // shows the help icon, and typing back the exact confirmed name restores the check
                // mark.
                if (et == eUser) {
                    if (!vUsername.equals("")) {
                        if (!vUsername.equals(s.toString()))
                            eUser.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_help_outline_24dp, 0);
                        else
                            eUser.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_green_24dp, 0);
                    }

                } else if (et == eMobile1) {
                    if (addDevice) {

                        // Only an exact length of ten unlocks; an eleventh character or a shorter
                        // value does not lock the ID boxes again.
                        if (s.length() == 10) {
                            e1.setEnabled(true);
                            e1.requestFocus();

                            iScan.setEnabled(true);

                            tMobile1.setError(null);
                        }

                    } else {
                        // When the second number already has ten characters, the two numbers are
                        // compared here too. Editing the first number after the second still
                        // unlocks the ID boxes once they match.
                        if (s.length() == 10) {
                            tMobile2.setEnabled(true);
                            eMobile2.requestFocus();

                            String m1 = eMobile1.getText().toString().trim();
                            String m2 = eMobile2.getText().toString().trim();

                            if (m2.length() == 10) {
                                if (m1.equals(m2)) {
                                    e1.setEnabled(true);
                                    e1.requestFocus();

                                    iScan.setEnabled(true);

                                    tMobile1.setError(null);
                                    tMobile2.setError(null);

                                } else {
                                    tMobile1.setError("Mobile numbers not matching");
                                    tMobile2.setError("Mobile numbers not matching");
                                }
                            } else if (m2.length() > 0) {
                                tMobile2.setError("Invalid mobile number");
                            }
                        }
                    }

                } else if (et == eMobile2) {

                    // Compares the trimmed texts of both fields, so the ID boxes unlock only on an
                    // exact match.
                    if (s.length() == 10) {
                        String m1 = eMobile1.getText().toString().trim();
                        String m2 = eMobile2.getText().toString().trim();

                        if (m1.equals(m2)) {
                            e1.setEnabled(true);
                            e1.requestFocus();

                            iScan.setEnabled(true);

                            tMobile1.setError(null);
                            tMobile2.setError(null);

                        } else {
                            tMobile1.setError("Mobile numbers not matching");
                            tMobile2.setError("Mobile numbers not matching");
                        }
                    }

                } else if (et == eSerial) {
                    // A serial of at least four characters unlocks the vehicle name; shortening
                    // the serial does not lock it again.
                    if (s.length() >= 4) {
                        tVehName.setEnabled(true);
                    }

                } else if (et == eVehName) {
                    // Submit follows the vehicle name length both ways, so this is the one step
                    // that can lock again.
                    if (s.length() >= 4) {
                        bSubmit.setEnabled(true);
                    } else {
                        bSubmit.setEnabled(false);
                    }

                }
            }
        });
    }


    /**
     * Hides the ID error once a box has text, and chains the boxes e1 to e2 to e3 to e4, with the
     * last box leading to the serial field.
     */
    private void addNewTextWatcher(EditText e) {
        e.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    tIdError.setVisibility(View.GONE);
                }

                if (e == e1) {
                    doCodeText(e1, e2, s);

                } else if (e == e2) {
                    doCodeText(e2, e3, s);

                } else if (e == e3) {
                    doCodeText(e3, e4, s);

                } else if (e == e4) {
                    // The last box has no next box, so four characters unlock and focus the serial
                    // field instead.
                    if (s.length() == 4) {
                        e.setBackgroundResource(R.drawable.bg_edit_ok);

                        tSerial.setEnabled(true);
                        eSerial.requestFocus();

                    } else {
                        e.setBackgroundResource(R.drawable.bg_edit_error);
                    }
                }
            }
        });
    }


    /**
     * The parameters hide the fields of the same names: e1 is the box being edited and e2 the next
     * one. Exactly four characters mark the box as valid and move focus on; any other length marks
     * it as an error.
     */
    private void doCodeText(EditText e1, EditText e2, Editable s) {
        if (s.length() == 4) {
            e1.setBackgroundResource(R.drawable.bg_edit_ok);

            e2.setEnabled(true);
            e2.requestFocus();

        } else {
            e1.setBackgroundResource(R.drawable.bg_edit_error);
        }
    }


    /**
     * Both request types arrive here and are told apart by the req_type they were sent with.
     */
    @Override
    public void processFinish(String output, String sUrl, HashMap<String, String> inputData) {
        if (inputData.get("req_type").equals("u_check")) {
            progressBar.setVisibility(View.GONE);
            tUser.setEnabled(true);

            switch (output) {

                // Stores the confirmed name, unlocks the first mobile field and shows the check
                // mark.
                case "yes":
                    vUsername = eUser.getText().toString();

                    tMobile1.setEnabled(true);
                    eMobile1.requestFocus();

                    eUser.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_green_24dp, 0);

                    break;

                case "no":
                    tUser.setError("Username not available. Please try something else.");
                    break;

                case "invalid data":
                    tUser.setError("Username invalid");
                    break;

                // Any other reply also unlocks the first mobile field but leaves vUsername unset,
                // so the next blur or icon tap checks again.
                default:
                    tMobile1.setEnabled(true);
                    eMobile1.requestFocus();

            }

        } else {

            Log.v("SECURE_WEB", "Output: " + output);

            // Known server messages become alerts; any other non-empty reply counts as success and
            // is passed on as the encoded string.
            if (!output.equals("")) {

                if (output.startsWith("Error")) {
                    genHelp.showAlert(null, output);

                } else if (output.equalsIgnoreCase("incomplete data")) {
                    genHelp.showAlert(null, "Incomplete data. Please check the details");

                } else if (output.equalsIgnoreCase("Too many attempts")) {
                    genHelp.showAlert(null, "Too many attempts. Please try after some time");

                } else if (output.equalsIgnoreCase("username already exist")) {
                    genHelp.showAlert(null, "Username not available. Please try some other username");

                } else if (output.equalsIgnoreCase("invalid device")) {
                    genHelp.showAlert(null, "Invalid device. Please contact seller.");

                } else if (output.equalsIgnoreCase("username not exist")) {
                    genHelp.showAlert(null, "Username not exists");

                } else if (output.equalsIgnoreCase("username not exist and invalid device")) {
                    genHelp.showAlert(null, "Username not exists & invalid device.");

                } else if (output.equalsIgnoreCase("insufficient data")) {
                    genHelp.showAlert(null, "Insufficient data. Please check the details");

                } else {
                    encodedData = output;

                    OTPFragment fragment = new OTPFragment();
                    Bundle args = new Bundle();
                    args.putString("encoded_string", output);
                    args.putString("username", inputData.get("username"));
                    // OTPFragment gets the same "password" and "number" keys in both modes, taken
                    // from pass/num or num1/numx. addToBackStack lets Back return to this form.
                    if (addDevice) {
                        args.putString("password", inputData.get("pass"));
                        args.putString("number", inputData.get("num"));
                        args.putBoolean("add_device", true);
                    } else {
                        args.putString("password", inputData.get("num1"));
                        args.putString("number", inputData.get("numx"));
                        args.putBoolean("add_device", false);
                    }
                    args.putString("qrc", inputData.get("qrc"));
                    args.putString("slno", inputData.get("slno"));
                    args.putString("vname", inputData.get("vname"));
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction().addToBackStack("transaction").replace(R.id.container, fragment).commit();
                }


            } else {
                // An empty reply is shown as an alert and leaves the form as filled in.
                genHelp.showAlert(null, "Empty Response. Please re-check and try again.");

            }

        }
    }


}
