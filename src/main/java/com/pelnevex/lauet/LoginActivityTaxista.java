/*
 * Signs a driver in with a username and password, then registers the session with a web service, a
 * local database and the Firebase Realtime Database before opening the driver home screen.
 * onCreate wires the form, the driver/client mode spinner and an optional start-up message dialog,
 * and attemptLogin runs the chain. The chain first checks the inputs, then signs in to Firebase
 * Auth and posts to the login endpoint with Volley. Depending on the server's answer it either
 * shows the server's message, or saves the returned driver record locally and writes a login token
 * to Firebase. The shared fields email, empresa, registro and dialogAlerta carry state between
 * these asynchronous callbacks.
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
import android.os.Handler;
import android.provider.Settings;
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
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import control.Controles;
import control.Parametros;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.DataBaseLocal;
import modelo.LoginToken;
import modelo.RegistroTaxista;

import org.json.JSONObject;

/**
 * Login screen for drivers; choosing the client mode or pressing back leaves for Inicio instead.
 */
public class LoginActivityTaxista extends Activity  {

    private ImageView imgLogo;
    private TextView lblError,lblMensaje;
    private ScrollView scrollView;
    private Button btnAceptar,mEmailSignInButton;
    private Button btnRegistrarme;
    private View viewAlerta, mLoginFormView;
    private Dialog dialogAlerta;
    /**
     * Kept as a field alongside the other screen state; onCreate does not assign it.
     */
    private Handler h;
    private AutoCompleteTextView  txtUsuario;
    private EditText mPasswordView;
    /**
     * Declared protected and not assigned by the code in this class.
     */
    protected Intent intentActivity;
    /**
     * Server message copied out of the JSON response so the runnable that builds the dialog can
     * read it.
     */
    private String msj;
    private TextView lblRecuperarClave;
    private LinearLayout lyoutEspera,lyoutInicioLoading;
    private FirebaseAuth mAuth;
    /**
     * email holds the trimmed lower-case username, not a full address; empresa is the domain
     * appended to it for Firebase Auth and, without ".com", the key used in the web request and
     * the database paths.
     */
    private String email, clave,empresa;
    private FirebaseUser firebaseUser;
    private DatabaseReference mDatabase,mDatabaseTaxista;
    private RegistroTaxista registroTaxista,taxista;
    private Animation animation;
    /**
     * Same object as this, kept so the anonymous listeners can pass the activity as a Context
     * without writing LoginActivityTaxista.this.
     */
    private LoginActivityTaxista main;
    private DataBaseLocal db;
    /**
     * Driver record built from the web service response and saved to the local database; its
     * identificador also becomes the login token's device value.
     */
    private RegistroTaxista registro;
    private String androidID;
    private WebView wView;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private Pattern pattern;
    private Matcher matcher;
    /**
     * Whole-string email pattern used by isEmailValid: a local part of letters, digits, '_', '-'
     * or '+' with optional dot-separated parts, then '@', a domain, and a last label of at least
     * two letters.
     */
    private final String pEmail="^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Builds the form, starts the logo animation, hooks up the buttons and spinner, and if the
     * launching Intent carries a "mensaje" extra shows it in a modal dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_taxista);
        MultiDex.install(LoginActivityTaxista.this);
        // goOnline reconnects the Realtime Database in case it was taken offline earlier; any
        // exception is swallowed so the screen still opens.
        try {
            if (FirebaseDatabase.getInstance() != null)
                FirebaseDatabase.getInstance().goOnline();
        }catch (Exception e){ }
        main=this;
        mAuth = FirebaseAuth.getInstance();
        // Read from resources, so the login domain is fixed per build, for example "example.com".
        empresa = getResources().getString(R.string.empresa);
        scrollView=findViewById(R.id.scrollLogin);
        lyoutEspera=findViewById(R.id.lyoutEsperaLoginTaxista);
        imgLogo=(ImageView)findViewById(R.id.imgLog);
        animation= AnimationUtils.loadAnimation(main, R.anim.anim_btn_principal);
        imgLogo.startAnimation(animation);
        // Reads the device's ANDROID_ID into androidID.
        androidID=Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        lblError=(TextView)findViewById(R.id.lblError);
        txtUsuario = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        // Lets the keyboard's action key submit the form: the custom R.id.login action or IME_NULL
        // (for example Enter on a hardware keyboard) starts attemptLogin and consumes the event;
        // any other action is left to the default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mEmailSignInButton = (Button) findViewById(R.id.btnEntrarTaxista);
        // The button is disabled as soon as it is tapped; attemptLogin enables it again straight
        // after checking the fields, so the disable only covers that check.
        mEmailSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmailSignInButton.setEnabled(false);
                attemptLogin();
            }
        });

        lblRecuperarClave=(TextView)findViewById(R.id.lblRecuperarClave);
        // Adds the underline flag to the existing paint flags with OR so the other text flags stay
        // set.
        lblRecuperarClave.setPaintFlags(lblRecuperarClave.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        btnRegistrarme=(Button)findViewById(R.id.btn_registrarseTaxista);
        // Opens the registration screen and finishes this one; CLEAR_TOP with SINGLE_TOP brings
        // back an existing registration activity from the back stack instead of stacking a new
        // one.
        btnRegistrarme.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(main,RegistroActivityTaxista.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        //spinner
        spinner=findViewById(R.id.spinnerModo);
        // Position 0 is the driver mode shown by this screen; position 1 is the client mode
        // handled by the listener below.
        String[] lista = {"Taxista", "Cliente"};
        // Adapter that centres the text in both the closed spinner and its drop-down rows, and
        // sets 16sp text on the closed view; the casts need spinner_lyout's root to be a TextView.
        adapter = new ArrayAdapter<String>(main,R.layout.spinner_lyout,lista) {
            @Override
            public View getView(int position, View convertView,ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v  = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }
        };
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the "Cliente" entry acts; selecting "Taxista" (position 0) keeps the user
                // on this screen.
                if (position==1){
                    modoCliente();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A caller can pass a message in the "mensaje" extra to have it shown once the login
        // screen opens.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("mensaje") ) {
                // The null check keeps a second dialog from stacking over one already showing; the
                // dismiss listener clears the field again so later messages can appear.
                if (dialogAlerta==null){
                    viewAlerta=getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                    lblMensaje=viewAlerta.findViewById(R.id.lblMensaje);
                    lblMensaje.setText(getIntent().getExtras().getString("mensaje"));
                    btnAceptar=viewAlerta.findViewById(R.id.btnAceptar);
                    btnAceptar.setText("Aceptar");
                    btnAceptar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogAlerta.dismiss();
                        }
                    });
                    dialogAlerta = new Dialog(main, R.style.alert_solicitud);
                    dialogAlerta.setContentView(viewAlerta);
                    dialogAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogAlerta.getWindow().getAttributes().windowAnimations= R.style.DialogAnimation;
                    dialogAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            dialogAlerta=null;
                        }
                    });
                    // Not cancelable, so the back key and outside taps leave it open and only the
                    // Aceptar button closes it.
                    dialogAlerta.setCancelable(false);
                    dialogAlerta.show();
                }
            }
        }


    }

    /**
     * Back does not close the app from here; it switches to client mode the same way as picking
     * "Cliente" in the spinner.
     */
    @Override
    public void onBackPressed() {
        modoCliente();
    }

    /**
     * Checks the two fields, then runs the asynchronous chain Firebase Auth sign-in, web service
     * login, local save, and Firebase login token write. Each stage starts only from the previous
     * one's success callback, and the driver home screen opens only when all of them succeed.
     */
    private void attemptLogin() {
        txtUsuario.setError(null);
        mPasswordView.setError(null);
        lblError.setText("");
        // The username is lower-cased and trimmed, for example " Juan " becomes "juan", so the
        // Auth address and the database keys built from it do not depend on case or stray spaces.
        email = txtUsuario.getText().toString().toLowerCase().trim();
        clave = mPasswordView.getText().toString();

        View focusView = null;
        boolean cancel = false;
        // The password is checked before the username and neither is trimmed for this test, so a
        // password of only spaces passes.
        if (TextUtils.isEmpty(clave)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Runs second so that, when both fields are empty, focus goes to the username field while
        // both still show the required-field error.
        if (TextUtils.isEmpty(email)) {
            txtUsuario.setError(getString(R.string.error_field_required));
            focusView = txtUsuario;
            cancel = true;
        }

        mEmailSignInButton.setEnabled(true);
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is hidden behind the waiting layout while Firebase Auth works, and shown
            // again at the start of the completion callback whatever the outcome.
            scrollView.setVisibility(View.INVISIBLE);
            lyoutEspera.setVisibility(View.VISIBLE);
            mAuth.signInWithEmailAndPassword(email + "@" + empresa, clave)
                    .addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull final Task<AuthResult> task) {
                            scrollView.setVisibility(View.VISIBLE);
                            lyoutEspera.setVisibility(View.INVISIBLE);
                            if (task.isSuccessful()) {
                                // The signed-in user is captured as final so getParams can read
                                // its uid and display name later.
                                final FirebaseUser user = mAuth.getCurrentUser();
                                if (user!=null){
                                    //iniciar sesion en el servicio web
                                    try {
                                        // Called just before the web request is built and sent.
                                        Controles.ssl();
                                        // POST to the login endpoint under the configured base
                                        // URL; the form fields come from getParams below and the
                                        // reply is parsed as JSON.
                                        StringRequest stringRequest =
                                                new StringRequest(Request.Method.POST,Parametros.getUrl() + "/api/login.php",
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                try {
                                                                    JSONObject jObject = new JSONObject(response);
                                                                    // A "cod" of 1 means the service refused the login:
                                                                    // the Firebase session is ended and the service's
                                                                    // "msj" is shown. Any other code is treated as
                                                                    // success carrying the driver data.
                                                                    if(jObject.getInt("cod")==1){
                                                                        msj=jObject.getString("msj");
                                                                        FirebaseAuth.getInstance().signOut();
                                                                        main.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Same one-button dialog as in onCreate, guarded by
                                                                                // the same null check so overlapping messages do not
                                                                                // stack.
                                                                                if (dialogAlerta==null){
                                                                                    viewAlerta=getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                                                    lblMensaje=viewAlerta.findViewById(R.id.lblMensaje);
                                                                                    lblMensaje.setText(msj);
                                                                                    btnAceptar=viewAlerta.findViewById(R.id.btnAceptar);
                                                                                    btnAceptar.setText("Aceptar");
                                                                                    btnAceptar.setOnClickListener(new OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View v) {
                                                                                            dialogAlerta.dismiss();
                                                                                        }
                                                                                    });
                                                                                    dialogAlerta = new Dialog(main, R.style.alert_solicitud);
                                                                                    dialogAlerta.setContentView(viewAlerta);
                                                                                    dialogAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                                                    dialogAlerta.getWindow().getAttributes().windowAnimations= R.style.DialogAnimation;
                                                                                    dialogAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                                        @Override
                                                                                        public void onDismiss(DialogInterface d) {
                                                                                            dialogAlerta=null;
                                                                                        }
                                                                                    });
                                                                                    dialogAlerta.setCancelable(false);
                                                                                    dialogAlerta.show();
                                                                                }

                                                                            }
                                                                        });
                                                                    }else{
                                                                        // Stays 0 unless guardarChofer returns a positive
                                                                        // value, so any failure below, including an
                                                                        // exception while opening the database, ends in the
                                                                        // sign-out branch.
                                                                        int resultado=0;
                                                                        // Fields are copied one by one and a missing key or
                                                                        // wrong type throws into the empty catch, leaving
                                                                        // registro with the fields set before that point and
                                                                        // the rest unset.
                                                                        try{
                                                                            registro=new RegistroTaxista();
                                                                            registro.setId(jObject.getString("id"));
                                                                            registro.setUid(jObject.getString("uid"));
                                                                            registro.setNombre(jObject.getString("nombre"));
                                                                            registro.setApellido(jObject.getString("apellido"));
                                                                            registro.setEmail(jObject.getString("email"));
                                                                            registro.setTelefono(jObject.getString("telefono"));
                                                                            registro.setUrlFoto(jObject.getString("imagen"));

                                                                            registro.setUrlCarro(jObject.getString("img_car"));
                                                                            registro.setUnidad(jObject.getInt("unidad"));
                                                                            registro.setVehiculo(jObject.getString("vehiculo"));
                                                                            registro.setModelo(jObject.getString("modelo"));
                                                                            registro.setColor(jObject.getString("color"));
                                                                            registro.setAnio(jObject.getInt("anio"));
                                                                            registro.setMatricula(jObject.getString("placa"));
                                                                            registro.setTipoDeVehiculo(jObject.getInt("tipo_de_vehiculo"));
                                                                            registro.setIdmei(jObject.getString("identificador"));
                                                                        }catch (Exception e){}
                                                                        try {
                                                                            // Session setup order: tipoLogin records the login
                                                                            // type (2, as in the "tp" request parameter) and
                                                                            // actualizarEstado sets the state before the driver
                                                                            // row is written.
                                                                            db=new DataBaseLocal(main);
                                                                            db.abrir();
                                                                            db.tipoLogin(2,1);
                                                                            db.actualizarEstado(1);
                                                                            resultado=db.guardarChofer(registro);
                                                                            // A failed save (guardarChofer gives -1) clears
                                                                            // the login that tipoLogin has already stored.
                                                                            if (resultado<=0){
                                                                                db.eliminarTipo();
                                                                            }
                                                                        }catch (Exception e){  }finally {
                                                                            try{
                                                                                db.cerrar();
                                                                            }catch (Exception c){}
                                                                        }
                                                                        if (resultado>0){
                                                                            try {
                                                                                // Reconnect in case the database was taken offline,
                                                                                // so the writes below can reach the server.
                                                                                FirebaseDatabase.getInstance().goOnline();
                                                                            }catch (Exception e){}
                                                                            // Removes this driver's entry under actualizaciones,
                                                                            // keyed by the domain without ".com" and the
                                                                            // username, for example
                                                                            // actualizaciones/example/juan.
                                                                            FirebaseDatabase.getInstance().getReference("actualizaciones").child(empresa.replace(".com","")).child(email).removeValue();
                                                                            LoginToken loginToken = new LoginToken();

                                                                            // ServerValue.TIMESTAMP is a placeholder that the
                                                                            // Realtime Database replaces with the server's time
                                                                            // when it stores the value, so the date does not
                                                                            // depend on the phone's clock.
                                                                            loginToken.setFecha(ServerValue.TIMESTAMP);
                                                                            loginToken.setTokenDv(registro.getIdmei());
                                                                            loginToken.setIdentificador(email);
                                                                            // The token is stored under login/<domain without
                                                                            // ".com">/U-<username>, for example
                                                                            // login/example/U-juan, and the driver home screen
                                                                            // opens only after this write succeeds; if it fails
                                                                            // the user stays on the login form.
                                                                            FirebaseDatabase.getInstance().getReference("login").child(empresa.replace(".com","")).child("U-"+email).setValue(loginToken).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> taskLog) {
                                                                                    if (taskLog.isSuccessful()){
                                                                                        Intent intent = new Intent(main,HomePrincipalTaxista.class);
                                                                                        // CLEAR_TOP with SINGLE_TOP plus finish() leaves the
                                                                                        // home screen on top without this login screen under
                                                                                        // it.
                                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }else{
                                                                            // The local save failed, so the Firebase session is
                                                                            // ended and the user stays on the form with no
                                                                            // message shown.
                                                                            try {
                                                                                FirebaseAuth.getInstance().signOut();
                                                                                FirebaseAuth.getInstance().signOut();
                                                                            }catch (Exception e){}
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.e("Entrada1", "" + e.getMessage());
                                                                }
                                                            }

                                                        }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        try {
                                                            FirebaseAuth.getInstance().signOut();
                                                            FirebaseAuth.getInstance().signOut();
                                                        }catch (Exception e){
                                                            Log.e("login",""+e.getMessage());
                                                        }

                                                    }
                                                }){
                                                    @Override
                                                    protected Map<String, String> getParams() {
                                                        Map<String, String> parameters = null;
                                                        try{
                                                            parameters = new HashMap<String, String>();
                                                            parameters.put("ln","1");
                                                            parameters.put("tp","2");
                                                            // emp is the domain without ".com": String.replace
                                                            // removes every literal occurrence, so "example.com"
                                                            // gives "example".
                                                            parameters.put("emp",""+empresa.replace(".com",""));
                                                            parameters.put("uid",""+user.getUid());
                                                            // ndd carries the username without the domain, while
                                                            // uid and email come from the Firebase user.
                                                            parameters.put("ndd",""+email);
                                                            parameters.put("email",""+user.getDisplayName());
                                                            parameters.put("mmui",""+ UUID.randomUUID().toString());
                                                        }catch (Exception e){
                                                            Log.e("Login",""+e.getMessage());
                                                        }
                                                        return parameters;
                                                    }
                                                };
                                        // A new Volley request queue is created for each login
                                        // attempt and the request is added to it.
                                        RequestQueue requestQueue = Volley.newRequestQueue(main);
                                        requestQueue.add(stringRequest);
                                    }catch (Exception e){
                                        Log.e("ErrorS",""+e.getMessage());
                                    }

                                    }
                                } else {
                                    try {
                                        throw task.getException();
                                    } catch(FirebaseNetworkException valert) {//SI NO HAY CONEXCION A INTERNET
                                        try {
                                            lblError.setText("Verifique su conexion a internet.");
                                        } catch (Exception e) {
                                            lblError.setText("Intentelo nuevomente..");
                                        }
                                    } catch(FirebaseAuthInvalidUserException e) {//USUARIO NO ENCONTRADO
                                        try {
                                            lblError.setText("Por favor verifique. Unidad no registrada.");
                                        } catch (Exception ee) {
                                            lblError.setText("Intentelo nuevomente..");
                                        }
                                    } catch(Exception e) {//CONTRASEÑA INCORRECTA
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

    private boolean isEmailValid(String email) {
        pattern= Pattern.compile(pEmail);
        matcher=pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Opens Inicio and finishes this screen; the same path is used by the spinner's "Cliente"
     * entry and by the back key.
     */
    public void modoCliente() {
        Intent intent = new Intent(main,Inicio.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
