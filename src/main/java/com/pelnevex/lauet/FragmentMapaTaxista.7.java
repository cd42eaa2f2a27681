package com.pelnevex.lauet;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import control.DistanciaEntre;
import control.Parametros;
import java.util.HashMap;
import java.util.Map;

import modelo.DataBaseLocal;
import modelo.Solicitud;

import org.json.JSONObject;

import servicio.FirebaseServicioTaxista;

import servidor.AsyncTaskGeolocalizacion;

public class FragmentMapaTaxista extends Fragment {

    private HomePrincipalTaxista homePrincipalTaxista;

    private Solicitud solicitud;

    private ProgressDialog progressDialogPago;

    private HashMap<String, Object> actualizarValor;

    private String direccionTerminada;

    private AsynTaskParada asynTaskParada;

    private AsynTaskTiempoServicio asynTaskTiempoServicio;

    private AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;

    private LinearLayout lyoutServicioFinalizado;

    private float resultadoRecorrido;

    private float[] resultado;

    private double latFin = 0;
    private double lngFin = 0;

    private String tiempoEnServicio;

    private DataBaseLocal db;

    private TextView txtKmRecorrido;
    private TextView txtTiempoRecorrido;
    private TextView txtFacturado;
    private TextView txtMonto;
    private TextView txtMontoTotal;
    private TextView txtParadaRecorrida;
    private TextView txtNombreTaxista;

    private AsyntaskTiempoTarifario asyntaskTiempoTarifario;
    private JSONObject jsonObjectPromo;
    private float descuento;

    /**
     * Ends the current trip. It stops both timers, clears the locally stored service time and
     * collects the end coordinates. The first call pushes them to Firebase from the dialog's
     * onShow and then prices the trip. A call made while the dialog is still open skips the write
     * and only recalculates the fare.
     */
    private void servicioFinalizado(){
        latFin = 0;
        lngFin = 0;
        try {
            // The tasks may never have been started, so a null or cancelled task is ignored.
            asynTaskParada.setCorrer(false);
            asynTaskParada.cancel(true);
            asynTaskParada = null;
        }catch (Exception ignored){}

        try {
            asynTaskTiempoServicio.setCorrer(false);
            // The elapsed time is read after the task is told to stop and before cancel(), so the
            // value kept is the final one.
            tiempoEnServicio = asynTaskTiempoServicio.getTiempo();
            asynTaskTiempoServicio.cancel(true);
            asynTaskTiempoServicio = null;
        }catch (Exception ignored){}

        try {
            db = new DataBaseLocal(homePrincipalTaxista);
            db.abrir();
            db.limpiarTiempoDeServicio();
        }catch (Exception ignored){
        }finally {
            // This runs even when opening or clearing failed. An exception from closing is
            // swallowed.
            try {
                db.cerrar();
            }catch (Exception ignored){}
        }

        actualizarValor = new HashMap<>();
        // The activity's current position is preferred, and the service's position is the
        // fallback.
        try {
            actualizarValor.put("latTerminada", HomePrincipalTaxista.getLatLngActual().latitude);
            actualizarValor.put("lngTerminada", HomePrincipalTaxista.getLatLngActual().longitude);
        }catch (Exception ignored){

            try {
                actualizarValor.put("latTerminada", FirebaseServicioTaxista.getLatLngActual().latitude);
                actualizarValor.put("lngTerminada", FirebaseServicioTaxista.getLatLngActual().longitude);
            }catch (Exception ignored1){}
        }

        //obtiene la direccion
        direccionTerminada = "";
        if (solicitud != null){
            if (solicitud.getLatTerminado() == 0 && solicitud.getLngDestino() == 0){
                direccionTerminada = direccionTerminada((double)actualizarValor.get("latTerminada"), (double)actualizarValor.get("lngTerminada"));
                // When no address comes back, the lookup moves to a background task. The update
                // map then carries no direccionDestino.
                if (direccionTerminada == null){
                    asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                    asyncTaskGeolocalizacion.setString(direccionTerminada);
                    asyncTaskGeolocalizacion.setLatLng(new LatLng(latFin, lngFin));
                    asyncTaskGeolocalizacion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else {
                    actualizarValor.put("direccionDestino", direccionTerminada);
                }
            }
        }

        // A non-null dialog means a finish is already in progress. onDismiss sets it back to null,
        // so the next finish opens a new one.
        if (progressDialogPago == null){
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
                        // The update goes to solicitudes/<empresa>/<idSolicitud>. Only the keys in
                        // actualizarValor are changed. Any exception here, for example a null
                        // solicitud, closes the dialog instead.
                        DatabaseReference reference = FirebaseServicioTaxista.getNetworkDatabase().getReference("solicitudes").child(solicitud.getEmpresa());
                        reference.child(HomePrincipalTaxista.getIdSolicitud()).updateChildren(actualizarValor).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                txtKmRecorrido.setText("0");
                                txtTiempoRecorrido.setText("0 min.");
                                txtFacturado.setText("0.00");
                                txtMonto.setText("0.00");
                                txtMontoTotal.setText("0.00");
                                txtParadaRecorrida.setText("0");

                                try {
                                    // The end point is taken from the taxi marker, or from the
                                    // service location as a fallback. If both fail, it stays at
                                    // 0,0 from the reset at the top.
                                    latFin = HomePrincipalTaxista.getGetMoTaxista().getPosition().latitude;
                                    lngFin = HomePrincipalTaxista.getGetMoTaxista().getPosition().longitude;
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
                                    // The value is divided by 1000 and rounded to two decimals
                                    // with String.format's half-up rounding. A comma decimal
                                    // separator is swapped for a dot so Float.valueOf can parse
                                    // it. For example, 12345 gives "12,35" or "12.35", which
                                    // becomes 12.35.
                                    resultado[0] = Float.valueOf(String.format("%.2f", resultado[0] / 1000).replace(",", "."));
                                    // The straight-line distance from the request's origin sets a
                                    // lower bound. The larger of the two distances is billed.
                                    if (resultado[0] > resultadoRecorrido){
                                        resultadoRecorrido = resultado[0];
                                    }
                                }catch (Exception ignored){
                                    // On any failure, such as a null solicitud or a parse error,
                                    // only the measured distance is used.
                                    resultadoRecorrido = homePrincipalTaxista.calculadorDemillas();
                                }

                                tarifarioKMyDistancia(resultadoRecorrido);

                                // When a profile exists, the name set further down overwrites this
                                // one.
                                if (homePrincipalTaxista.getFirebaseUser().getDisplayName() != null){
                                    txtNombreTaxista.setText(homePrincipalTaxista.getFirebaseUser().getDisplayName());
                                }else {
                                    txtNombreTaxista.setText("");
                                }

                                asyntaskTiempoTarifario = new AsyntaskTiempoTarifario();
                                asyntaskTiempoTarifario.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                lyoutServicioFinalizado.setVisibility(View.VISIBLE);

                                if (FirebaseServicioTaxista.getPerfil() != null){
                                    txtNombreTaxista.setText(FirebaseServicioTaxista.getPerfil().getNombre() + " " + FirebaseServicioTaxista.getPerfil().getApellido());
                                }else {
                                    txtNombreTaxista.setText("");
                                }
                            }
                        });
                    }catch (Exception e){
                        if (progressDialogPago != null){
                            progressDialogPago.dismiss();
                        }
                    }
                }
            });
            // The back button cannot close the dialog, so progressDialogPago is not cleared while
            // the write is pending.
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
                latFin = HomePrincipalTaxista.getGetMoTaxista().getPosition().latitude;
                lngFin = HomePrincipalTaxista.getGetMoTaxista().getPosition().longitude;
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
     * The discount is reset on every call. The promo service is asked only when the request has a
     * promo id. Every path ends in exactly one call to aplicarFacturacion.
     */
    public void tarifarioKMyDistancia(final float km){
        descuento = 0;
        if (solicitud.getCodigoPromocionalId() != 0){
            try {
                StringRequest peticion = new StringRequest (Request.Method.POST, Parametros.getUrl() + "/api/verificar_promo.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            jsonObjectPromo = new JSONObject(response);
                            // The discount is applied only when both error and errorInt are 0.
                            if(jsonObjectPromo.getInt("error") == 0 && jsonObjectPromo.getInt("errorInt") == 0){
                                descuento = (float) jsonObjectPromo.getDouble("descuento");
                            }else {
                                jsonObjectPromo.getInt("errorInt");
                                jsonObjectPromo.getInt("error");
                            }
                        }catch (Exception e){}
                        // This is reached even when the response cannot be parsed. In that case
                        // descuento stays 0 and no message is shown.
                        aplicarFacturacion(km, descuento,"");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the fare is billed without a discount, and the
                        // message is passed along.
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

                // A new request queue is created on every call.
                Volley.newRequestQueue(homePrincipalTaxista).add(peticion);
            }catch (Exception e){
                aplicarFacturacion(km, descuento,"No se pudo aplicar.");
            }
        }else {
            aplicarFacturacion(km, descuento,"");
        }
    }
}
