package com.pelnevex.lauet;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import modelo.Distancia;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;
import servidor.MarcarPuntosDinamico;

public class FragmentMapaTaxista extends Fragment{

    private Solicitud solicitud;

    private int estadoTaxista;

    private Button btnEstado;

    private MarcarPuntosDinamico marcarPuntosDinamico;

    private MarkerOptions markerOptionsPuntoA;
    private MarkerOptions markerOptionsPuntoB;
    private static MarkerOptions moCliente;
    private Marker getMarketPuntoA;
    private Marker getMarketPuntoB;
    private static Marker getMoCliente;


    private static Polyline polyline;
    private static PolylineOptions polylineOptions;

    private Marker getMarkerTaxistaTemp;

    private MarkerOptions markerTaxistaTemp;

    private Geocoder geocoder;
    private List<Address> addresses;
    static private Address address;
    private String direccionTerminada;

    private View viewInfoNoti;
    private TextView lblRecogerDestino;
    private TextView txtDireccion;
    private TextView txtKm;
    private TextView txtTiempo;
    private ImageView carrito1;
    private ImageView carrito2;
    private ImageView carrito3;
    private ImageView carrito4;
    private LinearLayout lyoutKilometaje;

    private ArrayList<LatLng> rutas;

    private LinearLayout lyoutParada;
    private TextView lblBordeEstilo;
    private TextView txtParada;

    private String tiempoEspera;

    private TextView linea2;
    private TextView linea3;
    private TextView linea4;

    private TextView punto2;
    private TextView punto3;
    private TextView punto4;

    private Dialog dialogInfoNoti;

    private Handler handlerDialog;
    private Runnable runnableDialog;

    private HomePrincipalTaxista homePrincipalTaxista;
    private AsynTaskTiempoServicio asynTaskTiempoServicio;

    private LinearLayout lyoutSinConexion;

    public void habilitarBtnEstado(int estado) {
        switch(estado) {
            case 3: //Abordar
                estadoTaxista = 3;
                btnEstado.setEnabled(true);
                btnEstado.setText("Abordar");
                // Shows the destination when it has any non-space text, else the pickup address;
                // the same rule repeats for state 4.
                if (solicitud.getDireccionDestino() != null && !solicitud.getDireccionDestino().replace(" ","").isEmpty()) {
                    txtDireccion.setText(solicitud.getDireccionDestino());
                } else {
                  txtDireccion.setText(solicitud.getDireccion());
                }
                txtDireccion.setVisibility(View.VISIBLE);

                // getResources() throws while the fragment is detached; the catch lets the button
                // and address updates above still take effect.
                try{



                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.VISIBLE);

                    // setBackground exists only from API 16, so older devices fall back to the
                    // deprecated setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT<16) {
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
                        // The route is drawn only when both destination coordinates are non-zero;
                        // otherwise the map and markers stay as they were.
                        if(solicitud.getLatDestino() !=0.0  && solicitud.getLngDestino() !=0.0 ) {
                            txtDireccion.setText(solicitud.getDireccionDestino());
                            lblRecogerDestino.setText("Destino");

                            // clear() removes every marker and line, so A, B and the taxi marker
                            // are all re-added below.
                            homePrincipalTaxista.getmMap().clear();

                            markerOptionsPuntoA = new MarkerOptions();
                            markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                            // Point A is the taxi's current position, while the route task below
                            // starts from the request's pickup coordinates.
                            getMarketPuntoA = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoA.position(FirebaseServicioTaxista.getLatLngActual()));

                            markerOptionsPuntoB = new MarkerOptions();
                            markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                            getMarketPuntoB = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino())));

                            // These static references point at objects that clear() just removed;
                            // nulling them hands the route task an empty starting state.
                            polyline = null;
                            polylineOptions = null;
                            moCliente = null;
                            getMoCliente = null;

                            markerTaxistaTemp = new MarkerOptions();
                            // If the icon cannot be loaded, the marker is still added with the
                            // default icon.
                            try {
                                markerTaxistaTemp.icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
                            } catch (Exception e) {

                            }
                            // A null last location throws here, and the outer catch then skips the
                            // route task.
                            getMarkerTaxistaTemp = homePrincipalTaxista.getmMap().addMarker(markerTaxistaTemp.position(new LatLng(homePrincipalTaxista.getMLastLocation().getLatitude(),
                                    homePrincipalTaxista.getMLastLocation().getLongitude())));

                            // The activity receives the new taxi marker, since its previous one
                            // was removed by clear().
                            homePrincipalTaxista.setMoTaxista(markerTaxistaTemp);
                            homePrincipalTaxista.setGetMoTaxista(getMarkerTaxistaTemp);

                            homePrincipalTaxista.getmMap().getUiSettings().setAllGesturesEnabled(true);




                            marcarPuntosDinamico = new MarcarPuntosDinamico(new Distancia(solicitud.getLat(), solicitud.getLng(), solicitud.getLatDestino(), solicitud.getLngDestino()));
                            marcarPuntosDinamico.setMain(homePrincipalTaxista);
                            marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
                            marcarPuntosDinamico.setPolyline(polyline);
                            marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                            marcarPuntosDinamico.setTxtKm(txtKm);
                            marcarPuntosDinamico.setTxtTiempo(txtTiempo);
                            marcarPuntosDinamico.setTxtDireccionDestino(txtDireccion);
                            // The thread pool executor lets this run alongside other AsyncTasks
                            // instead of queueing behind them on the default serial executor.
                            marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }



                } catch (Exception e) {

                }

                try {


                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));

                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.VISIBLE);

                    if(Build.VERSION.SDK_INT<16) {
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
                rutas = new ArrayList<>();

                homePrincipalTaxista.posicionDeCamara();

                btnEstado.setEnabled(true);

                estadoTaxista = 5;

                // The stop timer restarts from zero each time state 5 is entered.
                tiempoEspera = "00:00:00";


                asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The distance panel is hidden and the stop-time panel takes its place.
                lyoutKilometaje.setVisibility(View.INVISIBLE);
                lblBordeEstilo.setVisibility(View.INVISIBLE);

                lyoutParada.setVisibility(View.VISIBLE);

                btnEstado.setText("Finalizar Servicio");

                try {


                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea4.setBackgroundColor(getResources().getColor(R.color.barra_inferior));

                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.INVISIBLE);
                    carrito4.setVisibility(View.VISIBLE);

                    if(Build.VERSION.SDK_INT<16) {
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
            // State 7 only resets estadoTaxista to 1 and leaves the button and views untouched;
            // any other value does nothing.
            case 7:
                estadoTaxista = 1;
                break;
            default:

        }
    }






    public void infoNoti(String mensaje) {
        // Only one notice is shown at a time; a message arriving while one is open is dropped.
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
                    // Clearing every field here lets the next call build a fresh dialog.
                    handlerDialog.removeCallbacks(runnableDialog);
                    runnableDialog = null;
                    handlerDialog = null;
                    dialogInfoNoti = null;
                }
            });
            // Not cancelable, so only the timed runnable closes it.
            dialogInfoNoti.setCancelable(false);
            dialogInfoNoti.show();

            runnableDialog = new Runnable() {
                @Override
                public void run() {
                    dialogInfoNoti.dismiss();
                }
            };

            handlerDialog = new Handler();
            // Auto-dismiss after 5 * 1000 = 5000 ms.
            handlerDialog.postDelayed(runnableDialog, 5*1000);

        }
    }

    /**
     * Only re-enables the button; state, label and views stay as they were.
     */
    public void btnEstadoError() {
        btnEstado.setEnabled(true);
    }


    // Address line for the position without its last comma-separated part
    private String direccionTerminada(double latitud, double longitud) {

        try {
            // Spanish address text is preferred; the default locale is the fallback, and null is
            // returned if neither Geocoder can be built.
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
            // Returns null when the lookup finds nothing or throws before a result is read.
            addresses = geocoder.getFromLocation(latitud, longitud, 1);
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
                String direccion = address.getAddressLine(0);
                String[] direccionCompleta = direccion.split(",");
                direccionTmp = "";

                for (int i = 0; i < direccionCompleta.length - 1; i++) {
                    direccionTmp = direccionTmp + direccionCompleta[i] + ", ";
                }

                // Drops the trailing ", ". Example: "Calle 1, Centro, País" splits into "Calle 1",
                // " Centro", " País", giving "Calle 1,  Centro" with a doubled space. With no
                // comma the loop adds nothing, substring(0, -2) throws, and the catch returns "".
                direccionTmp = direccionTmp.substring(0, direccionTmp.length() - 2);
            }

        } catch (Exception e) {
            return direccionTmp;
        }

        return direccionTmp;
    }


    public void conectado(final boolean conectado){
        // Callers may be off the UI thread, so the view changes are posted to it.
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While offline the map is disabled, the drawer is locked closed and the
                // no-connection overlay covers the screen.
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

}
