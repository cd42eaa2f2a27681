/*
 * Registers a new taxi driver from a form: validarCampos checks the fields, then a progress dialog
 * asks Firebase Auth whether an account already exists for the login address built from the unit
 * number and the company domain string. If none exists, crearTaxista creates the auth account and
 * writes a RegistroTaxistaEnvia record under a fresh push key in the "taxista" node. synRegTaxista
 * then posts the same record to the web API and deletes that node once the API answers cod 1.
 * After the write the driver is signed out and told to contact the administration, and both that
 * dialog and the back button lead to LoginActivityTaxista. Views, the record, the push key and the
 * node reference live in fields so the asynchronous callbacks can reach them.
 */
package com.pelnevex.lauet;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

import control.Controles;
import control.EncriptCode;
import control.Parametros;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.RegistroTaxista;
import modelo.RegistroTaxistaEnvia;

import org.json.JSONObject;

public class RegistroActivityTaxista extends Activity {

    /**
     * Holds this activity so anonymous listeners, where this means the listener itself, can pass
     * it as the Context to dialogs, inflaters, intents and the Volley queue.
     */
    private RegistroActivityTaxista main;

    private LinearLayout lyoutLoading;
    private Handler handler;
    private Dialog dialogViewXmlAlerta;
    private FirebaseAuth mAuth;
    private TextView lblResultado;
    private EditText txtNombre;
    private EditText txtApellido;
    private EditText txtUnidad;
    private EditText txtEmail;
    private EditText txtTelefono;
    private EditText txtClave;
    private EditText txtClaveConfirmar;
    private EditText txtMatricula;
    private EditText txtVehiculo;
    private EditText txtModelo;
    private EditText txtColor;
    private EditText txtAnio;
    private Button btnRegistrarme;
    private ProgressDialog pdEspera;
    private AlertDialog.Builder alertDialog;
    private Dialog dialogAlert;
    /**
     * Raw text of the e-mail field, filled by validarCampos and checked by validarEmail; the auth
     * login uses the unit address instead, and this contact e-mail goes into the record lowercased
     * and trimmed.
     */
    private String email;
    protected Intent intentActivity;
    /**
     * Last parsed API reply; only read inside synRegTaxista's response listener.
     */
    private JSONObject jsonObject;
    /**
     * Reference to the push-key node written in crearTaxista; synRegTaxista's response listener
     * removes it, so it must be assigned before synRegTaxista is called.
     */
    private DatabaseReference dbTemporal;

    private Pattern pattern;
    private Matcher matcher;
    private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private Query query;
    private View viewXmlAlerta;
    private TextView lblMensaje;
    private Button btnAceptarAlerta;

    /**
     * Points at the "taxista" node; set on each successful account creation and used to mint the
     * push key.
     */
    private DatabaseReference mDatabase;
    private DatabaseReference mDatabaseTaxista;
    /**
     * Record being written; kept as a field so the database completion listener can hand it to
     * synRegTaxista and read the names for the profile.
     */
    private RegistroTaxistaEnvia registro;
    private RegistroTaxista taxista;
    /**
     * Key generated on the client by push() before any write, so the node path is known without a
     * round trip.
     */
    private String keyPush;

    /**
     * Wires the form; all the work hangs off the register button, which runs validation, then the
     * unit existence check, then crearTaxista, each step started from the previous step's
     * callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_taxista);
        main = this;
        mAuth = FirebaseAuth.getInstance();

        lblResultado = findViewById(R.id.lblError);
        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtApellido = (EditText) findViewById(R.id.txtApellido);
        txtUnidad = (EditText) findViewById(R.id.txtUnidad);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        txtClave = (EditText) findViewById(R.id.txtClave);
        txtClaveConfirmar = (EditText) findViewById(R.id.txtClaveConfirmar);
        txtVehiculo = (EditText) findViewById(R.id.txtVehiculo);
        txtModelo = (EditText) findViewById(R.id.txtModelo);
        txtColor = (EditText) findViewById(R.id.txtColor);
        txtAnio = (EditText) findViewById(R.id.txtAnio);
        txtMatricula = (EditText) findViewById(R.id.txtPlaca);

        btnRegistrarme = (Button) findViewById(R.id.btnRegistrarmeTaxista);
        btnRegistrarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validarCampos returns true when something failed, so the negation means every
                // field passed.
                if (!validarCampos()) {

                    // Disabled so repeated taps cannot start a second check while this one is in
                    // flight.
                    btnRegistrarme.setEnabled(false);

                    // The null test, paired with the dismiss listener that clears pdEspera, keeps
                    // at most one progress dialog alive.
                    if (pdEspera == null) {
                        pdEspera = new ProgressDialog(main);
                        pdEspera.setMessage("Espere por favor.");
                        // The lookup starts in onShow so the spinner is already visible when the
                        // network call begins.
                        pdEspera.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {

                                // The unit number under the company domain is used as the login e-mail
                                mAuth.fetchSignInMethodsForEmail(txtUnidad.getText().toString().trim() + "@" + getResources().getString(R.string.empresa)).addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {

                                        // Each outcome first dismisses the spinner, which through
                                        // its dismiss listener resets pdEspera, and re-enables the
                                        // button.
                                        pdEspera.dismiss();
                                        btnRegistrarme.setEnabled(true);
                                        lblResultado.setText("");

                                        if (task.isSuccessful()) {
                                            // A non-empty method list means an account already
                                            // uses this unit's address, e.g. unit 25 already
                                            // registered as "25@" plus the domain; an empty list
                                            // means the unit is free and crearTaxista runs.
                                            if (task.getResult().getSignInMethods().size() > 0) {

                                                // Built only if no alert is open; the dismiss
                                                // listener sets the field back to null so the next
                                                // alert is built afresh.
                                                if (dialogViewXmlAlerta == null) {
                                                    viewXmlAlerta = main.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                    lblMensaje = viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                    lblMensaje.setText("Lo sentimos esta unidad esta siendo utilizada");

                                                    btnAceptarAlerta = viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                    btnAceptarAlerta.setText("Aceptar");
                                                    btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            btnRegistrarme.setEnabled(true);
                                                            dialogViewXmlAlerta.dismiss();
                                                        }
                                                    });

                                                    dialogViewXmlAlerta = new Dialog(main, R.style.alert_solicitud);
                                                    dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                    dialogViewXmlAlerta.getWindow().
                                                            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                    dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                    dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            dialogViewXmlAlerta = null;
                                                        }
                                                    });
                                                    // Not cancelable, so the Aceptar button is the only
                                                    // way out, and it also re-enables registration.
                                                    dialogViewXmlAlerta.setCancelable(false);
                                                    dialogViewXmlAlerta.show();
                                                }
                                            } else {
                                                crearTaxista();
                                            }
                                        } else {
                                            // A failed lookup, such as one without network, gets a
                                            // generic message and no account creation is
                                            // attempted.
                                            if (dialogViewXmlAlerta == null) {
                                                viewXmlAlerta = main.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                lblMensaje = viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                lblMensaje.setText("Lo sentimos, no podemos procesar su solicitud en estos momentos.");

                                                btnAceptarAlerta = viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                btnAceptarAlerta.setText("Aceptar");
                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        btnRegistrarme.setEnabled(true);
                                                        dialogViewXmlAlerta.dismiss();
                                                    }
                                                });

                                                dialogViewXmlAlerta = new Dialog(main, R.style.alert_solicitud);
                                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                dialogViewXmlAlerta.getWindow().
                                                        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        dialogViewXmlAlerta = null;
                                                    }
                                                });
                                                dialogViewXmlAlerta.setCancelable(false);
                                                dialogViewXmlAlerta.show();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        // Clearing the field on dismiss lets the next valid tap build a new dialog
                        // with new listeners.
                        pdEspera.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                pdEspera = null;
                            }
                        });
                        pdEspera.setCancelable(false);
                        pdEspera.show();
                    }
                } else {
                    // Validation failed: the errors are already shown on the fields, so the button
                    // just stays usable.
                    btnRegistrarme.setEnabled(true);
                }
            }
        });
    }

    /**
     * Back returns to the login screen instead of simply popping to the previous activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        intent = new Intent(main, LoginActivityTaxista.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivityTaxista already in the task, removing
        // the activities above it, rather than stacking a second copy; finish then closes this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true when any field fails, setting an error on each failing field and focusing one
     * of them; the caller proceeds only on false.
     */
    private boolean validarCampos() {
        txtNombre.setError(null);
        txtApellido.setError(null);
        txtTelefono.setError(null);
        txtEmail.setError(null);

        String sNombre = txtNombre.getText().toString();
        String sApellido = txtApellido.getText().toString();
        String sUnidad = txtUnidad.getText().toString();
        String sTelefono = txtTelefono.getText().toString();
        email = txtEmail.getText().toString();
        String sClave = txtClave.getText().toString();
        String sClaveConfirmar = txtClaveConfirmar.getText().toString();
        String sVehiculo = txtVehiculo.getText().toString();
        String sModelo = txtModelo.getText().toString();
        String sColor = txtColor.getText().toString();
        String sAnio = txtAnio.getText().toString();
        String sPlaca = txtMatricula.getText().toString();

        // cancel gathers the result across all checks instead of returning on the first failure,
        // so every bad field is marked at once.
        boolean cancel = false;
        View focusView = null;
        lblResultado.setText("");

        // Checks run from the bottom of the form upward, so the last assignment to focusView wins:
        // with an empty name and an empty phone, focus ends on txtNombre.
        if (TextUtils.isEmpty(sPlaca)) {
            txtMatricula.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtMatricula;
        }
        if (TextUtils.isEmpty(sAnio)) {
            txtAnio.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtAnio;
        } else if (!sAnio.trim().matches("\\d{1,9}")) {
            txtAnio.setError(getString(R.string.error_invalid_number));
            cancel = true;
            focusView = txtAnio;
        }
        if (TextUtils.isEmpty(sColor)) {
            txtColor.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtColor;
        }
        if (TextUtils.isEmpty(sModelo)) {
            txtModelo.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtModelo;
        }
        if (TextUtils.isEmpty(sVehiculo)) {
            txtVehiculo.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtVehiculo;
        }
        if (TextUtils.isEmpty(sClaveConfirmar)) {
            txtClaveConfirmar.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtClaveConfirmar;
        }
        if (TextUtils.isEmpty(sClave)) {
            txtClave.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtClave;
        }
        if (TextUtils.isEmpty(sTelefono)) {
            txtTelefono.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtTelefono;
        }
        // An empty e-mail fails the pattern, so it gets the invalid-e-mail message rather than the
        // required-field one.
        if (!validarEmail(email)) {
            txtEmail.setError(getString(R.string.error_invalid_email));
            cancel = true;
            focusView = txtEmail;
        }
        if (TextUtils.isEmpty(sUnidad)) {
            txtUnidad.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtUnidad;
        } else if (!sUnidad.trim().matches("\\d{1,9}")) {
            txtUnidad.setError(getString(R.string.error_invalid_number));
            cancel = true;
            focusView = txtUnidad;
        }
        if (TextUtils.isEmpty(sApellido)) {
            txtApellido.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtApellido;
        }
        if (TextUtils.isEmpty(sNombre)) {
            txtNombre.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = txtNombre;
        }

        // The mismatch test runs only when both passwords are non-empty, so an empty field reports
        // "required" rather than a mismatch.
        if (!sClave.equals(sClaveConfirmar) && !TextUtils.isEmpty(sClave) && !TextUtils.isEmpty(sClaveConfirmar)) {
            txtClaveConfirmar.setError("Las claves no coinciden.");
            cancel = true;
            focusView = txtNombre;
        }

        // Every branch that sets cancel also sets focusView, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
        }

        return cancel;
    }

    /**
     * Compiles pEmail and matches the whole string against it; the pattern and matcher fields are
     * rebuilt on each call.
     */
    private boolean validarEmail(String email) {
        pattern = Pattern.compile(pEmail);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Creates the auth account with the unit address and trimmed password, then writes the
     * profile; on auth failure it shows a message chosen by the exception type.
     */
    private void crearTaxista() {
        // Passing main scopes the completion listener to this activity, so it is removed when the
        // activity stops.
        mAuth.createUserWithEmailAndPassword(txtUnidad.getText().toString().trim() + "@" + getResources().getString(R.string.empresa), txtClave.getText().toString().trim())
                .addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // On success the new user is the current user, so getCurrentUser
                            // supplies its uid for the record id.
                            final FirebaseUser user = mAuth.getCurrentUser();
                            mDatabase = FirebaseDatabase.getInstance().getReference("taxista");
                            // push() builds a unique, time-ordered key locally; nothing is written
                            // until setValue below.
                            keyPush = mDatabase.push().getKey();
                            registro = new RegistroTaxistaEnvia();
                            registro.setId(user.getUid());
                            // validarCampos limited the unit and the year to one to nine digits,
                            // so Integer.parseInt gets a value that fits in an int; e.g. "0042"
                            // becomes 42.
                            registro.setUnidad(Integer.parseInt(txtUnidad.getText().toString().trim()));
                            registro.setNombre(txtNombre.getText().toString().trim());
                            registro.setApellido(txtApellido.getText().toString().trim());
                            registro.setTelefono(txtTelefono.getText().toString().trim());
                            registro.setEmail(txtEmail.getText().toString().toLowerCase().trim());
                            registro.setClave(EncriptCode.hashClave(txtClave.getText().toString()));
                            registro.setMatricula(txtMatricula.getText().toString().trim());
                            registro.setModelo(txtModelo.getText().toString().trim());
                            registro.setColor(txtColor.getText().toString().trim());
                            registro.setAnio(Integer.parseInt(txtAnio.getText().toString().trim()));
                            registro.setVehiculo(txtVehiculo.getText().toString().trim());
                            // TIMESTAMP is a placeholder the database server replaces with its own
                            // time in milliseconds when the write lands, so the device clock does
                            // not matter.
                            registro.setFechaDeCreacion(ServerValue.TIMESTAMP);
                            // Company name is the domain string with ".com" removed, e.g.
                            // "example.com" becomes "example".
                            registro.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));
                            // Both image URLs start as the server's placeholder picture under
                            // Parametros.getUrl().
                            registro.setUrlFoto(Parametros.getUrl() + "/imagenes/taxista/chofer/no_imagen.png");
                            registro.setUrlCarro(Parametros.getUrl() + "/imagenes/taxista/carro/no_imagen.png");
                            // New drivers start with estado 0 and tipoDeVehiculo 1; the closing
                            // message tells the driver the administration must enable the account.
                            registro.setEstado(0);
                            registro.setTipoDeVehiculo(1);

                            // dbTemporal is stored before the write so synRegTaxista's response
                            // listener can delete this exact node.
                            dbTemporal = mDatabase.child(keyPush);
                            dbTemporal.setValue(registro).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // The API post starts only after the database write
                                        // succeeds, so the node already exists when a cod 1 reply
                                        // removes it.
                                        synRegTaxista(registro);
                                        btnRegistrarme.setEnabled(true);
                                        // Display name is first and last name joined by one space,
                                        // e.g. "Ana" and "Ruiz" give "Ana Ruiz"; the update is not
                                        // awaited.
                                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                                .setDisplayName(registro.getNombre() + " " + registro.getApellido())
                                                .build();
                                        user.updateProfile(profileUpdates);
                                        // Account creation leaves the new user signed in, so
                                        // signing out here keeps the account from being used
                                        // before it is enabled; exceptions are ignored so the
                                        // closing dialog still appears.
                                        try {
                                            FirebaseAuth.getInstance().signOut();
                                            FirebaseAuth.getInstance().signOut();
                                        } catch (Exception e) {

                                        }

                                        try {
                                            FirebaseAuth.getInstance().signOut();
                                            FirebaseAuth.getInstance().signOut();
                                        }catch (Exception e){

                                        }

                                        // goOffline disconnects the shared database client from
                                        // the server.
                                        try {
                                            if (FirebaseDatabase.getInstance() != null){
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        }catch (Exception e){

                                        }

                                        // Non-cancelable dialog whose only button opens the login
                                        // screen with the same flags as onBackPressed.
                                        alertDialog = new AlertDialog.Builder(main);
                                        alertDialog.setMessage("Contactar con la administración para habiliar la cuenta.");
                                        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                Intent intent;
                                                intent = new Intent(main, LoginActivityTaxista.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                        dialogAlert = alertDialog.create();
                                        dialogAlert.setCancelable(false);
                                        dialogAlert.show();
                                    } else {
                                        // The database write failed: the just-created auth user is
                                        // deleted so the same unit is not reported as taken on the
                                        // next attempt.
                                        Log.e("Creado", "No");
                                        user.delete();
                                        lblResultado.setText("No se pudo crear la cuenta... Trate nuevamente.");
                                        btnRegistrarme.setEnabled(true);
                                    }
                                }
                            });

                        } else {
                            // Re-enabled first so every exception branch below leaves the button
                            // usable.
                            btnRegistrarme.setEnabled(true);
                            try {
                                // Rethrowing the task's exception lets the catch clauses pick a
                                // message by type. FirebaseAuthWeakPasswordException extends
                                // FirebaseAuthInvalidCredentialsException, so its clause must come
                                // first or the compiler rejects it as unreachable.
                                throw task.getException();
                            } catch (FirebaseAuthWeakPasswordException e) {
                                try {
                                    lblResultado.setText("La clave es muy debil. Minimo 6 digitios");
                                } catch (Exception ex) {
                                }
                            } catch (FirebaseAuthInvalidCredentialsException e) {
                                try {
                                    lblResultado.setText("Email invalido.");
                                } catch (Exception ex) {
                                }
                            } catch (FirebaseAuthUserCollisionException e) {
                                // A collision here means the unit address was claimed after the
                                // earlier lookup found it free.
                                try {
                                    lblResultado.setText("La unidad ya existe.");
                                } catch (Exception ex) {
                                }
                            } catch (FirebaseNetworkException e) {
                                try {
                                    lblResultado.setText("Verifique la conexion a internet.");
                                } catch (Exception ex) {

                                }
                            } catch (Exception e) {
                                try {
                                    lblResultado.setText("La clave es muy debil.. Minimo 6 digitios");
                                } catch (Exception ex) {

                                }
                            }
                        }
                    }
                });
    }

    /**
     * Mirrors the record to the web API; a reply with cod 1 deletes the Firebase node, while any
     * other reply, a parse error or a network error leaves the node in place and shows nothing.
     */
    private void synRegTaxista(RegistroTaxistaEnvia registro) {
        try {
            // Controles.ssl() runs before the request is built; any exception from it or from
            // queuing is swallowed.
            Controles.ssl();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/registro_chofer.php"
                    , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        // A reply of {"cod":1} removes the node and {"cod":0} keeps it; a reply
                        // without cod makes getInt throw, which is ignored.
                        if (jsonObject.getInt("cod") == 1) {
                            // Reads the field dbTemporal at reply time, so it targets the node
                            // from the latest crearTaxista write.
                            dbTemporal.removeValue();
                        }
                    } catch (Exception e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Here registro is the method parameter captured by the anonymous request, not
                    // the field; Volley calls getParams when it builds the form-encoded body.
                    Map<String, String> map = Controles.toMapString(registro);
                    // key_id carries the Firebase uid alongside the record's own fields.
                    map.put("key_id", registro.getId());
                    return map;
                }
            };

            // A new request queue is created on each call, with main as its context.
            RequestQueue requestQueue = Volley.newRequestQueue(main);
            requestQueue.add(stringRequest);
        } catch (Exception e) {
        }
    }

}
