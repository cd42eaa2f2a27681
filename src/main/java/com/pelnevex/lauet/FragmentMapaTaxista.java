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

/**
 * Support-library fragment whose screen state, Firebase references and background tasks all live
 * in instance fields. The static fields are the exception: they are shared by every instance and
 * outlive any single one.
 */
public class FragmentMapaTaxista extends Fragment {
    private MarcarPuntosDinamico marcarPuntosDinamico;
    private boolean permiso = false;
    private MediaPlayer mp;
    private Button btnParada, btnConfirmar,
            btnEnviar, btnEstado,
            btnRechazarServicio, btnCancelarRelevo;
    private ImageView btnTarjeta, btnEfectivo;
    private ImageButton btnGps, btnMasOpciones, btnAceptarServicio, imgLlamar;
    private ImageView imgViwMenu;
    private ImageView img_chat_op;
    private TextView txtNombreTaxista, txtUnidad, txtTiempo, txtDistanciaN, txtTiemoN, punto1, punto2, punto3, punto4, punto5, txtTiempoRecorrido,
            txtKm, txtKmRecorrido, txtMontoTotal, txtParadaRecorrida, linea2, linea3, linea4, linea5, txtTMetro, txtSector,
            lblRecogerDestino, lblBordeEstilo, txtMonto, txtFacturado, txtDescontado, txtDireccion, linea1;
    private Marker getMarkerTaxistaTemp;
    private MarkerOptions markerOptionsPuntoA, markerOptionsPuntoB, markerTaxistaTemp;
    private Marker getMarketPuntoA, getMarketPuntoB;
    /**
     * Static flag shared with screenLock; both describe process-wide screen state rather than
     * per-instance state.
     */
    private static boolean screenOn = false;
    /**
     * Static, so one lock is shared by all instances. Once acquired, it stays held until release
     * is called, whatever happens to the fragment.
     */
    private static PowerManager.WakeLock screenLock;
    private String tempKeyServicio, tempEmpresaServ, keyParada, keyCalificacion, keyFactura, txtSectorTemp, direccionTerminada;
    private TiempoNuevoServicio tiempoNuevoServicio;
    private boolean bTiempoVerificacion;
    private Factura factura;
    private LinearLayout lyoutServicioFinalizado, lyout_cliente_recibido, lyoutSinConexion, lyoutParada, lyoutKilometaje, lyoutIcoRelevo,
            lyoutOpciones, lyoutCalificacion, lyoutIcollamarClte, lyoutIcoChatClte;
    private Vibrator vibrador;
    private HashMap<String, Object> hpFactura, hpParada, actualizarValor, actividades, latLngSolicitud, envioDeCalificacion;
    private String empresa, tiempoEnServicio, tiempoEspera;
    private long cantidadParada;
    /**
     * Despite its name, childEventListenerFactura is a ValueEventListener. It can only be attached
     * with addValueEventListener and detached with removeEventListener using this same instance.
     */
    private ValueEventListener valueEventListenerDbSolicitud, childEventListenerFactura;
    private Map<String, Object> mapDbTemporal;
    private DatabaseReference mDatabaseParada, mDatabaseFactura, mDatabaseVerificar, dbSolicitud, mDatabaseChat, dbPerfilTemporal, mDatabaseCliente,
            mDatabaseEnviarResp, mDatabaseCalificacion, mDatabaseTarifario;
    private String msj;
    private MensajeChat mensajeChat;
    private Solicitud solicitud, solicitudVerificar;
    private SolicitudEnvia solicitudEnvia;
    /**
     * A Firebase listener is detached only by passing the exact instance that was registered, so
     * these references must be kept until removal.
     */
    private ChildEventListener childEventListenerChat, childEventListenerTarifario;
    /**
     * Static route line and its options are shared across instances, so a new instance sees the
     * previous instance's route until it is replaced.
     */
    private static Polyline polyline;
    private static PolylineOptions polylineOptions;
    private PerfilCliente perfilCliente;
    /**
     * DecimalFormat is not synchronized, so use it from one thread only.
     */
    private DecimalFormat df;
    /**
     * Destination coordinates start at 0.0 until a real end point is set.
     */
    private double latFin = 0.0, lngFin = 0.0, kmInt;
    private TextView montoTarifa, kmTarifa;
    private static Address address;
    private List<Address> addresses;
    private Geocoder geocoder;
    private float floatCerca, resultadoRecorrido, calcularTarifa, descuento, montoAdicionales;
    private MontoTarifario montoTarifario;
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
    private int calificacion, contadorMsj;
    /**
     * Static, so the unit value is shared by all instances.
     */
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
    /**
     * Static client marker and options, shared across instances like the route line.
     */
    private static Marker getMoCliente;
    private static MarkerOptions moCliente;
    private CharSequence notiContenido, notiTitulo, notiTemp;
    private Notification notification;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private static DisplayManager dm;
    private static PowerManager pm;
    private Dialog dialogInfoNoti, dialogViewXmlAlerta, dialogViewRelevo, dialogTarifario, dialogCerrarTarifa;
    private View viewInfoNoti, viewXmlAlerta, viewRelevo, viewXmlTarifario;
    private DataBaseLocal dataBaseLocal, db;
    private JSONObject jsonObjectEstadoChofer, jsonObjectPromo;
    private int progresoStatus, timerAceptar;
    /**
     * Each Handler pairs with the Runnable in the same position on the next line. removeCallbacks
     * needs that same Runnable instance to cancel a pending post.
     */
    private Handler handlerAceptar, handlerDialog, handlerVerificacion, handlerDefaultServicio;
    private Runnable runnableAceptar, runnableDialog, runnableVerificacion, runnableDefaultServicio;
    private AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
    private AsynTaskParada asynTaskParada;
    private AsynTaskTiempoServicio asynTaskTiempoServicio;
    private int estadoTaxista;
    private FragmentMapaTaxista main;
    private Handler pdCancellerServicio;
    private String keyPush;
    private ArrayList<LatLng> rutas;
    private ArrayList<TarifaAdicional> tarifaAdicionales;
    /**
     * Static root view, shared by every instance of this fragment.
     */
    private static View rootView;
    protected LayoutInflater padre;
    protected ViewGroup viewGroupPadre;
    private ViewGroup parent;

    // Conteo del progressBar.
    private ProgressBar mProgress;
    private Runnable progressRunnableServicio;
    private Thread threadProgreso;
    private ProgressDialog progressDialogAceptar, progressDialogPago, progressDialogAnonimo;
    private AsyntaskTiempoTarifario asyntaskTiempoTarifario;

    private HomePrincipalTaxista homePrincipalTaxista;
}
