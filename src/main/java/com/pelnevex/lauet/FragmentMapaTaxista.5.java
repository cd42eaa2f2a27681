package com.pelnevex.lauet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import control.Controles;
import java.util.HashMap;
import java.util.Map;
import modelo.PerfilCliente;
import modelo.RespuestaSolicitud;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;

/**
 * Map fragment for the driver. It accepts a service request and reacts when the response for that
 * request names this driver or another one.
 */
public class FragmentMapaTaxista extends Fragment {

    //############## INSTANCIA DE FIREBASE ##############
    private DatabaseReference mDatabaseEnviarResp, dbPerfilTemporal;

    /*
     * OBJETOS
     */
    private Solicitud solicitud;
    private RespuestaSolicitud respuestaSolicitud;
    private HomePrincipalTaxista homePrincipalTaxista;
    private PerfilCliente perfilCliente;
    private TextView lblMensaje;
    private Button btnAceptarAlerta;
    private ChildEventListener respListener;
    /*
     * VIEW
     */
    private View viewXmlAlerta;
    private Dialog dialogViewXmlAlerta;

    /*
     * CODIGOS DE RESPUESTA DE TAXISTA
     * 2. Servicio Aceptado
     * */
    private int estadoTaxista;
    private String msj;
    private String empresa;
    private HashMap<String, Object> actividades;
    private HashMap<String, Object> actualizarValor;
    private Map<String, Object> mapDbTemporal;

    /**
     * Acepta una solicitud de servicio
     */
    private void aceptarSolicitud() {
        // With no current request this method does nothing and no listener is attached.
        if (solicitud != null) {
            // Responses are grouped under "respuesta" by the request's company, not by the
            // driver's own empresa field.
            mDatabaseEnviarResp = FirebaseServicioTaxista.getNetworkDatabase().getReference("respuesta").child(solicitud.getEmpresa());
            // Only responses whose id_solicitud matches the current request key are delivered. The
            // listener is kept in respListener so it can be removed once the outcome is known.
            respListener = mDatabaseEnviarResp.orderByChild("id_solicitud").equalTo(FirebaseServicioTaxista.getKeyTemporalSolicitud())
                    .addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dbsnapshot, String s) {
                            if (dbsnapshot.getValue() != null) {
                                if (dbsnapshot.getValue() != null) {

                                    respuestaSolicitud = dbsnapshot.getValue(RespuestaSolicitud.class);

                                    if (respuestaSolicitud != null && FirebaseServicioTaxista.getPerfil().getId().equals(respuestaSolicitud.getId_taxista())
                                            && respuestaSolicitud.getEstado() == 1 || respuestaSolicitud.getEstado() == 7) {
                                        // The driver profile is turned into a map so that some
                                        // keys can be dropped before it is published to
                                        // choferesTemporales.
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
                                        // The fecha placed above is ServerValue.TIMESTAMP, which
                                        // the database fills in at write time, so the device clock
                                        // is not used.
                                        mapDbTemporal.put("empresa", empresa);

                                        // There is one node per company and unit number. setValue
                                        // replaces the whole node, so fields left over from an
                                        // earlier write do not survive.
                                        dbPerfilTemporal = FirebaseServicioTaxista.getNetworkDatabase().getReference("choferesTemporales")
                                                .child(empresa).child(String.valueOf(FirebaseServicioTaxista.getPerfil().getUnidad()));

                                        // The request update and the activity records are written
                                        // only after this profile write succeeds. If it fails,
                                        // nothing further happens and the response listener stays
                                        // attached.
                                        dbPerfilTemporal.setValue(mapDbTemporal).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    try {
                                                        // Estado 2 means the service was accepted. The local
                                                        // button state and estadoTaxista are set to the same
                                                        // value so the screen matches the database.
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
                                                                    // This runs whether or not the request update
                                                                    // succeeded, because the task result is not checked.
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        /*
                                                                         *###### ACTUALIZAR ACTIVIDAD DEL USUARIO
                                                                         * TIPO 1 SOLICITUDES
                                                                         */
                                                                        actividades = new HashMap<>();
                                                                        // The same map is reused for the client's and the
                                                                        // driver's activity. Tipo 1 is the client's record
                                                                        // and tipo 2 the driver's.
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
                                                                            // absent, perfilCliente keeps whatever value it had
                                                                            // before.
                                                                            @Override
                                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                                try {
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
                                                                        // This call is made right away, not from
                                                                        // onDataChange, so it can run before the client
                                                                        // profile has loaded.
                                                                        setLyoutCliente();
                                                                        try {
                                                                            // Listening stops after acceptance so that later
                                                                            // matching responses do not repeat these writes. Any
                                                                            // exception here is ignored.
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

                                    // The response went to a different driver. Listening stops
                                    // first so that only one notice is raised for this request.
                                    if (respuestaSolicitud != null && !FirebaseServicioTaxista.getPerfil().getId().equals(respuestaSolicitud.getId_taxista())) {

                                        try {
                                            mDatabaseEnviarResp.removeEventListener(respListener);
                                        } catch (Exception e) {
                                        }

                                        msj = "Servicio asignado a otra unidad.";
                                        // The dialog is built on the activity's UI thread because
                                        // view and dialog calls must happen there.
                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only one alert is shown at a time. The field is
                                                // cleared on dismiss so that a later notice can be
                                                // shown again.
                                                if (dialogViewXmlAlerta == null) {
                                                    viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);

                                                    lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                    lblMensaje.setText(msj);

                                                    btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                    btnAceptarAlerta.setText("Aceptar");
                                                    btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // Closing the alert resets the current request and
                                                            // makes the driver available again through
                                                            // listaNegra and recibirNuevoServicio(20).
                                                            dialogViewXmlAlerta.dismiss();
                                                            setDefaultSolicitud(false);
                                                            FirebaseServicioTaxista.listaNegra();
                                                            FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                        }
                                                    });
                                                    dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                                                    dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                    // A ColorDrawable with color 0 is fully transparent,
                                                    // so only the inflated layout is visible.
                                                    dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                                    dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                    dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {
                                                            dialogViewXmlAlerta = null;
                                                        }
                                                    });
                                                    // The alert cannot be cancelled with back or an
                                                    // outside touch, so the button is the only way out
                                                    // and its reset steps always run when the alert
                                                    // closes.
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
}
