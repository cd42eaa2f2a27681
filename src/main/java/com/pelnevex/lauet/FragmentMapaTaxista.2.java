package com.pelnevex.lauet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import java.util.HashMap;

import modelo.DataBaseLocal;
import modelo.PerfilCliente;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;

/**
 * This is the driver's map screen. It walks through the lifecycle of a request: offer and
 * countdown, accept or reject, arrival, boarding, trip with stops, finish, and rating the client.
 * Labels on buttons double as state in several places.
 */
public class FragmentMapaTaxista extends Fragment {

    private DataBaseLocal db;
    private DataBaseLocal dataBaseLocal;
    private int estadoTaxista;

    private RelativeLayout lyout_nuevo_servicio;
    private LinearLayout lyout_cliente_recibido;

    private Animation animation;

    private FragmentMapaTaxista main;
    private HomePrincipalTaxista homePrincipalTaxista;

    private ImageButton btnGps;
    private Solicitud solicitud;
    private PerfilCliente perfilCliente;

    private TextView txtDistanciaN;
    private TextView txtTiemoN;

    /*Agregacion de Tiempo de espera nuevo serviciio*/
    private ImageButton btnAceptarServicio;

    private Button btnRechazarServicio;

    private Bundle extras;

    private Intent intentChat;
    private Intent intentChatOP;

    private ImageView img_chat_op;
    private ImageView imgNuevoMensaje;

    private TextView txtUnidad;

    private TextView txtNombreTaxista;

    private Button btnConfirmar;

    //CALIFICACION
    private ImageView imgEstrellaCal1, imgEstrellaCal2, imgEstrellaCal3, imgEstrellaCal4, imgEstrellaCal5;
    /**
     * The rating ranges from 1 to 5; it starts at 1 and is set only by the star listeners.
     */
    private int calificacion;
    private EditText txtNotaCalificacion;
    private Button btnEnviar;
    private HashMap<String,Object> envioDeCalificacion;
    private DatabaseReference mDatabaseCalificacion;
    private String keyCalificacion;

    private String empresa;

    /* BTN  GRUPO FORMA DE PAGO*/
    private ImageView btnTarjeta;
    private ImageView btnEfectivo;

    /*Progress Dialog*/
    private ProgressDialog progressDialogAceptar;

    /*handler*/
    private Handler handlerVerificacion;
    private Runnable runnableVerificacion;

    //alert dialog
    private Dialog dialogViewXmlAlerta;

    //Alert RELEVO

    private View viewRelevo;
    private Dialog dialogViewRelevo;
    private TextView lblMensaje;
    private Button btnAceptarRelevo;
    private Button btnCancelarRelevo;

    /*botones para recoger una solicitud*/
    private ImageButton btnMasOpciones;
    private ImageView imgViewServAnonino;
    private ImageView imgViewUbicacion;
    private LinearLayout lyoutOpciones;
    private LinearLayout lyoutIcoRelevo;
    private LinearLayout lyoutIcollamarClte;
    private LinearLayout lyoutIcoChatClte;
    private ImageButton imgLlamar;
    private TextView lblEstatus;
    private LinearLayout lyoutKilometaje;
    private LinearLayout lyoutParada;
    private TextView lblBordeEstilo;
    private TextView txtParada;
    private Button btnParada;
    private TextView lblRecogerDestino;
    private TextView linea1;
    private TextView linea2;
    private TextView linea3;
    private TextView linea4;
    private TextView linea5;
    private TextView punto1;
    private TextView punto2;
    private TextView punto3;
    private TextView punto4;
    private TextView punto5;
    private ImageView carrito1;
    private ImageView carrito2;
    private ImageView carrito3;
    private ImageView carrito4;
    private ImageView carrito5;

    private TextView txtSector;
    private TextView txtDireccion;
    private Button btnEstado;

    private TextView txtFacturado;
    private TextView txtDescontado;
    private TextView txtMonto;
    private TextView txtMontoTotal;
    private TextView txtKmRecorrido;
    private TextView txtTiempoRecorrido;
    private TextView txtParadaRecorrida;
    private TextView txtTiempo;
    private TextView txtKm;
    private TextView txtTMetro;
    private TextView lblContMsg;



    private HashMap<String,Object> hpParada;
    /**
     * Waiting time is kept as "h:m:s" text and split on ":" into hours, minutes and seconds.
     */
    private String tiempoEspera;


    private LinearLayout lyoutServicioFinalizado;
    private LinearLayout lyoutCalificacion;
    private LinearLayout lyoutSinConexion;

    /**
     * These map objects are static, so they are shared by all instances of this fragment and
     * survive its recreation. They are cleared only when a trip is closed at 721.
     */
    private static MarkerOptions moCliente;
    private static Marker getMoCliente;
    private static PolylineOptions polylineOptions;
    private static Polyline polyline;

    private AsynTaskTiempoServicio asynTaskTiempoServicio;


    private TiempoNuevoServicio tiempoNuevoServicio;

    private static View rootView;
    private ViewGroup parent;


    private ChildEventListener childEventListenerTarifario;
    private ValueEventListener childEventListenerFactura;
    private DatabaseReference mDatabaseTarifario;
    private DatabaseReference mDatabaseFactura;
    private DatabaseReference mDatabaseParada;
    private String keyParada;
    private AsynTaskParada asynTaskParada;
    private ImageView imgViwMenu;

    private ProgressBar mProgress;

    protected LayoutInflater padre;
    protected ViewGroup viewGroupPadre;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // main keeps a reference to this instance for the inner listeners.
        main = this;


        padre = layoutInflater;
        viewGroupPadre = container;
        // These defaults apply before the local DB read at 1017: a rating of 1 if no star is
        // tapped, and state 1 if the read fails.
        calificacion =1;
        estadoTaxista=1;
        // rootView is static, so it outlives this fragment instance. The view from an earlier call
        // is detached from its old parent first, because a view can belong to only one parent at a
        // time.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // attachToRoot is false because the framework adds the returned view to the container
            // itself. If inflation throws, rootView still holds the view from an earlier call, and
            // the lookups below run against that view.
            rootView = layoutInflater.inflate(R.layout.activity_maps_taxista, container, false);
        }
        catch (Exception ex){

        }

        txtDistanciaN = (TextView) rootView.findViewById(R.id.txtDistanciaN);
        txtTiemoN = (TextView) rootView.findViewById(R.id.txtTiemoN);

        if (this.homePrincipalTaxista != null) {
            // The company key is the string resource with ".com" removed; "demo.com" becomes
            // "demo". It stays null when the host activity is null, and it is used as a path
            // segment at 503 and 768.
            empresa = this.homePrincipalTaxista.getResources().getString(R.string.empresa).replace(".com", "");
        }

        lblContMsg=(TextView)rootView.findViewById(R.id.lblContMsg);

        img_chat_op = (ImageView)rootView.findViewById(R.id.img_chat_op);
        img_chat_op.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unread counter is reset to 0 before the operator chat opens.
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

        mProgress =(ProgressBar)rootView.findViewById(R.id.circularProgressbarChofer);



        imgViewServAnonino = (ImageView)rootView.findViewById(R.id.imgViewServAnonino);
        imgViewServAnonino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogViewRelevo is shared by this dialog and the call and handover
                // confirmations. The null check keeps only one of them open at a time, and each
                // onDismiss sets it back to null so the next tap can build a new one.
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
                            // The icon is hidden once the driver confirms, so the same new request
                            // cannot be started twice from it.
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
                    // The dialog is not cancelable, so only Si or No can close it, and either one
                    // goes through onDismiss and frees the shared field.
                    dialogViewRelevo.setCancelable(false);
                    dialogViewRelevo.show();
                }

            }
        });



        lyoutSinConexion = (LinearLayout)rootView.findViewById(R.id.lyoutSinConexion);

        imgViewUbicacion = (ImageView)rootView.findViewById(R.id.imgViewUbicacion);
        imgViewUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 homePrincipalTaxista.miUbicacion();
            }
        });

        btnTarjeta=(ImageView)rootView.findViewById(R.id.btnTarjeta);
        btnEfectivo=(ImageView)rootView.findViewById(R.id.btnEfectivo);


        imgNuevoMensaje=(ImageView)rootView.findViewById(R.id.imgNuevoMensaje);
        imgNuevoMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                // SINGLE_TOP reuses the chat activity if it is already on top instead of stacking
                // a second copy.
                intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                extras = new Bundle();
                // The chat is keyed by channel "servicios" and the current request id as
                // sub-channel. It needs a non-null solicitud for the empresa extra, otherwise the
                // tap throws.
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
        lyoutIcoChatClte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options panel is toggled through its button's handler before the chat opens,
                // so the icon stays in step with the panel.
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
                                        // Separators are stripped before dialing; "809-555 12.34"
                                        // becomes "8095551234". ACTION_CALL needs the CALL_PHONE
                                        // permission. A missing permission, or a null profile or
                                        // number, ends in the catch without dialing.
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
                                    // btnMasOpciones' handler is reused so that the options
                                    // panel's visibility and its plus/minus icon change together.
                                    btnMasOpciones.callOnClick();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + perfilCliente.getTelefono().replace("-", "").replace(".", "").replace(" ", ""))));
                                    } catch (Exception ex) {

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

        lblEstatus = (TextView)rootView.findViewById(R.id.lblEstatus);
        lyoutKilometaje = (LinearLayout)rootView.findViewById(R.id.lyoutKilometaje);
        lyoutParada = (LinearLayout)rootView.findViewById(R.id.lyoutParada);
        lblBordeEstilo = (TextView)rootView.findViewById(R.id.lblBordeEstilo);
        txtParada = (TextView)rootView.findViewById(R.id.txtParada);
        btnParada = (Button)rootView.findViewById(R.id.btnParada);
        btnParada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button label doubles as the state: "Parada" means the trip timer is
                    // running, "Continuar" means the stop timer is running. The comparison is
                    // lower-cased, so only the letters of the label matter.
                    if (btnParada.getText().toString().toLowerCase().equals("parada")) {
                        // The label is switched before the timers are touched. If a later step
                        // throws, the exception is swallowed and the new label stays.
                        btnParada.setText("Continuar");
                        asynTaskTiempoServicio.setCorrer(false);
                        asynTaskTiempoServicio.cancel(true);
                        asynTaskTiempoServicio = null;
                        asynTaskParada = new AsynTaskParada();
                        // tiempoEspera must be "h:m:s"; "0:05:30" seeds the stop timer with 0, 5
                        // and 30. Fewer than three parts, or a non-number, throws and lands in the
                        // empty catch.
                        asynTaskParada.setHora(Integer.parseInt(tiempoEspera.split(":")[0]));
                        asynTaskParada.setMin(Integer.parseInt(tiempoEspera.split(":")[1]));
                        asynTaskParada.setSeg(Integer.parseInt(tiempoEspera.split(":")[2]));
                        asynTaskParada.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        btnParada.setText("Parada");
                        asynTaskParada.setCorrer(false);
                        asynTaskParada.cancel(true);
                        asynTaskParada = null;
                        // The trip timer is resumed from the text currently in txtParada, which
                        // must also be "h:m:s". It is given txtParada as the label it updates.
                        asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                        asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                        asynTaskTiempoServicio.setHora(Integer.parseInt(txtParada.getText().toString().split(":")[0]));
                        asynTaskTiempoServicio.setMin(Integer.parseInt(txtParada.getText().toString().split(":")[1]));
                        asynTaskTiempoServicio.setSeg(Integer.parseInt(txtParada.getText().toString().split(":")[2]));
                        asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                        // Each completed stop is stored under paradas/<empresa>/<request id>/<push
                        // key>. push() generates a unique, time-ordered key on the client, and the
                        // timestamp in "hora" is filled in by the server.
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
        lblRecogerDestino = (TextView)rootView.findViewById(R.id.lblRecogerDestino);

        // Every binding from here to the end of the block shares one try. The first exception
        // silently stops all later findViewById and listener setup; for example, a failure reading
        // the user email at 660 leaves every view bound after it unset.
        try {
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

            // Star 1 never changes its image, so the minimum rating is 1. Each star sets
            // calificacion to its own number and fills stars 2 up to itself while emptying the
            // rest; tapping star 3 fills 2 and 3 and empties 4 and 5.
            imgEstrellaCal1 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal1);
            // The listeners for stars 1 to 4 refer to stars bound after them. This works only
            // because clicks cannot happen until onCreateView has finished.
            imgEstrellaCal1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 1;
                    try {
                        // Below API 16 the image is set through getDrawable; both branches produce
                        // the same star images.
                        if (Build.VERSION.SDK_INT < 16) {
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
                        if (Build.VERSION.SDK_INT < 16) {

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
                        if (Build.VERSION.SDK_INT < 16) {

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
                        if (Build.VERSION.SDK_INT < 16) {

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
                        if (Build.VERSION.SDK_INT < 16) {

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
            // The unit label is the part of the signed-in email before "@"; "u12@dominio" shows
            // "u12".
            txtUnidad.setText(this.homePrincipalTaxista.getFirebaseUser().getEmail().split("@")[0]);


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
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm is disabled so that a double tap cannot open the comment step twice.
                    btnConfirmar.setEnabled(false);
                    habilitarComentario();
                }
            });

            lyoutCalificacion = (LinearLayout)rootView.findViewById(R.id.lyoutCalificacion);
            txtNotaCalificacion = (EditText)rootView.findViewById(R.id.txtNotaCalificacion);
            btnEnviar = (Button)rootView.findViewById(R.id.btnEnviar);
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm is disabled at 679 and again at 902; it is re-enabled only here,
                    // once a rating has been sent.
                    btnConfirmar.setEnabled(true);
                    // BTN GRUPO DE FORMA DE PAGO
                    try {
                        // This resets the payment choice for the next trip to card highlighted and
                        // cash plain. Below API 16 the older setBackgroundDrawable call is used.
                        if(Build.VERSION.SDK_INT < 16){
                            btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackgroundDrawable(null);
                        }
                        else {
                            btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackground(null);
                        }
                    }catch (Exception e){}

                    try{
                        envioDeCalificacion = new HashMap<String,Object>();
                        envioDeCalificacion.put("id_taxista",homePrincipalTaxista.getFirebaseUser().getUid());
                        envioDeCalificacion.put("calificacion",calificacion);
                        envioDeCalificacion.put("comentario",txtNotaCalificacion.getText().toString());
                        envioDeCalificacion.put("solicitud_id",HomePrincipalTaxista.getIdSolicitud());
                        envioDeCalificacion.put("fecha", ServerValue.TIMESTAMP);

                        // The rating goes to calificaciones/<empresa of the
                        // request>/taxista_a_cliente/<client user id>/<push key>. This needs
                        // solicitud, so it must run before solicitud is cleared at 720. Moving the
                        // reset above it makes getEmpresa throw, the catch only logs, and the
                        // rating is not written.
                        mDatabaseCalificacion = FirebaseServicioTaxista.getNetworkDatabase().getReference("calificaciones").child(solicitud.getEmpresa()).child("taxista_a_cliente").child(solicitud.getIdUsuario());
                        keyCalificacion = mDatabaseCalificacion.push().getKey();
                        mDatabaseCalificacion.child(keyCalificacion).setValue(envioDeCalificacion);

                    }catch (Exception ex){
                        Log.e("Comentario",""+ex.getMessage());
                    }

                    // From here on, all per-trip state is torn down: the request, the static
                    // client marker and route, the map lines, the meter, the panels, the local
                    // surcharge table and the Firebase listeners. Afterwards the driver is put
                    // back into the state for receiving a new request.
                    FirebaseServicioTaxista.setActividades();
                    solicitud=null;
                    moCliente = null;
                    getMoCliente = null;
                    polylineOptions = null;
                    polyline = null;

                    homePrincipalTaxista.limpiarLineas();
                    homePrincipalTaxista.limpiarTaximetro();
                    txtTMetro.setText("0.0");
                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                    setDefaultSolicitud(false);
                    FirebaseServicioTaxista.listaNegra();
                    FirebaseServicioTaxista.limpiarColas();
                    // Finishing a trip passes 20 here, and so does the 60 s timeout at 835;
                    // rejecting an offer passes 70 at 1006.
                    FirebaseServicioTaxista.recibirNuevoServicio(20);
                    FirebaseServicioTaxista.limpiarTarifas();


                    // The driver state is reset to 1, which is the value the switch at 1031 shows
                    // as "ACTIVO".
                    estadoTaxista=1;
                    try {
                        // The local DB is opened and closed in separate try blocks. That way
                        // cerrar() in finally runs even when abrir() or the delete fails, and its
                        // own failure is swallowed too.
                        dataBaseLocal= new DataBaseLocal(homePrincipalTaxista);
                        dataBaseLocal.abrir();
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
                        // Both listener removals share one try. A failure on the tarifario
                        // reference skips the factura removal and the nulling of both references.
                        mDatabaseTarifario.removeEventListener(childEventListenerTarifario);
                        mDatabaseTarifario =null;
                        mDatabaseFactura.removeEventListener(childEventListenerFactura);
                        mDatabaseFactura = null;
                    } catch (Exception er) {
                    }




                    try {
                        // This clears the temporary driver entry under
                        // choferesTemporales/<empresa>/<unit>.
                        FirebaseServicioTaxista.getNetworkDatabase().getReference("choferesTemporales").child(empresa).child(String.valueOf(FirebaseServicioTaxista.getPerfil().getUnidad())).removeValue();
                    } catch (Exception ey) {
                    }

                    homePrincipalTaxista.miUbicacion();
                }
            });

            txtKm = (TextView)rootView.findViewById(R.id.txtKm);
            txtTiempo = (TextView)rootView.findViewById(R.id.txtTiempo);
            imgViwMenu = (ImageView)rootView.findViewById(R.id.img_menu);
            imgViwMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homePrincipalTaxista.desplegarMenu();
                }
            });

            lyout_nuevo_servicio = (RelativeLayout) rootView.findViewById(R.id.lyout_nuevo_servicio);
            animation = AnimationUtils.loadAnimation(homePrincipalTaxista, R.anim.anim_btn_principal);

            btnAceptarServicio = (ImageButton) rootView.findViewById(R.id.btnAceptarServicio);
            btnAceptarServicio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The countdown for the offered request is stopped and zeroed before anything
                    // else, so it cannot expire while the acceptance is being processed.
                    if (tiempoNuevoServicio != null) {
                        tiempoNuevoServicio.setCorrer(false);
                        tiempoNuevoServicio.setTiempo(0);
                        tiempoNuevoServicio.cancel(true);
                        tiempoNuevoServicio = null;

                    }

                    // Accept and reject are both disabled so that neither can fire again for the
                    // same offer.
                    btnAceptarServicio.setEnabled(false);
                    btnRechazarServicio.setEnabled(false);
                    btnAceptarServicio.clearAnimation();

                    // The null check allows only one accept dialog at a time. onDismiss resets the
                    // field, so the next acceptance can build a fresh one.
                    if (progressDialogAceptar == null) {
                        progressDialogAceptar = new ProgressDialog(homePrincipalTaxista);
                        progressDialogAceptar.setMessage("Procesando.. Por favor espere.");

                        progressDialogAceptar.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                try {
                                    verificarStatus(FirebaseServicioTaxista.getKeyTemporalSolicitud(), solicitud.getEmpresa());
                                } catch (Exception ef) {
                                }

                                // The Handler is created inside onShow, which runs on the main
                                // thread, so it binds to the main Looper and the watchdog runs on
                                // the UI thread.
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
                                // earlier, onDismiss nulls the field and the check at 823 makes
                                // this a no-op.
                                handlerVerificacion.postDelayed(runnableVerificacion, 60000);
                            }
                        });

                        progressDialogAceptar.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                progressDialogAceptar = null;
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
            btnEstado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // When there is no current request id, resetear() is called first. The
                        // label branch below still runs afterwards.
                        if (HomePrincipalTaxista.getIdSolicitud() == null) {
                            HomePrincipalTaxista.resetear();
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        // The status button's label drives a fixed sequence: "estoy aqui" sends
                        // state 3, "abordar" sends 4, "iniciar servicio" sends 5, and "finalizar
                        // servicio" ends the trip. The labels are compared lower-cased and without
                        // accents. The button is disabled on every tap, and nothing in this method
                        // re-enables it.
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
                            btnConfirmar.setEnabled(false);
                            finalizarServicio();
                        }
                    } catch (Exception fg) {
                    }

                }
            });

            lyoutOpciones = (LinearLayout)rootView.findViewById(R.id.lyoutOpciones);
            btnMasOpciones = (ImageButton)rootView.findViewById(R.id.btnMasOpciones);
            btnMasOpciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only GONE is treated as closed. Any other visibility, INVISIBLE included,
                    // takes the branch that hides the panel.
                    if (lyoutOpciones.getVisibility() == View.GONE) {
                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista,R.anim.hacia_arriba));
                        lyoutOpciones.startLayoutAnimation();

                        lyout_cliente_recibido.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista,R.anim.hacia_arriba));
                        lyout_cliente_recibido.startLayoutAnimation();

                        // The slide-up animation is attached before the panel becomes visible so
                        // that it plays on the panel's appearance.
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
                                        // Handing over the request runs only after the driver
                                        // confirms with Si.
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
            btnRechazarServicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejecting an offer stops and zeroes its countdown the same way accepting
                    // does. It then clears the request before blacklisting it and returning to
                    // receiving.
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
            // The stored driver state replaces the default of 1 set at 215. If the local DB fails,
            // the state stays 1.
            db= new DataBaseLocal(homePrincipalTaxista);
            db.abrir();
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

        // State 1 shows "ACTIVO". State 9 takes the default FirebaseDatabase instance offline for
        // the whole app and shows "INACTIVO". Any other value leaves the label as it is in the
        // layout.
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

}
