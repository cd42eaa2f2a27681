package com.pelnevex.lauet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import java.util.HashMap;
import modelo.RespuestaSolicitud;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;

/**
 * Driver-side map fragment that shows an incoming service offer, tracks its state in Firebase, and
 * launches turn-by-turn navigation.
 */
public class FragmentMapaTaxista extends Fragment {
    private HomePrincipalTaxista homePrincipalTaxista;
    private Handler handlerAceptar;
    private Runnable runnableAceptar;
    private int timerAceptar;
    private TiempoNuevoServicio tiempoNuevoServicio;
    private int progresoStatus;
    private ProgressBar mProgress;
    private Thread threadProgreso;
    private Solicitud solicitud;
    private ChildEventListener respListener;
    private DatabaseReference mDatabaseEnviarResp;
    private DatabaseReference dbSolicitud;
    private HashMap<String, Object> actividades;
    private Dialog dialogViewXmlAlerta;
    private TextView lblMensaje;
    private String msj;
    private View viewXmlAlerta;
    private Button btnAceptarAlerta;
    private ProgressDialog progressDialogAceptar;
    private Uri gmmIntentUri;
    private Intent mapIntent;
    private Marker getMarketPuntoB;
    private ValueEventListener valueEventListenerDbSolicitud;
    private Animation animation;
    private ImageButton btnAceptarServicio;
    private Button btnRechazarServicio;
    private String empresa;
    private RelativeLayout lyout_nuevo_servicio;
    private TextView txtDistanciaN;
    private TextView txtSector;
    private TextView txtTiemoN;

    /**
     * Shows a new service offer and starts its accept delay, the 60-step progress ring and a live
     * listener on the request. Only one offer is handled at a time: while solicitud is non-null,
     * further calls are ignored entirely, with no UI and no notification write.
     */
    public void nuevoServicio(final Solicitud nuevaSolicitud, final float kmServ, final String tiempo) {
        // solicitud is claimed here, before the UI work is posted, so a second call arriving
        // before the posted block runs still sees it set and is dropped.
        if (solicitud == null) {
            solicitud = nuevaSolicitud;
            homePrincipalTaxista.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        actividades = new HashMap<String, Object>();
                        actividades.put("chofer", FirebaseServicioTaxista.getPerfil().getNombre() + " " + FirebaseServicioTaxista.getPerfil().getApellido());
                        actividades.put("foto", FirebaseServicioTaxista.getPerfil().getUrlFoto());
                        actividades.put("tipoVehiculo", FirebaseServicioTaxista.getPerfil().getTipoDeVehiculo());
                        actividades.put("unidad",FirebaseServicioTaxista.getPerfil().getUnidad());//unidad
                        // ServerValue.TIMESTAMP is replaced by the server's time on write, not the
                        // device clock.
                        actividades.put("fecha", ServerValue.TIMESTAMP);
                        actividades.put("estado", 1);

                        // Writes to notifiServicios/<empresa string with ".com" removed>/<request
                        // id>/<driver id>. updateChildren merges these fields and leaves other
                        // children alone. Any failure is only logged, and the offer is still
                        // shown.
                        FirebaseServicioTaxista.getNetworkDatabase().getReference("notifiServicios").child(homePrincipalTaxista.getResources().getString(R.string.empresa).replace(".com", "")).child(HomePrincipalTaxista.getIdSolicitud()).child(FirebaseServicioTaxista.getPerfil().getId()).updateChildren(actividades);
                    }catch (Exception ex){
                        Log.e("Noti",""+ex.getMessage());
                    }
                    try {
                        // Float-to-text conversion, e.g. 2.5f gives "2.5". Exceptions are
                        // swallowed so a missing view does not stop the rest of the setup.
                        txtDistanciaN.setText("" + kmServ);
                        txtTiemoN.setText("" +tiempo);
                    } catch (Exception ex) {

                    }
                    // Reject is available immediately; accept stays disabled until the configured
                    // delay passes.
                    btnAceptarServicio.setEnabled(false);
                    btnRechazarServicio.setEnabled(true);
                    txtSector.setText(solicitud.getSector());
                    try {
                        btnAceptarServicio.startAnimation(animation);

                    } catch (Exception e) {

                    }
                    // The map is disabled and the drawer is locked closed while the offer panel is
                    // visible.
                    homePrincipalTaxista.desabilitarMapa();
                    //desabilitar manu
                    homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    //hacer visible solicitud
                    lyout_nuevo_servicio.setVisibility(View.VISIBLE);
                    //tiempo para nuevo servicio
                    tiempoNuevoServicio = new TiempoNuevoServicio();
                    tiempoNuevoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    try {

                        if (FirebaseServicioTaxista.getConfiguracion() != null) {
                            timerAceptar = FirebaseServicioTaxista.getConfiguracion().getTiempoAceptacion();
                        }

                    } catch (Exception ex) {
                        timerAceptar = 0;
                    }
                    // A delay of 0, including a failed configuration read, enables accept at once.
                    // Otherwise the value is taken as seconds, e.g. 5 becomes 5000 ms.
                    if (timerAceptar == 0) {
                        btnAceptarServicio.setEnabled(true);
                    } else {
                        //milisegundos
                        timerAceptar = (timerAceptar * 1000);
                        //hiloPrincipal
                        handlerAceptar = new Handler();
                        // Handler() binds to the current looper, which is the UI thread inside
                        // this block, so the button is re-enabled on the UI thread. The runnable
                        // fires once.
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
                    // The ring fills in 60 one-second steps, so it takes about 60 s; a secondary
                    // progress of 60 draws the full track.
                    progresoStatus = 0;
                    try {
                        mProgress.setProgress(0);   // Main Progress
                        mProgress.setSecondaryProgress(60); // Secondary Progress
                        mProgress.setMax(60); // Maximum Progress
                        //Drawable
                        mProgress.setProgressDrawable(homePrincipalTaxista.getResources().getDrawable(R.drawable.prgress_bar_circulo));

                        // Each offer starts a new thread that counts progresoStatus up to 60. An
                        // interrupted sleep is ignored and the count continues.
                        threadProgreso = new Thread(new Runnable() {
                            public void run() {
                                // Update the progress bar
                                while (progresoStatus < 60) {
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
                    // A persistent listener on solicitudes/<request empresa>, filtered to the
                    // temporary request key. It fires again on every change to that entry until it
                    // is removed.
                    dbSolicitud = FirebaseServicioTaxista.getNetworkDatabase().getReference("solicitudes").child(nuevaSolicitud.getEmpresa());
                    valueEventListenerDbSolicitud= dbSolicitud.orderByKey().equalTo(FirebaseServicioTaxista.getKeyTemporalSolicitud()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.getValue() != null) {
                                // This local shadows the field. Case 2 reads getEmpresa from the
                                // freshly read snapshot, not from the offer passed in.
                                Solicitud solicitud = null;
                                // The query filters by key, so at most one child matches; only the
                                // first is used.
                                for (DataSnapshot tx : snapshot.getChildren()) {
                                    solicitud = tx.getValue(Solicitud.class);
                                    break;
                                }
                                // Only estado 0, 2 and 8 are handled; any other value leaves the
                                // offer on screen. Every handled path ends in the same three
                                // steps: setDefaultSolicitud(false), listaNegra(),
                                // recibirNuevoServicio(20).
                                switch (solicitud.getEstado()) {
                                    case 0:
                                        try {
                                            if (mDatabaseEnviarResp != null && respListener != null) {
                                                mDatabaseEnviarResp.removeEventListener(respListener);
                                            }
                                        } catch (Exception ex) {

                                        }
                                        // The old alert is dismissed and nulled so the null check
                                        // in the posted block passes and a fresh alert is built.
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
                                            msj = "Servicio cancelado.";
                                            homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This check prevents stacking a second alert when
                                                    // one is already showing.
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
                                                                // Clearing the field lets the next alert be created.
                                                                dialogViewXmlAlerta = null;
                                                            }
                                                        });
                                                        // The alert cannot be cancelled, so the reset in the
                                                        // button handler is the only way out of it.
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
                                                        // The first response is matched against this
                                                        // driver's profile id. A response from another
                                                        // driver with the same request key shows the
                                                        // "assigned to another unit" alert. Any other first
                                                        // response, including this driver's own, takes the
                                                        // else branch and resets.
                                                        if (!respuestaSolicitud.getId_taxista().equals(FirebaseServicioTaxista.getPerfil().getId()) && FirebaseServicioTaxista.getKeyTemporalSolicitud() != null && FirebaseServicioTaxista.getKeyTemporalSolicitud().equals(tx.getValue(RespuestaSolicitud.class).getId_solicitud())) {

                                                            // If the waiting dialog is not showing, this branch
                                                            // does nothing: no alert and no reset.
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

                                            // A failed or denied read is ignored, so the offer
                                            // stays on screen.
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        break;
                                    case 8:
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

                        // A failed or denied read is ignored, so the offer stays on screen.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Opens Google Maps driving navigation, preferring marker B's position and falling back to the
     * request's lat/lng. The intent is started only if the Maps app resolves it. Any exception,
     * such as both sources being null, is swallowed and nothing opens.
     */
    private void gpsGoogle() {
        try {
            if(getMarketPuntoB!=null){
                // For example, position 1.5, -2.25 gives "google.navigation:q=1.5,-2.25&mode=d",
                // where mode=d requests driving.
                gmmIntentUri = Uri.parse("google.navigation:q="+getMarketPuntoB.getPosition().latitude+","+getMarketPuntoB.getPosition().longitude+"&mode=d");
                // Create a Uri from an intent string. Use the result to create an Intent.
                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(homePrincipalTaxista.getPackageManager()) != null) {
                    // startActivity on the fragment needs it to be attached to the activity.
                    startActivity(mapIntent);
                }
            }else{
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


}
