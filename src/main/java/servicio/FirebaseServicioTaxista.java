/*
 * Runs as a long-lived Android service that keeps a taxi driver's session connected to Firebase
 * Realtime Database while the app is in the background. Setup happens in onStartCommand, with
 * nearly all state in static fields shared with the screens: it loads the driver from
 * DataBaseLocal, then attaches listeners for the login token, profile commands, configuration, fee
 * points, connection state and operator chat. Fused location fixes go to "ultimaPosicion", and
 * nearby requests under "servPersonal" are queued and offered one at a time through
 * procesoDeSolicitud, servicioDisponible and mostrarServicio. Activities drive a trip through
 * static calls such as restaurarSolicitud, enviarEstadoAlCliente and recibirNuevoServicio, which
 * share keyTemporalSolicitud and the pause and servicioAsignado flags. cerrarListener and
 * cerrarApp undo the setup.
 */
package servicio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnevex.lauet.ActivityChatOperador;
import com.pelnevex.lauet.HomePrincipalTaxista;
import com.pelnevex.lauet.LoginActivityTaxista;
import com.pelnevex.lauet.R;

import control.CalcularDistancia;
import control.CompararVersion;
import control.Controles;
import control.DistanciaEntre;
import control.EstadoConexion;
import control.Parametros;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modelo.Configuracion;
import modelo.Coordenada;
import modelo.DataBaseLocal;
import modelo.Distancia;
import modelo.LoginTokenCast;
import modelo.MensajeChat;
import modelo.PosicionTaxistaEnvia;
import modelo.RegistroTaxista;
import modelo.ServicioPersonalizado;
import modelo.Solicitud;
import modelo.TarifaAdicional;
import modelo.TipoDeTarifarios;

import org.json.JSONObject;

import servidor.KmYtiempo;

public class FirebaseServicioTaxista extends Service{
    /**
     * Set to the running instance by onCreate and onStartCommand and cleared in onDestroy. The
     * static methods use it as their Context, so calls made after onDestroy fail, and most of
     * those failures are caught and ignored.
     */
    protected static FirebaseServicioTaxista main;

    private Thread hilo;
    private Running running;
    private static ConexionEstablecida conexionEstablecida;
    /**
     * Loop flag for the Running thread. ConexionEstablecida declares its own correr field, so its
     * setCorrer does not change this one.
     */
    private boolean correr = true;

    /**
     * Cache of fee points read from the local table by getTipoDeTarifario. It is filled only while
     * it is null.
     */
    private static ArrayList<TipoDeTarifarios> tipoDeTarifario;

    private static Bitmap bitmap;
    private static Notification notification;
    private static NotificationManager notificationManager;
    private static PendingIntent pendingIntent;
    private static Intent activityNotificacion;
    private static Bundle bundle;
    private JSONObject jsonCancelado;

    private static CharSequence notiTitulo, notiContenido, notiTemp;

    private static FirebaseDatabase networkDatabase;
    protected static GoogleApiClient mGoogleApiClient;
    private static FirebaseAuth mAuth;
    private static FirebaseAuth.AuthStateListener listenerAuth;
    private static FirebaseUser firebaseUser;
    private static DatabaseReference mDatabase;
    private static ChildEventListener valueEventListenerSolicitud, valueEventListenerSolicitudes;
    private static ValueEventListener valueEventListener, valueEventListenerConfiguracion;
    private static JSONObject jsonObjectConfiguracion;
    private static Configuracion configuracion;
    private static String empresa, keyTemporalSolicitud;
    private String versionActual;
    private static DatabaseReference mDatabaseEmpresa;
    private static Calendar tiempoSolicitud, calServidor;
    /**
     * servicioAsignado and pause decide whether a new request may be offered. An offer needs
     * servicioPersonalizado to be null, both flags false and estadoTaxista equal to 1.
     * vehiculoAceptable, activo, activoChatOperador and screenOn are scratch values written by
     * single methods.
     */
    private static boolean servicioAsignado, vehiculoAceptable, pause, screenOn, activo, activoChatOperador;
    /**
     * Used as the id for request notifications. This class never assigns it, so it keeps the
     * default 0 and each new request notification replaces the previous one.
     */
    private static int idServicio;
    private static String[] unidad;
    private static Solicitud solicitudChange, solicitud;
    private JSONObject jsonUbicacion;
    protected Location mLastLocation;
    private static LatLng latLngActual, latLngVieja;
    private static DatabaseReference mDatabaseSolicitud;
    private static RegistroTaxista perfil;
    private PosicionTaxistaEnvia posicionTaxistaEnvia;
    private static HashMap<String, Object> actualizarPocision, actualizarValor, actividades;
    private HashMap<String, Object> perfilTaxista;
    /**
     * Driver state that is published to "ultimaPosicion". Every reset path in this class sets it
     * to 1, which is the only state in which requests are processed. The value 9 stops
     * reconnection and the periodic loop, and 5 turns on fee-point checks for each location fix.
     */
    private static int estadoTaxista;
    private int estadoTemp = 0;
    private static HashMap<String, TarifaAdicional> hashMapTarifaAdicional;
    private static DatabaseReference mDataBasePerfil, mDatabaseConfiguracion;
    private Handler mHandler = new Handler();
    private JSONObject jsVisto;
    /**
     * Both intervals are in milliseconds and are passed to the LocationRequest in
     * startLocationUpdates.
     */
    private long UPDATE_INTERVAL = 10 * 1000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    private LocationRequest mLocationRequest;
    private static ServicioPersonalizado servicioPersonalizado;
    private static DatabaseReference dbServPersonal, dbChatOperador, dbLogin;
    private static ChildEventListener childPersonal, childChatOperador;
    /**
     * Shared one-element array that receives a distance in metres from Location.distanceBetween,
     * or directly from DistanciaEntre.
     */
    private static float[] resultado;
    private static float floatCerca;
    private static Coordenada coordenadaGuardada;
    private static DataBaseLocal dbCoordenada, dbTarifaAdicional, dataBaseLocal;
    private static List<DatabaseReference> databasesTemporales;
    private static List<ChildEventListener> childTemp;
    private static PowerManager.WakeLock screenLock;
    private static DisplayManager dm;
    private static PowerManager pm;
    private String errorFirebase;
    private DataBaseLocal db;
    private JSONObject jsonServicio;
    private static DecimalFormat df;
    /**
     * Nearby requests keyed by request key. Requests that arrive while another one is being
     * handled wait here until inicializar takes one.
     */
    private static HashMap<String, ServicioPersonalizado> colaServicios;
    private static HashMap<String, String> listadoNegro;
    private String msj;
    private static Vibrator vibrador;
    private static MediaPlayer mp;
    private static AssetFileDescriptor afd;
    private static DatabaseReference connectedRef;
    private static ValueEventListener listenerConexion;
    private static Handler handlerReconectar;
    /**
     * Counts failed connection checks made by ConexionEstablecida and verificarServicio. Any
     * successful check sets it back to 0.
     */
    private static int contadorReconexion = 0;
    private static Runnable runnableReconectar;
    private LoginTokenCast loginToken;
    private static ValueEventListener valueEventDBLogin, dbPuentesListener, dbPeajeListener, dbAeropuertoListener;
    private static ValueEventListener valueEventListenerPerfil;
    private static float rangoTarifario;
    private static DatabaseReference dbPuentes, dbPeajes, dbAeropuertos;
    private Intent restartService;
    private PendingIntent restartServicePI;
    private AlarmManager alarmService;
    private static KmYtiempo kmYtiempo;
    private static HashMap<Integer, Integer> hashMapImgOperador;
    private RegistroTaxista perfilTemp;

    public static Configuracion getConfiguracion() {
        return configuracion;
    }

    public static LatLng getLatLngActual() {
        return latLngActual;
    }

    /**
     * Reads the fee points from the local table on first use and keeps them. If reading throws,
     * the field stays null, null is returned, and the next call tries again. The read needs main
     * to be set.
     */
    public static ArrayList<TipoDeTarifarios> getTipoDeTarifario() {
        try {
            if (tipoDeTarifario == null) {
                DataBaseLocal dbTarifario = new DataBaseLocal(main);
                dbTarifario.abrir();
                tipoDeTarifario = dbTarifario.getTipoDeTarifarios();
                dbTarifario.cerrar();
            }
        } catch (Exception e) { }
        return tipoDeTarifario;
    }

    public static DatabaseReference getDbChatOperador() {
        return dbChatOperador;
    }

    /**
     * Removes the unread mark for one operator. The launcher badge is only recounted when the next
     * operator message arrives.
     */
    public static void setHashMapImgOperador(int id_operador) {
        if (hashMapImgOperador != null) {
            hashMapImgOperador.remove(id_operador);
        }
    }

    public static HashMap<Integer, Integer> getHashMapImgOperador() {
        return hashMapImgOperador;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        // Only builds the location client. The client is connected in onStartCommand, and its
        // onConnected callback starts the location updates.
        main = this;
        buildGoogleApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Static fields outlive a service instance. Every start that runs the setup below first
        // removes the listeners left by an earlier instance or start, so events are not delivered
        // twice.
        if (startId <= 3) {
            if (networkDatabase != null) {
                cerrarListener();
            }
        }
        if (startId > 3) {//Si reinicia mas de tres veces, retornar
            return START_STICKY;
        }
        // Placeholder until the stored state is read below. That read also replaces a stored 0
        // with 1.
        estadoTaxista = 1;
        main = this;
        mAuth = FirebaseAuth.getInstance();
        firebaseUser = mAuth.getCurrentUser();
        mGoogleApiClient.connect();

        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp = getResources().getString(R.string.noti_temp);
        versionActual = getResources().getString(R.string.version);
        // Company key used as a path segment in nearly every database reference; a value like
        // "abc.com" becomes "abc".
        empresa = getResources().getString(R.string.empresa).replace(".com", "");

        // The queue is recreated on every accepted start, which drops any requests queued by an
        // earlier start.
        colaServicios = new HashMap<>();

        try {
            db = new DataBaseLocal(main);
            db.abrir();
            // A stored state of 0 is treated as unset. It becomes 1 and is written back, so the
            // driver starts as available.
            estadoTaxista = db.getEstado();
            if (estadoTaxista == 0) {
                estadoTaxista = 1;
                db.actualizarEstado(estadoTaxista);
            }
        } catch (Exception e) {

        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {

            }
        }

        try {
            // The installed versionName replaces the version string from resources. If the lookup
            // fails, the resource value stays and is what gets compared with the configured
            // version.
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            versionActual = packageInfo.versionName;
        } catch (Exception e) {

        }

        networkDatabase = FirebaseDatabase.getInstance();
        try {
            // Reloading the user on every auth change surfaces server-side account states. A
            // disabled or deleted account wipes local data, closes the listeners and stops the
            // service. Each start replaces the listener an earlier start added.
            if (listenerAuth != null) {
                mAuth.removeAuthStateListener(listenerAuth);
            }
            mAuth.addAuthStateListener(listenerAuth = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    if (firebaseUser != null) {
                        firebaseUser.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                try {
                                    FirebaseAuthException fae = (FirebaseAuthException) task.getException();
                                    // A reload that succeeds carries no exception, so the session
                                    // simply continues.
                                    if(fae == null){
                                        return;
                                    }
                                    errorFirebase = fae.getErrorCode();
                                    // Only these two error codes end the session. Other failures,
                                    // such as network errors, leave it running.
                                    if ((errorFirebase != null && errorFirebase.equals("ERROR_USER_DISABLED")) || errorFirebase.equals("ERROR_USER_NOT_FOUND")) {
                                        try {
                                            FirebaseAuth.getInstance().signOut();
                                            FirebaseAuth.getInstance().signOut();
                                        } catch (Exception ex) {

                                        }
                                        DataBaseLocal dbLocal = null;
                                        try {
                                            dbLocal = new DataBaseLocal(main);
                                            dbLocal.abrir();
                                            dbLocal.eliminarTipo();
                                        } catch (Exception e) {

                                        } finally {
                                            try {
                                                dbLocal.cerrar();
                                            } catch (Exception ex2) {

                                            }
                                        }
                                        cerrarApp();
                                        try {
                                            stopSelf();
                                        } catch (Exception ex) {

                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("ErrorAuth", "" + e.getMessage());
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {}

        try {
            // ".info/connected" is the Firebase client's own path that reports whether this client
            // is connected. On true this listener cancels any pending retry; on false it starts
            // reconectar, unless the state is 9.
            connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
            listenerConexion = connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Unboxing the Boolean assumes that the special path always holds a value.
                    boolean connected = snapshot.getValue(Boolean.class);
                    if (estadoTaxista == 9) {
                      return;
                    }
                    if (connected) {
                        // Any successful connection resets the retry count and cancels the
                        // scheduled retry, so reconectar does not fire after the connection is
                        // back.
                        contadorReconexion = 0;
                        EstadoConexion.setCONECTADO(true);
                        if (handlerReconectar != null & runnableReconectar != null) {
                            handlerReconectar.removeCallbacks(runnableReconectar);
                            runnableReconectar = null;
                            handlerReconectar = null;
                        }
                    } else {
                        EstadoConexion.setCONECTADO(false);
                        if (main != null) {
                            if (estadoTaxista != 9) {
                                reconectar();
                            }
                        }

                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        } catch (Exception e) {

        }

        listadoNegro = new HashMap<>();

        try {
            db = new DataBaseLocal(main);
            db.abrir();
            perfil = db.getChofer();
            // The header is updated, and the token is posted with type "2", only when the home
            // screen exists. Otherwise the profile is just loaded into the static field.
            if (HomePrincipalTaxista.getHomePrincipal() != null && perfil != null) {
                HomePrincipalTaxista.setFotoEspecial(perfil.getUrlFoto());
                HomePrincipalTaxista.setLblUsuarioHeader(perfil.getNombre() + " " + perfil.getApellido());
                actualizarToken("2",  perfil.getId());
            }
        } catch (Exception e) {

        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {

            }
        }

        // Without a stored driver there is nothing to listen for. autoCerrar(true) signs out,
        // stops the service and shows the login screen, and every listener below is skipped.
        if (perfil == null) {
            autoCerrar(true);
        } else {
            try {
                // getRef() drops the ordering and filtering, so the listener watches the whole
                // "login/<empresa>/U-<unit>" node.
                dbLogin = networkDatabase.getReference("login").child(empresa).child("U-" + String.valueOf(perfil.getUnidad())).orderByChild("identificador").equalTo(String.valueOf(perfil.getUnidad())).getRef();
                valueEventDBLogin = dbLogin.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                loginToken = dataSnapshot.getValue(LoginTokenCast.class);
                                // A stored token that differs from this device's idmei signs this
                                // device out.
                                if (!loginToken.getTokenDv().equals(perfil.getIdmei())) {
                                    autoCerrar(true);
                                }
                            } catch (Exception e) {

                            }

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } catch (Exception e) {
                Log.e("LooginErr", "" + e.getMessage());
            }

            try {
                // "actualizaciones/<empresa>/<unit>" carries one-shot commands. Each value is read
                // and then deleted, so each command is handled once.
                mDataBasePerfil = networkDatabase.getReference("actualizaciones").child(empresa).child(String.valueOf(perfil.getUnidad()));
                valueEventListenerPerfil = mDataBasePerfil.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                if (dataSnapshot.getValue() == null) {
                                    return;
                                }

                                perfilTemp = dataSnapshot.getValue(RegistroTaxista.class);
                                // Deleting the node fires this listener again with a null value,
                                // which the outer null check ignores.
                                mDataBasePerfil.removeValue();
                                // A value that does not map to RegistroTaxista is read as JSON.
                                // estado 0 marks the driver offline and goes to login. estado 3
                                // marks the driver offline and only closes, without opening the
                                // login screen.
                                if(perfilTemp == null){
                                    try {
                                        JSONObject json = new JSONObject(dataSnapshot.getValue().toString());
                                        if(json.getInt("estado") == 0){
                                            actualizarPocision = new HashMap<>();
                                            actualizarPocision.put("estado", 0);
                                            actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                                            networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
                                            autoCerrar(true);
                                        }
                                        if(json.getInt("estado") == 3){
                                            actualizarPocision = new HashMap<>();
                                            actualizarPocision.put("estado", 0);
                                            actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                                            networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
                                            autoCerrar(false);
                                        }
                                    } catch (Exception e){

                                    }
                                }
                                // A mapped profile with estado 0 also marks the driver offline and
                                // signs out.
                                if (perfilTemp != null && perfilTemp.getEstado() == 0) {
                                    actualizarPocision = new HashMap<>();
                                    actualizarPocision.put("estado", 0);
                                    actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                                    networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
                                    autoCerrar(true);
                                }
                                // Only a profile with estado 1 is stored as the new local driver
                                // record. Any other estado stops here.
                                if (perfilTemp == null || perfilTemp.getEstado() != 1) {
                                    return;
                                }

                                try {
                                    db = new DataBaseLocal(main);
                                    db.abrir();
                                    db.guardarChofer(perfilTemp);
                                } catch (Exception e) {

                                } finally {
                                    try {
                                        db.cerrar();
                                    } catch (Exception e) {

                                    }
                                }

                            } catch (Exception e) {
                                Log.e("Perfilerro", "" + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } catch (Exception e) {
            }

            // Each configuration change is checked against the installed version, and its km
            // radius is stored locally.
            mDatabaseConfiguracion = networkDatabase.getReference("configuracion").child(empresa);

            valueEventListenerConfiguracion = mDatabaseConfiguracion.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        configuracion = dataSnapshot.getValue(Configuracion.class);
                        // When CompararVersion.version returns -1 for (installed, configured), the
                        // home screen is asked to announce the new version. Without a home screen,
                        // the store page is opened directly.
                        if (CompararVersion.version(versionActual, configuracion.getVersion()) == -1) {
                            if (HomePrincipalTaxista.getHomePrincipal() != null) {
                                HomePrincipalTaxista.nuevaVersion(versionActual, configuracion.getVersion());
                            } else {
                                try {
                                    // The market: scheme needs a store app. When no activity
                                    // handles it, the web store address is tried instead. A
                                    // service starts an activity only in a task of its own.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (Exception e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // The radius is copied into Parametros, and then into the local table
                        // below. cargarPersonalizacion reads it back from that table together with
                        // the saved coordinate.
                        jsonObjectConfiguracion = new JSONObject(dataSnapshot.getValue().toString());
                        Parametros.setKm(jsonObjectConfiguracion.getDouble("km"));
                    } catch (Exception e) {
                    }
                    try {
                        dbCoordenada = new DataBaseLocal(main);
                        dbCoordenada.abrir();
                        dbCoordenada.guardarKm(Parametros.getKm());
                    } catch (Exception er) {
                        Log.e("Kmerr", "" + er.getMessage());
                    } finally {
                        try {
                            dbCoordenada.cerrar();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}

            });
            // Writing ServerValue.TIMESTAMP and reading it back gives the server clock, so the
            // cutoffs below do not depend on the device clock. Only after the read does the
            // request flow start, in this order: request listener, cleanup, first queued request,
            // then chat. Each of the first three steps has its own try, so one failing does not
            // stop the next.
            networkDatabase.getReference("horaActual").setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        networkDatabase.getReference("horaActual").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                calServidor = Calendar.getInstance();
                                // The value read back is milliseconds since the epoch, as stored
                                // by ServerValue.TIMESTAMP.
                                calServidor.setTime(new Date((Long) dataSnapshot.getValue()));
                                try {
                                    cargarPersonalizacion();
                                } catch (Exception e){

                                }
                                try {
                                    limpiar();
                                } catch (Exception e) {

                                }
                                try {
                                    inicializar(20);
                                } catch (Exception e) {

                                }
                                chatOperador();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) { }
                        });
                    }
                }
            });
            // In state 9 the database is kept offline and the periodic position and connection
            // loop is not started.
            if (estadoTaxista != 9) {
                conexionEstablecida = new ConexionEstablecida();
                conexionEstablecida.execute();
            } else {
                try {
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    if (database != null) {
                        database.goOffline();
                        database.goOffline();
                    }
                } catch (Exception e) {

                }
            }

            // Posts this session to the server. A reply with cod 1 ends the session.
            loginServidor();

            // The listeners for bridges, tolls and airports copy each child into the local fee
            // table, using the child key as key_id. A tipoDeTarifario list that is already loaded
            // does not change.
            dbPuentes = networkDatabase.getReference("tarifario").child("puentes");
            dbPuentesListener = dbPuentes.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    DataBaseLocal dbLocal;
                    try {
                        if (dataSnapshot.getValue() != null) {
                            if (dataSnapshot.getChildrenCount() > 0) {
                                dbLocal = new DataBaseLocal(main);
                                dbLocal.abrir();
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    TipoDeTarifarios tarifario = ds.getValue(TipoDeTarifarios.class);
                                    // The key is stored because hashMapTarifaAdicional uses key_id
                                    // to charge each fee point only once.
                                    tarifario.setKey_id(ds.getKey());
                                    dbLocal.insertarTipoDeTarifario(tarifario);
                                }
                                dbLocal.cerrar();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DemoErroAAA", "" + e.getMessage());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            dbPeajes = networkDatabase.getReference("tarifario").child("peajes");
            dbPeajeListener = dbPeajes.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    DataBaseLocal dbLocal;
                    try {
                        if (dataSnapshot.getValue() != null) {
                            if (dataSnapshot.getChildrenCount() > 0) {
                                dbLocal = new DataBaseLocal(main);
                                dbLocal.abrir();
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    TipoDeTarifarios tarifario = ds.getValue(TipoDeTarifarios.class);
                                    tarifario.setKey_id(ds.getKey());
                                    dbLocal.insertarTipoDeTarifario(tarifario);
                                }
                                dbLocal.cerrar();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DemoErroBBB", "" + e.getMessage());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            dbAeropuertos = networkDatabase.getReference("tarifario").child("aeropuertos");
            dbAeropuertoListener = dbAeropuertos.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    DataBaseLocal dbLocal;
                    try {
                        if (dataSnapshot.getValue() != null) {
                            if (dataSnapshot.getChildrenCount() > 0) {
                                dbLocal = new DataBaseLocal(main);
                                dbLocal.abrir();
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    TipoDeTarifarios tarifario = ds.getValue(TipoDeTarifarios.class);
                                    tarifario.setKey_id(ds.getKey());
                                    dbLocal.insertarTipoDeTarifario(tarifario);
                                }
                                dbLocal.cerrar();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DemoErroBBB", "" + e.getMessage());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // START_STICKY asks the system to recreate the service after it kills it. Starts after the
        // third one return here without running the setup.
        return START_STICKY;
    }

    private void cargarPersonalizacion() {
        // tiempoSolicitud and calServidor refer to the same Calendar object. Moving it back 30
        // seconds therefore also moves the cutoff that chatOperador compares message dates
        // against.
        tiempoSolicitud = calServidor;
        tiempoSolicitud.add(Calendar.SECOND, -30);
        dbServPersonal = networkDatabase.getReference("servPersonal").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(perfil.getId());
        // Only requests whose fecha is at least the server time minus 30 s raise onChildAdded. For
        // example, with server time T ms the query starts at T − 30000, and older entries never
        // fire.
        childPersonal = dbServPersonal.orderByChild("fecha").startAt(tiempoSolicitud.getTime().getTime()).addChildEventListener(new ChildEventListener() {
            @SuppressLint("LongLogTag")
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    // After these three checks the flags are consistent. If pause is true without
                    // an assigned service, pause is cleared. If an assigned service has no pause,
                    // the assignment is cleared. So pause and servicioAsignado end up either both
                    // true or both false.
                    resultado = new float[1];
                    if (servicioPersonalizado != null && !pause && !servicioAsignado) {
                        servicioPersonalizado = null;
                    }
                    if (pause && !servicioAsignado) {
                        pause = false;
                    }
                    if (servicioAsignado && !pause) {
                        servicioAsignado = false;
                    }
                    // Distance is measured from the last coordinate saved in the local table, not
                    // from latLngActual. The km radius is restored together with that coordinate.
                    if (servicioPersonalizado == null && !pause) {
                        coordenadaGuardada = null;
                        try {
                            dbCoordenada = new DataBaseLocal(main);
                            dbCoordenada.abrir();
                            coordenadaGuardada = dbCoordenada.getCoordenada();
                            if (coordenadaGuardada != null) {
                                Parametros.setKm(dbCoordenada.getKm());
                            }
                        } catch (Exception e) {
                        } finally {
                            try {
                                if (dbCoordenada != null) {
                                    dbCoordenada.cerrar();
                                }
                            } catch (Exception e2) {

                            }
                        }
                    }
                    if (coordenadaGuardada != null) {

                        try {
                            // DistanciaEntre returns metres. If it throws,
                            // Location.distanceBetween writes the metres into resultado[0]
                            // instead.
                            resultado[0] = DistanciaEntre.distanceBetween(new LatLng(dataSnapshot.getValue(ServicioPersonalizado.class).getLat(), dataSnapshot.getValue(ServicioPersonalizado.class).getLng()), new LatLng(coordenadaGuardada.getLat(), coordenadaGuardada.getLng()));
                        } catch (Exception e) {
                            Location.distanceBetween(dataSnapshot.getValue(ServicioPersonalizado.class).getLat(), dataSnapshot.getValue(ServicioPersonalizado.class).getLng(), coordenadaGuardada.getLat(), coordenadaGuardada.getLng(), resultado);
                        }
                        try {
                            // Converts metres to kilometres rounded to two decimals. The comma is
                            // replaced for locales that format decimals with one. For example,
                            // 1234.5 m gives "1.23" or "1,23", which becomes 1.23f.
                            floatCerca = Float.valueOf(String.format("%.2f", resultado[0] / 1000).replace(",", "."));
                        } catch (Exception e) {}

                        // Every request inside the radius is queued by key, including one that is
                        // processed right away below.
                        if (floatCerca <= Parametros.getKm()) {
                            colaServicios.put(dataSnapshot.getKey(), dataSnapshot.getValue(ServicioPersonalizado.class));
                        }
                    }

                    // When no coordinate is saved, floatCerca still holds the distance computed
                    // for the previous request.
                    if (servicioPersonalizado == null && !pause && !servicioAsignado && floatCerca <= Parametros.getKm() && estadoTaxista == 1) {
                        // pause is set before the asynchronous lookup. Requests that arrive while
                        // it runs are therefore only queued.
                        pause = true;
                        servicioPersonalizado = dataSnapshot.getValue(ServicioPersonalizado.class);
                        procesoDeSolicitud(servicioPersonalizado);
                    }
                } catch (Exception e) {
                    Log.e("ServicioPersonalizadoErr", "" + e.getMessage());
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Going offline and then online forces the client to open a new connection. Then exactly one
     * retry is kept: any pending one is dropped, and a new one is posted 20 s later. It repeats
     * reconectar while EstadoConexion still reports a disconnection, so retries run every 20 s
     * until a connection comes back.
     */
    private static void reconectar() {
        try {
            if (FirebaseDatabase.getInstance() != null) {
                FirebaseDatabase.getInstance().goOffline();
            }
        } catch (Exception e) {
        }
        try {
            if (FirebaseDatabase.getInstance() != null) {
                FirebaseDatabase.getInstance().goOnline();
            }
        } catch (Exception e) {
        }

        if (handlerReconectar != null) {
            if (runnableReconectar != null) {
                try {
                    if (handlerReconectar != null) {
                        handlerReconectar.removeCallbacks(runnableReconectar);
                        handlerReconectar = null;
                        runnableReconectar = null;
                    }
                } catch (Exception e) {
                }
            }
        }
        // new Handler() binds to the Looper of the calling thread, so the retry runs on that
        // thread.
        handlerReconectar = new Handler();
        runnableReconectar = new Runnable() {
            @Override
            public void run() {
                if (!EstadoConexion.isCONECTADO()) {
                    handlerReconectar.removeCallbacks(runnableReconectar);
                    runnableReconectar = null;
                    handlerReconectar = null;
                    if (FirebaseDatabase.getInstance() != null) {
                        FirebaseDatabase.getInstance().goOnline();
                    }
                    reconectar();
                } else {
                    if (handlerReconectar != null) {
                        handlerReconectar.removeCallbacks(runnableReconectar);
                        runnableReconectar = null;
                        handlerReconectar = null;
                    }
                }
            }
        };
        handlerReconectar.postDelayed(runnableReconectar, 20000);
    }

    @SuppressLint("NewApi")
    private static void procesoDeSolicitud(final ServicioPersonalizado procesar) {
        // Reads the request once. servicioDisponible then measures it, and mostrarServicio either
        // shows it or releases it.
        if (estadoTaxista == 1) {
            networkDatabase.getReference("solicitudes").child(procesar.getEmpresa()).child(procesar.getServicio_key()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        solicitud = dataSnapshot.getValue(Solicitud.class);
                        keyTemporalSolicitud = procesar.getServicio_key();
                        HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                        servicioDisponible();
                    } catch (Exception e) {
                        Log.e("ServicioPersonalizado", "" + e.getMessage());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Takes a single queued request, and only when no request key is active. HashMap order is
     * unspecified, so the one taken is arbitrary. The entry is removed and the loop stops at once,
     * so the iterator is never used after the removal.
     */
    private static void inicializar(int limite) {
        if (!(colaServicios == null || colaServicios.size() <= 0)) {
            Iterator it = colaServicios.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (keyTemporalSolicitud == null) {
                    procesoDeSolicitud((ServicioPersonalizado) entry.getValue());
                    colaServicios.remove(entry.getKey());
                    break;
                }
            }
        }
    }

    /**
     * Keeps a persistent listener on one request. Its first event restores an existing request
     * into the map screen, also when the service already holds it (the home was opened again);
     * later changes to the tracked key update the screen. A new call replaces the last listener.
     */
    public static void restaurarSolicitud(final String key, final String empresa) {
        if (valueEventListener != null && keyTemporalSolicitud != null)
            networkDatabase.getReference("solicitudes").child(empresa).child(keyTemporalSolicitud).removeEventListener(valueEventListener);
        // mDatabase keeps the reference, but limpiar sets it to null, so only recibirNuevoServicio
        // or a new call here detaches this listener.
        mDatabase = networkDatabase.getReference("solicitudes").child(empresa).child(key);
        valueEventListener = mDatabase.addValueEventListener(new ValueEventListener() {
            // Set by the first event. That event restores the request, and every later event is
            // handled as a change.
            private boolean restaurada;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // pause is cleared on every event unless a service is assigned.
                if (!servicioAsignado) {
                    pause = false;
                }
                try {
                    if (restaurada) {
                        try {
                            Solicitud s = dataSnapshot.getValue(Solicitud.class);
                            // Only changes to the request currently held act on the screen. A
                            // restored request whose key differs from keyTemporalSolicitud is
                            // ignored.
                            if (keyTemporalSolicitud != null && dataSnapshot.getKey().equals(keyTemporalSolicitud)) {
                                HomePrincipalTaxista.cerrarVentaNotificacion(keyTemporalSolicitud);
                                // estado 0 means the request was released. The key is cleared, the
                                // map goes back to its default, and offers resume.
                                if (s.getEstado() == 0) {
                                    keyTemporalSolicitud = null;
                                    HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                                    HomePrincipalTaxista.getFragmentMapaTaxista().setDefaultSolicitud(true);
                                    pause = false;
                                }
                                // estado 8 during an active trip (map state above 1) is announced
                                // by a notification when the home screen is missing, destroyed or
                                // minimized. Otherwise it is shown in the map with a sound only.
                                if (s.getEstado() == 8) {
                                    if (HomePrincipalTaxista.getFragmentMapaTaxista() != null && HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista() > 1) {
                                        if (HomePrincipalTaxista.getHomePrincipal() == null) {
                                            mostrarNotificacion("Servicio cancelado", solicitud.getSector());
                                        } else {
                                            activo = true;
                                            // Before API 18, activo stays true, so older devices
                                            // always take the notification path.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                                activo = HomePrincipalTaxista.getHomePrincipal().isDestroyed();
                                            }
                                            if (activo) {
                                                mostrarNotificacion("Servicio cancelado", solicitud.getSector());
                                            } else {
                                                if (HomePrincipalTaxista.isMinimizada()) {
                                                    mostrarNotificacion("Servicio cancelado", solicitud.getSector());
                                                    HomePrincipalTaxista.getFragmentMapaTaxista().servicioCanceladoPorUsuario();
                                                } else {
                                                    HomePrincipalTaxista.getFragmentMapaTaxista().servicioCanceladoPorUsuario();
                                                    soloSonido();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        return;
                    }
                    restaurada = true;

                    if (dataSnapshot.getValue() != null) {

                        //consultar si tiene servicio que realizar
                        if (dataSnapshot.getValue(Solicitud.class).getEmpresa() == null) {
                            // A request without empresa is treated as empty, and the driver's
                            // "actividades" entry is removed.
                            networkDatabase.getReference("actividades").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(perfil.getId()).removeValue();
                        } else {
                            keyTemporalSolicitud = key;
                            HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                            solicitud = dataSnapshot.getValue(Solicitud.class);
                            pause = true;
                            servicioAsignado = true;
                            // A request restored in state 9 is handed to the map as state 5.
                            if (solicitud.getEstado() == 9) {
                                solicitud.setEstado(5);
                            }
                            HomePrincipalTaxista.getFragmentMapaTaxista().restaurarSolicitud(solicitud);
                        }

                    }
                } catch (Exception e) {
                    Log.e("SolitudEr", "" + e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads a request by key and marks it assigned and paused before measuring it. Other offers
     * wait until it is shown or released.
     */
    public static void verificarNuevosServicios(String empresa, String key) {
        networkDatabase.getReference("solicitudes").child(empresa).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressLint("NewApi")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    solicitud = dataSnapshot.getValue(Solicitud.class);
                    vehiculoAceptable = false;
                    pause = true;
                    servicioAsignado = true;
                    keyTemporalSolicitud = dataSnapshot.getKey();
                    HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                    servicioDisponible();
                } catch (Exception e) {
                    Log.e("SolicitudErrss", "" + e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, a one-shot alarm starts this service again about 100
        // ms later. ELAPSED_REALTIME does not wake a sleeping device, so the restart may wait
        // until the device wakes.
        restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePI);
    }

    /*region mostrar notificacion*/
    private static void mostrarNotificacion(String titulo, String contenido) {
        // A wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired. It is
        // released at once, so the screen then follows its normal timeout.
        try {
            PowerManager pm = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
            screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            screenLock.acquire();
            screenLock.release();
        } catch (Exception e) {
        }
        try {
            // Sound and vibration start only when none is playing. The completion listener sets mp
            // and vibrador back to null, which lets the next alert sound again.
            if (mp == null) {
                try {
                    afd = main.getAssets().openFd("beep.mp3");
                    mp = new MediaPlayer();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mp = null;
                            vibrador = null;
                        }
                    });
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mp.prepare();
                    mp.start();
                } catch (Exception e) {
                    Log.e("Archivo", "" + e.getMessage());
                }
            }
        } catch (Exception er) {

        }

        try {
            if (vibrador == null) {
                vibrador = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception er) {
        }

        activityNotificacion = new Intent(main, HomePrincipalTaxista.class);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 reuses a single PendingIntent and replaces its
        // extras.
        pendingIntent = PendingIntent.getActivity(main, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(main)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(titulo)
                .setContentText(contenido)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        // These flags replace the ones the builder set. The LED blinks blue, 2 s on and 2 s off.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        notificationManager.notify(idServicio, notification);
    }

    /**
     * Alerts a new operator message with its own sound and a 900 ms vibration. tipo is the
     * operator id, so each operator has one notification that newer messages replace. Tapping it
     * opens the chat screen with that channel.
     */
    public static void mostrarNotificacionOperador(String titulo, String contenido, int tipo) {
        try {
            PowerManager pm = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
            screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            screenLock.acquire();
            screenLock.release();
        } catch (Exception e) {
        }
        try {
            if (mp == null) {
                try {
                    afd = main.getAssets().openFd("sound_mensaje.mp3");
                    mp = new MediaPlayer();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mp = null;
                            vibrador = null;
                        }
                    });
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mp.prepare();
                    mp.start();
                } catch (Exception e) {
                    Log.e("Archivo2", "" + e.getMessage());
                }
            }
        } catch (Exception er) {

        }
        try {
            if (vibrador == null) {
                vibrador = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(900);
            }
        } catch (Exception er) {
        }

        activityNotificacion = new Intent(main, ActivityChatOperador.class);

        // Without SINGLE_TOP the operator's conversation opens even while another one is on top.
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        bundle = new Bundle();
        try {
            bundle.putString("titulo", "" + titulo);
            // The channel is "0" followed by the operator id, for example 12 gives "012".
            bundle.putString("canal", "0" + tipo);
        } catch (Exception e) {
        }
        activityNotificacion.putExtras(bundle);

        pendingIntent = PendingIntent.getActivity(main, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        bitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher);

        notification = new NotificationCompat.Builder(main)
                .setSubText("Nuevo mensaje")
                .setContentIntent(pendingIntent)
                .setContentTitle(titulo)
                .setContentText(contenido)
                .setColor(main.getResources().getColor(R.color.linea_color))
                .setSmallIcon(R.drawable.ic_notificacion)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0L})
                .setSound(null)
                .setPriority(4)
                .build();

        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // This notification has its sound set to null and a single zero-length vibration step, so
        // the alert comes only from the MediaPlayer and vibrator above.
        notificationManager.notify(tipo, notification);

        try {
            if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                HomePrincipalTaxista.getFragmentMapaTaxista().contadorMensaje(1);
            }
        } catch (Exception e) {
        }
        try {
            if (hashMapImgOperador == null) {
                hashMapImgOperador = new HashMap<>();
            }
            // The map counts operators, not messages. Two messages from operator 3 and one from
            // operator 5 give a badge of 2.
            hashMapImgOperador.put(tipo, 1);
            setBadge(main, hashMapImgOperador.size());
        } catch (Exception e) {
        }
    }

    /*endregion*/

    /*region Verificar estado de pantalla*/
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isScreenOn(Context context) {
        // On API 20 and later the screen counts as on when any display is in a state other than
        // STATE_OFF. Older versions use PowerManager.isScreenOn.
        screenOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }

            }
        } else {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }
    /*endregion*/

    @Override
    public void onDestroy() {
        // Teardown runs in this order: location off, cache deleted, retries stopped, listeners
        // removed, instance cleared, broadcast sent.
        super.onDestroy();
        mGoogleApiClient.disconnect();
        firebaseUser = null;
        try {
            deleteCache(main);
        } catch (Exception e) {
        }
        try {
            if (handlerReconectar != null & runnableReconectar != null) {
                handlerReconectar.removeCallbacks(runnableReconectar);
                runnableReconectar = null;
                handlerReconectar = null;
            }
        } catch (Exception e) {
        }
        try {
            cerrarListener();
        } catch (Exception e) {
        }
        // After this, static callers no longer have a Context. Their calls fail inside their own
        // try blocks.
        main = null;

        // Sends the action "KEPPALIVE" as the last step of teardown.
        Intent broadcastIntent = new Intent("KEPPALIVE");
        sendBroadcast(broadcastIntent);
    }

    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. The first
     * failure stops the walk and returns false, leaving the remaining entries. A null path returns
     * false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Clears the request being offered, so the next nearby request can be processed.
     */
    public static void setServicioPersonalizado() {
        servicioPersonalizado = null;
    }

    /**
     * Marks a request as held. Both flags are set together, so the normalization in
     * cargarPersonalizacion keeps them.
     */
    public static void setKeyTemporalSolicitud(String key) {
        keyTemporalSolicitud = key;
        HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
        servicioAsignado = true;
        pause = true;
    }

    public static void setSolicitud(Solicitud sol) {
        solicitud = sol;
    }

    public static String getKeyTemporalSolicitud() {
        return keyTemporalSolicitud;
    }

    public static RegistroTaxista getPerfil() {
        return perfil;
    }

    /*region conexion al servicio para rastrear coordenadas*/
    public static void enviarPosicionActual(LatLng ubicacion) {
        // updateChildren merges only these fields into the driver's "ultimaPosicion" node, and
        // fecha is filled in by the server. Without a profile, the exception is caught and nothing
        // is written.
        try {
            if (firebaseUser == null) {
                mAuth = FirebaseAuth.getInstance();
                firebaseUser = mAuth.getCurrentUser();
            }

            actualizarPocision = new HashMap<>();
            actualizarPocision.put("lat", ubicacion.latitude);
            actualizarPocision.put("lng", ubicacion.longitude);
            actualizarPocision.put("estado", estadoTaxista);
            actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
            actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
            actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());
            actualizarPocision.put("unidad", perfil.getUnidad());

            networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
        } catch (Exception p) {

        }
    }

    /**
     * Starts the Running thread only when none is alive, so repeated calls do not stack threads.
     */
    private void estadoConexion(boolean conectado) {
        if (!conectado) {
            try {
                correr = true;
                if (hilo == null || !hilo.isAlive()) {
                    running = new Running();
                    hilo = new Thread(running);
                    hilo.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Periodic loop: it sends the last position, checks the connection once and sleeps 1,200,000
     * ms, which is 20 minutes. cancel(true) only interrupts the sleep, and the interruption is
     * caught. The loop ends only after setCorrer(false), which is why cerrarListener calls
     * setCorrer before cancel.
     */
    private class ConexionEstablecida extends AsyncTask<Void, Void, Void> {
        private boolean correr = true;

        public ConexionEstablecida() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Loops until setCorrer(false) is called. That field belongs to this task, not to the
            // service.
            while (correr) {
                System.gc();
                Log.e("Cz", "..z");
                try {
                    if (latLngActual != null) {
                        enviarPosicionActual(latLngActual);
                    }
                } catch (Exception e) {
                }
                // In state 1, a count of exactly 2 goes back to 0.
                if (contadorReconexion == 2 && estadoTaxista == 1) {
                    contadorReconexion = 0;
                }
                connectedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        boolean connected = snapshot.getValue(Boolean.class);
                        if (connected) {
                            EstadoConexion.setCONECTADO(true);
                            contadorReconexion = 0;
                        } else {
                            contadorReconexion += 1;
                            EstadoConexion.setCONECTADO(false);
                            reconectar();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
                try {
                    // 1,200,000 ms = 20 min between rounds.
                    Thread.sleep(1200000);
                } catch (Exception er) {

                }
            }
            return null;
        }

        /**
         * Called after the task is cancelled. It requests cancellation again only while the task
         * has not finished.
         */
        @Override
        protected void onCancelled() {
            if (this.getStatus() != Status.FINISHED) {
                this.cancel(true);
            }
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }
    }

    /**
     * Loop run by the thread that estadoConexion starts. It holds its own monitor and waits 60 s
     * per round while a position exists, and stops once correr is false.
     */
    private final class Running implements Runnable {

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void run() {
            synchronized (this) {

                while (correr) {
                    if (latLngActual != null) {
                        try {
                            System.gc();
                            wait(60000);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

    }
    /*endregion*/

    /*region Obtener estado de conexion con el servidor de firebase*/
    //empieza a enviar notificacion y despertar la pantalla, con solicitud
    public static void servicioDisponible() {
        // Computes the road distance and time from the driver to the request on the thread pool.
        // Without a position or a request the exception is logged, and nothing is shown or
        // released.
        try {
            kmYtiempo = new KmYtiempo(new Distancia(latLngActual.latitude, latLngActual.longitude, solicitud.getLat(), solicitud.getLng()));
            kmYtiempo.setCompararDistancia(true);
            kmYtiempo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e){
            Log.e("KmError", "" + e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void mostrarServicio(float cerca, String duracion) {
        // When no duration arrived and a saved coordinate exists, "5 min." and the straight-line
        // distance from that coordinate, in kilometres with two decimals, are used instead.
        if (coordenadaGuardada != null && duracion == null) {
            duracion = "5 min.";
            try {
                resultado[0] = DistanciaEntre.distanceBetween(new LatLng(solicitud.getLat(), solicitud.getLng()), new LatLng(coordenadaGuardada.getLat(), coordenadaGuardada.getLng()));
            } catch (Exception e) {
                Location.distanceBetween(solicitud.getLat(), solicitud.getLng(), coordenadaGuardada.getLat(), coordenadaGuardada.getLng(), resultado);

            }
            try {
                cerca = Float.valueOf(String.format("%.2f", resultado[0] / 1000).replace(",", "."));
            } catch (Exception e) {}
        }
        // Inside the radius the request is shown in the map, or announced by notification plus
        // launching the home screen. How depends on whether the home screen is missing, destroyed,
        // minimized or in front.
        if (cerca <= (float) Parametros.getKm()) {
            try {
                if (HomePrincipalTaxista.getHomePrincipal() == null) {
                    mostrarNotificacion("Nuevo servicio", solicitud.getSector());
                    despertarApp();
                } else {
                    if (HomePrincipalTaxista.getHomePrincipal().isDestroyed()) {
                        mostrarNotificacion("Nuevo servicio", solicitud.getSector());
                        despertarApp();
                    } else {
                        if (HomePrincipalTaxista.isMinimizada()) {
                            mostrarNotificacion("Nuevo servicio", solicitud.getSector());
                            HomePrincipalTaxista.getFragmentMapaTaxista().nuevoServicio(solicitud, cerca, duracion);
                            despertarApp();
                        } else {
                            HomePrincipalTaxista.getFragmentMapaTaxista().nuevoServicio(solicitud, cerca, duracion);
                            soloSonido();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ErrorSer", "" + e.getMessage());
            }
        } else {
            // Outside the radius the request is dropped and every flag is reset. For example, with
            // a radius of 3 km and a request 4.2 km away, offers resume immediately.
            keyTemporalSolicitud = null;
            HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
            pause = false;
            servicioAsignado = false;
            estadoTaxista = 1;
            servicioPersonalizado = null;
        }
    }

    /**
     * Opens the home screen with the company and the request key. FLAG_ACTIVITY_NEW_TASK is
     * required to start an activity from a service.
     */
    private static void despertarApp() {
        try {
            Bundle extras = new Bundle();
            extras.putString("empresa", solicitud.getEmpresa());
            extras.putString("keySolicitud", keyTemporalSolicitud);
            Intent intent = new Intent(main, HomePrincipalTaxista.class);
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Plays the alert sound only. Like the notifications, it does nothing while another sound is
     * still playing.
     */
    private static void soloSonido() {
        try {
            if (mp == null) {
                afd = main.getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mp = null;
                    }
                });
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
                mp.start();
            }
        } catch (Exception er) {

        }
    }

    /*endregion*/

    /*region Establecer estado despues de cualquier error*/
    public static void recibirNuevoServicio(int limite) {
        final String key = keyTemporalSolicitud;
        // The released request is no longer followed: a later change to it (another driver's trip
        // after a handover) must not restore it here. limpiar leaves this listener.
        try {
            if (valueEventListener != null) {
                networkDatabase.getReference("solicitudes").child(solicitud.getEmpresa()).child(key).removeEventListener(valueEventListener);
                valueEventListener = null;
            }
        } catch (Exception e) {
        }
        // The driver's "notifiServicios" entry for the released request first gets estado 0, and
        // is deleted only after that write completes.
        try {
            actividades = new HashMap<>();
            actividades.put("estado", 0);

            networkDatabase.getReference("notifiServicios").child(main.getResources().getString(R.string.empresa).replace(".com", ""))
                    .child(key).child(perfil.getId()).updateChildren(actividades)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            try {
                                networkDatabase.getReference("notifiServicios").child(main.getResources().getString(R.string.empresa).replace(".com", ""))
                                        .child(key).child(perfil.getId()).removeValue();
                            } catch (Exception e) {

                            }
                        }
                    });
        } catch (Exception e) {

        }
        // Resets to available and publishes estado 1. limpiar then removes the leftover nodes, and
        // inicializar offers the next queued request, so this order matters.
        keyTemporalSolicitud = null;
        HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
        pause = false;
        servicioAsignado = false;
        estadoTaxista = 1;
        servicioPersonalizado = null;
        actualizarPocision = new HashMap<>();
        actualizarPocision.put("estado", 1);
        actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
        actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
        actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());

        networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
        limpiar();
        inicializar(limite);
    }

    /**
     * Resuming offers (false) also forgets the current request key.
     */
    public static void setPause(boolean para) {
        if (!para) {
            keyTemporalSolicitud = null;
            HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
        }
        pause = para;
    }

    public static void setActividades() {
        try {
            networkDatabase.getReference("actividades").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(perfil.getId()).removeValue();
        } catch (Exception e) {

        }
    }

    /**
     * Writes a new state into the current request. Screen and driver state change only after the
     * write succeeds. 6 changes nothing more. 7 ends the trip: activity cleared, key blacklisted,
     * next request offered, map reset. Any other value becomes the driver's state and is
     * published.
     */
    public static void enviarEstadoAlCliente(final int estado) {
        try {
            actualizarValor = new HashMap<>();
            actualizarValor.put("estado", estado);
            networkDatabase.getReference("solicitudes").child(solicitud.getEmpresa()).child(keyTemporalSolicitud).updateChildren(actualizarValor)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                try {
                                    HomePrincipalTaxista.getFragmentMapaTaxista().habilitarBtnEstado(estado);
                                } catch (Exception e) {

                                }
                                // The button is re-enabled before the branch, so the screen can
                                // send the next state even if the branch below throws.
                                switch (estado) {
                                    case 6:
                                        break;
                                    case 7:
                                        try {
                                            networkDatabase.getReference("actividades").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(perfil.getId()).removeValue();
                                        } catch (Exception e) {

                                        }
                                        listaNegra();
                                        recibirNuevoServicio(0);
                                        HomePrincipalTaxista.getFragmentMapaTaxista().setDefaultSolicitud(false);
                                        break;
                                    // State values other than 6 and 7 are mirrored into
                                    // "ultimaPosicion" without fecha.
                                    default:
                                        estadoTaxista = estado;
                                        actividades = new HashMap<>();
                                        actividades.put("estado", estado);
                                        networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actividades);
                                        break;
                                }
                            } else {
                                try {
                                    HomePrincipalTaxista.getFragmentMapaTaxista().btnEstadoError();
                                } catch (Exception e) {

                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            try {
                                HomePrincipalTaxista.getFragmentMapaTaxista().btnEstadoError();
                            } catch (Exception ex) {

                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Publishes a driver state chosen on the screen. Without a loaded profile, it opens the home
     * screen instead.
     */
    public static void estadoBoton(int estado) {
        try {
            if (perfil != null) {
                estadoTaxista = estado;
                actualizarPocision = new HashMap<>();
                actualizarPocision.put("estado", estadoTaxista);
                actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
                actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());

                networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
            } else {
                Intent i = new Intent(main, HomePrincipalTaxista.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.startActivity(i);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Blacklists the current key and takes it out of the queue. Each step has its own try, so a
     * missing map does not stop the other.
     */
    public static void listaNegra() {
        try {
            listadoNegro.put(keyTemporalSolicitud, keyTemporalSolicitud);
        } catch (Exception e) {
        }
        try {
            colaServicios.remove(keyTemporalSolicitud);
        } catch (Exception e) {
        }
    }

    /**
     * Empties the blacklist but only removes the current key from the queue; other queued requests
     * stay.
     */
    public static void limpiarColas() {
        listadoNegro.clear();
        try {
            colaServicios.remove(keyTemporalSolicitud);
        } catch (Exception e) {
        }
    }

    /**
     * Clears both flags and local chat messages, and deletes the driver's server-side leftovers.
     * Deleting "servPersonal" for this driver removes its old requests, so the query in
     * cargarPersonalizacion cannot see them again.
     */
    public static void limpiar() {
        servicioAsignado = false;
        pause = false;
        if (valueEventListenerSolicitud != null && mDatabase != null) {
            mDatabase.removeEventListener(valueEventListenerSolicitud);
            valueEventListenerSolicitud = null;
        }
        mDatabase = null;

        if (valueEventListener != null && mDatabase != null) {
            mDatabase.removeEventListener(valueEventListener);
            valueEventListener = null;
        }

        try {
            dataBaseLocal = new DataBaseLocal(main);
            dataBaseLocal.abrir();
            dataBaseLocal.limpiarMensajes();
        } catch (Exception e) {

        } finally {
            try {
                dataBaseLocal.cerrar();
            } catch (Exception e) {

            }
        }

        // Needs keyTemporalSolicitud. With a null key, child() throws, the catch skips this
        // delete, and the steps after it still run.
        try {
            networkDatabase.getReference("notifiServicios").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(keyTemporalSolicitud).child(perfil.getId()).removeValue();
        } catch (Exception e) {

        }
        try {
            networkDatabase.getReference("servPersonal").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(perfil.getId()).removeValue();
        } catch (Exception e) {

        }
        try {
            networkDatabase.getReference("choferesTemporales").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(String.valueOf(perfil.getUnidad())).removeValue();
        } catch (Exception e) {

        }
    }

    /**
     * Shuts the session down: local fee data is deleted, estado 0 is published, listeners are
     * removed, the database goes offline, and the token is posted with type "0" and an empty id.
     */
    public static void cerrarApp() {
        DataBaseLocal dbLocal = null;
        try {
            dbLocal = new DataBaseLocal(main);
            dbLocal.abrir();
            dbLocal.eliminarTarifarioAdicional();
            dbLocal.eliminarTipoDeTarifarios();
        } catch (Exception e) {

        } finally {
            try {
                dbLocal.cerrar();
            } catch (Exception e) {

            }
        }

        try {
            actualizarPocision = new HashMap<>();
            actualizarPocision.put("estado", 0);
            actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
            actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
            actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());

            networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);


            if (valueEventListenerSolicitud != null) {
                mDatabase.removeEventListener(valueEventListenerSolicitud);
            }
        } catch (Exception e) {

        }
        cerrarListener();
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            if (database != null) {
                database.goOffline();
                database.goOffline();
            }
        } catch (Exception e) {

        }
        // Runs after goOffline, but the token post uses Volley over HTTP, not the database.
        actualizarToken("0", "");
    }

    /**
     * Removes each listener in its own try, so one failure does not keep the others attached, and
     * stops the periodic loop. The request listener from restaurarSolicitud and the auth listener
     * are detached in recibirNuevoServicio and onStartCommand.
     */
    public static void cerrarListener() {
        try {
            if (getHashMapImgOperador() != null) {
                getHashMapImgOperador().clear();
                hashMapImgOperador = null;
            }
        } catch (Exception e) {

        }
        try {
            if (dbChatOperador != null && childChatOperador != null) {
                dbChatOperador.removeEventListener(childChatOperador);
                dbChatOperador = null;
                childChatOperador = null;
            }
        } catch (Exception e) {

        }
        try {
            if (dbPuentes != null && dbPuentesListener != null) {
                dbPuentes.removeEventListener(dbPuentesListener);
            }
            if (dbPeajes != null && dbPeajeListener != null) {
                dbPeajes.removeEventListener(dbPeajeListener);
            }
            if (dbAeropuertos != null && dbAeropuertoListener != null) {
                dbAeropuertos.removeEventListener(dbAeropuertoListener);
            }
        } catch (Exception e) {

        }
        try {
            if (dbLogin != null && valueEventDBLogin != null) {
                dbLogin.removeEventListener(valueEventDBLogin);
            }
        } catch (Exception e) {
            Log.e("LoginEE", "" + e.getMessage());
        }
        try {
            if (connectedRef != null && listenerConexion != null) {
                connectedRef.removeEventListener(listenerConexion);
            }
        } catch (Exception e) {

        }
        try {
            if (valueEventListenerSolicitudes != null && mDatabaseSolicitud != null) {
                mDatabaseSolicitud.removeEventListener(valueEventListenerSolicitudes);
            }
        } catch (Exception e) {

        }
        try {
            if (valueEventListenerConfiguracion != null && mDatabaseConfiguracion != null) {
                mDatabaseConfiguracion.removeEventListener(valueEventListenerConfiguracion);
            }
        } catch (Exception e) {

        }
        try {
            dbServPersonal.removeEventListener(childPersonal);
        } catch (Exception e) {

        }
        try {
            if (databasesTemporales != null && childTemp != null) {
                if (databasesTemporales.size() > 0 && childTemp.size() > 0) {
                    // The two lists are paired by index: reference np is detached from listener
                    // np.
                    for (int np = 0; np < databasesTemporales.size(); np++) {
                        databasesTemporales.get(np).removeEventListener(childTemp.get(np));
                    }
                }
            }
        } catch (Exception e) {

        }
        try {
            if (handlerReconectar != null & runnableReconectar != null) {
                handlerReconectar.removeCallbacks(runnableReconectar);
                runnableReconectar = null;
                handlerReconectar = null;
            }
        } catch (Exception e) {

        }
        // setCorrer(false) comes first, because cancel(true) only interrupts the sleep and the
        // loop would otherwise go on.
        try {
            if (conexionEstablecida != null) {
                conexionEstablecida.setCorrer(false);
                conexionEstablecida.cancel(true);
            }
        } catch (Exception e) {

        }
        try {
            if (mDataBasePerfil != null && valueEventListenerPerfil != null) {
                mDataBasePerfil.removeEventListener(valueEventListenerPerfil);
            }
        } catch (Exception e) {

        }
    }
    /*endregion*/

    /*region Obtener ubicacion actual del taxistar*/
    protected synchronized void buildGoogleApiClient() {
        // On connection, the last known location is read first and then periodic updates are
        // requested. Suspension and failure are ignored, so no updates arrive until the next
        // connect.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle connectionHint) {
                        displayLocation();
                        startLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();
    }

    /**
     * Asks for updates only when fine or coarse location is granted. Otherwise no updates are
     * requested and latLngActual only gets the last known location.
     */
    protected void startLocationUpdates() {
        int resp;
        resp = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (resp != PackageManager.PERMISSION_GRANTED) {
            resp = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (resp == PackageManager.PERMISSION_GRANTED) {
            // An update arrives every 10 s at most, or every 2 s when other apps request faster
            // ones, and only after the device has moved at least 100 m.
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL)
                    .setSmallestDisplacement(100);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    latLngActual = new LatLng(location.getLatitude(), location.getLongitude());

                    if (latLngActual == null) {
                        latLngActual = new LatLng(18.449856, -69.975096);
                    }

                    if (latLngActual != null) {
                        try {
                            // After the first fix, a position is sent only when both latitude and
                            // longitude differ from the last one sent. The state comes from the
                            // map screen when it exists, otherwise from estadoTaxista.
                            if (posicionTaxistaEnvia != null && posicionTaxistaEnvia.getLat() != latLngActual.latitude && posicionTaxistaEnvia.getLng() != latLngActual.longitude) {
                                // The unit number and company come from the signed-in email. For
                                // example, "25@abc" gives unit 25 and company "abc". A non-numeric
                                // prefix throws, and nothing is sent for that fix.
                                unidad = firebaseUser.getEmail().split("@");
                                posicionTaxistaEnvia = new PosicionTaxistaEnvia();
                                posicionTaxistaEnvia.setId(perfil.getId());
                                posicionTaxistaEnvia.setUnidad(Integer.parseInt(unidad[0]));
                                posicionTaxistaEnvia.setFecha(ServerValue.TIMESTAMP);
                                posicionTaxistaEnvia.setLat(latLngActual.latitude);
                                posicionTaxistaEnvia.setLng(latLngActual.longitude);
                                posicionTaxistaEnvia.setEmpresa(unidad[1]);
                                actualizarPocision = new HashMap<>();
                                actualizarPocision.put("lat", posicionTaxistaEnvia.getLat());
                                actualizarPocision.put("lng", posicionTaxistaEnvia.getLng());
                                actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
                                actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());
                                actualizarPocision.put("unidad", Integer.parseInt(unidad[0]));
                                try {
                                    if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                                        // A map state from 2 to 8 with no request id resets the
                                        // home screen.
                                        actualizarPocision.put("estado", HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista());
                                        if (HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista() >= 2 && HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista() <= 8) {
                                            if (HomePrincipalTaxista.getIdSolicitud() == null) {
                                                HomePrincipalTaxista.resetear();
                                            }
                                        }
                                    } else {
                                        actualizarPocision.put("estado", estadoTaxista);
                                    }
                                } catch (Exception e) {

                                }
                                actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                                networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
                            }
                            // The first fix always sends a full position and records it as the
                            // last one sent.
                            if (posicionTaxistaEnvia == null) {
                                unidad = firebaseUser.getEmail().split("@");
                                posicionTaxistaEnvia = new PosicionTaxistaEnvia();
                                posicionTaxistaEnvia.setId(perfil.getId());
                                posicionTaxistaEnvia.setUnidad(perfil.getUnidad());
                                posicionTaxistaEnvia.setFecha(ServerValue.TIMESTAMP);
                                posicionTaxistaEnvia.setLat(latLngActual.latitude);
                                posicionTaxistaEnvia.setLng(latLngActual.longitude);
                                posicionTaxistaEnvia.setEmpresa(unidad[1]);

                                actualizarPocision = new HashMap<>();
                                actualizarPocision.put("lat", posicionTaxistaEnvia.getLat());
                                actualizarPocision.put("lng", posicionTaxistaEnvia.getLng());
                                actualizarPocision.put("estado", estadoTaxista);
                                actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                                actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
                                actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());
                                actualizarPocision.put("unidad", Integer.parseInt(unidad[0]));

                                networkDatabase.getReference("ultimaPosicion").child(empresa).child(perfil.getId()).updateChildren(actualizarPocision);
                            }
                        } catch (Exception e) {

                        }

                        // Each fix is saved locally. cargarPersonalizacion measures request
                        // distances from this saved point.
                        try {
                            dbCoordenada = new DataBaseLocal(main);
                            dbCoordenada.abrir();
                            dbCoordenada.guardarCoordenada(new Coordenada(latLngActual.latitude, latLngActual.longitude));
                        } catch (Exception e) {

                        } finally {
                            try {
                                dbCoordenada.cerrar();
                            } catch (Exception e) {

                            }
                        }

                        try {
                            // Only in state 5 is each fix checked against the fee points. Nothing
                            // is checked until a previous fix exists.
                            if (estadoTaxista == 5) {
                                if (hashMapTarifaAdicional == null) {
                                    hashMapTarifaAdicional = new HashMap<>();
                                }
                                if (getTipoDeTarifario() != null) {
                                    if (latLngVieja != null) {
                                        for (TipoDeTarifarios tarifario : tipoDeTarifario) {
                                            if (!hashMapTarifaAdicional.containsKey(tarifario.getKey_id())) {
                                                // A fee point counts when
                                                // CalcularDistancia.puntoCerca reports that the
                                                // segment from the previous fix to this one passes
                                                // within its rango. It is stored locally and
                                                // remembered by key_id, so each point is charged
                                                // once until limpiarTarifas.
                                                if (CalcularDistancia.puntoCerca(new LatLng(tarifario.getLat(), tarifario.getLng()), latLngVieja, latLngActual, (float) tarifario.getRango())) {
                                                    try {
                                                        dbTarifaAdicional = new DataBaseLocal(main);
                                                        dbTarifaAdicional.abrir();
                                                        dbTarifaAdicional.insertarTarifarioAdicional(new TarifaAdicional(tarifario.getKey_id(), tarifario.getTipo(), tarifario.getNombre(), tarifario.getMonto()));
                                                    } catch (Exception e) {

                                                    } finally {
                                                        try {
                                                            dbTarifaAdicional.cerrar();
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                    // Marking the key even when the local insert failed
                                                    // keeps the point from being inserted again on later
                                                    // fixes.
                                                    hashMapTarifaAdicional.put(tarifario.getKey_id(), new TarifaAdicional(tarifario.getKey_id(), tarifario.getTipo(), tarifario.getNombre(), tarifario.getMonto()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                        // This fix becomes the start of the next segment.
                        latLngVieja = latLngActual;
                    }
                }

            });
        }
    }

    /**
     * Returns whether fine or coarse location is granted. It also seeds latLngActual from the last
     * known location when there is one.
     */
    protected boolean permisoLocation() {
        int resp = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (resp != PackageManager.PERMISSION_GRANTED) {
            resp = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        boolean activo = resp == PackageManager.PERMISSION_GRANTED;
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            latLngActual = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
        return activo;
    }

    private void displayLocation() {
        try {
            permisoLocation();
        } catch (Exception e) {
        }
    }

    public static FirebaseServicioTaxista getMain() {
        return main;
    }
    /*endregion*/

    /*region Verificar estado del servicio*/
    public static void verificarServicio(final Context context) {
        // Checks the connection once and starts a retry when it is down. If the check itself
        // throws, the home screen is opened instead.
        try {
            networkDatabase = FirebaseDatabase.getInstance();
            networkDatabase.getReference(".info/connected").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = snapshot.getValue(Boolean.class);
                    if (connected) {
                        EstadoConexion.setCONECTADO(true);
                        contadorReconexion = 0;
                    } else {
                        contadorReconexion += 1;
                        EstadoConexion.setCONECTADO(false);
                        reconectar();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        } catch (Exception e) {
            // The context passed in may not be an activity, so the activity is started in a new
            // task.
            try {
                Intent intent = new Intent(context, HomePrincipalTaxista.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception q) {

            }
        }
    }

    public static FirebaseDatabase getNetworkDatabase() {
        return networkDatabase;
    }
    /*endregion*/

    private static void actualizarToken(final String tipo, final String id) {
        try {
            Controles.ssl();
            StringRequest request = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/dvs.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<String, String>();
                    // Volley calls getParams when it sends the request, so the token is read at
                    // send time, not at enqueue time.
                    map.put("tn", FirebaseInstanceId.getInstance().getToken());
                    map.put("uid", id);
                    map.put("tip", tipo);
                    try {
                        map.put("emp", empresa);
                    } catch (Exception e) {

                    }
                    return map;
                }
            };
            RequestQueue queue = Volley.newRequestQueue(main);
            queue.add(request);
        } catch (Exception e) {

        }
    }

    /**
     * Clears the local driver data and tables, closes the session, signs out and stops the
     * service. With salir true it opens the login screen and then System.exit(0) ends the process.
     * With false, the caller decides what comes next.
     */
    private void autoCerrar(boolean salir) {
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            db.eliminarTipo();
            db.eliminarRegistros();
        } catch (Exception e) {

        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {

            }
        }

        cerrarApp();
        try {
            FirebaseAuth.getInstance().signOut();
            FirebaseAuth.getInstance().signOut();
        } catch (Exception h) {

        }

        try {
            main.stopSelf();
        } catch (Exception e) {
        }

        // The login activity is started before exit, so the system can bring it up in a new
        // process after this one ends.
        if (salir) {
            Intent i = new Intent(main, LoginActivityTaxista.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            main.startActivity(i);
            System.exit(0);
        }
    }

    /**
     * A server reply with cod 1 closes the session and brings back the login screen, which shows
     * the server's message.
     */
    private void loginServidor() {
        try {
            Controles.ssl();
            StringRequest request = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/login.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("cod") == 1) {
                            msj = json.getString("msj");
                            Toast.makeText(main, "" + msj, Toast.LENGTH_LONG).show();
                            autoCerrar(false);
                            main.startActivity(new Intent(main, LoginActivityTaxista.class).putExtra("mensaje", msj)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } catch (Exception e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                // Parameters are filled in order inside a try. Without a profile, only ln, tp and
                // emp are sent.
                protected Map<String, String> getParams() {
                    Map<String, String> datos = new HashMap<String, String>();
                    datos.put("ln", "2");
                    datos.put("tp", "2");
                    // If the company is set but perfil is null, emp is still added before
                    // perfil.getId() throws.
                    try {
                        datos.put("emp", empresa);
                        datos.put("uid", perfil.getId());
                        datos.put("dgtr", String.valueOf(perfil.getId_remo()));
                        datos.put("ndd", String.valueOf(perfil.getUnidad()));
                        datos.put("mmui", perfil.getIdmei());
                    } catch (Exception e) {

                    }
                    return datos;
                }
            };
            RequestQueue queue = Volley.newRequestQueue(main);
            queue.add(request);
        } catch (Exception e) {

        }
    }

    /*region TARIFARIO ADICIONAL*/
    public static void limpiarTarifas() {
        // Forgets which fee points were charged, so they can be charged again on the next trip.
        if (hashMapTarifaAdicional != null) {
            hashMapTarifaAdicional.clear();
        }
        hashMapTarifaAdicional = null;
    }

    /**
     * Charges every fee point whose centre lies within its rango of the given position. Here the
     * distance is compared in kilometres rounded to two decimals, so 850 m becomes 0.85, which is
     * within a rango of 1.0.
     */
    public static void tarifarioAdicional(LatLng latLngActual) {
        if (hashMapTarifaAdicional == null) {
            hashMapTarifaAdicional = new HashMap<>();
        }
        try {
            if (getTipoDeTarifario() != null) {
                for (TipoDeTarifarios tarifario : tipoDeTarifario) {
                    rangoTarifario = DistanciaEntre.distanceBetween(new LatLng(tarifario.getLat(), tarifario.getLng()), new LatLng(latLngActual.latitude, latLngActual.longitude));
                    try {
                        // The comma replacement handles locales that format decimals with a comma.
                        // If parsing still fails, the value stays in metres.
                        rangoTarifario = Float.valueOf(String.format("%.2f", rangoTarifario / 1000).replace(",", "."));
                    } catch (Exception e) {}
                    if(rangoTarifario <= tarifario.getRango()){
                        if(!hashMapTarifaAdicional.containsKey(tarifario.getKey_id())) {
                            try {
                                dbTarifaAdicional = new DataBaseLocal(main);
                                dbTarifaAdicional.abrir();
                                dbTarifaAdicional.insertarTarifarioAdicional(new TarifaAdicional(tarifario.getKey_id(), tarifario.getTipo(), tarifario.getNombre(), tarifario.getMonto()));
                            } catch (Exception e) {
                                Log.e("ErrorTari", "" + e.getMessage());
                            } finally {
                                try {
                                    dbTarifaAdicional.cerrar();
                                } catch (Exception e){

                                }
                            }
                            hashMapTarifaAdicional.put(tarifario.getKey_id(), new TarifaAdicional(tarifario.getKey_id(), tarifario.getTipo(), tarifario.getNombre(), tarifario.getMonto()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ErrorMas", "" + e.getMessage());
        }
    }
    /*endregion*/

    public static void chatOperador() {
        // Each child of "mensajeria/<empresa>/chofOperador/U-<unit>" is one operator's
        // conversation, keyed by operator, with the messages as its children.
        dbChatOperador = networkDatabase.getReference("mensajeria").child(empresa).child("chofOperador").child("U-" + perfil.getUnidad());
        // onChildAdded fires for every existing conversation when the listener is attached. The
        // date check below keeps old messages from raising alerts.
        childChatOperador = getDbChatOperador().orderByKey().addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    if (dataSnapshot.getValue() == null) {
                        return;
                    }
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        try {
                            // Only messages dated after the server-time cutoff are shown or
                            // notified.
                            if (ds.getValue(MensajeChat.class).getFecha() > calServidor.getTime().getTime()) {
                                activoChatOperador = true;
                                // Before API 18 the chat screen's state cannot be checked, so
                                // activoChatOperador stays true and every message becomes a
                                // notification.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    if (ActivityChatOperador.getMain() != null) {
                                        activoChatOperador = ActivityChatOperador.getMain().isDestroyed();
                                    } else {
                                        activoChatOperador = false;
                                    }
                                }
                                // A notification is shown when the chat screen is gone, destroyed
                                // or has no open conversation. A message for the open conversation
                                // goes straight to the screen, unless the driver sent it. Any
                                // other conversation gets a notification.
                                if (activoChatOperador || ActivityChatOperador.getMain() == null || ActivityChatOperador.getOperadorActivo() == null) {
                                    mostrarNotificacionOperador("" + ds.getValue(MensajeChat.class).getNombre(), "" + ds.getValue(MensajeChat.class).getMensaje(), Integer.parseInt(ds.getValue(MensajeChat.class).getId()));
                                } else {
                                    if (ActivityChatOperador.getOperadorActivo().equals(dataSnapshot.getKey())) {
                                        if (perfil.getId() != null) {
                                            if (!perfil.getId().equals(ds.getValue(MensajeChat.class).getId())) {
                                                ActivityChatOperador.displayMensaje(2, ds.getValue(MensajeChat.class));
                                            }
                                        }
                                    } else {
                                        mostrarNotificacionOperador("" + ds.getValue(MensajeChat.class).getNombre(), "" + ds.getValue(MensajeChat.class).getMensaje(), Integer.parseInt(ds.getValue(MensajeChat.class).getId()));
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                // Only the last child in key order is handled, which is the message that caused
                // the change when keys grow over time.
                int contador = 0;
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    contador++;
                    if (contador == dataSnapshot.getChildrenCount()) {

                        if (ds.getValue(MensajeChat.class).getFecha() > calServidor.getTime().getTime()) {
                            activoChatOperador = true;
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    if (ActivityChatOperador.getMain() != null) {
                                        activoChatOperador = ActivityChatOperador.getMain().isDestroyed();
                                    } else {
                                        activoChatOperador = false;
                                    }
                                }

                                if (activoChatOperador || ActivityChatOperador.getMain() == null || ActivityChatOperador.getOperadorActivo() == null) {
                                    mostrarNotificacionOperador("" + ds.getValue(MensajeChat.class).getNombre(), "" + ds.getValue(MensajeChat.class).getMensaje(), Integer.parseInt(ds.getValue(MensajeChat.class).getId()));
                                } else {
                                    if (ActivityChatOperador.getOperadorActivo().equals(dataSnapshot.getKey())) {
                                        if (perfil.getId() != null) {
                                            if (!perfil.getId().equals(ds.getValue(MensajeChat.class).getId())) {
                                                ActivityChatOperador.displayMensaje(2, ds.getValue(MensajeChat.class));
                                            }
                                        }
                                    } else {
                                        mostrarNotificacionOperador("" + ds.getValue(MensajeChat.class).getNombre(), "" + ds.getValue(MensajeChat.class).getMensaje(), Integer.parseInt(ds.getValue(MensajeChat.class).getId()));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("ErrorMensjase", "" + e.getMessage());
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Sends the broadcast action BADGE_COUNT_UPDATE with the count, package and launcher class.
     * Launchers that do not listen to it ignore it, and a package without a launcher activity
     * sends nothing.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first launcher activity that belongs to this package, compared
     * case-insensitively, or null when there is none.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }

    /**
     * Sets the start of the next fee-point segment. A null value makes the next fix skip the check
     * and only become the new start.
     */
    public static void setLatLngVieja(LatLng latLng) {
        latLngVieja = latLng;
    }
}
