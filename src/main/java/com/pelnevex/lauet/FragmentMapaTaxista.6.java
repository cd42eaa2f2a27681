package com.pelnevex.lauet;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import control.DistanciaEntre;
import java.util.ArrayList;

import modelo.DataBaseLocal;
import modelo.Distancia;
import modelo.PerfilCliente;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;
import servidor.MarcarPuntosDinamico;

/**
 * Map screen for the driver's current request. Each solicitud state (2 to 6) sets the action
 * button text, the markers and the step bar of linea, punto and carrito views.
 */
public class FragmentMapaTaxista extends Fragment {
    //Variables globales

    private ImageButton btnMasOpciones; //Boton de mas opciones
    private LinearLayout lyoutServicioFinalizado, lyoutOpciones, lyoutParada, lyoutKilometaje, lyout_cliente_recibido; //Atributo que establece y amuestra el layout que contiene el recibo
    private TextView txtNombreTaxista, //Atributo que muestra el nombre del taxista, en la parte de Servicios finalizado
            lblBordeEstilo, linea2, punto2, linea3, punto3, linea4, punto4,
            txtDireccion, txtKm, txtTiempo, txtParada, lblRecogerDestino; //Atributo que muestra y establece la direccion en donde recogerá al pasajero
    private ImageView carrito1, carrito2, carrito3, carrito4;
    private int estadoTaxista; //Atributo que indica el estado del taxista
    private Button btnEstado; //Boton que actualiza el estado del taxista
    private DatabaseReference mDatabaseCliente, dbPerfilTemporal; //Atributo que accede a la base de datos en Firebase /clientes/
    private Solicitud solicitud; // Atributo que establece una SOLICITUD del cliente
    private PerfilCliente perfilCliente; // Atributo que establece el perfil del cliente
    private HomePrincipalTaxista homePrincipalTaxista; // Atributo que da acceso a la Activity HomePrincipalTaxista
    private DataBaseLocal db;
    private ArrayList<LatLng> rutas;
    private MarcarPuntosDinamico marcarPuntosDinamico;
    private AsynTaskTiempoServicio asynTaskTiempoServicio;
    private MarkerOptions markerOptionsPuntoA, markerOptionsPuntoB, markerTaxistaTemp; //Atributo que maneja los puntos en el mapa, indicando la dirección de destino y el de origen
    private Marker getMarketPuntoA, getMarketPuntoB, getMarkerTaxistaTemp;
    /**
     * These static fields are shared by every instance of this fragment and outlive any single
     * instance.
     */
    private static PolylineOptions polylineOptions; //Muestra la linea de recorrido del taxista
    private static Polyline polyline;
    private static MarkerOptions moCliente; //Marcador de posicion del cliente
    private static Marker getMoCliente;
    /**
     * Only the first element is used.
     */
    private float[] resultado;
    private float resultadoRecorrido;
    private String empresa;
    /**
     * Necesitamos actualizar el estados para determina el tipo de solicitud a atender
     *
     * @param solicitud Objeto con los datos del cliente
     */
    @SuppressLint("NewApi")
    public void restaurarSolicitud(Solicitud solicitud) {
        this.solicitud = solicitud;

        // empresa must already hold a value before this call, because it is used as a path segment
        // under choferesTemporales.
        dbPerfilTemporal = FirebaseServicioTaxista.getNetworkDatabase().getReference("choferesTemporales").child(empresa).
                child(String.valueOf(FirebaseServicioTaxista.getPerfil().getUnidad()));
        //accedemos al perfil del usuario
        FirebaseServicioTaxista.getNetworkDatabase().getReference("clientesTemporales").child(this.solicitud.getEmpresa()).child(this.solicitud.getIdUsuario())
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.getValue() != null) {//Preguntamos si el objeto es Distinto de NULL
                        //El objeto dataSnapshot es un valor tipo PerfilCliente de la BD
                        perfilCliente = dataSnapshot.getValue(PerfilCliente.class);

                        // The fallback to /clientes/ runs only when the temporary node exists but
                        // does not map to a PerfilCliente. An absent node (getValue() null) skips
                        // the fallback entirely.
                        if (perfilCliente == null) {
                            //No se obtuvo el perfil temporal, ahora accedemos al perfil en /clientes/
                            mDatabaseCliente = FirebaseDatabase.getInstance().getReference("clientes").child(FragmentMapaTaxista.this.solicitud.getIdUsuario());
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
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Si la conexion es cancelada
            }

        });

        // This runs before either Firebase callback fires, so perfilCliente may still be null or
        // left from an earlier request when the layout is filled.
        setLyoutCliente();

        // The client marker is static and shared across instances. It is created only when absent,
        // so an existing marker keeps its old position even if this solicitud has other
        // coordinates.
        if (getMoCliente == null) {
            FragmentMapaTaxista.moCliente = new MarkerOptions();
            FragmentMapaTaxista.moCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));
            FragmentMapaTaxista.getMoCliente = this.homePrincipalTaxista.getmMap().addMarker(FragmentMapaTaxista.moCliente.position(new LatLng(this.solicitud.getLat(), this.solicitud.getLng())));
        }
        //realizamos consideraciones de acuerdo al estado de esta
        switch (this.solicitud.getEstado()) {
            case 2://Asignada
                estadoTaxista = 2;
                try {
                    // This depends on the activity's static taxi marker. If it is not on the map
                    // yet, the exception is swallowed and no route is drawn.
                    Distancia distancia = new Distancia(HomePrincipalTaxista.getGetMoTaxista().getPosition().latitude,
                            HomePrincipalTaxista.getGetMoTaxista().getPosition().longitude,
                            FragmentMapaTaxista.getMoCliente.getPosition().latitude,
                            FragmentMapaTaxista.getMoCliente.getPosition().longitude);
                    marcarPuntosDinamico = new MarcarPuntosDinamico(distancia);
                    marcarPuntosDinamico.setMain(this.homePrincipalTaxista);
                    marcarPuntosDinamico.setmMap(this.homePrincipalTaxista.getmMap());
                    marcarPuntosDinamico.setPolyline(polyline);
                    marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                    marcarPuntosDinamico.setTxtKm(txtKm);
                    marcarPuntosDinamico.setTxtTiempo(txtTiempo);

                    // THREAD_POOL_EXECUTOR lets this run in parallel instead of queuing behind
                    // other AsyncTasks on the default serial executor.
                    marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } catch (Exception error) {
                }
                break;
            case 3://Abordo
                estadoTaxista = 3; //Establecemos un estado de que está en espera ...

                // The button text names the next action the driver can take from this state.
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
                    // setBackground exists only from API 16. Older devices use
                    // setBackgroundDrawable, and the method's NewApi suppression relies on this
                    // check.
                    if (Build.VERSION.SDK_INT < 16) {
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
                // Both coordinates must be nonzero; a destination with latitude or longitude
                // exactly 0 is treated as having no destination.
                if (this.solicitud.getLatDestino() != 0 && this.solicitud.getLngDestino() != 0) {
                    lblRecogerDestino.setText("Destino");
                    // This overrides the fallback above: with destination coordinates, the label
                    // shows getDireccionDestino() even when it is blank.
                    txtDireccion.setText(this.solicitud.getDireccionDestino());
                    // clear() removes every marker and the route, including the shared client
                    // marker. The static references are nulled below so that a later call
                    // recreates the client marker instead of keeping one that is no longer on the
                    // map.
                    this.homePrincipalTaxista.getmMap().clear();
                    markerOptionsPuntoA = new MarkerOptions();
                    markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));

                    getMarketPuntoA = this.homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoA.position(FirebaseServicioTaxista.getLatLngActual()));
                    markerOptionsPuntoB = new MarkerOptions();
                    markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                    getMarketPuntoB = this.homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoB.position(new LatLng(this.solicitud.getLatDestino(), this.solicitud.getLngDestino())));
                    FragmentMapaTaxista.polyline = null;
                    FragmentMapaTaxista.polylineOptions = null;
                    FragmentMapaTaxista.moCliente = null;
                    FragmentMapaTaxista.getMoCliente = null;

                    try {
                        markerTaxistaTemp = new MarkerOptions();
                        markerTaxistaTemp.icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
                        getMarkerTaxistaTemp = this.homePrincipalTaxista.getmMap().addMarker(markerTaxistaTemp.position(new LatLng(this.homePrincipalTaxista.getMLastLocation().getLatitude(),
                                this.homePrincipalTaxista.getMLastLocation().getLongitude())));
                        // The new taxi marker goes back to the activity so that getGetMoTaxista(),
                        // which state 2 reads, refers to a marker on the cleared map.
                        this.homePrincipalTaxista.setMoTaxista(this.markerTaxistaTemp);
                        this.homePrincipalTaxista.setGetMoTaxista(this.getMarkerTaxistaTemp);
                    } catch (Exception e) {

                    }

                    this.homePrincipalTaxista.getmMap().getUiSettings().setAllGesturesEnabled(true);
                    // The route is measured from the pickup point to the destination, not from the
                    // taxi's current position.
                    Distancia distancia = new Distancia(this.solicitud.getLat(), this.solicitud.getLng(), this.solicitud.getLatDestino(), this.solicitud.getLngDestino());
                    marcarPuntosDinamico = new MarcarPuntosDinamico(distancia);
                    marcarPuntosDinamico.setMain(this.homePrincipalTaxista);
                    marcarPuntosDinamico.setmMap(this.homePrincipalTaxista.getmMap());
                    // polyline and polylineOptions were just set to null, so the task receives
                    // nulls here.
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

                    if (Build.VERSION.SDK_INT < 16) {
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
                    // If opening fails, rutas keeps its previous value. If the constructor throws,
                    // db is null or stale, and the inner try in finally absorbs the failed
                    // cerrar().
                    rutas = db.getRecorrido();
                } catch (Exception e) {
                } finally {
                    try {
                        db.cerrar();
                    } catch (Exception e) {

                    }
                }


                this.homePrincipalTaxista.posicionDeCamara();
                //iniciamos el contador de tiempo del servicio
                asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                try {
                    db = new DataBaseLocal(this.homePrincipalTaxista);
                    db.abrir();
                    txtParada.setText(db.getTiempoEnServicio());
                    // The stored time must be "H:M:S". For example, "01:05:30" gives hora 1, min
                    // 5, seg 30. A parse failure skips the remaining setters, and the timer still
                    // starts.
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
                // The timer starts before the state and layout switch to stage 5.
                asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                estadoTaxista = 5;
                // Only the elapsed-time panel stays visible in this stage; the km and time panel
                // is hidden.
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
                    if (Build.VERSION.SDK_INT < 16) {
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
                // Finalizado sets the state back to 1, not 6, so the service is told the driver is
                // available again.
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


                    if (Build.VERSION.SDK_INT < 16) {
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
                    // Clicking the button closes the options panel instead of hiding the layout
                    // directly, so its own toggle logic stays in step.
                    btnMasOpciones.callOnClick();
                }
                lyout_cliente_recibido.setVisibility(View.INVISIBLE);
                // This is the tracked distance, and it may be replaced by the straight-line
                // distance below.
                resultadoRecorrido = this.homePrincipalTaxista.calculadorDemillas();
                try {
                    //Distancia en linea recta entre el origen y el punto de termino, en km
                    resultado = new float[1];
                    resultado[0] = DistanciaEntre.distanceBetween(
                            new LatLng(this.solicitud.getLat(), this.solicitud.getLng()),
                            new LatLng(this.solicitud.getLatTerminado(), this.solicitud.getLngTerminado()));
                    // Converts to km, rounded to two decimals. String.format uses the default
                    // locale, which may write a comma, so the comma is swapped before parsing. For
                    // example, 12340 becomes "12,34", then "12.34", then 12.34f.
                    resultado[0] = Float.valueOf(String.format("%.2f", resultado[0] / 1000).replace(",", "."));
                    // The billed distance is the larger of the tracked distance and the straight
                    // line from pickup to end point, so the tracked value is never billed below
                    // the straight line.
                    if (resultado[0] > resultadoRecorrido) {
                        resultadoRecorrido = resultado[0];
                    }
                } catch (Exception e) {
                    // On any failure, the tracked distance alone is billed.
                    resultadoRecorrido = this.homePrincipalTaxista.calculadorDemillas();
                }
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
        // For case 8 and unlisted states, estadoTaxista is not set in the switch, so the previous
        // value is reported.
        FirebaseServicioTaxista.estadoBoton(estadoTaxista); //Notificamos al servicio el estado del taxista
        inicialChat();
    }
}
