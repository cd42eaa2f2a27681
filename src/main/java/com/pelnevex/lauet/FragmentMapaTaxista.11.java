package com.pelnevex.lauet;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import java.util.HashMap;
import modelo.RespuestaSolicitudEnvia;
import modelo.Solicitud;
import modelo.SolicitudEnvia;

import servicio.FirebaseServicioTaxista;

public class FragmentMapaTaxista extends Fragment {

    private SolicitudEnvia solicitudEnvia;
    private Solicitud solicitud;
    private ProgressDialog progressDialogAnonimo;
    private String empresa;
    private String keyPush;
    private RespuestaSolicitudEnvia respuestaSolicitudEnvia;
    private String keyRespuesta;
    private DatabaseReference mDatabaseEnviarResp;
    private String txtSectorTemp;
    private ImageView imgViewServAnonino;
    private HomePrincipalTaxista homePrincipalTaxista;
    private Handler pdCancellerServicio;
    private Runnable progressRunnableServicio;
    private String direccionTerminada;
    private int estadoTaxista;
    private TextView txtTMetro;
    private HashMap<String, Object> actividades;
    private Button btnEstado;
    private LinearLayout lyout_cliente_recibido;

    /**
     * Raises a request as user "anonimo" from the driver's current position and, once it is
     * stored, answers it in this driver's name.
     */
    private void servicioAnonimo() {
        // Cleared first, so the fallback below cannot reuse a sector left from an earlier call.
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
        // The request is built and sent only once the dialog is showing.
        progressDialogAnonimo.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Any exception while building or sending the request is swallowed, and the dialog
                // then waits for the timeout.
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
                    // ServerValue.TIMESTAMP is replaced by the server's clock when the write is
                    // applied.
                    solicitudEnvia.setFecha(ServerValue.TIMESTAMP);
                    solicitud = new Solicitud();
                    solicitud.setEmpresa(solicitudEnvia.getEmpresa());

                    solicitud.setEstado(solicitudEnvia.getEstado());
                    solicitud.setLat(solicitudEnvia.getLat());
                    solicitud.setLng(solicitudEnvia.getLng());
                    solicitud.setIdUsuario(solicitudEnvia.getIdUsuario());
                    DatabaseReference mDatabaseEnviar;
                    // The request path uses the empresa field. The request body and the respuesta
                    // path use the string resource with ".com" removed, so "x.com" becomes "x".
                    mDatabaseEnviar = FirebaseServicioTaxista.getNetworkDatabase().getReference("solicitudes").child(empresa);
                    // push() makes the key on the device before any write. The key can be stored
                    // and shared before the request exists on the server.
                    keyPush = mDatabaseEnviar.push().getKey();
                    FirebaseServicioTaxista.setKeyTemporalSolicitud(keyPush);
                    homePrincipalTaxista.setIdSolicitud(keyPush);

                    mDatabaseEnviar.child(keyPush).setValue(solicitudEnvia)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Only success is handled. On failure the dialog stays open
                                    // until the 15 s timeout closes it.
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
                                        mDatabaseEnviarResp = FirebaseServicioTaxista.getNetworkDatabase()
                                                .getReference("respuesta").child(getResources().getString(R.string.empresa).replace(".com", ""));
                                        keyRespuesta = mDatabaseEnviarResp.push().getKey();
                                        // The result of this write is not checked.
                                        mDatabaseEnviarResp.child(keyRespuesta).setValue(respuestaSolicitudEnvia);
                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Cancelling here also removes the timeout, so the
                                                // connection warning does not appear after a
                                                // success. Each try block stands alone, so a failure
                                                // in one does not skip the later updates.
                                                try {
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
                                                    // updateChildren changes only the "estado" child and
                                                    // leaves the rest of the node in place.
                                                    FirebaseServicioTaxista.getNetworkDatabase().getReference("ultimaPosicion").child(empresa).child(FirebaseServicioTaxista.getPerfil().getId()).updateChildren(actividades);
                                                    habilitarBtnEstado(estadoTaxista);
                                                    progressDialogAnonimo.dismiss();
                                                } catch (Exception e) {
                                                    Log.e("SerivicioErrClte", "" + e.getMessage());
                                                }
                                                try {
                                                    // A fresh map, so this update does not also write
                                                    // "estado".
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
        // The dialog cannot be cancelled, so only the success path or the timeout closes it.
        progressDialogAnonimo.setCancelable(false);
        progressDialogAnonimo.show();
        // Timeout path: after 15 s it closes the dialog, asks the driver to check the connection
        // and shows imgViewServAnonino. The pending write is not withdrawn, so a late success
        // still runs the completion block.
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
        // A Handler made here runs the runnable on this thread's looper.
        pdCancellerServicio = new Handler();
        pdCancellerServicio.postDelayed(progressRunnableServicio, 15000);
    }

}
