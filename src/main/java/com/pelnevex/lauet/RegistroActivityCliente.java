/*
 * Registers a new client account in three stages started by one button. Validation runs first,
 * then Firebase Auth checks whether the company-prefixed email is already taken and creates the
 * account. Next a RegistroCliente node is written to the Realtime Database, and last the record is
 * posted to the app's own server. Only when the server answers with code 0 is the client saved in
 * the local database and the home screen opened. A rejection or failure at a later stage undoes
 * the Firebase account (and, for a server rejection, the database node) and signs out, so the user
 * can retry from the same form.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.firebase.database.ServerValue;

import control.Controles;
import control.EncriptCode;
import control.Parametros;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.DataBaseLocal;
import modelo.RegistroCliente;

import org.json.JSONObject;

/**
 * Screen that collects name, surname, phone, email and a password twice, and drives the
 * registration chain from the button's click listener.
 */
public class RegistroActivityCliente extends Activity {
    /**
     * Holds this activity so the anonymous listeners and callbacks below can use it as a Context
     * and as the lifecycle owner for Firebase task listeners.
     */
    private RegistroActivityCliente main;
    private EditText txtNombre,txtApellido,txtTelefono,txtEmail,txtClave,txtClaveConfirmar;
    private TextView lblResultado,lblMensaje;
    private Button btnRegistrarme,btnAceptarAlerta;
    private Dialog dialogViewXmlAlerta;
    /**
     * Non-null only while the wait dialog exists; its dismiss listener resets it to null, which
     * lets the next click build a fresh dialog.
     */
    private ProgressDialog pdEspera = null;
    private FirebaseAuth mAuth;
    private View viewXmlAlerta;
    protected Intent intentActivity;
    /**
     * mDatabase points at the "clientes" node and dbTemporal at this user's child of it;
     * dbTemporal is set in updateUI and later read by synRegClte to remove the node when the
     * server rejects the registration.
     */
    private DatabaseReference mDatabase, dbTemporal;
    /**
     * Company name taken from the empresa string resource with ".com" removed, e.g. "acme.com"
     * becomes "acme"; it prefixes the email used as the Firebase login.
     */
    private String empresa;
    private DataBaseLocal db;
    private RegistroCliente registro;
    private JSONObject jsonObject;
    private Pattern pattern;
    private Handler h;
    private Matcher matcher;
    private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_cliente);
        main = this;
        mAuth = FirebaseAuth.getInstance();
        // Computed once here and reused for both the sign-in lookup and the account creation, so
        // both use the same login name.
        empresa = this.getResources().getString(R.string.empresa).replace(".com", "");
        lblResultado = (TextView) findViewById(R.id.lblError);
        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtApellido = (EditText) findViewById(R.id.txtApellido);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        txtClave = (EditText) findViewById(R.id.txtClave);
        txtClaveConfirmar = (EditText) findViewById(R.id.txtClaveConfirmar);
        btnRegistrarme = (Button) findViewById(R.id.btnRegistrarme);
        btnRegistrarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validarCampos returns true when something is invalid, so the network chain only
                // starts on false; the button is disabled to block repeated submissions while it
                // runs.
                if (!validarCampos()) {
                    btnRegistrarme.setEnabled(false);
                    // The guard means a click while a wait dialog is already showing does nothing
                    // beyond disabling the button.
                    if (pdEspera == null) {
                        pdEspera = new ProgressDialog(main);
                        pdEspera.setMessage("Espere por favor.");
                        pdEspera.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // La cuenta se identifica con el prefijo de la empresa delante del email
                                mAuth.fetchSignInMethodsForEmail(empresa + "_" + (txtEmail.getText().toString().trim())).addOnCompleteListener(main, new OnCompleteListener<SignInMethodQueryResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SignInMethodQueryResult> task0) {
                                        // The wait dialog is closed before any branch, so each
                                        // outcome below shows either an alert or an inline message
                                        // on its own.
                                        lblResultado.setText("");
                                        pdEspera.dismiss();
                                        if (task0.isSuccessful()) {
                                            // A non-empty list of sign-in methods means an account
                                            // with this prefixed email already exists, so the user
                                            // is told it is taken and no account is created.
                                            if (task0.getResult().getSignInMethods().size() > 0) {
                                                btnRegistrarme.setEnabled(true);
                                                // At most one alert dialog exists at a time; its
                                                // dismiss listener clears the field so a later alert
                                                // can be built again.
                                                if (dialogViewXmlAlerta == null) {
                                                    viewXmlAlerta = main.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                    lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                    lblMensaje.setText("Lo sentimos este usuario esta siendo utilizado");
                                                    btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                    btnAceptarAlerta.setText("Aceptar");
                                                    btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            btnRegistrarme.setEnabled(true);
                                                            dialogViewXmlAlerta.dismiss();
                                                        }
                                                    });
                                                    dialogViewXmlAlerta = new Dialog(main, R.style.alert_solicitud);
                                                    dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                    dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                    dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                    dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            dialogViewXmlAlerta = null;
                                                        }
                                                    });
                                                    // The alert cannot be closed with Back or an outside
                                                    // touch; only its Aceptar button dismisses it, which
                                                    // also re-enables the register button.
                                                    dialogViewXmlAlerta.setCancelable(false);
                                                    dialogViewXmlAlerta.show();
                                                }
                                            } else {
                                                // No existing account, so one is created with the
                                                // prefixed email and the trimmed password; the
                                                // onComplete below continues the chain.
                                                mAuth.createUserWithEmailAndPassword(empresa + "_" + (txtEmail.getText().toString().trim()), txtClave.getText().toString().trim()).addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<AuthResult> task1) {
                                                        // On success the new user, now the current Firebase
                                                        // user, goes to updateUI, which writes the database
                                                        // record and later calls the server.
                                                        if (task1.isSuccessful()) {
                                                            btnRegistrarme.setEnabled(true);
                                                            final FirebaseUser usr = mAuth.getCurrentUser();
                                                            updateUI(usr);
                                                        } else {
                                                            // Rethrowing the task's exception lets the catch
                                                            // clauses pick a message by exception type; each
                                                            // setText is wrapped so a UI error cannot escape the
                                                            // callback.
                                                            try {
                                                                throw task1.getException();
                                                            } catch (FirebaseAuthWeakPasswordException weakPassword) {
                                                                try {
                                                                    lblResultado.setText("La clave es muy debil.");
                                                                } catch (Exception ex) {

                                                                }
                                                            } catch (FirebaseAuthInvalidCredentialsException malFormedEmail) {
                                                                try {
                                                                    lblResultado.setText("Email invalido.");
                                                                } catch (Exception ex) {

                                                                }
                                                            } catch (FirebaseAuthUserCollisionException existEmail) {
                                                                try {
                                                                    lblResultado.setText("La cuenta de email ya existe.");
                                                                } catch (Exception ex) {

                                                                }
                                                            } catch (FirebaseNetworkException e) {
                                                                try {
                                                                    lblResultado.setText("Verifique la conexion a internet.");
                                                                } catch (Exception ex) {

                                                                }
                                                            } catch (Exception e) {
                                                                try {
                                                                    lblResultado.setText("La clave es muy debil..");
                                                                } catch (Exception ex) {

                                                                }
                                                            }
                                                        }
                                                        // Re-enables the button in both branches so a failed
                                                        // creation can be retried at once.
                                                        btnRegistrarme.setEnabled(true);
                                                    }
                                                });
                                            }
                                        } else {
                                            // The lookup itself failed, for example with no
                                            // connection, so a generic "cannot process" alert is
                                            // shown; the button comes back only when the user
                                            // presses Aceptar.
                                            if (dialogViewXmlAlerta == null) {
                                                viewXmlAlerta = main.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                lblMensaje.setText("Lo sentimos, no podemos procesar su solicitud en estos momentos.");
                                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                btnAceptarAlerta.setText("Aceptar");
                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        btnRegistrarme.setEnabled(true);
                                                        dialogViewXmlAlerta.dismiss();
                                                    }
                                                });
                                                dialogViewXmlAlerta = new Dialog(main, R.style.alert_solicitud);
                                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                        // Clearing the field on dismiss is what lets the null check above create a
                        // new wait dialog on the next click.
                        pdEspera.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                pdEspera = null;
                            }
                        });
                        // Back cannot dismiss the wait dialog; it closes only when the lookup's
                        // onComplete dismisses it.
                        pdEspera.setCancelable(false);
                        pdEspera.show();
                    }
                } else {
                    // Validation failed: setError messages and focus were already set inside
                    // validarCampos, so only the button is restored here.
                    btnRegistrarme.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always returns to Inicio, reusing an existing instance on the stack and clearing
        // activities above it, then closes this screen.
        Intent intent = new Intent(main, Inicio.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Writes the client's profile under clientes/<uid> in the Realtime Database for the freshly
     * created Firebase user; a null user ends the chain silently.
     */
    private void updateUI(final FirebaseUser usr) {
        if (usr != null) {
            registro = new RegistroCliente();
            registro.setNombre(txtNombre.getText().toString().trim());
            registro.setApellido(txtApellido.getText().toString().trim());
            registro.setTelefono(txtTelefono.getText().toString().trim());
            registro.setEmail(txtEmail.getText().toString().trim());
            registro.setEmpresa(this.getResources().getString(R.string.empresa).replace(".com", ""));
            // ServerValue.TIMESTAMP is filled in by the Firebase server with its own time when the
            // value is written.
            registro.setFechaDeCreacion(ServerValue.TIMESTAMP);
            // The stored password is the trimmed entry passed through EncriptCode.hashClave, not
            // the raw text.
            registro.setClave(EncriptCode.hashClave(txtClave.getText().toString().trim()));
            // Every new client starts with the same default picture path on the app server and
            // estado 1.
            registro.setFoto(Parametros.getUrl() + "/imagenes/cliente/no_imagen.png");
            registro.setEstado(1);
            mDatabase = FirebaseDatabase.getInstance().getReference().child("clientes");
            dbTemporal = mDatabase.child(usr.getUid());
            // The write's outcome decides between continuing to the server sync and rolling back
            // the Auth account.
            dbTemporal.setValue(registro).addOnCompleteListener(main, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Id and idmei are set only after the write, so they do not go into the
                        // database node; they travel with the record to the server and the local
                        // database. The idmei is a new random UUID for each registration.
                        registro.setId(usr.getUid());
                        registro.setIdmei(UUID.randomUUID().toString());
                        // The Firebase display name becomes "nombre apellido", e.g. "Ana Perez";
                        // its result is not awaited before the server sync starts.
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(registro.getNombre() + " " + registro.getApellido()).build();
                        usr.updateProfile(profileUpdates);
                        synRegClte(registro);
                    } else {
                        // If the database write fails, the just-created Auth user is deleted so
                        // the same email can register again, and the write error is shown.
                        usr.delete();
                        lblResultado.setText(task.getException().getMessage());
                        btnRegistrarme.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Checks every field and reports all failures at once, returning true when at least one check
     * failed.
     */
    private boolean validarCampos() {
        txtNombre.setError(null);
        txtApellido.setError(null);
        txtTelefono.setError(null);
        txtEmail.setError(null);
        String nombre, apellido, telefono, email, clave, claveConfirmar;
        nombre = txtNombre.getText().toString();
        apellido = txtApellido.getText().toString();
        telefono = txtTelefono.getText().toString();
        email = txtEmail.getText().toString();
        clave = txtClave.getText().toString();
        claveConfirmar = txtClaveConfirmar.getText().toString();
        lblResultado.setText("");
        // cancel collects any failure; focusView keeps only the last failing field checked, so the
        // order of the checks decides where focus lands.
        boolean cancel = false;
        View focusView = null;
        // Checks run from the bottom of the form to the top, so with several empty fields focus
        // ends on the topmost one; for example, with nombre and clave empty it lands on txtNombre.
        // Checks read the untrimmed text.
        if (TextUtils.isEmpty(claveConfirmar)) {
            txtClaveConfirmar.setError(getString(R.string.error_field_required));
            focusView = txtClaveConfirmar;
            cancel = true;
        }
        if (TextUtils.isEmpty(clave)) {
            txtClave.setError(getString(R.string.error_field_required));
            focusView = txtClave;
            cancel = true;
        }
        if (TextUtils.isEmpty(telefono)) {
            txtTelefono.setError(getString(R.string.error_field_required));
            focusView = txtTelefono;
            cancel = true;
        }
        if (!validarEmail(email)) {
            txtEmail.setError(getString(R.string.error_invalid_email));
            focusView = txtEmail;
            cancel = true;
        }
        if (TextUtils.isEmpty(apellido)) {
            txtApellido.setError(getString(R.string.error_field_required));
            focusView = txtApellido;
            cancel = true;
        }
        if (TextUtils.isEmpty(nombre)) {
            txtNombre.setError(getString(R.string.error_field_required));
            focusView = txtNombre;
            cancel = true;
        }
        // The mismatch check runs only when both passwords are non-empty, so an empty one reports
        // "required" instead; because it runs last, a mismatch takes focus even when nombre is
        // also empty.
        if (!clave.equals(claveConfirmar) && !TextUtils.isEmpty(clave) && !TextUtils.isEmpty(claveConfirmar)) {
            txtClaveConfirmar.setError("Las claves no coinciden.");
            focusView = txtClaveConfirmar;
            cancel = true;
        }
        // focusView is non-null here because any check that sets cancel also sets it.
        if (cancel)
            focusView.requestFocus();
        return cancel;
    }

    /**
     * Compiles pEmail and matches it against the whole string, storing the pattern and matcher in
     * fields each time.
     */
    private boolean validarEmail(String email) {
        pattern = Pattern.compile(pEmail);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Posts the registered client to the app server's registro_cliente endpoint and, on
     * acceptance, stores it locally and opens the client home screen. Every failure path deletes
     * the current Firebase user, signs out, and leaves a message in lblResultado.
     */
    private void synRegClte(final RegistroCliente registro) {
        try {
            Controles.ssl();
            // Volley POST with form parameters from getParams below; onResponse handles the
            // server's JSON answer and onErrorResponse handles transport or HTTP errors.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/registro_cliente.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The body must be a JSON object with an int "cod"; a body that cannot be
                        // parsed this way lands in the ex100 catch and is treated like a
                        // connection error.
                        jsonObject = new JSONObject(response);
                        // Code 0 means the server accepted the client; its "id" is kept on the
                        // record as id_rem before the local save.
                        if (jsonObject.getInt("cod") == 0) {
                            registro.setId_rem(jsonObject.getInt("id"));
                            try {
                                // Opens the local database, sets the login type with tipoLogin(1,
                                // 1) and saves the client. A failure in any of these steps is
                                // caught, and navigation to the home screen still happens.
                                db = new DataBaseLocal(main);
                                db.abrir();
                                db.tipoLogin(1, 1);
                                db.guardarCliente(registro);
                            } catch (Exception ex0) {

                            } finally {
                                // cerrar runs in finally so the local database is closed even when
                                // saving failed; its own failure is ignored.
                                try {
                                    db.cerrar();
                                } catch (Exception ex2) {

                                }
                            }
                            // Opens HomePrincipalCliente, clearing activities above it, and
                            // finishes this screen so Back cannot return to the form.
                            Intent intent = new Intent(main, HomePrincipalCliente.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            // El servidor rechazó el registro: se deshace la cuenta creada y su registro
                            dbTemporal.removeValue();
                            // Any other code is a server rejection: its "msj" text is shown, and
                            // the Auth user is deleted and signed out, alongside removing the
                            // database node just above.
                            lblResultado.setText(jsonObject.getString("msj"));
                            try {
                                // getCurrentUser may return null after a sign-out; the surrounding
                                // catch absorbs that case.
                                FirebaseAuth.getInstance().getCurrentUser().delete();
                            } catch (Exception ex0) {

                            }
                            try {
                                FirebaseAuth.getInstance().signOut();
                                FirebaseAuth.getInstance().signOut();
                            } catch (Exception e) {

                            }
                        }
                    } catch (Exception ex100) {
                        // Parsing or handling failed, so the account is rolled back the same way
                        // as a rejection, without removing the database node, and a connection
                        // message is shown.
                        try {
                            FirebaseAuth.getInstance().getCurrentUser().delete();
                        } catch (Exception ex1) {

                        }
                        try {
                            // The message is posted through runOnUiThread so lblResultado is
                            // changed on the UI thread.
                            main.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        lblResultado.setText("Se ha producido un error de conexión.");
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                        try {
                            FirebaseAuth.getInstance().signOut();
                            FirebaseAuth.getInstance().signOut();
                        } catch (Exception e) {

                        }
                    }
                }
            }, new Response.ErrorListener() {
                // Volley could not get a usable response, for example with no network or an error
                // status; the Auth account is deleted, a connection message is shown and the user
                // is signed out.
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        FirebaseAuth.getInstance().getCurrentUser().delete();
                    } catch (Exception ex0) {

                    }
                    try {
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    lblResultado.setText("Se ha producido un error de conexión.");
                                } catch (Exception ex) {

                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                    try {
                        FirebaseAuth.getInstance().signOut();
                        FirebaseAuth.getInstance().signOut();
                    } catch (Exception e) {

                    }
                }
            }) {
                // Builds the POST form fields from the record through Controles.toMapString, then
                // adds key_id with the Firebase uid set in updateUI.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = Controles.toMapString(registro);
                    // registro.getId() is the uid assigned after the database write, so the server
                    // receives the same key as the clientes/<uid> node.
                    params.put("key_id", registro.getId());
                    return params;
                }
            };
            // A new request queue is created for this single call and the request is queued; the
            // listeners above run when it completes.
            RequestQueue requestQueue = Volley.newRequestQueue(main);
            requestQueue.add(stringRequest);
        } catch (Exception ex) {
            try {
                FirebaseAuth.getInstance().getCurrentUser().delete();
            } catch (Exception ex0) {

            }
            try {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lblResultado.setText("Se ha producido un error de conexión.");
                        } catch (Exception ex) {

                        }
                    }
                });
            } catch (Exception e) {

            }
            try {
                FirebaseAuth.getInstance().signOut();
                FirebaseAuth.getInstance().signOut();
            } catch (Exception e) {

            }
        }
    }
}
