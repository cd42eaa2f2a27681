package com.pelnevex.lauet;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modelo.DataBaseLocal;
import modelo.Factura;
import modelo.MensajeChat;
import modelo.MontoTarifario;
import modelo.PerfilCliente;
import modelo.RespuestaSolicitud;
import modelo.RespuestaSolicitudEnvia;
import modelo.Solicitud;
import modelo.SolicitudEnvia;
import modelo.TarifaAdicional;

import org.json.JSONObject;

import servidor.AsyncTaskGeolocalizacion;
import servidor.MarcarPuntosDinamico;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.animation.AnimationUtils;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import servicio.FirebaseServicioTaxista;
import android.support.v4.widget.DrawerLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import control.Parametros;
import android.support.annotation.NonNull;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import control.Controles;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import control.DistanciaEntre;
import modelo.Distancia;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import modelo.ServicioPersonalizado;
import servidor.KmYtiempo;
import java.util.Locale;
import android.provider.Settings;

/**
 * Support-library fragment whose screen state, Firebase references and background tasks all live
 * in instance fields. The static fields are the exception: they are shared by every instance and
 * outlive any single one.
 *
 * This is the driver's map screen. It walks through the lifecycle of a request: offer and
 * countdown, accept or reject, arrival, boarding, trip with stops, finish, and rating the client.
 * Labels on buttons double as state in several places.
 *
 * Driver-side map fragment that shows an incoming service offer, tracks its state in Firebase, and
 * launches turn-by-turn navigation.
 *
 * EL FRANMENT PRINCIPLA DEL MENU DEL TAXISTA
 *
 * Map fragment for the driver. It accepts a service request and reacts when the response for that
 * request names this driver or another one.
 *
 * Map screen for the driver's current request. Each solicitud state (2 to 6) sets the action
 * button text, the markers and the step bar of linea, punto and carrito views.
 *
 * Driver map fragment that takes incoming service requests, shows the received-client panel with
 * marker, route, distance and time, and watches the service chat. Nearly every method uses
 * homePrincipalTaxista, so setHomePrincipalTaxista must be called before any of them.
 */
public class FragmentMapaTaxista extends Fragment {
    /**
     * Route task built again each time a route is drawn: for the pickup leg, from the taxi marker
     * to the client, and for the trip leg, from the pickup to the destination. Each instance is
     * executed once on the thread pool.
     */
    private MarcarPuntosDinamico marcarPuntosDinamico;
    private boolean permiso = false;
    /**
     * Beep player. It stays non-null only while a beep plays, so a message that arrives mid-beep
     * does not start a second one.
     */
    private MediaPlayer mp;
    private Button btnParada, btnConfirmar,
            btnEnviar, btnEstado,
            btnRechazarServicio, btnCancelarRelevo;
    private ImageView btnTarjeta, btnEfectivo;
    private ImageButton btnGps, btnMasOpciones, btnAceptarServicio, imgLlamar;
    private ImageView imgViewMenu;
    private ImageView img_chat_op;
    private TextView txtNombreTaxista, txtUnidad, txtTiempo, txtDistanciaN, txtTiemoN, punto1, punto2, punto3, punto4, punto5, txtTiempoRecorrido,
            txtKm, txtKmRecorrido, txtMontoTotal, txtParadaRecorrida, linea2, linea3, linea4, linea5, txtTMetro, txtSector,
            lblRecogerDestino, lblBordeEstilo, txtMonto, txtFacturado, txtDescontado, txtDireccion, linea1;
    private Marker markerTaxistaTemp;
    private MarkerOptions markerOptionsPuntoA, markerOptionsPuntoB, markerOptionsTaxistaTemp;
    private Marker markerPuntoA, markerPuntoB;
    private static boolean screenOn = false;
    /**
     * Used only by mostrarNotificacion, which acquires the lock and releases it at once to light
     * the screen for a chat message.
     */
    private static PowerManager.WakeLock screenLock;
    /**
     * tempKeyServicio and tempEmpresaServ hold the request key and company that the server check
     * returns with estatus 2, for the alert button that restores that request. keyParada,
     * keyCalificacion and keyFactura hold the push keys of the last stop, rating and invoice
     * written; keyFactura is used again to detach the payment listener.
     */
    private String tempKeyServicio, tempEmpresaServ, keyParada, keyCalificacion, keyFactura, txtSectorTemp, direccionTerminada;
    /**
     * Offer timeout task. It is set while an offer panel is up and cleared by accept, reject, the
     * reset and the switch to the client panel.
     */
    private TiempoNuevoServicio tiempoNuevoServicio;
    private boolean bTiempoVerificacion;
    /**
     * Invoice as last read back by the payment-method listener; only its metodo is used.
     */
    private Factura factura;
    private LinearLayout lyoutServicioFinalizado, lyout_cliente_recibido, lyoutSinConexion, lyoutParada, lyoutKilometaje, lyoutIcoRelevo,
            lyoutOpciones, lyoutCalificacion, lyoutIcollamarClte, lyoutIcoChatClte;
    /**
     * Set on the first vibration and nulled when the beep finishes, so vibration also happens once
     * per beep.
     */
    private Vibrator vibrador;
    /**
     * Scratch maps for Firebase writes. actualizarValor carries the request's estado on acceptance
     * and later the end coordinates and address in servicioFinalizado; actividades is rebuilt for
     * each activity entry.
     */
    private HashMap<String, Object> hpFactura, hpParada, actualizarValor, actividades, latLngSolicitud, envioDeCalificacion;
    /**
     * empresa is the driver's company key used as a path segment. tiempoEnServicio is the service
     * clock's last HH:MM:SS text, taken when the trip ends and stored as the invoice duration.
     * tiempoEspera is the running total of stop time, written every second by AsynTaskParada and
     * set to 00:00:00 when a trip starts.
     */
    private String empresa, tiempoEnServicio, tiempoEspera;
    /**
     * Number of stop records under the request, read just before the invoice is written; it is
     * stored and shown, and multiplied by zero in the amounts.
     */
    private long cantidadParada;
    /**
     * valueEventListenerFactura watches the invoice's payment method. It is attached with
     * addValueEventListener and detached with removeEventListener using this same instance.
     */
    private ValueEventListener valueEventListenerDbSolicitud, valueEventListenerFactura;
    /**
     * Copy of the driver profile that is written under choferesTemporales when a request is
     * accepted.
     */
    private Map<String, Object> mapDbTemporal;
    private DatabaseReference mDatabaseParada, mDatabaseFactura, mDatabaseVerificar, dbSolicitud, mDatabaseChat, dbPerfilTemporal, mDatabaseCliente,
            mDatabaseEnviarResp, mDatabaseCalificacion, mDatabaseTarifario;
    private String msj;
    private MensajeChat mensajeChat;
    /**
     * solicitud is the request this screen is working on. While it is null there is no offer or
     * trip on screen, and nuevoServicio takes a new offer only then. solicitudVerificar is not
     * read in the code here.
     */
    private Solicitud solicitud, solicitudVerificar;
    private SolicitudEnvia solicitudEnvia;
    private ChildEventListener childEventListenerChat, childEventListenerTarifario;
    /**
     * Handed to each MarcarPuntosDinamico together with the map; both are nulled, along with the
     * client marker, before the trip leg is drawn.
     */
    private static Polyline polyline;
    private static PolylineOptions polylineOptions;
    private PerfilCliente perfilCliente;
    private DecimalFormat df;
    /**
     * latFin and lngFin hold the trip's end position and are reset to 0 at the start of
     * servicioFinalizado. kmInt is the billed distance rounded to one decimal in
     * aplicarFacturacion.
     */
    private double latFin = 0.0, lngFin = 0.0, kmInt;
    private TextView montoTarifa, kmTarifa;
    private static Address address;
    private List<Address> addresses;
    private Geocoder geocoder;
    /**
     * resultadoRecorrido is the billed distance in km: the larger of the activity's measured
     * distance and the straight line from pickup to end. descuento is the promo discount, zeroed
     * for each invoice, and montoAdicionales sums the extra fees kept in the local DB.
     */
    private float floatCerca, resultadoRecorrido, calcularTarifa, descuento, montoAdicionales;
    private MontoTarifario montoTarifario;
    /**
     * One-slot array for the straight-line distance, first in meters and then in km.
     */
    private float[] resultado;
    private String duracionKm, tiempoString;
    private String keyRespuesta;
    private TextView txtParada;
    private int tiempoVerificacion;
    private AssetFileDescriptor afd;
    private TextView lblEstatus, lblContMsg, lblMensaje;
    private Fragment mapa;
    private ImageView carrito1, carrito2, carrito3, carrito4, carrito5, imgViewUbicacion, imgViewServAnonino, imgNuevoMensaje;
    private Button btnAceptarRelevo, btnAceptarAlerta, btnAceptarTarifario;
    /**
     * calificacion is the 1 to 5 star rating sent for the client; contadorMsj is the unread count
     * parsed back from lblContMsg.
     */
    private int calificacion, contadorMsj;
    private static int unidad;
    private ImageView imgEstrellaCal1, imgEstrellaCal2, imgEstrellaCal3, imgEstrellaCal4, imgEstrellaCal5;
    private EditText txtNotaCalificacion;
    private Animation animation;
    private RelativeLayout lyout_nuevo_servicio;
    private ChildEventListener respListener;
    private RespuestaSolicitud respuestaSolicitud;
    private RespuestaSolicitudEnvia respuestaSolicitudEnvia;
    private Uri gmmIntentUri;
    private Intent mapIntent, intentChat, intentChatOP, activityNotificacion;
    private Bundle extras;
    private double calculo, precioBase, precioStand;
    private static Marker markerCliente;
    /**
     * These map objects are static, so they are shared by all instances of this fragment and
     * survive its recreation. They are cleared when a trip is closed, cancelled or handed over.
     */
    private static MarkerOptions moCliente;
    private CharSequence notiContenido, notiTitulo, notiTemp;
    private Notification notification;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private static DisplayManager dm;
    private static PowerManager pm;
    /**
     * dialogViewRelevo is shared by the walk-up, call and hand-over confirmations, and
     * dialogViewXmlAlerta by the one-button alerts. Each is nulled by its dismiss listener, and a
     * non-null value stops a second dialog of the same kind from opening.
     */
    private Dialog dialogInfoNoti, dialogViewXmlAlerta, dialogViewRelevo, dialogTarifario, dialogCerrarTarifa;
    private View viewInfoNoti, viewXmlAlerta, viewRelevo, viewXmlTarifario;
    private DataBaseLocal dataBaseLocal, db;
    private JSONObject jsonObjectEstadoChofer, jsonObjectPromo;
    /**
     * Countdown step of the circular bar, 0 to 60. The UI thread writes 60 to stop the counting
     * thread, which is why the field is volatile.
     */
    private volatile int progresoStatus;
    /**
     * Delay before accept is enabled, read in seconds from the configuration and turned into
     * milliseconds.
     */
    private int timerAceptar;
    /**
     * handlerAceptar enables accept after the delay, handlerDialog closes infoNoti after 5 s,
     * handlerVerificacion holds the 60 s accept watchdog, and handlerDefaultServicio runs the 3 s
     * delayed reset.
     */
    private Handler handlerAceptar, handlerDialog, handlerVerificacion, handlerDefaultServicio;
    private Runnable runnableAceptar, runnableDialog, runnableVerificacion, runnableDefaultServicio;
    private AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
    private AsynTaskParada asynTaskParada;
    private AsynTaskTiempoServicio asynTaskTiempoServicio;
    /**
     * Driver state on this screen. 1 shows as ACTIVO and 9, read from the local DB, as INACTIVO; 2
     * to 5 follow the trip from assignment to service. It gates the client-cancel alert and the
     * offer timeout.
     */
    private int estadoTaxista;
    private FragmentMapaTaxista main;
    /**
     * pdCancellerServicio posts the 15 s give-up for the walk-up request made by servicioAnonimo;
     * keyPush is that request's push key.
     */
    private Handler pdCancellerServicio;
    private String keyPush;
    /**
     * Route points reloaded from the local DB when a trip in state 5 is restored; getRutas hands
     * out an empty list instead of null.
     */
    private ArrayList<LatLng> rutas;
    private ArrayList<TarifaAdicional> tarifaAdicionales;
    /**
     * Static, so the inflated view outlives a fragment instance; onCreateView detaches it from any
     * previous parent before inflating again.
     */
    private static View rootView;
    protected LayoutInflater padre;
    protected ViewGroup viewGroupPadre;
    private ViewGroup parent;

    // Conteo del progressBar.
    private ProgressBar mProgress;
    private Runnable progressRunnableServicio;
    /**
     * The counting thread loops only while it is the thread stored here, so replacing or nulling
     * this field stops an older counter.
     */
    private volatile Thread threadProgreso;
    /**
     * progressDialogAceptar covers the accept check, progressDialogPago the finishing write and
     * pricing, and progressDialogAnonimo the walk-up request. Each dismiss listener nulls its
     * field, and the first two are created only while their field is null.
     */
    private ProgressDialog progressDialogAceptar, progressDialogPago, progressDialogAnonimo;
    /**
     * Pricing watchdog, started when the finishing write completes; aplicarFacturacion cancels it
     * once the summary is filled in.
     */
    private AsyntaskTiempoTarifario asyntaskTiempoTarifario;

    /**
     * Host activity used for dialogs, the map, resources, system services and starting activities.
     */
    private HomePrincipalTaxista homePrincipalTaxista;

    /**
     * Inflates the screen, binds the views and their listeners, reads the company key, and then
     * reads the stored driver state from the local DB to set the status label. A failure inside
     * the large try block skips the rest of that block, but the DB read and label after it still
     * run.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        main = this;


        padre = layoutInflater;
        viewGroupPadre = container;
        // These defaults apply before the local DB read below: a rating of 1 if no star is
        // tapped, and state 1 if the read fails.
        calificacion =1;
        estadoTaxista=1;
        // A view can have only one parent, so the previous static view is detached from its old
        // container first.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflation throws, rootView keeps the previous, now detached, view and the bindings
        // below use it.
        try {
            rootView = layoutInflater.inflate(R.layout.activity_maps_taxista, container, false);
        }
        catch (Exception ex){

        }

        // The offer's distance and time fields are set by nuevoServicio and put back by
        // setDefaultSolicitud to the Parametros defaults.
        txtDistanciaN = (TextView) rootView.findViewById(R.id.txtDistanciaN);
        txtTiemoN = (TextView) rootView.findViewById(R.id.txtTiemoN);

        if (this.homePrincipalTaxista != null) {
            // The company key is the string resource with ".com" removed; "demo.com" becomes
            // "demo". It stays null when the host activity is null, and it is used as a path
            // segment under paradas and choferesTemporales.
            empresa = this.homePrincipalTaxista.getResources().getString(R.string.empresa).replace(".com", "");
        }

        // Unread counter for the operator chat; contadorMensaje adds to it and tapping the chat
        // icon resets it.
        lblContMsg=(TextView)rootView.findViewById(R.id.lblContMsg);

        img_chat_op = (ImageView)rootView.findViewById(R.id.img_chat_op);
        // The counter is cleared before the activity starts, so it reads 0 even if the start fails
        // and is only logged.
        img_chat_op.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contadorMensaje(0);
                try{
                    intentChatOP = new Intent(homePrincipalTaxista, SimpleTabsActivity.class);
                    homePrincipalTaxista.startActivity(intentChatOP);
                }
                catch (Exception e){
                    Log.e("ErrorActivity", ""+e.getMessage());
                }

            }
        });

        // Circular countdown for an offer, stepped once a second up to 60 by threadProgreso in
        // nuevoServicio.
        mProgress =(ProgressBar)rootView.findViewById(R.id.circularProgressbarChofer);



        imgViewServAnonino = (ImageView)rootView.findViewById(R.id.imgViewServAnonino);
        // Walk-up service. After a yes, the button hides and servicioAnonimo creates a request for
        // this driver; the button returns if that request gives up after 15 s, and the reset shows
        // it again too.
        imgViewServAnonino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogViewRelevo is null whenever no two-button confirmation is open, because
                // onDismiss nulls it, so a tap while one is open does nothing.
                if (dialogViewRelevo == null) {
                    viewRelevo = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                    ((TextView) viewRelevo.findViewById(R.id.lblAlerta)).setText("Nuevo servicio");
                    lblMensaje = (TextView) viewRelevo.findViewById(R.id.lblMensaje);
                    lblMensaje.setText("Desea continuar con el nuevo servicio?");

                    btnAceptarRelevo = (Button) viewRelevo.findViewById(R.id.btnAceptar);
                    btnAceptarRelevo.setText("Si");
                    btnAceptarRelevo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogViewRelevo.dismiss();
                            imgViewServAnonino.setVisibility(View.INVISIBLE);
                            servicioAnonimo();
                        }
                    });

                    btnCancelarRelevo = (Button) viewRelevo.findViewById(R.id.btnCancelar);
                    btnCancelarRelevo.setText("No");
                    btnCancelarRelevo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogViewRelevo.dismiss();
                        }
                    });
                    dialogViewRelevo = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);

                    dialogViewRelevo.setContentView(viewRelevo);
                    dialogViewRelevo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogViewRelevo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialogViewRelevo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogViewRelevo = null;
                        }
                    });
                    // Not cancelable, so the only ways out are the two buttons; both dismiss,
                    // which frees the shared field.
                    dialogViewRelevo.setCancelable(false);
                    dialogViewRelevo.show();
                }

            }
        });



        lyoutSinConexion = (LinearLayout)rootView.findViewById(R.id.lyoutSinConexion);

        imgViewUbicacion = (ImageView)rootView.findViewById(R.id.imgViewUbicacion);
        // Recenters the map on the driver through the activity's miUbicacion.
        imgViewUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 homePrincipalTaxista.miUbicacion();
            }
        });

        // Payment-method highlights: the chosen one gets the estilo_chat_perfil background and the
        // other gets none. The invoice's metodo listener, habilitarComentario and the rating
        // button set them.
        btnTarjeta=(ImageView)rootView.findViewById(R.id.btnTarjeta);
        btnEfectivo=(ImageView)rootView.findViewById(R.id.btnEfectivo);


        imgNuevoMensaje=(ImageView)rootView.findViewById(R.id.imgNuevoMensaje);
        // Badge shown when a chat message arrives while the chat is minimized. Tapping it opens
        // the chat for the current request and clears the badge and the activity's notifications.
        imgNuevoMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The chat is keyed by the request id as subCanal and by the request's company, so
                // it needs a non-null solicitud; tipo 1 and the driver id go along as extras.
                intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                // SINGLE_TOP reuses a chat screen already at the top of the stack instead of
                // opening a second one.
                intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                extras = new Bundle();
                extras.putString("canal", "servicios");
                extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                extras.putString("empresa", solicitud.getEmpresa());
                extras.putInt("tipo", 1);
                extras.putString("idUsuario", FirebaseServicioTaxista.getPerfil().getId());
                intentChat.putExtras(extras);
                startActivity(intentChat);
                imgNuevoMensaje.setVisibility(View.INVISIBLE);
                HomePrincipalTaxista.eliminarNotificaciones();
            }
        });
        txtTMetro = (TextView)rootView.findViewById(R.id.txtTMetro);

        lyoutIcoChatClte = (LinearLayout)rootView.findViewById(R.id.lyoutIcoChatClte);
        // Chat shortcut in the options panel. It first fires the options button, the same toggle
        // that closes the panel when it is open, then opens the chat with the same extras as the
        // badge.
        lyoutIcoChatClte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMasOpciones.callOnClick();
                imgNuevoMensaje.setVisibility(View.INVISIBLE);
                intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                extras = new Bundle();
                extras.putString("canal", "servicios");
                extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                extras.putString("empresa", solicitud.getEmpresa());
                extras.putInt("tipo", 1);
                extras.putString("idUsuario", FirebaseServicioTaxista.getPerfil().getId());
                intentChat.putExtras(extras);
                startActivity(intentChat);

            }
        });

        imgLlamar = (ImageButton)rootView.findViewById(R.id.imgLlamar);
        // Call button: asks for confirmation, then dials the client from perfilCliente. Failures,
        // such as no profile loaded yet or no call permission, are only printed.
        imgLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homePrincipalTaxista.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogViewRelevo == null) {
                            viewRelevo = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                            lblMensaje = (TextView) viewRelevo.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("Desea continuar con la llamada?");

                            btnAceptarRelevo = (Button) viewRelevo.findViewById(R.id.btnAceptar);
                            btnAceptarRelevo.setText("Si");
                            btnAceptarRelevo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewRelevo.dismiss();
                                    try {
                                        // Dashes, dots and spaces are removed before the number
                                        // becomes a tel: URI, so "12-34.56 78" becomes
                                        // "tel:12345678". ACTION_CALL dials straight away instead
                                        // of opening the dialer.
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + perfilCliente.getTelefono().replace("-", "").replace(".", "").replace(" ", ""))));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            btnCancelarRelevo = (Button) viewRelevo.findViewById(R.id.btnCancelar);
                            btnCancelarRelevo.setText("No");
                            btnCancelarRelevo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewRelevo.dismiss();
                                }
                            });
                            dialogViewRelevo = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                            dialogViewRelevo.setContentView(viewRelevo);
                            dialogViewRelevo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogViewRelevo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            dialogViewRelevo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogViewRelevo = null;
                                }
                            });
                            dialogViewRelevo.setCancelable(false);
                            dialogViewRelevo.show();
                        }
                    }
                });
            }
        });

        lyoutIcollamarClte = (LinearLayout)rootView.findViewById(R.id.lyoutIcollamarClte);
        // Call entry in the options panel. It works like the call button, but it fires the options
        // toggle first and shows infoNoti when the call cannot be made.
        lyoutIcollamarClte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homePrincipalTaxista.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogViewRelevo == null) {
                            viewRelevo = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                            lblMensaje = (TextView) viewRelevo.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("Desea continuar con la llamada?");

                            btnAceptarRelevo = (Button) viewRelevo.findViewById(R.id.btnAceptar);
                            btnAceptarRelevo.setText("Si");
                            btnAceptarRelevo.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(View v) {
                                    dialogViewRelevo.dismiss();
                                    btnMasOpciones.callOnClick();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + perfilCliente.getTelefono().replace("-", "").replace(".", "").replace(" ", ""))));
                                    } catch (Exception ex) {
                                        infoNoti("No se pudo realizar la llamada.");
                                    }
                                }
                            });

                            btnCancelarRelevo = (Button) viewRelevo.findViewById(R.id.btnCancelar);
                            btnCancelarRelevo.setText("No");
                            btnCancelarRelevo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewRelevo.dismiss();
                                }
                            });
                            dialogViewRelevo = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                            dialogViewRelevo.setContentView(viewRelevo);
                            dialogViewRelevo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogViewRelevo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            dialogViewRelevo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogViewRelevo = null;
                                }
                            });
                            dialogViewRelevo.setCancelable(false);
                            dialogViewRelevo.show();
                        }
                    }
                });
            }
        });

        // lblEstatus shows ACTIVO or INACTIVO from the stored driver state; getLblEstatus hands it
        // to the activity.
        lblEstatus = (TextView)rootView.findViewById(R.id.lblEstatus);
        lyoutKilometaje = (LinearLayout)rootView.findViewById(R.id.lyoutKilometaje);
        // lyoutParada, with txtParada and btnParada, takes the place of the km and time panel
        // while a trip is in service; txtParada shows the running service time.
        lyoutParada = (LinearLayout)rootView.findViewById(R.id.lyoutParada);
        lblBordeEstilo = (TextView)rootView.findViewById(R.id.lblBordeEstilo);
        txtParada = (TextView)rootView.findViewById(R.id.txtParada);
        btnParada = (Button)rootView.findViewById(R.id.btnParada);
        // The button label is the state. "Parada" pauses the service clock and starts the stop
        // clock; "Continuar" does the reverse and records the stop in Firebase.
        btnParada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Compared in lower case, so "Parada" and "parada" both match.
                    if (btnParada.getText().toString().toLowerCase().equals("parada")) {
                        btnParada.setText("Continuar");
                        // Stopping a clock takes both steps: setCorrer(false) ends its loop and
                        // cancel(true) interrupts its one-second sleep. The field is then nulled
                        // so the old task is not used again.
                        asynTaskTiempoServicio.setCorrer(false);
                        asynTaskTiempoServicio.cancel(true);
                        asynTaskTiempoServicio = null;
                        asynTaskParada = new AsynTaskParada();
                        // The stop clock resumes from tiempoEspera, the total of earlier stops on
                        // this trip, so stops add up; "00:02:15" gives 0 h, 2 min and 15 s. If
                        // tiempoEspera is null, the split throws and the catch drops the rest.
                        asynTaskParada.setHora(Integer.parseInt(tiempoEspera.split(":")[0]));
                        asynTaskParada.setMin(Integer.parseInt(tiempoEspera.split(":")[1]));
                        asynTaskParada.setSeg(Integer.parseInt(tiempoEspera.split(":")[2]));
                        asynTaskParada.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        btnParada.setText("Parada");
                        asynTaskParada.setCorrer(false);
                        asynTaskParada.cancel(true);
                        asynTaskParada = null;
                        asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                        asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                        // The service clock resumes from the text it last wrote to txtParada, so
                        // time spent stopped is not counted as service time.
                        asynTaskTiempoServicio.setHora(Integer.parseInt(txtParada.getText().toString().split(":")[0]));
                        asynTaskTiempoServicio.setMin(Integer.parseInt(txtParada.getText().toString().split(":")[1]));
                        asynTaskTiempoServicio.setSeg(Integer.parseInt(txtParada.getText().toString().split(":")[2]));
                        asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                        // A stop is recorded when driving resumes, under
                        // paradas/<empresa>/<request id>/<push key>, with the total stop time so
                        // far, the current position and a server timestamp. aplicarFacturacion
                        // later counts these children.
                        mDatabaseParada = FirebaseDatabase.getInstance().getReference("paradas").child(empresa);
                        keyParada = mDatabaseParada.push().getKey();
                        hpParada = new HashMap<String, Object>();
                        hpParada.put("tiempo", tiempoEspera);
                        hpParada.put("lat", HomePrincipalTaxista.getLatLngActual().latitude);
                        hpParada.put("lng", HomePrincipalTaxista.getLatLngActual().longitude);
                        hpParada.put("hora", ServerValue.TIMESTAMP);
                        mDatabaseParada.child(HomePrincipalTaxista.getIdSolicitud()).child(keyParada).setValue(hpParada);

                    }
                }catch (Exception ex){

                }
            }
        });
        // Heading above the address: "Recoger Aquí" on the way to the pickup and "Destino" once a
        // destination leg is drawn.
        lblRecogerDestino = (TextView)rootView.findViewById(R.id.lblRecogerDestino);

        // Every binding from here to the end of the block shares one try. The first exception
        // silently stops all later findViewById and listener setup; for example, a failure reading
        // the user email for txtUnidad leaves every view bound after it unset.
        try {
            // Step bar. Each linea passed turns barra_inferior, the punto views switch between
            // punto_vacio and punto_lleno, and one carrito icon is made visible for the current
            // stage; states 3, 4 and 5 light up to the second, third and fourth positions.
            linea1 = (TextView)rootView.findViewById(R.id.linea1);
            linea2 = (TextView)rootView.findViewById(R.id.linea2);
            linea3 = (TextView)rootView.findViewById(R.id.linea3);
            linea4 = (TextView)rootView.findViewById(R.id.linea4);
            linea5 = (TextView)rootView.findViewById(R.id.linea5);

            punto1 = (TextView)rootView.findViewById(R.id.punto1);
            punto2 = (TextView)rootView.findViewById(R.id.punto2);
            punto3 = (TextView)rootView.findViewById(R.id.punto3);
            punto4 = (TextView)rootView.findViewById(R.id.punto4);
            punto5 = (TextView)rootView.findViewById(R.id.punto5);

            carrito1 = (ImageView)rootView.findViewById(R.id.carro1);
            carrito2 = (ImageView)rootView.findViewById(R.id.carro2);
            carrito3 = (ImageView)rootView.findViewById(R.id.carro3);
            carrito4 = (ImageView)rootView.findViewById(R.id.carro4);
            carrito5 = (ImageView)rootView.findViewById(R.id.carro5);

            // Star 1 never changes image, so every rating is at least 1. Tapping star n sets
            // calificacion to n, fills stars 2 to n and empties the rest.
            imgEstrellaCal1 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal1);
            imgEstrellaCal1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 1;
                    try {
                        // Both branches set the same images; the branch for older APIs goes
                        // through getDrawable and setImageDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));

                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            imgEstrellaCal2 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal2);
            imgEstrellaCal2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 2;
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));


                        } else {

                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            imgEstrellaCal3 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal3);
            imgEstrellaCal3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 3;
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));

                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            imgEstrellaCal4 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal4);
            imgEstrellaCal4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 4;
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));


                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            imgEstrellaCal5 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal5);
            imgEstrellaCal5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 5;
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));

                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_llena);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            txtUnidad = (TextView)rootView.findViewById(R.id.txtUnidad);
            // The unit label is the part of the signed-in email before "@", so name@domain shows
            // "name".
            txtUnidad.setText(this.homePrincipalTaxista.getFirebaseUser().getEmail().split("@")[0]);


            // Summary panel shown after pricing, with km, time, stops, billed, discount and total
            // amounts.
            lyoutServicioFinalizado = (LinearLayout)rootView.findViewById(R.id.lyoutServicioFinalizado);
            txtNombreTaxista = (TextView)rootView.findViewById(R.id.txtNombreTaxista);

            txtKmRecorrido = (TextView)rootView.findViewById(R.id.txtKmRecorrido);
            txtTiempoRecorrido = (TextView)rootView.findViewById(R.id.txtTiempoRecorrido);
            txtParadaRecorrida = (TextView)rootView.findViewById(R.id.txtParadaRecorrida);

            txtFacturado = (TextView)rootView.findViewById(R.id.txtFacturado);
            txtDescontado = (TextView)rootView.findViewById(R.id.txtDescontado);
            txtMonto = (TextView)rootView.findViewById(R.id.txtMonto);
            txtMontoTotal = (TextView)rootView.findViewById(R.id.txtMontoTotal);

            btnConfirmar = (Button)rootView.findViewById(R.id.btnConfirmar);
            // Disables itself and opens the rating panel through habilitarComentario, so a second
            // tap cannot reopen it before the rating is sent.
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnConfirmar.setEnabled(false);
                    habilitarComentario();
                }
            });

            lyoutCalificacion = (LinearLayout)rootView.findViewById(R.id.lyoutCalificacion);
            txtNotaCalificacion = (EditText)rootView.findViewById(R.id.txtNotaCalificacion);
            btnEnviar = (Button)rootView.findViewById(R.id.btnEnviar);
            // Sends the rating and returns the screen to waiting for offers. It writes the rating,
            // clears the request and the static map objects, resets the screen, drops the
            // additional fees and the payment listener, and deletes the driver's temporary node.
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm is disabled by its own tap and by "Finalizar Servicio"; it is
                    // re-enabled here once a rating has been sent.
                    btnConfirmar.setEnabled(true);
                    // BTN GRUPO DE FORMA DE PAGO
                    try {
                        // Puts the payment highlight back on card for the next trip's summary.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackgroundDrawable(null);
                        }
                        else {
                            btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackground(null);
                        }
                    }catch (Exception e){}

                    try{
                        // The rating entry carries the driver uid, the 1 to 5 score, the free-text
                        // note, the request id and a server timestamp.
                        envioDeCalificacion = new HashMap<String,Object>();
                        envioDeCalificacion.put("id_taxista",homePrincipalTaxista.getFirebaseUser().getUid());
                        envioDeCalificacion.put("calificacion",calificacion);
                        envioDeCalificacion.put("comentario",txtNotaCalificacion.getText().toString());
                        envioDeCalificacion.put("solicitud_id",HomePrincipalTaxista.getIdSolicitud());
                        envioDeCalificacion.put("fecha", ServerValue.TIMESTAMP);

                        // The rating goes to calificaciones/<empresa of the
                        // request>/taxista_a_cliente/<client user id>/<push key>. This needs
                        // solicitud, so it must run before solicitud is cleared below. Moving the
                        // reset above it makes getEmpresa throw, the catch only logs, and the
                        // rating is not written.
                        mDatabaseCalificacion = FirebaseServicioTaxista.getNetworkDatabase().getReference("calificaciones").child(solicitud.getEmpresa()).child("taxista_a_cliente").child(solicitud.getIdUsuario());
                        keyCalificacion = mDatabaseCalificacion.push().getKey();
                        mDatabaseCalificacion.child(keyCalificacion).setValue(envioDeCalificacion);

                    }catch (Exception ex){
                        Log.e("Comentario",""+ex.getMessage());
                    }

                    FirebaseServicioTaxista.setActividades();
                    solicitud=null;
                    // Clearing the static client marker and route lets the next setLyoutCliente
                    // build them again.
                    moCliente = null;
                    markerCliente = null;
                    polylineOptions = null;
                    polyline = null;

                    // limpiarLineas and limpiarTaximetro clear the activity's route lines and
                    // meter, and the meter label is zeroed here too.
                    homePrincipalTaxista.limpiarLineas();
                    homePrincipalTaxista.limpiarTaximetro();
                    txtTMetro.setText("0.0");
                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                    // Resets at once rather than after 3 s. In the finishing paths the client
                    // panel is already hidden by now, so the reset does not treat this as a client
                    // cancellation.
                    setDefaultSolicitud(false);
                    FirebaseServicioTaxista.listaNegra();
                    FirebaseServicioTaxista.limpiarColas();
                    // Finishing a trip passes 20 here, and so does the accept dialog's 60 s
                    // timeout; rejecting an offer passes 70.
                    FirebaseServicioTaxista.recibirNuevoServicio(20);
                    FirebaseServicioTaxista.limpiarTarifas();


                    // The driver state is reset to 1, which the switch in onCreateView shows as
                    // "ACTIVO".
                    estadoTaxista=1;
                    try {
                        dataBaseLocal= new DataBaseLocal(homePrincipalTaxista);
                        dataBaseLocal.abrir();
                        // Additional fees are kept in the local DB for one trip; deleting them
                        // means the next invoice starts with none. The open and close are wrapped
                        // so a DB error does not stop the reset.
                        dataBaseLocal.eliminarTarifarioAdicional();
                    }
                    catch (Exception e){

                    }
                    finally {
                        try {
                            dataBaseLocal.cerrar();
                        }
                        catch (Exception er){

                        }
                    }

                    try {
                        mDatabaseTarifario.removeEventListener(childEventListenerTarifario);
                        mDatabaseTarifario =null;
                    } catch (Exception er) {
                    }
                    try {
                        // Detaches the payment-method listener from the same path it was attached
                        // to, factura/<empresa>/<keyFactura>. If no invoice was written, the
                        // reference or key is null and the catch skips this step.
                        mDatabaseFactura.child(keyFactura).removeEventListener(valueEventListenerFactura);
                        mDatabaseFactura = null;
                    } catch (Exception er) {
                    }




                    try {
                        // Deletes the copy of the driver profile that aceptarSolicitud wrote under
                        // choferesTemporales/<empresa>/<unit>.
                        FirebaseServicioTaxista.getNetworkDatabase().getReference("choferesTemporales").child(empresa).child(String.valueOf(FirebaseServicioTaxista.getPerfil().getUnidad())).removeValue();
                    } catch (Exception ey) {
                    }

                    // Recenters the map on the driver for the next offer.
                    homePrincipalTaxista.miUbicacion();
                }
            });

            txtKm = (TextView)rootView.findViewById(R.id.txtKm);
            txtTiempo = (TextView)rootView.findViewById(R.id.txtTiempo);
            imgViewMenu = (ImageView)rootView.findViewById(R.id.img_menu);
            imgViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homePrincipalTaxista.desplegarMenu();
                }
            });

            // Offer panel. TiempoNuevoServicio and verificarServicioDeEntrada check its visibility
            // to tell whether an offer is on screen.
            lyout_nuevo_servicio = (RelativeLayout) rootView.findViewById(R.id.lyout_nuevo_servicio);
            // Pulse played on the accept button while an offer waits; the accept tap and the reset
            // clear it.
            animation = AnimationUtils.loadAnimation(homePrincipalTaxista, R.anim.anim_btn_principal);

            btnAceptarServicio = (ImageButton) rootView.findViewById(R.id.btnAceptarServicio);
            // Accept: stops the offer timeout, locks both buttons and shows a blocking progress
            // dialog. The real work starts in onShow, with a server check through verificarStatus
            // and a 60 s watchdog.
            btnAceptarServicio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The timeout has to stop first, or it could reset the offer while the
                    // acceptance is still being checked.
                    if (tiempoNuevoServicio != null) {
                        tiempoNuevoServicio.setCorrer(false);
                        tiempoNuevoServicio.setTiempo(0);
                        tiempoNuevoServicio.cancel(true);
                        tiempoNuevoServicio = null;

                    }

                    btnAceptarServicio.setEnabled(false);
                    btnRechazarServicio.setEnabled(false);
                    btnAceptarServicio.clearAnimation();

                    // A null field means no accept check is running, so a second tap cannot start
                    // another one.
                    if (progressDialogAceptar == null) {
                        progressDialogAceptar = new ProgressDialog(homePrincipalTaxista);
                        progressDialogAceptar.setMessage("Procesando.. Por favor espere.");

                        progressDialogAceptar.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                try {
                                    // With estatus 1 the server's reply goes on to
                                    // aceptarSolicitud. If solicitud is null the check is skipped,
                                    // but the watchdog below is still armed.
                                    verificarStatus(FirebaseServicioTaxista.getKeyTemporalSolicitud(), solicitud.getEmpresa());
                                } catch (Exception ef) {
                                }

                                handlerVerificacion = new Handler();
                                runnableVerificacion = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (progressDialogAceptar != null && progressDialogAceptar.isShowing()) {
                                                progressDialogAceptar.dismiss();
                                                try {
                                                    if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing()) {
                                                        dialogViewXmlAlerta.dismiss();
                                                    }
                                                } catch (Exception exg) {

                                                }

                                                setDefaultSolicitud(false);
                                                FirebaseServicioTaxista.listaNegra();
                                                FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                handlerVerificacion.removeCallbacks(runnableVerificacion);
                                                handlerVerificacion = null;
                                                runnableVerificacion = null;


                                            }
                                        } catch (Exception ey) {

                                        }
                                    }
                                };

                                // The watchdog fires after 60000 ms, which is 60 s. If the accept
                                // dialog is still showing then, the request is treated as
                                // unconfirmed: the dialog is closed, the request cleared and the
                                // driver returned to receiving. If anything dismisses the dialog
                                // earlier, onDismiss removes the watchdog.
                                handlerVerificacion.postDelayed(runnableVerificacion, 60000);
                            }
                        });

                        progressDialogAceptar.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Any dismissal, by success, cancellation or the watchdog itself,
                            // removes the pending watchdog so it cannot fire later.
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                progressDialogAceptar = null;
                                if (handlerVerificacion != null)
                                    handlerVerificacion.removeCallbacks(runnableVerificacion);
                            }
                        });
                        progressDialogAceptar.setCancelable(false);
                        try {
                            progressDialogAceptar.show();
                        } catch (Exception efg) {

                        }

                    }
                }
            });

            btnGps = (ImageButton) rootView.findViewById(R.id.btnGps);
            // Hands navigation to Google Maps: to the destination marker if one is drawn,
            // otherwise to the pickup.
            btnGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpsGoogle();
                }
            });
            lyout_cliente_recibido = (LinearLayout) rootView.findViewById(R.id.lyout_cliente_recibido);
            txtDireccion = (TextView) rootView.findViewById(R.id.txtDireccion);
            txtSector = (TextView) rootView.findViewById(R.id.txtSector);
            btnEstado = (Button) rootView.findViewById(R.id.btnEstado);
            // The label picks what to send: "Estoy aqui" sends 3, "Abordar" 4 and "Iniciar
            // Servicio" 5, while "Finalizar Servicio" finishes the trip. The button is disabled
            // first; habilitarBtnEstado, btnEstadoError, setLyoutCliente, the reset and pricing
            // are the places here that enable it again.
            btnEstado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without a request id, control passes to HomePrincipalTaxista.resetear;
                        // the label check below still runs.
                        if (HomePrincipalTaxista.getIdSolicitud() == null) {
                            HomePrincipalTaxista.resetear();
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        if (btnEstado.getText().toString().toLowerCase().equals("estoy aqui")) { //Y me encuentro aqui
                            btnEstado.setEnabled(false);
                            FirebaseServicioTaxista.enviarEstadoAlCliente(3);
                        } else if (btnEstado.getText().toString().toLowerCase().equals("abordar")) { // he abordado
                            btnEstado.setEnabled(false);
                            FirebaseServicioTaxista.enviarEstadoAlCliente(4);
                        } else if (btnEstado.getText().toString().toLowerCase().equals("iniciar servicio")) {
                            btnEstado.setEnabled(false);
                            FirebaseServicioTaxista.enviarEstadoAlCliente(5);
                        } else if (btnEstado.getText().toString().toLowerCase().equals("finalizar servicio")) {
                            btnEstado.setEnabled(false);
                            // Confirm is locked too, so the summary cannot be confirmed until
                            // aplicarFacturacion enables it after pricing.
                            btnConfirmar.setEnabled(false);
                            finalizarServicio();
                        }
                    } catch (Exception fg) {
                    }

                }
            });

            lyoutOpciones = (LinearLayout)rootView.findViewById(R.id.lyoutOpciones);
            btnMasOpciones = (ImageButton)rootView.findViewById(R.id.btnMasOpciones);
            // Toggles the options panel between GONE and VISIBLE, sliding it up or down and
            // swapping the plus and minus icons. Other code closes the panel by firing this button
            // while the panel is VISIBLE.
            btnMasOpciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lyoutOpciones.getVisibility() == View.GONE) {
                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista,R.anim.hacia_arriba));
                        lyoutOpciones.startLayoutAnimation();

                        lyout_cliente_recibido.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista,R.anim.hacia_arriba));
                        lyout_cliente_recibido.startLayoutAnimation();

                        lyoutOpciones.setVisibility(View.VISIBLE);


                        try{
                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_menos));
                        }catch (Exception ex){}

                    } else {
                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista,R.anim.hacia_abajo));
                        lyoutOpciones.startLayoutAnimation();


                        try{
                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_mas));
                        }catch (Exception ex){}


                        lyoutOpciones.setVisibility(View.GONE);
                    }
                }
            });

            lyoutIcoRelevo =(LinearLayout)rootView.findViewById(R.id.lyoutIcoRelevo);
            // Hand-over: after confirmation, relevo hides the client panel and sends state 7.
            lyoutIcoRelevo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogViewRelevo == null) {
                                viewRelevo = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                                lblMensaje = (TextView) viewRelevo.findViewById(R.id.lblMensaje);
                                lblMensaje.setText("Seguro que quiere relevar el servicio?");

                                btnAceptarRelevo = (Button) viewRelevo.findViewById(R.id.btnAceptar);
                                btnAceptarRelevo.setText("Si");
                                btnAceptarRelevo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogViewRelevo.dismiss();
                                        relevo();
                                    }
                                });

                                btnCancelarRelevo = (Button) viewRelevo.findViewById(R.id.btnCancelar);
                                btnCancelarRelevo.setText("No");
                                btnCancelarRelevo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogViewRelevo.dismiss();
                                    }
                                });
                                dialogViewRelevo = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                                dialogViewRelevo.setContentView(viewRelevo);
                                dialogViewRelevo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialogViewRelevo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                dialogViewRelevo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogViewRelevo = null;
                                    }
                                });
                                dialogViewRelevo.setCancelable(false);
                                dialogViewRelevo.show();
                            }
                        }
                    });
                }
            });

            btnRechazarServicio = (Button) rootView.findViewById(R.id.btnRechazarServicio);
            // Reject: stops the offer timeout, resets the screen, calls listaNegra and waits for
            // the next offer with 70 instead of 20.
            btnRechazarServicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tiempoNuevoServicio != null) {
                        tiempoNuevoServicio.setCorrer(false);
                        tiempoNuevoServicio.setTiempo(0);
                        tiempoNuevoServicio.cancel(true);
                        tiempoNuevoServicio = null;

                    }
                    setDefaultSolicitud(false);
                    FirebaseServicioTaxista.listaNegra();
                    FirebaseServicioTaxista.recibirNuevoServicio(70);
                }
            });
        }catch (Exception ex){

        }


        try {
            // The stored driver state replaces the default of 1 set above. If the local DB fails,
            // the state stays 1.
            db= new DataBaseLocal(homePrincipalTaxista);
            db.abrir();
            // getEstado returns the state saved in the local DB.
            estadoTaxista = db.getEstado();
        }
        catch (Exception e){

        }
        finally {
            try {
                db.cerrar();
            }
            catch (Exception er){

            }
        }

        // Only states 1 and 9 set the label; any other state leaves whatever text the layout or an
        // earlier call put there. State 9 also takes the default Firebase instance offline.
        switch (estadoTaxista){
            case 1:
                lblEstatus.setText("ACTIVO");
                break;
            case 9:
                /*Ejecutar codigo para desconectar firebase*/
                try{
                    if(FirebaseDatabase.getInstance()!=null){
                        FirebaseDatabase.getInstance().goOffline();
                    }
                }catch (Exception oe){

                }
                lblEstatus.setText("INACTIVO");
                break;
        }

        return rootView;
    }

    /**
     * A closed screen no longer follows its offered request; the next screen (and the service)
     * handle it.
     */
    @Override
    public void onDestroy() {
        // Removes the offer listener only if nuevoServicio attached one and no reset has removed
        // it yet.
        if (dbSolicitud != null && valueEventListenerDbSolicitud != null)
            dbSolicitud.removeEventListener(valueEventListenerDbSolicitud);
        super.onDestroy();
    }


    /**
     * Shows an incoming offer with its distance and time, starts the countdowns and watches the
     * request node for cancellation or assignment. kmServ and tiempo are only displayed; later
     * work reads the stored solicitud.
     */
    public void nuevoServicio(final Solicitud nuevaSolicitud, final float kmServ, final String tiempo) {
        // solicitud is set before the UI work is posted, so an offer that arrives in between is
        // dropped by this check instead of replacing the one on screen.
        if (solicitud == null) {
            solicitud = nuevaSolicitud;
            homePrincipalTaxista.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Records that this driver was shown the offer, under
                        // notifiServicios/<empresa>/<request id>/<driver id>, with name, photo,
                        // vehicle type, unit, a server timestamp and estado 1. A failure is only
                        // logged.
                        actividades = new HashMap<String, Object>();
                        actividades.put("chofer", FirebaseServicioTaxista.getPerfil().getNombre() + " " + FirebaseServicioTaxista.getPerfil().getApellido());
                        actividades.put("foto", FirebaseServicioTaxista.getPerfil().getUrlFoto());
                        actividades.put("tipoVehiculo", FirebaseServicioTaxista.getPerfil().getTipoDeVehiculo());
                        actividades.put("unidad",FirebaseServicioTaxista.getPerfil().getUnidad());//unidad
                        actividades.put("fecha", ServerValue.TIMESTAMP);
                        actividades.put("estado", 1);

                        FirebaseServicioTaxista.getNetworkDatabase().getReference("notifiServicios").child(homePrincipalTaxista.getResources().getString(R.string.empresa).replace(".com", "")).child(HomePrincipalTaxista.getIdSolicitud()).child(FirebaseServicioTaxista.getPerfil().getId()).updateChildren(actividades);
                    }catch (Exception ex){
                        Log.e("Noti",""+ex.getMessage());
                    }
                    try {
                        txtDistanciaN.setText("" + kmServ);
                        txtTiemoN.setText("" +tiempo);
                    } catch (Exception ex) {

                    }
                    // Reject works at once; accept waits for the configured delay below.
                    btnAceptarServicio.setEnabled(false);
                    btnRechazarServicio.setEnabled(true);
                    txtSector.setText(solicitud.getSector());
                    try {
                        btnAceptarServicio.startAnimation(animation);

                    } catch (Exception e) {

                    }
                    // The map is frozen and the drawer locked shut while the offer is up;
                    // setDefaultSolicitud undoes both.
                    homePrincipalTaxista.desabilitarMapa();
                    //desabilitar manu
                    homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    //hacer visible solicitud
                    lyout_nuevo_servicio.setVisibility(View.VISIBLE);
                    //tiempo para nuevo servicio
                    tiempoNuevoServicio = new TiempoNuevoServicio();
                    tiempoNuevoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // A delay of 0, a missing configuration or a failed read enables accept at
                    // once. Otherwise the seconds become milliseconds, so 5 becomes 5000, and a
                    // runnable enables the button after that delay.
                    timerAceptar = 0;
                    try {

                        if (FirebaseServicioTaxista.getConfiguracion() != null) {
                            timerAceptar = FirebaseServicioTaxista.getConfiguracion().getTiempoAceptacion();
                        }

                    } catch (Exception ex) {
                        timerAceptar = 0;
                    }
                    if (timerAceptar == 0) {
                        btnAceptarServicio.setEnabled(true);
                    } else {
                        //milisegundos
                        timerAceptar = (timerAceptar * 1000);
                        //hiloPrincipal
                        handlerAceptar = new Handler();
                        runnableAceptar = new Runnable() {
                            public void run() {
                                btnAceptarServicio.setEnabled(true);
                                //detener manjador
                                handlerAceptar.removeCallbacks(runnableAceptar);
                            }
                        };
                        //crear tiempo
                        handlerAceptar.postDelayed(runnableAceptar, timerAceptar);
                    }
                    // The bar's maximum is 60 and the thread adds 1 a second, so it fills in about
                    // 60 s, the same span as the offer timeout.
                    progresoStatus = 0;
                    try {
                        mProgress.setProgress(0);   // Main Progress
                        mProgress.setSecondaryProgress(60); // Secondary Progress
                        mProgress.setMax(60); // Maximum Progress
                        //Drawable
                        mProgress.setProgressDrawable(homePrincipalTaxista.getResources().getDrawable(R.drawable.prgress_bar_circulo));

                        // Each offer starts a new thread that counts progresoStatus up to 60. An
                        // interrupted sleep is ignored and the count continues while the thread
                        // is the current offer's.
                        threadProgreso = new Thread(new Runnable() {
                            public void run() {
                                // Update the progress bar
                                while (progresoStatus < 60 && threadProgreso == Thread.currentThread()) {
                                    progresoStatus += 1;
                                    mProgress.setProgress(progresoStatus);
                                    try {
                                        Thread.sleep(1000);// sleep for 1 Second
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        });
                        threadProgreso.start();
                    } catch (Exception ex) {
                        Log.e("ErrorProg", "" + ex.getMessage());
                    }
                    // Watches solicitudes/<request company>, ordered by key and limited to the
                    // temporary key, so each snapshot holds at most that one request. The listener
                    // stays attached until setDefaultSolicitud, the estatus 2 alert or onDestroy
                    // removes it.
                    dbSolicitud = FirebaseServicioTaxista.getNetworkDatabase().getReference("solicitudes").child(nuevaSolicitud.getEmpresa());
                    valueEventListenerDbSolicitud= dbSolicitud.orderByKey().equalTo(FirebaseServicioTaxista.getKeyTemporalSolicitud()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // A null value means the request node is absent, and nothing happens.
                            if (snapshot.getValue() != null) {
                                // This local solicitud hides the field: it is the copy just read,
                                // and only its estado is used.
                                Solicitud solicitud = null;
                                for (DataSnapshot tx : snapshot.getChildren()) {
                                    solicitud = tx.getValue(Solicitud.class);
                                    break;
                                }
                                // Estado 0 is treated as a cancellation, estado 2 checks which
                                // driver got the request, and estado 8 resets; other values are
                                // ignored.
                                switch (solicitud.getEstado()) {
                                    case 0:
                                        try {
                                            // The acceptance's respuesta listener is detached so
                                            // it cannot claim a request that was cancelled.
                                            if (mDatabaseEnviarResp != null && respListener != null) {
                                                mDatabaseEnviarResp.removeEventListener(respListener);
                                            }
                                        } catch (Exception ex) {

                                        }
                                        if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing()) {
                                            try {
                                                dialogViewXmlAlerta.dismiss();
                                                dialogViewXmlAlerta = null;
                                            } catch (Exception ex) {

                                            }
                                        }
                                        //si esta en espera para aceite
                                        if (progressDialogAceptar != null && progressDialogAceptar.isShowing()) {
                                            try {
                                                progressDialogAceptar.dismiss();
                                            } catch (Exception ex) {

                                            }
                                            // msj is a field that the posted runnable reads, so it
                                            // is set before posting.
                                            msj = "Servicio cancelado.";
                                            homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (dialogViewXmlAlerta == null) {
                                                        viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                        lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                        lblMensaje.setText(msj);
                                                        btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                        btnAceptarAlerta.setText("Aceptar");
                                                        btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // The alert's button performs the reset, so the
                                                                // driver sees the cancellation before the offer
                                                                // panel closes.
                                                                dialogViewXmlAlerta.dismiss();
                                                                //remover
                                                                setDefaultSolicitud(false);
                                                                FirebaseServicioTaxista.listaNegra();
                                                                FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                            }
                                                        });
                                                        dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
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
                                            });
                                        } else {
                                            setDefaultSolicitud(false);
                                            FirebaseServicioTaxista.listaNegra();
                                            FirebaseServicioTaxista.recibirNuevoServicio(20);
                                        }
                                        break;
                                    case 2:
                                        //BUSCAR Q EL CHOFER HAYA SIDO DOCILIDO
                                        FirebaseServicioTaxista.getNetworkDatabase().getReference("respuesta").child(solicitud.getEmpresa()).orderByChild("id_solicitud").equalTo(FirebaseServicioTaxista.getKeyTemporalSolicitud()).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {
                                                if (snapshot.getValue() != null) {
                                                    RespuestaSolicitud respuestaSolicitud = null;
                                                    for (DataSnapshot tx : snapshot.getChildren()) {
                                                        respuestaSolicitud = tx.getValue(RespuestaSolicitud.class);
                                                        // The temporary key is compared again because it may
                                                        // have changed since the query was issued.
                                                        if (!respuestaSolicitud.getId_taxista().equals(FirebaseServicioTaxista.getPerfil().getId()) && FirebaseServicioTaxista.getKeyTemporalSolicitud() != null && FirebaseServicioTaxista.getKeyTemporalSolicitud().equals(tx.getValue(RespuestaSolicitud.class).getId_solicitud())) {

                                                            // The "asignado a otra unidad" alert is shown only
                                                            // while this driver is still waiting on the accept
                                                            // dialog.
                                                            if (progressDialogAceptar != null && progressDialogAceptar.isShowing()) {
                                                                try {
                                                                    progressDialogAceptar.dismiss();
                                                                } catch (Exception ex) {

                                                                }
                                                                msj = "Servicio asignado a otra unidad..";
                                                                homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (dialogViewXmlAlerta == null) {
                                                                            viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                                            lblMensaje.setText(msj);
                                                                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                                            btnAceptarAlerta.setText("Aceptar");
                                                                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    dialogViewXmlAlerta.dismiss();

                                                                                    //remover
                                                                                    setDefaultSolicitud(false);
                                                                                    FirebaseServicioTaxista.listaNegra();
                                                                                    FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                                                }
                                                                            });
                                                                            dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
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
                                                                });
                                                            } else {
                                                                //swtear el solicitud
                                                                if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing()) {
                                                                    dialogViewXmlAlerta.dismiss();
                                                                }
                                                                //remover
                                                                setDefaultSolicitud(false);
                                                                FirebaseServicioTaxista.listaNegra();
                                                                FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                            }
                                                        }
                                                        // only the first response is checked
                                                        break;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        break;
                                    case 8:
                                        // Estado 8 drops the offer with no message.
                                        if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing()) {
                                            dialogViewXmlAlerta.dismiss();
                                        }
                                        //remover
                                        setDefaultSolicitud(false);
                                        FirebaseServicioTaxista.listaNegra();
                                        FirebaseServicioTaxista.recibirNuevoServicio(20);
                                        break;
                                }

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
        }
    }


    /**
     * Starts turn-by-turn driving in Google Maps: to the destination marker once a trip leg is
     * drawn, otherwise to the pickup. A point at 1.5, 2.5 gives
     * google.navigation:q=1.5,2.5&mode=d. resolveActivity returns null when Maps is not installed,
     * and then nothing starts.
     */
    private void gpsGoogle() {
        try {
            if(markerPuntoB!=null){
                gmmIntentUri = Uri.parse("google.navigation:q="+markerPuntoB.getPosition().latitude+","+markerPuntoB.getPosition().longitude+"&mode=d");
                // Create a Uri from an intent string. Use the result to create an Intent.
                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(homePrincipalTaxista.getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }else{
                // With no destination marker, the pickup coordinates of solicitud are used; a null
                // solicitud throws and the catch does nothing.
                gmmIntentUri = Uri.parse("google.navigation:q="+solicitud.getLat()+","+solicitud.getLng()+"&mode=d");
                // Create a Uri from an intent string. Use the result to create an Intent.
                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(homePrincipalTaxista.getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        }catch (Exception ex){

        }
    }


    public void setDefaultSolicitud(boolean tiempo) {
        /*
         * TIEMPO FALSE -> DESACE INMEDIATO
         * TIEMPO TRUE -> DESACE DESPUES DE 3 SER
         * EN AMBOS CASO SE LIMPIAN LOS ESCUCHADORES
         */
        //SE REMUEVE EL ESCUCHADOR DE LA BD DE SOLICITUD
        try {
            // Both listeners are removed at once in either mode, so no cancel or assignment
            // callback arrives during the 3 s wait.
            if (this.dbSolicitud != null && this.valueEventListenerDbSolicitud != null) {
                this.dbSolicitud.removeEventListener(valueEventListenerDbSolicitud);
                this.dbSolicitud = null;
                this.valueEventListenerDbSolicitud = null;
            }
        } catch (Exception e) {
        }

        //SE REMUEVE EL ESCUCHADOR DEL CHAT
        try {
            // This is the respuesta listener from aceptarSolicitud; the chat listener is removed
            // later by limpiarChat.
            if (mDatabaseEnviarResp != null && respListener != null) {
                mDatabaseEnviarResp.removeEventListener(respListener);
            }
        } catch (Exception e) {
        }


        if (tiempo == false) {
            // solicitud is cleared outside the posted runnable, so nuevoServicio can take the next
            // offer even before the UI reset has run.
            solicitud = null;
            // The offer fields go back to the Parametros defaults, 0.5 Km and 3 min.
            Parametros.setDistanciaDeServicio("0.5 Km");
            Parametros.setDuracionDeServicio("3 min.");
            txtDistanciaN.setText(Parametros.getDistanciaDeServicio());
            txtTiemoN.setText(Parametros.getDuracionDeServicio());
            homePrincipalTaxista.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Setting progresoStatus to 60 and nulling threadProgreso each end the
                        // counting loop; interrupt wakes it from its sleep so it exits at once.
                        if (threadProgreso != null) {
                            progresoStatus = 60;
                            threadProgreso.interrupt();
                            threadProgreso = null;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (progressDialogAceptar != null) {
                            progressDialogAceptar.dismiss();
                        }
                    } catch (Exception e) {
                    }


                    btnEstado.setEnabled(true);
                    imgViewUbicacion.setVisibility(View.VISIBLE);
                    imgViewServAnonino.setVisibility(View.VISIBLE);
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);

                    // Only the references are dropped; the markers stay on the map until the
                    // activity clears it.
                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    markerPuntoA = null;
                    markerPuntoB = null;

                    // The km and time panel returns, the stop panel hides, and the service clock
                    // text goes back to zero.
                    lyoutKilometaje.setVisibility(View.VISIBLE);
                    lblBordeEstilo.setVisibility(View.VISIBLE);
                    lyoutParada.setVisibility(View.INVISIBLE);
                    txtParada.setText("00:00:00");
                    lblRecogerDestino.setText("Recoger Aquí");
                    txtSector.setText("");


                    btnAceptarServicio.clearAnimation();
                    // habilitarMap and the unlocked drawer undo the lock set when the offer was
                    // shown.
                    homePrincipalTaxista.habilitarMap();

                    homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    // Stops the offer timeout if it is still running.
                    if (tiempoNuevoServicio != null) {
                        tiempoNuevoServicio.setCorrer(false);
                        tiempoNuevoServicio.setTiempo(0);
                        tiempoNuevoServicio.cancel(true);
                        tiempoNuevoServicio = null;
                    }
                    lyout_nuevo_servicio.setVisibility(View.INVISIBLE);

                    FirebaseServicioTaxista.setServicioPersonalizado();
                    // The state button starts over at "Estoy aqui", the label that sends state 3.
                    btnEstado.setText("Estoy aqui");
                    txtTMetro.setText("0");

                    // The rating returns to its minimum of 1, with stars 2 to 5 emptied and the
                    // note cleared below.
                    calificacion = 1;
                    try {
                        linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                        linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                        linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                        carrito1.setVisibility(View.VISIBLE);
                        carrito2.setVisibility(View.INVISIBLE);
                        carrito3.setVisibility(View.INVISIBLE);
                        carrito4.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                            punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                            punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                        } else {
                            punto2.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                            punto3.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                            punto4.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                        }
                    } catch (Exception ee) {
                    }

                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception ex) {
                        Log.e("Relevo", "" + ex.getMessage());
                    }
                    txtNotaCalificacion.setText("");

                    //LIMPIO EL GPS
                    try {
                        db = new DataBaseLocal(homePrincipalTaxista);
                        db.abrir();
                        // limpiarRecorrido clears the route points kept in the local DB for the
                        // trip.
                        db.limpiarRecorrido();
                    } catch (Exception e) {
                    } finally {
                        try {
                            db.cerrar();
                        } catch (Exception e) {
                        }
                    }

                    //CORTO EL CHAT
                    limpiarChat();

                    //SI EL USUARIO CANCELO EL SERVICIO
                    if (FragmentMapaTaxista.this.lyout_cliente_recibido.getVisibility() == View.VISIBLE) {
                        servicioCanceladoPorUsuario();
                    }


                    homePrincipalTaxista.miUbicacion();


                }
            });
        } else {
            // The delayed mode posts the full reset after 3000 ms; the listeners were already
            // removed above.
            handlerDefaultServicio = new Handler();
            runnableDefaultServicio = new Runnable() {
                @Override
                public void run() {
                    setDefaultSolicitud(false);
                    handlerDefaultServicio.removeCallbacks(runnableDefaultServicio);
                }
            };
            handlerDefaultServicio.postDelayed(runnableDefaultServicio, 3000);

        }
    }



    /**
     * Tells the driver the client cancelled, once and only while a trip is under way. Accepting
     * the alert clears the request and the static client marker and route, puts the driver back at
     * state 1 and on receiving offers, and resets the screen.
     */
    public void servicioCanceladoPorUsuario() {
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // estadoTaxista above 1 keeps this alert from drivers who were only viewing an
                // offer, and the null check keeps it from stacking on another alert.
                if (dialogViewXmlAlerta == null && estadoTaxista > 1) {
                    viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                    lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                    lblMensaje.setText("El cliente a cancelado el servicio.");
                    btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                    btnAceptarAlerta.setText("Aceptar");

                    btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //OCULTO EL MENUSALIDA
                            if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                                btnMasOpciones.callOnClick();
                            }
                            FirebaseServicioTaxista.setActividades();

                            estadoTaxista = 1;
                            btnConfirmar.setEnabled(true);
                            solicitud = null;
                            moCliente = null;
                            markerCliente = null;
                            polylineOptions = null;
                            polyline = null;
                            FirebaseServicioTaxista.listaNegra();
                            FirebaseServicioTaxista.recibirNuevoServicio(20);
                            // The panel is hidden before setDefaultSolicitud, so the reset's check
                            // does not open this alert again.
                            lyout_cliente_recibido.setVisibility(View.INVISIBLE);
                            setDefaultSolicitud(false);
                            if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing()) {
                                dialogViewXmlAlerta.dismiss();
                            }
                        }
                    });
                    dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                    dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                    dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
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
        });
    }


    /**
     * Acepta una solicitud de servicio
     */
    private void aceptarSolicitud() {
        // Does nothing without a request. Otherwise it listens on respuesta/<request company> for
        // the entries of this request and reacts to each one added.
        if (solicitud != null) {
            mDatabaseEnviarResp = FirebaseServicioTaxista.getNetworkDatabase().getReference("respuesta").child(solicitud.getEmpresa());
            // onChildAdded also fires for entries that already exist when the listener attaches,
            // so a response written before this call is still seen.
            respListener = mDatabaseEnviarResp.orderByChild("id_solicitud").equalTo(FirebaseServicioTaxista.getKeyTemporalSolicitud())
                    .addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dbsnapshot, String s) {
                            if (dbsnapshot.getValue() != null) {
                                if (dbsnapshot.getValue() != null) {

                                    respuestaSolicitud = dbsnapshot.getValue(RespuestaSolicitud.class);

                                    // Only an entry that names this driver with estado 1 or 7
                                    // claims the request.
                                    if (respuestaSolicitud != null && FirebaseServicioTaxista.getPerfil().getId().equals(respuestaSolicitud.getId_taxista())
                                            && (respuestaSolicitud.getEstado() == 1 || respuestaSolicitud.getEstado() == 7)) {
                                        // The driver profile becomes a plain map, loses the listed
                                        // fields, gains a server timestamp and the company, and is
                                        // written to choferesTemporales/<empresa>/<unit>.
                                        mapDbTemporal = Controles.toMapObjeto(FirebaseServicioTaxista.getPerfil());
                                        /*
                                         * ELIMINAR CAMPOS TEMPORALES
                                         */
                                        mapDbTemporal.remove("estado");
                                        mapDbTemporal.remove("fechaHasta");
                                        mapDbTemporal.remove("imei");
                                        mapDbTemporal.remove("uid");
                                        mapDbTemporal.remove("email");
                                        mapDbTemporal.remove("$change");
                                        /*
                                         * AGREAGAR NUEVOS CAMPOS
                                         */
                                        mapDbTemporal.put("fecha", ServerValue.TIMESTAMP);
                                        mapDbTemporal.put("empresa", empresa);

                                        dbPerfilTemporal = FirebaseServicioTaxista.getNetworkDatabase().getReference("choferesTemporales")
                                                .child(empresa).child(String.valueOf(FirebaseServicioTaxista.getPerfil().getUnidad()));

                                        dbPerfilTemporal.setValue(mapDbTemporal).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // Everything after this runs only if the write
                                                // succeeded; on failure the accept dialog stays up
                                                // until the 60 s watchdog resets the offer.
                                                if (task.isSuccessful()) {
                                                    try {
                                                        actualizarValor = new HashMap<>();
                                                        //###### ACTUALIZA EL ESTADO DE LA UNIDAD AHORA ESTA EN MODO OCUPADO
                                                        actualizarValor.put("estado", 2);
                                                        FirebaseServicioTaxista.estadoBoton(2);
                                                        estadoTaxista = 2;
                                                        //###### NOTIFICA A FIREBASE QUE SE A ACEPTADO EL SERVICIO
                                                        FirebaseServicioTaxista.getNetworkDatabase().getReference("solicitudes")
                                                                .child(solicitud.getEmpresa())
                                                                .child(FirebaseServicioTaxista.getKeyTemporalSolicitud()).updateChildren(actualizarValor)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        /*
                                                                         *###### ACTUALIZAR ACTIVIDAD DEL USUARIO
                                                                         * TIPO 1 SOLICITUDES
                                                                         */
                                                                        actividades = new HashMap<>();
                                                                        // The same map feeds two activity entries: first
                                                                        // under the client, with tipo 1 and the driver's
                                                                        // company, then, with the request's company and tipo
                                                                        // 2, under the driver.
                                                                        actividades.put("estadoSolicitud", 2);
                                                                        actividades.put("idSolicitud", FirebaseServicioTaxista.getKeyTemporalSolicitud());
                                                                        actividades.put("fecha", ServerValue.TIMESTAMP);
                                                                        actividades.put("tipo", 1);
                                                                        actividades.put("empresa", empresa);
                                                                        FirebaseServicioTaxista.getNetworkDatabase().getReference("actividades")
                                                                                .child(solicitud.getEmpresa())
                                                                                .child(solicitud.getIdUsuario()).updateChildren(actividades);
                                                                        /*
                                                                         *############## FIREBASE #####################
                                                                         * ACTUALIZAR ACTIVIDAD DEL TAXISTA
                                                                         */
                                                                        actividades.put("empresa", solicitud.getEmpresa());
                                                                        actividades.put("tipo", 2);
                                                                        FirebaseServicioTaxista.getNetworkDatabase().getReference("actividades")
                                                                                .child(empresa)
                                                                                .child(FirebaseServicioTaxista.getPerfil().getId())
                                                                                .updateChildren(actividades).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                task.isSuccessful();
                                                                            }
                                                                        });
                                                                        /*
                                                                         *OBTENER EL PERFIL DEL CLIENTE
                                                                         */
                                                                        FirebaseServicioTaxista.getNetworkDatabase().getReference("clientesTemporales")
                                                                                .child(solicitud.getEmpresa())
                                                                                .child(solicitud.getIdUsuario()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                            // This is a single read. When the client node is
                                                                            // absent, perfilCliente is null.
                                                                            @Override
                                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                                try {
                                                                                    perfilCliente = null;
                                                                                    if (dataSnapshot.getValue() != null) {
                                                                                        perfilCliente = dataSnapshot.getValue(PerfilCliente.class);

                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    Log.e("RespError2", "" + e.getMessage());
                                                                                }

                                                                            }

                                                                            @Override
                                                                            public void onCancelled(DatabaseError databaseError) {

                                                                            }
                                                                        });
                                                                        // The client panel is shown without waiting for the
                                                                        // profile read, so perfilCliente may still be null
                                                                        // when the call buttons first appear. The listener
                                                                        // is then detached so later entries are not
                                                                        // processed again.
                                                                        setLyoutCliente();
                                                                        try {
                                                                            mDatabaseEnviarResp.removeEventListener(respListener);
                                                                        } catch (Exception e) {

                                                                        }
                                                                    }
                                                                });

                                                    } catch (Exception e) {
                                                        Log.e("RespError", "" + e.getMessage());
                                                    }
                                                }
                                            }
                                        });

                                    }

                                    // An entry that names another driver ends this driver's
                                    // attempt: the listener is detached, and the alert is shown
                                    // unless another alert is already open.
                                    if (respuestaSolicitud != null && !FirebaseServicioTaxista.getPerfil().getId().equals(respuestaSolicitud.getId_taxista())) {

                                        try {
                                            mDatabaseEnviarResp.removeEventListener(respListener);
                                        } catch (Exception e) {
                                        }

                                        msj = "Servicio asignado a otra unidad.";
                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dialogViewXmlAlerta == null) {
                                                    viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);

                                                    lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                    lblMensaje.setText(msj);

                                                    btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                    btnAceptarAlerta.setText("Aceptar");
                                                    btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialogViewXmlAlerta.dismiss();
                                                            setDefaultSolicitud(false);
                                                            FirebaseServicioTaxista.listaNegra();
                                                            FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                        }
                                                    });
                                                    dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                                                    dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                    // The background is fully transparent,
                                                    // so only the inflated layout is visible.
                                                    dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                    dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                    dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {
                                                            dialogViewXmlAlerta = null;
                                                        }
                                                    });
                                                    dialogViewXmlAlerta.setCancelable(false);
                                                    dialogViewXmlAlerta.show();
                                                }
                                            }
                                        });
                                    }


                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dbSnapshot, String s) {

                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dbSnapshot) {

                        }

                        @Override
                        public void onChildMoved(DataSnapshot dbSnapshot, String s) {

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

        }
    }

    /**
     * Necesitamos actualizar el estados para determina el tipo de solicitud a atender
     *
     * @param solicitud Objeto con los datos del cliente
     */
    @SuppressLint("NewApi")
    public void restaurarSolicitud(Solicitud solicitud) {
        // Rebuilds the screen for a request already past acceptance. The client profile is read in
        // the background while the client panel, the client marker and the layout for the
        // request's estado are set up at once.
        this.solicitud = solicitud;

        dbPerfilTemporal = FirebaseServicioTaxista.getNetworkDatabase().getReference("choferesTemporales").child(empresa).
                child(String.valueOf(FirebaseServicioTaxista.getPerfil().getUnidad()));
        //accedemos al perfil del usuario
        FirebaseServicioTaxista.getNetworkDatabase().getReference("clientesTemporales").child(this.solicitud.getEmpresa()).child(this.solicitud.getIdUsuario())
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    perfilCliente = null;
                    if (dataSnapshot.getValue() != null) {//Preguntamos si el objeto es Distinto de NULL
                        //El objeto dataSnapshot es un valor tipo PerfilCliente de la BD
                        perfilCliente = dataSnapshot.getValue(PerfilCliente.class);
                    }
                        // The fallback to /clientes/ runs when the temporary node is absent or
                        // does not map to a PerfilCliente.
                        if (perfilCliente == null) {
                            //No se obtuvo el perfil temporal, ahora accedemos al perfil en /clientes/
                            mDatabaseCliente = FirebaseDatabase.getInstance().getReference("clientes").child(FragmentMapaTaxista.this.solicitud.getIdUsuario());
                            // The fallback reads /clientes/<user id> from
                            // FirebaseDatabase.getInstance(), not from getNetworkDatabase() as the
                            // first read does.
                            mDatabaseCliente.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    try {
                                        //El objeto dataSnapshot es un valor tipo PerfilCliente de la BD
                                        if (dataSnapshot.getValue() != null) {//Preguntamos si el objeto es Distinto de NULL
                                            perfilCliente = dataSnapshot.getValue(PerfilCliente.class);
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    //Si la conexion es cancelada
                                }
                            });
                        }
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Si la conexion es cancelada
            }

        });

        // setLyoutCliente does nothing while the client panel is already visible.
        setLyoutCliente();

        // A client marker is created only when the static one is absent, so a marker kept from an
        // earlier screen is reused.
        if (markerCliente == null) {
            FragmentMapaTaxista.moCliente = new MarkerOptions();
            FragmentMapaTaxista.moCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));
            FragmentMapaTaxista.markerCliente = this.homePrincipalTaxista.getmMap().addMarker(FragmentMapaTaxista.moCliente.position(new LatLng(this.solicitud.getLat(), this.solicitud.getLng())));
        }
        //realizamos consideraciones de acuerdo al estado de esta
        switch (this.solicitud.getEstado()) {
            case 2://Asignada
                estadoTaxista = 2;
                try {
                    // State 2: the pickup route is drawn from the taxi marker to the client
                    // marker. A missing taxi marker throws, and no route is drawn.
                    Distancia distancia = new Distancia(HomePrincipalTaxista.getMarkerTaxista().getPosition().latitude,
                            HomePrincipalTaxista.getMarkerTaxista().getPosition().longitude,
                            FragmentMapaTaxista.markerCliente.getPosition().latitude,
                            FragmentMapaTaxista.markerCliente.getPosition().longitude);
                    marcarPuntosDinamico = new MarcarPuntosDinamico(distancia);
                    marcarPuntosDinamico.setMain(this.homePrincipalTaxista);
                    marcarPuntosDinamico.setmMap(this.homePrincipalTaxista.getmMap());
                    marcarPuntosDinamico.setPolyline(polyline);
                    marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                    marcarPuntosDinamico.setTxtKm(txtKm);
                    marcarPuntosDinamico.setTxtTiempo(txtTiempo);

                    marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } catch (Exception error) {
                }
                break;
            case 3://Abordo
                estadoTaxista = 3; //Establecemos un estado de que está en espera ...

                btnEstado.setText("Abordar"); //Establecemos en el boton de Estado la palabra "Abordar"
                //Establecemos la direccion en donde se encuentra el cliente.
                if (this.solicitud.getDireccionDestino() != null && !this.solicitud.getDireccionDestino().replace(" ", "").isEmpty()) {
                    txtDireccion.setText(this.solicitud.getDireccionDestino());
                } else {
                    txtDireccion.setText(this.solicitud.getDireccion());
                }
                txtDireccion.setVisibility(View.VISIBLE);
                this.homePrincipalTaxista.tipoDeMarcadores(3);
                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {

                }
                break;
            case 4://Iniciar Servicio
                estadoTaxista = 4;
                btnEstado.setText("Iniciar Servicio"); //Establecemos en el boton de Estado la palabra "Iniciar Servicio"
                this.homePrincipalTaxista.tipoDeMarcadores(4);
                //Establecemos la direccion del cliente
                if (this.solicitud.getDireccionDestino() != null && !this.solicitud.getDireccionDestino().replace(" ", "").isEmpty()) {
                    txtDireccion.setText(this.solicitud.getDireccionDestino());
                } else {
                    txtDireccion.setText(this.solicitud.getDireccion());

                }
                txtDireccion.setVisibility(View.VISIBLE);
                // A destination with 0 latitude or 0 longitude counts as none, so the pickup
                // layout stays and no trip leg is drawn.
                if (this.solicitud.getLatDestino() != 0 && this.solicitud.getLngDestino() != 0) {
                    lblRecogerDestino.setText("Destino");
                    txtDireccion.setText(this.solicitud.getDireccionDestino());
                    // The map is cleared and rebuilt with A at the driver's current position, B at
                    // the destination and a new taxi marker; the static client objects are nulled
                    // because the clear removed their markers.
                    this.homePrincipalTaxista.getmMap().clear();
                    markerOptionsPuntoA = new MarkerOptions();
                    markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));

                    markerPuntoA = this.homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoA.position(FirebaseServicioTaxista.getLatLngActual()));
                    markerOptionsPuntoB = new MarkerOptions();
                    markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                    markerPuntoB = this.homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoB.position(new LatLng(this.solicitud.getLatDestino(), this.solicitud.getLngDestino())));
                    FragmentMapaTaxista.polyline = null;
                    FragmentMapaTaxista.polylineOptions = null;
                    FragmentMapaTaxista.moCliente = null;
                    FragmentMapaTaxista.markerCliente = null;

                    try {
                        markerOptionsTaxistaTemp = new MarkerOptions();
                        markerOptionsTaxistaTemp.icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
                        markerTaxistaTemp = this.homePrincipalTaxista.getmMap().addMarker(markerOptionsTaxistaTemp.position(new LatLng(this.homePrincipalTaxista.getMLastLocation().getLatitude(),
                                this.homePrincipalTaxista.getMLastLocation().getLongitude())));
                        // The new taxi marker goes back to the activity so that getMarkerTaxista(),
                        // which state 2 reads, refers to a marker on the cleared map.
                        this.homePrincipalTaxista.setMoTaxista(this.markerOptionsTaxistaTemp);
                        this.homePrincipalTaxista.setMarkerTaxista(this.markerTaxistaTemp);
                    } catch (Exception e) {

                    }

                    // All map gestures are enabled again for the trip leg.
                    this.homePrincipalTaxista.getmMap().getUiSettings().setAllGesturesEnabled(true);
                    // The trip leg runs from the pickup point to the destination, not from the
                    // driver's current position.
                    Distancia distancia = new Distancia(this.solicitud.getLat(), this.solicitud.getLng(), this.solicitud.getLatDestino(), this.solicitud.getLngDestino());
                    marcarPuntosDinamico = new MarcarPuntosDinamico(distancia);
                    marcarPuntosDinamico.setMain(this.homePrincipalTaxista);
                    marcarPuntosDinamico.setmMap(this.homePrincipalTaxista.getmMap());
                    marcarPuntosDinamico.setPolyline(polyline);
                    marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                    marcarPuntosDinamico.setTxtKm(txtKm);
                    marcarPuntosDinamico.setTxtTiempo(txtTiempo);
                    marcarPuntosDinamico.setTxtDireccionDestino(txtDireccion);

                    marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {
                }
                break;
            case 5:
                this.homePrincipalTaxista.tipoDeMarcadores(5);
                this.homePrincipalTaxista.limpiarLineas(); // Limpia las lineas del mapa
                try {
                    db = new DataBaseLocal(this.homePrincipalTaxista);
                    db.abrir();
                    // State 5: the stored route points are reloaded into rutas and the camera is
                    // repositioned.
                    rutas = db.getRecorrido();
                } catch (Exception e) {
                } finally {
                    try {
                        db.cerrar();
                    } catch (Exception e) {

                    }
                }


                this.homePrincipalTaxista.posicionDeCamara();
                // A restored trip starts its stop total from zero, while the service clock resumes
                // from the time saved in the local DB.
                tiempoEspera = "00:00:00";
                //iniciamos el contador de tiempo del servicio
                asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                try {
                    db = new DataBaseLocal(this.homePrincipalTaxista);
                    db.abrir();
                    txtParada.setText(db.getTiempoEnServicio());
                    // "00:12:05" gives 0 h, 12 min and 5 s. If nothing was saved, the first parse
                    // throws, the catch skips the rest, and the clock starts from zero.
                    asynTaskTiempoServicio.setHora(Integer.parseInt(txtParada.getText().toString().split(":")[0]));
                    asynTaskTiempoServicio.setMin(Integer.parseInt(txtParada.getText().toString().split(":")[1]));
                    asynTaskTiempoServicio.setSeg(Integer.parseInt(txtParada.getText().toString().split(":")[2]));
                } catch (Exception e) {
                } finally {
                    try {
                        db.cerrar();
                    } catch (Exception e) {

                    }
                }
                asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                estadoTaxista = 5;
                lyoutKilometaje.setVisibility(View.INVISIBLE); //ocultamos el layout de tiempo kilometraje para mostrar solo el tiempo
                lblBordeEstilo.setVisibility(View.INVISIBLE);
                lyoutParada.setVisibility(View.VISIBLE);

                btnEstado.setText("Finalizar Servicio"); //Establecemos en el boton de Estado la palabra "Finalizar Servicio"

                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea4.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.INVISIBLE);
                    carrito4.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {
                }
                break;
            case 6: //Finalizado
                // State 6: the trip is over, so the step bar goes back to the start, the panel
                // closes and the fare is priced again for the summary.
                estadoTaxista = 1; //Establecemos un estado de TaxistaActivo

                btnEstado.setText("Estoy aqui"); //Establecemos en el boton de Estado la palabra "Estoy Aqui"
                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));

                    carrito1.setVisibility(View.VISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.INVISIBLE);
                    carrito4.setVisibility(View.INVISIBLE);


                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_vacio));

                    }
                } catch (Exception e) {
                }
                //Si el panel de mas opciones esta visible, lo cerramos
                if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                    btnMasOpciones.callOnClick();
                }
                lyout_cliente_recibido.setVisibility(View.INVISIBLE);
                resultadoRecorrido = this.homePrincipalTaxista.calculadorDemillas();
                try {
                    //Distancia en linea recta entre el origen y el punto de termino, en km
                    resultado = new float[1];
                    // Straight-line km from pickup to the stored end point, rounded to 2 decimals:
                    // 3456 m gives 3.456 and then "3.46". Some locales format with a comma, which
                    // is swapped for a dot before parsing. The larger of this and
                    // calculadorDemillas' measured distance is billed.
                    resultado[0] = DistanciaEntre.distanceBetween(
                            new LatLng(this.solicitud.getLat(), this.solicitud.getLng()),
                            new LatLng(this.solicitud.getLatTerminado(), this.solicitud.getLngTerminado()));
                    resultado[0] = Float.valueOf(String.format("%.2f", resultado[0] / 1000).replace(",", "."));
                    if (resultado[0] > resultadoRecorrido) {
                        resultadoRecorrido = resultado[0];
                    }
                } catch (Exception e) {
                    resultadoRecorrido = this.homePrincipalTaxista.calculadorDemillas();
                }
                // Prices that distance and fills the summary; the name shown is the signed-in
                // user's display name.
                tarifarioKMyDistancia(resultadoRecorrido);   //Tarifario del servicio
                if (this.homePrincipalTaxista.getFirebaseUser().getDisplayName() != null) {
                    txtNombreTaxista.setText(this.homePrincipalTaxista.getFirebaseUser().getDisplayName());
                } else {
                    txtNombreTaxista.setText("");
                }
                lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                break;
            case 8:
                servicioCanceladoPorUsuario();
                break;
            default:
                break;
        }
        // The service learns the state chosen above, and inicialChat then starts listening to this
        // request's chat.
        FirebaseServicioTaxista.estadoBoton(estadoTaxista); //Notificamos al servicio el estado del taxista
        inicialChat();
    }


    /**
     * Ends the trip. It stops both clocks, keeps the service time, clears the saved time, and
     * records the end position and, when needed, the end address. It then writes these to the
     * request and prices the trip. The first call shows a progress dialog whose onShow performs
     * the write; if that dialog is already up, the write is skipped and only the pricing runs.
     */
    private void servicioFinalizado(){
        // The end position is reset so a value from an earlier trip does not carry over.
        latFin = 0;
        lngFin = 0;
        try {
            // The stop clock may not be running; a null task throws and is ignored.
            asynTaskParada.setCorrer(false);
            asynTaskParada.cancel(true);
            asynTaskParada = null;
        }catch (Exception ignored){}

        try {
            asynTaskTiempoServicio.setCorrer(false);
            // The service time is read before the task is cancelled and becomes the invoice
            // duration.
            tiempoEnServicio = asynTaskTiempoServicio.getTiempo();
            asynTaskTiempoServicio.cancel(true);
            asynTaskTiempoServicio = null;
        }catch (Exception ignored){}

        try {
            db = new DataBaseLocal(homePrincipalTaxista);
            db.abrir();
            // The saved service time is cleared so a later restore does not resume this trip's
            // clock.
            db.limpiarTiempoDeServicio();
        }catch (Exception ignored){
        }finally {
            try {
                db.cerrar();
            }catch (Exception ignored){}
        }

        actualizarValor = new HashMap<>();
        try {
            // End position from the activity, or from the service if that fails.
            actualizarValor.put("latTerminado", HomePrincipalTaxista.getLatLngActual().latitude);
            actualizarValor.put("lngTerminado", HomePrincipalTaxista.getLatLngActual().longitude);
        }catch (Exception ignored){

            try {
                actualizarValor.put("latTerminado", FirebaseServicioTaxista.getLatLngActual().latitude);
                actualizarValor.put("lngTerminado", FirebaseServicioTaxista.getLatLngActual().longitude);
            }catch (Exception ignored1){}
        }

        //obtiene la direccion
        direccionTerminada = "";
        if (solicitud != null){
            // The address is looked up only when the stored request has no end latitude and no
            // destination longitude, and an end latitude was found above.
            if (solicitud.getLatTerminado() == 0 && solicitud.getLngDestino() == 0 && actualizarValor.containsKey("latTerminado")){
                direccionTerminada = direccionTerminada((double)actualizarValor.get("latTerminado"), (double)actualizarValor.get("lngTerminado"));
                // When the geocoder gives no address, an AsyncTaskGeolocalizacion is started for
                // the end point and direccionDestino is left out of this update; otherwise the
                // address goes into it.
                if (direccionTerminada == null){
                    asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                    asyncTaskGeolocalizacion.setString(direccionTerminada);
                    asyncTaskGeolocalizacion.setLatLng(new LatLng((double)actualizarValor.get("latTerminado"), (double)actualizarValor.get("lngTerminado")));
                    asyncTaskGeolocalizacion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else {
                    actualizarValor.put("direccionDestino", direccionTerminada);
                }
            }
        }

        if (progressDialogPago == null){
            // Not cancelable: the pricing completion, a write that throws, or the pricing watchdog
            // closes it.
            progressDialogPago = new ProgressDialog(homePrincipalTaxista);
            progressDialogPago.setMessage("Por favor espere...");
            progressDialogPago.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    progressDialogPago = null;
                }
            });
            progressDialogPago.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    homePrincipalTaxista.ultimasCoordenadas();
                    try {
                        // The update goes to solicitudes/<company>/<request id>, and pricing runs
                        // once the write completes, whether or not it succeeded.
                        DatabaseReference reference = FirebaseServicioTaxista.getNetworkDatabase().getReference("solicitudes").child(solicitud.getEmpresa());
                        reference.child(HomePrincipalTaxista.getIdSolicitud()).updateChildren(actualizarValor).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Summary fields are zeroed so values from a previous trip are not
                                // shown while pricing runs.
                                txtKmRecorrido.setText("0");
                                txtTiempoRecorrido.setText("0 min.");
                                txtFacturado.setText("0.00");
                                txtMonto.setText("0.00");
                                txtMontoTotal.setText("0.00");
                                txtParadaRecorrida.setText("0");

                                try {
                                    // The end point comes from the taxi marker, falling back to
                                    // the service's position.
                                    latFin = HomePrincipalTaxista.getMarkerTaxista().getPosition().latitude;
                                    lngFin = HomePrincipalTaxista.getMarkerTaxista().getPosition().longitude;
                                }catch (Exception ignored){
                                    try {
                                        latFin = FirebaseServicioTaxista.getLatLngActual().latitude;
                                        lngFin = FirebaseServicioTaxista.getLatLngActual().longitude;
                                    }catch (Exception ignored1){}
                                }

                                // As in a restored state 6, the larger of the measured km and the
                                // straight line from pickup to end is billed; a failure falls back
                                // to the measured km alone.
                                resultadoRecorrido = homePrincipalTaxista.calculadorDemillas();
                                try {
                                    resultado = new float[1];
                                    resultado[0] = DistanciaEntre.distanceBetween(new LatLng(solicitud.getLat(), solicitud.getLng()), new LatLng(latFin, lngFin));
                                    resultado[0] = Float.valueOf(String.format("%.2f", resultado[0] / 1000).replace(",", "."));
                                    if (resultado[0] > resultadoRecorrido){
                                        resultadoRecorrido = resultado[0];
                                    }
                                }catch (Exception ignored){
                                    resultadoRecorrido = homePrincipalTaxista.calculadorDemillas();
                                }

                                tarifarioKMyDistancia(resultadoRecorrido);

                                if (homePrincipalTaxista.getFirebaseUser().getDisplayName() != null){
                                    txtNombreTaxista.setText(homePrincipalTaxista.getFirebaseUser().getDisplayName());
                                }else {
                                    txtNombreTaxista.setText("");
                                }

                                // Pricing watchdog: if the payment dialog is still up after about
                                // 15 s, it is replaced by an internet-problem alert whose button
                                // runs servicioFinalizado again.
                                asyntaskTiempoTarifario = new AsyntaskTiempoTarifario();
                                asyntaskTiempoTarifario.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                lyoutServicioFinalizado.setVisibility(View.VISIBLE);

                                // When a profile is loaded, its name replaces the display name set
                                // just above.
                                if (FirebaseServicioTaxista.getPerfil() != null){
                                    txtNombreTaxista.setText(FirebaseServicioTaxista.getPerfil().getNombre() + " " + FirebaseServicioTaxista.getPerfil().getApellido());
                                }else {
                                    txtNombreTaxista.setText("");
                                }
                            }
                        });
                    }catch (Exception e){
                        // If building the write throws, the dialog is closed so the driver is not
                        // left blocked.
                        if (progressDialogPago != null){
                            progressDialogPago.dismiss();
                        }
                    }
                }
            });
            progressDialogPago.setCancelable(false);
            progressDialogPago.show();
        }else {
            txtKmRecorrido.setText("0");
            txtTiempoRecorrido.setText("0 min.");
            txtFacturado.setText("0.00");
            txtMonto.setText("0.00");
            txtMontoTotal.setText("0.00");
            txtParadaRecorrida.setText("0");

            try {
                latFin = HomePrincipalTaxista.getMarkerTaxista().getPosition().latitude;
                lngFin = HomePrincipalTaxista.getMarkerTaxista().getPosition().longitude;
            }catch (Exception ignored){
                try {
                    latFin = FirebaseServicioTaxista.getLatLngActual().latitude;
                    lngFin = FirebaseServicioTaxista.getLatLngActual().longitude;
                }catch (Exception ignored1){}
            }

            resultadoRecorrido = homePrincipalTaxista.calculadorDemillas();
            try {
                resultado = new float[1];
                resultado[0] = DistanciaEntre.distanceBetween(new LatLng(solicitud.getLat(), solicitud.getLng()), new LatLng(latFin, lngFin));
                resultado[0] = Float.valueOf(String.format("%.2f", resultado[0] / 1000).replace(",", "."));
                if (resultado[0] > resultadoRecorrido){
                    resultadoRecorrido = resultado[0];
                }
            }catch (Exception ignored){
                resultadoRecorrido = homePrincipalTaxista.calculadorDemillas();
            }

            tarifarioKMyDistancia(resultadoRecorrido);
        }
    }


    /**
     * Works out the promo discount, then prices km through aplicarFacturacion. Without a promo id
     * the discount is 0. With one, a POST with the client id, the code and acc=2 returns the
     * discount, which is used only when both error fields are 0. A network failure still prices
     * the trip, with the discount at 0.
     */
    public void tarifarioKMyDistancia(final float km){
        // The discount from a previous invoice must not leak into this one, so it is zeroed first.
        descuento = 0;
        // A promo id of 0 skips the server call.
        if (solicitud.getCodigoPromocionalId() != 0){
            try {
                StringRequest peticion = new StringRequest (Request.Method.POST, Parametros.getUrl() + "/api/verificar_promo.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            jsonObjectPromo = new JSONObject(response);
                            if(jsonObjectPromo.getInt("error") == 0 && jsonObjectPromo.getInt("errorInt") == 0){
                                descuento = (float) jsonObjectPromo.getDouble("descuento");
                            }else {
                                jsonObjectPromo.getInt("errorInt");
                                jsonObjectPromo.getInt("error");
                            }
                        }catch (Exception e){}
                        // A malformed reply also leaves the discount at 0, and pricing goes on
                        // either way.
                        aplicarFacturacion(km, descuento,"");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        aplicarFacturacion(km, descuento,"No se pudo aplicar.");
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String,String> params = new HashMap<>();
                        params.put("uid", solicitud.getIdUsuario());
                        params.put("cod", solicitud.getCodigoPromocional());
                        params.put("acc", "2");
                        return params;
                    }
                };

                // A new Volley queue is created for this single request.
                Volley.newRequestQueue(homePrincipalTaxista).add(peticion);
            }catch (Exception e){
                aplicarFacturacion(km, descuento,"No se pudo aplicar.");
            }
        }else {
            aplicarFacturacion(km, descuento,"");
        }
    }


    /**
     * Prices the trip and writes the invoice. kmInt is km rounded to one decimal, so 3.46 gives
     * "3.5" and then 3.5. The tarifario entries for vehicle type 1 are scanned for the first band
     * that contains it, and that band's rates give the fare. If no band contains kmInt, nothing is
     * written and the summary stays at zero.
     */
    private void aplicarFacturacion(float km, final float descontar, final String mensaje){
        // As with the straight-line distance, a comma decimal separator becomes a dot before
        // parsing.
        kmInt = Double.parseDouble(String.format("%.1f", km).replace(",", "."));

        // Single read of tarifario filtered to tipoDeVehiculo 1.0; each child is checked for type
        // 1 again below.
        FirebaseServicioTaxista.getNetworkDatabase().getReference("tarifario").orderByChild("tipoDeVehiculo").equalTo(1.0).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot dataTarifario : dataSnapshot.getChildren()){
                    montoTarifario = dataTarifario.getValue(MontoTarifario.class);
                    // Bands include both ends, so a km on a shared edge goes to whichever band
                    // comes first in the result.
                    if(kmInt >= montoTarifario.getKmDesde() && kmInt <= montoTarifario.getKmHasta()){
                        if(montoTarifario.getTipoDeVehiculo() == 1){
                            try {
                                float base = (float) montoTarifario.getBase();
                                float standar = (float) montoTarifario.getStandar();
                                //CALCULADO DEL MONTO TOTAL FACTURADO
                                calculo = (float) kmInt * standar + (float) kmInt * montoTarifario.getTiempo1() * montoTarifario.getTiempo2() + base;

                                calculo = Float.valueOf(String.format("%.2f", calculo).replace(",", "."));
                                // Rounded to 2 decimals, then to a whole amount, and raised to the
                                // band's baseMinima if it falls below it.
                                calculo = Math.round(calculo);

                                if(calculo < montoTarifario.getBaseMinima()){
                                    calculo = montoTarifario.getBaseMinima();
                                }

                                // Invoice fields: request key, discount, server date, payment
                                // metodo starting at 2, estatus 1, billed km, the service time,
                                // and a stop count that is filled in after the stops are read.
                                hpFactura = new HashMap<>();
                                hpFactura.put("solicitud_key", HomePrincipalTaxista.getIdSolicitud());
                                hpFactura.put("descuento", descuento);
                                hpFactura.put("fecha", ServerValue.TIMESTAMP);
                                hpFactura.put("metodo", 2);
                                hpFactura.put("estatus", 1);
                                hpFactura.put("km", kmInt);
                                hpFactura.put("duracion", tiempoEnServicio);
                                hpFactura.put("parada", 0);

                                // Additional fees from the local DB are added after the minimum is
                                // applied, so the minimum covers only the metered part; 127 with
                                // fees of 10 and 5 gives 142. With no fees, tarifaAdicional is
                                // stored as 0.
                                montoAdicionales = 0;

                                try {
                                    dataBaseLocal = new DataBaseLocal(homePrincipalTaxista);
                                    dataBaseLocal.abrir();

                                    tarifaAdicionales = dataBaseLocal.getTarifaAdicionales();

                                }  catch (Exception e){
                                } finally {
                                    try {
                                        dataBaseLocal.cerrar();
                                    } catch (Exception e){
                                    }
                                }

                                if(tarifaAdicionales != null && tarifaAdicionales.size() > 0){
                                    hpFactura.put("tarifaAdicional" , tarifaAdicionales);

                                    for(TarifaAdicional tarifaAdicional : tarifaAdicionales){
                                        montoAdicionales += tarifaAdicional.getMonto();
                                    }

                                    calculo += montoAdicionales;
                                }
                                else {
                                    hpFactura.put("tarifaAdicional" , 0);
                                }


                                // The route stored with the invoice is the activity's recorded
                                // coordinates, or just the pickup point when none were recorded.
                                if(homePrincipalTaxista.getCoordenasRecorrido() == null){
                                    hpFactura.put("recorrido" , new LatLng(solicitud.getLat(), solicitud.getLng()));
                                }
                                else {
                                    hpFactura.put("recorrido", homePrincipalTaxista.getCoordenasRecorrido());
                                }

                                cantidadParada = 0;
                                mDatabaseParada = FirebaseDatabase.getInstance().getReference("paradas").child(empresa).child(HomePrincipalTaxista.getIdSolicitud());
                                // Counts the stops recorded under paradas/<empresa>/<request id>
                                // before writing the invoice.
                                mDatabaseParada.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        cantidadParada = dataSnapshot.getChildrenCount();
                                        hpFactura.put("parada" , cantidadParada);
                                        // The stop count is multiplied by 0, so stops leave the
                                        // amounts unchanged and facturado is the rounded fare.
                                        hpFactura.put("facturado" , Math.round(calculo) + (cantidadParada * 0L));

                                        // A discount larger than the fare gives a total of 0.0;
                                        // otherwise the total is fare minus discount, so 142 with
                                        // 20 off gives 122.0.
                                        if(descontar > Math.round(calculo) + (cantidadParada * 0L)){
                                            hpFactura.put("montoTotal" , 0.0d);
                                        } else {
                                            hpFactura.put("montoTotal" , Math.round(calculo) + (cantidadParada * 0L) - descontar);
                                        }



                                        // The invoice goes under factura/<empresa>/<push key>;
                                        // keyFactura is kept for detaching the payment listener
                                        // later.
                                        mDatabaseFactura = FirebaseDatabase.getInstance().getReference("factura").child(empresa);
                                        keyFactura = mDatabaseFactura.push().getKey();

                                        mDatabaseFactura.child(keyFactura)
                                                .setValue(hpFactura)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if(task.isSuccessful()){

                                                            // ESCUCHADOR QUE DETECTA CUAL ES EL METODO DE PAGO
                                                            valueEventListenerFactura = mDatabaseFactura.child(keyFactura).addValueEventListener(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                    // A missing invoice reads as null and shows the cash
                                                                    // highlight.
                                                                    factura = dataSnapshot.getValue(Factura.class);
                                                                    // METODO DE PAGO
                                                                    if(factura != null && factura.getMetodo() == 1){
                                                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                                                        btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                        btnEfectivo.setBackgroundDrawable(null);
                                                                                    } else {
                                                                                        btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                        btnEfectivo.setBackground(null);
                                                                                    }
                                                                                } catch (Exception exp){
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                    else {
                                                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                                                        btnTarjeta.setBackgroundDrawable(null);
                                                                                        btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                    } else {
                                                                                        btnTarjeta.setBackground(null);
                                                                                        btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                    }
                                                                                } catch (Exception exp){
                                                                                }
                                                                            }
                                                                        });
                                                                    }

                                                                }

                                                                @Override
                                                                public void onCancelled(DatabaseError databaseError) {

                                                                }
                                                            });


                                                            //PASAR AL ESTADO 6
                                                            FirebaseServicioTaxista.enviarEstadoAlCliente(6);
                                                        }
                                                    }
                                                });


                                        // The screen update runs right after the write starts,
                                        // without waiting for it: the driver goes back to state 1,
                                        // the buttons and step bar reset, the progress dialog
                                        // closes and the summary is filled in.
                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //CAMBIAR ESTADO DENUEVO
                                                estadoTaxista = 1;
                                                btnEstado.setText("Estoy aqui");
                                                btnParada.setText("Parada");
                                                try {
                                                    //SELECCIONAR COLORES
                                                    linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    carrito1.setVisibility(View.VISIBLE);
                                                    carrito2.setVisibility(View.INVISIBLE);
                                                    carrito3.setVisibility(View.INVISIBLE);
                                                    carrito4.setVisibility(View.INVISIBLE);
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                    } else {
                                                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                    }
                                                }
                                                catch (Exception e){
                                                }

                                                if(progressDialogPago != null){
                                                    progressDialogPago.dismiss();
                                                }

                                                // The summary shows kmInt, the service time, the
                                                // fare, the discount and the stop count.
                                                txtKmRecorrido.setText(String.valueOf(kmInt));
                                                txtTiempoRecorrido.setText(tiempoEnServicio);
                                                txtFacturado.setText(String.valueOf(Math.round(calculo) + (cantidadParada * 0L)));
                                                txtDescontado.setText(String.valueOf(descontar));
                                                txtMonto.setText(String.valueOf(Math.round(calculo) + (cantidadParada * 0L) - descontar));
                                                txtMontoTotal.setText(String.valueOf(Math.round(calculo) + (cantidadParada * 0L) - descontar));
                                                txtParadaRecorrida.setText(String.valueOf(cantidadParada));
                                                btnEstado.setEnabled(true);
                                                btnConfirmar.setEnabled(true);

                                                // Pricing has finished, so the watchdog is stopped
                                                // before it can show its alert.
                                                try {
                                                    if(asyntaskTiempoTarifario != null){
                                                        asyntaskTiempoTarifario.setCorrer(false);
                                                        asyntaskTiempoTarifario.cancel(true);
                                                        asyntaskTiempoTarifario = null;
                                                    }
                                                }
                                                catch (Exception e){
                                                }
                                            }
                                        });

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                            } catch (Exception e){
                            }
                            // The break stops at the first matching band, so each call writes at
                            // most one invoice.
                            break;
                        }
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Swaps the offer panel for the client panel once the request belongs to this driver. It acts
     * only while the client panel is hidden, so repeated calls are ignored. On the UI thread it
     * stops the offer countdown and dialog, sets state 2, shows the pickup address and starts the
     * chat.
     */
    private void setLyoutCliente() {
        if (lyout_cliente_recibido.getVisibility() == View.INVISIBLE) {

            homePrincipalTaxista.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // OCULTAR LOAD Y MOSTRAR CLIENTE RECIBIDO

                    try {
                        // The same stop as in the reset: 60 ends the counting loop and interrupt
                        // cuts its sleep short.
                        if (threadProgreso != null) {
                            progresoStatus = 60;
                            threadProgreso.interrupt();
                            threadProgreso = null;
                        }
                    } catch (Exception catchException) {
                    }
                    try {
                        if (progressDialogAceptar != null)
                            progressDialogAceptar.dismiss();
                    } catch (Exception catchException) {
                    }
                    try {
                        // The walk-up and locate buttons hide while a client is assigned; the
                        // reset shows them again.
                        imgViewServAnonino.setVisibility(View.INVISIBLE);
                        estadoTaxista = 2;

                        btnEstado.setEnabled(true);
                        imgViewUbicacion.setVisibility(View.INVISIBLE);

                        if (tiempoNuevoServicio != null) {
                            tiempoNuevoServicio.setCorrer(false);
                            tiempoNuevoServicio.setTiempo(0);
                            tiempoNuevoServicio.cancel(true);
                            tiempoNuevoServicio = null;
                        }
                        lyout_nuevo_servicio.setVisibility(View.INVISIBLE);
                        // The address line joins the pickup address and its reference with ". ".
                        txtDireccion.setText(solicitud.getDireccion() + ". " + solicitud.getRef());
                        lyout_cliente_recibido.setVisibility(View.VISIBLE);
                        homePrincipalTaxista.movilidadDelmapa();

                        // inicialChat attaches the chat listener for this request.
                        inicialChat();
                        txtTMetro.setText(String.valueOf(0));


                        // Because markerCliente is static, the marker and route are built only on
                        // the first pass. Later calls skip this block and only refresh km and time
                        // below.
                        if (markerCliente == null) {
                            moCliente = new MarkerOptions();
                            moCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));
                            markerCliente = homePrincipalTaxista.getmMap()
                                    .addMarker(moCliente.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
                            //  LINEA DE MARCADO DE RUTA
                            Distancia distanciab = new Distancia(HomePrincipalTaxista.getMarkerTaxista().getPosition().latitude, HomePrincipalTaxista.getMarkerTaxista().getPosition().longitude, markerCliente.getPosition().latitude, markerCliente.getPosition().longitude);
                            marcarPuntosDinamico = new MarcarPuntosDinamico(distanciab);
                            marcarPuntosDinamico.setMain(homePrincipalTaxista);
                            marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
                            marcarPuntosDinamico.setPolyline(polyline);
                            marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                            marcarPuntosDinamico.setTxtKm(txtKm);
                            marcarPuntosDinamico.setTxtTiempo(txtTiempo);
                            marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        if (markerCliente != null) {
                            // Distancia y Tiempo
                            Distancia distanciab = new Distancia(HomePrincipalTaxista.getMarkerTaxista().getPosition().latitude, HomePrincipalTaxista.getMarkerTaxista().getPosition().longitude, markerCliente.getPosition().latitude, markerCliente.getPosition().longitude);
                            KmYtiempo kmYtiempo = new KmYtiempo(distanciab);
                            kmYtiempo.setMain(homePrincipalTaxista);
                            kmYtiempo.setTxtKm(txtKm);
                            kmYtiempo.setTxtTiempo(txtTiempo);
                            kmYtiempo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception catchException) {
                    }
                }
            });
        }
    }



    /**
     * INICIAR EL CHAT, INICIAR SERVICIO DE FIREBASE
     */


    private void inicialChat() {
        // Listens on mensajeria/<company>/servicios/<request key>. While the chat screen is not
        // open, because getMain is null, each message is saved locally with type 1 and the chat is
        // opened once. While it is open but minimized, a notification and the badge are shown.
        // With the chat open and in view, nothing is done here.
        mDatabaseChat = FirebaseServicioTaxista.getNetworkDatabase().getReference().child("mensajeria").child(solicitud.getEmpresa()).child("servicios").child(FirebaseServicioTaxista.getKeyTemporalSolicitud());

        childEventListenerChat = mDatabaseChat.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // mensajeChat is a field, so the code below sees the message just read.
                mensajeChat = dataSnapshot.getValue(MensajeChat.class);
                if (ActivityChat.getMain() == null && mensajeChat != null) {
                    try {
                        mensajeChat.setId(dataSnapshot.getKey());
                        dataBaseLocal = new DataBaseLocal(homePrincipalTaxista);
                        dataBaseLocal.abrir();
                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                    } catch (Exception catchException) {
                    } finally {
                        try {
                            dataBaseLocal.cerrar();
                        } catch (Exception catchException) {
                        }
                    }
                    // intentChat null means the chat has not been opened for this request yet;
                    // setIntentChatNull clears it again.
                    if (intentChat == null) {
                        intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                        intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        extras = new Bundle();
                        extras.putString("canal", "servicios");
                        extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                        extras.putString("empresa", solicitud.getEmpresa());
                        extras.putInt("tipo", 1);
                        extras.putString("idUsuario", FirebaseServicioTaxista.getPerfil().getId());
                        intentChat.putExtras(extras);
                        startActivity(intentChat);

                    }
                } else {
                    if (ActivityChat.getMain() != null && mensajeChat != null) {
                        if (ActivityChat.isMinimizada()) {
                            intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                            intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            extras = new Bundle();
                            extras.putString("canal", "servicios");
                            extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                            extras.putString("empresa", solicitud.getEmpresa());
                            extras.putInt("tipo", 1);
                            extras.putString("idUsuario", FirebaseServicioTaxista.getPerfil().getId());
                            intentChat.putExtras(extras);

                            mostrarNotificacion("Nuevo Mensaje", mensajeChat.getMensaje(), intentChat);
                            imgNuevoMensaje.setVisibility(View.VISIBLE);
                        }
                    }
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
     * Deletes the request's whole chat node in Firebase, then detaches the listener; both happen
     * only when a chat listener was attached.
     */
    private void limpiarChat() {
        try {

            if (childEventListenerChat != null) {
                mDatabaseChat.removeValue();
                mDatabaseChat.removeEventListener(childEventListenerChat);
                mDatabaseChat = null;
                childEventListenerChat = null;
            }
        } catch (Exception catchException) {
        }
    }


    /*GETTER Y SETTER CREADOS*/
    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        // onCreateView reads the company key and the signed-in user through this reference.
        this.homePrincipalTaxista = homePrincipalTaxista;
    }



    /*COMPORTAMIENTO*/
    @SuppressLint("NewApi")
    public void relevo() {
        // Hands the trip over: closes the options panel, hides the client panel so a later reset
        // does not show the client-cancel alert, and sends state 7.
        if (lyoutOpciones.getVisibility() == View.VISIBLE)
            btnMasOpciones.callOnClick();
        lyout_cliente_recibido.setVisibility(View.INVISIBLE);
        FirebaseServicioTaxista.enviarEstadoAlCliente(7);
    }


    @SuppressLint("NewApi")
    public void finalizarServicio() {
        // Closes the options panel and the client panel, then runs servicioFinalizado. With the
        // client panel hidden, a later setDefaultSolicitud resets without the cancellation alert.
        if (lyoutOpciones.getVisibility() == View.VISIBLE)
            btnMasOpciones.callOnClick();
        lyout_cliente_recibido.setVisibility(View.INVISIBLE);
        servicioFinalizado();
    }


    @SuppressLint("NewApi")
    public boolean pressBack() {
        // Returns false when the back press was used to close the options panel, and true when the
        // caller may handle it.
        boolean result = true;
        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            btnMasOpciones.callOnClick();
            result = false;
        }
        return result;
    }


    private void habilitarComentario() {
        // Shows the rating panel with cash highlighted as the payment method.
        lyoutCalificacion.setVisibility(View.VISIBLE);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btnTarjeta.setBackgroundDrawable(null);
                btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
            } else {
                btnTarjeta.setBackground(null);
                btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
            }
        } catch (Exception e) {
        }
    }

    /*SETTER Y GETTER*/

    public TextView getLblEstatus() {
        return lblEstatus;
    }


    public int getEstadoTaxista() {
        return estadoTaxista;
    }


    public ArrayList<LatLng> getRutas() {
        // Never returns null: a missing list is replaced by an empty one.
        if (rutas == null)
            rutas = new ArrayList<LatLng>();
        return rutas;
    }


    // converting sec & min
    public String dosDigitos(int valor) {
        // Pads a clock field to two digits: 7 gives "07" and 12 gives "12".
        return valor <= 9 ? "0" + String.valueOf(valor) : String.valueOf(valor);
    }


    public void setEstadoTaxista(int estadoTaxista) {
        this.estadoTaxista = estadoTaxista;
    }


    public TextView getTxtmetro() {
        return txtTMetro;
    }


    public TextView getTxtUnidad() {
        return txtUnidad;
    }




    /**
     * Alerts the driver to a chat message with the badge, a brief screen wake, a 1.5 s vibration,
     * a beep, and a system notification that opens activity. titulo and contenido become the
     * notification's title and text.
     */
    private void mostrarNotificacion(String titulo, String contenido, Intent activity) {
        imgNuevoMensaje.setVisibility(View.VISIBLE);
        notiTitulo = homePrincipalTaxista.getResources().getString(R.string.noti_titulo);
        notiContenido = homePrincipalTaxista.getResources().getString(R.string.noti_contenido);
        notiTemp = homePrincipalTaxista.getResources().getString(R.string.noti_temp);

        PowerManager pm = (PowerManager) homePrincipalTaxista.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so releasing it
        // straight away is enough to wake the device.
        screenLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
        screenLock.acquire();
        screenLock.release();

        try {
            // vibrador and mp are nulled together when the beep finishes, so a message that
            // arrives mid-beep neither vibrates nor beeps again.
            if (vibrador == null) {
                vibrador = (Vibrator) homePrincipalTaxista.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception e) {

        }
        try {
            if (mp == null) {

                // The beep is read from the app's assets as beep.mp3.
                afd = homePrincipalTaxista.getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {

                        mp = null;
                        vibrador = null;
                    }
                });
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
                mp.start();
            }
        } catch (Exception e) {
        }
        activityNotificacion = activity;
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent, whose extras each new
        // message replaces.
        pendingIntent = PendingIntent.getActivity(homePrincipalTaxista, 0,
                activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) homePrincipalTaxista
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notification = new NotificationCompat.Builder(homePrincipalTaxista)
                .setTicker(notiTemp).setContentIntent(pendingIntent)
                .setContentTitle(titulo)
                .setContentText(contenido)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(homePrincipalTaxista.getResources(), R.mipmap.ic_launcher)).build();
        // These flags replace what the builder set: default lights, auto-cancel on tap and a blue
        // LED that blinks 2 s on and 2 s off.
        notification.flags = Notification.DEFAULT_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // Notification id 1, so each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(1, notification);
    }


    public void setIntentChatNull() {

        // Lets inicialChat open the chat again on the next message, and hides the badge.
        intentChat = null;
        extras = null;
        imgNuevoMensaje.setVisibility(View.INVISIBLE);
    }


    public Solicitud getSolicitud() {
        return solicitud;
    }


    public void resetear() {
        // Restarts at Inicio with CLEAR_TOP and SINGLE_TOP and finishes the host activity.
        Intent inicio = new Intent(homePrincipalTaxista, Inicio.class);

        inicio.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(inicio);
        homePrincipalTaxista.finish();
    }


    //Verificar servicio de entrada - Check input service
    public void verificarServicioDeEntrada(final ServicioPersonalizado serv){
        // Takes a request pushed to this driver only when neither the offer nor the client panel
        // is showing. It makes the request's key the current one, reads the request once and hands
        // it to the service.
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Either visible panel means an offer or a trip is on screen, and the incoming
                // request is ignored.
                if (lyout_nuevo_servicio.getVisibility() != View.VISIBLE && lyout_cliente_recibido.getVisibility() != View.VISIBLE) {
                    FirebaseServicioTaxista.setKeyTemporalSolicitud(serv.getServicio_key());
                    HomePrincipalTaxista.setIdSolicitud(serv.getServicio_key());
                    FirebaseDatabase.getInstance().getReference("solicitudes").child(serv.getEmpresa()).child(serv.getServicio_key()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                solicitud = dataSnapshot.getValue(Solicitud.class);
                                FirebaseServicioTaxista.setSolicitud(solicitud);
                                FirebaseServicioTaxista.servicioDisponible();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }


            }
        });
    }


    /**
     * Moves the screen to a confirmed state and enables the state button again. States 3 and 4
     * match restaurarSolicitud's layouts, and state 5 starts a fresh service clock with an empty
     * route.
     */
    public void habilitarBtnEstado(int estado) {
        switch(estado) {
            case 3: //Abordar
                estadoTaxista = 3;
                btnEstado.setEnabled(true);
                btnEstado.setText("Abordar");
                // Destination address first; the pickup address when the destination is null or
                // blank.
                if (solicitud.getDireccionDestino() != null && !solicitud.getDireccionDestino().replace(" ","").isEmpty()) {
                    txtDireccion.setText(solicitud.getDireccionDestino());
                } else {
                  txtDireccion.setText(solicitud.getDireccion());
                }
                txtDireccion.setVisibility(View.VISIBLE);

                try{



                    // State 3 lights the first step: the second line, the second car and the
                    // second dot.
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.VISIBLE);

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }

                } catch (Exception e) {

                }



                homePrincipalTaxista.tipoDeMarcadores(estado);
                break;
            case 4: //Iniciar servicio

                estadoTaxista = 4;
                btnEstado.setEnabled(true);
                btnEstado.setText("Iniciar Servicio");

                if (solicitud.getDireccionDestino() != null && !solicitud.getDireccionDestino().replace(" ","").isEmpty()) {
                    txtDireccion.setText(solicitud.getDireccionDestino());
                } else {
                    txtDireccion.setText(solicitud.getDireccion());
                }
                txtDireccion.setVisibility(View.VISIBLE);

                homePrincipalTaxista.tipoDeMarcadores(estado);

                try {

                    if(solicitud != null) {
                        // A destination with both coordinates non-zero is drawn as the trip leg;
                        // otherwise the pickup layout stays.
                        if(solicitud.getLatDestino() !=0.0  && solicitud.getLngDestino() !=0.0 ) {
                            txtDireccion.setText(solicitud.getDireccionDestino());
                            lblRecogerDestino.setText("Destino");

                            // Clearing the map removes the client marker and route, so their
                            // static references are nulled below.
                            homePrincipalTaxista.getmMap().clear();

                            markerOptionsPuntoA = new MarkerOptions();
                            markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                            markerPuntoA = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoA.position(FirebaseServicioTaxista.getLatLngActual()));

                            markerOptionsPuntoB = new MarkerOptions();
                            markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                            markerPuntoB = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino())));

                            polyline = null;
                            polylineOptions = null;
                            moCliente = null;
                            markerCliente = null;

                            markerOptionsTaxistaTemp = new MarkerOptions();
                            try {
                                markerOptionsTaxistaTemp.icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
                            } catch (Exception e) {

                            }
                            // The service's position, as for point A: the activity may have no
                            // last location yet.
                            markerTaxistaTemp = homePrincipalTaxista.getmMap().addMarker(markerOptionsTaxistaTemp.position(FirebaseServicioTaxista.getLatLngActual()));

                            homePrincipalTaxista.setMoTaxista(markerOptionsTaxistaTemp);
                            homePrincipalTaxista.setMarkerTaxista(markerTaxistaTemp);

                            homePrincipalTaxista.getmMap().getUiSettings().setAllGesturesEnabled(true);




                            marcarPuntosDinamico = new MarcarPuntosDinamico(new Distancia(solicitud.getLat(), solicitud.getLng(), solicitud.getLatDestino(), solicitud.getLngDestino()));
                            marcarPuntosDinamico.setMain(homePrincipalTaxista);
                            marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
                            marcarPuntosDinamico.setPolyline(polyline);
                            marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                            marcarPuntosDinamico.setTxtKm(txtKm);
                            marcarPuntosDinamico.setTxtTiempo(txtTiempo);
                            marcarPuntosDinamico.setTxtDireccionDestino(txtDireccion);
                            marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }



                } catch (Exception e) {

                }

                try {


                    // State 4 lights the second and third lines and dots and shows the third car.
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));

                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.VISIBLE);

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {

                }
                break;
            case 5: //Finalizar

                homePrincipalTaxista.limpiarLineas();
                // State 5: a new trip starts with an empty route list and a service clock from
                // zero, since no time has been saved yet.
                rutas = new ArrayList<>();

                homePrincipalTaxista.posicionDeCamara();

                btnEstado.setEnabled(true);

                estadoTaxista = 5;

                // Stop time on this trip adds up from zero.
                tiempoEspera = "00:00:00";


                asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                lyoutKilometaje.setVisibility(View.INVISIBLE);
                lblBordeEstilo.setVisibility(View.INVISIBLE);

                lyoutParada.setVisibility(View.VISIBLE);

                btnEstado.setText("Finalizar Servicio");

                try {


                    // State 5 lights lines and dots 2 to 4 and shows the fourth car.
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea4.setBackgroundColor(getResources().getColor(R.color.barra_inferior));

                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.INVISIBLE);
                    carrito4.setVisibility(View.VISIBLE);

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {

                }

                break;
            // State 7 resets estadoTaxista to 1 and takes the handed-over client's marker and
            // route off the map; any other value does nothing.
            case 7:
                estadoTaxista = 1;
                moCliente = null;
                markerCliente = null;
                polylineOptions = null;
                polyline = null;
                homePrincipalTaxista.limpiarLineas();
                break;
            default:

        }
    }







    /**
     * Shows mensaje in a small dialog that closes itself after 5000 ms. While one is up, later
     * messages are dropped.
     */
    public void infoNoti(String mensaje) {
        if(dialogInfoNoti == null) {
            viewInfoNoti = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.info_noti, null);
            TextView txtMensaje = (TextView) viewInfoNoti.findViewById(R.id.txtMensaje);
            txtMensaje.setText(mensaje);


            dialogInfoNoti = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
            dialogInfoNoti.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogInfoNoti.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationInfoNoti;
            dialogInfoNoti.setContentView(viewInfoNoti);
            dialogInfoNoti.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Dismissal clears the handler and runnable along with the dialog, so the next
                    // message starts a new timer.
                    handlerDialog.removeCallbacks(runnableDialog);
                    runnableDialog = null;
                    handlerDialog = null;
                    dialogInfoNoti = null;
                }
            });
            dialogInfoNoti.setCancelable(false);
            dialogInfoNoti.show();

            runnableDialog = new Runnable() {
                @Override
                public void run() {
                    dialogInfoNoti.dismiss();
                }
            };

            handlerDialog = new Handler();
            handlerDialog.postDelayed(runnableDialog, 5*1000);

        }
    }


    public void btnEstadoError() {
        // Enables the state button that btnEstado's click disabled, so the driver can press it
        // again.
        btnEstado.setEnabled(true);
    }



    // Address line for the position without its last comma-separated part
    private String direccionTerminada(double latitud, double longitud) {

        // A Spanish-locale geocoder is tried first and the default locale second; if neither can
        // be built, null is returned.
        try {
            geocoder = new Geocoder(homePrincipalTaxista, new Locale("es", "ES"));
        } catch (Exception e) {
            try {
                geocoder = new Geocoder(homePrincipalTaxista, Locale.getDefault());
            } catch (Exception ee) {
                return null;
            }

        }

        String direccionTmp = null;
        try {
            // At most one result. "A, B, C" splits into "A", " B" and " C"; all but the last are
            // joined with ", " into "A,  B, ", and the trailing ", " is cut to give "A,  B". No
            // result, or a geocoder error before any result, returns null.
            addresses = geocoder.getFromLocation(latitud, longitud, 1);
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
                String direccion = address.getAddressLine(0);
                String[] direccionCompleta = direccion.split(",");
                direccionTmp = "";

                for (int i = 0; i < direccionCompleta.length - 1; i++) {
                    direccionTmp = direccionTmp + direccionCompleta[i] + ", ";
                }

                // An address with no comma leaves direccionTmp empty, the substring throws, and
                // the catch returns the empty string.
                direccionTmp = direccionTmp.substring(0, direccionTmp.length() - 2);
            }

        } catch (Exception e) {
            return direccionTmp;
        }

        return direccionTmp;
    }



    /**
     * Offline: shows the no-connection overlay and freezes the map and drawer. Online: hides it
     * and unfreezes both.
     */
    public void conectado(final boolean conectado){
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!conectado) {
                    homePrincipalTaxista.desabilitarMapa();
                    homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    lyoutSinConexion.setVisibility(View.VISIBLE);
                } else {
                    lyoutSinConexion.setVisibility(View.GONE);
                    homePrincipalTaxista.habilitarMap();
                    homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });
    }


    private void servicioAnonimo() {
        // Creates a request for a walk-up passenger and takes it straight into service. The
        // geocoded address of the driver's position, or "anonimo", goes to the constructor;
        // txtSectorTemp is cleared just above, so the sector set later is always "Anonimo".
        txtSectorTemp = null;
        String sect = direccionTerminada(homePrincipalTaxista.getLatLngActual().latitude, homePrincipalTaxista.getLatLngActual().longitude);
        if (sect == null) {
            sect = "anonimo";
        }
        if (txtSectorTemp == null) {
            txtSectorTemp = "Anonimo";
        }
        solicitudEnvia = new SolicitudEnvia(sect, "");

        progressDialogAnonimo = new ProgressDialog(homePrincipalTaxista);
        progressDialogAnonimo.setMessage("Procesando.. Por favor espere.");
        // The write happens in onShow. The request carries no promo, this driver's position,
        // vehicle type 1, the device ANDROID_ID, the user "anonimo" and estado 9. A local
        // Solicitud with the same company, estado, position and user becomes the current request.
        progressDialogAnonimo.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    solicitudEnvia.setTipoCodigoPromocional(0);
                    solicitudEnvia.setCodigoPromocionalId(0);
                    solicitudEnvia.setCodigoPromocional("N/A");
                    solicitudEnvia.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));
                    solicitudEnvia.setLat(homePrincipalTaxista.getLatLngActual().latitude);
                    solicitudEnvia.setLng(homePrincipalTaxista.getLatLngActual().longitude);
                    solicitudEnvia.setTipoVehiculo(1);
                    solicitudEnvia.setCantidadMini(1);
                    solicitudEnvia.setSector(txtSectorTemp);
                    solicitudEnvia.setUbicacionActual(1);
                    solicitudEnvia.setImei(Settings.System.getString(homePrincipalTaxista.getContentResolver(), Settings.Secure.ANDROID_ID));
                    solicitudEnvia.setIdUsuario("anonimo");
                    solicitudEnvia.setEstado(9);
                    solicitudEnvia.setFecha(ServerValue.TIMESTAMP);
                    solicitud = new Solicitud();
                    solicitud.setEmpresa(solicitudEnvia.getEmpresa());

                    solicitud.setEstado(solicitudEnvia.getEstado());
                    solicitud.setLat(solicitudEnvia.getLat());
                    solicitud.setLng(solicitudEnvia.getLng());
                    solicitud.setIdUsuario(solicitudEnvia.getIdUsuario());
                    FirebaseServicioTaxista.setSolicitud(solicitud);
                    DatabaseReference mDatabaseEnviar;
                    mDatabaseEnviar = FirebaseServicioTaxista.getNetworkDatabase().getReference("solicitudes").child(empresa);
                    // The push key becomes the temporary request key and the activity's request id
                    // before the write, so the chat and later updates use it.
                    keyPush = mDatabaseEnviar.push().getKey();
                    FirebaseServicioTaxista.setKeyTemporalSolicitud(keyPush);
                    homePrincipalTaxista.setIdSolicitud(keyPush);

                    mDatabaseEnviar.child(keyPush).setValue(solicitudEnvia)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // On success the driver goes to state 5, a respuesta entry
                                    // names this driver with estado 1 and the unit, and the UI
                                    // shows the client panel.
                                    if (task.isSuccessful()) {
                                        estadoTaxista = 5;
                                        FirebaseServicioTaxista.estadoBoton(estadoTaxista);
                                        respuestaSolicitudEnvia = new RespuestaSolicitudEnvia();
                                        respuestaSolicitudEnvia.setId_solicitud(keyPush);
                                        respuestaSolicitudEnvia.setId_taxista(FirebaseServicioTaxista.getPerfil().getId());
                                        respuestaSolicitudEnvia.setEstado(1);
                                        respuestaSolicitudEnvia.setUnidad(FirebaseServicioTaxista.getPerfil().getUnidad());
                                        respuestaSolicitudEnvia.setFecha(ServerValue.TIMESTAMP);
                                        respuestaSolicitudEnvia.setEmpresa(empresa);
                                        // The response goes under respuesta/<company from the
                                        // resources>, the same key as empresa.
                                        mDatabaseEnviarResp = FirebaseServicioTaxista.getNetworkDatabase()
                                                .getReference("respuesta").child(getResources().getString(R.string.empresa).replace(".com", ""));
                                        keyRespuesta = mDatabaseEnviarResp.push().getKey();
                                        mDatabaseEnviarResp.child(keyRespuesta).setValue(respuestaSolicitudEnvia);
                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The 15 s give-up is cancelled first, so it cannot
                                                    // announce a failure after the request succeeded.
                                                    progressDialogAnonimo.cancel();
                                                    pdCancellerServicio.removeCallbacks(progressRunnableServicio);
                                                    progressRunnableServicio = null;
                                                    pdCancellerServicio = null;
                                                } catch (Exception prE) {
                                                }
                                                try {
                                                    btnEstado.setEnabled(true);
                                                    lyout_cliente_recibido.setVisibility(View.VISIBLE);
                                                    homePrincipalTaxista.movilidadDelmapa();
                                                    inicialChat();
                                                    txtTMetro.setText("0");
                                                    actividades = new HashMap<>();
                                                    actividades.put("estado", estadoTaxista);
                                                    // ultimaPosicion/<empresa>/<driver id>/estado gets
                                                    // the new state.
                                                    FirebaseServicioTaxista.getNetworkDatabase().getReference("ultimaPosicion").child(empresa).child(FirebaseServicioTaxista.getPerfil().getId()).updateChildren(actividades);
                                                    // habilitarBtnEstado(5) starts the service clock and
                                                    // shows the stop controls.
                                                    habilitarBtnEstado(estadoTaxista);
                                                    progressDialogAnonimo.dismiss();
                                                } catch (Exception e) {
                                                    Log.e("SerivicioErrClte", "" + e.getMessage());
                                                }
                                                try {
                                                    // The driver's activity entry records this request
                                                    // with estadoSolicitud 2 and tipo 2.
                                                    actividades = new HashMap<>();
                                                    actividades.put("estadoSolicitud", 2);
                                                    actividades.put("idSolicitud", homePrincipalTaxista.getIdSolicitud());
                                                    actividades.put("fecha", ServerValue.TIMESTAMP);
                                                    actividades.put("tipo", 2);
                                                    actividades.put("empresa", empresa);
                                                    FirebaseServicioTaxista.getNetworkDatabase().getReference("actividades").child(empresa).child(FirebaseServicioTaxista.getPerfil().getId()).updateChildren(actividades);
                                                } catch (Exception actiE) {

                                                }
                                            }
                                        });
                                    }
                                }
                            });
                } catch (Exception e) {
                }
            }
        });
        progressDialogAnonimo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialogAnonimo = null;
            }
        });
        progressDialogAnonimo.setCancelable(false);
        progressDialogAnonimo.show();
        // If the write has not succeeded after 15000 ms, the dialog is cancelled, "Verifique su
        // conexión." is shown and the walk-up button comes back.
        progressRunnableServicio = new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialogAnonimo.cancel();
                    pdCancellerServicio.removeCallbacks(progressRunnableServicio);
                    progressRunnableServicio = null;
                    pdCancellerServicio = null;
                    infoNoti("Verifique su conexión.");
                    imgViewServAnonino.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            }
        };
        pdCancellerServicio = new Handler();
        pdCancellerServicio.postDelayed(progressRunnableServicio, 15000);
    }


    /**
     * Asks the server, with the driver id, the driver's company, the request key and the request's
     * company, whether the driver may take the request. estatus 1 goes on to aceptarSolicitud.
     * estatus 2 returns another request key and company, which the alert's button restores
     * instead. Any other value ends the offer with the server's message. A network error is only
     * logged, leaving the 60 s watchdog to reset.
     */
    private void verificarStatus(final String keySolicitud, final String empresa_solicitud) {
        try {
            Controles.ssl();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Parametros.getUrlFijo() + "/cnsulta_chferxs.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectEstadoChofer = new JSONObject(response);
                                if (jsonObjectEstadoChofer.getInt("estatus") == 1) {
                                    aceptarSolicitud();
                                } else if(jsonObjectEstadoChofer.getInt("estatus") == 2) {
                                    msj = jsonObjectEstadoChofer.getString("msj");
                                    tempKeyServicio = jsonObjectEstadoChofer.getString("servicio_key");
                                    tempEmpresaServ = jsonObjectEstadoChofer.getString("empresa");
                                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dialogViewXmlAlerta == null) {
                                                viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                lblMensaje.setText(msj);
                                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                btnAceptarAlerta.setText("Aceptar");
                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // Before the other request is restored, the offer
                                                        // listener, the accept dialog and the watchdog are
                                                        // all stopped, so nothing from this offer acts on
                                                        // the restored trip.
                                                        if(dbSolicitud != null && valueEventListenerDbSolicitud != null) {
                                                            dbSolicitud.removeEventListener(valueEventListenerDbSolicitud);
                                                            dbSolicitud = null;
                                                            valueEventListenerDbSolicitud = null;
                                                        }

                                                        // detenemos la la aceptacion por un estado en concreto
                                                        try {

                                                            if (progressDialogAceptar != null && progressDialogAceptar.isShowing())
                                                                progressDialogAceptar.dismiss();

                                                            if (handlerVerificacion != null) {
                                                                handlerVerificacion.removeCallbacks(runnableVerificacion);
                                                                handlerVerificacion = null;
                                                                runnableVerificacion = null;
                                                            }
                                                        } catch (Exception ex) {
                                                        }

                                                        dialogViewXmlAlerta.dismiss();
                                                        // FirebaseServicioTaxista.restaurarSolicitud takes
                                                        // over with the server's request key and company,
                                                        // and the driver's activity entry is pointed at it.
                                                        FirebaseServicioTaxista.restaurarSolicitud(tempKeyServicio, tempEmpresaServ);
                                                        actividades = new HashMap<>();
                                                        actividades.put("estadoSolicitud", 2);
                                                        actividades.put("idSolicitud", tempKeyServicio);
                                                        actividades.put("fecha", ServerValue.TIMESTAMP);
                                                        actividades.put("empresa", tempEmpresaServ);
                                                        actividades.put("tipo", 2);
                                                        FirebaseServicioTaxista.getNetworkDatabase().getReference("actividades").child(empresa).child(FirebaseServicioTaxista.getPerfil().getId()).updateChildren(actividades);

                                                    }
                                                });
                                                dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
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
                                    });
                                } else {
                                    msj = jsonObjectEstadoChofer.getString("msj");
                                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // si existe un progressdialog mostrando finalizo
                                            if (progressDialogAceptar != null && progressDialogAceptar.isShowing()) {
                                                try {
                                                    progressDialogAceptar.dismiss();
                                                    setDefaultSolicitud(false);
                                                } catch (Exception ex) {
                                                }
                                            }
                                            if (dialogViewXmlAlerta == null) {
                                                viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                lblMensaje.setText(msj);
                                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                btnAceptarAlerta.setText("Aceptar");
                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialogViewXmlAlerta.dismiss();
                                                        setDefaultSolicitud(false);
                                                        FirebaseServicioTaxista.listaNegra();
                                                        FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                    }
                                                });
                                                dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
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
                                    });
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Aceptacion1", "" + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("uid", FirebaseServicioTaxista.getPerfil().getId());
                    params.put("emp", empresa);
                    params.put("servicio_key", keySolicitud);
                    params.put("emp_servicio", empresa_solicitud);
                    return params;
                }
            };
            // A new Volley queue is created for each check.
            Volley.newRequestQueue(homePrincipalTaxista).add(stringRequest);
        } catch (Exception ex) {
            Log.e("ErrorS", "" + ex.getMessage());
        }
    }


    /**
     * Adds contador to the unread badge, or resets it when contador is 0. "98" plus 3 gives 101,
     * shown as "99+". "99+" parses back as 99 once the "+" is removed, so it stays "99+".
     */
    public void contadorMensaje(final int contador) {
        try {
			homePrincipalTaxista.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (contador == 0) {
						lblContMsg.setText("0");
					} else {
						try {
							contadorMsj = Integer.parseInt(lblContMsg.getText().toString().replace("+", ""));
							contadorMsj = contadorMsj + contador;
							if (contadorMsj > 99)
								lblContMsg.setText("99+");
							else
								lblContMsg.setText("" + contadorMsj);
						} catch (Exception e) {}
					}
				}
			});
		}catch (Exception e){}
    }


    // Async nuevo servicio
    private class TiempoNuevoServicio extends AsyncTask<Void, Void, Void> {
        /**
         * tiempo counts passes of the loop and correr ends it; accept, reject and the reset set
         * both to stop the task.
         */
        private int tiempo = 0;
        private boolean correr = true;

        public TiempoNuevoServicio() {}

        @Override
        protected Void doInBackground(Void... params) {
            // First pass: tiempo goes from 0 to 1 and the task sleeps 60000 ms. Second pass:
            // tiempo is 1, so the loop ends. If the driver is still at state 1 with the offer
            // panel showing, the offer is reset and the driver goes back to receiving with 0.
            // cancel(true) interrupts the sleep and correr false ends the loop.
            while (correr) {
                try {
                    if (tiempo == 1) {
                        correr = false;
                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                            public void run() {
                                if (estadoTaxista == 1 && lyout_nuevo_servicio.getVisibility() == View.VISIBLE) {
                                    setDefaultSolicitud(false);
                                    FirebaseServicioTaxista.recibirNuevoServicio(0);
                                }
                                cancel(true);
                            }
                        });
                    }
                    tiempo++;
                    Thread.sleep(60000);
                } catch (Exception ex) {}
            }
            return null;
        }

        protected void onCancelled() {
            if(getStatus() != Status.FINISHED){
                cancel(true);
            }
        }

        public int getTiempo() {
            return tiempo;
        }

        public void setTiempo(int tiempo) {
            this.tiempo = tiempo;
        }

        public boolean isCorrer() {
            return correr;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }
    }


    /**
     * Pricing watchdog. Each pass posts a tick to the UI thread and sleeps 5000 ms. The fourth
     * tick, about 15 s after the start, ends the loop and, if the payment dialog still exists and
     * no alert is up, replaces it with an internet-problem alert whose button runs
     * servicioFinalizado again.
     */
    private class AsyntaskTiempoTarifario extends AsyncTask<Void, Void, Void>{
        private int tiempo = 0;
        private boolean correr = true;

        public AsyntaskTiempoTarifario() {}

        @Override
        protected Void doInBackground(Void... voids) {
            while (correr){
                try {

                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // tiempo changes only on the UI thread, inside the posted tick.
                            tiempo++;
                            if(tiempo == 4){
								tiempo = 0;
								correr = false;
								try{
                                    if(progressDialogPago != null && dialogCerrarTarifa == null) {
										progressDialogPago.dismiss();
										viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
										lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
										lblMensaje.setText("Ha ocurrido un inconveniente con su internet. Por favor verifique.");
										btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
										btnAceptarAlerta.setText("Aceptar");
										btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialogCerrarTarifa.dismiss();
												servicioFinalizado();
											}
										});

										dialogCerrarTarifa = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
										dialogCerrarTarifa.setContentView(viewXmlAlerta);
										dialogCerrarTarifa.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
										dialogCerrarTarifa.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
										dialogCerrarTarifa.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												dialogCerrarTarifa = null;
											}
										});
										dialogCerrarTarifa.setCancelable(false);
										dialogCerrarTarifa.show();
									}
								}catch (Exception e){}

                            }
                        }
                    });
                }catch (Exception ex){}
                try {
                    Thread.sleep(5000);
                } catch (Exception ex) {}
            }

            return null;
        }

        public void setCorrer(boolean correr){
            this.correr = correr;
        }

		@Override
		protected void onCancelled() {
			if(getStatus() != Status.FINISHED){
				cancel(true);
			}
		}

	}


	// Asyntask Tiempo transcurriddo en el parqueo
    private final class AsynTaskParada extends AsyncTask<Void, Void, Void> {
        /**
         * Stop clock: starts from the given h:m:s and adds one second per loop, writing the text
         * to tiempoEspera; nothing is drawn. 00:59:59 becomes 01:00:00: seg reaches 60 and rolls
         * into min, which reaches 60 and rolls into hora.
         */
        private boolean correr = true;
        private int hora = 0;
        private int min = 0;
        private int seg = 0;

        public AsynTaskParada() {}

        @Override
        protected Void doInBackground(Void... params) {
            while (correr) {
                seg++;
                if (seg == 60) {
                    min = min + 1;
                    seg = 0;
                }
                if (min == 60) {
                    min = 0;
                    hora = hora + 1;
                }
                // tiempoEspera is a field of the fragment; btnParada reads it when driving
                // resumes.
                tiempoEspera = dosDigitos(hora) + ":" + dosDigitos(min) + ":" + dosDigitos(seg);
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
            return null;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }

        public void setHora(int hora) {
            this.hora = hora;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setSeg(int seg) {
            this.seg = seg;
        }

    }


    // AsyncTask Tiempo del servicio
    private final class AsynTaskTiempoServicio extends AsyncTask<Void, Void, Void> {
        /**
         * Service clock: counts like the stop clock, but each second it also posts the text to
         * lblTiempoParada and saves it in the local DB, so restaurarSolicitud can resume from it.
         * getTiempo returns the last text built, which becomes the trip duration.
         */
        private boolean correr = true;
        private int hora = 0;
        private int min = 0;
        private int seg = 0;
        private TextView lblTiempoParada;
        private String tiempo;

        public AsynTaskTiempoServicio() {}

        @Override
        protected Void doInBackground(Void... params) {
            while (correr) {
                seg++;
                if (seg == 60) {
                    min = min + 1;
                    seg = 0;
                }
                if (min == 60) {
                    min = 0;
                    hora = hora + 1;
                }
                tiempo = dosDigitos(hora) + ":" + dosDigitos(min) + ":" + dosDigitos(seg);
                // The label update and the DB save run on the UI thread through the label's post.
                lblTiempoParada.post(new Runnable() {
                    @Override
                    public void run() {
                        lblTiempoParada.setText(dosDigitos(hora) + ":" + dosDigitos(min) + ":" + dosDigitos(seg));
                        try{
                                // guardo el tiempo transcurrido
                                db = new DataBaseLocal(homePrincipalTaxista);
                                db.abrir();
                                db.insertarTiempo(dosDigitos(hora) + ":" + dosDigitos(min) + ":" + dosDigitos(seg));

                        }catch (Exception ex){} finally {
                            try{
                                db.cerrar();
                            }catch (Exception e){}
                        }
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
            return null;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }

        public void setLblTiempoParada(TextView lblTiempoParada) {
            this.lblTiempoParada = lblTiempoParada;
        }

        public void setHora(int hora) {
            this.hora = hora;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setSeg(int seg) {
            this.seg = seg;
        }

        public String getTiempo() {
            return tiempo;
        }

    }
}
