/*
 * Launches the app and signs in clients. It first reads the stored login type from DataBaseLocal;
 * when a session is saved, it forwards to the driver or client home without showing any layout.
 * Otherwise it shows the client sign-in form, and attemptLogin signs in to Firebase Auth with the
 * company-prefixed email, then posts to the login_clte.php web service, saves the returned client
 * in DataBaseLocal and opens HomePrincipalCliente. A server refusal, a failed local save, an
 * unreadable response or a network error signs the Firebase user out again. Registration, password
 * recovery and the mode spinner branch off from the same form, and the fields carry the values
 * shared by the nested callbacks.
 */
package com.pelnevex.lauet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import control.Controles;
import control.Parametros;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import modelo.DataBaseLocal;
import modelo.RegistroCliente;

import org.json.JSONObject;

import servidor.AsynTaskRecuperarClave;

/**
 * Launcher. With a stored login it goes straight to the driver or client home; otherwise it is
 * the client sign-in screen, with links to client registration, password recovery and driver
 * mode. A successful sign-in ends on HomePrincipalCliente.
 */
public class Inicio extends Activity {

    private ImageView imgLogo;
    private TextView lblError, lblMensaje, lblRecuperarClave, lblMensajeRecuperar;
    private ScrollView scrollView;
    private Button btnEntrar, btnRegistrarme, btnAceptar, btnAceptarRecuperar, btnCerrarRecuperar;
    private View viewAlerta, viewRecuperar;
    private Dialog dialogAlerta, dialogRecuperar;
    private EditText txtEmail, txtClave, txtEmailRecuperar;
    private LinearLayout lyoutEspera;
    private FirebaseAuth mAuth;
    /**
     * Values shared with the asynchronous callbacks: email and clave are the inputs captured when
     * attemptLogin ran, empresa is the company string without ".com", and msj carries the server
     * message into the Runnable that shows it.
     */
    private String email, clave, empresa, msj;
    private Animation animation;
    /**
     * Same object as this, kept so the anonymous listeners can pass the activity as a Context,
     * where their own this would be the listener.
     */
    private Inicio main;
    /**
     * Reassigned and opened, then closed, around each use: once in onCreate and once after a
     * successful server login.
     */
    private DataBaseLocal db;
    private RegistroCliente registro;
    /**
     * A fresh random UUID is created for every successful Firebase sign-in, so each login on this
     * device registers a new value.
     */
    private String idDispositivo;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private AsynTaskRecuperarClave asynTaskRecuperarClave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MultiDex.install(Inicio.this);
        // Must be set before DataBaseLocal and the listeners use it.
        main = this;

        // Con una sesion guardada se abre directamente el home que corresponde:
        // {2,1} taxista, {1,1} cliente.
        int[] tipo = null;
        // db.getTipo returns the saved login pair; any exception leaves tipo null, which shows the
        // login form.
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            tipo = db.getTipo();
        } catch (Exception e) {
            Log.e("InicioTipo", "" + e.getMessage());
        } finally {
            // The inner catch also covers db being null when the constructor threw, so a database
            // failure simply falls through to the login form.
            try {
                db.cerrar();
            } catch (Exception c) { }
        }
        // Any other stored pair falls through to the form: for example {1,0} or a null array, and
        // also {3,1}. The check assumes the array has at least two elements.
        if (tipo != null && tipo[1] == 1 && (tipo[0] == 2 || tipo[0] == 1)) {
            Intent intent = new Intent(main, tipo[0] == 2 ? HomePrincipalTaxista.class : HomePrincipalCliente.class);
            // The stack is cleared and this activity finished, so Back from the home screen does
            // not return to the launcher.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            // Returning here skips setContentView and every findViewById below, which would
            // otherwise run on an activity that is already finishing.
            return;
        }

        setContentView(R.layout.activity_inicio);
        try {
            // cerrarApp deja la base de datos fuera de linea; se vuelve a conectar para el login.
            if (FirebaseDatabase.getInstance() != null)
                FirebaseDatabase.getInstance().goOnline();
        } catch (Exception e) { }
        mAuth = FirebaseAuth.getInstance();
        empresa = getResources().getString(R.string.empresa).replace(".com", "");
        scrollView = findViewById(R.id.scrollLoginClte);
        lyoutEspera = findViewById(R.id.lyoutEsperaLoginClte);
        imgLogo = (ImageView) findViewById(R.id.imgLog);
        animation = AnimationUtils.loadAnimation(main, R.anim.anim_btn_principal);
        imgLogo.startAnimation(animation);

        lblError = (TextView) findViewById(R.id.lblError);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtClave = (EditText) findViewById(R.id.txtClave);
        // The password field's Done action submits the form. IME_NULL is also accepted because an
        // Enter key can report it. Returning true consumes the event, so the keyboard does not act
        // on it again.
        txtClave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        btnEntrar = (Button) findViewById(R.id.btnEntrar);
        btnEntrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled to absorb repeated taps. attemptLogin turns it back on
                // after validation, whether validation passes or fails.
                btnEntrar.setEnabled(false);
                attemptLogin();
            }
        });

        // Registration replaces this screen. Because finish is called, RegistroActivityCliente is
        // responsible for any way back to sign-in.
        btnRegistrarme = (Button) findViewById(R.id.btnRegistrarme);
        btnRegistrarme.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(main, RegistroActivityCliente.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        lblRecuperarClave = (TextView) findViewById(R.id.lblRecuperarClave);
        lblRecuperarClave.setPaintFlags(lblRecuperarClave.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lblRecuperarClave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                recuperarClave();
            }
        });

        //spinner
        spinner = findViewById(R.id.spinnerModo);
        // La posicion 1 es "Taxista"; la seleccion inicial (0) no hace nada.
        String[] lista = {"Cliente", "Taxista"};
        // The casts assume spinner_lyout's root view is a TextView. The closed spinner gets size
        // 16 and centered text, while dropdown rows are only centered.
        adapter = new ArrayAdapter<String>(main, R.layout.spinner_lyout, lista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }
        };
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // modoTaxista finishes this activity, so the spinner never needs to be reset to
                // Cliente after switching.
                if (position == 1) {
                    modoTaxista();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Valida los campos, inicia sesion en Firebase Auth con la cuenta empresa_email que crea
     * RegistroActivityCliente y luego en el servicio web. Guarda el cliente localmente antes de
     * abrir HomePrincipalCliente; si el servidor rechaza la sesion o falla, se cierra la sesion
     * de Firebase.
     */
    private void attemptLogin() {
        // Errors from a previous attempt are cleared first, so only the current problems are
        // shown.
        txtEmail.setError(null);
        txtClave.setError(null);
        lblError.setText("");
        email = txtEmail.getText().toString().trim();
        // Unlike email, the password is not trimmed, so leading or trailing spaces are part of it.
        clave = txtClave.getText().toString();

        View focusView = null;
        boolean cancel = false;
        // The password is checked before the email, so when both are empty the later assignment
        // wins and focus goes to the email field.
        if (TextUtils.isEmpty(clave)) {
            txtClave.setError(getString(R.string.error_field_required));
            focusView = txtClave;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            txtEmail.setError(getString(R.string.error_field_required));
            focusView = txtEmail;
            cancel = true;
        }

        btnEntrar.setEnabled(true);
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is swapped for the waiting layout until Firebase answers; onComplete swaps
            // them back on every outcome, before checking success.
            scrollView.setVisibility(View.INVISIBLE);
            lyoutEspera.setVisibility(View.VISIBLE);
            // The Firebase account is the company prefix joined to the typed email with an
            // underscore, not the bare email.
            mAuth.signInWithEmailAndPassword(empresa + "_" + email, clave)
                    .addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull final Task<AuthResult> task) {
                            scrollView.setVisibility(View.VISIBLE);
                            lyoutEspera.setVisibility(View.INVISIBLE);
                            if (task.isSuccessful()) {
                                final FirebaseUser user = mAuth.getCurrentUser();
                                // If getCurrentUser is null despite success, nothing further
                                // happens and the form simply stays visible.
                                if (user != null) {
                                    // El identificador de este dispositivo se envia como mmui y
                                    // se guarda como idmei, que luego usa FirebaseServicioClte.
                                    idDispositivo = UUID.randomUUID().toString();
                                    //iniciar sesion en el servicio web
                                    try {
                                        Controles.ssl();
                                        // The POST body comes from getParams below, and the
                                        // listeners run when Volley delivers the response.
                                        StringRequest stringRequest =
                                                new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/login_clte.php",
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                try {
                                                                    JSONObject jObject = new JSONObject(response);
                                                                    // A cod of 1 is the server refusing the login: its
                                                                    // msj is shown and the Firebase session is dropped.
                                                                    // Any other cod is treated as success and read for
                                                                    // client data.
                                                                    if (jObject.getInt("cod") == 1) {
                                                                        msj = jObject.getString("msj");
                                                                        try {
                                                                            FirebaseAuth.getInstance().signOut();
                                                                        } catch (Exception e) { }
                                                                        // mostrarAlerta builds and shows a Dialog, so it is
                                                                        // posted to the UI thread.
                                                                        main.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                mostrarAlerta(msj);
                                                                            }
                                                                        });
                                                                    } else {
                                                                        // resultado starts at 0, so an exception while
                                                                        // saving leaves it at or below zero and leads to the
                                                                        // sign-out branch.
                                                                        int resultado = 0;
                                                                        registro = new RegistroCliente();
                                                                        registro.setId(user.getUid());
                                                                        registro.setIdmei(idDispositivo);
                                                                        // The typed email is stored first, and the server's
                                                                        // email replaces it at the setEmail call inside the
                                                                        // try if the key is present.
                                                                        registro.setEmail(email);
                                                                        registro.setEmpresa(empresa);
                                                                        // The setters share one try, so the first missing
                                                                        // key stops the rest. Example: without "telefono",
                                                                        // id, nombre, apellido and email are set, but
                                                                        // telefono and foto are not. Without "id", none of
                                                                        // the server fields are set.
                                                                        try {
                                                                            registro.setId_rem(jObject.getInt("id"));
                                                                            registro.setNombre(jObject.getString("nombre"));
                                                                            registro.setApellido(jObject.getString("apellido"));
                                                                            registro.setEmail(jObject.getString("email"));
                                                                            registro.setTelefono(jObject.getString("telefono"));
                                                                            registro.setFoto(jObject.getString("foto"));
                                                                        } catch (Exception e) { }
                                                                        try {
                                                                            db = new DataBaseLocal(main);
                                                                            db.abrir();
                                                                            // The {1,1} login type is written before the client.
                                                                            // If guardarCliente returns zero or less,
                                                                            // eliminarTipo removes it, so onCreate's check will
                                                                            // not skip the login next time with no client
                                                                            // stored.
                                                                            db.tipoLogin(1, 1);
                                                                            resultado = db.guardarCliente(registro);
                                                                            if (resultado <= 0) {
                                                                                db.eliminarTipo();
                                                                            }
                                                                        } catch (Exception e) { } finally {
                                                                            try {
                                                                                db.cerrar();
                                                                            } catch (Exception c) { }
                                                                        }
                                                                        // The client home opens only after the local save
                                                                        // succeeds. Otherwise the user stays on this form,
                                                                        // signed out of Firebase, with no message shown.
                                                                        if (resultado > 0) {
                                                                            Intent intent = new Intent(main, HomePrincipalCliente.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                            startActivity(intent);
                                                                            finish();
                                                                        } else {
                                                                            try {
                                                                                FirebaseAuth.getInstance().signOut();
                                                                            } catch (Exception e) { }
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.e("EntradaClte", "" + e.getMessage());
                                                                    try {
                                                                        FirebaseAuth.getInstance().signOut();
                                                                    } catch (Exception ex) { }
                                                                }
                                                            }

                                                        }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        try {
                                                            FirebaseAuth.getInstance().signOut();
                                                        } catch (Exception e) {
                                                            Log.e("login", "" + e.getMessage());
                                                        }
                                                        lblError.setText("Verifique su conexion a internet.");
                                                    }
                                                }) {
                                                    @Override
                                                    protected Map<String, String> getParams() {
                                                        // Form fields sent to login_clte.php are ln and tp
                                                        // fixed at "1", emp, uid, ndd and mmui. The "" +
                                                        // concatenation turns a null value into the text
                                                        // "null" instead of failing.
                                                        Map<String, String> parameters = null;
                                                        try {
                                                            parameters = new HashMap<String, String>();
                                                            parameters.put("ln", "1");
                                                            parameters.put("tp", "1");
                                                            parameters.put("emp", "" + empresa);
                                                            parameters.put("uid", "" + user.getUid());
                                                            parameters.put("ndd", "" + email);
                                                            parameters.put("mmui", "" + idDispositivo);
                                                        } catch (Exception e) {
                                                            Log.e("Login", "" + e.getMessage());
                                                        }
                                                        return parameters;
                                                    }
                                                };
                                        // A new RequestQueue is created on every attempt.
                                        RequestQueue requestQueue = Volley.newRequestQueue(main);
                                        requestQueue.add(stringRequest);
                                    } catch (Exception e) {
                                        Log.e("ErrorS", "" + e.getMessage());
                                    }
                                }
                            } else {
                                // The task's exception is rethrown so the catch clauses can pick a
                                // message by type. If getException returned null, throw null
                                // raises a NullPointerException, which lands in the last clause.
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException valert) {//SI NO HAY CONEXCION A INTERNET
                                    try {
                                        lblError.setText("Verifique su conexion a internet.");
                                    } catch (Exception e) {
                                        lblError.setText("Intentelo nuevomente..");
                                    }
                                } catch (FirebaseAuthInvalidUserException e) {//USUARIO NO ENCONTRADO
                                    try {
                                        lblError.setText("Por favor verifique. Usuario no registrado.");
                                    } catch (Exception ee) {
                                        lblError.setText("Intentelo nuevomente..");
                                    }
                                } catch (Exception e) {//CONTRASEÑA INCORRECTA
                                    try {
                                        lblError.setText("La clave es incorrecta.");
                                    } catch (Exception ee) {
                                        lblError.setText("Intentelo nuevomente..");
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Dialogo de un boton (alerta_1_btn) con el mensaje del servidor.
     */
    private void mostrarAlerta(String mensaje) {
        // Only one alert exists at a time: while one is showing, a later call does nothing and its
        // message is not shown.
        if (dialogAlerta == null) {
            viewAlerta = getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
            lblMensaje = viewAlerta.findViewById(R.id.lblMensaje);
            lblMensaje.setText(mensaje);
            btnAceptar = viewAlerta.findViewById(R.id.btnAceptar);
            btnAceptar.setText("Aceptar");
            btnAceptar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAlerta.dismiss();
                }
            });
            // The dialog is not cancelable, so only Aceptar closes it, and the dismiss listener
            // then clears the field so the next call builds a new dialog with the new message.
            dialogAlerta = new Dialog(main, R.style.alert_solicitud);
            dialogAlerta.setContentView(viewAlerta);
            dialogAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window animation is set on the window attributes before show, so it already
            // applies to this showing.
            dialogAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialogAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    dialogAlerta = null;
                }
            });
            dialogAlerta.setCancelable(false);
            dialogAlerta.show();
        }
    }

    /**
     * Dialogo para recuperar la clave: envia el email a recuperarClaveCtle.php con
     * AsynTaskRecuperarClave, que muestra la respuesta del servidor en lblMensajeRecuperar, vacia
     * el campo, oculta Aceptar y deja Cerrar.
     */
    private void recuperarClave() {
        // Same single-instance pattern as mostrarAlerta: dialogRecuperar is non-null only while
        // the dialog is showing.
        if (dialogRecuperar == null) {
            viewRecuperar = getLayoutInflater().inflate(R.layout.alerta_recuperar_clave, null);
            lblMensajeRecuperar = viewRecuperar.findViewById(R.id.lblMensajeRecuperar);
            txtEmailRecuperar = viewRecuperar.findViewById(R.id.txtEmailRecuperar);
            // The recovery field is prefilled with whatever is typed in the login email field.
            txtEmailRecuperar.setText(txtEmail.getText().toString().trim());
            btnAceptarRecuperar = viewRecuperar.findViewById(R.id.btnAceptarRecuperar);
            btnCerrarRecuperar = viewRecuperar.findViewById(R.id.btnCerrarRecuperar);
            btnAceptarRecuperar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    txtEmailRecuperar.setError(null);
                    // An empty or blank email is rejected locally and no request is made.
                    if (TextUtils.isEmpty(txtEmailRecuperar.getText().toString().trim())) {
                        txtEmailRecuperar.setError(getString(R.string.error_field_required));
                        txtEmailRecuperar.requestFocus();
                    } else {
                        lblMensajeRecuperar.setText("Espere por favor...");
                        // A new task is created on each tap, since an AsyncTask instance can only
                        // be executed once. The setters give it the field and buttons that it
                        // changes when the server answers.
                        asynTaskRecuperarClave = new AsynTaskRecuperarClave(txtEmailRecuperar.getText().toString().trim(), lblMensajeRecuperar);
                        asynTaskRecuperarClave.setinput(txtEmailRecuperar);
                        asynTaskRecuperarClave.setBtnAceptar(btnAceptarRecuperar);
                        asynTaskRecuperarClave.setBtncerrar(btnCerrarRecuperar);
                        asynTaskRecuperarClave.execute();
                    }
                }
            });
            btnCerrarRecuperar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing triggers the dismiss listener, which clears dialogRecuperar so the
                    // dialog is rebuilt and prefilled again next time.
                    dialogRecuperar.dismiss();
                }
            });
            dialogRecuperar = new Dialog(main, R.style.alert_solicitud);
            dialogRecuperar.setContentView(viewRecuperar);
            dialogRecuperar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogRecuperar.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialogRecuperar.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    dialogRecuperar = null;
                }
            });
            dialogRecuperar.setCancelable(false);
            dialogRecuperar.show();
        }
    }

    /**
     * Abre el login del taxista y cierra esta pantalla.
     */
    public void modoTaxista() {
        // Driver login replaces this screen with the stack cleared, so Back from it does not
        // return to the client form.
        Intent intent = new Intent(main, LoginActivityTaxista.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
