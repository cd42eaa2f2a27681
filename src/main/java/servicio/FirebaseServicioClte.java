/*
 * Keeps Firebase Realtime Database listeners that feed the client home screen with configuration,
 * tariff data, nearby driver positions and the state of the client's current request.
 * onStartCommand wires them, replacing listeners from earlier starts; enviarSolicitud writes a
 * request and distribuirServicio offers it to drivers in widening distance bands, own company
 * first, then others, on a 5-second Handler tick. restaurarSolicitud rebinds to a request already
 * under way. Most state is static and shared with HomePrincipalCliente; static helpers use main as
 * their Context, so they need a started instance, and cerrarApp detaches the listeners and goes
 * offline.
 */
package servicio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.pelnevex.lauet.HomePrincipalCliente;
import com.pelnevex.lauet.HomePrincipalTaxista;
import com.pelnevex.lauet.Inicio;
import com.pelnevex.lauet.R;

import control.CompararVersion;
import control.Controles;
import control.DistanciaEntre;
import control.EstadoConexion;
import control.Parametros;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modelo.Cliente;
import modelo.Configuracion;
import modelo.Coordenada;
import modelo.DataBaseLocal;
import modelo.Llamados;
import modelo.PerfilCliente;
import modelo.PosicionActual;
import modelo.RegistroTaxista;
import modelo.RespuestaSolicitud;
import modelo.Solicitud;
import modelo.SolicitudEnvia;
import modelo.Tarifario;
import modelo.Taxista;
import modelo.TipoDeTarifarios;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started, unbound service whose public static methods act on the static fields, which hold the
 * one copy of request and listener state in the process.
 */
public class FirebaseServicioClte extends Service {

    //servicio
    private boolean correr = true;
    /**
     * Worker thread and its Runnable; estadoConexion creates a new pair only when hilo is null or
     * has finished, so that path keeps at most one Running alive.
     */
    private Thread hilo;
    private Running running;

    //notificacion
    private static CharSequence notiTitulo, notiContenido,notiTemp;
    /**
     * Notification pieces are static so static callbacks such as estadoDelTaxistaRestaurado can
     * post through mostrarNotificacion without an instance; each call rebuilds them.
     */
    private static PendingIntent pendingIntent;
    private static Intent activityNotificacion;
    private static NotificationManager notificationManager;
    private static Notification notification;

    //auth
    private static FirebaseUser firebaseUser;
    /**
     * The auth handle and its listener are kept so the next onStartCommand can remove the old
     * listener before adding a new one.
     */
    private static FirebaseAuth mAuth;
    private static FirebaseAuth.AuthStateListener listenerAuth;
    private String errorFirebase;

    private String[] socketUSusario;
    /**
     * Company key derived in onStartCommand; it is the child key under every per-company node used
     * here, and posicionDeTaxistas does nothing while it is null.
     */
    private static String empresa;
    private boolean salirAutomatica;
    private JSONObject jsonObjectTemp;
    private JSONArray jsonArrayTemp;


    //verificar version
    private String versionActual;

    private static DecimalFormat df;
    private int estadoTemp;

    //pantalla
    private static PowerManager.WakeLock screenLock;
    private static PowerManager pm;
    private DisplayManager dm;
    private static boolean screenOn;

    private static Calendar tiempoActual;
    private static Coordenada coordenadaGuardada;

    /**
     * Last value read from configuracion/<empresa>; distribuirServicio replaces a null one with a
     * default holding km 0.5.
     */
    private static Configuracion configuracion;
    private static JSONObject jsonObjectConfiguracion;

    private static boolean activo;

    /**
     * Number of other-company drivers matched by the latest buscarAfiliados run; reset to 0 at
     * each call and incremented only there.
     */
    private static int afiliacionEncontrada;
    private static float rangoTarifario;

    private JSONObject jsVisto;

    private AlarmManager alarmService;
    private PendingIntent restartServicePI;
    private Intent restartService;

    /**
     * llamados counts search calls and selects the next step of the 5-second timer in
     * distribuirServicio; llamadosInternos is the pass number of the latest own-company search;
     * copiados counts own-company matches. distribuirServicio resets all three to 0.
     */
    private static int llamados=0;
    private static int llamadosInternos=0;
    private static int copiados=0;
    private static int contCerca=0;
    /**
     * Notification id passed to notify; nothing in this class assigns it, so it stays 0 and each
     * new notification replaces the previous one.
     */
    private static int idServicio;
    /**
     * Vehicle type used to filter map positions; onStartCommand sets 1, posicionDeTaxistas stores
     * whatever it is given, and its child listeners read the field when each event arrives.
     */
    private static int tipoVehiculo;

    //Llamadas
    private static boolean cambioInmediato;
    //Datos de la solicitud
    private JSONObject jsonUbicacion,jsonServicio,jsonTarifario,usuarioUnico,jsonCancelado;

    /**
     * False until restaurarSolicitud has restored the driver once; while it is false, each change
     * to the request runs the full response lookup again.
     */
    private static boolean restaurado;

    //buscar choferes debajo del km 1 hasta el km 4
    private static float floatCerca;

    /**
     * mDatabase is solicitudes/<empresa>, mDatabaseRespuesta is respuesta/<empresa>, and the last
     * three are the puentes, peajes and aeropuertos children of tarifario.
     */
    private static DatabaseReference mDatabase,mDatabaseRespuesta,dbPuentes,dbPeajes,dbAeropuertos;
    // the request node the request listener is attached to, where it has to be removed
    private static DatabaseReference mDatabaseSolicitud;
    private static ArrayList<TipoDeTarifarios> tipoDeTarifario;
    private static ChildEventListener valueEventListenerTaxistas;
    /**
     * Listener handles are stored so each can be removed from the node it was added to:
     * configuration, current request, assigned driver's position and responses.
     */
    private static ValueEventListener valueEventListenerConfiguracion,valueEventListenerSolicitud,valueEventListenerPosicion,valueEventListenerRespuesta;
    private String keyStr = null;

    /**
     * Returns the profile loaded from the local database in onStartCommand; when none was loaded,
     * the process is ended with System.exit(0) instead of returning null.
     */
    public static PerfilCliente getPerfilCliente() {
        if(perfilCliente == null){
            try {
                System.exit(0);
            }catch (Exception e){}
        }
        return perfilCliente;
    }

    /**
     * Current service instance: set in onCreate and onStartCommand, cleared in onDestroy. Static
     * methods pass it as the Context for DataBaseLocal, Volley, notifications and assets, so they
     * need it non-null.
     */
    protected static FirebaseServicioClte main;

    /**
     * One-element array because Location.distanceBetween writes its result into the first slot;
     * the value is in metres.
     */
    private static float[] resultado;
    private static Map<String,Object> mapTemporal;
    private static HashMap<String, Object> actividades;
    private DataBaseLocal db;
    private static DataBaseLocal dbCoordenada;
    //db firebase
    private static FirebaseDatabase dbPrimario,networkDatabase;
    private static FirebaseStorage firebaseStorage;
    private String msj;
    private static String androidID;
    /**
     * keyPush is the key of the active request. cancelarSolicitud, limpiar and setKeyPush clear
     * it, and the driver-position listeners forward positions only while it is non-null.
     */
    private static String keyPush,keyPersonal;

    //INSTANCIA DEL PERFIL DEL CLIENTE
    private static PerfilCliente perfilCliente;
    /**
     * mDatabasePosicion is ultimaPosicion/<company>/<driverId> of the assigned driver;
     * dbServPersonal is the servPersonal entry written last for a driver.
     */
    private static DatabaseReference mDatabasePosicion,dbServPersonal,dbPerfilTemporal;
    /**
     * hpServPersonal is rebuilt for each driver offer with servicio_key, empresa, a server
     * timestamp for fecha and the request coordinates; actualizarValor carries the estado written
     * on cancel.
     */
    private static HashMap<String, Object> hpServPersonal,actualizarValor;
    private Cliente clteTemp;
    private HashMap<String, Object> hashMapCliente;
    private Bundle bundle;
    private Iterator<String> iterator;
    private LatLng latLng;
    private Tarifario tarifario;
    private Vibrator vibrador;
    private static SimpleDateFormat fechaFormato;

    /**
     * Binding is not supported; callers start the service and use its static methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the Google API client early so onStartCommand can call connect on it; the connection
     * callbacks then read and follow the location.
     */
    @Override
    public void onCreate() {
        main = this;
        buildGoogleApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Start ids above 3 return at once, so the full setup and its listener
        // registration run at most three times per service instance.
        if(startId > 3)
            return START_STICKY;

        // Set again on each start because onDestroy clears it and the static callbacks depend on
        // it.
        main = this;
        // When the connection succeeds, onConnected seeds latLngActual from the last known
        // location and starts periodic updates.
        mGoogleApiClient.connect();
        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp=getResources().getString(R.string.noti_temp);
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            // When the profile is null, the token call below throws on getId; the catch logs it,
            // so no token update is sent for that start.
            perfilCliente = db.getCliente();

            if(HomePrincipalCliente.getHomePrincipal() != null) {
                if(perfilCliente != null)
                    HomePrincipalCliente.perfilCliente(perfilCliente);
            }

            // actualizamos el token a nivel gral
            actualizarToken("1",perfilCliente.getId());

        }catch (Exception ex){
            Log.e("clteError",""+ex.getMessage());
        }finally{
            try {
                db.cerrar();
            }catch (Exception ex){}
        }

        // sessiones
        mAuth = FirebaseAuth.getInstance();
        // The user is captured once per start. The listener below reloads this captured user
        // rather than the one passed to the callback, so a start with nobody signed in never
        // checks the account.
        firebaseUser = mAuth.getCurrentUser();
        // each start replaces the listeners an earlier start added, here and below
        if(listenerAuth != null)
            mAuth.removeAuthStateListener(listenerAuth);
        // On each auth change the user is reloaded. Only a reload that fails with
        // ERROR_USER_DISABLED signs out, clears the local client type, runs cerrarApp and then
        // stops the service; a successful reload or any other error code returns first.
        mAuth.addAuthStateListener(listenerAuth = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if(firebaseUser != null) {
                    firebaseUser.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            try{
                                // A failure that is not a FirebaseAuthException makes this cast
                                // throw; the outer catch logs it and returns without stopping the
                                // service.
                                FirebaseAuthException ex  = (FirebaseAuthException)task.getException();
                                if(ex == null)
                                    return;

                                errorFirebase =  ex.getErrorCode();

                                if(errorFirebase == null || !errorFirebase.equals("ERROR_USER_DISABLED"))
                                    return;

                                // eliminamos la sesion
                                try {
                                    FirebaseAuth.getInstance().signOut();
                                    FirebaseAuth.getInstance().signOut();
                                }catch (Exception ax){

                                }
                                // eliminar informacion del cliente ( DB local )
                                DataBaseLocal dbLocal = null;
                                try {
                                    dbLocal = new DataBaseLocal(main);
                                    dbLocal.abrir();
                                    dbLocal.eliminarTipo();
                                } catch (Exception ae) {

                                } finally {
                                    try {
                                        dbLocal.cerrar();
                                    }catch (Exception ase){}
                                }
                                // cerrar app
                                cerrarApp();

                            }catch(Exception ex){
                                Log.e("ErrorAuth",""+ex.getMessage());
                                return;
                            }
                            try {
                                stopSelf();
                            }catch (Exception ff){}
                        }
                    });
                }
            }
        });
        // Example: 'demo.com' becomes 'demo'. Realtime Database keys may not contain '.', and the
        // key must be set before posicionDeTaxistas at the end of this method, which returns at
        // once while it is null.
        empresa = getResources().getString(R.string.empresa).replace(".com", "");
        tipoVehiculo = 1;
        // dbPrimario and networkDatabase both hold the default FirebaseDatabase instance, so the
        // two names reach the same database.
        dbPrimario = FirebaseDatabase.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();

        try {
            // If the package lookup fails, versionActual keeps its previous value (null on the
            // first start), and the comparison in the configuration listener runs with it inside a
            // try.
            versionActual = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }catch (Exception ie){}

        networkDatabase = FirebaseDatabase.getInstance();

        // Removing the previous configuration listener keeps one listener on the node, however
        // many starts reach this point.
        if(mDatabaseConfiguracion != null && valueEventListenerConfiguracion != null)
            mDatabaseConfiguracion.removeEventListener(valueEventListenerConfiguracion);
        mDatabaseConfiguracion = dbPrimario.getReference("configuracion").child(empresa);
        // The same listener object goes into both fields; cerrarApp removes it through each of
        // them.
        valueEventListenerConfiguracion =  dbListenerConfig=mDatabaseConfiguracion.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    configuracion = dataSnapshot.getValue(Configuracion.class);
                    // version
                    if(CompararVersion.version(versionActual,configuracion.getVersion()) == -1){
                        // When CompararVersion returns -1 for the installed and configured
                        // versions, an open home screen is told; otherwise the store listing is
                        // opened in a new task.
                        if(HomePrincipalCliente.getHomePrincipal() != null)
                            HomePrincipalCliente.nuevaVersion(versionActual,configuracion.getVersion());
                        else {
                            // a service starts an activity only in a task of its own
                            try {
                                // The store-app scheme is tried first; if starting it throws, for
                                // example when no app handles it, the web address of the same
                                // listing is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }
                }catch(Exception a){}
                try {
                    // The km value goes into Parametros, then whatever Parametros.getKm returns is
                    // saved through guardarKm; if parsing failed, the earlier km is saved again.
                    jsonObjectConfiguracion = new JSONObject(dataSnapshot.getValue().toString());
                    Parametros.setKm(jsonObjectConfiguracion.getDouble("km"));
                }catch(Exception ge){}

                try{
                    dbCoordenada = new DataBaseLocal(main);
                    dbCoordenada.abrir();
                    dbCoordenada.guardarKm(Parametros.getKm());
                }catch (Exception e){}finally {
                    try {
                        dbCoordenada.cerrar();
                    }catch (Exception t){}
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // verificar si esta conectado a la bd
        try{
            // ".info/connected" is the client's own connection state and is updated locally by the
            // database SDK.
            // one listener, whatever the number of starts
            if(connectedRef != null && listenerConexion != null)
                connectedRef.removeEventListener(listenerConexion);
            connectedRef = dbPrimario.getReference(".info/connected");
            listenerConexion = connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = snapshot.getValue(Boolean.class);
                    // On a drop, the flag is cleared and the database is cycled offline and then
                    // online; each step has its own try, so one failing does not skip the other.
                    if (connected) {
                        EstadoConexion.setCONECTADO(true);
                    } else {
                        EstadoConexion.setCONECTADO(false);
                        try {
                            if (dbPrimario != null)
                                dbPrimario.goOffline();
                        }catch (Exception av){}
                        try {
                            if (dbPrimario != null)
                                dbPrimario.goOnline();
                        }catch (Exception av){}
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e("Conexion", "Listener was cancelled");
                }
            });
        }catch (Exception ez){}

        // verificar la sesion del cliente en el servidor
        loginServidor();
        //Actualizamos las puentes, peajes, etc
        if(dbPuentes != null && dbPuentesListener != null)
            dbPuentes.removeEventListener(dbPuentesListener);
        // Each tariff node (puentes here, peajes and aeropuertos below) is mirrored into the local
        // database: every child becomes a TipoDeTarifarios whose key_id is the child key, and an
        // empty or missing node leaves the local table untouched.
        dbPuentes = networkDatabase.getReference("tarifario").child("puentes");
        dbPuentesListener = dbPuentes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    if(dataSnapshot.getValue() == null || dataSnapshot.getChildrenCount() <= 0)
                        return;

                    DataBaseLocal dbLocal = new DataBaseLocal(main);
                    dbLocal.abrir();

                    for(DataSnapshot datos : dataSnapshot.getChildren()) {
                        TipoDeTarifarios tipoDeTarifarios = datos.getValue(TipoDeTarifarios.class);
                        tipoDeTarifarios.setKey_id(datos.getKey());
                        dbLocal.insertarTipoDeTarifario(tipoDeTarifarios);
                    }

                    dbLocal.cerrar();
                }catch (Exception e){
                    Log.e("DemoErroAAA",""+e.getMessage());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        if(dbPeajes != null && dbPeajeListener != null)
            dbPeajes.removeEventListener(dbPeajeListener);
        // Same handling as puentes; any exception is only logged.
        dbPeajes = networkDatabase.getReference("tarifario").child("peajes");
        dbPeajeListener = dbPeajes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    if(dataSnapshot.getValue() == null || dataSnapshot.getChildrenCount() <= 0)
                        return;
                    DataBaseLocal dbLocal = new DataBaseLocal(main);
                    dbLocal.abrir();

                    for(DataSnapshot datos : dataSnapshot.getChildren()) {
                        TipoDeTarifarios tipoDeTarifarios = datos.getValue(TipoDeTarifarios.class);
                        tipoDeTarifarios.setKey_id(datos.getKey());
                        dbLocal.insertarTipoDeTarifario(tipoDeTarifarios);
                    }

                    dbLocal.cerrar();
                }catch (Exception e){
                    Log.e("DemoErroBBB",""+e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        if(dbAeropuertos != null && dbAeropuertoListener != null)
            dbAeropuertos.removeEventListener(dbAeropuertoListener);
        dbAeropuertos = networkDatabase.getReference("tarifario").child("aeropuertos");
        dbAeropuertoListener = dbAeropuertos.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    if(dataSnapshot.getValue() == null || dataSnapshot.getChildrenCount() <= 0)
                        return;

                    DataBaseLocal dbLocal = new DataBaseLocal(main);
                    dbLocal.abrir();
                    for(DataSnapshot datos : dataSnapshot.getChildren()) {
                        TipoDeTarifarios tipoDeTarifarios = datos.getValue(TipoDeTarifarios.class);
                        tipoDeTarifarios.setKey_id(datos.getKey());
                        dbLocal.insertarTipoDeTarifario(tipoDeTarifarios);
                    }

                    dbLocal.cerrar();
                }catch (Exception e){
                    Log.e("DemoErroBBB",""+e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });

        // los taxis cercanos en el mapa, ya con la empresa puesta
        posicionDeTaxistas(tipoVehiculo);

        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read here, so a redelivery with a null intent runs the same setup.
        return Service.START_STICKY;
    }

    /**
     * When the app's task is swiped away, a one-shot alarm restarts this service about 100 ms
     * later; ELAPSED_REALTIME counts from boot and does not wake a sleeping device.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        restartService= new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+100, restartServicePI);
    }

    private static MediaPlayer mp;
    private static AssetFileDescriptor afd;
    /**
     * Plays beep.mp3 from the assets. mp is non-null from creation until playback completes, so
     * calls made in the meantime play nothing instead of overlapping; failures are swallowed.
     */
    private static void soloSonido(){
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
        }catch(Exception f){

        }
    }

    /**
     * Builds a notification that opens HomePrincipalCliente, bringing an existing instance to the
     * front instead of stacking a new one; the ticker is the noti_temp text loaded in
     * onStartCommand.
     */
    private static void mostrarNotificacion(String mensaje,String texto) {
        activityNotificacion = new Intent(main, HomePrincipalCliente.class);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // Intent on every call.
        pendingIntent = PendingIntent.getActivity(main, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) main.getSystemService(NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(main).setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(mensaje)
                .setContentText(texto)
                .setSmallIcon(R.mipmap.ic_launcher).build();

        // FLAG_INSISTENT repeats the alert until the user acts, FLAG_AUTO_CANCEL removes the
        // notification when it is tapped, and the LED blinks blue where the device supports it.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000; //Set led blink
        notification.ledOffMS = 2000; //Set led blink

        notificationManager.notify(idServicio, notification);
    }

    /**
     * On API 20 and later, the screen counts as on when any display is in a state other than
     * STATE_OFF, so dozing also counts; older versions ask PowerManager.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isScreenOn(Context context) {
        screenOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays();
            for (Display display : displays) {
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

    //Google Location
    protected static GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    private  LocationRequest mLocationRequest;

    // Constantes
    private long UPDATE_INTERVAL = 10000;
    private long FASTEST_INTERVAL = 2000;

    //conexion firebase
    private static Query posicionQuery1,posicionQuery2,queryCerca,qposicion;
    private static LatLng latLngActual;
    private static PosicionActual posicionActual,posicionActualCerca;
    private static Taxista taxista;
    private static RegistroTaxista registroTaxista;
    private static RespuestaSolicitud respuestaSolicitud;
    private static Solicitud solicitudActualizado;
    // checar conexion con el servidor
    private static DatabaseReference connectedRef,mDatabaseServPersonal;
    private static ValueEventListener listenerConexion,dbAeropuertoListener,dbPuentesListener,dbPeajeListener;
    private static Handler handlerLlamados,handlerAnother;
    private static Runnable runnableLlamado,runnableAnother;
    private static Llamados llamadosKm;
    /**
     * databasesTemporales and childTemp are parallel: entry j of childTemp is the listener added
     * to entry j of databasesTemporales, and limpiarTaxistas removes them in pairs.
     */
    private static List<DatabaseReference> databasesTemporales;
    private static List<ChildEventListener> childTemp;
    private static ChildEventListener childEventListenerListado;
    private static DatabaseReference mDatabaseConfiguracion,mDatabaseRegistro,mDatabasePosicionesTaxista;


    public static FirebaseStorage getFirebaseStorage(){
        return firebaseStorage;
    }
    private static boolean buscarChofer;
    /**
     * Requests high-accuracy fused updates only when fine or coarse location is granted; each
     * update just replaces latLngActual.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                mLocationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(UPDATE_INTERVAL)
                        .setFastestInterval(FASTEST_INTERVAL);
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                            }
                        });
            } catch (Exception exex) {
            }
        }
    }

    /**
     * Returns whether either location permission is granted, but reads the last known location in
     * every case; displayLocation catches whatever that read throws, and a null last location
     * leaves latLngActual unchanged.
     */
    protected boolean permisoLocation() {
        boolean status = false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            status = true;
        }

        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            latLngActual=new LatLng(mLastLocation.getLatitude(),mLastLocation.getLongitude());
        }

        return status;
    }

    private void displayLocation(){
        try{
            permisoLocation();
        } catch(Exception ex){}
    }

    /**
     * The client carries the location and Places APIs. onConnected first seeds latLngActual from
     * the last known location, then subscribes to updates; suspension and failure are ignored.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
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
                }).build();

    }

    private static Calendar calendario;
    private static Date fecha;

    public static FirebaseServicioClte getMain() {
        return main;
    }

    /**
     * Starts Running only when called with false and no worker thread is alive; correr is set to
     * true first so the new loop runs.
     */
    private void estadoConexion(boolean conexion) {
        if (!conexion) {
            try {
                correr = true;
                if (hilo == null || !hilo.isAlive()) {
                    running = new Running();
                    hilo = new Thread(running);
                    hilo.start();
                }
            } catch (Exception l) {

            }
        }
    }

    /**
     * Loops while correr is true. Each round in which a location is known requests a garbage
     * collection, then waits up to 60 s on the Runnable's own monitor, which the synchronized
     * block holds.
     */
    private final class Running implements Runnable {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void run() {
            synchronized (this) {
                while (correr) {
                    if(latLngActual != null){
                        try {
                            System.gc();
                            this.wait(60000);
                        }catch(Exception sd){}
                    }
                }
            }
        }
    }

    /**
     * Ends the current request locally: deletes actividades/<empresa>/<clientId>, detaches the
     * request and driver-position listeners, clears the request keys and the screen's request id,
     * then rebuilds the map listeners for vehicle type 1. A missing profile only skips the delete.
     */
    public static void limpiar(){
        try {
            dbPrimario.getReference("actividades").child(empresa).child(perfilCliente.getId()).removeValue();
        }catch (Exception e){}

        if(mDatabaseSolicitud != null && valueEventListenerSolicitud != null)
            mDatabaseSolicitud.removeEventListener(valueEventListenerSolicitud);

        if(mDatabasePosicion != null)
            mDatabasePosicion.removeEventListener(valueEventListenerPosicion);

        mDatabaseRespuesta = null;
        mDatabase = null;
        keyPush = null;
        HomePrincipalCliente.setIdSolicitud(null);
        limpiarTaxistas();
        posicionDeTaxistas(1);
    }

    /**
     * Cancels the pending timer steps of distribuirServicio and the second Handler task, then
     * drops the handlers; the callbacks of queries already sent still run.
     */
    public static void stopSolicitud(){
        if(handlerLlamados != null && runnableLlamado != null){
            handlerLlamados.removeCallbacks(runnableLlamado);
            handlerLlamados = null;
            runnableLlamado = null;
        }
        if(handlerAnother != null){
            handlerAnother.removeCallbacks(runnableAnother);
            runnableAnother = null;
            handlerAnother = null;
        }
    }

    /**
     * Offers the request to own-company drivers whose distance in km lies in [kmetraje,
     * kmetraje2]. llamadoInterno is the pass number from 1 to 4; 5 returns false at once, and any
     * other value returns true before the query answers. Each matching driver gets a
     * servPersonal/<empresa>/<driverKey>/<keyPush> entry.
     */
    private static boolean buscarChoferInterno(final SolicitudEnvia solicitudEnvia, final Double kmetraje, final Double kmetraje2, final int llamadoInterno){

        if(llamadoInterno == 5)
            return false;

        llamadosInternos = llamadoInterno;
        cambioInmediato=true;
        // llamados also rises on the immediate retries made from the callback, so those retries
        // also advance the step of the 5-second timer.
        llamados++;
        try {
        // Se comienza a buscar los choferes por km
        tiempoActual = Calendar.getInstance();
        // posiciones de las ultimas 12 horas
        tiempoActual.add(Calendar.MINUTE, -720);
        mDatabaseServPersonal = networkDatabase.getReference("ultimaPosicion").child(empresa);
        // startAt on fecha keeps only positions stamped within the last 720 minutes (12 hours);
        // tiempoActual is static, and buscarAfiliados reuses this cutoff.
        queryCerca = mDatabaseServPersonal.orderByChild("fecha").startAt(tiempoActual.getTime().getTime());
        queryCerca.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // With no recent positions at all, the pass number still advances with the band
                // [0, L1], so passes 1 to 4 cascade at once. Pass 4 also calls buscarAfiliados,
                // pass 5 ends the chain, and llamadosInternos is left at 4 afterwards.
                if(dataSnapshot.getChildrenCount() == 0){

                    llamadosInternos = 4;

                    if(llamadoInterno <= 4) {

                        if(llamadoInterno == 4)
                            buscarAfiliados(solicitudEnvia,0.0,llamadosKm.getL1());

                        buscarChoferInterno(solicitudEnvia,0.0,llamadosKm.getL1(),llamadoInterno + 1);

                    }
                }else{

                try {
                for (DataSnapshot datos : dataSnapshot.getChildren()) {
                    posicionActualCerca = datos.getValue(PosicionActual.class);
                    // Convertir kilometros de la solicitud
                    try {
                        // DistanciaEntre is tried first; if it throws, Location.distanceBetween
                        // fills the same array.
                        resultado = new float[1];
                        resultado[0] = DistanciaEntre.distanceBetween(new LatLng(solicitudEnvia.getLat(),solicitudEnvia.getLng()),new LatLng(posicionActualCerca.getLat(),posicionActualCerca.getLng()));

                    }catch (Exception ez){
                        Location.distanceBetween(solicitudEnvia.getLat(),solicitudEnvia.getLng(),posicionActualCerca.getLat(),posicionActualCerca.getLng(),resultado);
                    }
                    // Metres become km rounded to two decimals through String.format, which
                    // follows the default locale; the comma replacement turns '1,23' back into
                    // '1.23'. Example: 1234.5 m gives 1.2345, formatted as 1.23, which falls in a
                    // [0, 1.5] band.
                    floatCerca = Float.valueOf(String.format("%.2f", (Float.valueOf(resultado[0] / 1000))).replace(",", "."));

                    // Only drivers with estado 1 are offered. The first one in band clears
                    // cambioInmediato, which stops the immediate move to the next band below.
                    if((floatCerca >= kmetraje && floatCerca <= kmetraje2) && posicionActualCerca.getEstado() == 1) {

                            cambioInmediato=false;
                            ++copiados;

                        if(solicitudEnvia.getTipoVehiculo() == 1){
                              // A type-1 request also reaches drivers of types 2 and 3 (type 3
                              // only while keyPush is set); any other request type goes only to
                              // drivers of exactly that type.
                              if(posicionActualCerca.getTipo() == 1 || posicionActualCerca.getTipo() == 2 || ( posicionActualCerca.getTipo() == 3 && keyPush != null)){
                                  hpServPersonal = new HashMap<String,Object>();
                                  hpServPersonal.put("servicio_key",keyPush);
                                  hpServPersonal.put("empresa",solicitudEnvia.getEmpresa());
                                  hpServPersonal.put("fecha", ServerValue.TIMESTAMP );
                                  hpServPersonal.put("lat",solicitudEnvia.getLat());
                                  hpServPersonal.put("lng",solicitudEnvia.getLng());
                                  dbServPersonal = networkDatabase.getReference("servPersonal").child(empresa).child(datos.getKey());
                                  dbServPersonal.child(keyPush).setValue(hpServPersonal);
                              }
                        }else{
                            if(solicitudEnvia.getTipoVehiculo() == posicionActualCerca.getTipo() && keyPush != null){
                                hpServPersonal = new HashMap<String,Object>();
                                hpServPersonal.put("servicio_key",keyPush);
                                hpServPersonal.put("empresa",solicitudEnvia.getEmpresa());
                                hpServPersonal.put("fecha", ServerValue.TIMESTAMP );
                                hpServPersonal.put("lat",solicitudEnvia.getLat());
                                hpServPersonal.put("lng",solicitudEnvia.getLng());
                                dbServPersonal = networkDatabase.getReference("servPersonal").child(empresa).child(datos.getKey());
                                dbServPersonal.child(keyPush).setValue(hpServPersonal);
                            }
                        }
                    }
                }

                // When nobody is in band on passes 1 to 3, the next band is searched at once:
                // L1–L2, then L2–L3, then L3–L4. On pass 4 the search moves to other companies
                // within L1.
                if(cambioInmediato && llamadoInterno <= 4){

                    switch(llamadoInterno){
                        case 1:
                            buscarChoferInterno(solicitudEnvia,llamadosKm.getL1(),llamadosKm.getL2(),llamadoInterno + 1);
                            break;
                        case 2:
                            buscarChoferInterno(solicitudEnvia,llamadosKm.getL2(),llamadosKm.getL3(),llamadoInterno + 1);
                            break;
                        case 3:
                            buscarChoferInterno(solicitudEnvia,llamadosKm.getL3(),llamadosKm.getL4(),llamadoInterno + 1);
                            break;
                    }

                    if(cambioInmediato){

                        if(llamadoInterno == 4){
                            buscarAfiliados(solicitudEnvia,0.0,llamadosKm.getL1());
                        }

                    }
                }
                }catch (Exception e1){}

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        }catch (Exception e){

        }
        return true;
    }

    /**
     * Offers the request to drivers of every other company. The whole ultimaPosicion node is read,
     * each company child is queried for recent positions, and drivers with estado 1 within
     * [kmetraje, kmetraje2] km get a servPersonal entry under their own company. No vehicle-type
     * filter applies, and nothing is written while keyPush is null.
     */
    private static void buscarAfiliados(final SolicitudEnvia solicitudEnvia, final Double kmetraje, final Double kmetraje2){
        afiliacionEncontrada=0;
        llamados++;
        networkDatabase.getReference("ultimaPosicion").orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {

                    for (DataSnapshot datosPosicion : dataSnapshot.getChildren()) {

                        // tiempoActual must already be set, by buscarChoferInterno or
                        // posicionDeTaxistas; a later call to either moves the cutoff for queries
                        // not yet sent.
                        datosPosicion.getRef().orderByChild("fecha").startAt(tiempoActual.getTime().getTime()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.getValue() == null) return;
                                // The query snapshot's key is the company key, so the client's own
                                // company, already covered by buscarChoferInterno, is skipped.
                                if (!dataSnapshot.getKey().equals(empresa) && dataSnapshot.getValue() != null) {

                                    for (DataSnapshot datos : dataSnapshot.getChildren()) {
                                        posicionActualCerca = datos.getValue(PosicionActual.class);
                                        // Convertir kilometros de la solicitud
                                        try {
                                            resultado = new float[1];
                                            resultado[0] = DistanciaEntre.distanceBetween(new LatLng(solicitudEnvia.getLat(),solicitudEnvia.getLng()),new LatLng(posicionActualCerca.getLat(),posicionActualCerca.getLng()));
                                        }catch (Exception r){
                                            Location.distanceBetween(solicitudEnvia.getLat(), solicitudEnvia.getLng(), posicionActualCerca.getLat(), posicionActualCerca.getLng(), resultado);
                                        }

                                        floatCerca = Float.valueOf(String.format("%.2f", (Float.valueOf(resultado[0] / 1000))).replace(",", "."));
                                        if ((floatCerca >= kmetraje && floatCerca <= kmetraje2) && posicionActualCerca.getEstado() == 1) {
                                            ++afiliacionEncontrada;
                                            try {

                                                // Example: for a driver under ultimaPosicion/otra,
                                                // the parent path ends in '/otra', so the entry goes
                                                // to servPersonal/otra/<driverKey>/<keyPush>.
                                                if (keyPush != null) {
                                                    hpServPersonal = new HashMap<String, Object>();
                                                    hpServPersonal.put("servicio_key", keyPush);
                                                    hpServPersonal.put("empresa", solicitudEnvia.getEmpresa());
                                                    hpServPersonal.put("fecha", ServerValue.TIMESTAMP);
                                                    hpServPersonal.put("lat", solicitudEnvia.getLat());
                                                    hpServPersonal.put("lng", solicitudEnvia.getLng());

                                                    // la empresa del chofer es el ultimo segmento de la ruta del nodo padre
                                                    String empresaChofer = datos.getRef().getParent().toString().substring(datos.getRef().getParent().toString().lastIndexOf("/") + 1, datos.getRef().getParent().toString().length());
                                                    dbServPersonal = networkDatabase.getReference("servPersonal").child(empresaChofer).child(datos.getKey());
                                                    dbServPersonal.child(keyPush).setValue(hpServPersonal);
                                                }
                                            } catch (Exception q) {

                                            }
                                        }
                                    }

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Runs once the request has been written. It resets the counters, fixes the distance bands,
     * watches the request node for state changes, runs the first own-company pass for [0, L1] and
     * starts a timer that walks the remaining steps every 5 s. It needs mDatabase and keyPush from
     * enviarSolicitud; the Handler binds to the calling thread's Looper.
     */
    private static void distribuirServicio(final SolicitudEnvia solicitudEnvia) {
        cambioInmediato=true;
        copiados=0;
        llamados=0;
        llamadosInternos=0;
        if(configuracion==null){
            configuracion =new Configuracion();
            configuracion.setKm(0.5);
        }
        // L1 always comes from the configured km, replacing any L1 read from rangoDeLlamados.
        // Without configuration, L1 is 0.5 km. A company without rangoDeLlamados searches every
        // band within L1.
        if(llamadosKm == null)
            llamadosKm = new Llamados();
        llamadosKm.setL1(configuracion.getKm());
        // Example: with a configured km of 2 and no rangoDeLlamados ever read, L1 to L4 are all 2,
        // so the later own-company bands are [2, 2]. llamadosKm survives between requests, so the
        // L2 to L4 from an earlier read stay in use when the company node is now empty.
        if(llamadosKm.getL2() == null){
            llamadosKm.setL2(llamadosKm.getL1());
            llamadosKm.setL3(llamadosKm.getL1());
            llamadosKm.setL4(llamadosKm.getL1());
        }

            // escuchas los cambios del servicio
            mDatabaseSolicitud = mDatabase.child(keyPush);
            // Request-state listener. Estado 2 stops the search, then the answering driver is
            // loaded and tracked; estados 3 to 7 stop the search and pass the state to the map.
            // Both branches act only while the home screen exists and holds a request id.
            valueEventListenerSolicitud =
            mDatabaseSolicitud.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    try {
                        solicitudActualizado = dataSnapshot.getValue(Solicitud.class);
                    } catch(Exception ox){}

                    if (solicitudActualizado != null && solicitudActualizado.getEstado() == 2 && HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getIdSolicitud() != null) {
                        // se detiene la busqueda de choferes
                        stopSolicitud();
                        mDatabaseRespuesta = networkDatabase.getReference("respuesta").child(empresa);
                        // Responses are matched by id_solicitud equal to keyPush. For each one,
                        // the driver's record is read from choferesTemporales/<response
                        // company>/<unidad>, shown on the map at (0, 0) until a position arrives,
                        // and its ultimaPosicion node is then followed.
                        mDatabaseRespuesta.orderByChild("id_solicitud").equalTo(keyPush).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                try {
                                    for (DataSnapshot datos : dataSnapshot.getChildren()) {
                                        respuestaSolicitud = datos.getValue(RespuestaSolicitud.class);
                                        networkDatabase.getReference("choferesTemporales").child(respuestaSolicitud.getEmpresa()).child(String.valueOf(respuestaSolicitud.getUnidad())).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.getValue() != null) {
                                                    try {
                                                        registroTaxista = dataSnapshot.getValue(RegistroTaxista.class);
                                                        // agregamos la empresa
                                                        registroTaxista.setEmpresa(respuestaSolicitud.getEmpresa());

                                                        taxista = new Taxista();
                                                        taxista.setLat(0.0);
                                                        taxista.setLng(0.0);
                                                        taxista.setEstadoPosicion(respuestaSolicitud.getEstado());
                                                        // llenar objeto taxista.
                                                        taxista.setRegistroTaxista(registroTaxista);
                                                        HomePrincipalCliente.getFragmentMapaCliente().taxistaRecibido(taxista);

                                                    // The listener handle goes into static fields so
                                                    // that limpiar and cerrarApp can remove it.
                                                    mDatabasePosicion = networkDatabase.getReference("ultimaPosicion").child(respuestaSolicitud.getEmpresa()).child(taxista.getRegistroTaxista().getId());
                                                    valueEventListenerPosicion = mDatabasePosicion.addValueEventListener(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                            // Positions are forwarded only while keyPush is set,
                                                            // so cancelarSolicitud and setKeyPush silence this
                                                            // listener even before it is removed.
                                                            if (keyPush != null) {
                                                                posicionActual = dataSnapshot.getValue(PosicionActual.class);
                                                                HomePrincipalCliente.setPosicionTaxista(posicionActual);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {

                                                        }
                                                    });

                                                    }catch (Exception vc){
                                                        Log.e("SolicitudClteErr2",""+vc.getMessage());
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });

                                    }
                                } catch (Exception df) {
                                    Log.e("SolicitudClteErr",""+df.getMessage());
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }else if(solicitudActualizado != null && (solicitudActualizado.getEstado() >= 3 && solicitudActualizado.getEstado() <= 7) && HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getIdSolicitud() != null){
                        // El estado es 3 o mayor donde se toma en cuenta que el servicio ya se esta realizando
                        stopSolicitud();
                        try{
                            HomePrincipalCliente.getFragmentMapaCliente().estadoDelTaxista(solicitudActualizado.getEstado());
                            if(solicitudActualizado.getEstado() == 3){
                                if(HomePrincipalCliente.getHomePrincipal() == null)
                                mostrarNotificacion("Estatus de taxista","El taxista ya llego");
                                else{
                                    try {
                                        activo = true;
                                        // activo becomes true when the home activity has been
                                        // destroyed (API 18 and later) and stays true on older
                                        // versions, where only the notification is shown. With a
                                        // live activity and HomePrincipalTaxista present but
                                        // minimized, the beep is added.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                                            activo = HomePrincipalCliente.getHomePrincipal().isDestroyed();

                                        if (activo == false) {

                                            if(HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.isMinimizada()){
                                                mostrarNotificacion("Estatus de taxista","El taxista ya llego");
                                                soloSonido();
                                            }else
                                                mostrarNotificacion("Estatus de taxista","El taxista ya llego");

                                        } else {
                                            mostrarNotificacion("Estatus de taxista","El taxista ya llego");
                                        }
                                    } catch (Exception ez) {

                                    }
                                }
                            }
                        }catch (Exception r){
                            Log.e("Estado",""+r.getMessage());
                        }
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        //Buscar al chofer
        buscarChoferInterno(solicitudEnvia,0.0,llamadosKm.getL1(),1);
        // Trace with a match on the first pass: llamados is 1, and each 5 s tick runs one step
        // that raises it by one. Steps 1 to 3 run own-company bands L1–L2, L2–L3 and L3–L4; step 4
        // is bumped to 5; steps 5 to 8 run other companies over [0, L1], [L1, L2], [L2, L3] and
        // [L3, L4]. After the tick at step 8, llamados is 9 and the runnable is not posted again.
        handlerLlamados =new Handler();
        runnableLlamado = new Runnable() {
            @Override
            public void run() {

                // Step 4 has no case; bumping it to 5 sends the search straight from the
                // own-company passes to the other-company passes.
                if(llamados == 4)
                    llamados++;

                switch (llamados) {
                    case 1:
                        buscarChoferInterno(solicitudEnvia,llamadosKm.getL1(),llamadosKm.getL2(),llamadosInternos + 1);
                        break;
                    case 2:
                        buscarChoferInterno(solicitudEnvia,llamadosKm.getL2(),llamadosKm.getL3(),llamadosInternos + 1);
                        break;
                    case 3:
                        buscarChoferInterno(solicitudEnvia,llamadosKm.getL3(),llamadosKm.getL4(),llamadosInternos + 1);                        break;
                    case 5:
                        buscarAfiliados(solicitudEnvia,0.0,llamadosKm.getL1());
                        break;
                    case 6:
                        buscarAfiliados(solicitudEnvia,llamadosKm.getL1(),llamadosKm.getL2());
                        break;
                    case 7:
                        buscarAfiliados(solicitudEnvia,llamadosKm.getL2(),llamadosKm.getL3());
                        break;
                    case 8:
                        buscarAfiliados(solicitudEnvia,llamadosKm.getL3(),llamadosKm.getL4());
                        break;
                }


                // Reposting only while below 9 bounds the search; stopSolicitud or
                // cancelarSolicitud can end it earlier.
                if(llamados >= 9)
                    handlerLlamados.removeCallbacks(this);
                else
                    handlerLlamados.postDelayed(this, 1000 * 5);
            }
        };
        handlerLlamados.postDelayed(runnableLlamado,1000 * 5);

    }

    /**
     * Rebinds to an existing request, keyed empresaKey under solicitudes/<empresa>, with the
     * driver's record read from choferesTemporales/<empresaPendiente>. The first request value
     * seen while restaurado is false rebuilds the driver at the request's coordinates, hands it to
     * the map through restaurar and follows its position. No search or timer is started here.
     */
    public static void restaurarSolicitud(String empresaKey, final String empresaPendiente){
        mDatabase = networkDatabase.getReference("solicitudes").child(empresa);
        keyPush = empresaKey;
        restaurado = false;
        limpiarTaxistas();
        HomePrincipalCliente.setIdSolicitud(keyPush);

            // escuchas los cambios del servicio
        // in place of the listener the sent request (or an earlier restore) left
        if(mDatabaseSolicitud != null && valueEventListenerSolicitud != null)
            mDatabaseSolicitud.removeEventListener(valueEventListenerSolicitud);
        mDatabaseSolicitud = mDatabase.child(keyPush);
        valueEventListenerSolicitud =
                mDatabaseSolicitud.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    solicitudActualizado = dataSnapshot.getValue(Solicitud.class);
                } catch(Exception ox){}

                // Until restaurado turns true, every change re-runs the response lookup; after
                // that, the else branch only passes the state to the map.
                if (solicitudActualizado != null && !restaurado) {
                    mDatabaseRespuesta = networkDatabase.getReference("respuesta").child(empresa);
                    mDatabaseRespuesta.orderByChild("id_solicitud").equalTo(keyPush).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if(dataSnapshot.getValue() != null){
                                for (DataSnapshot datos : dataSnapshot.getChildren()) {
                                    respuestaSolicitud = datos.getValue(RespuestaSolicitud.class);
                                    // Only the first response found for this request is used.
                                    break;
                                }

                // Nos conectamos a la otra empresa para obtener los datos
                try {
                    networkDatabase.getReference("choferesTemporales").child(empresaPendiente).child(String.valueOf(respuestaSolicitud.getUnidad())).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if(dataSnapshot.getValue() != null){
                                registroTaxista = dataSnapshot.getValue(RegistroTaxista.class);
                                // agregamos la empresa
                                registroTaxista.setEmpresa(respuestaSolicitud.getEmpresa());

                                taxista = new Taxista();
                                taxista.setLat(solicitudActualizado.getLat());
                                taxista.setLng(solicitudActualizado.getLng());
                                taxista.setEstadoPosicion(respuestaSolicitud.getEstado());
                                // llenar objeto taxista.
                                taxista.setRegistroTaxista(registroTaxista);
                                HomePrincipalCliente.getFragmentMapaCliente().restaurar(taxista, solicitudActualizado);
                                restaurado = true;

                                // The driver's position is read under the response's company,
                                // which was copied into registroTaxista, while the record above
                                // came from empresaPendiente.
                                mDatabasePosicion = networkDatabase.getReference("ultimaPosicion").child(taxista.getRegistroTaxista().getEmpresa()).child(taxista.getRegistroTaxista().getId());
                                valueEventListenerPosicion = mDatabasePosicion.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if(keyPush != null){
                                            posicionActual =dataSnapshot.getValue(PosicionActual.class);
                                            HomePrincipalCliente.setPosicionTaxista(posicionActual);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                                estadoDelTaxistaRestaurado();

                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                } catch (Exception df) {

                }
                            }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }else if (solicitudActualizado != null) {
                    HomePrincipalCliente.getFragmentMapaCliente().estadoDelTaxista(solicitudActualizado.getEstado());
                }
}

        @Override
        public void onCancelled (DatabaseError databaseError){
                    }
                });
    }

    /**
     * Pushes the restored request's state to the map and notifies for estado 3. Here the beep
     * plays when HomePrincipalTaxista is absent or not minimized, the reverse of the live branch
     * in distribuirServicio; any exception is logged.
     */
    public static void estadoDelTaxistaRestaurado() {
        try {
            HomePrincipalCliente.getFragmentMapaCliente().estadoDelTaxista(solicitudActualizado.getEstado());

            if (solicitudActualizado.getEstado() == 3) {
                if (HomePrincipalCliente.getHomePrincipal() == null)
                    mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                else {
                    try {
                        activo = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            activo = HomePrincipalCliente.getHomePrincipal().isDestroyed();

                        if (activo == false) {
                            if(HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.isMinimizada()){
                                Log.e("Minimizado", "Si");
                                mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                            }else {
                                mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                soloSonido();
                            }
                        } else {
                            mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                        }
                    } catch (Exception ez) {

                    }
                }
            }
        } catch (Exception r) {
            Log.e("Estado", "" + r.getMessage());
        }
    }

    /**
     * Shows recent drivers of the given vehicle type from every company. After the old listeners
     * are removed, one child listener watches the company keys under ultimaPosicion, and each
     * company gets its own listener on positions from the last 12 hours. Added or changed
     * positions of a matching type go to taxistasCercas, keyed '<company>_<unidad>', for example
     * 'otra_12'.
     */
    public static void posicionDeTaxistas(final int tipoVehiculo) {

        dbPrimario = FirebaseDatabase.getInstance();

        if(empresa == null)
            return;

        FirebaseServicioClte.tipoVehiculo = tipoVehiculo;
        tiempoActual = Calendar.getInstance();
        // The cutoff is fixed at call time; the queries keep this startAt until the next call
        // rebuilds them.
        tiempoActual.add(Calendar.MINUTE, -720);

        // se conservan las listas para que limpiarTaxistas quite los listeners anteriores
        if(databasesTemporales == null)
            databasesTemporales = new ArrayList<>();
        if(childTemp == null)
            childTemp = new ArrayList<>();

        limpiarTaxistas();
        mDatabasePosicionesTaxista = dbPrimario.getReference("ultimaPosicion");
        childEventListenerListado = mDatabasePosicionesTaxista.orderByKey().addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final DatabaseReference ref = dataSnapshot.getRef();
                ChildEventListener childEventListener =
                ref.orderByChild("fecha").startAt(tiempoActual.getTime().getTime()).addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        if(dataSnapshot.getValue() != null) {
                            // The static tipoVehiculo is read when each event arrives, so a later
                            // call to this method changes the filter for any listener still
                            // attached.
                            if (dataSnapshot.getValue(PosicionActual.class).getTipo() == FirebaseServicioClte.tipoVehiculo) {
                                HomePrincipalCliente.taxistasCercas(dataSnapshot.getRef().getParent().getKey() + "_" + dataSnapshot.getValue(PosicionActual.class).getUnidad(), dataSnapshot.getValue(PosicionActual.class));
                            }
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        if(dataSnapshot.getValue() != null) {
                            if (dataSnapshot.getValue(PosicionActual.class).getTipo() == FirebaseServicioClte.tipoVehiculo) {
                                HomePrincipalCliente.taxistasCercas(dataSnapshot.getRef().getParent().getKey() + "_" + dataSnapshot.getValue(PosicionActual.class).getUnidad(), dataSnapshot.getValue(PosicionActual.class));
                            }
                        }
                    }

                    // Removals are ignored, so markers stay on the map until limpiarTaxistas
                    // clears it.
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
                // The reference and its listener are appended together, keeping the two lists
                // aligned for removal.
                databasesTemporales.add(ref);
                childTemp.add(childEventListener);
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
     * Clears the map markers when the home screen exists, then detaches the company-key listener
     * and every per-company listener. Before the first posicionDeTaxistas the lists are null and
     * only the markers are cleared; exceptions are logged.
     */
    public static void limpiarTaxistas(){
        try {
            // eliminas los taxistas del mapa
            if (HomePrincipalCliente.getHomePrincipal() != null)
                HomePrincipalCliente.limpiarTaxistasCerca();

            if (mDatabasePosicionesTaxista != null && databasesTemporales != null) {
                mDatabasePosicionesTaxista.removeEventListener(childEventListenerListado);
                for (int j = 0; j < databasesTemporales.size(); j++) {
                    databasesTemporales.get(j).removeEventListener(childTemp.get(j));
                }
                databasesTemporales.clear();
                childTemp.clear();
            }

        }catch(Exception y){
            Log.e("Taxista",""+y.getMessage());
        }

    }

    /**
     * Writes the given estado to the active request, stops the timer, detaches the request
     * listener and clears the request keys here and on the home screen. keyPush must still be set
     * when the update path is built, so it is cleared only after the write is issued.
     */
    public static void cancelarSolicitud(int estado) {
        // detener las busquedas pendientes
        if(handlerLlamados != null && runnableLlamado != null){
            handlerLlamados.removeCallbacks(runnableLlamado);
            handlerLlamados = null;
            runnableLlamado = null;
        }

        actualizarValor = new HashMap<String,Object>();
        actualizarValor.put("estado", estado);
        dbPrimario.getReference("solicitudes").child(empresa).child(keyPush).updateChildren(actualizarValor);

        keyPush = null;

        // Precondition: a request is active. mDatabaseSolicitud and the listener are dereferenced
        // without a null check.
        mDatabaseSolicitud.removeEventListener(valueEventListenerSolicitud);
        // mDatabase and mDatabaseRespuesta are dropped, so a new request starts again from
        // enviarSolicitud or restaurarSolicitud.
        mDatabaseRespuesta  = null;
        mDatabase = null;
        keyPush = null;
        HomePrincipalCliente.setIdSolicitud(null);

    }

    /**
     * Clearing keyPush alone silences the driver-position listeners, which check it, without
     * detaching anything.
     */
    public static void setKeyPush() {
        keyPush = null;
    }

    /**
     * Creates a request. The push key is generated locally, so keyPush is known before any write;
     * the map is then cleared, the rangoDeLlamados/<empresa> bands are read and the request is
     * written. Only a successful write sets the status label and the screen's request id and
     * starts distribuirServicio; a failed write or a cancelled read starts nothing, and keyPush
     * stays set.
     */
    public static void enviarSolicitud(final SolicitudEnvia solicitudEnvia) {
        // This value lasts only until distribuirServicio resets the counter to 0.
        llamados = 4;
        networkDatabase = FirebaseDatabase.getInstance();
        mDatabase = networkDatabase.getReference("solicitudes").child(empresa);
        keyPush = mDatabase.push().getKey();
        limpiarTaxistas();
        networkDatabase.getReference("configuracion").child("rangoDeLlamados").child(empresa).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue() != null)
                    llamadosKm = snapshot.getValue(Llamados.class);

                mDatabase.child(keyPush).setValue(solicitudEnvia).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()){

                            try {
                                // The label is set on the UI thread; a missing home screen or
                                // fragment is ignored.
                                HomePrincipalCliente.getHomePrincipal().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            HomePrincipalCliente.getFragmentMapaCliente().getLblEstadoSolicitud().setText("Buscando...");
                                        } catch (Exception xc) {

                                        }
                                    }
                                });
                            } catch (Exception ez1) {
                            }

                            HomePrincipalCliente.setIdSolicitud(keyPush);
                            distribuirServicio(solicitudEnvia);
                        }
                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Wipes the local client data, runs cerrarApp, signs out and stops the service. With reiniciar
     * true it also opens Inicio in a fresh task and ends the process; loginServidor calls it with
     * false.
     */
    private void autoCerrar(boolean reiniciar){
        // eliminar informacion del cliente ( DB local )
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            db.eliminarTipo();
            db.eliminarRegistros();
        } catch (Exception e) {

        } finally {
            try {
                db.cerrar();
            }catch (Exception ex){}
        }
        cerrarApp();
        // eliminamos la sesion
        try {
            FirebaseAuth.getInstance().signOut();
            FirebaseAuth.getInstance().signOut();
        }catch (Exception e){}
        try {
            main.stopSelf();
        }catch (Exception e){}
        if(reiniciar){
            Intent intent = new Intent(main, Inicio.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            main.startActivity(intent);
            System.exit(0);
        }
    }

    /**
     * Asks the server whether this client's session is still valid with a POST to
     * /api/login_clte.php whose reply carries cod. Cod 1 shows the server's msj and closes the
     * session through autoCerrar(false); any other code, or a network error, leaves everything as
     * it is.
     */
    private void loginServidor(){
        try {
            Controles.ssl();
            StringRequest postRequest = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/login_clte.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsons = new JSONObject(response);
                                int code = jsons.getInt("cod");

                                switch (code) {
                                    case 1:
                                        msj = jsons.getString("msj");
                                        Toast.makeText(main, "" + msj, Toast.LENGTH_LONG).show();
                                        autoCerrar(false);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                Log.e("perfilJs", "" + e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<String, String>();
                            params.put("ln", "2");
                            params.put("tp", "1");

                        try {
                            // If perfilCliente is null, the first profile read throws, so only ln,
                            // tp and emp are sent.
                            params.put("emp", empresa);
                            params.put("uid", perfilCliente.getId());
                            params.put("dgtr", String.valueOf(perfilCliente.getId_rem()));
                            params.put("mmui", perfilCliente.getIdmei());
                            params.put("ndd", perfilCliente.getEmail());
                        }catch (Exception ce){}

                    return params;
                }
            };
            Volley.newRequestQueue(main).add(postRequest);
        }catch(Exception ew){

        }
    }

    /**
     * Holds the same configuration listener object as valueEventListenerConfiguracion.
     */
    private static ValueEventListener dbListenerConfig;

    public static GoogleApiClient getGoogleApiClient(){
        return mGoogleApiClient;
    }

    /**
     * Shutdown path: deletes the local tariff types, detaches the tariff, connection,
     * configuration, driver-position and request listeners, takes the database offline and reports
     * the token with tip 0 and an empty uid. Each group has its own try, so one failure does not
     * skip the rest. The token report goes over HTTP through Volley, so going offline first does
     * not block it.
     */
    public static void cerrarApp(){
        // poner modo desconectado la comunicacion con el servidor.
        // eliminar listeners, tokens, etc
        //===========================================
        try{
            DataBaseLocal db = null;
            try {
                db = new DataBaseLocal(main);
                db.abrir();
                db.eliminarTipoDeTarifarios();
            }catch (Exception e){

            }finally {
                try {
                    db.cerrar();
                }catch (Exception ax){

                }
            }

            if(dbPuentes != null && dbPuentesListener != null)
                dbPuentes.removeEventListener(dbPuentesListener);
            if(dbPeajes != null && dbPeajeListener != null)
                dbPeajes.removeEventListener(dbPeajeListener);
            if(dbAeropuertos != null && dbAeropuertoListener != null)
                dbAeropuertos.removeEventListener(dbAeropuertoListener);

        }catch(Exception e){}

        // cerrar listener
        try {
            if(connectedRef != null && listenerConexion != null)
                connectedRef.removeEventListener(listenerConexion);
        }catch (Exception ex){}

        // cerrar listener de configuracion
        try{
            if(valueEventListenerConfiguracion != null)
                if(mDatabaseConfiguracion != null)
                    mDatabaseConfiguracion.removeEventListener(valueEventListenerConfiguracion);
        }catch(Exception e){}

        // cerrar mdatabaseposicion
        try {
            if (valueEventListenerPosicion != null)
                if (mDatabasePosicion != null) {
                    mDatabasePosicion.removeEventListener(valueEventListenerPosicion);
                    valueEventListenerPosicion = null;
                    mDatabasePosicion = null;
                }

            // The configuration listener is removed a second time through dbListenerConfig, and
            // only this block clears those two references.
            if (mDatabaseConfiguracion != null)
                if (dbListenerConfig != null) {
                    mDatabaseConfiguracion.removeEventListener(dbListenerConfig);
                    mDatabaseConfiguracion = null;
                    dbListenerConfig = null;
                }

            if (valueEventListenerSolicitud != null)
                if (mDatabase != null) {
                    mDatabaseSolicitud.removeEventListener(valueEventListenerSolicitud);
                    valueEventListenerSolicitud = null;
                    mDatabase = null;
                }

            if (dbPrimario != null)
                dbPrimario.goOffline();

        }catch(Exception ex){}
        // actualizar token
        try {
            actualizarToken("0","");
        }catch(Exception ew){}
}

    /**
     * Disconnects the location client, drops the cached user and deletes the app cache directory
     * before main is cleared; after that, static helpers that use main have no Context until the
     * next start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
        // eliminar la sesion de firebase
        firebaseUser = null;
        try{
        deleteCache(main);
        }catch(Exception e){}
        // getMain tells others whether the client service runs (FirebaseIDService's tip)
        main = null;
    }
    /**
     * Errors are swallowed, and the result of deleteDir is not checked.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);

        } catch (Exception e) {}
    }
    /**
     * Deletes depth-first, children before their directory, and stops at the first failure with
     * false, leaving the remaining entries. A null or missing path returns false, and the given
     * directory itself is deleted too; a listing that comes back null throws, which deleteCache
     * catches.
     */
    public static boolean deleteDir(File dir) {
        if(dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if(!success) {
                    return false;
                }
            }
            return dir.delete();

        } else if(dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Null until the first location arrives from permisoLocation or the update listener.
     */
    public static LatLng getLatLngActual() {
        return latLngActual;
    }

    /**
     * With true, reconnects location and rebuilds the driver listeners for the current vehicle
     * type; with false, only disconnects the location client and leaves the driver listeners in
     * place.
     */
    public static void gps(boolean llamarGoogle){

        if(llamarGoogle) {
            if(mGoogleApiClient != null)
                mGoogleApiClient.connect();
            try {
                posicionDeTaxistas(tipoVehiculo);
            } catch (Exception f) {
            }
        }else{
            if(mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
        }
    }

    /**
     * Reports this device's Firebase instance ID token to /api/dvs.php: tip 1 with the client id
     * at start, tip 0 with an empty uid from cerrarApp. emp is recomputed from the resource the
     * same way as empresa, so it does not depend on that field being set; the reply and any errors
     * are ignored.
     */
    private static void actualizarToken(final String disponible, final String uid){
        try {
            Controles.ssl();
            StringRequest postRequest = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/dvs.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
            ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tn", FirebaseInstanceId.getInstance().getToken());
                params.put("uid",uid);
                params.put("tip", disponible);
                params.put("emp", main.getResources().getString(R.string.empresa).replace(".com",""));

                return params;
            }
        };
        Volley.newRequestQueue(main).add(postRequest);
            }catch(Exception sx){

        }
    }

       public static FirebaseDatabase getNetworkDatabase(){
        return networkDatabase;
    }

    public static void enviarChat(JSONObject objectJSON){
    }


}
