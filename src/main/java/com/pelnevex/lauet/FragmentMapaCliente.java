/*
 * Runs the client side of a ride request on the map screen. It inflates one layout, wires its
 * controls and takes the user through several stages: choosing a pickup, confirming details and a
 * promo code, waiting up to a minute for a driver, following the driver, then reviewing the
 * invoice, choosing a payment method and rating. The host HomePrincipalCliente must be set through
 * setHomePrincipalCliente before onCreateView, because almost every step calls back into it for
 * the map, markers, drawer and address lookups. Requests and cancellations go out through
 * FirebaseServicioClte. Driver progress comes back through taxistaRecibido, restaurar and
 * estadoDelTaxista, which record the current stage in estadoServicio.
 */
package com.pelnevex.lauet;

import adaptador.PlaceAutocompleteAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import control.CargarImagen;
import control.Controles;
import control.DistanciaEntre;
import control.Parametros;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import modelo.DataBaseLocal;
import modelo.Factura;
import modelo.MensajeChat;
import modelo.MontoTarifario;
import modelo.PosicionActual;
import modelo.Solicitud;
import modelo.SolicitudEnvia;
import modelo.Taxista;

import org.json.JSONArray;
import org.json.JSONObject;

import servicio.FirebaseServicioClte;

import servidor.AsyncTaskGeolocalizacion;
import servidor.MarcarPuntos;

public class FragmentMapaCliente extends Fragment {

    // region Variables
    private static View rootView;


    private static boolean screenOn;

    /**
     * Set to true only at the end of restaurar, after an in-progress service has been rebuilt.
     * onCreateView, getLyoutDefault and habilitarMap reset it to false. Other classes read it
     * through isRestaurado; because it is static, every instance of the fragment sees the same
     * value.
     */
    private static boolean restaurado;

    private static PowerManager pm;

    /**
     * Assigned in mostrarNotificacion each time a chat notification is raised. The lock is
     * acquired and released straight away, only to wake the screen.
     */
    private static PowerManager.WakeLock screenLock;

    /**
     * animation pulses imgViewPedir while the app is idle and imgViewEnEspera while a request is
     * waiting. animationEspera pulses the logo inside lyoutEspera.
     */
    private Animation animation, animationSlide, animationEspera;

    private AssetFileDescriptor afd;

    private Factura factura;
    private MensajeChat mensajeChat;
    private Solicitud solicitud;

    private static Geocoder geocoderPuntos;
    private static List<Address> addressesPuntos;
    private static Address addressPuntos;

    private Button btnSolicitud, btnCancelarServicio,
            btnAceptarAlerta,
            btnCancelarAlerta,
            btnConfirmar,
            btnEnviar,
            btnConfirmarUbicacion,
            btnCancelarEstimado;

    private Button btnCancelar, btnAceptar, btnCancelarSolicitudEnEspera;

    private ImageButton btnBuscarDestino, btnCerrarDireccion;

    private ImageView imgViewMenu, imgViewPedir, imgViewUbicacion, imgViewEnEspera, imgChofer, imgLogo;

    private ImageButton btnMasOpciones;

    // Informacion Del Taxista Recibido
    private TextView
            txtUnidad,
            txtVehiculo,
            txtMatricula;
    /**
     * The one-minute timeout task for the request currently being sent. enviarSolicitud and
     * renviarSolicitud create a new one each time. verificarEstado(1) and taxistaRecibido stop it.
     */
    private TiempoDeEspera tiempoDeEspera;
    private TextView lblEstadoSolicitud, lblEstatus, txtNombreChofer, lblKmTarifa;

    // Calificacion
    private int calificacion;

    private EditText txtNotaCalificacion;


    /**
     * markerPuntoA is the pickup point and markerPuntoB the destination. They are either copied
     * from the host (btnSolicitud) or added here when a driver accepts or a service is restored.
     * Every reset path sets them back to null.
     */
    private Marker markerPuntoA, markerPuntoB, markerCliente;

    private MarkerOptions markerOptionsPuntoA, markerOptionsPuntoB,
            markerOptionsCliente;

    private CameraPosition camPosition;

    /**
     * Static together with polyline, so the route line is shared by all instances of the fragment.
     * The rating, cancellation and cancel-confirmation paths clear both.
     */
    private static PolylineOptions polylineOptions;

    private static Polyline polyline;

    /**
     * pdRecoger is non-null only while an address-lookup wait dialog is on screen. Every builder
     * checks it for null first, so a second tap never stacks a second dialog. progressDialog plays
     * the same role for the cancel-in-progress dialog.
     */
    private ProgressDialog pdRecoger, progressDialog;

    //Progreso Circular
    private volatile Thread threadProgreso;
    /**
     * Seconds elapsed on the circular bar, from 0 to 60. The UI thread sets it to 60 to end the
     * worker loop when the wait finishes early.
     */
    private volatile int progresoStatus;
    private ProgressBar mProgress;


    /**
     * dialogViewXmlAlerta holds whichever general one- or two-button alert is open. While it is
     * non-null, new alerts are skipped. dialogViewXmlAlertaCancelacion is kept apart so the
     * driver-cancelled notice can appear even after a general alert has just been dismissed.
     */
    private Dialog dialogViewXmlAlerta, dialogViewXmlAlertaCancelacion, dialogInfoNoti;

    /**
     * viewXmlAlerta, lblMensaje, btnAceptarAlerta and btnCancelarAlerta are overwritten by
     * whichever alert was built last. taxistaRecibido relies on them pointing at the alert that is
     * currently showing when it disables its buttons.
     */
    private View viewXmlAlerta, viewInfoNoti;

    private TextView lblMensaje, lblErrorPromo;

    private LinearLayout lyoutEstimado, lyoutCancelar, lyoutOpciones, lyoutTaxistaRecibido, lyoutServicioFinalizado,
            lyoutCalificacion, lyoutEspera, lyoutSinConexion,
            lyoutIcoChatClte, lyoutIcollamarChof, lyoutKm;

    private RelativeLayout lyout_dir_direcciones,
            lyout_ubicacion,
            lyout_destino;

    private ImageView imgPuntoOrigen, imgPuntoDestino,
            imgVehiculo, btnTarjeta, btnEfectivo, imgNuevoMensaje,
            //Calificacion
            imgEstrellaCal1,
            imgEstrellaCal2,
            imgEstrellaCal3,
            imgEstrellaCal4,
            imgEstrellaCal5;

    private ImageView imgChoferFinalizado;

    private TextView lblAgregarDireccion, tiempoAproximado, kmAproximado, montoAproximado;

    /**
     * Set to true by tiempoEstimado before its request goes out, and back to false on each driver
     * state change. Through isTiempoEstimadoMostrado this lets a caller ask for a new estimate
     * once per stage.
     */
    private boolean tiempoEstimadoMostrado;
    private EditText txtDireccion, txtDetalle;

    private TextView txtTarifa1,
            txtTarifa2,
            txtTarifa3,
            txtTarifa4,
            txtTarifa8,
            txtTarifa12,
            txtTarifa16,
            txtTarifa24;

    private LinearLayout lyoutTipoVehiculo,
            lyoutTipoMinibus,
            lyoutTarifarioMinibus,
            lyoutTarifario,
            lyoutMinibus,
            lyoutCarro,
            lyoutJeepeta,
            lyoutCamioneta,
            lyoutMinibus1,
            lyoutMinibus2,
            lyoutMinibus3,
            lyoutMinibus4;

    private static DisplayManager dm;


    /**
     * envioDeCalificacion is the rating payload built in btnEnviar. hpFactura is rebuilt for every
     * partial invoice update (payment method or estatus) so that only the listed child is written.
     */
    private HashMap<String, Object> envioDeCalificacion, hpFactura;

    private DatabaseReference mDatabaseCalificacion;
    //Factura Key
    private String keyCalificacion, keyFactura,
            empresa;

    // Bandera de estado del servicio
    private int estadoServicio;


    //Chat
    private DatabaseReference mDatabaseFactura, mDatabaseChat;
    /**
     * Non-null while inicialChat is listening to the chat node of the current request. limpiarChat
     * uses it as the sign that there is something to detach and delete.
     */
    private ChildEventListener childEventListenerChat;
    /**
     * Null until a chat screen has been opened for this service. inicialChat only opens the chat
     * automatically while it is null, and setIntentChatNull clears it so the next incoming message
     * can open the chat again.
     */
    private Intent intentChat;
    private Bundle extras;
    private DataBaseLocal dataBaseLocal;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private Notification notification;
    private CharSequence notiTitulo, notiContenido, notiTemp;

    private TextView lblTituloUbicacion;
    private ImageView imgBack;

    /**
     * Distance in kilometres, rounded to two decimals, between the chosen pickup and the device's
     * current position. A value above 0.2, that is more than 200 m, triggers the "outside your
     * position" warning.
     */
    private float floatCerca;

    private AutoCompleteTextView txtDireccionTempDestino;

    private PlaceAutocompleteAdapter autocompletaOrigen, autocompletaDestino;

    private InputMethodManager imm;

    private LinearLayout lyoutOrigen, lyoutDestino;
    private TextView lblOrigen, lblDestino;

    private HomePrincipalCliente homePrincipalCliente;
    private SolicitudEnvia solicitudEnvia;
    private Taxista taxista;

    private CargarImagen photoChofer, photoVehiculo;

    private TextView txtMontoTotal, txtKmRecorrido, txtTiempoRecorrido, txtMontoEstimado,
            txtKm, txtTiempo, txtNombreTaxista,
            txtFacturado, txtDescontado, txtMonto, txtParadaRecorrida;

    private BigDecimal bdLat, bdLng,
            bdResDistancia,
            bdLatA, bdLngA;
    private DecimalFormat df;
    private double resDistancia;
    private double lngSolicitud, lngSolicitudA, latSolicitud, latSolicitudA;
    /**
     * One-element output array for Location.distanceBetween. The first element receives the
     * distance in metres.
     */
    private float[] resultado;
    /**
     * dialogCancelado is true only when the 10-second timer in pedirServicio closed pdRecoger. In
     * that case its dismiss listener shows a connection message instead of opening the request
     * panel.
     */
    private boolean permiso = false,
            dialogCancelado;

    /**
     * posicionActual is 1 when the pickup lies within 200 m of the device, and 0 when the user
     * confirmed a farther pickup. enviarSolicitud sends it as ubicacionActual.
     */
    private int tipoSeleccionado, cantidadSeleccionada,
            posicionActual, ultimoPunto;

    private float _yDelta, yTemp;

    private EditText txtCodigoPromocional;

    private Runnable runnableDialog;
    /**
     * handlerDialog and runnableDialog are shared by the pdRecoger timeout and the infoNoti
     * auto-close. pdRecoger's dismiss listener clears them before infoNoti sets new ones.
     */
    private Handler handlerDialog, handlerDelayCancelar;

    protected LayoutInflater padre;
    protected ViewGroup viewGroupPadre;
    private ViewGroup parent;

    private FragmentMapaCliente main;

    private Fragment mapa;

    private MarcarPuntos marcarRutaTaxista;

    private JSONObject jsonObjectPromo;

    /**
     * Filled from the promo-check response. Both stay 0 when no promo code was typed, and
     * enviarSolicitud copies them into the request.
     */
    private int tipoCodigoPromocional, codigoPromocionalID;

    private MontoTarifario montoTarifario;

    private ChildEventListener childTarifario;

    private DatabaseReference dbTarifario;

    private float calcularTarifa;

    private double total;

    private static AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
    private Vibrator vibrador;
    private Locale spanish;
    private boolean chatTaxista = false;
    private MediaPlayer mp;
    private Intent activityNotificacion;
    private LinearLayout lyout_solicitud_clte;
    private RelativeLayout lyout_panel_clte;
    private LinearLayout lyout_logo;
    private LinearLayout lyout_panel_solicitud;
    private LinearLayout lyout_demo;
    private RelativeLayout lyout_buscador;
    private RelativeLayout lyout_enviando_solicitud;

    // endregion


    /*
     * Método para recibir el inflador y el viewGroup padre, para obtener la referencia al
     * rootView y poder hacer uso de sus componentes.
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        main = this;
        // Each fresh view starts from the non-restored state. restaurar sets the flag only after
        // it has rebuilt an ongoing service.
        restaurado =  false;

        spanish = new Locale("es","ES");

        padre = inflater;
        viewGroupPadre = container;

        // The rating starts at one star. No listener ever swaps the first star's image, so one is
        // the lowest rating a user can give.
        calificacion = 1;
        tiempoEstimadoMostrado = false;

        // rootView is static and outlives a fragment instance. It is detached from any previous
        // container before a new layout is inflated into the field.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        // Needs homePrincipalCliente to be set already. The company name comes from a string
        // resource with ".com" removed, so a value such as "ejemplo.com" becomes "ejemplo". It
        // then keys the chat node and the chat extras.
        empresa = homePrincipalCliente.getResources().getString(R.string.empresa).replace(".com", "");


        // If inflation throws, rootView keeps whatever view an earlier instance left, and the
        // lookups below run against that view.
        try {
            rootView = inflater.inflate(R.layout.activity_maps_cliente, container, false);
        } catch (Exception ignored) {

        }


        lyoutSinConexion = (LinearLayout) rootView.findViewById(R.id.lyoutSinConexion);

        txtCodigoPromocional = (EditText) rootView.findViewById(R.id.txtCodigoPromocional);
        // Once the code is shortened below four characters, any result message from an earlier
        // check is hidden, so no stale "valid" or error text stays next to a code that was
        // changed.
        txtCodigoPromocional.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.toString().length() < 4) {
                    lblErrorPromo.setText("");
                    lblErrorPromo.setVisibility(View.GONE);
                }
            }
        });
        lblErrorPromo = (TextView) rootView.findViewById(R.id.lblErrorPromo);

        mProgress = (ProgressBar) rootView.findViewById(R.id.circularProgressbar);

        lyout_dir_direcciones = (RelativeLayout) rootView.findViewById(R.id.lyout_dir_direcciones);
        lblAgregarDireccion = (TextView) rootView.findViewById(R.id.direccionAguardar);
        txtMatricula = (TextView) rootView.findViewById(R.id.txtMatricula);
        txtUnidad = (TextView) rootView.findViewById(R.id.txtUnidad);
        tiempoAproximado = (TextView) rootView.findViewById(R.id.tiempoAproximado);
        kmAproximado = (TextView) rootView.findViewById(R.id.kmAproximado);
        montoAproximado = (TextView) rootView.findViewById(R.id.montoAproximado);

        imgPuntoOrigen = (ImageView) rootView.findViewById(R.id.imgPuntoOrigen);
        imgPuntoDestino = (ImageView) rootView.findViewById(R.id.imgPuntoDestino);

        btnConfirmarUbicacion = (Button) rootView.findViewById(R.id.btnConfirmarUbicacion);
        // Confirming the location is handled entirely by the host screen.
        btnConfirmarUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homePrincipalCliente.confirmarUbicacion();
            }
        });
        lyout_logo = (LinearLayout) rootView.findViewById(R.id.lyout_logo);
        lyout_ubicacion = (RelativeLayout) rootView.findViewById(R.id.lyout_ubicacion);
        lyout_buscador = (RelativeLayout) rootView.findViewById(R.id.lyout_buscador);
        lblTituloUbicacion = (TextView) rootView.findViewById(R.id.lblTituloUbicacion);
        imgBack = (ImageView) rootView.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homePrincipalCliente.volverUbicacion();
            }
        });

        lyoutOrigen = (LinearLayout) rootView.findViewById(R.id.lyoutOrigen);
        lyoutDestino = (LinearLayout) rootView.findViewById(R.id.lyoutDestino);
        lblOrigen = (TextView) rootView.findViewById(R.id.lblOrigen);
        // Tapping the origin opens the host's address search with mode 1. The destination label
        // uses 2 and lyout_destino uses 0.
        lblOrigen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homePrincipalCliente.buscarDireccion(1);
            }
        });

        lblOrigen.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Keeps the label to 40 characters plus an ellipsis. A 50-character address
                // becomes its first 40 characters followed by "...", 43 in all. That setText fires
                // this watcher again, and the endsWith check stops it from cutting the text a
                // second time.
                if (editable.toString().length() > 40) {

                    if (!editable.toString().endsWith("...")) {

                        lblOrigen.setText(editable.toString().substring(0, 40) + "...");
                    }
                }

            }
        });


        lblDestino = (TextView) rootView.findViewById(R.id.lblDestino);
        lblDestino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homePrincipalCliente.buscarDireccion(2);
            }
        });

        lblDestino.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                // Same 40-character cut as the origin label. The "..." suffix check keeps the
                // nested call caused by setText from looping.
                if (editable.toString().length() > 40) {

                    if (!editable.toString().endsWith("...")) {

                        lblDestino.setText(editable.toString().substring(0, 40) + "...");
                    }
                }

            }
        });


        // Wires every remaining control in a single try. Any exception is logged under "ClickOk",
        // and the controls after the failing one are left without listeners.
        try {
            btnTarjeta = (ImageView) rootView.findViewById(R.id.btnTarjeta);
            btnTarjeta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // setBackground only exists from API 16 (Jelly Bean), so older devices go
                        // through the deprecated setBackgroundDrawable. Any error while
                        // highlighting is ignored so the payment update below still runs.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackgroundDrawable(null);
                        } else {
                            btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackground(null);
                        }
                    } catch (Exception ignored) {

                    }

                    // Records card payment as metodo 1 on the invoice node. This needs
                    // mDatabaseFactura and keyFactura, which are set only once limpiarMapa or
                    // limpiarRestaurado has found the invoice.
                    hpFactura = new HashMap<>();
                    hpFactura.put("metodo", 1);
                    mDatabaseFactura.child(keyFactura).updateChildren(hpFactura);

                }
            });
            btnEfectivo = (ImageView) rootView.findViewById(R.id.btnEfectivo);
            btnEfectivo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

                            btnTarjeta.setBackgroundDrawable(null);
                            btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                        } else {

                            btnTarjeta.setBackground(null);
                            btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                        }
                    } catch (Exception ignored) {

                    }

                    // Records cash payment as metodo 2 on the same invoice child as the card
                    // button.
                    hpFactura = new HashMap<>();
                    hpFactura.put("metodo", 2);
                    mDatabaseFactura.child(keyFactura).updateChildren(hpFactura);


                }
            });


            imgNuevoMensaje = (ImageView) rootView.findViewById(R.id.imgNuevoMensaje);
            imgNuevoMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // These extras are built the same way in three places: here, in
                    // lyoutIcoChatClte and in inicialChat. ActivityChat receives the same keys
                    // whichever path opens it, so they need to stay in step.
                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                    extras.putString("empresa", empresa);
                    extras.putInt("tipo", 1);
                    extras.putString("idUsuario", FirebaseServicioClte.getPerfilCliente().getId());
                    intentChat.putExtras(extras);
                    startActivity(intentChat);
                    // Opening the chat from the badge clears the unread marker and the host's
                    // pending notifications.
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);
                    HomePrincipalCliente.eliminarNotificaciones();
                }
            });

            lyoutIcollamarChof = (LinearLayout) rootView.findViewById(R.id.lyoutIcollamarChof);
            lyoutIcollamarChof.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The alert is only built when no other alert is open, so a tap made while a
                    // dialog is up does nothing. Its dismiss listener sets the field back to null,
                    // which allows the next alert.
                    if (dialogViewXmlAlerta == null) {
                        viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                        lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                        lblMensaje.setText("Deseas continuar con la llamada? .");

                        btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                        btnCancelarAlerta.setText("No");
                        btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogViewXmlAlerta.dismiss();
                            }
                        });

                        btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                        btnAceptarAlerta.setText("Si");
                        btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogViewXmlAlerta.dismiss();

                                // Toggles the options panel before dialling.
                                btnMasOpciones.callOnClick();
                                try {
                                    // Removes dashes, dots and spaces from the driver's number, so
                                    // "12-34 5.6" dials "123456". ACTION_CALL needs the call
                                    // permission, and any exception it throws is swallowed here.
                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + taxista.getRegistroTaxista().getTelefono()
                                            .replace("-", "").replace(".", "").replace(" ", ""))));
                                } catch (Exception ignored) {

                                }
                            }
                        });

                        // Uses the shared alert style on a transparent window background so only
                        // the inflated layout is visible.
                        dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                        dialogViewXmlAlerta.setContentView(viewXmlAlerta);

                        dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                        dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogViewXmlAlerta = null;
                            }
                        });

                        // The dialog cannot be cancelled with the back key or an outside tap, so
                        // it only closes through its buttons.
                        dialogViewXmlAlerta.setCancelable(false);
                        dialogViewXmlAlerta.show();

                    }

                }
            });


            lyoutIcoChatClte = (LinearLayout) rootView.findViewById(R.id.lyoutIcoChatClte);
            lyoutIcoChatClte.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the options panel and hides the unread badge before opening the chat
                    // screen.
                    btnMasOpciones.callOnClick();
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);
                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                    extras.putString("empresa", empresa);
                    extras.putInt("tipo", 1);
                    extras.putString("idUsuario", FirebaseServicioClte.getPerfilCliente().getId());
                    intentChat.putExtras(extras);
                    startActivity(intentChat);
                }
            });

            lyoutEspera = (LinearLayout) rootView.findViewById(R.id.LyoutEspera);

            animationEspera = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.anim_btn_principal);

            imgLogo = (ImageView) rootView.findViewById(R.id.imgLog);
            // The logo pulses using the animation loaded just above.
            imgLogo.startAnimation(animationEspera);


            //region Calificacion
            imgEstrellaCal1 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal1);
            // Sets a one-star rating and empties stars two to five. Star one itself is never
            // changed.
            imgEstrellaCal1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calificacion = 1;
                    try {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource((R.drawable.ic_estrella_vacia));
                            imgEstrellaCal3.setImageResource((R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageResource((R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageResource((R.drawable.ic_estrella_vacia));
                        }
                    } catch (Exception ignored) {

                    }
                }
            });

            imgEstrellaCal2 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal2);
            // For two stars, star two is filled and three to five are emptied. Each star listener
            // sets all four images, so picking a lower value after a higher one fully clears the
            // upper stars.
            imgEstrellaCal2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calificacion = 2;
                    try {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageResource((R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageResource((R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageResource((R.drawable.ic_estrella_vacia));
                        }
                    } catch (Exception ignored) {

                    }
                }
            });


            imgEstrellaCal3 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal3);
            // Three stars: fills stars two and three and empties four and five.
            imgEstrellaCal3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calificacion = 3;
                    try {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageResource((R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageResource((R.drawable.ic_estrella_vacia));
                        }
                    } catch (Exception ignored) {

                    }
                }
            });


            imgEstrellaCal4 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal4);
            // Four stars: fills two to four and empties five.
            imgEstrellaCal4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calificacion = 4;
                    try {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageResource((R.drawable.ic_estrella_vacia));
                        }
                    } catch (Exception ignored) {

                    }
                }
            });


            imgEstrellaCal5 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal5);
            // Five stars: fills stars two to five.
            imgEstrellaCal5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calificacion = 5;

                    try {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                        } else {
                            imgEstrellaCal2.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageResource((R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageResource((R.drawable.ic_estrella_llena));
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
            //endregion


            //region Servicio Finallizado
            lyoutServicioFinalizado = (LinearLayout) rootView.findViewById(R.id.lyoutServicioFinalizado);
            txtNombreTaxista = (TextView) rootView.findViewById(R.id.txtNombreTaxista);
            txtKmRecorrido = (TextView) rootView.findViewById(R.id.txtKmRecorrido);
            txtTiempoRecorrido = (TextView) rootView.findViewById(R.id.txtTiempoRecorrido);
            txtParadaRecorrida = (TextView) rootView.findViewById(R.id.txtParadaRecorrida);
            txtFacturado = (TextView) rootView.findViewById(R.id.txtFacturado);
            txtDescontado = (TextView) rootView.findViewById(R.id.txtDescontado);
            txtMonto = (TextView) rootView.findViewById(R.id.txtMonto);
            txtMontoTotal = (TextView) rootView.findViewById(R.id.txtMontoTotal);
            btnConfirmar = (Button) rootView.findViewById(R.id.btnConfirmar);
            // The button is disabled at once so a double tap cannot write twice. btnEnviar, or a
            // cancellation, enables it again.
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    btnConfirmar.setEnabled(false);

                    // Factura Key
                    if (keyFactura != null) {
                        hpFactura = new HashMap<>();
                        hpFactura.put("estatus", 2);
                        mDatabaseFactura.child(keyFactura).updateChildren(hpFactura);
                    }


                    habilitarComentario();
                }
            });
            //endregion


            //region Calificacion de taxista
            lyoutCalificacion = (LinearLayout) rootView.findViewById(R.id.lyoutCalificacion);
            txtNotaCalificacion = (EditText) rootView.findViewById(R.id.txtNotaCalificacion);
            btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
            // Sends the rating and puts the screen back to idle. Each block has its own try, so a
            // failure in one of them does not stop the reset that follows.
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {

                    try {

                        // Puts the payment highlight back on cash, ready for the next service.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

                            btnTarjeta.setBackgroundDrawable(null);
                            btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                        } else {

                            btnTarjeta.setBackground(null);
                            btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                        }
                    } catch (Exception ignored) {

                    }

                    try {
                        // Dropping the invoice reference means the payment buttons need
                        // limpiarMapa or limpiarRestaurado to run again before they can write.
                        mDatabaseFactura = null;

                        lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);

                        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                            btnMasOpciones.callOnClick();
                        }

                        imgViewPedir.setVisibility(View.VISIBLE);
                        imgViewPedir.startAnimation(animation);
                        lyoutCancelar.setVisibility(View.INVISIBLE);
                        lyoutEstimado.setVisibility(View.VISIBLE);
                    } catch (Exception ignored) {

                    }

                    try {
                        lyout_destino.setVisibility(View.VISIBLE);

                        // fecha is written as ServerValue.TIMESTAMP, which the database replaces
                        // with its own server time.
                        envioDeCalificacion = new HashMap<>();

                        envioDeCalificacion.put("id_cliente", homePrincipalCliente.getFirebaseUser().getUid());
                        envioDeCalificacion.put("calificacion", calificacion);
                        envioDeCalificacion.put("comentario", txtNotaCalificacion.getText().toString());
                        envioDeCalificacion.put("solicitud_id", HomePrincipalCliente.getIdSolicitud());
                        envioDeCalificacion.put("fecha", ServerValue.TIMESTAMP);

                        // Ratings are stored under calificaciones, then the driver's company, then
                        // cliente_a_taxista, then the driver's id. push() creates a new
                        // time-ordered key, so each rating is added beside earlier ones and never
                        // overwrites them.
                        mDatabaseCalificacion = FirebaseDatabase.getInstance()
                                .getReference("calificaciones")
                                .child(taxista.getRegistroTaxista().getEmpresa())
                                .child("cliente_a_taxista")
                                .child(taxista.getRegistroTaxista().getId());

                        keyCalificacion = mDatabaseCalificacion.push().getKey();


                        mDatabaseCalificacion.child(keyCalificacion).setValue(envioDeCalificacion);
                    } catch (Exception ignored) {

                    }

                    // Returns the stage to 0 before habilitarMap, which also detaches the chat
                    // listener and deletes the chat node of the finished request.
                    estadoServicio = 0;
                    habilitarMap();

                    btnConfirmar.setEnabled(true);
                    FirebaseServicioClte.setKeyPush();
                    FirebaseServicioClte.limpiar();
                    // Clears the route and every marker reference and asks the host to clear the
                    // map, so the next request starts without stale overlays.
                    polylineOptions = null;
                    polyline = null;
                    markerCliente = null;
                    markerOptionsCliente = null;
                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    markerPuntoA = null;
                    markerPuntoB = null;
                    homePrincipalCliente.limpiarMapa();

                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);
                }
            });
            //endregion


            txtMontoEstimado = (TextView) rootView.findViewById(R.id.txtMontoEstimado);

            txtKm = (TextView) rootView.findViewById(R.id.txtKm);
            txtTiempo = (TextView) rootView.findViewById(R.id.txtTiempo);

            imgViewMenu = (ImageView) rootView.findViewById(R.id.img_menu);
            imgViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    homePrincipalCliente.desplegarMenu();
                }
            });

            imgViewPedir = (ImageView) rootView.findViewById(R.id.imgViewPedir);
            // Starts a request from the main button, using the map's camera centre as the pickup.
            imgViewPedir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {


                        tipoSeleccionado = 1;
                        cantidadSeleccionada = 1;
                        posicionActual = 1;
                        markerPuntoA = null;
                        markerPuntoB = null;

                        // Allocates the output array reused by the distance calls in this listener
                        // and in btnSolicitud's fallback.
                        resultado = new float[1];

                        // The pickup defaults to the point under the centre of the map.
                        latSolicitud = homePrincipalCliente.getMmap().getCameraPosition().target.latitude;
                        lngSolicitud = homePrincipalCliente.getMmap().getCameraPosition().target.longitude;


                        if (markerPuntoA != null) {
                            if (markerPuntoA.isVisible()) {
                                latSolicitud = markerPuntoA.getPosition().latitude;
                                lngSolicitud = markerPuntoA.getPosition().longitude;
                            }
                        }


                        // Measures the distance in metres between the pickup and the last known
                        // device position kept by FirebaseServicioClte.
                        Location.distanceBetween(latSolicitud, lngSolicitud, FirebaseServicioClte.getLatLngActual().latitude, FirebaseServicioClte.getLatLngActual().longitude, resultado);

                        // Metres are turned into kilometres with two decimals. A locale that
                        // writes "0,35" gets its comma replaced so Float.valueOf can parse it: 350
                        // m gives 0.35.
                        floatCerca = Float.valueOf(String.format("%.2f", (resultado[0] / 1000)).replace(",", "."));

                        // More than 0.2 km asks the user to confirm. For example 350 m gives 0.35
                        // and shows the warning, while 150 m gives 0.15 and goes straight to
                        // pedirServicio.
                        if (floatCerca > 0.2) {

                            homePrincipalCliente.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialogViewXmlAlerta == null) {
                                        viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                                        lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                        lblMensaje.setText("Esta solicitando un servicio fuera de su posición actual.");

                                        btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                                        btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogViewXmlAlerta.dismiss();
                                            }
                                        });

                                        btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);

                                        btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // The user accepted a pickup away from their
                                                // position, so the request is flagged with 0.
                                                posicionActual = 0;

                                                pedirServicio();

                                                dialogViewXmlAlerta.dismiss();
                                            }
                                        });

                                        dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                                        dialogViewXmlAlerta.setContentView(viewXmlAlerta);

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


                        } else {
                            // Near enough: the request is flagged as being at the user's current
                            // position.
                            posicionActual = 1;

                            pedirServicio();
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
            animation = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.anim_btn_principal);
            // The request button pulses while idle. enviarSolicitud stops it, and the reset paths
            // start it again.
            imgViewPedir.startAnimation(animation);

            lyout_demo = (LinearLayout) rootView.findViewById(R.id.lyout_demo);
            lyout_solicitud_clte = (LinearLayout) rootView.findViewById(R.id.lyout_solicitud_clte);
            lyout_panel_clte = (RelativeLayout) rootView.findViewById(R.id.lyout_panel_clte);
            lyout_panel_solicitud = (LinearLayout) rootView.findViewById(R.id.lyout_panel_solicitud);
            btnSolicitud = (Button) rootView.findViewById(R.id.btn_solicitar);
            // A second entry to the request flow that takes the pickup and destination markers
            // from the host instead of the camera.
            btnSolicitud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        // Disabled here against repeated taps. The alert's dismiss path and the
                        // accept path both enable it again.
                        btnSolicitud.setEnabled(false);

                        // Clears the address, detail, promo code and promo message left from any
                        // previous request.
                        txtDireccion.setText("");
                        txtDetalle.setText("");
                        txtCodigoPromocional.setText("");
                        lblErrorPromo.setText("");
                        lblErrorPromo.setVisibility(View.GONE);

                        lyout_ubicacion.setVisibility(View.INVISIBLE);
                        lyout_logo.setVisibility(View.VISIBLE);
                        lyout_buscador.setVisibility(View.INVISIBLE);

                        // Takes the host's current markers so enviarSolicitud later reads the
                        // pickup and destination from them.
                        markerPuntoA = homePrincipalCliente.getMarkerPuntoA();
                        markerPuntoB = homePrincipalCliente.getMarkerPuntoB();

                        // Reset to 0 first. If both distance attempts below fail, the value stays
                        // 0, which is not above 0.2, so the request goes on as one at the user's
                        // current position.
                        floatCerca = 0;
                        try {

                            // Tries DistanciaEntre first and scales its result by 1000 with the
                            // same two-decimal, comma-to-dot parsing. If that throws, it falls
                            // back to Location.distanceBetween.
                            floatCerca = DistanciaEntre.distanceBetween(markerPuntoA.getPosition(), FirebaseServicioClte.getLatLngActual());
                            floatCerca = Float.valueOf(String.format("%.2f", (floatCerca / 1000)).replace(",", "."));
                        } catch (Exception e) {
                            try {

                                Location.distanceBetween(markerPuntoA.getPosition().latitude,
                                        markerPuntoA.getPosition().longitude,
                                        FirebaseServicioClte.getLatLngActual().latitude,
                                        FirebaseServicioClte.getLatLngActual().longitude,
                                        resultado);
                                floatCerca = Float.valueOf(String.format("%.2f", (resultado[0] / 1000)).replace(",", "."));
                            } catch (Exception ignored) {

                            }
                        }


                        if (floatCerca > 0.2) {

                            homePrincipalCliente.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialogViewXmlAlerta == null) {
                                        viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                                        lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                        lblMensaje.setText("Esta solicitando un servicio fuera de su posición actual.");

                                        btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                                        btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                dialogViewXmlAlerta.dismiss();
                                            }
                                        });

                                        btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                        btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                posicionActual = 0;

                                                dialogViewXmlAlerta.dismiss();

                                                // The far-pickup warning was accepted. A wait dialog
                                                // then looks up the pickup address and only opens
                                                // the request panel once it is dismissed.
                                                homePrincipalCliente.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        btnSolicitud.setEnabled(true);

                                                        // Unlike pedirServicio, this wait dialog has no
                                                        // timer of its own. Only setDialogCancelado, or some
                                                        // other dismiss, closes it and moves on to the
                                                        // panel.
                                                        if (pdRecoger == null) {

                                                            pdRecoger = new ProgressDialog(homePrincipalCliente);
                                                            pdRecoger.setMessage("Espere por favor...");
                                                            pdRecoger.setCancelable(false);


                                                            pdRecoger.setOnShowListener(new DialogInterface.OnShowListener() {
                                                                @Override
                                                                public void onShow(DialogInterface dialogInterface) {

                                                                    // A visible pickup marker makes the host look up the
                                                                    // address at that marker. Otherwise the host looks
                                                                    // up the current position.
                                                                    if (homePrincipalCliente.getMarkerPuntoA() != null) {
                                                                        if (homePrincipalCliente.getMarkerPuntoA().isVisible()) {
                                                                            homePrincipalCliente.mostrarDireccionActualPuntoA(homePrincipalCliente.getMarkerPuntoA().getPosition());
                                                                        } else {
                                                                            homePrincipalCliente.mostrarDireccionActual();
                                                                        }
                                                                    } else {
                                                                        homePrincipalCliente.mostrarDireccionActual();
                                                                    }
                                                                }
                                                            });


                                                            // Dismissing the wait dialog is what swaps the map
                                                            // panel for the request form and calls solicitar.
                                                            pdRecoger.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialogInterface) {
                                                                    pdRecoger = null;



                                                                    lyout_panel_solicitud.setVisibility(View.VISIBLE);
                                                                    lyout_panel_clte.setVisibility(View.INVISIBLE);

                                                                    solicitar();
                                                                }
                                                            });

                                                            pdRecoger.show();
                                                        }
                                                    }
                                                });


                                            }
                                        });

                                        dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                                        dialogViewXmlAlerta.setContentView(viewXmlAlerta);

                                        dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                                        // Enabling the button here covers the "No" answer, which
                                        // only dismisses the alert.
                                        dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {

                                                btnSolicitud.setEnabled(true);
                                                dialogViewXmlAlerta = null;
                                            }
                                        });

                                        dialogViewXmlAlerta.setCancelable(false);
                                        dialogViewXmlAlerta.show();
                                    }
                                }
                            });


                        } else {
                            // Pickup within 200 m: the wait dialog and panel are opened without
                            // asking.
                            posicionActual = 1;

                            homePrincipalCliente.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (pdRecoger == null) {

                                        pdRecoger = new ProgressDialog(homePrincipalCliente);
                                        pdRecoger.setMessage("Espere por favor...");
                                        pdRecoger.setCancelable(false);


                                        pdRecoger.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialogInterface) {

                                                if (homePrincipalCliente.getMarkerPuntoA() != null) {
                                                    if (homePrincipalCliente.getMarkerPuntoA().isVisible()) {
                                                        homePrincipalCliente.mostrarDireccionActualPuntoA(homePrincipalCliente.getMarkerPuntoA().getPosition());
                                                    } else {
                                                        homePrincipalCliente.mostrarDireccionActual();
                                                    }
                                                } else {
                                                    homePrincipalCliente.mostrarDireccionActual();
                                                }
                                            }
                                        });

                                        pdRecoger.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                pdRecoger = null;

                                                lyout_panel_solicitud.setVisibility(View.VISIBLE);
                                                lyout_panel_clte.setVisibility(View.INVISIBLE);



                                                solicitar();
                                            }
                                        });

                                        pdRecoger.show();
                                    }
                                }
                            });

                        }
                    } catch (Exception ignored) {
                        btnSolicitud.setEnabled(false);
                    }
                }
            });

            btnCancelar = (Button) rootView.findViewById(R.id.btnCancelar);
            // Leaves the request form: clears the copied markers, shows the map panel again,
            // resets the map state and returns the host to the location view.
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Makes sure the accept button can be used next time, even if an earlier promo
                    // check left it disabled.
                    btnAceptar.setEnabled(true);

                    markerPuntoA = null;
                    markerPuntoB = null;

                    btnSolicitud.setEnabled(true);

                    lyout_panel_clte.setVisibility(View.VISIBLE);
                    lyout_panel_solicitud.setVisibility(View.INVISIBLE);

                    habilitarMap();




                    homePrincipalCliente.volverUbicacion();
                }
            });

            btnAceptar = (Button) rootView.findViewById(R.id.btnAceptar);
            // Confirms the request. The button is disabled while a promo code is checked and
            // enabled again on every failure path. enviarSolicitud enables it again at its end.
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    btnAceptar.setEnabled(false);
                    btnSolicitud.setEnabled(true);

                    // With no promo code, the request goes out with promo type 0 and id 0 and no
                    // network check.
                    if (txtCodigoPromocional.getText().toString().equals("")) {

                        tipoCodigoPromocional = 0;
                        codigoPromocionalID = 0;

                        enviarSolicitud();
                    } else {
                        try {

                            Controles.ssl();

                            // Sends the user id as uid and the typed code as cod to
                            // verificar_promo.php. The JSON reply carries the error, errorInt,
                            // tipo, codigo_id, msj and msjInt fields read below.
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/verificar_promo.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {


                                    try {

                                        jsonObjectPromo = new JSONObject(response);

                                        // The code is accepted only when both error and errorInt
                                        // are 0. Then its type and id are kept and the request is
                                        // sent.
                                        if (jsonObjectPromo.getInt("error") == 0
                                                && jsonObjectPromo.getInt("errorInt") == 0) {


                                            lblErrorPromo.setText("Codigo valido");
                                            lblErrorPromo.setTextColor(getResources().getColor(R.color.borde_redondo));
                                            lblErrorPromo.setVisibility(View.VISIBLE);

                                            tipoCodigoPromocional = jsonObjectPromo.getInt("tipo");
                                            codigoPromocionalID = jsonObjectPromo.getInt("codigo_id");

                                            enviarSolicitud();
                                        } else {

                                            btnAceptar.setEnabled(true);

                                            // Each error flag shows its own message. When both are
                                            // 1, the msj text replaces msjInt because it is set
                                            // last.
                                            if (jsonObjectPromo.getInt("errorInt") == 1) {

                                                lblErrorPromo.setText(jsonObjectPromo.getString("msjInt"));
                                                lblErrorPromo.setTextColor(getResources().getColor(R.color.rojo));
                                                lblErrorPromo.setVisibility(View.VISIBLE);
                                            }

                                            if (jsonObjectPromo.getInt("error") == 1) {

                                                lblErrorPromo.setText(jsonObjectPromo.getString("msj"));
                                                lblErrorPromo.setTextColor(getResources().getColor(R.color.rojo));
                                                lblErrorPromo.setVisibility(View.VISIBLE);
                                            }

                                        }
                                    } catch (Exception ex) {
                                        btnAceptar.setEnabled(true);
                                        lblErrorPromo.setText("A ocurrido algo inesperado.");
                                        lblErrorPromo.setTextColor(getResources().getColor(R.color.rojo));
                                        lblErrorPromo.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    btnAceptar.setEnabled(true);
                                    lblErrorPromo.setText("A ocurrido algo inesperado.");
                                    lblErrorPromo.setTextColor(getResources().getColor(R.color.rojo));
                                    lblErrorPromo.setVisibility(View.VISIBLE);


                                }
                            }) {
                                // The POST body is form-encoded from this map, which is read when
                                // the request is sent, so it holds the code that is in the field
                                // at that moment.
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();

                                    params.put("uid", FirebaseServicioClte.getPerfilCliente().getId());
                                    params.put("cod", txtCodigoPromocional.getText().toString());

                                    return params;
                                }
                            };

                            // A new request queue is created for each check.
                            Volley.newRequestQueue(homePrincipalCliente).add(stringRequest);

                        } catch (Exception e) {

                            btnAceptar.setEnabled(true);


                            Log.e("PromoErr",""+e.getMessage());
                            lblErrorPromo.setText("No se pudo verificar el codigo. Intenete nuevamente.");
                            lblErrorPromo.setTextColor(getResources().getColor(R.color.rojo));
                            lblErrorPromo.setVisibility(View.VISIBLE);

                        }
                    }
                }
            });

            lyout_enviando_solicitud = (RelativeLayout) rootView.findViewById(R.id.lyout_enviando_solicitud);
            lblEstadoSolicitud = (TextView) rootView.findViewById(R.id.lblEstadoSolicitud);
            btnCancelarSolicitudEnEspera = (Button) rootView.findViewById(R.id.btnCancelarSolicitudEnEspera);
            btnCancelarSolicitudEnEspera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Asks for confirmation before cancelling a request that is still waiting for
                    // a driver.
                    cancelarEnvio(1);
                }
            });
            imgViewEnEspera = (ImageView) rootView.findViewById(R.id.imgViewEnEspera);
            // A long press on the waiting icon asks for the same cancellation. Returning false
            // leaves the event unconsumed.
            imgViewEnEspera.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    cancelarEnvio(1);
                    return false;
                }
            });

            imgViewUbicacion = (ImageView) rootView.findViewById(R.id.imgViewUbicacion);
            imgViewUbicacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    homePrincipalCliente.miUbicacion();
                }
            });

            txtDireccion = (EditText) rootView.findViewById(R.id.txtDireccion);
            txtDetalle = (EditText) rootView.findViewById(R.id.txtDetalle);

            btnMasOpciones = (ImageButton) rootView.findViewById(R.id.btnMasOpciones);
            // Toggles the options panel. Only GONE counts as closed, so a panel that is INVISIBLE
            // takes the collapse branch. Other handlers call callOnClick on this button to close
            // the panel.
            btnMasOpciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (lyoutOpciones.getVisibility() == View.GONE) {

                        // The driver panel gets the same upward animation so both move together
                        // when the options open.
                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_arriba));
                        lyoutOpciones.startLayoutAnimation();

                        lyoutTaxistaRecibido.setAnimation(AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_arriba));
                        lyoutTaxistaRecibido.startLayoutAnimation();

                        lyoutOpciones.setVisibility(View.VISIBLE);
                        try {
                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_menos));
                        } catch (Exception e) {

                        }
                    } else {
                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_abajo));
                        lyoutOpciones.startLayoutAnimation();

                        try {

                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_mas));
                        } catch (Exception ignored) {

                        }

                        lyoutOpciones.setVisibility(View.GONE);
                    }
                }
            });


            //region Taxi Recibidó
            lyoutTaxistaRecibido = (LinearLayout) rootView.findViewById(R.id.lyout_taxista_recibido);
            lyoutEstimado = (LinearLayout) rootView.findViewById(R.id.lyoutEstimado);
            lyoutCancelar = (LinearLayout) rootView.findViewById(R.id.lyoutCancelar);
            btnCancelarEstimado = (Button) rootView.findViewById(R.id.btnCancelarEstimado);
            // The estimate-area cancel and the options cancel both go through the same
            // confirmation.
            btnCancelarEstimado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelarServicio();
                }
            });
            btnCancelarServicio = (Button) rootView.findViewById(R.id.btnCancelarServicio);
            btnCancelarServicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelarServicio();
                }
            });

            lblEstatus = (TextView) rootView.findViewById(R.id.lblEstatus);
            imgChofer = (ImageView) rootView.findViewById(R.id.imgChofer);
            txtNombreChofer = (TextView) rootView.findViewById(R.id.txtNombreChofer);
            imgVehiculo = (ImageView) rootView.findViewById(R.id.imgVehiculo);
            txtVehiculo = (TextView) rootView.findViewById(R.id.txtVehiculo);

            lyoutOpciones = (LinearLayout) rootView.findViewById(R.id.lyoutOpciones);
            //endregion

            lyout_destino = (RelativeLayout) rootView.findViewById(R.id.lyout_destino);
            // Tapping the destination area opens the host's address search with mode 0.
            lyout_destino.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    homePrincipalCliente.buscarDireccion(0);

                }
            });

            lyout_buscador = (RelativeLayout) rootView.findViewById(R.id.lyout_buscador);
        } catch (Exception e) {

            Log.e("ClickOk", "" + e.getLocalizedMessage());

        }


        return rootView;
    }


    // region Metodos
    public boolean getLyoutDefault() {

        // Resets the estimate text, the tariff listener, the star images and the rating note to
        // their idle state. The method always returns false.
        restaurado = false;

        txtMontoEstimado.setText("0");


        // Detaches the tariff listener when one is attached and drops both references. Any error
        // during removal is ignored.
        if (childTarifario != null) {
            try {
                dbTarifario.removeEventListener(childTarifario);
                childTarifario = null;
                dbTarifario = null;
            } catch (Exception e) {

            }
        }

        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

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

        txtNotaCalificacion.setText("");


        return false;
    }

    /**
     * Must be called before onCreateView, which reads the host's resources and wires listeners
     * that call into it.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
        this.homePrincipalCliente = homePrincipalCliente;
    }

    /**
     * Shows the request form over the map: the locate button is hidden and the panel loses its
     * background.
     */
    public void solicitar() {
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        lyout_solicitud_clte.setVisibility(View.VISIBLE);
        lyout_panel_clte.setBackgroundResource(0);
    }

    /**
     * Brings the map back to the idle state after a cancel, a rating or a completed reset.
     * setMyLocationEnabled throws without the location permission, and that exception is ignored.
     * The method ends with limpiarChat, which deletes the current chat node.
     */
    @SuppressLint("MissingPermission")
    public void habilitarMap() {

        try {
            homePrincipalCliente.getMmap().setMyLocationEnabled(true);
        } catch (Exception ignored) {

        }

        restaurado = false;

        try {

            if (markerPuntoA != null) {
                markerPuntoA.isVisible();
            }

            imgViewUbicacion.setVisibility(View.VISIBLE);
            lyout_solicitud_clte.setVisibility(View.INVISIBLE);
            lyout_panel_clte.setBackgroundResource(0);
            // The host enables its map gestures again, the request and menu controls work again
            // and the drawer is unlocked.
            homePrincipalCliente.habilitarMapa();
            imgViewPedir.setEnabled(true);
            btnSolicitud.setEnabled(true);
            imgViewMenu.setEnabled(true);
            homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            getLyoutDefault();
        } catch (Exception e) {
            Log.e("Errore", "" + e.getMessage());
        }

        limpiarChat();

    }


    /**
     * Builds a request from the form and the markers, sends it and starts the one-minute wait with
     * its circular progress.
     */
    @SuppressLint("NewApi")
    public void enviarSolicitud() {

        btnSolicitud.setEnabled(true);
        lyout_panel_clte.setVisibility(View.VISIBLE);
        lyout_panel_solicitud.setVisibility(View.INVISIBLE);


        lblEstadoSolicitud.setText("Conectando...");
        // The typed address and the detail text become the request's base fields.
        solicitudEnvia = new SolicitudEnvia(txtDireccion.getText().toString(), txtDetalle.getText().toString());
        solicitudEnvia.setTipoCodigoPromocional(tipoCodigoPromocional);
        solicitudEnvia.setCodigoPromocionalId(codigoPromocionalID);

        // A missing promo code is sent as "N/A" rather than an empty string.
        if (!txtCodigoPromocional.getText().toString().equals("")) {

            solicitudEnvia.setCodigoPromocional(txtCodigoPromocional.getText().toString());
        } else {
            solicitudEnvia.setCodigoPromocional("N/A");
        }

        solicitudEnvia.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));

        // The pickup is the visible pickup marker when there is one, otherwise the map's camera
        // centre.
        if (markerPuntoA != null) {
            if (markerPuntoA.isVisible()) {
                solicitudEnvia.setLat(markerPuntoA.getPosition().latitude);
                solicitudEnvia.setLng(markerPuntoA.getPosition().longitude);
            } else {
                solicitudEnvia.setLat(homePrincipalCliente.getMmap().getCameraPosition().target.latitude);
                solicitudEnvia.setLng(homePrincipalCliente.getMmap().getCameraPosition().target.longitude);
            }
        } else {

            solicitudEnvia.setLat(homePrincipalCliente.getMmap().getCameraPosition().target.latitude);
            solicitudEnvia.setLng(homePrincipalCliente.getMmap().getCameraPosition().target.longitude);
        }

        // Vehicle type and quantity are always sent as 1.
        solicitudEnvia.setTipoVehiculo(1);
        solicitudEnvia.setCantidadMini(1);
        solicitudEnvia.setSector(homePrincipalCliente.getTxtSectorTemp());
        solicitudEnvia.setUbicacionActual(posicionActual);

        // The destination is taken only from a visible destination marker. Otherwise 0,0 is sent,
        // and the later stages treat a zero latitude or longitude as "no destination".
        if (markerPuntoB != null) {
            if (markerPuntoB.isVisible()) {
                solicitudEnvia.setLatDestino(markerPuntoB.getPosition().latitude);
                solicitudEnvia.setLngDestino(markerPuntoB.getPosition().longitude);
                solicitudEnvia.setDireccionDestino(lblDestino.getText().toString());
            } else {

                solicitudEnvia.setLatDestino(0);
                solicitudEnvia.setLngDestino(0);
            }

        } else {

            solicitudEnvia.setLatDestino(0);
            solicitudEnvia.setLngDestino(0);
        }

        lyout_enviando_solicitud.setVisibility(View.VISIBLE);
        solicitudEnvia.setImei(homePrincipalCliente.getAndroidID());
        solicitudEnvia.setIdUsuario(FirebaseServicioClte.getPerfilCliente().getId());
        solicitudEnvia.setEstado(1);
        // fecha is filled by the database server when the request is written.
        solicitudEnvia.setFecha(ServerValue.TIMESTAMP);

        FirebaseServicioClte.enviarSolicitud(solicitudEnvia);

        // The pulse moves from the request button to the waiting icon, which shows the wait is
        // under way.
        imgViewPedir.clearAnimation();
        imgViewPedir.setVisibility(View.INVISIBLE);
        imgViewEnEspera.startAnimation(animation);


        // Starts the minute timer. If no driver accepts, it calls cancelarEnvio(2).
        tiempoDeEspera = new TiempoDeEspera();
        tiempoDeEspera.execute();


        progresoStatus = 0;
        try {

            // The bar counts up to 60 in one-second steps, so a full wait fills it in about a
            // minute, in step with TiempoDeEspera.
            mProgress.setProgress(0);
            mProgress.setSecondaryProgress(60);
            mProgress.setMax(60);

            mProgress.setProgressDrawable(homePrincipalCliente.getResources().getDrawable(R.drawable.prgress_bar_circulo));

            threadProgreso = new Thread(new Runnable() {
                public void run() {
                    // The worker stops when the count reaches 60, or when threadProgreso no longer
                    // points at this thread. The stop paths use both: they set the count to 60,
                    // interrupt the worker and null the field.
                    while (progresoStatus < 60 && threadProgreso == Thread.currentThread()) {
                        progresoStatus += 1;

                        mProgress.setProgress(progresoStatus);

                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignored) {

                        }
                    }
                }
            });
            threadProgreso.start();
        } catch (Exception e) {
            Log.e("ErrorProg", "" + e.getMessage());
        }

        // Enabled again so the form's accept button works on the next request.
        btnAceptar.setEnabled(true);


    }

    /**
     * Sends an existing request again without rebuilding it from the form. It also clears the map,
     * disables map gestures and the menu and locks the drawer for the wait. The parameter hides
     * the field of the same name, so the solicitudEnvia field is left as it was, and
     * taxistaRecibido later reads the field.
     */
    public void renviarSolicitud(SolicitudEnvia solicitudEnvia) {


        homePrincipalCliente.getMmap().clear();
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        homePrincipalCliente.desabilitarMapa();
        imgViewPedir.setEnabled(false);

        imgViewMenu.setEnabled(false);
        homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        // Uses the same company, device id, user, estado 1 and server timestamp as
        // enviarSolicitud. The pickup and destination already stored in the object are kept.
        lblEstadoSolicitud.setText("Conectando...");

        solicitudEnvia.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));

        lyout_enviando_solicitud.setVisibility(View.VISIBLE);
        solicitudEnvia.setImei(homePrincipalCliente.getAndroidID());
        solicitudEnvia.setIdUsuario(FirebaseServicioClte.getPerfilCliente().getId());
        solicitudEnvia.setEstado(1);
        solicitudEnvia.setFecha(ServerValue.TIMESTAMP);

        FirebaseServicioClte.enviarSolicitud(solicitudEnvia);

        imgViewPedir.clearAnimation();
        imgViewPedir.setVisibility(View.INVISIBLE);
        imgViewEnEspera.startAnimation(animation);


        tiempoDeEspera = new TiempoDeEspera();
        tiempoDeEspera.execute();


        progresoStatus = 0;
        try {

            mProgress.setProgress(0);
            mProgress.setSecondaryProgress(60);
            mProgress.setMax(60);

            mProgress.setProgressDrawable(homePrincipalCliente.getResources().getDrawable(R.drawable.prgress_bar_circulo));

            threadProgreso = new Thread(new Runnable() {
                public void run() {
                    while (progresoStatus < 60 && threadProgreso == Thread.currentThread()) {
                        progresoStatus += 1;

                        mProgress.setProgress(progresoStatus);

                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignored) {

                        }
                    }
                }
            });
            threadProgreso.start();
        } catch (Exception e) {
            Log.e("ErrorProg", "" + e.getMessage());
        }
    }

    public ProgressDialog getPdRecoger() {
        return pdRecoger;
    }

    public TextView getTxtKm() {
        return txtKm;
    }

    public TextView getTxtTiempo() {
        return txtTiempo;
    }

    public TextView getLblEstadoSolicitud() {
        return lblEstadoSolicitud;
    }

    public ImageView getImgPuntoOrigen() {
        return imgPuntoOrigen;
    }

    public ImageView getImgPuntoDestino() {
        return imgPuntoDestino;
    }

    public RelativeLayout getLyout_buscador() {
        return lyout_buscador;
    }

    public RelativeLayout getLyout_destino() {
        return lyout_destino;
    }

    public RelativeLayout getLyout_ubicacion() {
        return lyout_ubicacion;
    }

    public LinearLayout getLyout_logo() {
        return lyout_logo;
    }

    public TextView getLblTituloUbicacion() {
        return lblTituloUbicacion;
    }

    public TextView getLblOrigen() {
        return lblOrigen;
    }

    public TextView getLblDestino() {
        return lblDestino;
    }

    public ImageView getImgViewUbicacion() {
        return imgViewUbicacion;
    }

    public TextView getTiempoAproximado() {
        return tiempoAproximado;
    }

    public TextView getKmAproximado() {
        return kmAproximado;
    }

    public TextView getMontoAproximado() {
        return montoAproximado;
    }

    public Button getBtnConfirmarUbicacion() {
        return btnConfirmarUbicacion;
    }

    public RelativeLayout getLyout_dir_direcciones() {
        return lyout_dir_direcciones;
    }

    public TextView getLblAgregarDireccion() {
        return lblAgregarDireccion;
    }

    /**
     * Motive 1 is the user's own cancellation and asks for confirmation first. Motive 2 comes from
     * the timeout and goes straight to verificarEstado(2) after two seconds.
     */
    public void cancelarEnvio(int motivo) {

        switch (motivo) {

            case 1:
                homePrincipalCliente.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogViewXmlAlerta == null) {
                            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("Seguro que desea cancelar la solicitud.");

                            btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                            btnCancelarAlerta.setText("No");
                            btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogViewXmlAlerta.dismiss();
                                }
                            });

                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                            btnAceptarAlerta.setText("Si");
                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Accepting shows a non-cancellable progress dialog. Its
                                    // onShow posts verificarEstado(1) after two seconds, so the
                                    // state change happens while the dialog is visible.
                                    if (progressDialog == null) {
                                        progressDialog = new ProgressDialog(homePrincipalCliente);
                                        progressDialog.setMessage("Procesando su petición.\nPor favor espere.");
                                        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialogInterface) {
                                                handlerDelayCancelar = new Handler();
                                                handlerDelayCancelar.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        verificarEstado(1);
                                                    }
                                                }, 2000);
                                            }
                                        });
                                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                progressDialog = null;
                                            }
                                        });

                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                    }
                                }
                            });

                            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                            dialogViewXmlAlerta.setContentView(viewXmlAlerta);

                            dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                            // Closing the confirmation also closes the progress dialog if it is
                            // still showing.
                            dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    dialogViewXmlAlerta = null;

                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (Exception ignored) {

                                            }
                                        }
                                    }
                                }
                            });

                            dialogViewXmlAlerta.setCancelable(false);
                            try {
                                dialogViewXmlAlerta.show();
                            } catch (Exception ignored) {

                            }
                        }
                    }
                });


                break;

            case 2:
                // The Handler is created on the calling thread's looper. TiempoDeEspera reaches
                // this through runOnUiThread, so the delayed check runs on the UI thread.
                handlerDelayCancelar = new Handler();
                handlerDelayCancelar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verificarEstado(2);
                    }
                }, 2000);
                break;
        }
    }

    /**
     * Closes the cancel dialogs and then undoes the waiting state. Motive 1 cancels with code 0.
     * Motive 2 cancels with code 8 and tells the user the time ran out.
     */
    public void verificarEstado(int motivo) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }


        if (dialogViewXmlAlerta != null) {
            dialogViewXmlAlerta.dismiss();
        }


        switch (motivo) {
            case 1:
                try {

                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            homePrincipalCliente.volverUbicacion();
                            // Stops the timeout task: ciclo false ends its loop, cancel(true)
                            // interrupts its sleep, and the direct onCancelled call cancels once
                            // more only if it has not finished yet.
                            tiempoDeEspera.setCiclo();
                            tiempoDeEspera.setTiempo();
                            tiempoDeEspera.cancel(true);
                            tiempoDeEspera.onCancelled();
                            // Withdraws the request, clears the drivers shown and asks
                            // FirebaseServicioClte to show nearby drivers again with mode 1.
                            FirebaseServicioClte.cancelarSolicitud(0);
                            FirebaseServicioClte.limpiarTaxistas();
                            FirebaseServicioClte.posicionDeTaxistas(1);
                            imgViewUbicacion.setVisibility(View.VISIBLE);
                            lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
                            imgViewEnEspera.clearAnimation();

                            try {
                                // Setting the count to 60 and interrupting the worker ends the
                                // progress loop at once instead of after its next one-second
                                // sleep.
                                progresoStatus = 60;
                                threadProgreso.interrupt();
                                threadProgreso = null;
                            } catch (Exception ignored) {

                            }

                            imgViewPedir.setVisibility(View.VISIBLE);
                            imgViewPedir.startAnimation(animation);
                            homePrincipalCliente.habilitarMapa();
                            imgViewPedir.setEnabled(true);
                            imgViewMenu.setEnabled(true);
                            homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            dialogViewXmlAlerta.dismiss();

                            if (dialogViewXmlAlerta != null) {
                                dialogViewXmlAlerta.dismiss();
                            }
                        }
                    });

                } catch (Exception ignored) {

                }
                break;

            case 2:
                try {
                    // Volvera tu ubicacion
                    homePrincipalCliente.volverUbicacion();

                    // The timeout path withdraws the request with code 8 and restores the same
                    // idle controls as motive 1.
                    FirebaseServicioClte.cancelarSolicitud(8);
                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(1);

                    imgViewUbicacion.setVisibility(View.VISIBLE);

                    lyout_enviando_solicitud.setVisibility(View.INVISIBLE);

                    imgViewEnEspera.clearAnimation();

                    try {
                        progresoStatus = 60;
                        threadProgreso.interrupt();
                        threadProgreso = null;
                    } catch (Exception e) {

                    }

                    imgViewPedir.setVisibility(View.VISIBLE);
                    imgViewPedir.startAnimation(animation);

                    homePrincipalCliente.habilitarMapa();
                    imgViewPedir.setEnabled(true);
                    imgViewMenu.setEnabled(true);
                    homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The "time ran out" notice uses the one-button layout and, like the
                            // other alerts, is skipped while another alert is open.
                            if (dialogViewXmlAlerta == null) {
                                viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                lblMensaje.setText("Tiempo agotado intente nuevamente.");

                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                btnAceptarAlerta.setText("Aceptar");
                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogViewXmlAlerta.dismiss();
                                    }
                                });

                                dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);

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


                } catch (Exception ignored) {
                }

                break;
        }
    }

    /**
     * Opens the wait dialog that looks up the pickup address before the request form appears. The
     * dialog gives up after 10 seconds.
     */
    public void pedirServicio() {

        // Disabled against repeated taps until the dialog actually shows.
        imgViewPedir.setEnabled(false);

        txtDireccion.setText("");
        txtDetalle.setText("");
        txtCodigoPromocional.setText("");
        lblErrorPromo.setText("");
        lblErrorPromo.setVisibility(View.GONE);

        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (pdRecoger == null) {
                    pdRecoger = new ProgressDialog(homePrincipalCliente);
                    pdRecoger.setMessage("Espere por favor...");
                    pdRecoger.setCancelable(false);

                    pdRecoger.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            // Once the dialog is up it blocks input, so the button can be enabled
                            // again here.
                            imgViewPedir.setEnabled(true);

                            dialogCancelado = false;

                            // Looks up the address at a visible pickup marker, otherwise at the
                            // current position.
                            if (markerPuntoA != null) {
                                if (markerPuntoA.isVisible()) {
                                    homePrincipalCliente.mostrarDireccionActualPuntoA(new LatLng(markerPuntoA.getPosition().latitude, markerPuntoA.getPosition().longitude));
                                } else {
                                    homePrincipalCliente.mostrarDireccionActual();
                                }
                            } else {
                                homePrincipalCliente.mostrarDireccionActual();
                            }


                            // If nothing dismisses the dialog within 10 seconds, it is marked as
                            // timed out and cancelled. cancel also runs the dismiss listener
                            // below.
                            runnableDialog = new Runnable() {
                                @Override
                                public void run() {
                                    if (pdRecoger != null) {

                                        dialogCancelado = true;
                                        pdRecoger.cancel();
                                    }
                                }
                            };

                            handlerDialog = new Handler();
                            handlerDialog.postDelayed(runnableDialog, 10000);
                        }
                    });
                    pdRecoger.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The pending timeout is removed so it cannot fire after a normal
                            // dismiss. The shared handler fields are then cleared, which leaves
                            // them free for infoNoti.
                            try {
                                if (handlerDialog != null) {

                                    handlerDialog.removeCallbacks(runnableDialog);
                                }
                            } catch (Exception ignored) {

                            }
                            handlerDialog = null;
                            pdRecoger = null;
                            runnableDialog = null;

                            // A normal dismiss opens the request form. A timeout shows a
                            // connection message instead.
                            if (!dialogCancelado) {


                                lyout_panel_solicitud.setVisibility(View.VISIBLE);
                                lyout_panel_clte.setVisibility(View.INVISIBLE);

                                solicitar();
                            } else {
                                infoNoti("Verifique su conexion... Y trate nuevamente.");
                            }
                        }
                    });
                    pdRecoger.show();
                }
            }
        });
    }

    public SolicitudEnvia getSolicitudEnvia() {
        return solicitudEnvia;
    }

    /**
     * Lets the address lookup end the wait dialog with a result. false opens the form, true shows
     * the connection message. The dismiss is posted to the UI thread because callers may run
     * elsewhere.
     */
    public void setDialogCancelado(boolean dialogCancelado) {
        this.dialogCancelado = dialogCancelado;

        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (pdRecoger != null) {
                        if (pdRecoger.isShowing()) {
                            pdRecoger.dismiss();
                        }
                    }
                } catch (Exception e) {

                }

            }
        });
    }

    public LinearLayout getLyout_solicitud_clte() {
        return lyout_solicitud_clte;
    }

    public LinearLayout getLyout_panel_solicitud() {
        return lyout_panel_solicitud;
    }

    public RelativeLayout getLyout_panel_clte() {
        return lyout_panel_clte;
    }

    public EditText getTxtDireccion() {
        return txtDireccion;
    }

    // Si un taxi recibio la solicitud
    public void taxistaRecibido(final Taxista taxista) {


        // Called when a driver accepts. The cancel button is enabled at once and the rest of the
        // screen changes run on the UI thread.
        btnCancelarServicio.setEnabled(true);


        this.taxista = taxista;

        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                try {

                    // Any alert still open, such as a cancel confirmation, has its buttons
                    // disabled before it is dismissed, so a queued tap cannot act on a request
                    // that is now accepted.
                    if (dialogViewXmlAlerta != null) {
                        if (dialogViewXmlAlerta.isShowing()) {
                            btnAceptarAlerta.setEnabled(false);
                            btnCancelarAlerta.setEnabled(false);

                            dialogViewXmlAlerta.dismiss();
                        }
                    }
                } catch (Exception e) {

                }

                try {

                    // Removes the nearby-driver markers and everything else on the map, then
                    // redraws only the pickup at the request's coordinates.
                    FirebaseServicioClte.limpiarTaxistas();

                    homePrincipalCliente.getMmap().clear();

                    markerOptionsPuntoA = new MarkerOptions();
                    markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_punto_a));
                    markerPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(new LatLng(solicitudEnvia.getLat(), solicitudEnvia.getLng())));
                    markerPuntoA.setDraggable(false);
                    markerPuntoA.setSnippet("puntoA");

                    lyout_destino.setVisibility(View.INVISIBLE);
                    lyout_solicitud_clte.setVisibility(View.INVISIBLE);

                    // Stage 2: driver on the way. The host draws the driver's line in blue.
                    estadoServicio = 2;

                    HomePrincipalCliente.dibujarLinea(Color.BLUE);

                    lblEstatus.setText("Taxista en camino");
                    // Ends the one-minute timeout so it cannot cancel an accepted request.
                    tiempoDeEspera.setCiclo();
                    tiempoDeEspera.setTiempo();
                    tiempoDeEspera.cancel(true);
                    tiempoDeEspera.onCancelled();
                    lyout_enviando_solicitud.setVisibility(View.INVISIBLE);


                    // Stops the circular progress worker. An exception is ignored, for example
                    // when no worker was started.
                    try {
                        progresoStatus = 60;
                        threadProgreso.interrupt();
                        threadProgreso = null;
                    } catch (Exception e) {

                    }


                    imgViewEnEspera.clearAnimation();


                    homePrincipalCliente.habilitarMapa();
                    imgViewMenu.setEnabled(true);
                    homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    txtUnidad.setText("" + taxista.getRegistroTaxista().getUnidad());
                    txtMatricula.setText("" + taxista.getRegistroTaxista().getMatricula());

                    // Shows a fare range from the host's estimate to that estimate plus 20%,
                    // rounded. An estimate of 500 shows the range up to Math.round(500 + 100) =
                    // 600 followed by "DOP". An estimate of 0 or less shows "RD$ 0".
                    if (homePrincipalCliente.getMontoEstimado() <= 0) {
                        txtMontoEstimado.setText("RD$ 0");
                    } else {
                        txtMontoEstimado.setText("" + homePrincipalCliente.getMontoEstimado() + "-" + Math.round(homePrincipalCliente.getMontoEstimado() + (homePrincipalCliente.getMontoEstimado() * 0.2)) + "DOP");
                    }


                } catch (Exception e) {
                    // If any step of the setup above throws, the photos, names, driver panel and
                    // chat listener are all skipped.
                    return;
                }

                try {
                    try {

                        // Each photo loads in its own CargarImagen task. A failure to start either
                        // one is ignored and does not block the other.
                        photoChofer = new CargarImagen(imgChofer);
                        photoChofer.execute(taxista.getRegistroTaxista().getUrlFoto());
                    } catch (Exception ignored) {

                    }


                    try {
                        photoVehiculo = new CargarImagen(imgVehiculo);
                        photoVehiculo.execute(taxista.getRegistroTaxista().getUrlCarro());
                    } catch (Exception ignored) {

                    }

                    txtNombreChofer.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
                    txtVehiculo.setText(taxista.getRegistroTaxista().getVehiculo());


                    lyoutTaxistaRecibido.setVisibility(View.VISIBLE);

                    // Starts listening for chat messages of this request now that a driver is
                    // assigned.
                    inicialChat();
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Rebuilds the screen for a service already under way, from the saved driver and request, and
     * applies the stage stored in the request. restaurado is set to true at the end.
     */
    public void restaurar(final Taxista taxista, final Solicitud solicitud) {

        btnCancelarServicio.setEnabled(true);

        FirebaseServicioClte.limpiarTaxistas();

        this.taxista = taxista;
        this.solicitud = solicitud;

        // A new SolicitudEnvia is built from the saved request so that estadoDelTaxista can later
        // read the pickup and destination from it.
        solicitudEnvia = new SolicitudEnvia(solicitud.getDireccion(), solicitud.getRef());
        solicitudEnvia.setLat(solicitud.getLat());
        solicitudEnvia.setLng(solicitud.getLng());
        solicitudEnvia.setLatDestino(solicitud.getLatDestino());
        solicitudEnvia.setLngDestino(solicitud.getLngDestino());

        // The destination marker and route are drawn only for stages 4 and 5 when both destination
        // coordinates are non-zero. A stage 3 service, or a destination of 0,0, gets no marker.
        if ((solicitud.getLatDestino() != 0 && solicitud.getLngDestino() != 0)
                && (solicitud.getEstado() >= 4 && solicitud.getEstado() <= 5)) {

            markerOptionsPuntoB = new MarkerOptions();
            markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_punto_b));
            markerPuntoB = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino())));
            markerPuntoB.setDraggable(false);
            markerPuntoB.setSnippet("puntoB");

            HomePrincipalCliente.hacerRuta(new LatLng(solicitud.getLat(), solicitud.getLng()), new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino()));
        }

        imgViewUbicacion.setVisibility(View.INVISIBLE);
        lyout_destino.setVisibility(View.INVISIBLE);
        lyout_enviando_solicitud.setVisibility(View.INVISIBLE);


        // Stops a progress worker left running by a request sent before the restore.
        try {
            if (threadProgreso != null) {
                progresoStatus = 60;
                threadProgreso.interrupt();
                threadProgreso = null;
            }
        } catch (Exception e) {

        }

        imgViewEnEspera.clearAnimation();

        homePrincipalCliente.habilitarMapa();
        imgViewMenu.setEnabled(true);
        homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        txtUnidad.setText("" + taxista.getRegistroTaxista().getUnidad());
        txtMatricula.setText("" + taxista.getRegistroTaxista().getMatricula());

        try {
            photoChofer = new CargarImagen(imgChofer);
            photoChofer.execute(taxista.getRegistroTaxista().getUrlFoto());
        } catch (Exception ignored) {

        }

        try {
            photoVehiculo = new CargarImagen(imgVehiculo);
            photoVehiculo.execute(taxista.getRegistroTaxista().getUrlCarro());
        } catch (Exception ignored) {

        }

        txtNombreChofer.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
        txtVehiculo.setText(taxista.getRegistroTaxista().getVehiculo());


        lyoutTaxistaRecibido.setVisibility(View.VISIBLE);


        // Stage 2 draws the driver line, 3 swaps the estimate area for the cancel area, and 4 and
        // 5 disable cancelling. Stage 5 also switches line drawing on for the service route. Stage
        // 6 loads the invoice summary.
        switch (solicitud.getEstado()) {

            case 2:

                estadoServicio = 2;
                lblEstatus.setText("Taxista en camino");
                HomePrincipalCliente.dibujarLinea(Color.BLUE);
                break;

            case 3:
                // After each stage change the estimate flag is cleared so the travel estimate can
                // be requested again.
                tiempoEstimadoMostrado =  false;

                estadoServicio = 3;

                lblEstatus.setText("El taxista ya llego");


                lyoutEstimado.setVisibility(View.INVISIBLE);
                lyoutCancelar.setVisibility(View.VISIBLE);
                break;

            case 4:
                estadoServicio = 4;
                tiempoEstimadoMostrado = false;


                lblEstatus.setText("Abordo");
                btnCancelarServicio.setEnabled(false);
                break;

            case 5:
                estadoServicio = 5;
                Controles.setDibujarLineas(true);
                HomePrincipalCliente.dibujarLineaServicio(Color.BLUE);

                tiempoEstimadoMostrado = false;
                lblEstatus.setText("En Servicio");
                btnCancelarServicio.setEnabled(false);


                break;

            case 6:
                tiempoEstimadoMostrado = false;
                limpiarRestaurado();
                break;
        }

        // Set only after the switch, so isRestaurado stays false while the stage views are being
        // applied.
        restaurado = true;

        inicialChat();
    }

    /**
     * Applies a stage change reported for the accepted driver. Stages 3 to 7 each update the
     * status text, the map and the dialogs. The estimate area is swapped for the cancel area
     * before the UI-thread work runs.
     */
    public void estadoDelTaxista(final int estado) {

        if (lyoutEstimado.getVisibility() == View.VISIBLE) {
            lyoutEstimado.setVisibility(View.INVISIBLE);
            lyoutCancelar.setVisibility(View.VISIBLE);
        }

        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (estado) {


                    case 3:

                        estadoServicio = 3;
                        tiempoEstimadoMostrado = false;
                        // Clears the map and redraws the pickup. The host keeps the driver's last
                        // marker position as its reference point before its lines are cleared.
                        homePrincipalCliente.getMmap().clear();

                        markerOptionsPuntoA = new MarkerOptions();
                        markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_punto_a));
                        markerPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(new LatLng(solicitudEnvia.getLat(), solicitudEnvia.getLng())));
                        markerPuntoA.setDraggable(false);
                        markerPuntoA.setSnippet("puntoA");

                        HomePrincipalCliente.setPosicionTaxista(new PosicionActual(HomePrincipalCliente.getMarkerTaxista().getPosition()));

                        homePrincipalCliente.limpiarLineas();


                        lblEstatus.setText("El chofer ya llego");


                        // When the pickup marker exists but is hidden, an existing hidden
                        // destination marker is made visible and fixed in place.
                        if (markerPuntoA != null) {
                            if (!markerPuntoA.isVisible()) {
                                if (markerPuntoB != null) {

                                    if (!markerPuntoB.isVisible()) {
                                        try {
                                            markerPuntoB.setVisible(true);
                                            markerPuntoB.setDraggable(false);
                                        } catch (Exception e) {
                                            Log.e("PuntoErr", "" + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }


                        // The "driver arrived" notice is shown only when no other alert is open.
                        if (dialogViewXmlAlerta == null) {
                            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("El chofer ya llego.");
                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogViewXmlAlerta.dismiss();
                                }
                            });

                            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                            dialogViewXmlAlerta.setContentView(viewXmlAlerta);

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


                        break;

                    // Stage 4, on board: cancelling is disabled, any open alert is closed and
                    // pending notifications are removed.
                    case 4:
                        estadoServicio = 4;
                        tiempoEstimadoMostrado = false;
                        homePrincipalCliente.limpiarLineas();

                        lblEstatus.setText("Abordo");
                        btnCancelarServicio.setEnabled(false);

                        if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing()) {
                            dialogViewXmlAlerta.dismiss();
                        }

                        HomePrincipalCliente.eliminarNotificaciones();
                        break;

                    // Stage 5, in service: line drawing is turned on and the service line is drawn
                    // in blue.
                    case 5:
                        estadoServicio = 5;

                        homePrincipalCliente.limpiarLineas();

                        Controles.setDibujarLineas(true);

                        HomePrincipalCliente.dibujarLineaServicio(Color.BLUE);

                        // Only a non-zero destination gets a marker and a route from the pickup to
                        // it. A request sent without a destination (0,0) shows neither.
                        if (solicitudEnvia.getLatDestino() != 0 && solicitudEnvia.getLngDestino() != 0) {
                            markerOptionsPuntoB = new MarkerOptions();
                            markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_punto_b));
                            markerPuntoB = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitudEnvia.getLatDestino(), solicitudEnvia.getLngDestino())));
                            markerPuntoB.setDraggable(false);
                            markerPuntoB.setSnippet("puntoB");

                            HomePrincipalCliente.hacerRuta(new LatLng(solicitudEnvia.getLat(), solicitudEnvia.getLng()), new LatLng(solicitudEnvia.getLatDestino(), solicitudEnvia.getLngDestino()));
                        }

                        tiempoEstimadoMostrado = false;
                        lblEstatus.setText("En Servicio");
                        btnCancelarServicio.setEnabled(false);

                        break;


                    // Stage 6, finished: loads the invoice into the summary panel through
                    // limpiarMapa.
                    case 6:

                        homePrincipalCliente.limpiarLineas();

                        tiempoEstimadoMostrado = false;

                        limpiarMapa();

                        break;


                    // Stage 7, cancelled by the driver side: any general alert is closed and the
                    // dedicated cancellation notice is shown if it is not already showing.
                    case 7:
                        homePrincipalCliente.limpiarLineas();

                        tiempoEstimadoMostrado = false;

                        if (dialogViewXmlAlerta != null) {
                            if (dialogViewXmlAlerta.isShowing()) {
                                dialogViewXmlAlerta.dismiss();
                            }
                        }

                        if (dialogViewXmlAlertaCancelacion == null) {
                            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("El servicio ha sido cancelado.");

                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);

                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(View view) {

                                    // Accepting the notice resets the route, markers, panels and
                                    // chat badge and returns to the idle map. habilitarMap also
                                    // removes the chat node.
                                    btnConfirmar.setEnabled(true);
                                    polylineOptions = null;
                                    polyline = null;
                                    markerCliente = null;
                                    markerOptionsCliente = null;
                                    markerOptionsPuntoA = null;
                                    markerOptionsPuntoB = null;
                                    markerPuntoA = null;
                                    markerPuntoB = null;
                                    homePrincipalCliente.limpiarMapa();
                                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                                    FirebaseServicioClte.limpiar();

                                    lyout_destino.setVisibility(View.VISIBLE);
                                    lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);
                                    imgNuevoMensaje.setVisibility(View.INVISIBLE);

                                    if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                                        btnMasOpciones.callOnClick();
                                    }

                                    imgViewPedir.setVisibility(View.VISIBLE);
                                    imgViewPedir.startAnimation(animation);
                                    lyoutCancelar.setVisibility(View.INVISIBLE);
                                    lyoutEstimado.setVisibility(View.VISIBLE);

                                    btnConfirmar.setEnabled(true);
                                    polylineOptions = null;
                                    polyline = null;
                                    markerCliente = null;
                                    markerOptionsCliente = null;
                                    markerOptionsPuntoA = null;
                                    markerOptionsPuntoB = null;
                                    markerPuntoA = null;
                                    markerPuntoB = null;
                                    homePrincipalCliente.limpiarMapa();

                                    habilitarMap();

                                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                                    lyoutCalificacion.setVisibility(View.INVISIBLE);

                                    try {
                                        dialogViewXmlAlertaCancelacion.dismiss();
                                    } catch (Exception e) {

                                    }

                                }
                            });


                            dialogViewXmlAlertaCancelacion = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                            dialogViewXmlAlertaCancelacion.setContentView(viewXmlAlerta);

                            dialogViewXmlAlertaCancelacion.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogViewXmlAlertaCancelacion.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                            dialogViewXmlAlertaCancelacion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    dialogViewXmlAlertaCancelacion = null;
                                }
                            });

                            dialogViewXmlAlertaCancelacion.setCancelable(false);
                            dialogViewXmlAlertaCancelacion.show();
                        }

                        break;
                }
            }
        });
    }


    /**
     * Looks up the invoice of this request under factura, then the driver's company, by matching
     * solicitud_key. It fills the summary panel on the UI thread. The driver's name is set right
     * away, before the query returns.
     */
    private void limpiarMapa() {


        mDatabaseFactura = FirebaseDatabase.getInstance()
                .getReference("factura")
                .child(taxista.getRegistroTaxista().getEmpresa());

        // A single-value read with no ongoing listener. Each matching child overwrites factura and
        // keyFactura, so after several matches the last one is kept, and it is that invoice the
        // payment buttons will update.
        mDatabaseFactura.orderByChild("solicitud_key").equalTo(HomePrincipalCliente.getIdSolicitud()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot facturaSnapshot : dataSnapshot.getChildren()) {
                    factura = facturaSnapshot.getValue(Factura.class);


                    // Factura Key
                    keyFactura = facturaSnapshot.getKey();

                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            try {
                                // Reuses the photo already loaded for the driver panel. If it
                                // cannot be copied, the error is ignored.
                                imgChoferFinalizado.setImageDrawable(imgChofer.getDrawable());
                            } catch (Exception ignored) {

                            }


                            estadoServicio = 0;
                            txtKmRecorrido.setText(String.valueOf(factura.getKm()));
                            txtTiempoRecorrido.setText(factura.getDuracion());
                            // Money amounts are shown rounded to whole units, so a discount of
                            // 245.6 shows as 246.
                            txtDescontado.setText(String.valueOf(Math.round(factura.getDescuento())));
                            txtFacturado.setText(String.valueOf(Math.round(factura.getFacturado())));
                            txtMonto.setText(String.valueOf(Math.round(factura.getMontoTotal())));
                            txtMontoTotal.setText(String.valueOf(Math.round(factura.getMontoTotal())));
                            txtParadaRecorrida.setText("" + factura.getParada());
                            lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                        }
                    });


                }
            }

            // A failed or denied read is ignored, so the summary panel stays hidden.
            @Override
            public void onCancelled(DatabaseError databaseError) {


            }
        });


        if (taxista.getRegistroTaxista() == null) {
            txtNombreTaxista.setText("");
        } else {
            txtNombreTaxista.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
        }


    }

    /**
     * Same invoice lookup as limpiarMapa, used when restoring a finished service. This version
     * shows the raw amounts, shows no discount and does not copy the driver photo. The summary
     * panel is made visible right away as well as again in the callback.
     */
    private void limpiarRestaurado() {


        mDatabaseFactura = FirebaseDatabase.getInstance()
                .getReference("factura")
                .child(taxista.getRegistroTaxista().getEmpresa());

        mDatabaseFactura.orderByChild("solicitud_key").equalTo(HomePrincipalCliente.getIdSolicitud()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot facturaSnapshot : dataSnapshot.getChildren()) {
                    factura = facturaSnapshot.getValue(Factura.class);


                    // Factura Key
                    keyFactura = facturaSnapshot.getKey();

                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            txtKmRecorrido.setText(String.valueOf(factura.getKm()));
                            txtTiempoRecorrido.setText(factura.getDuracion());
                            txtFacturado.setText(String.valueOf(factura.getFacturado()));
                            txtMonto.setText(String.valueOf(factura.getMontoTotal()));
                            txtMontoTotal.setText(String.valueOf(factura.getMontoTotal()));
                            txtParadaRecorrida.setText("" + factura.getParada());
                            lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                        }
                    });


                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {


            }
        });


        txtNombreTaxista.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());

        lyoutServicioFinalizado.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the client to confirm before cancelling an accepted service. Only one such dialog can
     * be open at a time.
     */
    public void cancelarServicio() {

        if (dialogViewXmlAlerta == null) {
            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
            lblMensaje.setText("Deseas continuar con la cancelación? .");

            btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
            btnCancelarAlerta.setText("No");
            btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogViewXmlAlerta.dismiss();
                }
            });

            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
            btnAceptarAlerta.setText("Si");
            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    lyout_destino.setVisibility(View.VISIBLE);

                    // Withdraws the service with code 8, as the timeout path does, then resets
                    // FirebaseServicioClte's own state.
                    FirebaseServicioClte.cancelarSolicitud(8);

                    FirebaseServicioClte.setKeyPush();
                    FirebaseServicioClte.limpiar();

                    lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);

                    if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                        btnMasOpciones.callOnClick();
                    }

                    imgViewPedir.setVisibility(View.VISIBLE);
                    imgViewPedir.startAnimation(animation);
                    lyoutCancelar.setVisibility(View.INVISIBLE);
                    lyoutEstimado.setVisibility(View.VISIBLE);

                    // Clears the route and markers both here and on the host map before
                    // habilitarMap resets the controls and the chat.
                    btnConfirmar.setEnabled(true);
                    polylineOptions = null;
                    polyline = null;
                    markerCliente = null;
                    markerOptionsCliente = null;
                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    markerPuntoA = null;
                    markerPuntoB = null;
                    homePrincipalCliente.limpiarMapa();

                    habilitarMap();

                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);

                    dialogViewXmlAlerta.dismiss();

                    // After the reset, the nearby drivers are shown again with mode 1.
                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(1);
                }
            });

            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogViewXmlAlerta.setContentView(viewXmlAlerta);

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

    /**
     * Shows the rating panel. It is called once the invoice has been confirmed.
     */
    private void habilitarComentario() {
        lyoutCalificacion.setVisibility(View.VISIBLE);
    }

    public TextView getTxtMontoEstimado() {
        return txtMontoEstimado;
    }

    public Marker getMarkerPuntoA() {
        return markerPuntoA;
    }

    public Marker getMarkerPuntoB() {
        return markerPuntoB;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public boolean isRestaurado() {
        return restaurado;
    }

    public LinearLayout getLyoutEspera() {
        return lyoutEspera;
    }


    /**
     * Listens to mensajeria, then the company, then servicios, then the request id. Each message
     * either opens the chat screen or raises a notification, depending on whether ActivityChat is
     * already running.
     */
    private void inicialChat() {

        mDatabaseChat = FirebaseServicioClte.getNetworkDatabase()
                .getReference("mensajeria")
                .child(empresa)
                .child("servicios")
                .child(HomePrincipalCliente.getIdSolicitud());


        // A child listener also reports every message that already exists when it is attached, so
        // earlier messages go through the same handling.
        childEventListenerChat = mDatabaseChat.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                mensajeChat = dataSnapshot.getValue(MensajeChat.class);

                // When no chat screen exists, the message is saved locally with type 1 and the
                // chat is opened, but only if no chat intent has been used yet for this service.
                if (ActivityChat.getMain() == null && mensajeChat != null) {


                    try {

                        mensajeChat.setId(dataSnapshot.getKey());

                        // The local store is opened for each message and closed in finally, so a
                        // failed save does not leave it open.
                        dataBaseLocal = new DataBaseLocal(homePrincipalCliente);

                        dataBaseLocal.abrir();

                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                    } catch (Exception e) {

                    } finally {
                        try {
                            dataBaseLocal.cerrar();
                        } catch (Exception ignored) {

                        }
                    }

                    if (intentChat == null) {

                        intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                        intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        extras = new Bundle();
                        extras.putString("canal", "servicios");
                        extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                        extras.putString("empresa", empresa);
                        extras.putInt("tipo", 1);
                        extras.putString("idUsuario", FirebaseServicioClte.getPerfilCliente().getId());
                        intentChat.putExtras(extras);
                        startActivity(intentChat);
                    }

                } else if (ActivityChat.getMain() != null && mensajeChat != null && ActivityChat.isMinimizada()) {

                    // When the chat screen exists but is minimised, the message becomes a
                    // notification whose tap brings the chat to the front, and the unread badge is
                    // shown.
                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                    extras.putString("empresa", empresa);
                    extras.putInt("tipo", 1);
                    extras.putString("idUsuario", FirebaseServicioClte.getPerfilCliente().getId());
                    intentChat.putExtras(extras);
                    mostrarNotificacion("Nuevo Mensaje", mensajeChat.getMensaje(), intentChat);
                    imgNuevoMensaje.setVisibility(View.VISIBLE);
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
     * Runs only while a chat listener is attached. It deletes every message of the current request
     * on the server before detaching and dropping the references.
     */
    private void limpiarChat() {
        try {
            if (childEventListenerChat != null) {
                mDatabaseChat.removeValue();
                mDatabaseChat.removeEventListener(childEventListenerChat);
                mDatabaseChat = null;
                childEventListenerChat = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Wakes the screen, vibrates, plays a beep and posts a notification that opens the given
     * intent.
     */
    private void mostrarNotificacion(String titulo, String mensaje, Intent intent) {

        imgNuevoMensaje.setVisibility(View.VISIBLE);

        notiTitulo = homePrincipalCliente.getResources().getString(R.string.noti_titulo);
        notiContenido = homePrincipalCliente.getResources().getString(R.string.noti_contenido);
        notiTemp = homePrincipalCliente.getResources().getString(R.string.noti_temp);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. Releasing it at once
        // lets the normal timeout turn the screen off again.
        screenLock = ((PowerManager) (homePrincipalCliente.getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        screenLock.acquire();
        screenLock.release();

        try {
            // Vibrates only when no earlier vibration is still tracked. The beep's completion
            // callback clears vibrador, which allows the next message to vibrate.
            if (vibrador == null) {
                vibrador = (Vibrator) homePrincipalCliente.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception ignored) {

        }


        try {
            // A non-null player means a beep is still playing, so the new message does not start
            // another. The completion callback clears mp and vibrador.
            if (mp == null) {
                afd = homePrincipalCliente.getAssets().openFd("beep.mp3");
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
            }
        } catch (Exception e) {

        }

        activityNotificacion = intent;

        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with those of the latest message.
        pendingIntent = PendingIntent.getActivity(homePrincipalCliente, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) homePrincipalCliente.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(homePrincipalCliente)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(titulo)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(homePrincipalCliente.getResources(), R.mipmap.ic_launcher)).build();
        // FLAG_INSISTENT makes the notification sound repeat until the notification is cancelled
        // or opened. FLAG_AUTO_CANCEL removes it once tapped. The LED blinks blue, two seconds on
        // and two off.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // Notification id 1 is always used, so each new message replaces the previous one.
        notificationManager.notify(1, notification);
    }

    /**
     * Lets the chat screen report that it is closed, so the next incoming message opens it again,
     * and hides the unread badge.
     */
    public void setIntentChatNull() {
        intentChat = null;
        extras = null;
        imgNuevoMensaje.setVisibility(View.INVISIBLE);
    }

    public ImageView getImgViewPedir() {
        return imgViewPedir;
    }

    /**
     * Returns false when the back press only collapsed the open options panel, and true otherwise.
     */
    @SuppressLint("NewApi")
    public boolean pressBack() {

        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            btnMasOpciones.callOnClick();
            return false;
        }


        return true;
    }

    public int getEstadoServicio() {
        return estadoServicio;
    }

    /**
     * Overridden with an empty body, so nothing is written to outState and the superclass method
     * is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }




    /**
     * Asks the Distance Matrix service for the driving distance and time from the pickup to the
     * driver's current marker, and writes them into txtKm and txtTiempo. The flag is set first so
     * isTiempoEstimadoMostrado reports true while the reply is still pending.
     */
    public void tiempoEstimado() {

        tiempoEstimadoMostrado =  true;
        try {

            double latA = solicitudEnvia.getLat();
            double lngA = solicitudEnvia.getLng();

            // units=imperial only affects the text fields. The distance value used below is in
            // metres, and only the duration's text is shown as received.
            String url = Parametros.getUrlMapas() + "/maps/api/distancematrix/json?units=imperial&mode=driving&transit_routing_preference=less_driving&origins="
                    + latA
                    + ","
                    + lngA +
                    "&destinations=" + HomePrincipalCliente.getMarkerTaxista().getPosition().latitude + "," + HomePrincipalCliente.getMarkerTaxista().getPosition().longitude;
            JsonObjectRequest jObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(final JSONObject response) {
                    try {

                        homePrincipalCliente.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray rows = response.getJSONArray("rows");

                                    // Only the first element of each row is read, and each row
                                    // overwrites the labels, so the last row's values are shown.
                                    for (int i = 0; i < rows.length(); i++) {
                                        JSONObject row = rows.getJSONObject(i);
                                        JSONArray elements = row.getJSONArray("elements");

                                        JSONObject element = elements.getJSONObject(0);
                                        JSONObject distance = element.getJSONObject("distance");
                                        JSONObject duration = element.getJSONObject("duration");

                                        // The distance in metres becomes kilometres with one
                                        // decimal: 2460 gives 2.46, formatted as "2.5" and shown
                                        // as "2.5 km". Commas from the locale are turned into dots
                                        // first.
                                        txtKm.setText("" + Float.valueOf(String.format("%.1f", (distance.getInt("value") / 1000F)).replace(",", ".")) + " km");
                                        txtTiempo.setText("" + duration.getString("text"));
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // A failed request leaves the previous values in the labels.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            Volley.newRequestQueue(homePrincipalCliente).add(jObjectRequest);
        } catch (Exception e) {

        }
    }


    public boolean isTiempoEstimadoMostrado() {
        return tiempoEstimadoMostrado;
    }

    /**
     * Background timer for an unanswered request. After one minute it posts cancelarEnvio(2) to
     * the UI thread, unless setCiclo and cancel stop it first.
     */
    private final class TiempoDeEspera extends AsyncTask<Void, Void, Void> {

        /**
         * Neither field is volatile. setCiclo and setTiempo write them from the UI thread while
         * doInBackground reads them, and cancel(true) interrupts the sleep so the loop checks them
         * again.
         */
        protected int tiempo = 0;
        protected boolean ciclo = true;

        public TiempoDeEspera() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Trace: on the first pass tiempo is 0, so it becomes 1 and the loop sleeps 60 s. On
            // the second pass tiempo is 1, so the timeout is posted, ciclo becomes false and the
            // task cancels itself. The loop then ends, so the timeout fires about one minute after
            // execute.
            while (ciclo) {
                try {
                    // Sin respuesta tras un minuto de espera: se cancela el envío
                    if (tiempo == 1) {
                        tiempo = 0;
                        ciclo = false;
                        homePrincipalCliente.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelarEnvio(2);
                            }
                        });
                        // cancel(true) interrupts this thread. The next sleep throws, the
                        // exception is swallowed, and the loop exits because ciclo is now false.
                        cancel(true);
                    }
                    tiempo++;
                    Thread.sleep((1000 * 60));
                } catch (Exception ex) {
                }
            }
            return null;
        }

        /**
         * Also called directly by verificarEstado and taxistaRecibido, so it cancels the task only
         * when it has not already finished.
         */
        @Override
        protected void onCancelled() {
            if (getStatus() != Status.FINISHED) {
                cancel(true);
            }
        }

        public void setTiempo() {
            this.tiempo = 0;
        }

        public void setCiclo() {
            this.ciclo = false;
        }
    }

    /**
     * Shows a short message dialog that closes by itself after five seconds. While one is open,
     * further calls are ignored.
     */
    public void infoNoti(String mensaje) {
        if (dialogInfoNoti == null) {
            viewInfoNoti = homePrincipalCliente.getLayoutInflater().inflate(R.layout.info_noti, null);
            TextView txtMensaje = (TextView) viewInfoNoti.findViewById(R.id.txtMensaje);
            txtMensaje.setText(mensaje);
            dialogInfoNoti = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogInfoNoti.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogInfoNoti.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationInfoNoti;
            dialogInfoNoti.setContentView(viewInfoNoti);
            dialogInfoNoti.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Removes the auto-close callback so it cannot fire on a later dialog.
                    // handlerDialog is always set here, because the handler below is created right
                    // after show.
                    handlerDialog.removeCallbacks(runnableDialog);
                    runnableDialog = null;
                    handlerDialog = null;
                    dialogInfoNoti = null;
                }
            });

            dialogInfoNoti.setCancelable(false);
            dialogInfoNoti.show();

            // The shared handler fields now belong to this dialog. pedirServicio's dismiss
            // listener has already cleared them before it calls infoNoti.
            runnableDialog = new Runnable() {
                @Override
                public void run() {
                    dialogInfoNoti.dismiss();
                }
            };
            handlerDialog = new Handler();
            handlerDialog.postDelayed(runnableDialog, (5000));
        }
    }


    public Taxista getTaxista() {
        return taxista;
    }

    /**
     * Reflects connectivity on the UI thread. When offline it disables the map, locks the drawer
     * and shows the offline panel. Back online, it hides the panel and enables the map and drawer
     * again.
     */
    public void conectado(final boolean conectado) {
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!conectado) {
                    homePrincipalCliente.desabilitarMapa();
                    homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    lyoutSinConexion.setVisibility(View.VISIBLE);
                } else {
                    lyoutSinConexion.setVisibility(View.GONE);
                    homePrincipalCliente.habilitarMapa();
                    homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });
    }
}
