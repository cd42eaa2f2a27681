package com.pelnevex.lauet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import control.Parametros;

import modelo.DataBaseLocal;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;

/**
 * EL FRANMENT PRINCIPLA DEL MENU DEL TAXISTA
 */

public class FragmentMapaTaxista extends Fragment {
    private HomePrincipalTaxista homePrincipalTaxista;
    private Dialog dialogViewXmlAlerta;
    private View viewXmlAlerta;
    private TextView lblMensaje;
    private Button btnAceptarAlerta, btnEstado, btnConfirmar;
    private ImageButton btnMasOpciones, btnAceptarServicio;
    private EditText txtNotaCalificacion;
    //RUNNABLES
    private Runnable runnableDefaultServicio;
    private Handler handlerDefaultServicio;
    //parada
    private LinearLayout lyoutKilometaje, lyoutParada;
    private TextView txtDistanciaN, txtTiemoN, txtSector, txtParada, lblRecogerDestino, lblBordeEstilo;
    private TextView linea2, punto2, linea3, punto3, linea4, punto4;
    private ImageView imgEstrellaCal2, imgEstrellaCal3, imgEstrellaCal4, imgEstrellaCal5;
    private ImageView carrito1, carrito2, carrito3, carrito4;

    //CONTROLADORES
    private int progresoStatus = 0;
    private int estadoTaxista;
    private int calificacion;
    private ProgressDialog progressDialogAceptar;
    private TextView txtTMetro;
    private LinearLayout lyoutOpciones;
    private Thread threadProgreso;

    private TiempoNuevoServicio tiempoNuevoServicio;
    private RelativeLayout lyout_nuevo_servicio;
    private LinearLayout lyout_cliente_recibido;


    private MarkerOptions markerOptionsPuntoA, markerOptionsPuntoB;
    private Marker getMarketPuntoA, getMarketPuntoB;
    private ImageView imgViewUbicacion;
    private ImageView imgViewServAnonino;
    private static PolylineOptions polylineOptions;
    private static Polyline polyline;
    private static MarkerOptions moCliente;
    private static Marker getMoCliente;

    //NOTIFICAICON
    private ImageView imgNuevoMensaje;

    //SQLITE
    private DataBaseLocal db;

    //FIREBASE
    private DatabaseReference dbSolicitud;
    private ValueEventListener valueEventListenerDbSolicitud;
    private ChildEventListener respListener;
    private DatabaseReference mDatabaseEnviarResp;

    private Solicitud solicitud;

    public void setDefaultSolicitud(boolean tiempo) {
        /*
         * TIEMPO FALSE -> DESACE INMEDIATO
         * TIEMPO TRUE -> DESACE DESPUES DE 3 SER
         * EN AMBOS CASO SE LIMPIAN LOS ESCUCHADORES
         */
        //SE REMUEVE EL ESCUCHADOR DE LA BD DE SOLICITUD
        try {
            if (this.dbSolicitud != null && this.valueEventListenerDbSolicitud != null) {
                this.dbSolicitud.removeEventListener(valueEventListenerDbSolicitud);
                // Nulling both fields makes the delayed second call skip this removal. The chat
                // listener fields below are not cleared, so that removal runs again on every call.
                this.dbSolicitud = null;
                this.valueEventListenerDbSolicitud = null;
            }
        } catch (Exception e) {
        }

        //SE REMUEVE EL ESCUCHADOR DEL CHAT
        try {
            if (mDatabaseEnviarResp != null && respListener != null) {
                mDatabaseEnviarResp.removeEventListener(respListener);
            }
        } catch (Exception e) {
        }


        if (tiempo == false) {
            solicitud = null;
            // The default distance and duration are stored in Parametros first, and the labels
            // then read them back from there.
            Parametros.setDistanciaDeServicio("0.5 Km");
            Parametros.setDuracionDeServicio("3 min.");
            txtDistanciaN.setText(Parametros.getDistanciaDeServicio());
            txtTiemoN.setText(Parametros.getDuracionDeServicio());
            homePrincipalTaxista.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (threadProgreso != null) {
                            // The status is set before the interrupt, and the reference is dropped
                            // so the null check skips this block on later resets.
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

                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    getMarketPuntoA = null;
                    getMarketPuntoB = null;

                    lyoutKilometaje.setVisibility(View.VISIBLE);
                    lblBordeEstilo.setVisibility(View.VISIBLE);
                    lyoutParada.setVisibility(View.INVISIBLE);
                    txtParada.setText("00:00:00");
                    lblRecogerDestino.setText("Recoger Aquí");
                    txtSector.setText("");


                    btnAceptarServicio.clearAnimation();
                    homePrincipalTaxista.habilitarMap();

                    // The drawer is unlocked again here.
                    homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    // The task is stopped, reset to 0 and dropped, so a later reset skips this
                    // block and a new service starts with a fresh instance.
                    if (tiempoNuevoServicio != null) {
                        tiempoNuevoServicio.setCorrer(false);
                        tiempoNuevoServicio.setTiempo(0);
                        tiempoNuevoServicio.cancel(true);
                        tiempoNuevoServicio = null;
                    }
                    lyout_nuevo_servicio.setVisibility(View.INVISIBLE);

                    FirebaseServicioTaxista.setServicioPersonalizado();
                    btnEstado.setText("Estoy aqui");
                    txtTMetro.setText("0");

                    calificacion = 1;
                    try {
                        linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                        linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                        linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                        carrito1.setVisibility(View.VISIBLE);
                        carrito2.setVisibility(View.INVISIBLE);
                        carrito3.setVisibility(View.INVISIBLE);
                        carrito4.setVisibility(View.INVISIBLE);
                        // setBackground exists only from JELLY_BEAN on, so older versions use
                        // setBackgroundDrawable.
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
                        // The local DB is opened just for this clear. If the constructor or abrir
                        // throws, the finally block still tries cerrar on whatever db holds, and
                        // any error there is swallowed.
                        db = new DataBaseLocal(homePrincipalTaxista);
                        db.abrir();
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
            // A new Handler is made on each call and needs the calling thread's Looper. Calling
            // twice with true schedules two resets, and only the latest one stays reachable
            // through these fields.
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


    public void servicioCanceladoPorUsuario() {
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The alert shows only when no alert is already open and estadoTaxista is above 1.
                // The dismiss listener clears the field so a later cancellation can show a new
                // one.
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

                            // Returning to 1 keeps servicioCanceladoPorUsuario from showing an
                            // alert until the state rises above 1 again.
                            estadoTaxista = 1;
                            btnConfirmar.setEnabled(true);
                            solicitud = null;
                            // These fields are static and shared by every instance of this
                            // fragment, so they are cleared here explicitly.
                            moCliente = null;
                            getMoCliente = null;
                            polylineOptions = null;
                            polyline = null;
                            FirebaseServicioTaxista.listaNegra();
                            FirebaseServicioTaxista.recibirNuevoServicio(20);
                            // This must come before setDefaultSolicitud(false) so the reset does
                            // not call servicioCanceladoPorUsuario again.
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
                    // The dialog can't be cancelled, so it closes only through Aceptar, which runs
                    // the full reset.
                    dialogViewXmlAlerta.setCancelable(false);
                    dialogViewXmlAlerta.show();
                }
            }
        });
    }
}
